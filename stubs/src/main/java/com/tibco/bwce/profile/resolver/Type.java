// Stand-in for the host runtime's profile resolver: only what the project's code calls.
package com.tibco.bwce.profile.resolver;

/**
 * Where a token's value comes from.
 */
public enum Type {
	APPCONFIG
}
