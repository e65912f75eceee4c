import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A Modbus slave for the tests: coils, discrete inputs, input and holding registers of 100 each.
 * Serves Modbus TCP on a local port or RTU over a pseudo-terminal's streams.
 */
class ModbusSlave {
    final boolean[] coils = new boolean[100], inputs = new boolean[100];
    final short[] inputRegs = new short[100], holdingRegs = new short[100];
    /** When not 0, every request gets this exception code. */
    volatile int exception;
    /** The address this slave answers to on a serial line. */
    int address = 1;
    /** The last request's PDU. */
    volatile byte[] lastRequest;
    /** How many of the next serial requests get no answer, and how many get a reply with a bad CRC. */
    volatile int ignore, corrupt;

    ModbusSlave() {
        for (int i = 0; i < 100; i++) {
            coils[i] = i % 3 == 0;
            inputs[i] = i % 2 == 1;
            inputRegs[i] = (short) (1000 + i);
            holdingRegs[i] = (short) (100 + i);
        }
    }

    private static int u16(byte[] b, int i) { return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF); }

    /** Answers one request PDU (function code and data). */
    synchronized byte[] answer(byte[] pdu) {
        lastRequest = pdu;
        int fc = pdu[0] & 0xFF;
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        if (exception != 0) {
            r.write(fc | 0x80);
            r.write(exception);
            return r.toByteArray();
        }
        r.write(fc);
        int ref = pdu.length >= 3 ? u16(pdu, 1) : 0, cnt = pdu.length >= 5 ? u16(pdu, 3) : 0;
        switch (fc) {
            case 1: case 2: {
                boolean[] bits = fc == 1 ? coils : inputs;
                r.write((cnt + 7) / 8);
                for (int i = 0; i < (cnt + 7) / 8; i++) {
                    int v = 0;
                    for (int j = 0; j < 8 && i * 8 + j < cnt; j++)
                        if (bits[ref + i * 8 + j]) v |= 1 << j;
                    r.write(v);
                }
                break;
            }
            case 3: case 4: {
                short[] regs = fc == 3 ? holdingRegs : inputRegs;
                if (address >= 248)
                    r.write(cnt * 2 >> 8);                  // ELAM: a two-byte byte count
                r.write(cnt * 2);
                for (int i = 0; i < cnt; i++) {
                    r.write(regs[ref + i] >> 8);
                    r.write(regs[ref + i]);
                }
                break;
            }
            case 5:
                coils[ref] = (pdu[3] & 0xFF) == 0xFF;
                r.write(pdu, 1, 4);
                break;
            case 6:
                holdingRegs[ref] = (short) cnt;
                r.write(pdu, 1, 4);
                break;
            case 15:
                for (int i = 0; i < cnt; i++)
                    coils[ref + i] = (pdu[6 + i / 8] & (1 << (i % 8))) != 0;
                r.write(pdu, 1, 4);
                break;
            case 16:
                for (int i = 0; i < cnt; i++)
                    holdingRegs[ref + i] = (short) u16(pdu, 6 + 2 * i);
                r.write(pdu, 1, 4);
                break;
            default:
                return new byte[] {(byte) (fc | 0x80), 1};
        }
        return r.toByteArray();
    }

    /** The length of a request PDU, from what has come of it so far; -1 while that can't be told. */
    static int requestLength(byte[] b, int n) {
        if (n < 1) return -1;
        int fc = b[0] & 0xFF;
        if (fc <= 6) return 5;
        if (fc == 15 || fc == 16) return n < 6 ? -1 : 6 + (b[5] & 0xFF);
        return n;
    }

    static short crc(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return (short) crc;
    }

    /** The bytes that carry this slave's address: one, or two for an ELAM address (248..2295). */
    byte[] addressBytes() {
        if (address < 248)
            return new byte[] {(byte) address};
        return new byte[] {(byte) (248 + ((address - 248) >> 8)), (byte) (address - 248)};
    }

    /** Whether a serial request is to be answered, counting down the ones to ignore. */
    private synchronized boolean answering() {
        return ignore-- <= 0;
    }

    /** Serves RTU frames from in until the stream ends; frames to other addresses get no answer. */
    void serveRtu(InputStream in, OutputStream out) {
        byte[] f = new byte[300];
        byte[] addr = addressBytes();
        int a = addr.length;
        try {
            while (true) {
                int n = 0, len;
                do {
                    int c = in.read();
                    if (c < 0) return;
                    f[n++] = (byte) c;
                    byte[] pdu = new byte[Math.max(0, n - a)];
                    System.arraycopy(f, Math.min(a, n), pdu, 0, pdu.length);
                    len = requestLength(pdu, pdu.length);
                } while (len < 0 || n < len + a + 2);
                if (f[0] != addr[0] || f[a - 1] != addr[a - 1] || crc(f, n - 2) != (short) ((f[n - 2] & 0xFF) | (f[n - 1] << 8))
                        || !answering())
                    continue;
                byte[] pdu = new byte[n - a - 2];
                System.arraycopy(f, a, pdu, 0, pdu.length);
                byte[] r = answer(pdu);
                byte[] frame = new byte[r.length + a + 2];
                System.arraycopy(addr, 0, frame, 0, a);
                System.arraycopy(r, 0, frame, a, r.length);
                short c = crc(frame, r.length + a);
                if (corrupt-- > 0)
                    c ^= 0x5555;
                frame[r.length + a] = (byte) c;
                frame[r.length + a + 1] = (byte) (c >> 8);
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
        }
    }

    /** Serves ASCII frames (":" hex digits and LRC, CR LF) from in until the stream ends. */
    void serveAscii(InputStream in, OutputStream out) {
        try {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                if (c == ':') line.setLength(0);
                else if (c != '\n') { line.append((char) c); continue; }
                else if (line.length() > 4 && Integer.parseInt(line.substring(0, 2), 16) == address && answering()) {
                    String hex = line.toString().trim();
                    byte[] pdu = new byte[hex.length() / 2 - 2];
                    for (int i = 0; i < pdu.length; i++)
                        pdu[i] = (byte) Integer.parseInt(hex.substring(2 + 2 * i, 4 + 2 * i), 16);
                    byte[] r = answer(pdu);
                    int sum = address;
                    StringBuilder reply = new StringBuilder(String.format(":%02X", address));
                    for (byte b : r) {
                        reply.append(String.format("%02X", b & 0xFF));
                        sum += b;
                    }
                    reply.append(String.format("%02X\r\n", -sum & 0xFF));
                    out.write(reply.toString().getBytes());
                    out.flush();
                }
            }
        } catch (IOException e) {
        }
    }

    /** Serves on a pseudo-terminal's far end in a thread of its own, RTU or ASCII. */
    void serve(final Pty pty, final boolean ascii) {
        Thread t = new Thread() {
            public void run() {
                try {
                    if (ascii) serveAscii(pty.in(), pty.out());
                    else serveRtu(pty.in(), pty.out());
                } catch (IOException e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Serves Modbus TCP on a local port in a thread of its own; returns the listening socket. */
    ServerSocket serveTcp() throws IOException {
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket s = server.accept();
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        OutputStream out = s.getOutputStream();
                        try {
                            while (true) {
                                byte[] head = new byte[7];
                                in.readFully(head);
                                byte[] pdu = new byte[u16(head, 4) - 1];
                                in.readFully(pdu);
                                byte[] a = answer(pdu);
                                byte[] frame = new byte[7 + a.length];
                                System.arraycopy(head, 0, frame, 0, 7);
                                frame[4] = (byte) ((a.length + 1) >> 8);
                                frame[5] = (byte) (a.length + 1);
                                System.arraycopy(a, 0, frame, 7, a.length);
                                out.write(frame);
                                out.flush();
                            }
                        } catch (IOException e) {
                            s.close();
                        }
                    }
                } catch (IOException e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return server;
    }
}
