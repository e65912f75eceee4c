package com.brivonia.avidirector;

/**
 * Subclasses must report their status text and the time they last ran, in milliseconds, for both
 * WatchDogMonitoredClass and se.imsys.system.ThreadStatus.
 */
public abstract class ThreadStatus 
	extends Thread
	implements java.lang.Runnable, WatchDogMonitoredClass, se.imsys.system.ThreadStatus
{
	/**
	 * Only the (app, target) constructor sets app. The other constructors leave it null.
	 */
	public AVIDirectorMain app;

	/**
	 Allocates a new Thread object.
	  */
	public ThreadStatus ()
	{
	}

	 /**
	 Allocates a new Thread object. This constructor has the same effect as Thread (null, null, name).
	@param      name   the name of the new thread.
      */ 
	public ThreadStatus (String name)
	{
		super (name);
	}
		
	/**
	 Allocates a new Thread object. This constructor has the same effect as Thread (null, target, gname), where gname is a newly generated name. Automatically generated names are of the form "Thread-"+n, where n is an integer.
	@param      target   the object whose run method is called.
	  */
	public ThreadStatus (Runnable target)
	{
		super (target);
	}
	
	/**
	 Allocates a new Thread object. This constructor has the same effect as Thread (null, target, name).
	@param      target   the object whose run method is called.
	@param      name     the name of the new thread.
	  */
	public ThreadStatus (Runnable target, String name)
	{
		super (target, name);
	}

	/** Constructor with AVIDirectorMain reference
	@param app AVIDirectorMain application reference
	@param target   the object whose run method is called.
	*/
	public ThreadStatus (AVIDirectorMain app, Runnable target)
	{
		super (target);
		this.app = app;
	}
	
   /**
	 @return A string with the name of the thread as well as all relevent status information on the thread.
	*/
	public abstract String getThreadStatus();
  /**
	 @return A long with the time in milliseconds when the thread was last scheduled to run
  */
	public abstract long getLastTimeThreadRan();
}
