/*
 * Plays the modem on a pty pair's far end in a daemon thread: it logs each finished command in
 * heard and, when answering, replies OK, or CONNECT or nothing to a dial.
 */
import java.io.InputStream;
import java.io.OutputStream;

/** A modem on the far end of a line: OK to each AT command, CONNECT to ATD from the given call on, or silence. */
class ModemEmulator extends Thread {
    /**
     * A StringBuffer, since test threads read it while run appends to it.
     */
    final StringBuffer heard = new StringBuffer();
    private final Pty pty;
    private final boolean answers;
    private int callsBeforeConnect;

    ModemEmulator(Pty pty, boolean answers, int callsBeforeConnect) {
        this.pty = pty;
        this.answers = answers;
        this.callsBeforeConnect = callsBeforeConnect;
        setDaemon(true);
        // Starts in the constructor, only after every field is set.
        start();
    }

    public void run() {
        try {
            InputStream in = pty.in();
            OutputStream out = pty.out();
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                line.append((char) c);
                String l = line.toString().trim();
                // The +++ escape comes without a carriage return, so a command also ends on that
                // suffix.
                if (c != '\r' && !l.endsWith("+++"))
                    continue;
                line.setLength(0);
                heard.append(l).append('\n');
                if (!answers || l.length() == 0)
                    continue;
                // With callsBeforeConnect 1, the first ATD gets no reply and leaves 0, so the
                // second ATD gets CONNECT 9600.
                if (l.startsWith("ATD"))
                    out.write((callsBeforeConnect-- <= 0 ? "\r\nCONNECT 9600\r\n" : "").getBytes());
                else
                    out.write("\r\nOK\r\n".getBytes());
                out.flush();
            }
        } catch (Exception e) {
        }
    }
}
