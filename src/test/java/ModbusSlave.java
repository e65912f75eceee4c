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

    /** Serves RTU frames from in until the stream ends; frames to other addresses get no answer. */
    void serveRtu(InputStream in, OutputStream out) {
        byte[] f = new byte[300];
        try {
            while (true) {
                int n = 0, len;
                do {
                    int c = in.read();
                    if (c < 0) return;
                    f[n++] = (byte) c;
                    byte[] pdu = new byte[n - 1];
                    System.arraycopy(f, 1, pdu, 0, n - 1);
                    len = requestLength(pdu, n - 1);
                } while (len < 0 || n < len + 3);
                if ((f[0] & 0xFF) != address || crc(f, n - 2) != (short) ((f[n - 2] & 0xFF) | (f[n - 1] << 8)))
                    continue;
                byte[] pdu = new byte[n - 3];
                System.arraycopy(f, 1, pdu, 0, pdu.length);
                byte[] a = answer(pdu);
                byte[] frame = new byte[a.length + 3];
                frame[0] = (byte) address;
                System.arraycopy(a, 0, frame, 1, a.length);
                short c = crc(frame, a.length + 1);
                frame[a.length + 1] = (byte) c;
                frame[a.length + 2] = (byte) (c >> 8);
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
        }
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
