/*
 * Publishes a BusinessWorks application's endpoints to a Mashery API server when the runtime
 * reports that the application is Running. handleEvent passes each Running event to
 * registerEndpointService, which builds one string map (tokenMap) from the MASHERY_SERVICE_CONFIG
 * environment variable and/or the VCAP_APPLICATION and VCAP_SERVICES JSON. It then logs in for a
 * bearer token, checks for a same-named service, and posts one endpoint per tracked EndpointUrl.
 * Calls must keep that order, because loginMashery stores the token that checkDuplicateServices
 * and addEndpoints send. Credentials live under keys of the form "<service
 * name>.credentials.<lowercased key>".
 */
package com.tibco.bwce.mashery.integration.service;

import com.tibco.bw.endpoints.discovery.api.EndpointUrl;
import com.tibco.bw.thor.management.model.node.ApplicationRuntimeState;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "unchecked", "unused" })
public class MasheryIntegration implements EventHandler {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	Map<String, List<EndpointUrl>> registeredEndpoints = new HashMap<String, List<EndpointUrl>>();
	
	Map<String, Set<String>> endpointTypes = new HashMap<String, Set<String>>();
	
	private BundleContext context;
	// Opened by activate and closed by deactivate; registerEndpointService takes a snapshot of
	// every EndpointUrl service it tracks.
	ServiceTracker<EndpointUrl, EndpointUrl> serviceTracker;
	
	// Paths relative to the API server URI; the map is unmodifiable after the static block fills
	// it.
	private static final Map<String, String> MASHERY_ENDPOINTS;
		
	// A suffix, not a full key: with the environment path the service name is
	// "mashery_service_config", giving the key
	// "mashery_service_config.credentials.masheryapiserveruri".
	private static final String MASHERY_API_URL = ".credentials.masheryapiserveruri";
	private static final String MASHERY_NAME = "masheryservice";	
	private static final String AUTH_TOKEN = "authenticationtoken";
	private static final String HTTPMETHODS= "HTTPMethods";
	// Used both as the array name read from VCAP_APPLICATION and as the tokenMap key holding the
	// backend (system domain) address.
	private static final String SYSTEMDOMAIN= "uris";
	private static final String APPLICATION_NAME= "application_name";
	private static final String BW_MASHERY_HOST_OVERRIDE = "BW_MASHERY_HOST_OVERRIDE";
	// With DOCKER_HOST_PORT_MAPPINGS, a credential key that addEndpoints reads to build a
	// host:port backend address.
	private static final String DOCKER_HOST_IP = "host";
	private static final String DOCKER_HOST_PORT_MAPPINGS = "ports";

	private static final String AUTHORIZATION = "Authorization";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String UTF_8 = "UTF-8";
	
	static{
		Map<String, String> endpoints = new HashMap<String, String>();
		endpoints.put("TOKEN", "/v3/token");
		endpoints.put("SERVICES", "/v3/rest/services");
		MASHERY_ENDPOINTS = Collections.unmodifiableMap(endpoints);
	}
	
	// Stores the context and starts tracking EndpointUrl services; handleEvent relies on the
	// tracker this opens.
	public void activate(BundleContext context) {
		
		this.context = context;
		serviceTracker = new ServiceTracker<EndpointUrl, EndpointUrl>(context, EndpointUrl.class, null);
		serviceTracker.open();
	}
	
	// Closes the tracker and nulls it, then empties both maps, so a later activate starts from
	// empty state.
	public void deactivate(BundleContext context) {

		this.context = null;
		if (serviceTracker != null) {
			serviceTracker.close();
			serviceTracker = null;
		}
		
		registeredEndpoints.clear();
		endpointTypes.clear();
	}
	
	@Override
	public void handleEvent(Event event) {

		// Events on any other topic are ignored.
		if (event.getTopic().equals("com/tibco/bw/runtime/AppStateChangedEvent")) {
			Object state = event.getProperty("state");
			Object name = event.getProperty(".name");

			// instanceof is also false for a null property, so events without a state are dropped.
			if ( ! (state instanceof ApplicationRuntimeState)) {
				return;
			}

			ApplicationRuntimeState appState = (ApplicationRuntimeState)state;
			// Only the Running state triggers publication; each Running event repeats the whole
			// registration.
			if (ApplicationRuntimeState.ApplicationRuntimeStates.Running.name().equals(appState.getState())) {
				try {
					// Any failure is printed here and not rethrown, so the event handler always
					// returns normally.
					registerEndpointService(name);	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}	
	}
	
	// The environment variable is tried first; VCAP data is used alone only when that variable is
	// absent, and nothing is published if neither source applies.
	private void registerEndpointService( Object appName) throws Exception {
		
		// Every tracked endpoint is included; the list is not filtered by appName.
		ArrayList<EndpointUrl> endpointUrls = new ArrayList<EndpointUrl>(serviceTracker.getTracked().values());
		Map<String, String> tokenMap = new HashMap<String, String>();
		// The event's name is the default; collectPropertiesFromMasheryService replaces it when
		// VCAP_APPLICATION has application_name.
		tokenMap.put(APPLICATION_NAME, String.valueOf(appName));
		if (collectEnvVariables(tokenMap)) {
			// Its boolean result is ignored here: it only adds uris, application_name and any
			// further credentials, but an exception it throws still aborts registration.
			collectPropertiesFromMasheryService(tokenMap);
			loginMashery(tokenMap);
			if(checkDuplicateServices(tokenMap)){
				addEndpoints(endpointUrls,tokenMap);
			}
		} else if(collectPropertiesFromMasheryService(tokenMap)) {
			loginMashery(tokenMap);
			if(checkDuplicateServices(tokenMap)){
				addEndpoints(endpointUrls,tokenMap);
			}
		}
	}
	
	// Looks for MASHERY_SERVICE_CONFIG and, if present, flattens its JSON into tokenMap with
	// lowercased keys. Example: {"clientId":"x"} becomes
	// "mashery_service_config.credentials.clientid" -> "x". MASHERY_NAME is set to
	// "mashery_service_config" so later lookups build the same prefix. Invalid JSON throws out to
	// handleEvent.
	private boolean collectEnvVariables(Map<String, String> valueMap ) throws Exception {
		Map<String,String> map = System.getenv();
		
		// Stored even when the method returns false; collectPropertiesFromMasheryService, which
		// runs afterwards, replaces it when VCAP_APPLICATION has a non-empty uris array.
		if (map.containsKey(BW_MASHERY_HOST_OVERRIDE)) {
			valueMap.put(SYSTEMDOMAIN, map.get(BW_MASHERY_HOST_OVERRIDE));
		}
		
		String varName = null ;
		for (Iterator<String> sysPropsItr = map.keySet().iterator() ; sysPropsItr.hasNext() ;) {
			varName = sysPropsItr.next();
			if ("MASHERY_SERVICE_CONFIG".equals(varName)) {
				valueMap.put(MASHERY_NAME, varName.toLowerCase());
				JSONObject credentialConfig = new JSONObject(System.getenv().get(varName));
				if (credentialConfig != null) {
					for (Iterator<String> itr = credentialConfig.keys(); itr.hasNext();) {
						StringBuffer sb = new StringBuffer();
						sb.append(varName.toLowerCase() + ".");
						sb.append("credentials.");
						String key = itr.next();
						sb.append(key.toLowerCase());
						String value = credentialConfig.getString(key);
						valueMap.put(sb.toString(), value);
					}
				}
				// The raw JSON is also kept under the variable's own uppercase name.
				valueMap.put(varName, map.get(varName));
				return true;
			}
		 }
		return false;
	}
	
	// Reads the application name and first uri from VCAP_APPLICATION, then copies credentials of
	// every Mashery-like service found in VCAP_SERVICES. It returns false at the first missing
	// piece, leaving entries written so far in tokenMap. If several services match, MASHERY_NAME
	// ends as the last one, while every matching service's credentials stay under their own
	// prefix.
	private boolean collectPropertiesFromMasheryService(Map<String, String> tokenMap) throws Exception {
		
		String vcap_application = System.getenv("VCAP_APPLICATION");
		if (vcap_application == null || vcap_application.isEmpty()) {
			return false ;
		}
		JSONObject applicationObject = new JSONObject(vcap_application);
		// get throws JSONException when application_name is absent, which aborts registration.
		String appName = (String)applicationObject.get(APPLICATION_NAME);
		if (appName != null) {
			tokenMap.put(APPLICATION_NAME, appName);
		}
		
		JSONArray uriConfig = applicationObject.getJSONArray(SYSTEMDOMAIN);
		if (uriConfig == null || uriConfig.length() == 0) {
			return false;
		}
		
		// Only the first uri is used as the backend address.
		tokenMap.put(SYSTEMDOMAIN, uriConfig.getString(0));
		
		String vcap_services = System.getenv("VCAP_SERVICES");
		if (vcap_services == null || vcap_services.isEmpty()) {
			return false;
		}
		JSONObject vcapObject = new JSONObject(vcap_services);
		String varName = null;
		boolean masheryServiceFound = false;
		for (Iterator<String> serviceItr = vcapObject.keys(); serviceItr.hasNext();) {

			varName = serviceItr.next();
			// Each top-level key of VCAP_SERVICES is read as an array of service objects.
			JSONArray services = vcapObject.getJSONArray(varName);
			for (int j = 0; j < services.length(); j++) {
				JSONObject serviceConfig = services.getJSONObject(j);
				if (isMasheryService(serviceConfig)) {
					JSONObject credentialConfig = serviceConfig.getJSONObject("credentials");
					// Lowercased so it matches the keys written below, which are lowercased as a
					// whole.
					tokenMap.put(MASHERY_NAME, serviceConfig.getString("name").toLowerCase());
					if (credentialConfig != null) {
						for (Iterator<String> itr = credentialConfig.keys(); itr.hasNext();) {
							StringBuffer sb = new StringBuffer();
							sb.append(serviceConfig.getString("name") + ".");
							sb.append("credentials.");
							String key = itr.next();
							sb.append(key.toLowerCase());
							String value = credentialConfig.getString(key);
							// Example: name "My-Mashery" and key "clientId" give
							// "my-mashery.credentials.clientid".
							tokenMap.put(sb.toString().toLowerCase(), value);
						}
					}
					masheryServiceFound = true;
				}
			}
		}
		return masheryServiceFound;
	}
	
	// A service qualifies when a tag equals "mashery" ignoring case, or else when its name
	// contains "mashery" ignoring case. Example: tags ["API","Mashery"] match; no tags and name
	// "my-mashery-svc" also match. A JSONException, such as a missing name, is printed and the
	// result so far is returned.
	private boolean isMasheryService(JSONObject serviceConfig) {
		boolean result = false;
		try {
			if (serviceConfig.has("tags")) {
				HashSet<String> tagNames = new HashSet<String>();
				JSONArray tagsArray = serviceConfig.getJSONArray("tags");
				if (tagsArray != null && tagsArray.length() > 0) {
					for (int k = 0; k < tagsArray.length(); k++) {
						String tagName = tagsArray.getString(k);
						tagNames.add(tagName.toLowerCase());
					}
				}
				result = tagNames.contains("mashery");
			}
			if (!result) {
				result = serviceConfig.getString("name").toLowerCase().contains("mashery");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	// Performs an OAuth password grant: HTTP Basic auth with clientid:clientsecret and a form body
	// with username, password and areauuid as scope. The access_token from the JSON reply is
	// stored under authenticationtoken. Every required key is checked before any request, so a
	// missing one throws IllegalArgumentException without network traffic.
	private void loginMashery(Map<String, String> tokenMap) throws Exception {
		
		if (logger.isInfoEnabled()) {
			logger.info("Received a new endpoint request to publish to TIBCO Mashery Control Center");
			logger.info("Start login to TIBCO Mashery Control Center");
		}
		
		String serviceName = tokenMap.get(MASHERY_NAME);
		String clientId = tokenMap.get(serviceName + ".credentials.clientid");
		String clientSecret = tokenMap.get(serviceName + ".credentials.clientsecret");
		String masheryApiHost = tokenMap.get(serviceName + MASHERY_API_URL);
		
		// Checks run in this order, so the exception names the first missing key.
		validateProperties(tokenMap, MASHERY_NAME);
		validateProperties(tokenMap, serviceName + ".credentials.clientid");
		validateProperties(tokenMap, serviceName + ".credentials.clientsecret");
		validateProperties(tokenMap, serviceName + ".credentials.username");
		validateProperties(tokenMap, serviceName + ".credentials.password");
		validateProperties(tokenMap, serviceName + ".credentials.areauuid");
		validateProperties(tokenMap, serviceName + MASHERY_API_URL);
		
		boolean done = false;
		// done is set true at the start of each pass, so the loop repeats only when a 403 resets
		// it.
		while(!done) {
			done = true;
		    URL masheryURL = new URL(masheryApiHost + MASHERY_ENDPOINTS.get("TOKEN"));
			HttpURLConnection connection = (HttpURLConnection) masheryURL.openConnection();
			connection.setReadTimeout(30000);
			connection.setConnectTimeout(30000);	
			connection.setRequestMethod("POST");
			connection.setRequestProperty(
					AUTHORIZATION,
					"Basic " + DatatypeConverter.printBase64Binary((clientId+":"+clientSecret).getBytes()));
			connection.setRequestProperty(CONTENT_TYPE, "application/x-www-form-urlencoded");
			connection.setDoOutput(true);
	
			// form values are encoded so that special characters in credentials cannot alter the request
			String urlParameters = "grant_type=password&username="+URLEncoder.encode(tokenMap.get(serviceName + ".credentials.username"), UTF_8)+"&password="+URLEncoder.encode(tokenMap.get(serviceName + ".credentials.password"), UTF_8)+"&scope="+URLEncoder.encode(tokenMap.get(serviceName + ".credentials.areauuid"), UTF_8);

			OutputStream output = connection.getOutputStream();        
			output.write(urlParameters.getBytes(UTF_8));
			
			output.flush();
			output.close();
			
			StringBuilder result = new StringBuilder();
			// A 403 waits one second and retries with no upper limit; other error codes make
			// getInputStream throw an IOException that propagates to the caller.
			if (connection.getResponseCode() == 403) {
				TimeUnit.SECONDS.sleep(1L);
				done = false;
				connection.disconnect();
				continue;
			} else {		
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),UTF_8));
				try {
					String line;
					while ((line = in.readLine()) != null)
						result.append(line);
				} finally {
					in.close();
					connection.disconnect();
				}
			}
	
			// A reply without access_token or token_type throws JSONException.
			JSONObject accessTokenConfig = new JSONObject(result.toString());
	
			String accessToken = accessTokenConfig.getString("access_token");
			String tokenType = accessTokenConfig.getString("token_type");

			if (logger.isDebugEnabled()) {
				logger.debug("Token type: " + tokenType);
				logger.debug("The authentication token was received from TIBCO Mashery Control Center");
			}
			// Overwritten on each successful pass; later requests send it as "Bearer <token>".
			tokenMap.put(AUTH_TOKEN, accessToken);
			
		}	
	}
	
	// Optionally creates a service named after the application, then posts one endpoint per
	// EndpointUrl under that service id. With a configured serviceid other than "0" the creation
	// step is skipped. Backend addresses come from the Docker port mapping when present, else from
	// the uris value, else from the local host address.
	private void addEndpoints(ArrayList<EndpointUrl> endpoints,Map<String, String> tokenMap) throws Exception {
		
		String masheryName = tokenMap.get(MASHERY_NAME);
		String serviceId = tokenMap.get(masheryName+".credentials.serviceid");
		String trafficManagerDomain = tokenMap.get(masheryName+".credentials.trafficmanagerdomain");
		String masheryApiHost = tokenMap.get(masheryName+MASHERY_API_URL);
		String dockerHostIP  = null;
		String dockerPortMappingArrayString = null;
		
		// Example: ports "[8080:30001, 9090:30002]" yields numbers 8080, 30001, 9090, 30002 and
		// the map {8080=30001, 9090=30002}. With an odd count the final number is dropped, since
		// the loop needs a pair.
		Map<String, String> portMap = new HashMap<String, String>();

		if (tokenMap.containsKey(masheryName+".credentials." + DOCKER_HOST_IP)) {
			dockerHostIP = tokenMap.get(masheryName+".credentials." + DOCKER_HOST_IP);
		}
		if (tokenMap.containsKey(masheryName+".credentials." + DOCKER_HOST_PORT_MAPPINGS)) {
			dockerPortMappingArrayString = tokenMap.get(masheryName+".credentials." + DOCKER_HOST_PORT_MAPPINGS);
			// the mapping is read as consecutive pairs of port numbers
			Pattern portNumberPattern = Pattern.compile("\\d+");
			Matcher portNumberMatcher = portNumberPattern.matcher(dockerPortMappingArrayString);
			List<String> numbers = new ArrayList<String>();
			while (portNumberMatcher.find()) {
				numbers.add(portNumberMatcher.group());
			}
			for (int i = 0; i < numbers.size() - 1; i += 2) {
				portMap.put(numbers.get(i), numbers.get(i + 1));
			}
		}
		// serviceid is not validated: a missing value means a new service is created.
		validateProperties(tokenMap, masheryName + ".credentials.trafficmanagerdomain");
		validateProperties(tokenMap, masheryName + MASHERY_API_URL);
						
		boolean done = false;
		while(!done) {
			done = true;
			// A configured serviceid other than "0" leaves done true, so continue ends the loop
			// and no service is created. Endpoints are then posted under that id.
			if ((serviceId != null && !"0".equals(serviceId))) {
				continue;
			}
			if (logger.isInfoEnabled()) {
			    logger.info("The user has selected to create a new TIBCO Mashery Service");	
			}		    	
			URL masheryURL = new URL(masheryApiHost + MASHERY_ENDPOINTS.get("SERVICES"));
			HttpURLConnection connection = (HttpURLConnection) masheryURL.openConnection();
			connection.setReadTimeout(30000);
			connection.setConnectTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty(AUTHORIZATION, "Bearer " + tokenMap.get(AUTH_TOKEN));
			connection.setRequestProperty(CONTENT_TYPE, "application/json;charset="+UTF_8);
			connection.setRequestProperty("Accept", "application/json");

			JSONObject payload = new JSONObject();
			JSONObject oauth = new JSONObject();
			JSONObject securityProfile = new JSONObject();

			oauth.put("accessTokenTtlEnabled", false) ;
			oauth.put("accessTokenTtl", 3600) ;
			oauth.put("allowMultipleToken", false) ;
			oauth.put("authorizationCodeTtl", 3600) ;
			oauth.put("masheryTokenApiEnabled", false) ;
			oauth.put("refreshTokenEnabled", false) ;
			oauth.put("enableRefreshTokenTtl", true) ;
			oauth.put("tokenBasedRateLimitsEnabled", false) ;
			oauth.put("forceOauthRedirectUrl", false) ;
			oauth.put("forceSslRedirectUrlEnabled", false) ;
			oauth.put("qpsLimitCeiling", 0) ;
			oauth.put("rateLimitCeiling", 0) ;
			oauth.put("refreshTokenTtl", 3600) ;
			oauth.put("secureTokensEnabled", false)	;
			securityProfile.put("oauth", oauth);

			// Uses the same application name that checkDuplicateServices compared against existing
			// services.
			payload.put("name", tokenMap.get(APPLICATION_NAME));
			payload.put("robotsPolicy","");
			payload.put("crossdomainPolicy","");
			payload.put("description","");
			payload.put("qpsLimitOverall", 0);
			payload.put("rfc3986Encode", false);
			payload.put("securityProfile", securityProfile);
			payload.put("version","1.0");
						
			connection.setDoOutput(true);
			try {
				OutputStream output = connection.getOutputStream();        
				output.write(payload.toString().getBytes(UTF_8));
				output.flush();
				output.close();
				
				StringBuilder result = new StringBuilder();
				// A 403 retries the whole creation after one second, rebuilding the payload and
				// connection on the next pass.
				if (connection.getResponseCode() == 403) {
					TimeUnit.SECONDS.sleep(1L);
					done = false;
					connection.disconnect();
					continue;
				} else {	
					BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),UTF_8));
					try {
						String line;
						while ((line = in.readLine()) != null) {
							result.append(line);
						}
					} finally {
						in.close();
					}
				}	
				// Any failure in this block is printed, and then no endpoint is posted.
				serviceId = new JSONObject(result.toString()).get("id").toString();
				if (logger.isDebugEnabled()) {
					logger.debug("serviceId="+serviceId);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				connection.disconnect();
			}
		}
		
		// A 403 below decrements i so the same endpoint is posted again on the next pass.
		for (int i = 0; i < endpoints.size(); i++) {

			URL masheryURL = new URL(masheryApiHost + MASHERY_ENDPOINTS.get("SERVICES")+"/"+serviceId+"/"+"endpoints?");
			HttpURLConnection connection = (HttpURLConnection) masheryURL.openConnection();
			try {			
				connection.setReadTimeout(30000);
				connection.setConnectTimeout(30000);
				connection.setRequestMethod("POST");
				connection.setRequestProperty(AUTHORIZATION, "Bearer " + tokenMap.get(AUTH_TOKEN));
				connection.setRequestProperty(CONTENT_TYPE, "application/json;charset="+UTF_8);
				connection.setRequestProperty("Accept", "application/json");

				EndpointUrl epoint = endpoints.get(i);
				String methods = "";

				// The HTTPMethods custom property is lowercased, so "GET,POST" becomes "get,post"
				// and then the array ["get","post"].
				for (String key : epoint.getCustomProperties().keySet()) {	
					if  (HTTPMETHODS.equals(key)) {
							methods = ((String) epoint.getCustomProperties().get(key)).toLowerCase();
					}	
				}
				URL epointURL = new URL(epoint.getUrlAsString());
				String path = epointURL.getPath().replaceFirst("/","");
				String realPath = path.replaceAll("[^a-zA-Z0-9]", "");

				if (path.contains("{")) {
					path.substring(path.indexOf("{") + 1, path.indexOf("}"));
				}
				JSONObject payload = new JSONObject();
				JSONObject cache   = new JSONObject();
				JSONObject processor   = new JSONObject();
				JSONObject publicDomains   = new JSONObject();
				JSONObject systemDomains   = new JSONObject();
				JSONArray methodsArr = new JSONArray();
				JSONArray publicDomainsArr = new JSONArray();
				JSONArray systemDomainsArr = new JSONArray();

				for (String method : methods.split(",")) {
					methodsArr.put(method);
				}

				cache.put("cacheTtlOverride", 0);
				cache.put("contentCacheKeyHeaders", new JSONArray());
				cache.put("clientSurrogateControlEnabled", false);
				cache.put("includeApiKeyInContentCacheKey", false);
				cache.put("respondFromStaleCacheEnabled", false);
				cache.put("responseCacheControlEnabled", false);
				cache.put("varyHeaderEnabled", false);
				
				processor.put("adapter", "");
				processor.put("postInputs", new JSONObject());
				processor.put("postProcessEnabled", (false)) ;
				processor.put("preInputs", new JSONObject());
				processor.put("preProcessEnabled", (false));

				publicDomains.put("address",trafficManagerDomain);
				
				// The local address is written back into tokenMap, so every later endpoint in this
				// call reuses it.
				if (!tokenMap.containsKey(SYSTEMDOMAIN)) {
					tokenMap.put(SYSTEMDOMAIN, InetAddress.getLocalHost().getHostAddress());
				}

				// The URL's port alone, as the port mappings name it; a URL without one gives its
				// protocol's default port.
				String endPointUrlPort = String.valueOf(epointURL.getPort() != -1 ? epointURL.getPort() : epointURL.getDefaultPort());
				if (!portMap.isEmpty()) {
					systemDomains.put("address",dockerHostIP+":"+portMap.get(endPointUrlPort));
				} else {
					systemDomains.put("address",tokenMap.get(SYSTEMDOMAIN));
				}
				
				publicDomainsArr.put(publicDomains);
				systemDomainsArr.put(systemDomains);
				
				// methodsArr is never null here, so the test depends on methods: with no
				// HTTPMethods property the field is left out.
				if (!(methodsArr == null || "".equals(methods))) {
					payload.put("supportedHttpMethods", methodsArr);
				}
				payload.put("allowMissingApiKey", (true)) ;
				payload.put("apiKeyValueLocationKey", "api_key");
				payload.put("apiMethodDetectionKey", "");
				payload.put("cache", cache) ;
				payload.put("connectionTimeoutForSystemDomainRequest", 2) ;
				payload.put("connectionTimeoutForSystemDomainResponse", 2) ;
				payload.put("cookiesDuringHttpRedirectsEnabled", (false));
				payload.put("dropApiKeyFromIncomingCall",   (false)) ;
				payload.put("forceGzipOfBackendCall", (false)) ;	
				payload.put("gzipPassthroughSupportEnabled",   (false)) ;	
				payload.put("highSecurity",   (false)) ;	
				payload.put("hostPassthroughIncludedInBackendCallHeader", (false)) ;	
				payload.put("inboundSslRequired", (false)) ;	
				payload.put("jsonpCallbackParameter", "");
				payload.put("jsonpCallbackParameterValue", "");	
				payload.put("name", (realPath == null || realPath.isEmpty())? epoint.getApplicationName(): realPath);	
				payload.put("numberOfHttpRedirectsToFollow", 0) ;
				payload.put("outboundRequestTargetPath","/"+path);		
				payload.put("outboundRequestTargetQueryParameters","");	
				payload.put("processor", processor) ;
				payload.put("requestAuthenticationType", "apiKey");
				// The random UUID prefix gives each posted endpoint a distinct alias, even when
				// two endpoints share a path.
				payload.put("requestPathAlias","/"+UUID.randomUUID().toString()+"/"+path);
				String protType = epoint.getEndpointType().toLowerCase(); 
				// Endpoint types other than soap or rest, compared ignoring case, are sent as
				// "other".
				payload.put("requestProtocol","soap".equals(protType)|| "rest".equals(protType)? protType: "other");
				payload.put("stringsToTrimFromApiKey","");	
				payload.put("trafficManagerDomain",trafficManagerDomain);		
				payload.put("useSystemDomainCredentials",(false));
				payload.put("systemDomainCredentialKey","");
				payload.put("systemDomainCredentialSecret","");			
				payload.put("publicDomains",publicDomainsArr); 
				payload.put("systemDomains",systemDomainsArr); 	
				payload.put("outboundTransportProtocol","http"); 

				connection.setDoOutput(true);
				try { 
					OutputStream output = connection.getOutputStream();        
					output.write(payload.toString().getBytes(UTF_8));
					output.flush();
					output.close();
					if (logger.isInfoEnabled()) {
						// getResponseCode sends the request and waits for the reply, so this log
						// line also completes the POST.
						logger.info(path+" "+connection.getResponseCode()+" "+connection.getResponseMessage());
					}
					// retry the same endpoint after a short pause
					if (connection.getResponseCode() == 403) {
						i--;
						TimeUnit.SECONDS.sleep(1L);
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {
				connection.disconnect();
			}
		}
	}
	
	// Lists existing services and returns false only when a new service would be created and one
	// already has the application's name. When the server returns no body stream the method
	// returns true without checking.
	private boolean checkDuplicateServices(Map<String, String> tokenMap) throws Exception{
		String masheryName = tokenMap.get(MASHERY_NAME);
		String masheryApiHost = tokenMap.get(masheryName+MASHERY_API_URL);
		validateProperties(tokenMap, masheryName + MASHERY_API_URL);
		URL masheryURL = new URL(masheryApiHost + MASHERY_ENDPOINTS.get("SERVICES"));
		HttpURLConnection connection = (HttpURLConnection) masheryURL.openConnection();
		connection.setReadTimeout(30000);
		connection.setConnectTimeout(30000);
		connection.setRequestMethod("GET");
		connection.setRequestProperty(AUTHORIZATION, "Bearer " + tokenMap.get(AUTH_TOKEN));
		connection.setRequestProperty(CONTENT_TYPE, "application/json;charset="+UTF_8);
		connection.setRequestProperty("Accept", "application/json");
		
		int responseCode = connection.getResponseCode();
		InputStream is;
		// HttpURLConnection throws from getInputStream for error codes, so the error stream is
		// read instead; it may be null.
		if (responseCode >= 400)
			is = connection.getErrorStream();
		else
			is = connection.getInputStream();
		
		if (is != null) {
			BufferedReader in = new BufferedReader(
			        new InputStreamReader(is));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();		
			
			// The body must be a JSON array; anything else throws JSONException to the caller.
			JSONArray services = new JSONArray(response.toString());
			for(int i=0;i<services.length();i++){
				JSONObject service = services.getJSONObject(i);
				String serviceId = service.getString("id");
				String serviceName = service.getString("name");
				String newServiceId = tokenMap.get(masheryName+".credentials.serviceid");
				String appName = tokenMap.get(APPLICATION_NAME);
				// A service counts as a duplicate when a new one would be created (no serviceid, or
				// "0") and its name equals the application name. A configured serviceid names the
				// existing service that gets the endpoints. Returning false makes the caller skip
				// all endpoints.
				if ((newServiceId == null || "0".equals(newServiceId)) && serviceName.equals(appName)){
					logger.error("The service has already existed in the mashery services: "+appName);
					connection.disconnect();
					return false;
				}
			}
			
		}
		connection.disconnect();		
		return true;			
	}
	
	// Checks only that the key is present; an empty value still passes.
	private void validateProperties(Map<String, String> tokenMap, String key) {

		if (!tokenMap.containsKey(key)) {
			logger.error(key + " is not set. Please set it.");
			throw new IllegalArgumentException(key + " is not set.");
		}
	}
}
