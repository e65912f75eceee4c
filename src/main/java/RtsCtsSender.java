import java.io.IOException;

/** Sender thread for the RTS/CTS test */
class RtsCtsSender extends Thread {
    private final SerialTest main;
    
    RtsCtsSender(SerialTest main) {
        this.main = main;
    }
    
    public void run() {
        // Both pointers restart at 0, so the receiver checks from the first byte this sender
        // writes.
        main.rtsTestRxBufferPtr = 0;
        main.rtsTestTxBufferPtr = 0;
        int count = 0;
        // Load the test buffer with each block sent so the receiver can
        // verify the looped back data
        try {
            while(main.rtsCtsTest) {
                try {
                    System.out.write('*');
                    // Wrap buffer before exceeding max size
                    if (main.rtsTestTxBufferPtr + SerialTest.TEST_ARRAY_SIZE >
                        (SerialTest.RTSCTS_ARRAY_SIZE)) {
                        // Blocks sit at 0, 50, and so on up to 250; at 300, 300 + 50 > 300, so the
                        // next block goes to 0.
                        main.rtsTestTxBufferPtr = 0;
                    }
                    // Each block is stored as the reference before it is sent, so the receiver
                    // always has the expected bytes.
                    System.arraycopy(SerialTest.TEST_ARRAY, 0,
                                     main.rtsTestTxBuffer, main.rtsTestTxBufferPtr,
                                     SerialTest.TEST_ARRAY_SIZE);
                    main.rtsTestTxBufferPtr += SerialTest.TEST_ARRAY_SIZE;
                    // Now write the test string to the serial port
                    main.sout.write(SerialTest.TEST_ARRAY);
                    count++;
                    // One '*' is printed per 50-byte block, with a line break after every 64
                    // blocks.
                    if (count % 64 == 0) {
                        System.out.write('\n');
                    }
                }
                catch(IOException e) {
                    System.out.println("IOException sending RTS Test string");
                }
                catch(Exception e) {
                    System.out.println("Exception sending RTS Test string" +
                                       e.toString());
                }
            } // End rtsCtsTest
        } finally {
            System.gc();
        }
    } // End run
} // End RtsCtsSender
