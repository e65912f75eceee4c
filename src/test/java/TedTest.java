/*
 * Drives the ted editor through Program.run with a scripted console session, in a folder from
 * Program.folder, and then checks the printed text and the bytes ted left in the file. Commands
 * end in CR, or in CR LF with the -lf option. read decodes with ISO-8859-1, so each file byte
 * becomes one char and the expected strings compare byte for byte. write uses the platform's
 * default charset.
 */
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

    static void write(File dir, String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes());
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

    @Test
    public void openingAnotherFileSavesTheOldOneUnderItsOwnName() throws Exception {
        File dir = Program.folder("ted-open");
        write(dir, "other.txt", "other\n");
        // The y answers ted when other.txt is opened; the buffer holding "mine" must land in
        // mine.txt, and other.txt must keep its own text.
        Program.run(dir, "i\rmine\r.\ro other.txt\ry\rq\r", "ted", "mine.txt");
        assertEquals("mine\n", read(new File(dir, "mine.txt")));
        assertEquals("other\n", read(new File(dir, "other.txt")));
    }

    @Test
    public void aBareEnterInANewFileLeavesInsertsWorking() throws Exception {
        File dir = Program.folder("ted-enter");
        // A bare CR before the first command must give no error and must not upset the insert that
        // follows.
        String out = Program.run(dir, "\ri\rone\rtwo\r.\rw\rq\r", "ted", "new.txt");
        assertTrue(out, !out.contains("Error inserting") && !out.contains("Invalid command"));
        assertEquals("one\ntwo\n", read(new File(dir, "new.txt")));
    }

    @Test
    public void changesReplaceWhatTheyShouldAndEnd() throws Exception {
        File dir = Program.folder("ted-change");
        write(dir, "t.txt", "foo bar\ncat cat\nline\nend\nfoo foo\nfoo foo\n");
        // Worked through line by line: c/o/oo/g doubles every o ("foooo bar"); c/cat/dog, with no
        // closing slash, replaces only the first cat; ^ and $ match once each even with g; c/foo/g
        // reads as pattern foo with replacement g, giving "g foo"; c/foo//g deletes both foo and
        // leaves the space.
        Program.run(dir, "1\rc/o/oo/g\r2\rc/cat/dog\r3\rc/^/#/g\r4\rc/$/!/g\r5\rc/foo/g\r6\rc/foo//g\rw\rq\r",
                "ted", "t.txt");
        assertEquals("foooo bar\ndog cat\n#line\nend!\ng foo\n \n", read(new File(dir, "t.txt")));
    }

    @Test
    public void listWithLineFeedsLeavesTheNextCommandWhole() throws Exception {
        File dir = Program.folder("ted-lf");
        write(dir, "t.txt", "a\nb\n");
        // Each LF after a CR must be dropped, not carried into the next command, or "1" and the
        // change would fail and the file would keep "a".
        String out = Program.run(dir, "l\r\n1\r\nc/a/x/\r\nw\r\nq\r\n", "ted", "t.txt", "-lf");
        assertEquals(out, "x\nb\n", read(new File(dir, "t.txt")));
    }

    @Test
    public void aNewFileAfterAReadOnlyOneCanBeWritten() throws Exception {
        File dir = Program.folder("ted-readonly");
        File ro = new File(dir, "ro.txt");
        write(dir, "ro.txt", "fixed\n");
        ro.setReadOnly();
        // The folder is opened to all users, so the user nobody can create new.txt in it while
        // ro.txt stays read-only.
        dir.setWritable(true, false);
        // as a user for whom the file is read-only: root may write any file
        Process p = new ProcessBuilder("setpriv", "--reuid=nobody", "--regid=nogroup", "--clear-groups",
                System.getProperty("java.home") + "/bin/java", "-cp", new File("target/classes").getAbsolutePath(),
                "ted", "ro.txt").directory(dir).redirectErrorStream(true).start();
        p.getOutputStream().write("o new.txt\ri\rfresh\r.\rw\rq\r".getBytes());
        p.getOutputStream().close();
        // A hung ted is killed after 30 s, so the read of its output below reaches end of stream.
        if (!p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS))
            p.destroyForcibly();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(out, out.contains("Opening in read-only mode."));
        assertEquals(out, "fresh\n", read(new File(dir, "new.txt")));
    }

    @Test
    public void insertsInAnEmptyFileAndDeletesTheLineNamed() throws Exception {
        File dir = Program.folder("ted-empty");
        write(dir, "e.txt", "");
        String out = Program.run(dir, "i\rone\rtwo\rthree\r.\rd2\rw\rq\r", "ted", "e.txt");
        assertTrue(out, !out.contains("Error inserting"));
        assertEquals("one\nthree\n", read(new File(dir, "e.txt")));
    }

    @Test
    public void repeatingAChangeOnTheLastLineLeavesInsertsWorking() throws Exception {
        File dir = Program.folder("ted-repeat");
        write(dir, "t.txt", "a\nb a\n");
        Program.run(dir, "2\rc/a/x/\rc\ri\rend\r.\rw\rq\r", "ted", "t.txt");
        assertEquals("a\nb x\nend\n", read(new File(dir, "t.txt")));
    }

    @Test
    public void aWriteThatFailsKeepsTheChanges() throws Exception {
        File dir = Program.folder("ted-full");
        // Writing to /dev/full fails on Linux, and the q is then answered y; the kept line must
        // still reach t.txt.
        String out = Program.run(dir, "i\rkept\r.\rw /dev/full\rq\ry\r", "ted", "t.txt");
        assertTrue(out, out.contains("Error writing to"));
        assertEquals("kept\n", read(new File(dir, "t.txt")));
    }
}
