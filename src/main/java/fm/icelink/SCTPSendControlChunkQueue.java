/*
 * Queues control chunks in first-in, first-out order: enqueue appends to an ArrayList and dequeue
 * takes from its front.
 */
package fm.icelink;

import fm.ArrayListExtensions;

class SCTPSendControlChunkQueue
{
	private java.util.ArrayList _controlChunks;

	public SCTPControlChunk dequeue()
	{
		// Stays null when the list is empty, so callers get null instead of an exception.
		SCTPControlChunk returnVal = null;

		if (_controlChunks != null && ArrayListExtensions.getCount(_controlChunks) > 0)
		{
			returnVal = (SCTPControlChunk)ArrayListExtensions.getItem(_controlChunks).get(0);

			ArrayListExtensions.removeAt(_controlChunks, 0);
		}

		return returnVal;
	}

	public void enqueue(SCTPControlChunk chunk)
	{
		_controlChunks.add(chunk);
	}

	public int getCount()
	{
		return ArrayListExtensions.getCount(_controlChunks);
	}

	public SCTPSendControlChunkQueue()
	{
		_controlChunks = new java.util.ArrayList();
	}
}
