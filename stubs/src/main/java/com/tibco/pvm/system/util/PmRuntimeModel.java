// Stand-in for the host runtime's interface of the same name: only what the project's code names.
package com.tibco.pvm.system.util;

public interface PmRuntimeModel {
}
