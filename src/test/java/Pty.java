import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Pseudo-terminals made by socat: a null-modem pair or a loopback plug. */
class Pty {
    final Process socat;
    final File near, far;
    private InputStream in;
    private OutputStream out;

    private Pty(String name, boolean loop) throws Exception {
        near = new File("target/" + name + "-near").getAbsoluteFile();
        far = new File("target/" + name + "-far").getAbsoluteFile();
        near.delete();
        far.delete();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + near,
                loop ? "exec:cat" : "pty,raw,echo=0,link=" + far).redirectErrorStream(true).start();
        for (int i = 0; i < 100 && !near.exists(); i++)
            Thread.sleep(50);
        Thread.sleep(100);
    }

    /** A null-modem pair: the program opens near, the test talks on far. */
    static Pty pair(String name) throws Exception { return new Pty(name, false); }

    /** A loopback plug on near. */
    static Pty loop(String name) throws Exception { return new Pty(name, true); }

    /** The system property that maps a port name to near. */
    String mapping(String portName) { return "-Djavax.comm." + portName + "=" + near; }

    static List<String> opts(String... o) {
        List<String> l = new ArrayList<String>();
        for (String s : o) l.add(s);
        return l;
    }

    InputStream in() throws IOException {
        if (in == null) in = new FileInputStream(far);
        return in;
    }

    OutputStream out() throws IOException {
        if (out == null) out = new FileOutputStream(far);
        return out;
    }

    /** Reads what comes in on far until it holds text or ms pass. */
    String readUntil(String text, long ms) throws Exception {
        StringBuilder sb = new StringBuilder();
        long end = System.currentTimeMillis() + ms;
        InputStream i = in();
        while (System.currentTimeMillis() < end && sb.indexOf(text) < 0) {
            if (i.available() > 0)
                sb.append((char) i.read());
            else
                Thread.sleep(5);
        }
        return sb.toString();
    }

    void close() throws Exception {
        if (in != null) in.close();
        if (out != null) out.close();
        socat.destroy();
        socat.waitFor();
    }
}
