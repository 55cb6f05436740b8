/*
 * Implements PmRuntimeModelFactory with every method returning null. Activator's start registers
 * only the storage factory, not this class.
 */
package com.tibco.bwce.dummy.service.provider;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.system.util.PmRuntimeModel;
import com.tibco.pvm.util.config.model.PmModelFactory;
import com.tibco.pvm.util.config.model.PmRuntimeModelFactory;

public class DummyPmRuntimeModelFactory implements PmRuntimeModelFactory {

	@Override
	public PmRuntimeModel newRuntimeModel() {
		return null;
	}

	@Override
	public PmModelFactory.Type getFactoryType() {
		return null;
	}

	@Override
	public String getModelName() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public PmExecMode getModelExecMode() {
		return null;
	}

}
