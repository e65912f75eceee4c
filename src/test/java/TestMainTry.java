/*
 * A TestMainListener whose callbacks each print or log one line, so a test can see which ones
 * TestMain.main called. main passes args[0] as the third argument, with "-" meaning null, and the
 * remaining arguments as the second.
 */
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.TestMain;
import com.brivonia.avidirector.TestMainListener;

/** A short program run through TestMain.main, as an application joins it: args[0] "-" for no options. */
public class TestMainTry implements TestMainListener {
    public void onOption(int option, String value) { System.out.println("option " + (char) option); }

    public boolean onInitialization() {
        Logger.log("TestMainTry", "initialized");
        return true;
    }

    public String getCommandPrompt() { return "Try>"; }

    public void onCommand(int command, String[] arguments) { Logger.log("TestMainTry", "command " + command); }

    public void onExit() { System.out.println("exit"); }

    public static void main(String[] args) {
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        // For args {"-", "a"}, this calls TestMain.main(listener, {"a"}, null).
        TestMain.main(new TestMainTry(), rest, args[0].equals("-") ? null : args[0]);
    }
}
