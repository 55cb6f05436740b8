/*
 * OSGi bundle activator that publishes one PmStorageModelFactory service. start keeps the bundle
 * context in a static field and registers a DummyPmImJdbcStorageModelFactory with identifying
 * properties, recording the registration. stop clears the context and unregisters everything
 * recorded, so start must run before stop for there to be anything to undo.
 */
package com.tibco.bwce.dummy.service.provider;

import com.tibco.pvm.util.config.model.PmStorageModelFactory;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

	private static BundleContext context;

	/**
	 * Collects every registration made in start so that stop can unregister them; it is emptied in
	 * stop's finally block.
	 */
	List<ServiceRegistration> registrations = new ArrayList<ServiceRegistration>();

	static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;

		PmStorageModelFactory pmFactory = new DummyPmImJdbcStorageModelFactory();
		java.util.Dictionary<String, String> stmProps=new java.util.Hashtable<String, String>();
		// The service PID is the factory's class name, and the MODEL_NAME property lets consumers
		// select this service by an OSGi filter such as (MODEL_NAME=IM_JDBC).
		stmProps.put(Constants.SERVICE_PID, pmFactory.getClass().getName());
		stmProps.put("MODEL_NAME", "IM_JDBC");
		stmProps.put(Constants.SERVICE_VENDOR, "TIBCO Software Inc.");
		registrations.add(context.registerService(PmStorageModelFactory.class.getName(), pmFactory, stmProps));
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		Activator.context = null;
		try {
			// If one unregister call throws, the loop stops there and later registrations are not
			// unregistered, but the list is still cleared.
			for (ServiceRegistration s : registrations) {
				s.unregister();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			registrations.clear();
			
		}
	}

}
