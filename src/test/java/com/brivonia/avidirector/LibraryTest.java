/*
 * Checks library classes the programs rely on. For Configuration: saves that keep a .bak beside
 * the file and leave no .tmp, recovery from that backup, and a failed save. Also covered are two
 * AvidUtil helpers, the last Logger messages, Queue's bounded hand-over and waiting reads, and
 * WatchDogTimer's deadline reports and early cancel. App is the smallest AVIDirectorMain and
 * records each fatalError as "code message".
 */
package com.brivonia.avidirector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The library rules the programs rest on: Configuration's safe save, Queue, WatchDogTimer. */
public class LibraryTest {
    /**
     * fatalError is called from the timer's thread, so errors is added to and read only under
     * App's lock.
     */
    static class App implements AVIDirectorMain {
        final List<String> errors = new ArrayList<String>();

        public String getVersionString() { return "TestApp 1.0"; }

        public String getUptimeString() { return "0 s"; }

        public synchronized void fatalError(int code, String message) { errors.add(code + " " + message); }
    }

    @Test
    public void configurationKeepsABackupAndRecoversFromIt() throws Exception {
        File dir = new File("target/config-test").getAbsoluteFile();
        dir.mkdirs();
        File cfg = new File(dir, "app.cfg"), bak = new File(dir, "app.bak"), tmp = new File(dir, "app.tmp");
        cfg.delete();
        bak.delete();
        Configuration c = new Configuration(new App(), cfg.getPath());
        assertFalse(c.read(true));                     // no file, no backup, no default
        c.setItem("name", "board one");                // each setItem saves
        c.setItem("speed", 9600);
        // The three saves hold {name}, then {name, speed 9600}, then {name, speed 19200}. The
        // backup keeps the save before the last, which is why the recovered copy below reads 9600.
        c.setItem("speed", 19200);
        assertFalse(tmp.exists());
        assertTrue(bak.exists());

        Configuration again = new Configuration(cfg.getPath());
        assertTrue(again.read(false));
        assertEquals(19200, again.getItem("speed", 0));
        assertEquals("board one", again.getItem("name", ""));

        cfg.delete();                                  // lost: the backup takes its place
        Configuration recovered = new Configuration(cfg.getPath());
        // read(false) fails with the file gone; read(true) loads the backup and writes the file
        // again.
        assertFalse(recovered.read(false));
        assertTrue(recovered.read(true));
        assertEquals(9600, recovered.getItem("speed", 0));
        assertTrue(cfg.exists());
    }

    @Test
    public void configurationKeepsItsFilesBesideItLongValuesAndReportsAFailedSave() throws Exception {
        // A new folder is used on each run; its name has a dot in it, yet app.bak must still be
        // made beside app.cfg.
        File dir = new File("target/config.d" + System.nanoTime()).getAbsoluteFile();
        dir.mkdirs();
        File cfg = new File(dir, "app.cfg"), bak = new File(dir, "app.bak");
        Configuration c = new Configuration(cfg.getPath());
        // 5000000000 is past int's 2147483647, so the value must be stored and read back whole as
        // a long.
        c.setItem("big", 5000000000L);
        c.setItem("big", 5000000001L);
        assertTrue(bak.exists());
        Configuration again = new Configuration(cfg.getPath());
        assertTrue(again.read(false));
        assertEquals(5000000001L, again.getItem("big", 0L));

        cfg.delete();                                  // neither name can be taken now
        bak.delete();
        // A folder with a child at each name cannot be replaced by a file, so save must return
        // false.
        new File(cfg, "x").mkdirs();
        new File(bak, "x").mkdirs();
        assertFalse(c.save());
    }

    @Test
    public void bitAndHexHelpers() {
        // The second argument is a mask: 0101 with 0011 cleared gives 0100.
        assertEquals(0x4, AvidUtil.clearBit(0x5, 0x3));
        assertEquals("FFFFFFFF", AvidUtil.getUnsignedIntAsHexString(-1, 8, false).toUpperCase());
    }

    @Test
    public void loggerGivesTheLastMessagesAskedFor() {
        Logger.setInteractiveMode(true);
        Logger.log("first of three");
        Logger.log("second of three");
        Logger.log("third of three");
        // Asking for 2 gives the last two messages, oldest first; each entry has text before the
        // message, hence endsWith.
        String[] last = Logger.getLastLogMessagesToStrArray(2);
        assertTrue(last[0], last[0].endsWith("second of three"));
        assertTrue(last[1], last[1].endsWith("third of three"));
    }

    @Test(timeout = 30000)
    public void queueHandsEveryItemOverBetweenWaitingThreads() throws Exception {
        // Capacity 1 makes the producer wait after each add until the reader has taken the item.
        // So 50000 items, checked in order, test every wait and wake-up, and a lost wake-up would
        // hit the 30 s timeout.
        final Queue q = new Queue(1);
        final int n = 50000;
        Thread producer = new Thread() {
            public void run() {
                for (int i = 0; i < n; i++)
                    q.waitUntilAdd(Integer.valueOf(i));
            }
        };
        producer.setDaemon(true);
        producer.start();
        for (int i = 0; i < n; i++)
            assertEquals(Integer.valueOf(i), q.waitUntilGet());
    }

    @Test
    public void queueHoldsItsSizeAndWakesAWaitingReader() throws Exception {
        final Queue q = new Queue(2);
        assertTrue(q.add("a"));
        assertTrue(q.add("b"));
        assertFalse(q.add("c"));
        assertEquals(0, q.getAvailableSize());
        assertEquals("a", q.get());
        assertEquals("b", q.get());
        // An empty queue gives null at once from get, and after 50 ms from waitUntilGet(50).
        assertNull(q.get());
        assertNull(q.waitUntilGet(50));

        final Object[] got = new Object[1];
        Thread reader = new Thread() {
            public void run() { got[0] = q.waitUntilGet(); }
        };
        reader.start();
        // After 200 ms the reader must still be blocked; the add below must then wake it.
        Thread.sleep(200);
        assertTrue(reader.isAlive());
        q.add("late");
        reader.join(2000);
        assertEquals("late", got[0]);
    }

    @Test(timeout = 60000)
    public void watchDogReportsAnItemThatMissesItsDeadline() throws Exception {
        App app = new App();
        WatchDogTimer wdt = new WatchDogTimer(app, 1000);
        WatchDogMonitoredClass fed = new WatchDogMonitoredClass() { };
        WatchDogMonitoredClass hung = new WatchDogMonitoredClass() { };
        wdt.registerWatchDogMonitoredItem(fed, "fed", 1000);
        wdt.registerWatchDogMonitoredItem(hung, "hung", 1000);
        // fed is reset every 200 ms and hung never is. The loop ends at the first report, which is
        // read under App's lock because fatalError writes it.
        while (true) {
            wdt.resetWatchDogTimer(fed);
            synchronized (app) {
                if (!app.errors.isEmpty())
                    break;
            }
            Thread.sleep(200);
        }
        wdt.cancel();
        assertTrue(app.errors.get(0), app.errors.get(0).startsWith("9 WatchDogTimer reported hung timed out"));
        for (String e : app.errors)
            assertFalse(e, e.contains("reported fed"));
    }

    @Test(timeout = 60000)
    public void watchDogEndsOnACancelRightAfterTheConstructor() throws Exception {
        // Twenty times over, a cancel straight after the constructor must let the timer thread end
        // within 2 s.
        for (int i = 0; i < 20; i++) {
            WatchDogTimer wdt = new WatchDogTimer(new App(), 1000);
            wdt.cancel();
            wdt.join(2000);
            assertFalse(wdt.isAlive());
        }
    }
}
