/*
 * Stand-in for the Java Communications API's javax.comm.CommPortIdentifier. A port name maps to
 * a device by the system property javax.comm.<name>; without one, serialN is /dev/ttySN and COMn
 * is /dev/ttyS(n-1).
 */
package javax.comm;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;

    private static final Map<String, CommPortIdentifier> known = new HashMap<String, CommPortIdentifier>();

    private final String name;
    private final String device;
    private SerialPort owner;

    private CommPortIdentifier(String name, String device) {
        this.name = name;
        this.device = device;
    }

    /** The device of a port name, or null for a name that is neither configured nor serialN/COMn. */
    static String deviceOf(String name) {
        String dev = System.getProperty("javax.comm." + name);
        if (dev != null)
            return dev;
        try {
            if (name.startsWith("serial"))
                return "/dev/ttyS" + Integer.parseInt(name.substring(6));
            if (name.startsWith("COM"))
                return "/dev/ttyS" + (Integer.parseInt(name.substring(3)) - 1);
        } catch (NumberFormatException e) {
        }
        return null;
    }

    public static synchronized CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
        CommPortIdentifier id = known.get(name);
        if (id != null)
            return id;
        String dev = deviceOf(name);
        if (dev == null || !new File(dev).exists())
            throw new NoSuchPortException(name);
        id = new CommPortIdentifier(name, dev);
        known.put(name, id);
        return id;
    }

    /** The configured port names and each serialN whose /dev/ttySN exists. */
    public static Enumeration getPortIdentifiers() {
        Map<String, CommPortIdentifier> ids = new TreeMap<String, CommPortIdentifier>();
        for (String key : System.getProperties().stringPropertyNames())
            if (key.startsWith("javax.comm."))
                add(ids, key.substring(11));
        for (int i = 0; new File("/dev/ttyS" + i).exists(); i++)
            add(ids, "serial" + i);
        return new Vector<CommPortIdentifier>(ids.values()).elements();
    }

    private static void add(Map<String, CommPortIdentifier> ids, String name) {
        try {
            ids.put(name, getPortIdentifier(name));
        } catch (NoSuchPortException e) {
        }
    }

    public String getName() { return name; }

    public int getPortType() { return PORT_SERIAL; }

    /** Opens the port, waiting up to ms for another owner to close it. */
    public synchronized CommPort open(String appName, int ms) throws PortInUseException {
        long end = System.currentTimeMillis() + ms;
        while (owner != null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                throw new PortInUseException(name + " is owned by " + owner.appName);
            try {
                wait(left);
            } catch (InterruptedException e) {
                throw new PortInUseException(name);
            }
        }
        owner = new SerialPort(this, name, device, appName);
        return owner;
    }

    synchronized void release(SerialPort port) {
        if (owner == port) {
            owner = null;
            notifyAll();
        }
    }
}
