// Stand-in for a Consul agent: a small HTTP server with only the agent and KV calls that the
// project's code makes (the agent calls by PUT alone, as an agent takes them), plus a key write.
// Run: java -cp ... stubs.ConsulAgent [port] (default 8500).
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConsulAgent extends StubServer {

	/** Registered services by id, as their JSON. */
	public final Map<String, ObjectNode> services = new ConcurrentHashMap<String, ObjectNode>();
	/** Passes received by check id. */
	public final Map<String, Integer> passes = new ConcurrentHashMap<String, Integer>();
	/** Blocking KV reads waiting now. */
	public volatile int waiting;

	private final Map<String, byte[]> values = new HashMap<String, byte[]>();
	private final Map<String, Long> createIndex = new HashMap<String, Long>();
	private final Map<String, Long> modifyIndex = new HashMap<String, Long>();
	private long index = 1;
	private final long waitMillis;
	private final ObjectMapper mapper = new ObjectMapper();

	public ConsulAgent(int port, long waitMillis) throws IOException {
		this.waitMillis = waitMillis;
		start(port, "/v1/");
	}

	void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath().substring("/v1/".length());
		if (path.startsWith("agent/") && !exchange.getRequestMethod().equals("PUT")) {
			respond(exchange, 405, ("method " + exchange.getRequestMethod() + " not allowed").getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (path.equals("agent/service/register")) {
			ObjectNode service = (ObjectNode) mapper.readTree(exchange.getRequestBody());
			String id = service.get("id").asText();
			services.put(id, service);
			System.out.println("[consul] registered " + id + " with check service:" + id + " " + service.get("check"));
			respond(exchange, 200, new byte[0]);
		} else if (path.startsWith("agent/check/pass/")) {
			String check = path.substring("agent/check/pass/".length());
			// Passes are accepted for any registered service, whether or not its registration
			// carried a check; a Consul agent has a check named service:<id> only when the service
			// was registered with one, and it passes only TTL checks.
			if (!check.startsWith("service:") || !services.containsKey(check.substring("service:".length()))) {
				respond(exchange, 404, ("Unknown check " + check).getBytes(StandardCharsets.UTF_8));
				return;
			}
			passes.merge(check, 1, Integer::sum);
			System.out.println("[consul] pass " + check);
			respond(exchange, 200, new byte[0]);
		} else if (path.startsWith("agent/service/deregister/")) {
			String id = path.substring("agent/service/deregister/".length());
			if (services.remove(id) == null) {
				respond(exchange, 404, ("Unknown service " + id).getBytes(StandardCharsets.UTF_8));
				return;
			}
			System.out.println("[consul] deregistered " + id);
			respond(exchange, 200, new byte[0]);
		} else if (path.startsWith("kv/") && exchange.getRequestMethod().equals("PUT")) {
			put(path.substring(3), exchange.getRequestBody().readAllBytes());
			respond(exchange, 200, "true".getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("kv/")) {
			get(exchange, path.substring(3));
		} else {
			respond(exchange, 404, new byte[0]);
		}
	}

	private synchronized void put(String key, byte[] value) {
		index++;
		values.put(key, value);
		createIndex.putIfAbsent(key, index);
		modifyIndex.put(key, index);
		System.out.println("[consul] kv " + key + " = " + new String(value, StandardCharsets.UTF_8) + " (index " + index + ")");
		notifyAll();
	}

	private void get(HttpExchange exchange, String key) throws Exception {
		String query = exchange.getRequestURI().getQuery();
		ArrayNode body = null;
		long seen;
		synchronized (this) {
			if (query != null && query.startsWith("index=")) {
				long after = Long.parseLong(query.substring("index=".length()));
				// A blocking read waits the waitMillis fixed at construction, whatever the request
				// asks; a Consul agent takes the time from the request's wait parameter, five
				// minutes by default, and adds a small random jitter.
				long end = System.currentTimeMillis() + waitMillis;
				waiting++;
				try {
					for (long left; modifyIndex.getOrDefault(key, 0L) <= after
							&& (left = end - System.currentTimeMillis()) > 0;) {
						wait(left);
					}
				} finally {
					waiting--;
				}
			}
			seen = modifyIndex.getOrDefault(key, index);
			if (values.containsKey(key)) {
				ObjectNode entry = mapper.createObjectNode();
				entry.put("LockIndex", 0).put("Key", key).put("Flags", 0)
						.put("Value", Base64.getEncoder().encodeToString(values.get(key)))
						.put("CreateIndex", createIndex.get(key)).put("ModifyIndex", seen);
				body = mapper.createArrayNode().add(entry);
			}
		}
		exchange.getResponseHeaders().set("X-Consul-Index", String.valueOf(seen));
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		respond(exchange, body == null ? 404 : 200, body == null ? new byte[0] : mapper.writeValueAsBytes(body));
	}

	public static void main(String[] args) throws IOException {
		ConsulAgent agent = new ConsulAgent(args.length > 0 ? Integer.parseInt(args[0]) : 8500, 5 * 60 * 1000L);
		System.out.println("[consul] agent stand-in on http://127.0.0.1:" + agent.port() + "/v1/");
	}
}
