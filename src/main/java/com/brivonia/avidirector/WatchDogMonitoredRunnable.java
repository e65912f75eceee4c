/*
 * Joins Runnable with the empty watchdog marker interface in one type.
 */
package com.brivonia.avidirector;

public interface WatchDogMonitoredRunnable
	extends java.lang.Runnable, WatchDogMonitoredClass
{
    /**
     * Same signature as Runnable's run, so it adds no new requirement.
     */
    public void run();
}
