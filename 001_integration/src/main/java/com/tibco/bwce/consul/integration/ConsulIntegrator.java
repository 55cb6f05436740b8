/*
 * Registers the running application as a service with a Consul agent, keeps its TTL health check
 * passing, and turns changes to chosen Consul keys into application property update events.
 * activate resolves the agent URI once, and handleEvent drives everything else from application
 * state events: Running registers the service and starts the key trackers, and Stopped deregisters
 * and stops them. The agent URI, service ID and heartbeat timer are shared between these methods,
 * so registration must run before the heartbeat and deregistration that read the service ID. Each
 * tracked key runs on its own pool thread and reports through publishEvent, which sends one event
 * at a time under a shared lock.
 */
package com.tibco.bwce.consul.integration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tibco.bw.thor.management.model.node.ApplicationRuntimeState;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.bind.DatatypeConverter;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

public class ConsulIntegrator implements EventHandler {

	private EventAdmin eventAdminService;
	private String consulAgentURI;
	private String serviceId;
	/**
	 * Non-null only after a registration that returned 200, while the heartbeat is scheduled;
	 * handleEvent uses this to decide whether to deregister.
	 */
	Timer timer = null;
	/**
	 * Pool holding one tracker per key line; null when no tracking is running.
	 */
	ExecutorService execService;
	/**
	 * Shared by all tracker threads so that publishEvent builds and sends one event at a time.
	 */
	final Object lock = new Object();

	/**
	 * Sets the event admin service.
	 *
	 * @param eventAdminService
	 *            the new event admin service
	 */
	public void setEventAdminService(EventAdmin eventAdminService) {
		this.eventAdminService = eventAdminService;
	}

	public void activate() {
		consulAgentURI = System.getenv("CONSUL_AGENT_URI");
		if (consulAgentURI == null) {
			consulAgentURI = System.getProperty("CONSUL_AGENT_URI");
		}
		// With no URI from the environment or a system property, a default is built only when
		// CONSULAGENT_PORT is set; otherwise the URI stays null and every Consul method does
		// nothing.
		if (consulAgentURI == null) {
			if (System.getenv("CONSULAGENT_PORT") != null) {
				String consulPort = System.getenv("CONSUL_AGENT_PORT");
				consulPort = (consulPort == null) ? "8500" : consulPort;
				consulAgentURI = "http://consulagent:" + consulPort + "/v1/";
			}
		} else {
			if (!consulAgentURI.endsWith("/")) {
				consulAgentURI += "/";
			}
			if (!consulAgentURI.endsWith("v1/")) {
				consulAgentURI += "v1/";
			}
		}
	}

	public void registerConsulService() throws Exception {

		if (consulAgentURI != null) {
			// Registration needs a non-empty SERVICE_NAME; the port defaults to 80 and the address
			// to the local host's IP.
			if (System.getenv("SERVICE_NAME") != null && !System.getenv("SERVICE_NAME").isEmpty()) {

				String serviceName = System.getenv("SERVICE_NAME");
				String servicePort = System.getenv("SERVICE_PORT");
				String serviceAddress = System.getenv("SERVICE_ADDRESS");

				servicePort = (servicePort == null) ? "80" : servicePort;
				serviceAddress = (serviceAddress == null) ? InetAddress.getLocalHost().getHostAddress()
						: serviceAddress;
				serviceId = serviceAddress + "-" + serviceName;

				String endpointURL = consulAgentURI + "agent/service/register";
				StringBuilder sb = new StringBuilder();

				// The port is appended without quotes, so SERVICE_PORT must be plain digits for
				// the body to stay valid JSON.
				sb.append("{").append("\"id\":").append("\"").append(serviceId).append("\",").append("\"name\":")
						.append("\"").append(serviceName).append("\",").append("\"address\":").append("\"")
						.append(serviceAddress).append("\",").append("\"port\":").append(servicePort).append(",")
						.append("\"check\":").append("{").append("\"ttl\":").append("\"").append("30s").append("\"")
						.append("}").append("}");

				URL url = new URL(endpointURL);
				HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
				httpCon.setRequestMethod("PUT");
				httpCon.setRequestProperty("Content-Type", "application/json;charset=utf-8");
				httpCon.setDoOutput(true);

				OutputStream output = new BufferedOutputStream(httpCon.getOutputStream());
				output.write(sb.toString().getBytes());
				output.flush();

				if (httpCon.getResponseCode() != 200) {
					System.err.println("Failed to register Service[" + serviceName + "] with Consul[" + consulAgentURI
							+ "]. <CausedBy>:" + httpCon.getResponseMessage());
				}

				if (httpCon.getResponseCode() == 200) {
					/**
					 * Schedule consul heart beat sender
					 */
					timer = new Timer("Consul-Service-Heartbeat-Sender");
					System.out.println("Successfully registered Service[" + serviceName + "] with Consul["
							+ consulAgentURI + "]");

					// The first pass runs after 1 ms and then every 28 s, so each pass lands
					// inside the 30 s TTL declared in the registration body and the check stays
					// passing.
					timer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							try {

								String endpointURL = consulAgentURI + "agent/check/pass/service:" + serviceId;
								URL url = new URL(endpointURL);
								HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
								httpCon.setRequestMethod("PUT");
								if (httpCon.getResponseCode() != 200) {
									System.err.println("Failed to send pass check to consul. <CausedBy>:"
											+ httpCon.getResponseMessage());
								}
								httpCon.disconnect();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 1, 28000);
				}
				httpCon.disconnect();
			}
		}
	}

	public void deregisterConsulService() throws Exception {
		if (consulAgentURI != null) {
			if (System.getenv("SERVICE_NAME") != null) {
				// The heartbeat is cancelled before the deregister call so no pass is sent for a
				// service that is being removed.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				// Relies on the serviceId set by registerConsulService; handleEvent only calls
				// this after a successful registration.
				String endpointURL = consulAgentURI + "agent/service/deregister/" + serviceId;
				URL url = new URL(endpointURL);
				HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
				httpCon.setRequestMethod("PUT");

				if (httpCon.getResponseCode() != 200) {
					System.err.println("Failed to deregister service from Consul with ServiceId[" + serviceId
							+ "]. <CausedBy>:" + httpCon.getResponseMessage());
				} else if (httpCon.getResponseCode() == 200) {
					System.out.println("Successfully deregistered Service[" + System.getenv("SERVICE_NAME") + "]");
				}

				httpCon.disconnect();
			}
		}
	}

	/**
	 * Tracking runs only when APP_CONFIG_PROFILE is set and $HOME/keys.properties exists with at
	 * least one line.
	 */
	public void startTrackingConsulKeyUpdates() throws Exception {
		String prefixPath = System.getenv("APP_CONFIG_PROFILE");
		if (prefixPath == null) {
			return;
		}

		Path filePath = Paths.get(System.getenv("HOME"), "keys.properties");
		if (Files.exists(filePath)) {
			List<String> keysList = Files.readAllLines(filePath, StandardCharsets.UTF_8);
			System.out.println("Number of Consul Keys to track:" + keysList.size());
			if (!keysList.isEmpty()) {
				// Each tracker blocks in its own loop, so the pool gets one thread per line; blank
				// and comment lines also count toward its size.
				execService = Executors.newFixedThreadPool(keysList.size());
				// An empty profile reads keys from the KV root; a profile "dev" with key "db.url"
				// reads "kv/dev/db.url".
				prefixPath = prefixPath.isEmpty() ? ""
						: System.getenv("APP_CONFIG_PROFILE") + "/";
				for (String keyEntry : keysList) {
					if (keyEntry.trim().isEmpty() || keyEntry.startsWith("#")) {
						continue;
					}
					execService.execute(new PropertyUpdateTracker(keyEntry, prefixPath));
				}
			}
		}
	}

	public void stopTrackingConsulKeyUpdates() throws Exception {
		if (execService != null) {
			// shutdownNow interrupts the trackers, and each tracker checks that flag before every
			// new blocking query.
			execService.shutdownNow();
			execService = null;
		}
	}

	class PropertyUpdateTracker implements Runnable {
		String keyName;
		String appPropPath;
		String prefixPath;

		public PropertyUpdateTracker(String keyEntry, String prefixPath) {
			// Each line must look like "key=propertyPath". Blank and comment lines are skipped
			// by the caller; another line without "=" throws here.
			this.keyName = keyEntry.split("=")[0];
			this.appPropPath = keyEntry.split("=")[1];
			this.prefixPath = prefixPath;
		}

		@Override
		public void run() {
			try {
				String keyEndpointUrl = consulAgentURI + "kv/" + prefixPath + keyName;
				URL keyUrl = new URL(keyEndpointUrl);
				HttpURLConnection conn = (HttpURLConnection) keyUrl.openConnection();

				// The first request only reads the current index header; if the agent sends none,
				// the loop never runs and the key is not tracked.
				String lastModifiedIndex = conn.getHeaderField("X-Consul-Index");
				conn.disconnect();
				ObjectMapper mapper = new ObjectMapper();
				// Blocking queries on the key until the tracker is shut down
				while (lastModifiedIndex != null && !Thread.currentThread().isInterrupted()) {
					try {
						// Passing the last index makes this a Consul blocking query, which returns
						// once the key changes or the agent's wait time ends.
						URL url = new URL(keyEndpointUrl + "?index=" + lastModifiedIndex);
						JsonNode response = mapper.readTree(url);
						if (response.isArray()) {
							for (int i = 0; i < response.size(); i++) {
								JsonNode propNode = response.get(i);
								String currentModifiedIndex = propNode.get("ModifyIndex").asText();
								// A returned entry with an unchanged ModifyIndex means the query
								// timed out without a change, so nothing is published.
								if (!currentModifiedIndex.equals(lastModifiedIndex)) {
									// Consul returns KV values Base64-encoded; the decoded text
									// becomes the new property value.
									publishEvent(appPropPath, new String(DatatypeConverter
											.parseBase64Binary(propNode.get("Value").asText())));
								}
								lastModifiedIndex = currentModifiedIndex;
							}
						}
					} catch (Exception e) {
						// A failed query is only printed and the loop retries with the same index.
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void publishEvent(String appPropPath, String value) {
		synchronized (lock) {
			// The first two characters are dropped and the rest is split on "//", e.g.
			// "//mod//prop" gives module "mod" and property "prop".
			appPropPath = appPropPath.substring(2);
			String moduleName = appPropPath.split("//")[0];
			String modulePropName = appPropPath.split("//")[1];
			Map<String, Object> props = new HashMap<String, Object>();
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			props.put("eventData", data);
			Map<String, String> eventData = new HashMap<String, String>();
			data.add(eventData);
			eventData.put("moduleName", moduleName);
			eventData.put("modulePropertyName", modulePropName);
			eventData.put("modulePropertyValue", value);
			Event event = new Event("com/tibco/bw/application/property/updated", props);
			// sendEvent delivers synchronously, so the tracker waits until all handlers have seen
			// the update.
			if (eventAdminService != null) {
				eventAdminService.sendEvent(event);
			}
		}
	}

	@Override
	public void handleEvent(Event event) {
		if (event.getTopic().equals("com/tibco/bw/runtime/AppStateChangedEvent")) {
			Object state = event.getProperty("state");
			if (state instanceof ApplicationRuntimeState) {
				ApplicationRuntimeState appState = (ApplicationRuntimeState) state;
				if (ApplicationRuntimeState.ApplicationRuntimeStates.Running.name().equals(appState.getState())) {
					try {
						// Both calls share one try block, so a failed registration also means key
						// tracking is not started.
						registerConsulService();
						startTrackingConsulKeyUpdates();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (ApplicationRuntimeState.ApplicationRuntimeStates.Stopped.name()
						.equals(appState.getState())) {
					// Deregistration runs only when the heartbeat timer exists, which means
					// registration returned 200. The trackers are stopped in any case.
					try {
						if (timer != null) {
							deregisterConsulService();
						}
						stopTrackingConsulKeyUpdates();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}
}
