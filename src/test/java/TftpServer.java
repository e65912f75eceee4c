import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

/** A small TFTP server on 127.0.0.1, port 69, that serves the files of one folder (read requests, binary). */
class TftpServer extends Thread {
    final DatagramSocket socket;
    private final File dir;

    TftpServer(File dir) throws Exception {
        this.dir = dir;
        socket = new DatagramSocket(69, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
        start();
    }

    public void run() {
        byte[] b = new byte[600];
        try {
            while (true) {
                DatagramPacket rq = new DatagramPacket(b, b.length);
                socket.receive(rq);
                // Bytes 0 and 1 hold the opcode; the name runs up to the first NUL, so the mode
                // after it is dropped.
                String name = new String(b, 2, rq.getLength() - 2, "ISO-8859-1").split("\0")[0];
                serve(name, rq);
            }
        } catch (Exception e) {
        }
    }

    private void serve(String name, DatagramPacket rq) throws Exception {
        DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        s.setSoTimeout(3000);
        File f = new File(dir, name);
        if (!f.isFile()) {
            byte[] err = ("\0\5\0\1File not found\0").getBytes("ISO-8859-1");
            s.send(new DatagramPacket(err, err.length, rq.getSocketAddress()));
            s.close();
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        byte[] ack = new byte[4];
        // 1300 bytes go as blocks of 512, 512 and 276; 1024 bytes end with an empty third block,
        // since only a block shorter than 512 ends the loop.
        for (int block = 1, off = 0; ; block++, off += 512) {
            int n = Math.min(512, data.length - off);
            ByteArrayOutputStream pkt = new ByteArrayOutputStream();
            pkt.write(new byte[] {0, 3, (byte) (block >> 8), (byte) block});
            pkt.write(data, off, n);
            s.send(new DatagramPacket(pkt.toByteArray(), pkt.size(), rq.getSocketAddress()));
            s.receive(new DatagramPacket(ack, 4));
            if (n < 512)
                break;
        }
        s.close();
    }
}
