import com.api.filephile.FilePhile;
import com.api.filephile.UserSearchListener;
import com.api.filephile.event.FilePhileEvent;
import com.api.filephile.event.MasterConnectionClosedEvent;

/**
 * Embeds FilePhile in a program of its own: logs in with the name and password in this copy's
 * settings, searches the master's users for a term (* matches any run of characters) and prints
 * the hits. See the README for the commands that compile and run it.
 */
public class UserSearch implements UserSearchListener {
	private int hits;

	public synchronized void userFound(int token, String name, String email, int status) {
		hits++;
		System.out.println(name + " <" + email + ">" + ((status & 1) != 0 ? " online" : " offline"));
	}

	public static void main(String[] args) throws Exception {
		FilePhile phile = new FilePhile();
		FilePhileEvent event;
		do {
			event = phile.eventQueue().block();
			if (event.type() == FilePhileEvent.MASTER_CONNECTION_CLOSED) {
				System.out.println("Login failed, master error " + ((MasterConnectionClosedEvent)event).masterError);
				System.exit(1);
			}
		} while (event.type() != FilePhileEvent.MASTER_CONNECTION_ESTABLISHED);
		UserSearch listener = new UserSearch(); // FilePhile holds listeners only weakly
		phile.addUserSearchListener(listener);
		phile.userSearch(args[0]);
		Thread.sleep(3000);
		synchronized (listener) {
			System.out.println(listener.hits + " found");
		}
		System.exit(0);
	}
}
