// Stand-in for the host runtime's profile resolver: only what the project's code calls. The profile
// file is the one that the system property profile.file names.
package com.tibco.bwce.profile.resolver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and fills the #NAME# tokens of the application's profile.
 */
public class ProfileResolverHelper {

	private static final Pattern TOKEN = Pattern.compile("#([^#\\s]+)#");

	/**
	 * The names of the profile's tokens, in the order they first stand in the file.
	 */
	public static Set<String> getKeysForConfig() throws IOException {
		Set<String> keys = new LinkedHashSet<String>();
		Matcher m = TOKEN.matcher(read());
		while (m.find()) {
			keys.add(m.group(1));
		}
		return keys;
	}

	/**
	 * Writes each token whose name is in the map back as its value; other tokens stay. An empty map
	 * leaves the file untouched.
	 */
	public static void replaceProfileValues(Map<String, Value> values) throws IOException {
		if (values.isEmpty()) {
			return;
		}
		Matcher m = TOKEN.matcher(read());
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Value v = values.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v.getValue()));
		}
		m.appendTail(sb);
		Files.write(profile(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String read() throws IOException {
		return new String(Files.readAllBytes(profile()), StandardCharsets.UTF_8);
	}

	private static Path profile() throws IOException {
		String file = System.getProperty("profile.file");
		if (file == null) {
			throw new IOException("the system property profile.file names no profile");
		}
		return Paths.get(file);
	}
}
