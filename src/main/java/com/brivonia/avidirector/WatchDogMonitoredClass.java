package com.brivonia.avidirector;

/**
Marker interface for classes monitored by the watchdog.
*/ 
public interface WatchDogMonitoredClass
{
	
}
