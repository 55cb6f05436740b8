// Stand-in for the Mashery v3 REST API: a small HTTP server with only the calls that the project's
// code makes, its services kept in memory. Run: java -Dmashery.port=9090 -Dmashery.clientId=...
// -Dmashery.clientSecret=... -Dmashery.username=... -Dmashery.password=... -Dmashery.areaUuid=...
// -cp ... stubs.MasheryServer
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class MasheryServer extends StubServer {

	private static final Pattern ENDPOINTS = Pattern.compile("/v3/rest/services/([^/]+)/endpoints");

	/** Services by id, as created. */
	public final Map<String, JSONObject> services = new ConcurrentHashMap<String, JSONObject>();
	/** Endpoints by service id, as created. */
	public final Map<String, List<JSONObject>> endpoints = new ConcurrentHashMap<String, List<JSONObject>>();
	/** Access tokens issued. */
	public final Set<String> tokens = ConcurrentHashMap.newKeySet();

	private final String basicAuthorization;
	private final Map<String, String> form = new HashMap<String, String>();

	public MasheryServer(int port, String clientId, String clientSecret, String username, String password,
			String areaUuid) throws IOException {
		basicAuthorization = "Basic "
				+ Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
		form.put("grant_type", "password");
		form.put("username", username);
		form.put("password", password);
		form.put("scope", areaUuid);
		start(port, "/v3/");
	}

	void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		boolean post = exchange.getRequestMethod().equals("POST");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (path.equals("/v3/token") && post) {
			Map<String, String> given = new HashMap<String, String>();
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				given.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
			}
			if (!basicAuthorization.equals(authorization) || !given.entrySet().containsAll(form.entrySet())) {
				respond(exchange, 400, new JSONObject().put("error", "invalid_grant"));
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			// Tokens here never expire, and the reply carries only access_token and token_type;
			// Mashery's token reply also gives expires_in and a refresh token.
			respond(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "bearer"));
			return;
		}
		if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
			respond(exchange, 401, new JSONObject().put("errorCode", 401).put("errorMessage", "Not Authorized"));
			return;
		}
		Matcher m = ENDPOINTS.matcher(path);
		// Returns every service with its id and name and ignores any query parameters, whereas
		// Mashery's list applies fields, filter and paging parameters.
		if (path.equals("/v3/rest/services") && !post) {
			JSONArray list = new JSONArray();
			for (JSONObject service : services.values()) {
				list.put(new JSONObject().put("id", service.get("id")).put("name", service.get("name")));
			}
			respond(exchange, 200, list);
		} else if (path.equals("/v3/rest/services")) {
			JSONObject service = new JSONObject(body).put("id", UUID.randomUUID().toString());
			endpoints.put(service.getString("id"), new CopyOnWriteArrayList<JSONObject>());
			services.put(service.getString("id"), service);
			System.out.println("[mashery] service " + service.get("id") + " " + service.get("name"));
			respond(exchange, 200, service);
		} else if (m.matches() && post) {
			List<JSONObject> list = endpoints.get(m.group(1));
			if (list == null) {
				respond(exchange, 404, new JSONObject().put("errorMessage", "Unknown service " + m.group(1)));
				return;
			}
			JSONObject endpoint = new JSONObject(body).put("id", UUID.randomUUID().toString());
			list.add(endpoint);
			System.out.println("[mashery] endpoint of service " + m.group(1) + ": " + endpoint.get("name") + " "
					+ endpoint.get("requestPathAlias") + " -> "
					+ endpoint.getJSONArray("systemDomains").getJSONObject(0).get("address") + " "
					+ endpoint.opt("supportedHttpMethods") + " " + endpoint.get("requestProtocol"));
			respond(exchange, 200, endpoint);
		} else {
			respond(exchange, 404, new JSONObject().put("errorMessage", "Not found"));
		}
	}

	private static void respond(HttpExchange exchange, int status, Object json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		respond(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		MasheryServer server = new MasheryServer(Integer.getInteger("mashery.port", 9090),
				System.getProperty("mashery.clientId"), System.getProperty("mashery.clientSecret"),
				System.getProperty("mashery.username"), System.getProperty("mashery.password"),
				System.getProperty("mashery.areaUuid"));
		System.out.println("[mashery] API stand-in on http://127.0.0.1:" + server.port());
	}
}
