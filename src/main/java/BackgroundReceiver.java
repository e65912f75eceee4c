/*
 * Polls the serial input stream shared by a SerialTest instance on its own thread and prints each
 * batch of available bytes with its count. It stops once that instance's rxTest flag turns false.
 */
import java.io.IOException;

/**
 * Receiver for Serial test
 */
class BackgroundReceiver extends Thread {
    private final SerialTest main;
    
    BackgroundReceiver(SerialTest main) {
        this.main = main;
    }
    
    public void run() {
        while(main.rxTest) {
            try {
                byte[] buffer;
                int len;
                // Only the count that available() reports is read, so the read should not have to
                // wait for more data; the 50 ms sleep keeps an idle loop from spinning.
                if ((len = main.sin.available()) > 0) {
                    buffer = new byte[len];
                    int x = main.sin.read(buffer, 0, len);
                    
                    System.out.println("\n\nRcvd count=" + x);
                    System.out.write(buffer);
                    System.out.println();
                }
            }
            catch(IOException e) {
                System.out.println("IOException receiving loop");
            }
            catch(Exception e) {
                System.out.println("Exception receiving loop" + e.toString());
            }
            SerialTest.waitHereMs(50);
        }
    }
} // End class BackgroundReceiver
