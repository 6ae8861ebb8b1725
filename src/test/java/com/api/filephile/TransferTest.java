/*
 * Tests the receiving side of a transfer. A ScatterableFile is filled from nextBlock() and checked
 * against the sender's checksum. An IncomingTransfer is fed repeated data, and saved transfer
 * state is reloaded into a fresh Association for the same buddy. Each test instance writes under a
 * temporary directory of its own.
 */
package com.api.filephile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * Receiving side of a transfer, driven block by block as the links hand the blocks over.
 */
public class TransferTest {
	private final File dir;

	public TransferTest() throws Exception {
		dir = Files.createTempDirectory("filephile-transfer").toFile();
	}

	@Test
	public void clearedBitsAreNotCounted() {
		BitArray bits = new BitArray(100);
		bits.set(3, true);
		bits.set(70, true);
		bits.clear();
		assertEquals(0, bits.cardinality());
	}

	@Test
	public void aBlockCorruptedInTransitIsFetchedAgainAndTheFileCompletes() throws Exception {
		byte[] data = new byte[2500];
		new Random(1).nextBytes(data);
		File sent = new File(dir, "sent.bin");
		FileOutputStream out = new FileOutputStream(sent);
		out.write(data);
		out.close();
		long checksum = new ScatterableFile(sent, -1, -1, true).checksum(new ScatterableFile.OpenFile());

		ScatterableFile received = new ScatterableFile(new File(dir, "received.bin"), data.length, -1, false);
		ScatterableFile.OpenFile open = new ScatterableFile.OpenFile();
		byte[] corrupted = data.clone();
		// Flipping the lowest bit of byte 1500 spoils block 1, which covers bytes 1024 to 2047, so
		// one block of the three is wrong.
		corrupted[1500] ^= 1;
		for (int block; (block = received.nextBlock()) >= 0;)
			received.put(open, block, corrupted, block * 1024, Math.min(1024, data.length - block * 1024));
		try {
			received.complete(open, checksum);
			fail("a corrupted file passed its checksum");
		} catch (ChecksumFailedException expected) {
		}
		// This second pass relies on the failed complete() having left blocks for nextBlock() to
		// hand out again. It then delivers the bytes unchanged.
		for (int block; (block = received.nextBlock()) >= 0;)
			received.put(open, block, data, block * 1024, Math.min(1024, data.length - block * 1024));
		assertTrue(received.complete(open, checksum));
	}

	@Test
	public void repeatedBlocksNeverTakeTheProgressPastTheWhole() throws Exception {
		IncomingTransfer transfer = new IncomingTransfer((short)1, 7, "data.bin", 1, 2500, "data");
		transfer.approve(dir);
		byte[] block = new byte[1024];
		for (int i = 0; i < 3; i++)
			transfer.handleData(System.currentTimeMillis(), null, 0, "", 1, 3, 2500, 0, "", block, 0, block.length);
		assertTrue(transfer.percentComplete() + " complete", transfer.percentComplete() <= 1.0);
	}

	@Test
	public void anUnapprovedTransferDoesNotLoseTheOthersSavedWithThatBuddy() throws Exception {
		IncomingTransfer unapproved = new IncomingTransfer((short)1, 7, "offered", 1, 10, "offered");
		IncomingTransfer approved = new IncomingTransfer((short)2, 7, "accepted", 1, 10, "accepted");
		approved.approve(dir);
		new File(dir, "accepted").mkdir();
		Association buddy = new Association(null, null, "bob@example.com", 2, 0, 0, false);
		buddy.addTransfers(new ArrayList<Transfer>(Arrays.asList(unapproved, approved)));
		TransferStateDatabase database = new TransferStateDatabase(new File(dir, "states"));
		// Both transfers are saved for bob and then loaded into a new Association with his name,
		// as after a restart. Only the approved one is expected back, and one transfer in the
		// returned failed list.
		database.saveTransfers(Collections.singletonList(buddy), false);

		Association restarted = new Association(null, null, "bob@example.com", 2, 0, 0, false);
		List<Transfer> failed = database.loadTransfers(restarted);
		assertEquals(1, restarted.transfers().size());
		assertEquals(approved.transferId(), restarted.transfers().get(0).transferId());
		assertEquals(1, failed.size());
	}
}
