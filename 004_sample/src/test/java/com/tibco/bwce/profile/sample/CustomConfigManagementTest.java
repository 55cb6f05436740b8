/*
 * Writes a profile with #Message# and #Port# tokens, names it in the profile.file system property
 * and runs main, expecting only Message to be filled in and Port to stay a token.
 */
package com.tibco.bwce.profile.sample;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CustomConfigManagementTest {

	@Test
	public void mainFillsMessageAndLeavesOtherTokens(@TempDir Path dir) throws Exception {
		Path profile = dir.resolve("app.profile");
		Files.writeString(profile, "greeting=#Message#\nport=#Port#\n");
		System.setProperty("profile.file", profile.toString());

		CustomConfigManagement.main(new String[0]);

		assertEquals("greeting=Message from config server\nport=#Port#\n", Files.readString(profile));
	}
}
