/*
 * Stand-in for the authentication server that calnono.Auth talks to, which can't be had here.
 * It answers the login, change password, ticket and renew packets over UDP on 127.0.0.1, with
 * the apps and users of a plain text file (stubs/users.txt), using only the JDK.
 *
 * Run: java stubs/AuthServer.java <port> <users file>
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class AuthServer {
	private final DatagramSocket sock;
	private final SecureRandom rand = new SecureRandom();
	private final Map<String, String> secrets = new HashMap<>();
	/** zjh -> { zjh, login name, MD5(password), xm, yhlb, yhzt, email } */
	private final Map<String, String[]> users = new HashMap<>();
	/** issued session key -> zjh */
	private final Map<String, String> sessions = new HashMap<>();

	/**
	 * read the apps and users, then bind to 127.0.0.1
	 * 
	 * @param port
	 *            UDP port, 0 for any free one
	 * @param usersFile
	 *            lines "app id secret" and "user zjh login password xm yhlb yhzt email"
	 */
	public AuthServer(int port, String usersFile) throws Exception {
		for (String line : Files.readAllLines(Paths.get(usersFile), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("app") && f.length == 3) {
				secrets.put(f[1], f[2]);
			} else if (f[0].equals("user") && f.length == 8) {
				users.put(f[1], new String[] { f[1], f[2], md5(f[3]), f[4], f[5], f[6], f[7] });
			}
		}
		sock = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return sock.getLocalPort();
	}

	public void close() {
		sock.close();
	}

	/**
	 * answer each datagram to the address it came from, until closed
	 */
	public void serve() {
		byte[] buf = new byte[1024];
		while (!sock.isClosed()) {
			try {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				sock.receive(in);
				byte[] out = answer(buf, in.getLength());
				if (out != null) {
					sock.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
				}
			} catch (Exception ex) {
				if (!sock.isClosed()) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * check one request
	 * 
	 * @return the answer packet, null for a malformed request
	 */
	private byte[] answer(byte[] p, int n) throws Exception {
		if (n < 8 || (((p[0] & 0xff) << 8) | (p[1] & 0xff)) != n || p[3] != 0) {
			return null;
		}
		Map<Integer, String> f = new HashMap<>();
		for (int i = 8; i < n; i += p[i + 1] & 0xff) {
			if (i + 2 > n || (p[i + 1] & 0xff) < 2 || i + (p[i + 1] & 0xff) > n) {
				return null;
			}
			f.put(p[i] & 0xff, new String(p, i + 2, (p[i + 1] & 0xff) - 2, StandardCharsets.UTF_8));
		}
		int type = p[2] & 0xff;
		String[] appKey = f.getOrDefault(14, "").split(":", 2);
		String secret = secrets.get(appKey[0]);
		String userId = f.get(1);
		String[] user = null;
		String signed;
		boolean known;
		switch (type) {
			case 2:
				for (String[] u : users.values()) {
					if (u[1].equals(f.get(9))) {
						user = u;
					}
				}
				signed = f.get(9) + f.get(8) + secret;
				known = user != null && md5(f.get(8) + user[2]).equals(f.get(3));
				break;
			case 6:
				user = users.get(userId);
				signed = userId + f.get(8) + secret + f.get(16);
				known = user != null && md5(f.get(8) + user[2]).equals(f.get(3));
				break;
			case 4:
				signed = f.get(15) + userId + f.get(11) + f.get(12) + secret;
				known = userId != null && userId.equals(sessions.get(f.get(15)));
				break;
			case 5:
				signed = f.get(15) + userId + secret;
				known = userId != null && userId.equals(sessions.get(f.get(15)));
				break;
			default:
				return null;
		}
		int code = (secret == null || appKey.length < 2 || !md5(signed).equals(appKey[1])) ? 5 : (known ? 0 : 4);
		System.out.println("AuthServer: type " + type + " code " + code);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0, 0, (byte) type, (byte) code });
		out.write(p, 4, 4);
		if (code == 0 && type == 2) {
			String skey = randomKey();
			sessions.put(skey, user[0]);
			int yhzt = Integer.parseInt(user[5]);
			putField(out, 1, user[0]);
			putField(out, 2, user[1]);
			putField(out, 4, user[3]);
			putField(out, 5, user[4]);
			out.write(new byte[] { 7, 6, (byte) (yhzt >>> 24), (byte) (yhzt >>> 16), (byte) (yhzt >>> 8), (byte) yhzt });
			putField(out, 13, user[6]);
			putField(out, 15, skey);
		} else if (code == 0 && type == 6) {
			user[2] = f.get(16);
		} else if (code == 0 && type == 4) {
			putField(out, 10, randomKey());
		}
		byte[] ret = out.toByteArray();
		ret[0] = (byte) (ret.length >>> 8);
		ret[1] = (byte) ret.length;
		return ret;
	}

	private static void putField(ByteArrayOutputStream out, int tag, String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.write(tag);
		out.write(bytes.length + 2);
		out.write(bytes, 0, bytes.length);
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static String md5(String s) throws Exception {
		return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	private String randomKey() {
		byte[] bytes = new byte[16];
		rand.nextBytes(bytes);
		return hex(bytes);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java stubs/AuthServer.java <port> <users file>");
			System.exit(2);
		}
		AuthServer server = new AuthServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("AuthServer: listening on 127.0.0.1:" + server.getPort());
		server.serve();
	}
}
