import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs one of the programs in its own VM, as ./run starts it, and collects what it prints. */
class Program {
    /** A new empty folder under target/. */
    static File folder(String name) throws IOException {
        File dir = new File("target/" + name).getAbsoluteFile();
        if (dir.exists())
            for (File f : dir.listFiles())
                f.delete();
        dir.mkdirs();
        return dir;
    }

    final Process process;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Thread reader;

    /** Starts mainClass with args in dir; javaOpts are system properties such as -Djavax.comm.serial1=... */
    Program(File dir, List<String> javaOpts, String mainClass, String... args) throws IOException {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path")));
        cmd.addAll(javaOpts);
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).directory(dir);
        process = pb.start();
        final Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread() {     // none outlives the tests
            public void run() { started.destroyForcibly(); }
        });
        final InputStream in = process.getInputStream();
        reader = new Thread() {
            public void run() {
                byte[] b = new byte[4096];
                int n;
                try {
                    while ((n = in.read(b)) > 0)
                        synchronized (output) { output.write(b, 0, n); }
                } catch (IOException e) {
                }
            }
        };
        reader.start();
    }

    Program(String mainClass, String... args) throws IOException {
        this(null, new ArrayList<String>(), mainClass, args);
    }

    /** Types text on the program's console. */
    Program type(String text) throws IOException {
        OutputStream o = process.getOutputStream();
        o.write(text.getBytes("ISO-8859-1"));
        o.flush();
        return this;
    }

    String output() {
        synchronized (output) { return output.toString(); }
    }

    /** Waits until the output holds text; false when it does not within ms. */
    boolean waitFor(String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!output().contains(text)) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** Waits for the program to end (killing it after ms) and returns all it printed. */
    String finish(long ms) throws InterruptedException {
        if (!process.waitFor(ms, TimeUnit.MILLISECONDS))
            process.destroyForcibly().waitFor();
        reader.join(2000);
        return output();
    }

    /** Runs a program to its end with the given console input. */
    static String run(String input, String mainClass, String... args) throws Exception {
        return run(null, input, mainClass, args);
    }

    /** Runs a program in dir to its end with the given console input. */
    static String run(File dir, String input, String mainClass, String... args) throws Exception {
        Program p = new Program(dir, new ArrayList<String>(), mainClass, args);
        p.type(input);
        p.process.getOutputStream().close();
        return p.finish(60000);
    }
}
