/*
 * Runs the command-line program in a fresh ProgramCopy for each test. The tests check its help
 * text, its listing of every core setting, storing a name and password without echoing the
 * password, and refusing an unknown setting name.
 */
package com.api.filephile.cli;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.filephile.FilePhile;
import com.api.filephile.ProgramCopy;

import org.junit.Test;

public class FilePhileCLITest {
	@Test
	public void helpPrintsTheOptions() throws Exception {
		String output = new ProgramCopy().cli("-help");
		assertTrue(output, output.contains("Usage: filephile"));
		assertTrue(output, output.contains("-addbuddy <name>"));
	}

	@Test
	public void settingsListsEveryCoreSetting() throws Exception {
		String output = new ProgramCopy().cli("-settings");
		for (String setting : FilePhile.VALID_CORE_SETTINGS)
			assertTrue(output, output.contains(setting + ": "));
		// A fresh copy has no stored password, so the listing shows it as not configured.
		assertTrue(output, output.contains("password: (not configured)"));
	}

	@Test
	public void setStoresSettingsAndNeverEchoesThePassword() throws Exception {
		ProgramCopy copy = new ProgramCopy();
		String output = copy.cli("-set", "name", "alice@example.com", "-set", "password", "s3cret-Word");
		assertTrue(output, output.contains("name = alice@example.com"));
		// The second run's output is added to the first, so the checks below cover what both runs
		// printed, the -set run included.
		output += copy.cli("-settings");
		assertTrue(output, output.contains("name: alice@example.com"));
		assertTrue(output, output.contains("password: ******** (not shown)"));
		assertFalse(output, output.contains("s3cret-Word"));
	}

	@Test
	public void setRefusesAnInvalidSettingName() throws Exception {
		String output = new ProgramCopy().cli("-set", "colour", "blue");
		assertTrue(output, output.contains("'colour' is not a valid setting"));
		assertFalse(output, output.contains("colour = blue"));
	}
}
