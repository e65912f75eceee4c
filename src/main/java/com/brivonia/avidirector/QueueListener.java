package com.brivonia.avidirector;

import java.util.EventListener;

/** Queue Listeners are notified when Queue event occur.
Note that:
<pre>
Current Queue events include:
1. ADD - Object added to queue.
2. REMOVED - Object removed from queue.
3. EMPTY - Queue empty after object removed from it.
</pre>
@see QueueEvent
*/
public interface QueueListener extends EventListener
{
	/** CVS Revision information. */
	public static final String REVISION = 
		"$Revision: 1 $";
    /**
		Queue object added/removed events occur.
		Current Queue events include:
		<pre>
		1. ADD - Object added to queue.
		2. REMOVED - Object removed from queue.
		3. EMPTY - Queue empty after object removed from it.
		</pre>
	@param queueEvent Queue event code
*/
    public void queueEvent(int queueEvent);

}
