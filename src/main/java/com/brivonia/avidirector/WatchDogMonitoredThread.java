package com.brivonia.avidirector;

/**
 * A Thread carrying the watchdog marker, with the same constructors as ThreadStatus but no status
 * methods to implement.
 */
public class WatchDogMonitoredThread
	extends Thread
	implements java.lang.Runnable, WatchDogMonitoredClass
{
	/**
	 * Set only by the (app, target) constructor. Otherwise it is null.
	 */
	public AVIDirectorMain app;

	/**
	 Allocates a new Thread object.
	  */
	public WatchDogMonitoredThread ()
	{
	}

	 /**
	 Allocates a new Thread object. This constructor has the same effect as Thread (null, null, name).
	@param      name   the name of the new thread.
      */ 
	public WatchDogMonitoredThread (String name)
	{
		super (name);
	}
		
	/**
	 Allocates a new Thread object. This constructor has the same effect as Thread (null, target, gname), where gname is a newly generated name. Automatically generated names are of the form "Thread-"+n, where n is an integer.
	@param      target   the object whose run method is called.
	  */
	public WatchDogMonitoredThread (Runnable target)
	{
		super (target);
	}
	
	/**
	 Allocates a new Thread object. This constructor has the same effect as Thread (null, target, name).
	@param      target   the object whose run method is called.
	@param      name     the name of the new thread.
	  */
	public WatchDogMonitoredThread (Runnable target, String name)
	{
		super (target, name);
	}

	/** Constructor with AVIDirectorMain reference
	@param app AVIDirectorMain application reference
	@param target   the object whose run method is called.
	*/
	public WatchDogMonitoredThread (AVIDirectorMain app, Runnable target)
	{
		super (target);
		this.app = app;
	}
	
}
