/*
 * A first-in, first-out queue of sends. add may be called from any thread, and processQueue drains
 * it.
 */
package fm.websync;

import fm.ManagedThread;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The sends a publisher has queued, run in order on the queue's thread.
 */
class PublisherQueue
{
	private final LinkedBlockingQueue<Runnable> sends = new LinkedBlockingQueue<Runnable>();

	void add(Runnable send)
	{
		sends.add(send);
	}

	/**
	 * Runs the queued sends until none is left.
	 */
	void processQueue(ManagedThread thread)
	{
		// poll returns null on an empty queue instead of blocking, so the loop ends once the queue
		// is drained. Sends added during the loop are run in the same pass.
		for (Runnable send = sends.poll(); send != null; send = sends.poll())
		{
			thread.loopBegin();
			send.run();
			thread.loopEnd();
		}
	}
}
