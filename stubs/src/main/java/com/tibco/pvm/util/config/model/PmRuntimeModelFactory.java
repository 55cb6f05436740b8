// Stand-in for the host runtime's interface of the same name: only what the project's code implements.
package com.tibco.pvm.util.config.model;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.system.util.PmRuntimeModel;

public interface PmRuntimeModelFactory extends PmModelFactory {

	PmRuntimeModel newRuntimeModel();

	PmExecMode getModelExecMode();
}
