// Stand-in for the install tracker, the game's server (not served): an HTTPS server on 127.0.0.1
// taking POST /it.php; it answers 200 when the form's sig is the HMAC-SHA256 of the body before
// "&sig=" under its dev_id_2, 403 otherwise, and prints each form it takes.
// Start: java -cp target/classes installtracker.InstallTracker PORT
package installtracker;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class InstallTracker {
	public static final String KEY_STORE = "stubs/installtracker/tracker.p12";
	private static final char[] PASSWORD = "tracker".toCharArray();

	/** Every form taken, in order. */
	public final List<String> forms = new Vector<String>();
	private final HttpsServer server;

	public InstallTracker(int port) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEY_STORE)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/it.php", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			forms.add(form);
			System.out.println("install tracker took: " + form);
			int status = "POST".equals(exchange.getRequestMethod()) && signed(form) ? 200 : 403;
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static boolean signed(String form) {
		int at = form.lastIndexOf("&sig=");
		if (at < 0) {
			return false;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(field(form, "dev_id_2").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] sig = mac.doFinal(form.substring(0, at).getBytes(StandardCharsets.UTF_8));
			return String.format("%064x", new BigInteger(1, sig)).equals(field(form, "sig"));
		} catch (Exception e) {
			return false;
		}
	}

	private static String field(String form, String name) {
		for (String pair : form.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	public static void main(String[] args) throws Exception {
		System.out.println("install tracker on https://127.0.0.1:" + new InstallTracker(Integer.parseInt(args[0])).port() + "/it.php");
	}
}
