package com.api.filephile;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Two buddies joined by a direct link over this machine's loopback, as the master would join them,
 * in this test JVM with the home and preferences root that the build gives it.
 */
public class AssociationTest {
	@Test
	public void aChatMessageTooLargeForOnePacketIsRefused() throws Exception {
		ProgramCopy.clearThisJvmsHome();
		FilePhile phile = new FilePhile();
		Field field = FilePhile.class.getDeclaredField("masterSession");
		field.setAccessible(true);
		NetworkSession session = (NetworkSession)field.get(phile);
		DatagramSocket aliceSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		DatagramSocket bobSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
		Association bob = new Association(phile, session, "bob@example.com", 2, 1, 0, false);
		Association alice = new Association(phile, session, "alice@example.com", 1, 1, 0, false);
		DatagramLink link = bob.setLink(aliceSocket, 1, (InetSocketAddress)bobSocket.getLocalSocketAddress(), new InetSocketAddress[0], key, 0);
		alice.setLink(bobSocket, 2, (InetSocketAddress)aliceSocket.getLocalSocketAddress(), new InetSocketAddress[0], key, 0);
		for (long end = System.currentTimeMillis() + 10000; !link.established(); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				fail("the link was not established");

		// text that deflate can't squeeze into one packet: 6000 random CJK characters, 18000 bytes in UTF-8
		StringBuilder message = new StringBuilder();
		Random random = new Random(1);
		for (int i = 0; i < 6000; i++)
			message.append((char)(0x4E00 + random.nextInt(0x5000)));
		try {
			bob.sendChat(new SecureRandom(), message.toString());
			fail("a message that can't reach bob was sent as if it had");
		} catch (IllegalArgumentException expected) {
		}
	}
}
