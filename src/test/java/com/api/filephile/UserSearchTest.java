package com.api.filephile;

import static org.junit.Assert.assertEquals;

import com.api.filephile.event.FilePhileEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FilePhile embedded as the API documents it, in this test JVM with the home and preferences root
 * the build gives it, logged in to the master stand-in on this machine.
 */
public class UserSearchTest implements UserSearchListener {
	private static FilePhile phile;
	private final List<String> found = new ArrayList<String>();

	@BeforeClass
	public static void logIn() throws Exception {
		ProgramCopy.clearThisJvmsHome();
		ProgramCopy.startMasterStandIn();

		phile = new FilePhile();
		phile.corePreferences().put("name", "alice@example.com");
		phile.setPassword("alice-pass");
		// The queue is polled every 100 ms for up to 30 s. Events of other types are taken off it
		// and ignored until the established one arrives.
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
			FilePhileEvent event = phile.eventQueue().poll();
			if (event != null && event.type() == FilePhileEvent.MASTER_CONNECTION_ESTABLISHED)
				break;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("not logged in to the master within 30 s");
		}
	}

	@Override
	public synchronized void userFound(int token, String name, String email, int status) {
		found.add(token + " " + name + " " + email + " " + status);
	}

	@Test
	public void userSearchFindsAccountsMatchingAWildcardTerm() throws Exception {
		phile.addUserSearchListener(this);
		int token = phile.userSearch("*OB@example.c*");
		for (long end = System.currentTimeMillis() + 10000; found.isEmpty() && System.currentTimeMillis() < end; )
			Thread.sleep(100);
		// The extra half second lets any further hits arrive, so a second match would be in the
		// list and fail the equality check below.
		Thread.sleep(500);
		synchronized (this) {
			assertEquals("[" + token + " bob@example.com bob@example.com 0]", found.toString());
		}
	}
}
