// Stand-in for the host runtime's interface of the same name: only what the project's code implements.
package com.tibco.pvm.util.config.model;

import com.tibco.pvm.system.util.PmStorageModel;

import java.util.Properties;

public interface PmStorageModelFactory extends PmModelFactory {

	PmStorageModel newStorageModel();

	PmStorageModel newStorageModel(Properties props);

	PmStorageModel newStorageModel(Object id, Object... rest);

	PmStorageModel.Type getModelType();
}
