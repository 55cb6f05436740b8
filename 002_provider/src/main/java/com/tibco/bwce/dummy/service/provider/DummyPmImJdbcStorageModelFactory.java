/*
 * Implements the PmStorageModelFactory contract with every method returning null, so the service
 * registered by Activator supplies no storage model, name, type or description of its own.
 */
package com.tibco.bwce.dummy.service.provider;

import com.tibco.pvm.system.util.PmStorageModel;
import com.tibco.pvm.util.config.model.PmModelFactory;
import com.tibco.pvm.util.config.model.PmStorageModelFactory;

import java.util.Properties;

public class DummyPmImJdbcStorageModelFactory implements PmStorageModelFactory {

	@Override
	public PmStorageModel newStorageModel() {
		// Callers receive null instead of a storage model and must handle that themselves.
		return null;
	}

	@Override
	public PmStorageModel newStorageModel(Properties props) {
		return null;
	}

	@Override
	public PmStorageModel newStorageModel(Object id, Object... rest) {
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
	public PmStorageModel.Type getModelType() {
		return null;
	}

}
