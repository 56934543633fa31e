/*
 * Example: log in, ask a ticket, renew the session key and, given a new password, change it.
 * 
 * Run: java -cp target/classes examples/AuthExample.java <host> <port> <appKey> <user> <password> [<new password>]
 */
import java.util.Hashtable;

import calnono.Auth;

public class AuthExample {
	public static void main(String[] args) {
		// Fewer than the five required arguments exits with status 2 before any network call; a
		// sixth, optional argument is the new password.
		if (args.length < 5) {
			System.err.println("usage: AuthExample <host> <port> <appKey> <user> <password> [<new password>]");
			System.exit(2);
		}
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		String appKey = args[2];
		Hashtable login = Auth.calnonoAuth(host, port, appKey, args[3], args[4]);
		System.out.println("login: " + login);
		// Exits with 1 on a null result or a nonzero "code"; the null test must come first, since
		// get on null would throw.
		if (login == null || ((Integer) login.get("code")).intValue() != 0) {
			System.exit(1);
		}
		String zjh = (String) login.get("zjh");
		String skey = (String) login.get("skey");
		// The app id is the appKey text before the first ':', e.g. "demo:demo-secret" gives
		// "demo"; a key with no ':' makes substring throw.
		String appId = appKey.substring(0, appKey.indexOf(':'));
		System.out.println("ticket: " + Auth.calnonoNewTicket(host, port, appKey, skey, appId, zjh, "127.0.0.1"));
		System.out.println("renew: " + Auth.calnonoRenewSessionKey(host, port, appKey, skey, zjh));
		if (args.length > 5) {
			System.out.println("change password: "
					+ Auth.calnonoChangePassword(host, port, appKey, zjh, args[4], args[5]));
		}
	}
}
