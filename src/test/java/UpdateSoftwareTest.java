/*
 * Serves a 1300-byte APP.SNP through TftpServer and runs UpdateSoftware from another folder three
 * times. The runs cover a download answered N at the reboot question, a name the server lacks, and
 * a name without the .SNP suffix.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** UpdateSoftware fetching a .SNP file from a TFTP server on this machine. */
public class UpdateSoftwareTest {
    @Test
    public void downloadsTheFileAndReportsAMissingOne() throws Exception {
        File served = Program.folder("tftp-served");
        File work = Program.folder("tftp-work");
        // 1300 bytes take three DATA blocks, the last one short, and the i*7 pattern makes a lost
        // or misplaced block show in the comparison.
        byte[] image = new byte[1300];
        for (int i = 0; i < image.length; i++)
            image[i] = (byte) (i * 7);
        Files.write(new File(served, "APP.SNP").toPath(), image);
        TftpServer server = new TftpServer(served);
        try {
            String out = Program.run(work, "N\r", "UpdateSoftware", "127.0.0.1", "APP.SNP");
            assertTrue(out, out.contains("downloaded successfully. Do you want to reboot (Y/N)?"));
            assertTrue(out, out.contains("You may have to reboot"));
            assertArrayEquals(image, Files.readAllBytes(new File(work, "APP.SNP").toPath()));

            out = Program.run(work, "", "UpdateSoftware", "127.0.0.1", "NONE.SNP");
            assertTrue(out, out.contains("File not found"));
            assertFalse(new File(work, "NONE.SNP").exists());

            out = Program.run(work, "", "UpdateSoftware", "127.0.0.1", "APP.BIN");
            assertTrue(out, out.contains("must have a .SNP suffix"));
        } finally {
            // Closing the socket ends the server thread and frees port 69.
            server.socket.close();
        }
    }
}
