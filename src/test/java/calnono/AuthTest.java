/*
 * Checks the codes returned by the four static Auth calls by running them over UDP against the
 * AuthServer stub on 127.0.0.1. Each test gets its own server, loaded from stubs/users.txt and
 * serving on a background thread, so a changed password or an issued session key never carries
 * over to another test. The last test aims instead at a socket that never answers, to time the
 * no-reply path.
 */
package calnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.AuthServer;

/**
 * the four Auth calls and the codes they map, against the stand-in server
 */
public class AuthTest {
	private static final String HOST = "127.0.0.1";
	private static final String KEY = "demo:demo-secret";
	private AuthServer server;
	private int port;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS pick a free port; getPort reads back the one bound.
		server = new AuthServer(0, "stubs/users.txt");
		port = server.getPort();
		new Thread(server::serve).start();
	}

	@After
	public void stopServer() {
		// Closing the socket makes the blocked receive in serve fail and its loop end, so the
		// thread finishes.
		server.close();
	}

	private static int code(Hashtable ret) {
		return ((Integer) ret.get("code")).intValue();
	}

	private Hashtable login(String appKey, String user, String password) {
		return Auth.calnonoAuth(HOST, port, appKey, user, password);
	}

	@Test
	public void loginReturnsUserFields() {
		Hashtable ret = login(KEY, "bob", "bob-pw");
		assertEquals(0, code(ret));
		assertEquals("2002", ret.get("zjh"));
		assertEquals("bob", ret.get("yhm"));
		assertEquals("Bob", ret.get("xm"));
		assertEquals("teacher", ret.get("yhlb"));
		assertEquals(Integer.valueOf(2), ret.get("yhzt"));
		assertEquals("bob@example.org", ret.get("email"));
		// The session key is 16 random bytes in hex, hence 32 characters.
		assertEquals(32, ((String) ret.get("skey")).length());
	}

	@Test
	public void loginErrors() {
		assertEquals(257, code(login(KEY, "alice", "bob-pw")));
		assertEquals(256, code(login("demo:wrong-secret", "alice", "alice-pw")));
	}

	@Test
	public void changePassword() {
		assertEquals(1281, code(Auth.calnonoChangePassword(HOST, port, KEY, "1001", "bad-pw", "new-pw")));
		assertEquals(0, code(Auth.calnonoChangePassword(HOST, port, KEY, "1001", "alice-pw", "new-pw")));
		// After the change the old password is refused with the same 257 as any wrong password.
		assertEquals(257, code(login(KEY, "alice", "alice-pw")));
		assertEquals(0, code(login(KEY, "alice", "new-pw")));
	}

	@Test
	public void newTicket() {
		String skey = (String) login(KEY, "alice", "alice-pw").get("skey");
		Hashtable ret = Auth.calnonoNewTicket(HOST, port, KEY, skey, "portal", "1001", HOST);
		assertEquals(0, code(ret));
		assertEquals(32, ((String) ret.get("ticket")).length());
		// Alice's session key used for user 2002 gives 771, while a wrong app secret gives 768.
		assertEquals(771, code(Auth.calnonoNewTicket(HOST, port, KEY, skey, "portal", "2002", HOST)));
		assertEquals(768, code(Auth.calnonoNewTicket(HOST, port, "demo:wrong-secret", skey, "portal", "1001", HOST)));
	}

	@Test
	public void renewSessionKey() {
		String skey = (String) login(KEY, "alice", "alice-pw").get("skey");
		assertEquals(0, Auth.calnonoRenewSessionKey(HOST, port, KEY, skey, "1001"));
		assertEquals(513, Auth.calnonoRenewSessionKey(HOST, port, KEY, "0123456789abcdef0123456789abcdef", "1001"));
	}

	@Test
	public void noAnswerAndBadAppKey() throws Exception {
		DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName(HOST));
		try {
			long start = System.currentTimeMillis();
			// An app key without ':' gives 256 within a second, unlike the unanswered request
			// below.
			assertEquals(256, code(Auth.calnonoAuth(HOST, silent.getLocalPort(), "demo", "alice", "alice-pw")));
			assertTrue(System.currentTimeMillis() - start < 1000);
			assertEquals(258, code(Auth.calnonoAuth(HOST, silent.getLocalPort(), KEY, "alice", "alice-pw")));
			// The 258 for no reply comes only after at least five seconds counted from start.
			assertTrue(System.currentTimeMillis() - start >= 5000);
		} finally {
			silent.close();
		}
	}
}
