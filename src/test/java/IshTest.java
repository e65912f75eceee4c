import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The board shell stand-in runs programs in its own VM, so a second call reaches the first one's state. */
public class IshTest {
    @Test
    public void runsCommandsInOneVm() throws Exception {
        String out = Program.run("com.brivonia.avidirector.Logger -d\rcom.brivonia.avidirector.Logger -s\rNoSuchProgram\rexit\r",
                "se.imsys.system.Ish");
        assertTrue(out, out.contains("-s Logger Status:\n   DebugLevel = 1"));
        assertTrue(out, out.contains("ClassNotFoundException: NoSuchProgram"));
    }
}
