import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** ted editing a file with console input, lines ended by CR as the console gives them. */
public class TedTest {
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    @Test
    public void insertsListsChangesAndWrites() throws Exception {
        File dir = Program.folder("ted-edit");
        String out = Program.run(dir, "i\rfirst line\rsecond old line\rthird line\r.\rl 1,3\r2\rc/old/new/\rw\rq\r",
                "ted", "notes.txt");
        assertTrue(out, out.contains(" 2:  second old line"));
        assertTrue(out, out.contains(" 2: *second new line"));
        assertTrue(out, out.contains("Wrote 3 lines"));
        assertEquals("first line\nsecond new line\nthird line\n", read(new File(dir, "notes.txt")));
    }
}
