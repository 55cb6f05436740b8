// Stand-in for the host runtime's type of the same name: only what the project's code names.
package com.tibco.pvm.api;

public enum PmExecMode {
}
