package com.brivonia.avidirector;

import java.util.EventObject;

/**
 * Queue passes ADD, REMOVED and EMPTY to QueueListener.queueEvent as bare ints.
 */
public class QueueEvent extends EventObject
{
	/** CVS Revision information. */
	public static final String REVISION = 
		"$Revision: 1 $";
	/** Event type of Object added to queue */
	public static int ADD     = 1;
	/** Event type of Object remved from queue */
	public static int REMOVED  = 2;
	/** Event type of Queue is empty */
	public static int EMPTY   = 3;

    private int event;

    public QueueEvent(Object source, int event)
    {
        super(source);
        this.event = event;
    }

	/**
		Get the Event type - ADD, REMOVED, EMPTY.
		@return Event type - ADD, REMOVED, EMPTY
	*/
    public int getEventType()
    {
        return (event);
    }
}
