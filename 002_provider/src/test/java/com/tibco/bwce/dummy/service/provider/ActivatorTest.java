/*
 * Starts a real Felix framework with its bundle cache in a temporary directory and calls Activator
 * directly with the framework's bundle context. After start, exactly one PmStorageModelFactory
 * service with MODEL_NAME IM_JDBC must exist and be a DummyPmImJdbcStorageModelFactory; after
 * stop, none may remain.
 */
package com.tibco.bwce.dummy.service.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pvm.util.config.model.PmStorageModelFactory;

import java.nio.file.Path;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class ActivatorTest {

	@Test
	public void startRegistersTheImJdbcFactoryAndStopUnregistersIt(@TempDir Path storage) throws Exception {
		Framework framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
		framework.start();
		BundleContext context = framework.getBundleContext();
		Activator activator = new Activator();

		activator.start(context);
		ServiceReference<?>[] refs = context.getServiceReferences(PmStorageModelFactory.class.getName(), "(MODEL_NAME=IM_JDBC)");
		assertEquals(1, refs.length);
		assertTrue(context.getService(refs[0]) instanceof DummyPmImJdbcStorageModelFactory);

		activator.stop(context);
		// OSGi gives null, not an empty array, when no service matches, so a null filter here
		// checks that no factory of that class is left at all.
		assertNull(context.getServiceReferences(PmStorageModelFactory.class.getName(), null));
		framework.stop();
	}
}
