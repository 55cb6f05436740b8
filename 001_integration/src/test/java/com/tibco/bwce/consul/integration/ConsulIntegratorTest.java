/*
 * Drives ConsulIntegrator against an in-process ConsulAgent over HTTP, with system-lambda setting
 * the integrator's environment for each run. start seeds the agent with dev/greeting and
 * dev/colour. It also writes a keys.properties into the temporary HOME, each line mapping a key
 * name to a //module//property target, and wires an EventAdmin that drops every event into the
 * shared events queue. runApp is the one path into the integrator: activate, Running, a wait until
 * two blocking KV reads are parked at the agent, the test body, then Stopped, after which the
 * tracker executor must terminate.
 */
package com.tibco.bwce.consul.integration;

import static com.github.stefanbirkner.systemlambda.SystemLambda.withEnvironmentVariable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.bw.thor.management.model.node.ApplicationRuntimeState;
import com.tibco.bw.thor.management.model.node.ApplicationRuntimeState.ApplicationRuntimeStates;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import com.github.stefanbirkner.systemlambda.Statement;

import stubs.ConsulAgent;

public class ConsulIntegratorTest {

	private ConsulAgent agent;
	private final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
	private final ConsulIntegrator integrator = new ConsulIntegrator();

	@TempDir
	Path home;

	@BeforeEach
	public void start() throws Exception {
		// Port 0 is read back through port() for every URL below; the 1000 ms wait bounds how long
		// a blocking read with no change stays parked before the agent answers with the same
		// index.
		agent = new ConsulAgent(0, 1000);
		Files.writeString(home.resolve("keys.properties"), "greeting=//web//greeting.text\ncolour=//web//colour\n");
		put("dev/greeting", "hello");
		put("dev/colour", "blue");
		integrator.setEventAdminService(new EventAdmin() {
			public void sendEvent(Event event) {
				events.add(event);
			}

			public void postEvent(Event event) {
				events.add(event);
			}
		});
	}

	@AfterEach
	public void stop() {
		agent.stop();
	}

	private void put(String key, String value) throws Exception {
		HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:" + agent.port() + "/v1/kv/" + key)
				.openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		put.getOutputStream().write(value.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, put.getResponseCode());
	}

	/** Runs the app from Running to Stopped, as the host sends them, and waits for its trackers to end. */
	private void runApp(String serviceName, Statement whileRunning) throws Exception {
		// A one-slot array because the lambda below cannot assign a local; it carries the tracker
		// executor out of the environment block so it can be checked after Stopped.
		ExecutorService[] trackers = new ExecutorService[1];
		withEnvironmentVariable("CONSUL_AGENT_URI", "http://127.0.0.1:" + agent.port()).and("SERVICE_NAME", serviceName)
				.and("SERVICE_PORT", "8080").and("SERVICE_ADDRESS", "127.0.0.1").and("APP_CONFIG_PROFILE", "dev")
				.and("HOME", home.toString()).execute(() -> {
					integrator.activate();
					integrator.handleEvent(state(ApplicationRuntimeStates.Running));
					// Two parked reads, one per key in keys.properties, show that both trackers
					// have taken their first index, so a write made in the body arrives as a
					// change.
					await(() -> agent.waiting == 2);
					trackers[0] = integrator.execService;
					try {
						whileRunning.execute();
					} finally {
						// In finally so the integrator gets Stopped even when the body's
						// assertions fail.
						integrator.handleEvent(state(ApplicationRuntimeStates.Stopped));
					}
				});
		// Three seconds covers a read still parked at the agent, which answers within its 1000 ms
		// wait.
		assertTrue(trackers[0].awaitTermination(3, TimeUnit.SECONDS));
	}

	private static Event state(ApplicationRuntimeStates state) {
		return new Event("com/tibco/bw/runtime/AppStateChangedEvent",
				Map.of("state", new ApplicationRuntimeState(state), ".name", "books"));
	}

	private static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.onSpinWait();
		}
	}

	@Test
	public void runningRegistersAndPassesThenStoppedDeregistersAndStopsTrackers() throws Exception {
		runApp("books", () -> {
			// The service id is the address and the name joined by a dash, and its check id adds
			// the service: prefix.
			assertEquals("books", agent.services.get("127.0.0.1-books").get("name").asText());
			await(() -> agent.passes.getOrDefault("service:127.0.0.1-books", 0) > 0);
		});
		assertTrue(agent.services.isEmpty());
		assertNull(integrator.timer);
	}

	@Test
	public void aTrackedKeyWriteBecomesOnePropertyUpdateEvent() throws Exception {
		runApp("books", () -> {
			put("dev/greeting", "hello world");
			Event event = events.poll(5, TimeUnit.SECONDS);
			assertNotNull(event);
			assertEquals("com/tibco/bw/application/property/updated", event.getTopic());
			assertEquals(List.of(Map.of("moduleName", "web", "modulePropertyName", "greeting.text",
					"modulePropertyValue", "hello world")), event.getProperty("eventData"));
			// 1500 ms spans more than one 1000 ms wait, so the colour tracker's read times out
			// unchanged in this window, and neither that nor the greeting tracker may send a
			// second event.
			assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
		});
	}

	@Test
	public void trackersStopWithTheAppWhenNoServiceWasRegistered() throws Exception {
		// A null value removes SERVICE_NAME for the run: nothing is registered and the timer stays
		// null, yet the two key trackers still start and must still stop.
		runApp(null, () -> assertNull(integrator.timer));
		assertTrue(agent.services.isEmpty());
	}
}
