/*
 * Tests the network session when no master answers it. Two tests run the command-line program in a
 * JVM of its own through ProgramCopy and judge it by what it prints or by which port it holds. The
 * third embeds a FilePhile here and reaches the session's private fields by reflection. It holds
 * the session's lock by hand until the buddy's direct link is dropped.
 */
package com.api.filephile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Random;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The session loop, with no master to answer it.
 */
public class NetworkSessionTest {
	@Test
	public void receivingWithNoCredentialsReportsNoClosedSessions() throws Exception {
		ProgramCopy copy = new ProgramCopy();
		Process receiver = copy.start("com.api.filephile.cli.FilePhileCLI", "-receive");
		try {
			copy.awaitOutput("Listening and transferring", 30);
			// After the listening line, the receiver gets a few more seconds in which a
			// closed-session message could appear before its output is checked.
			Thread.sleep(3500);
			assertFalse(copy.output(), copy.output().contains("Connection to master server closed"));
		} finally {
			receiver.destroyForcibly();
		}
	}

	@Test
	public void spareEndpointsUseTheLastPortOfTheRange() throws Exception {
		// The base port is random, from 40000 to 59999, and the loop below binds each of the three
		// ports once. If one of them is already taken, the test ends there with a BindException.
		int first = 40000 + new Random().nextInt(20000);
		for (int port = first; port <= first + 2; port++)
			new DatagramSocket(port).close();
		ProgramCopy copy = new ProgramCopy();
		copy.cli("-set", "portRangeStart", "" + first, "-set", "portRangeEnd", "" + (first + 2));
		Process receiver = copy.start("com.api.filephile.cli.FilePhileCLI", "-receive");
		try {
			copy.awaitOutput("Listening and transferring", 30);
			// This polls for up to ten seconds. A bind that succeeds means the last port is still
			// free. The BindException caught below means the receiver has taken it, and the return
			// ends the test as passed.
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200)) {
				try {
					new DatagramSocket(first + 2).close();
				} catch (BindException taken) {
					return;
				}
			}
			fail("port " + (first + 2) + ", the last of the range, was not taken");
		} finally {
			receiver.destroyForcibly();
		}
	}

	@Test
	public void aStalledLoopResetsTheDirectLinks() throws Exception {
		// a master that never answers, so that the loop keeps trying to log in
		DatagramSocket master = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// The property is set only around the constructor and cleared right after.
		// ProgramCopy.start hands every filephile.* property on to the copies it starts, so a
		// leftover value would reach them.
		System.setProperty("filephile.masterPort", "" + master.getLocalPort());
		ProgramCopy.clearThisJvmsHome();
		FilePhile phile = new FilePhile();
		System.clearProperty("filephile.masterPort");
		NetworkSession session = (NetworkSession)field(phile, "masterSession");
		session.setCredentials("me@example.com", "password");
		Association buddy = new Association(phile, session, "bob@example.com", 2, 1, 0, false);
		buddy.setLink(new DatagramSocket(0, InetAddress.getLoopbackAddress()), 1, new InetSocketAddress(InetAddress.getLoopbackAddress(), 9), new InetSocketAddress[0], new SecretKeySpec(new byte[16], "AES"), 2);
		// hold the lock the loop takes first in each turn, so that the loop stalls there
		synchronized (field(session, "availableEndpoints")) {
			// Thread.State.BLOCKED means the session thread is waiting to enter a monitor, such as
			// the one held just above.
			for (long end = System.currentTimeMillis() + 10000; session.getState() != Thread.State.BLOCKED; Thread.sleep(10))
				if (System.currentTimeMillis() > end)
					fail("the session loop did not wait for the lock");
			@SuppressWarnings("unchecked")
			Map<String, Association> associations = (Map<String, Association>)field(session, "associations");
			// The buddy is put in the associations map, under that map's own lock, while the loop
			// is stalled. The sleep keeps the loop stalled for three and a half seconds before the
			// outer lock is let go.
			synchronized (associations) {
				associations.put("bob@example.com", buddy);
			}
			Thread.sleep(3500);
		}
		for (long end = System.currentTimeMillis() + 10000; buddy.link() != null && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		assertNull(buddy.link());
		master.close();
	}

	/**
	 * getDeclaredField looks only at the owner's own class, not at its superclasses, so the field
	 * must be declared there.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
