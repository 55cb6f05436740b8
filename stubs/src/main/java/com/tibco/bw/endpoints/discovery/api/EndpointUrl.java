// Stand-in for the host runtime's class of the same name: only what the project's code calls.
package com.tibco.bw.endpoints.discovery.api;

import java.util.Map;

/**
 * An endpoint of a running application, registered by the host as a service.
 */
public class EndpointUrl {

	private final String urlAsString;
	private final String endpointType;
	private final String applicationName;
	private final Map<String, Object> customProperties;

	public EndpointUrl(String urlAsString, String endpointType, String applicationName,
			Map<String, Object> customProperties) {
		this.urlAsString = urlAsString;
		this.endpointType = endpointType;
		this.applicationName = applicationName;
		this.customProperties = customProperties;
	}

	public String getUrlAsString() {
		return urlAsString;
	}

	public String getEndpointType() {
		return endpointType;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public Map<String, Object> getCustomProperties() {
		return customProperties;
	}
}
