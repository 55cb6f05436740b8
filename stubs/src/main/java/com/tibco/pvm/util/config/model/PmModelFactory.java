// Stand-in for the host runtime's interface of the same name: only what the project's code implements.
package com.tibco.pvm.util.config.model;

public interface PmModelFactory {

	enum Type {
	}

	Type getFactoryType();

	String getModelName();

	String getDescription();
}
