// Stand-in for the host runtime's profile resolver: only what the project's code calls.
package com.tibco.bwce.profile.resolver;

/**
 * A value for a profile token, with where it comes from.
 */
public class Value {

	private final String value;
	private final Type type;

	public Value(String value, Type type) {
		this.value = value;
		this.type = type;
	}

	@Override
	public String toString() {
		return value + " (" + type + ")";
	}

	String getValue() {
		return value;
	}
}
