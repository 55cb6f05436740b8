// Stand-in for the host runtime's part of a run, not the host itself: it sends the app-state events,
// registers the app's endpoints and prints what the project's bundles send back.
package stubs;

import com.tibco.bw.endpoints.discovery.api.EndpointUrl;
import com.tibco.bw.thor.management.model.node.ApplicationRuntimeState;
import com.tibco.bw.thor.management.model.node.ApplicationRuntimeState.ApplicationRuntimeStates;
import com.tibco.pvm.util.config.model.PmStorageModelFactory;

import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Settings: APP_NAME, the application's name (default sample-app); APP_ENDPOINTS, the endpoints
 * to register, separated by ";", each "TYPE METHODS URL", such as
 * "REST GET,POST http://localhost:8080/api/books".
 */
public class HostRuntime implements BundleActivator, FrameworkListener, EventHandler {

	static final String APP_STATE_TOPIC = "com/tibco/bw/runtime/AppStateChangedEvent";
	static final String PROPERTY_UPDATED_TOPIC = "com/tibco/bw/application/property/updated";

	private final String appName = System.getenv().getOrDefault("APP_NAME", "sample-app");
	private BundleContext context;

	public void start(BundleContext context) {
		this.context = context;
		context.addFrameworkListener(this);
		context.registerService(EventHandler.class, this,
				new Hashtable<String, Object>(Collections.singletonMap(EventConstants.EVENT_TOPIC, PROPERTY_UPDATED_TOPIC)));
		String endpoints = System.getenv("APP_ENDPOINTS");
		if (endpoints != null) {
			for (String entry : endpoints.split(";")) {
				String[] parts = entry.trim().split("\\s+");
				Map<String, Object> custom = new HashMap<String, Object>();
				custom.put("HTTPMethods", parts[1]);
				context.registerService(EndpointUrl.class, new EndpointUrl(parts[2], parts[0], appName, custom), null);
				System.out.println("[host] endpoint " + parts[0] + " " + parts[1] + " " + parts[2]);
			}
		}
	}

	public void stop(BundleContext context) {
		sendState(ApplicationRuntimeStates.Stopped);
	}

	public void frameworkEvent(FrameworkEvent event) {
		if (event.getType() == FrameworkEvent.STARTED) {
			sendState(ApplicationRuntimeStates.Running);
			try {
				for (ServiceReference<PmStorageModelFactory> ref : context
						.getServiceReferences(PmStorageModelFactory.class, "(MODEL_NAME=IM_JDBC)")) {
					System.out.println("[host] IM_JDBC storage model factory: " + context.getService(ref).getClass().getName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void handleEvent(Event event) {
		@SuppressWarnings("unchecked")
		List<Map<String, String>> data = (List<Map<String, String>>) event.getProperty("eventData");
		for (Map<String, String> d : data) {
			System.out.println("[host] property updated: module " + d.get("moduleName") + ", property "
					+ d.get("modulePropertyName") + ", value " + d.get("modulePropertyValue"));
		}
	}

	private void sendState(ApplicationRuntimeStates state) {
		ServiceReference<EventAdmin> ref = context.getServiceReference(EventAdmin.class);
		if (ref == null) {
			System.err.println("[host] no EventAdmin to send " + state);
			return;
		}
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("state", new ApplicationRuntimeState(state));
		props.put(".name", appName);
		System.out.println("[host] app " + appName + " " + state);
		context.getService(ref).sendEvent(new Event(APP_STATE_TOPIC, props));
	}
}
