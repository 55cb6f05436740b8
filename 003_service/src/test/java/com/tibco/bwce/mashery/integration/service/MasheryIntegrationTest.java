/*
 * Runs MasheryIntegration inside a real Felix framework against an in-process MasheryServer and
 * checks the services and endpoints it creates there. Each test begins with two EndpointUrl
 * services for app books, a REST one on port 8080 and a SOAP one on 9090, both registered before
 * activate. The config comes as JSON in MASHERY_SERVICE_CONFIG or as the credentials of a
 * VCAP_SERVICES entry, and appStarts sends the Running event that makes the integration publish.
 * The tests then read the stub's public maps: tokens issued, services by id and endpoints by
 * service id.
 */
package com.tibco.bwce.mashery.integration.service;

import static com.github.stefanbirkner.systemlambda.SystemLambda.withEnvironmentVariable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.bw.endpoints.discovery.api.EndpointUrl;
import com.tibco.bw.thor.management.model.node.ApplicationRuntimeState;
import com.tibco.bw.thor.management.model.node.ApplicationRuntimeState.ApplicationRuntimeStates;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.Event;

import stubs.MasheryServer;

public class MasheryIntegrationTest {

	private MasheryServer mashery;
	private Framework framework;
	private BundleContext context;
	private final MasheryIntegration integration = new MasheryIntegration();

	@BeforeEach
	public void start(@TempDir Path storage) throws Exception {
		// The stub grants a token only for these exact credentials, so config must carry the same
		// ones; a password with & and a space is matched only if the token form URL-encodes it.
		mashery = new MasheryServer(0, "client", "secret", "user", "p&ss word", "area-1");
		framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
		framework.start();
		context = framework.getBundleContext();
		context.registerService(EndpointUrl.class, new EndpointUrl("http://localhost:8080/api/books", "REST", "books",
				Map.of("HTTPMethods", "GET,POST")), null);
		context.registerService(EndpointUrl.class, new EndpointUrl("http://localhost:9090/ws/quote", "SOAP", "books",
				Map.of("HTTPMethods", "POST")), null);
		integration.activate(context);
	}

	@AfterEach
	public void stop() throws Exception {
		integration.deactivate(context);
		framework.stop();
		mashery.stop();
	}

	private String config(String without) throws Exception {
		// ports maps each app port to a host port on host, 8080 to 32768, 9090 to 32769 and 80 to
		// 32770, which gives system domains such as dockerhost:32768.
		JSONObject config = new JSONObject(Map.of("clientId", "client", "clientSecret", "secret", "username", "user",
				"password", "p&ss word", "areaUuid", "area-1", "trafficManagerDomain", "api.example.test",
				"masheryApiServerUri", "http://127.0.0.1:" + mashery.port(), "host", "dockerhost", "ports",
				"[8080:32768, 9090:32769, 80:32770]"));
		// Dropping one key lets a test send a config that lacks a required entry; callers pass
		// null for the full config.
		config.remove(without);
		return config.toString();
	}

	private void appStarts() {
		integration.handleEvent(new Event("com/tibco/bw/runtime/AppStateChangedEvent",
				Map.of("state", new ApplicationRuntimeState(ApplicationRuntimeStates.Running), ".name", "books")));
	}

	/** The endpoints of the only service, by name, after checking that service's name. */
	private Map<String, JSONObject> endpointsOfOnlyService(String name) throws Exception {
		assertEquals(1, mashery.services.size());
		JSONObject service = mashery.services.values().iterator().next();
		assertEquals(name, service.getString("name"));
		Map<String, JSONObject> byName = new HashMap<String, JSONObject>();
		for (JSONObject endpoint : mashery.endpoints.get(service.getString("id"))) {
			byName.put(endpoint.getString("name"), endpoint);
		}
		return byName;
	}

	private static String systemDomain(JSONObject endpoint) throws Exception {
		return endpoint.getJSONArray("systemDomains").getJSONObject(0).getString("address");
	}

	@Test
	public void serviceConfigCreatesAServiceNamedAfterTheAppAndPostsEachEndpoint() throws Exception {
		// Registered after activate and with no port in its URL, so it takes port 80, and the test
		// expects dockerhost:32770 for it.
		context.registerService(EndpointUrl.class, new EndpointUrl("http://localhost/health", "REST", "books",
				Map.of("HTTPMethods", "GET")), null);
		withEnvironmentVariable("MASHERY_SERVICE_CONFIG", config(null)).execute(this::appStarts);

		Map<String, JSONObject> endpoints = endpointsOfOnlyService("books");
		assertEquals(3, endpoints.size());
		// Endpoint names are the URL path without slashes: /api/books gives apibooks, /ws/quote
		// gives wsquote and /health gives health.
		JSONObject books = endpoints.get("apibooks");
		// HTTPMethods GET,POST comes out lower-cased as an array, and the REST type comes out as
		// protocol rest.
		assertEquals("[\"get\",\"post\"]", books.getJSONArray("supportedHttpMethods").toString());
		assertEquals("rest", books.getString("requestProtocol"));
		assertEquals("dockerhost:32768", systemDomain(books));
		assertEquals("api.example.test", books.getString("trafficManagerDomain"));
		assertTrue(books.getString("requestPathAlias").endsWith("/api/books"));
		JSONObject quote = endpoints.get("wsquote");
		assertEquals("[\"post\"]", quote.getJSONArray("supportedHttpMethods").toString());
		assertEquals("soap", quote.getString("requestProtocol"));
		assertEquals("dockerhost:32769", systemDomain(quote));
		assertEquals("dockerhost:32770", systemDomain(endpoints.get("health")));
	}

	@Test
	public void anAppWhoseServiceIsListedGetsNoEndpointsUnlessItsIdIsConfigured() throws Exception {
		withEnvironmentVariable("MASHERY_SERVICE_CONFIG", config(null)).execute(() -> {
			appStarts();
			// A second Running event with the same config finds the books service already listed
			// and, with no serviceId configured, posts no endpoints, so the one service keeps two.
			appStarts();
		});
		assertEquals(2, endpointsOfOnlyService("books").size());

		String serviceId = mashery.services.keySet().iterator().next();
		// With serviceId set to the listed service, the two endpoints are posted to it again,
		// giving four, and no second service is created.
		withEnvironmentVariable("MASHERY_SERVICE_CONFIG", new JSONObject(config(null)).put("serviceId", serviceId)
				.toString()).execute(this::appStarts);
		assertEquals(1, mashery.services.size());
		assertEquals(4, mashery.endpoints.get(serviceId).size());
	}

	@Test
	public void aConfigWithoutARequiredKeySendsNothing() throws Exception {
		withEnvironmentVariable("MASHERY_SERVICE_CONFIG", config("clientSecret")).execute(this::appStarts);

		// A missing clientSecret stops the run before a token is even requested.
		assertTrue(mashery.tokens.isEmpty());
		assertTrue(mashery.services.isEmpty());
	}

	@Test
	public void vcapApplicationAndServicesPublishToo() throws Exception {
		// Empty ports leaves no port map, so the system domains come from the uris of
		// VCAP_APPLICATION instead, and the service takes application_name as its name.
		String credentials = new JSONObject(config(null)).put("ports", "").toString();
		withEnvironmentVariable("VCAP_APPLICATION", "{\"application_name\":\"catalog\",\"uris\":[\"catalog.apps.test\"]}")
				.and("VCAP_SERVICES", "{\"user-provided\":[{\"name\":\"Mashery-Publisher\",\"tags\":[\"api\"],"
						+ "\"credentials\":" + credentials + "}]}")
				.execute(this::appStarts);

		Map<String, JSONObject> endpoints = endpointsOfOnlyService("catalog");
		assertEquals(List.of("catalog.apps.test", "catalog.apps.test"),
				List.of(systemDomain(endpoints.get("apibooks")), systemDomain(endpoints.get("wsquote"))));
	}
}
