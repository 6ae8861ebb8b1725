/*
 * Thread-safe first-in first-out queue of events: producers call enqueue, and consumers take
 * events with poll (never waits), block (waits until one arrives) or block(timeout). Every method
 * locks the internal list, whose monitor also carries the wait/notify signal from enqueue to the
 * blocking readers.
 */
package com.api.filephile.event;

import java.util.LinkedList;

/**
 * FilePhile event queue
 */
public final class FilePhileEventQueue
{
	private final LinkedList<FilePhileEvent> queue = new LinkedList<FilePhileEvent>();

	public final FilePhileEvent poll()
	{
		synchronized(queue) {
			return queue.poll();
		}
	}

	public final FilePhileEvent block()
	{
		FilePhileEvent r;

		synchronized(queue) {
			// Re-polls after every wakeup, since another consumer woken by the same notifyAll may
			// already have taken the event.
			for(;;) {
				r = queue.poll();
				if (r != null)
					break;
				try {
					queue.wait();
				} catch (Throwable t) {}
			}
		}

		return r;
	}

	/**
	 * Waits at most once; after a wakeup or the timeout it polls again and may return null. A
	 * timeout of 0 waits until notified, as Object.wait defines.
	 */
	public final FilePhileEvent block(long timeout)
	{
		synchronized(queue) {
			FilePhileEvent r = queue.poll();
			if (r != null)
				return r;

			try {
				queue.wait(timeout);
			} catch (Throwable t) {}

			return queue.poll();
		}
	}

	public final void enqueue(FilePhileEvent evt)
	{
		// Null events are dropped, so none of the take methods ever returns a queued null.
		if (evt != null) {
			synchronized(queue) {
				queue.addLast(evt);
				queue.notifyAll();
			}
		}
	}

	public final boolean isEmpty()
	{
		synchronized(queue) {
			return queue.size() == 0;
		}
	}

	public final int size()
	{
		synchronized(queue) {
			return queue.size();
		}
	}
}
