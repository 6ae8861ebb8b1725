package com.api.filephile.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.api.filephile.ProgramCopy;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.ResourceBundle;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command-line program against the master stand-in on this machine, with the accounts of
 * stubs/master-accounts.txt; each copy runs in a JVM of its own.
 */
public class FilePhileCLIMasterTest {
	@BeforeClass
	public static void startMaster() throws Exception {
		ProgramCopy.startMasterStandIn();
	}

	private static ProgramCopy copy(String name, String password) throws Exception {
		ProgramCopy copy = new ProgramCopy();
		copy.cli("-set", "name", name, "-set", "password", password);
		return copy;
	}

	@Test
	public void testLogsInWithTheRightPasswordOnly() throws Exception {
		String output = copy("alice@example.com", "alice-pass").cli("-test");
		assertTrue(output, output.contains("Connection to master server established and authenticated!"));

		output = copy("alice@example.com", "bob-pass").cli("-test");
		// The expected refusal is the program's own masterErrors.100 text from the CoreText
		// bundle, in this JVM's default locale.
		String refused = ResourceBundle.getBundle("com.api.filephile.resources.i18n.CoreText").getString("masterErrors.100");
		assertTrue(output, output.contains("Connection to master server failed: " + refused));
	}

	@Test
	public void addBuddyAssociatesWithAKnownAccountOnly() throws Exception {
		ProgramCopy bob = copy("bob@example.com", "bob-pass");
		String output = bob.cli("-addbuddy", "carol@example.com");
		assertTrue(output, output.contains("Associated with 'carol@example.com'"));

		output = bob.cli("-addbuddy", "nobody@example.com");
		assertTrue(output, output.contains("Attempt to associate with 'nobody@example.com' failed"));
	}

	@Test
	public void sendDeliversAFolderToABuddyInReceiveMode() throws Exception {
		File folder = new File(Files.createTempDirectory("filephile-send").toFile(), "photos");
		folder.mkdirs();
		Random random = new Random(3);
		// The fixed seed gives the same contents on every run: one large file and one small file,
		// of 150000 and 4321 bytes.
		byte[][] contents = { new byte[150000], new byte[4321] };
		String[] names = { "one.bin", "two.bin" };
		for (int i = 0; i < names.length; i++) {
			random.nextBytes(contents[i]);
			Files.write(new File(folder, names[i]).toPath(), contents[i]);
		}

		ProgramCopy receiver = copy("carol@example.com", "carol-pass");
		File savePath = new File(receiver.home, "incoming");
		receiver.cli("-set", "defaultSavePath", savePath.getPath());
		ProgramCopy sender = copy("alice@example.com", "alice-pass");
		sender.cli("-addbuddy", "carol@example.com");
		Process receiving = receiver.start("com.api.filephile.cli.FilePhileCLI", "-receive");
		Process sending = null;
		try {
			// The sender is started only after the receiver reports that it is connected to the
			// master. The receiver's transfer message is then awaited for up to a minute.
			receiver.awaitOutput("Connection to master server established.", 30);
			sending = sender.start("com.api.filephile.cli.FilePhileCLI", "-send", "carol@example.com", folder.getPath());
			receiver.awaitOutput("Transfer of 'photos'", 60);
			// Each received file is expected under the save path, in a folder named for the sender
			// and then the sent folder's name, with exactly the bytes that were sent.
			for (int i = 0; i < names.length; i++)
				assertArrayEquals(names[i], contents[i],
						Files.readAllBytes(new File(savePath, "alice@example.com/photos/" + names[i]).toPath()));
		} finally {
			receiving.destroy();
			if (sending != null)
				sending.destroy();
		}
	}
}
