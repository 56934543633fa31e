/*
 * Client for a small UDP authentication protocol: it logs a user in, changes a password, issues a
 * ticket and renews a session key, each by one request/response exchange with the server. Every
 * public method builds a packet the same way: a length placeholder, a type byte, a zero byte, a
 * random identifier, then type/length/value fields, and finally patches the real size into the
 * first two bytes. It then reads replies until one has the same type, a matching length and the
 * same identifier, and maps the server's reply code into an error range per operation. The static
 * random source is shared and is created lazily by calnonoInit, which each method calls first if
 * needed.
 */
package calnono;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

import org.torlaren.crypt.Digest;
import org.torlaren.net.Bytes2Types;
import org.torlaren.net.BytesBuf;
import org.torlaren.net.UDPClientSocket;
import org.torlaren.system.Logger;

/**
 * client side authentication toolkit
 */
public class Auth {
	/**
	 * Set only by calnonoInit; while false, getRandVal returns 0 and every request would carry
	 * identifier 0.
	 */
	private static boolean inited = false;
	/**
	 * Created once and reused by all requests; calnonoInit replaces it only when it is still null.
	 */
	private static Random rand = null;

	/**
	 * get random value
	 * 
	 * @return 0~4294967295 (4 bytes), 0 if not initialized
	 */
	private static long getRandVal() {
		try {
			long ret = 0L;
			if (inited) {
				// The remainder keeps the sign of nextLong, so it lies between -4294967295 and
				// 4294967295; for example -5000000000 gives -705032704, which the next step turns
				// into 705032704.
				ret = rand.nextLong() % 4294967296L;
				if (ret < 0L) {
					ret = -ret;
				}
			}
			return ret;
		} catch (Exception ex) {
			return 0L;
		}
	}

	/**
	 * auth user & password
	 * 
	 * @param serverIp
	 *            server ip
	 * @param serverPort
	 *            server port
	 * @param appKey
	 *            encoded appKey ("appId:secret")
	 * @param user
	 *            user's login id
	 * @param password
	 *            user's password
	 * @return null on error, Hashtable::"code"=Integer,
	 *         if "code" == 0, Hashtable also includes the following values
	 *         when the server returns them:
	 * 
	 *         Hashtable::zjh=String
	 *         Hashtable::yhm=String = username
	 *         Hashtable::xm=String = user's name
	 *         Hashtable::email=String = user's email
	 *         Hashtable::yhlb=String = user type
	 *         Hashtable::yhzt=Integer = user state
	 *         Hashtable::skey=String = session key
	 */
	public static Hashtable calnonoAuth(String serverIp, int serverPort, String appKey, String user, String password) {
		// The socket is opened before the try block, so it is never null in the finally block, and
		// it is closed on every return path, including the early error returns.
		UDPClientSocket sock = new UDPClientSocket(serverIp, serverPort);
		try {
			long identifier = 0L;
			String randStr = null;
			String md5mm = null;

			if (!inited) {
				calnonoInit();
			}
			Hashtable ret = new Hashtable();
			if (ret == null) {
				return null;
			}
			// The app key must hold a colon; the part before it is sent as is, while the part
			// after it is only ever sent hashed, never in plain form.
			int pos = appKey.indexOf(':');
			if (pos < 0) {
				Logger.LogDebug("auth: bad app key");
				ret.put("code", new Integer(256));
				return ret;
			}
			String hostAppId = appKey.substring(0, pos);
			String hostAppMm = appKey.substring(pos + 1);
			identifier = getRandVal();
			// A fresh value from the current time; it salts the password hash and the app key
			// hash, and is also sent as its own field so both sides can use the same value.
			randStr = Digest.MD5(Long.toString(System.currentTimeMillis()));
			// The plain password is never placed in the packet; only the hash of randStr joined
			// with the password's own hash is sent.
			md5mm = Digest.MD5(randStr + Digest.MD5(password));
			// The secret is replaced by a hash that binds it to this user and this randStr.
			String newAppKey = hostAppId + ":" + Digest.MD5(user + randStr + hostAppMm);
			BytesBuf req = new BytesBuf(512);
			// Placeholder for the total packet size, which is only known after all fields are
			// written; setShort below overwrites it.
			req.putShort(0);
			req.putByte(2);
			req.putByte(0);
			req.putLong(identifier);
			req.putByte(14);
			// Each field's length byte counts the two header bytes as well, so a user "alice" is
			// written as type 9, length 7, then the five characters.
			req.putByte(newAppKey.length() + 2);
			req.putString(newAppKey);
			req.putByte(9);
			req.putByte(user.length() + 2);
			req.putString(user);
			req.putByte(3);
			req.putByte(md5mm.length() + 2);
			req.putString(md5mm);
			req.putByte(8);
			req.putByte(randStr.length() + 2);
			req.putString(randStr);
			req.setShort(0, req.getSize());
			if (!sock.sendPacket(req.getData(), req.getSize())) {
				Logger.LogDebug("auth: socket send failed");
				ret.put("code", new Integer(258));
				return ret;
			}

			byte[] res = null;
			Bytes2Types dataBuf;
			int code;
			// Replies that fail any check are logged and skipped, and the loop waits again; it
			// only leaves through a reply that matches or through a timeout.
			while (true) {
				// The timeout is set again before every receive, so each wait after a skipped
				// packet gets the full 5000.
				sock.setTimeout(5000);
				res = sock.recvPacket();
				if (res == null) {
					Logger.LogDebug("auth: receive timeout");
					ret.put("code", new Integer(258));
					return ret;
				}
				dataBuf = new Bytes2Types(res, res.length);
				int pktlen = dataBuf.getShort();
				int pkttype = dataBuf.getByte();
				// Both the type byte (2, the same as the request) and the declared length must
				// match the received datagram.
				if ((pkttype != 2) || (res.length != pktlen)) {
					Logger.LogDebug("auth: packet length mismatch: " + res.length + " <> " + pktlen);
					continue;
				}
				code = dataBuf.getByte();
				long retIdentifier = dataBuf.getLong();
				// The identifier ties the reply to this request; a reply carrying another
				// identifier is dropped.
				if (identifier == retIdentifier) {
					break;
				}
				Logger.LogDebug("auth: packet identifier mismatch: " + identifier + " <> " + retIdentifier);
			}
			if (code == 0) {
				ret.put("code", new Integer(0));
				// On success the rest of the reply is a list of type/length/value fields, read
				// until a type or length read comes back negative.
				while (true) {
					int valType = dataBuf.getByte();
					int valLen = dataBuf.getByte();
					if ((valType < 0) || (valLen < 0))
					{
						break;
					}
					switch (valType) {

						case 1:
							ret.put("zjh", dataBuf.getString(valLen - 2));
							break;

						case 2:
							ret.put("yhm", dataBuf.getString(valLen - 2));
							break;

						case 4:
							ret.put("xm", dataBuf.getString(valLen - 2));
							break;

						case 5:
							ret.put("yhlb", dataBuf.getString(valLen - 2));
							break;

						case 7:
							// Type 7 is read as an int and does not use valLen, unlike the string
							// fields.
							ret.put("yhzt", new Integer(dataBuf.getInt()));
							break;

						case 13:
							ret.put("email", dataBuf.getString(valLen - 2));
							break;

						case 15:
							ret.put("skey", dataBuf.getString(valLen - 2));
							break;

						default:
							// Unknown field types are skipped by their value length, so later
							// fields stay aligned.
							dataBuf.getBytes(valLen - 2);
							break;
					}
				}
			} else {
				Logger.LogDebug("auth: server return: " + code);
				// Server codes 1 to 3 and any unknown code become 258, 4 becomes 257 and 5 becomes
				// 256, the same codes the local failures above use.
				switch (code) {
					case 1:
					case 2:
					case 3:
						code = 258;
						break;
					case 4:
						code = 257;
						break;
					case 5:
						code = 256;
						break;
					default:
						code = 258;
						break;
				}
				ret.put("code", new Integer(code));
			}
			return ret;
		} catch (Exception ex) {
			return null;
		} finally {
			if (sock != null) {
				sock.close();
			}
		}
	}

	/**
	 * change user's password
	 * 
	 * @param serverIp
	 *            server ip
	 * @param serverPort
	 *            server port
	 * @param appKey
	 *            encoded appKey ("appId:secret")
	 * @param zjh
	 *            user's zjh
	 * @param oldpass
	 *            old plain password
	 * @param newpass
	 *            new plain password
	 * @return null on error. Hashtable::"code"=Integer, 0 on success
	 */
	public static Hashtable calnonoChangePassword(String serverIp, int serverPort, String appKey, String zjh,
			String oldpass, String newpass) {
		UDPClientSocket sock = new UDPClientSocket(serverIp, serverPort);
		try {
			long identifier = 0L;
			String randStr = null;
			String md5mm = null;
			String newmd5mm = null;

			if (!inited) {
				calnonoInit();
			}
			Hashtable ret = new Hashtable();
			if (ret == null) {
				return null;
			}
			int pos = appKey.indexOf(':');
			if (pos < 0) {
				Logger.LogDebug("chgpwd: bad app key");
				ret.put("code", new Integer(1280));
				return ret;
			}
			String hostAppId = appKey.substring(0, pos);
			String hostAppMm = appKey.substring(pos + 1);
			identifier = getRandVal();
			randStr = Digest.MD5(Long.toString(System.currentTimeMillis()));
			// The old password is proved the same way as in calnonoAuth: the hash of randStr
			// joined with its hash.
			md5mm = Digest.MD5(randStr + Digest.MD5(oldpass));
			// The new password travels only as its unsalted hash, in field type 16.
			newmd5mm = Digest.MD5(newpass);
			// The new password hash is folded into the key hash, so the key covers the requested
			// new value too.
			String newAppKey = hostAppId + ":" + Digest.MD5(zjh + randStr + hostAppMm + newmd5mm);
			BytesBuf req = new BytesBuf(512);
			req.putShort(0);
			req.putByte(6);
			req.putByte(0);
			req.putLong(identifier);
			req.putByte(14);
			req.putByte(newAppKey.length() + 2);
			req.putString(newAppKey);
			req.putByte(1);
			req.putByte(zjh.length() + 2);
			req.putString(zjh);
			req.putByte(3);
			req.putByte(md5mm.length() + 2);
			req.putString(md5mm);
			req.putByte(16);
			req.putByte(newmd5mm.length() + 2);
			req.putString(newmd5mm);
			req.putByte(8);
			req.putByte(randStr.length() + 2);
			req.putString(randStr);
			req.setShort(0, req.getSize());
			if (!sock.sendPacket(req.getData(), req.getSize())) {
				Logger.LogDebug("chgpwd: socket send failed");
				ret.put("code", new Integer(1282));
				return ret;
			}

			byte[] res = null;
			int code;
			while (true) {
				sock.setTimeout(5000);
				res = sock.recvPacket();
				if (res == null) {
					Logger.LogDebug("chgpwd: receive timeout");
					ret.put("code", new Integer(1282));
					return ret;
				}
				Bytes2Types dataBuf = new Bytes2Types(res, res.length);
				int pktlen = dataBuf.getShort();
				int pkttype = dataBuf.getByte();
				// Reply type 6 must match the request type written above.
				if ((pkttype != 6) || (res.length != pktlen)) {
					Logger.LogDebug("chgpwd: packet length mismatch: " + res.length + " <> " + pktlen);
					continue;
				}
				code = dataBuf.getByte();
				long retIdentifier = dataBuf.getLong();
				if (identifier == retIdentifier) {
					break;
				}
				Logger.LogDebug("chgpwd: packet identifier mismatch: " + identifier + " <> " + retIdentifier);
			}
			// Only codes 3, 4 and 5 are told apart; every other non-zero code, including 1 and 2,
			// becomes 1282.
			if (code != 0) {
				Logger.LogDebug("chgpwd: server return: " + code);
				switch (code) {
					case 3:
						code = 1282;
						break;
					case 4:
						code = 1281;
						break;
					case 5:
						code = 1280;
						break;
					default:
						code = 1282;
						break;
				}
				ret.put("code", new Integer(code));
			} else {
				ret.put("code", new Integer(code));
			}
			return ret;
		} catch (Exception ex) {
			return null;
		} finally {
			if (sock != null) {
				sock.close();
			}
		}
	}

	/**
	 * init libthauth
	 * 
	 * @return true on success, false on error
	 */
	public static boolean calnonoInit() {
		try {
			// SecureRandom is used so identifiers are hard to predict.
			if (rand == null) {
				rand = new SecureRandom();
			}
			inited = true;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * request a new ticket
	 * 
	 * @param serverIp
	 *            server ip
	 * @param serverPort
	 *            server port
	 * @param appId
	 *            app id
	 * @param userIp
	 *            binded user ip
	 * @return null on error, Hashtable::"code"=Integer, Hashtable::"ticket"=String
	 *         (if code is 0)
	 */
	public static Hashtable calnonoNewTicket(String serverIp, int serverPort, String appKey, String sessionKey,
			String appId, String userId, String userIp) {
		UDPClientSocket sock = new UDPClientSocket(serverIp, serverPort);
		try {
			long identifier = 0L;
			if (!inited) {
				calnonoInit();
			}
			Hashtable ret = new Hashtable();
			if (ret == null) {
				return null;
			}
			int pos = appKey.indexOf(':');
			if (pos < 0) {
				Logger.LogDebug("ticket: bad app key");
				ret.put("code", new Integer(768));
				return ret;
			}
			String hostAppId = appKey.substring(0, pos);
			String hostAppMm = appKey.substring(pos + 1);
			identifier = getRandVal();
			// No random value is used here; the key hash covers the session key, both ids, the
			// user address and the secret, in that order.
			String newAppKey = hostAppId + ":" + Digest.MD5(sessionKey + userId + appId + userIp + hostAppMm);
			BytesBuf req = new BytesBuf(512);
			req.putShort(0);
			req.putByte(4);
			req.putByte(0);
			req.putLong(identifier);
			req.putByte(14);
			req.putByte(newAppKey.length() + 2);
			req.putString(newAppKey);
			// Field 15 carries the session key, as returned under "skey" by calnonoAuth.
			req.putByte(15);
			req.putByte(sessionKey.length() + 2);
			req.putString(sessionKey);
			req.putByte(11);
			req.putByte(appId.length() + 2);
			req.putString(appId);
			req.putByte(1);
			req.putByte(userId.length() + 2);
			req.putString(userId);
			req.putByte(12);
			req.putByte(userIp.length() + 2);
			req.putString(userIp);
			req.setShort(0, req.getSize());
			if (!sock.sendPacket(req.getData(), req.getSize())) {
				Logger.LogDebug("ticket: socket send failed");
				ret.put("code", new Integer(772));
				return ret;
			}

			byte[] res = null;
			Bytes2Types dataBuf;
			int code;
			while (true) {
				sock.setTimeout(5000);
				res = sock.recvPacket();
				if (res == null) {
					Logger.LogDebug("ticket: receive timeout");
					ret.put("code", new Integer(772));
					return ret;
				}
				dataBuf = new Bytes2Types(res, res.length);
				int pktlen = dataBuf.getShort();
				int pkttype = dataBuf.getByte();
				// Reply type 4 must match the ticket request type.
				if ((pkttype != 4) || (res.length != pktlen)) {
					Logger.LogDebug("ticket: packet length mismatch: " + res.length + " <> " + pktlen);
					continue;
				}
				code = dataBuf.getByte();
				long retIdentifier = dataBuf.getLong();
				if (identifier == retIdentifier) {
					break;
				}
				Logger.LogDebug("ticket: packet identifier mismatch: " + identifier + " <> " + retIdentifier);
			}
			if (code == 0) {
				ret.put("code", new Integer(0));
				while (true) {
					int valType = dataBuf.getByte();
					int valLen = dataBuf.getByte();
					if ((valType < 0) || (valLen < 0))
					{
						break;
					}
					switch (valType) {
						// Only field type 10 is kept; if the server sends none, the result holds
						// just code 0.
						case 10:
							ret.put("ticket", dataBuf.getString(valLen - 2));
							break;
						default:
							dataBuf.getBytes(valLen - 2);
							break;
					}
				}
			} else {
				Logger.LogDebug("ticket: server return: " + code);
				// map server return codes into the ticket error range: 5 is a bad app key, unknown codes read as a failure
				switch (code) {
					case 2:
					case 3:
					case 4:
						code += 767;
						break;
					case 5:
						code = 768;
						break;
					default:
						code = 772;
						break;
				}
				ret.put("code", new Integer(code));
			}
			return ret;
		} catch (Exception ex) {
			return null;
		} finally {
			if (sock != null) {
				sock.close();
			}
		}
	}

	/**
	 * renew sessionkey
	 * 
	 * @param serverIp
	 *            server ip
	 * @param serverPort
	 *            server port
	 * @return 0 on success, error code otherwise
	 */
	public static int calnonoRenewSessionKey(String serverIp,
											int serverPort,
											String appKey,
											String sessionKey,
											String userId) {
		UDPClientSocket sock = new UDPClientSocket(serverIp, serverPort);
		try {
			long identifier = 0L;

			if (!inited) {
				calnonoInit();
			}

			// Unlike the other calls, this returns a bare int: 0 on success, 512 or 513 otherwise,
			// with no result table.
			int pos = appKey.indexOf(':');
			if (pos < 0) {
				Logger.LogDebug("Renew: bad app key");
				return 512;
			}

			String hostAppId = appKey.substring(0, pos);
			String hostAppMm = appKey.substring(pos + 1);

			identifier = getRandVal();
			// The key hash here covers only the session key, user id and secret.
			String newAppKey = hostAppId + ":" + Digest.MD5(sessionKey + userId + hostAppMm);

			BytesBuf req = new BytesBuf(512);
			req.putShort(0);
			req.putByte(5);
			req.putByte(0);
			req.putLong(identifier);
			req.putByte(14);
			req.putByte(newAppKey.length() + 2);
			req.putString(newAppKey);
			req.putByte(15);
			req.putByte(sessionKey.length() + 2);
			req.putString(sessionKey);
			req.putByte(1);
			req.putByte(userId.length() + 2);
			req.putString(userId);
			req.setShort(0, req.getSize());

			if (!sock.sendPacket(req.getData(), req.getSize())) {
				Logger.LogDebug("Renew: socket send failed");
				return 512;
			}

			byte[] res = null;
			int code;
			while (true) {
				sock.setTimeout(5000);
				res = sock.recvPacket();
				if (res == null) {
					Logger.LogDebug("Renew: receive timeout");
					return 512;
				}
				Bytes2Types dataBuf = new Bytes2Types(res, res.length);
				int pktlen = dataBuf.getShort();
				int pkttype = dataBuf.getByte();
				if ((pkttype != 5) || (res.length != pktlen)) {
					Logger.LogDebug("Renew: packet length mismatch: " + res.length + " <> " + pktlen);
					continue;
				}
				code = dataBuf.getByte();
				long retIdentifier = dataBuf.getLong();
				if (identifier == retIdentifier) {
					break;
				}
				Logger.LogDebug("Renew: packet identifier mismatch: " + identifier + " <> " + retIdentifier);
			}

			if (code != 0) {
				Logger.LogDebug("Renew: server return: " + code);

				// Server codes 4 and 5 both become 513; codes 1 to 3 and any unknown code become
				// 512.
				switch (code) {
					case 1:
					case 2:
					case 3:
						code = 512;
						break;
					case 4:
					case 5:
						code = 513;
						break;
					default:
						code = 512;
						break;
				}
			}

			return code;
		} catch (Exception ex) {
			// A send failure, timeout, bad app key and any exception all give 512, so the caller
			// cannot tell them apart by the code.
			return 512;
		} finally {
			if (sock != null) {
				sock.close();
			}
		}
	}
}
