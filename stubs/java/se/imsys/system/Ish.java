/*
 * Stand-in for the board platform's se.imsys.system.Ish: figures of this VM and of the working
 * directory's file system, the VM's threads by id, the board's reboot (the VM exits), and main,
 * the board shell, which runs "Class args..." by calling that class's main in this same VM.
 */
package se.imsys.system;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

public class Ish {

    public static long getFreeRAM() {
        Runtime rt = Runtime.getRuntime();
        return rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
    }

    public static long getRAMSize() { return Runtime.getRuntime().maxMemory(); }

    public static long getFreeFlash() { return new File(".").getAbsoluteFile().getUsableSpace(); }

    public static long getFlashSize() { return new File(".").getAbsoluteFile().getTotalSpace(); }

    public static String getVersion() {
        return "Ish stand-in on Java " + System.getProperty("java.version");
    }

    /** The ids of the VM's live threads. */
    public static int[] getProcesses() {
        Thread[] threads = Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
        int[] pids = new int[threads.length];
        for (int i = 0; i < threads.length; i++)
            pids[i] = (int) threads[i].getId();
        Arrays.sort(pids);
        return pids;
    }

    /** The live thread with this id, or null when it has gone. */
    public static Thread getThreadFromPid(int pid) {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getId() == pid)
                return t;
        return null;
    }

    /** Returns at once; the board restarts after ms, which ends this VM. */
    public static void reboot(final int ms) {
        Thread t = new Thread("reboot") {
            public void run() {
                try { Thread.sleep(ms); } catch (InterruptedException e) { }
                System.out.println("Rebooting");
                System.exit(0);
            }
        };
        t.start();
    }

    /** Reads a line from in, ended by CR or LF; null at the end of input. */
    static String readCommand(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\r' || c == '\n')
                return sb.toString();
            if (c == 8 || c == 127) {
                if (sb.length() > 0) sb.setLength(sb.length() - 1);
            } else
                sb.append((char) c);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /** The board shell: runs each command line's class main in this VM until exit. */
    public static void main(String[] args) throws IOException {
        String line;
        System.out.print("> ");
        System.out.flush();
        while ((line = readCommand(System.in)) != null) {
            StringTokenizer st = new StringTokenizer(line);
            if (st.hasMoreTokens()) {
                String cls = st.nextToken();
                if (cls.equals("exit"))
                    break;
                ArrayList<String> argv = new ArrayList<String>();
                while (st.hasMoreTokens())
                    argv.add(st.nextToken());
                try {
                    Class.forName(cls).getMethod("main", String[].class)
                            .invoke(null, (Object) argv.toArray(new String[0]));
                } catch (InvocationTargetException e) {
                    e.getCause().printStackTrace();
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
            System.out.print("> ");
            System.out.flush();
        }
        System.exit(0);
    }
}
