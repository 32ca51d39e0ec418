// Stand-in for the game's server: hands out the billing key for the game's hash and verifies purchases,
// on 127.0.0.1, in the same process as its caller.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves two form-posted endpoints on a loopback port. One answers with the public key when the
 * posted signature equals the Base64 MD5 of the hash, and otherwise with "-1". The other answers
 * true when the signature is non-empty and the purchase data's developerPayload matches the posted
 * payload.
 */
public class GameServer {

	private final HttpServer mServer;

	//starts on a free port of 127.0.0.1
	public GameServer(String hash, final String publicKey) throws IOException, NoSuchAlgorithmException {
		final String signature = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(hash.getBytes(StandardCharsets.UTF_8)));
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/api/giab/gkfrm", exchange -> {
			answer(exchange, signature.equals(form(exchange).get("signature")) ? publicKey : "-1");
		});
		mServer.createContext("/api/giab/vrfrm", exchange -> {
			answer(exchange, String.valueOf(verify(form(exchange))));
		});
		mServer.start();
	}

	//the purchase data's developerPayload equals the payload sent, and it is signed
	private static boolean verify(Map<String, String> form) {
		String signature = form.get("signature");
		try {
			return signature != null && !signature.isEmpty()
					&& new JSONObject(form.getOrDefault("purchasedata", "")).optString("developerPayload").equals(form.get("payload"));
		} catch (JSONException e) {
			return false;
		}
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static void answer(HttpExchange exchange, String ret) throws IOException {
		byte[] body = ("{\"ret\":" + JSONObject.quote(ret) + "}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	//what giab.server is set to
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}
}
