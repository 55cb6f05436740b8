// Stand-in for the host runtime's class of the same name: only what the project's code calls.
package com.tibco.bw.thor.management.model.node;

/**
 * The state of an application, sent as the "state" property of the app-state event.
 */
public class ApplicationRuntimeState {

	public enum ApplicationRuntimeStates {
		Running, Stopped
	}

	private final ApplicationRuntimeStates state;

	public ApplicationRuntimeState(ApplicationRuntimeStates state) {
		this.state = state;
	}

	public String getState() {
		return state.name();
	}
}
