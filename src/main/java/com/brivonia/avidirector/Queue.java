package com.brivonia.avidirector;

/**
A queue for general-purpose use.
*/
public final class Queue 
{
	/** CVS Revision information. */
	public static final String REVISION = 
		"$Revision: 1 $";

    /// An array holding the items in the buffer / queue
    /// @link aggregation
    /// @label buffer
    protected transient volatile Object[] buffer;

	/** Buffer array max size */
    protected int  bufferMax;
    
	/** Add location */
    protected volatile int  addLocation;
    
	/** Read location */
    protected volatile int  readLocation;
    
	/** Queue Full */
    protected volatile boolean full;
    
	/** Method add synchronization */
    protected transient Object addMethod = new Object();
    
	/** Method get synchronization */
    protected transient Object getMethod = new Object();
    
	/** Debug flag, always off */
	protected final boolean debug = false;

    /**
		Construct a Queue.
		@param size Queue size 
    */
    public Queue (int size)
	 {
		// The size passed in is the capacity; every slot can hold an item, because the full flag
		// tells a full queue from an empty one.
		buffer = new Object[size];
		// bufferMax is the last valid index, so for size 4 the positions run 0..3 and wrap from 3
		// back to 0.
		bufferMax = size - 1;
		addLocation = 0;
		readLocation = 0;
		full = false;
    }

	/** Queue change listener */
	private QueueListener queueListener;

	 /**
		Add object to the buffer/queue, returns true if added.
		@param object Object to add to the queue
		@return true if add ok
    */
    public final boolean add (Object object)
	 {
		// All reads and writes of the positions happen under this lock; getAvailableSize() takes
		// the same lock again, which Java allows.
		synchronized (this) 
		{
			/* Calculate free entrys */
			int free_entry = getAvailableSize();

			if ( free_entry > 0 ) 
			{
				// This add takes the last free slot, so addLocation will meet readLocation and
				// only full marks that as full rather than empty.
				if ( free_entry == 1 ) 
					full = true;

				// Store, advance with wrap, wake one thread waiting in waitUntilGet(), then tell
				// the listener, all while holding the lock.
				buffer[addLocation] = object;

				addLocation++;

				if ( addLocation > bufferMax ) 
					addLocation = 0;

				/* Call waitUntilGet() */
				synchronized (getMethod) 
					{ getMethod.notify(); } 

				// Let listener know of event
				if (queueListener != null) 
					queueListener.queueEvent (QueueEvent.ADD);

				return true;
			}

			return false;
		}
    }

	/** Get Object in the buffer/queue, null if buffer is empty.
		@return Object now first on queue or null, is removed if valid
	*/
    public final Object get()
	{
        synchronized (this)
		{
	        // addLocation == readLocation alone can mean empty or full; the full flag settles
	        // which.
	        if ( full || addLocation != readLocation )
			{
				Object object = null;

				// Stored nulls are skipped and discarded, so a null result means nothing non-null
				// was left.
				while (    
							 object == null 
						  && (full || addLocation != readLocation)
						  )
				{
					// Find a non-null object
					object = buffer[readLocation];
					// Clearing the slot drops the queue's reference to the item.
					buffer[readLocation] = null; 
					full = false;

					readLocation++;

					if (readLocation > bufferMax)
						readLocation = 0;
                
				}
            
				full = false;

				// Call waitUntilAdd()
				synchronized (addMethod) 
					{ addMethod.notify(); }

				// The listener runs while this lock is held; EMPTY is sent when the read position
				// has caught up with the add position.
				if (queueListener != null)
				{
					// Don't do EMPTY until sure given all non-null elements
					if (addLocation == readLocation)
						queueListener.queueEvent (QueueEvent.EMPTY);
					else
						queueListener.queueEvent (QueueEvent.REMOVED);
				}

				return object;
			}

			return null;
		}
    }

	/**
		Add object to the buffer/queue, waiting indefinitely until added.
		@param object Object to be added to the queue
	*/
    public final void waitUntilAdd (Object object)
	{
		// Retries add() after each wake-up; the room is checked under addMethod's lock, which get()
		// takes to notify, so no notify is missed. An interrupt ends the wait unadded, with the
		// thread's interrupt status set.
		while ( ! add(object) ) 
		{
			// Not added, so sleep until some room ...
			synchronized (addMethod)
			{
				try
				{
					if (full)
						addMethod.wait();
				}
				catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
			}
		}
	}

	/**
		Get object from the buffer/queue, waiting indefinitely until
		one is available.
		@return object When successful
	*/
    public final Object waitUntilGet()
	{
		// Waits until get() finds an item; emptiness is checked under getMethod's lock, which add()
		// takes to notify, so no notify is missed. An interrupt ends the wait with null, and the
		// thread's interrupt status set.
		Object object;
		while ((object = this.get()) == null)
		{
	  		// none, so wait
			synchronized (getMethod) 
			{
				try
				{
					if (!full && addLocation == readLocation)
						getMethod.wait();
				}
				catch (InterruptedException e) { Thread.currentThread().interrupt(); return null; }
			}
		}

		return object;
    }

	/**
		Get object from the buffer/queue, waiting at most the time given
		by parameter till some is available. If waitTime is 0, this is identical
		to waitUntilGet(), see above.
		@param waitTime Time in milliseconds to wait if nothing to get
		@return Object when found or null
*/
    public final Object waitUntilGet (int waitTime)
	{
	  	// call get(), if none then wait; emptiness is checked under the lock add() notifies with
		synchronized (getMethod) 
		{
			if (!full && addLocation == readLocation)
			{
				try
				{
					// A waitTime of 0 means wait with no timeout.
					getMethod.wait(waitTime);
				}
				catch (InterruptedException e) { Thread.currentThread().interrupt(); }
			}
		}

		return this.get();
    }

	/** Peek at the first entry in the queue
		@return Object Returns first Object in the queue, but not remove it
	*/
    public final Object peek()
	{
        synchronized (this) 
		{
        	if (full || addLocation != readLocation)
				return buffer[readLocation];
			else
				return null;
		}
    }
	/**
		Returns how many entry's in queue is available
		@return int Returns number of Free Entys
	*/
    public final int getAvailableSize()
	{
        synchronized (this)
		{
			if ( full ) 
				return 0;

			// Example with 8 slots: add 5, read 2 gives diff 3, so 5 are free; add 1, read 6 gives
			// diff -5, so again 5 are free.
			int diff = addLocation - readLocation;

			if ( diff >= 0 ) 
	  			return buffer.length - diff;

			return -diff;
		}
	}

	/**
		Returns 'true' if any items to get in the Queue
		@return boolean true if any items exist in the queue
	*/
    public final boolean anyItemsToGet()
	{
		// Reads without the lock, so the answer can change before the caller acts on it.
		return full || addLocation != readLocation;
	}

	/**
		Empty the Queue.
	*/
    public final void empty()
	{
        synchronized (this)
		{
			buffer = null;
			// A new array of the original length; no listener event is sent and no waiting thread
			// is woken.
			buffer = new Object[bufferMax + 1];
			addLocation = 0;
			readLocation = 0;
			full = false;
		}
    }

    public final void addQueueListener(QueueListener listener)
    {
        queueListener = listener;
    }

    public final void removeQueueListener(QueueListener listener)
    {
        if (queueListener == listener) 
            queueListener = null;
    }
}
