package com.tibco.bwce.profile.sample;

import com.tibco.bwce.profile.resolver.ProfileResolverHelper;
import com.tibco.bwce.profile.resolver.Type;
import com.tibco.bwce.profile.resolver.Value;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class contains the sample code to call the Profile Resolver Helper functions to get the config keys and replace
 * the matching tokens with the values defined here
 *
 */
public class CustomConfigManagement {

	public static void main(String[] args) throws Exception {
		//Stand-in for the values provided by a config source
		final String config = "Message from config server";
		Map<String, Value> configValues = new HashMap<String, Value>();
		configValues.put("Message", new Value(config, Type.APPCONFIG));

		Map<String, Value> matchedValues =new HashMap<String, Value>();
		try {
			// Only entries of configValues whose key the helper reports are copied; all other
			// entries are dropped.
			for(final String key : ProfileResolverHelper.getKeysForConfig()){
				Iterator<Map.Entry<String, Value>> it = configValues.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<String, Value> entry = it.next();
					if(entry.getKey().equals(key)){
						matchedValues.put(entry.getKey(), entry.getValue());	
						// Prints the whole map so far on each match.
						System.out.println(matchedValues);
					}
				}
			}
		} catch (IOException e) {
			System.err.println("Unable to fetch values from config server due to error: " + e.getMessage());  
		}

		// Runs even when fetching the keys failed, so it may receive an empty or partly filled
		// map.
		ProfileResolverHelper.replaceProfileValues(matchedValues);

	}
}
