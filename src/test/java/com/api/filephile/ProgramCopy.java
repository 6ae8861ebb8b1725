package com.api.filephile;

import com.api.filephile.master.MasterStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A copy of a FilePhile program as its user runs it: a JVM of its own (one FilePhile per JVM), its
 * own home (FILEPHILE_USER_HOME) and preferences root. The test JVM's filephile.* system
 * properties, which point a copy at the master, are handed on. What the program prints goes to a
 * file, read by output().
 */
public final class ProgramCopy {
	public final File home;
	private final File preferences;
	private final File log;

	public ProgramCopy() throws IOException {
		File dir = Files.createTempDirectory("filephile-copy").toFile();
		home = new File(dir, "home");
		preferences = new File(dir, "prefs");
		log = new File(dir, "output.txt");
		home.mkdirs();
		preferences.mkdirs();
	}

	/**
	 * Starts the master stand-in on this machine with the accounts of stubs/master-accounts.txt and
	 * points this JVM's filephile.* system properties, and so every copy started after, at it.
	 */
	public static void startMasterStandIn() throws Exception {
		MasterStandIn master = new MasterStandIn(0, 0, new File("stubs/master-accounts.txt"), null);
		master.start();
		System.setProperty("filephile.masterHost", "127.0.0.1");
		System.setProperty("filephile.masterPort", String.valueOf(master.udpPort()));
		System.setProperty("filephile.masterPublicKey", master.publicKey().toString());
	}

	/**
	 * Empties the home and preferences root the build gives this test JVM, for a FilePhile embedded
	 * in it that is to start as on a first start.
	 */
	public static void clearThisJvmsHome() {
		for (String dir : new String[] { System.getenv("FILEPHILE_USER_HOME"), System.getProperty("java.util.prefs.userRoot") }) {
			delete(new File(dir));
			new File(dir).mkdirs();
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	public Process start(String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-Djava.util.prefs.userRoot=" + preferences.getPath());
		for (Map.Entry<Object, Object> property : System.getProperties().entrySet())
			if (property.getKey().toString().startsWith("filephile."))
				command.add("-D" + property.getKey() + "=" + property.getValue());
		command.add("-cp");
		command.add(new File(FilePhile.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		command.add(mainClass);
		for (String arg : args)
			command.add(arg);
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
		builder.environment().put("FILEPHILE_USER_HOME", home.getPath());
		return builder.start();
	}

	/**
	 * Runs the command-line program to its end and returns what it printed.
	 */
	public String cli(String... args) throws Exception {
		Process process = start("com.api.filephile.cli.FilePhileCLI", args);
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("the program did not end:\n" + output());
		}
		return output();
	}

	/**
	 * What the last program started has printed so far.
	 */
	public String output() throws IOException {
		return new String(Files.readAllBytes(log.toPath()), "UTF-8");
	}

	/**
	 * Waits until the last program started has printed the text, and returns all it printed.
	 */
	public String awaitOutput(String text, long seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!output().contains(text)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("'" + text + "' not printed within " + seconds + " s:\n" + output());
			Thread.sleep(200);
		}
		return output();
	}
}
