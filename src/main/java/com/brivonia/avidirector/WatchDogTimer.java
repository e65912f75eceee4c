/*
 * Runs a software watchdog thread that keeps the hardware watchdog fed and checks that each
 * registered object checks in on time. Objects register with a period and then call
 * resetWatchDogTimer, which moves their deadline to now plus that period. The loop in run() wakes
 * every period, feeds the hardware unit and compares each entry's deadline plus MARGIN with the
 * current time. When an entry is too late it either reports a fatal error to the application or
 * logs and reboots the board. If this thread itself stalls, the hardware timeout of 130 seconds
 * reboots the system.
 */
package com.brivonia.avidirector;

import java.util.Enumeration;
import java.util.Hashtable;

import se.imsys.system.Ish;
import se.imsys.system.SNAP;

public class WatchDogTimer extends Thread implements se.imsys.system.ThreadStatus
{
  /**
   * Maps each registered WatchDogMonitoredClass to its MonitoredClass record; Hashtable methods
   * are synchronized, and the blocks on it below group the update of a record with its re-put.
   */
  private Hashtable classTable;
  /**
   * Milliseconds the checking loop waits between rounds; also the wait that updatePeriod and
   * cancel cut short with notify().
   */
  private volatile long period;
  /**
   * Time of the previous check, kept only for the debug message that reports how long ago the last
   * check was.
   */
  private volatile long lastUpdate;
  private AVIDirectorMain app;
  private volatile boolean paused;
  /**
   * Set by updatePeriod so the round after an early wake-up skips the deadline checks; run()
   * clears it.
   */
  private volatile boolean updatedPeriod;
  private volatile boolean enableHWReset;

  public static final String REVISION = "$Revision: 1 $";
  /**
   * Grace in milliseconds allowed past an entry's deadline before it counts as timed out.
   */
  private static final int MARGIN = 30000;
  /**
   * Time at which run() next logs the hourly time and uptime line.
   */
  private volatile long nextHour;
  private volatile boolean isRunning;
  /**
   * Set by cancel() so that a run() started later returns without feeding or arming the hardware
   * unit.
   */
  private volatile boolean cancelled;
  /**
   * Read by getThreadStatus and getLastTimeThreadRan to show whether this thread is still looping.
   */
  volatile long lastTimeRan;
  private volatile boolean isDebug;
  private volatile boolean isDebugLevel2;

  /**
   * Sets up the table with a 60 second period but does not start the thread; start() must be
   * called separately.
   */
  public WatchDogTimer ()
  {
    classTable = new Hashtable (10);
    period = 60000; // 60 seconds
    isRunning = false;
    enableHWReset = true;
    nextHour = System.currentTimeMillis() + 60 * 60 * 1000;
    lastTimeRan = 0;
    this.setName ("WatchDogTimer");
  }

  // Maximum period is 130 seconds
  public WatchDogTimer (long period)
  {
    // Only the upper bound is checked here; run() lowers any period of 101000 or more to 100995.
    if (period > 130000)
    {
      Logger.log ("WatchDogTimer()", "Period is 130 seconds maximum. Period specified=" + period);
      throw new IllegalArgumentException ("Period is 130 seconds maximum");
    }
    classTable = new Hashtable (10);
    this.period = period;
    enableHWReset = true;
    nextHour = System.currentTimeMillis () + 60 * 60 * 1000;
    this.setName ("WatchDogTimer");
    // The thread starts here, inside the constructor, so run() may begin before a calling
    // constructor finishes.
    this.start ();
  }

  public WatchDogTimer (AVIDirectorMain app, long period)
  {
    this (period);
    this.app = app;
  }

  public void run ()
  {
    long thisTime = 0;
    MonitoredClass mc;
    Enumeration enumeration;
    int size;
    isDebug = Logger.isDebug ();

    // A second start of run() on this object, or one after cancel(), returns at once.
    synchronized (this)
    {
      if (isRunning || cancelled)
        return;
      isRunning = true;
    }
    if (isDebug)
      Logger.debugln ("WatchDogTimer.run", "Starting watchdog for period=" + (period / 1000) + " seconds");

    // The period must stay at least MARGIN below the 130 second maximum of the hardware unit;
    //  otherwise fall back to a lower interval.
    if (period + MARGIN >= 131000)
    {
      // Example: a period of 110000 gives 110000 + 30000 = 140000, which is at least 131000, so
      // 100995 is used; a period of 100000 gives 130000 and is kept.
      period = 100995;// 100.995 secs
    }

    if (enableHWReset)
      SNAP.setWatchdogTimeout (130000);  // hardware enabled with maximum value. check every period assuming everything goes OK, otherwise HW reboot
    // Highest priority helps the feed calls keep up when other threads are busy.
    this.setPriority (Thread.MAX_PRIORITY);
    thisTime = System.currentTimeMillis ();
    while (isRunning)
    {
      try
      {
        isDebug = Logger.isDebug ();
        isDebugLevel2 = Logger.isDebugLevel2 ();
        lastTimeRan = System.currentTimeMillis ();
        // Remembered before the wait so the debug line after it can show the gap between this
        // check and the previous one.
        lastUpdate = thisTime;
        SNAP.feedWatchdog ();
        synchronized (this)
        {
          // Returns after the period or earlier when updatePeriod or cancel calls notify().
          this.wait (period);
        }
        if (!isRunning)
          break;
        // Fed on both sides of the wait so the hardware unit is fed at least once per period even
        // when a round ends with continue.
        SNAP.feedWatchdog ();
        lastTimeRan = System.currentTimeMillis ();
        thisTime = lastTimeRan;

        if (thisTime >= nextHour)
        {
          if (app != null)
            Logger.log ("WatchDogTimer.run", "Time is " + AvidUtil.getDateTimeString (thisTime) +
                    ". System has been operating for " + app.getUptimeString ());
          else
            Logger.log ("WatchDogTimer.run", "Time is " + AvidUtil.getDateTimeString (thisTime));
          nextHour = thisTime + (60 * 60 * 1000); // 1 hour
        }

        // If paused or the period was just updated, skip checking this round
        //  This gives monitored processes a 'free pass' while the watch dog is paused or its period is updated
        if (updatedPeriod || paused)
        {
          updatedPeriod = false;
          if (paused && isDebugLevel2)
            Logger.debugln ("WatchDogTimer.run", "Watchdog is paused - not checking");
          continue;
        }
        size = classTable.size ();
        if (isDebugLevel2) // don't waste time doing formatting if this isn't going to display
          Logger.debugln ("WatchDogTimer.run", AvidUtil.getTimeString (thisTime) + " Checking " + size + " classes. Last check was " + ((thisTime - lastUpdate) / 1000) + " seconds ago");
        if (size > 0)
        {
          enumeration = classTable.elements ();
          while (enumeration.hasMoreElements ())
          {
            mc = (MonitoredClass) enumeration.nextElement ();
            if (mc != null)
            {
              if (mc.paused)
              {
                if (isDebugLevel2)
                  Logger.debugln ("WatchDogTimer.run", mc.name + " has checking paused");
                continue;
              }
              // Example: an entry registered at time 0 with period 10000 gets checkPointTime 10000
              // and is reported only when a check finds the time past 40000.
              if ((thisTime - mc.checkPointTime) > MARGIN)
              {
                Logger.log ("WatchDogTimer.run", "WOOF! " + mc.name + " timed out " + ((thisTime - mc.checkPointTime) / 1000) + " seconds ago.");
                if (app != null)
                  app.fatalError (9, "WatchDogTimer reported " + mc.name + " timed out " + ((thisTime - mc.checkPointTime) / 1000) + " seconds ago.");
                else
                {
                  // Make sure the log file is open before recording the reset.
                  if (!Logger.isLoggingEnabled())
                    Logger.openLogFile("/Logfile.log", true);
                  Logger.log ("WatchDogTimer.run", mc.name + " timed out " + ((thisTime - mc.checkPointTime) / 1000) + " seconds ago. Resetting.");
                  Logger.closeLogFile();
                  Ish.reboot (250);
                }
                // checkPointTime is not moved here, so the same entry is reported again each round
                // until it is reset or removed.
                continue;
              }
              if (isDebugLevel2)
                Logger.debugln ("WatchDogTimer.run", mc.name + " checks OK");
            }
            else
              if (isDebug)
                Logger.debugln ("WatchDogTimer.run", "Got null class entry from classTable");
          }
        }
      }
      catch (Exception e)
      {
        // Any exception is logged and the loop goes on, so one bad round does not stop feeding the
        // hardware watchdog.
        Logger.log ("WatchDogTimer.run", "In run()", e);
        continue;
      }
    }
    // Reached only once isRunning is false; the hardware timeout is turned off so the board does
    // not reboot after the loop has stopped.
    SNAP.setWatchdogTimeout (0);
    isRunning = false;
  }

  /**
   * Registers or re-registers an object; a second call for the same key replaces its record,
   * clearing any paused state. A period of zero is accepted and gives a deadline of now, so the
   * entry has only MARGIN to check in.
   */
  public void  registerWatchDogMonitoredItem (WatchDogMonitoredClass wdmc, String name, int period)
  {
    isDebug = Logger.isDebug ();
    if (period < 0)
    {
      Logger.log ("WatchDogTimer.registerWatchDogMonitoredItem", "Period must be a positive number in milliseconds");
      throw new IllegalArgumentException ("Period must be a positive number in milliseconds");
    }
    synchronized (classTable)
    {
      if (classTable.containsKey (wdmc))
      {
        classTable.remove (wdmc);
        if (isDebug)
          Logger.debugln ("WatchDogTimer.registerWatchDogMonitoredItem", "Already monitoring " + name);
      }
      MonitoredClass mc = new MonitoredClass ();
      mc.name = name;
      mc.period = period;
      mc.checkPointTime = System.currentTimeMillis () + mc.period;
      classTable.put (wdmc, mc);
      if (isDebug)
        Logger.debugln ("WatchDogTimer.registerWatchDogMonitoredItem", "Monitoring " + mc.name + " every " + period + " milliseconds");
    }
  }

  /**
   * Called by a monitored object to check in; its deadline becomes now plus its own period.
   * Unregistered objects are only logged, not added.
   */
  public void resetWatchDogTimer (WatchDogMonitoredClass wdmc)
  {
    isDebugLevel2 = Logger.isDebugLevel2 ();
    MonitoredClass mc = (MonitoredClass) classTable.get (wdmc);
    if (mc != null)
    {
      synchronized (classTable)
      {
        mc.checkPointTime = System.currentTimeMillis () + mc.period;
        classTable.remove (wdmc);
        classTable.put (wdmc, mc);
      }
      if (isDebugLevel2)
        Logger.debugln ("WatchDogTimer.resetWatchDogTimer", mc.name + " patted the watchdog.");
    }
    else
      Logger.log ("WatchDogTimer.resetWatchDogTimer", wdmc.getClass ().getName () + " not found in monitored class table");
  }

  /**
   * Pauses checking of one entry while keeping its record, so startMonitoringItem can resume it
   * later.
   */
  public void stopMonitoringItem (WatchDogMonitoredClass wdmc)
  {
    isDebugLevel2 = Logger.isDebugLevel2 ();
    MonitoredClass mc = (MonitoredClass) classTable.get (wdmc);
    if (mc != null)
    {
      synchronized (classTable)
      {
        mc.paused = true;
        classTable.remove (wdmc);
        classTable.put (wdmc, mc);
      }
      if (isDebugLevel2)
        Logger.debugln ("WatchDogTimer.stopMonitoringItem", mc.name + " is now paused and ignored by the WatchDog.");
    }
    else
      Logger.log ("WatchDogTimer.stopMonitoringItem", wdmc.getClass ().getName () + " not found in monitored class table");
  }

  /**
   * Resumes checking of an entry and restarts its deadline from now; a period of zero or less
   * keeps the period it already had.
   */
  public void startMonitoringItem (WatchDogMonitoredClass wdmc, int period)
  {
    isDebugLevel2 = Logger.isDebugLevel2 ();
    MonitoredClass mc = (MonitoredClass) classTable.get (wdmc);
    if (mc != null)
    {
      synchronized (classTable)
      {
        mc.paused = false;
        if (period > 0)
          mc.period = period;
        mc.checkPointTime = System.currentTimeMillis () + mc.period;
        classTable.remove (wdmc);
        classTable.put (wdmc, mc);
      }
      if (isDebugLevel2)
        Logger.debugln ("WatchDogTimer.startMonitoringItem", mc.name + " is now being monitored every " + mc.period + " ms");
    }
    else
      Logger.log ("WatchDogTimer.startMonitoringItem", wdmc.getClass ().getName () + " not found in monitored class table");
  }

  public void startMonitoringItem (WatchDogMonitoredClass wdmc)
  {
    // Passes -1 so the stored period is kept.
    startMonitoringItem (wdmc, -1);
  }

  /**
   * Returns false both for an unregistered object and for one whose checking is paused.
   */
  public boolean isMonitoringItem (WatchDogMonitoredClass wdmc)
  {
    isDebugLevel2 = Logger.isDebugLevel2 ();
    boolean result = false;
    MonitoredClass mc = (MonitoredClass) classTable.get (wdmc);
    if (mc != null)
      result = (mc.paused ? false : true);
    else
      if (isDebugLevel2)
        Logger.debugln ("WatchDogTimer.isMonitoringItem", wdmc.getClass ().getName () + " not found in monitored class table");
    return (result);
  }

  /**
   * Removes the record completely; afterwards resetWatchDogTimer and the other per-item calls only
   * log that the object is not found.
   */
  public void removeMonitoredItem (WatchDogMonitoredClass wdmc)
  {
    isDebug = Logger.isDebug ();
    MonitoredClass mc = (MonitoredClass) classTable.remove (wdmc);
    if (mc != null)
    {
      if (isDebug)
        Logger.debugln ("WatchDogTimer.removeMonitoredItem", "Removed monitoring of " + mc.name);
    }
    else
      if (isDebug)
        Logger.debugln ("WatchDogTimer.removeMonitoredItem", wdmc.getClass ().getName () + " not found in monitored class table");
  }

  public boolean isRegisteredItem(WatchDogMonitoredClass wdmc)
  {
    isDebugLevel2 = Logger.isDebugLevel2 ();
    int i = 0;

    return (classTable.containsKey (wdmc));
  }

  /**
   * Changes the loop period and wakes the thread so the new period takes effect at once, with the
   * same clamp to 100995 as run(); no lower bound is checked.
   */
  public void updatePeriod (int period)
  {
    isDebug = Logger.isDebug ();
    if (period > 130000)
    {
      Logger.log ("WatchDogTimer.updatePeriod", "Period is 130 seconds maximum. Period specified=" + period);
      throw new IllegalArgumentException ("Period is 130 seconds maximum");
    }
    if (isDebug)
      Logger.debugln ("WatchDogTimer.updatePeriod", "Updating period=" + period);

    // The period must stay at least MARGIN below the 130 second maximum of the hardware unit;
    //  otherwise fall back to a lower interval.
    if (period + MARGIN >= (130000 + 1000))
    {
      period = 100995;// 100.995 secs
    }

    if (enableHWReset)
      SNAP.setWatchdogTimeout (130000);  // hardware enabled with maximum value. check every period assuming everything goes OK, otherwise HW reboot
    this.period = period;
    // Set before notify() so the round that ends early skips the checks instead of judging entries
    // against a shortened interval.
    this.updatedPeriod = true;
    synchronized (this)
    {
      this.notify ();
    }
  }

  /**
   * Makes run() skip all entry checks while the hardware unit is still fed.
   */
  public void pause()
  {
    isDebug = Logger.isDebug ();
    if (isDebug)
      Logger.debugln ("WatchDogTimer.pause", "Paused monitoring");
    paused = true;
  }

  public void unPause()
  {
    isDebug = Logger.isDebug ();
    if (isDebug)
      Logger.debugln ("WatchDogTimer.resume", "Resumed monitoring");
    paused = false;
  }

  /**
   * Disables the hardware timeout, forgets all registered entries and ends the loop; the cancelled
   * flag also stops any later run() from starting.
   */
  public void cancel()
  {
    isDebug = Logger.isDebug ();
    enableHWReset = false;
    SNAP.setWatchdogTimeout (0);
    int size = classTable.size ();  // just for a log message
    if (isDebug)
      Logger.debugln ("WatchDogTimer.cancel", "Cancelling. Was monitoring " + size + " classes");
    classTable.clear ();
    synchronized (this)
    {
      cancelled = true;
      isRunning = false;
      this.notify ();
    }
  }

  /**
   * Turns the hardware reboot on with the 130 second timeout or off with zero; the flag also
   * decides whether run() and updatePeriod arm the unit.
   */
  public void enableHWReset(boolean enable)
  {
    enableHWReset = enable;
    if (enableHWReset)
      SNAP.setWatchdogTimeout (130000);  // hardware enabled with maximum value. check every period assuming everything goes OK, otherwise HW reboot
    else
      SNAP.setWatchdogTimeout (0);  // turn HW reboot off
  }

  /**
   * Builds a one-line summary of the running flag, hardware reset flag, number of entries and
   * seconds since the loop last ran.
   */
  public String getThreadStatus ()
  {
    StringBuffer sb = new StringBuffer (80);
    sb.append ("isRunning=" + isRunning);
    sb.append (" HWReset=" + enableHWReset);
    if (classTable != null)
      sb.append (" Monitoring " + classTable.size() + " classes.");
    if (lastTimeRan > 0)
      sb.append (" Last ran " + ((System.currentTimeMillis() - lastTimeRan) / 1000) + "sec ago ");
    return (sb.toString());
  }

  public long getLastTimeThreadRan ()
  {
    return (lastTimeRan);
  }

  /**
   * Per-object record: deadline, period, pause flag and a name used only in log messages.
   */
  static class MonitoredClass
  {
    String name;  // description of class - nice for debugging
    volatile int period;
    /**
     * Time in milliseconds by which the object should next check in; a check counts it as timed
     * out only once MARGIN more has passed.
     */
    volatile long checkPointTime;
    volatile boolean paused;
  }
}
