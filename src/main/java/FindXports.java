import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * This Java class is used to find XPORTS on a network
 * @version $Revision: 4 $ $JustDate:  5/25/07 $
 */

public class FindXports {
    // this revision is the version of the class and the last changed date
    static final String REVISION = "$Revision: 4 $";
    static final String DATE = "$JustDate:  5/25/07 $";

    /**
     * XportInfo stores XPORT device info.
     */
    public static class XportInfo {
        public String ipAddress;
        public String macAddress;
    } // end XportInfo class

    //------------------------
    // FindXports Body
    //------------------------
    public static XportInfo[] xportInfos = null;             // an array of Xport devices
    /**
     * Volatile because the receiver thread writes it while the calling thread polls it; -1 means a
     * search is running, otherwise it holds the count found.
     */
    static volatile int numXportsFound = 0;                 // number of Xports found on net

    /**
     * Main method for FindXports
     * @param args : the command-line args; the subnet to scan.
     */
    public static void main(String args[]) {
        if(args.length != 1) {
            System.err.println("Usage: FindXports NNN.NNN.NNN " +
                    " which is the subnet the XPORT should be on");
        } else {
            try {
                if(!args[0].equalsIgnoreCase("-v")) {
                    String subnet = args[0];
                    System.out.println("Retrieving list of known XPORTS on subnet " + subnet);
                    XportInfo xInfo[] = getXportsInfo(subnet);
                    if(xInfo != null) {
                        System.out.println("IP Address\tMAC Address");
                        for(int i = 0; i < xInfo.length; i++) {
                            System.out.println(xInfo[i].ipAddress + "\t" + xInfo[i].macAddress);
                        }
                    } else {
                        System.out.println("No XPORTs found");
                    }
                }
            } catch(java.io.IOException e) {
                System.err.println("IOException in FindXports: " + e.getMessage());
            } catch(Exception e) {
                System.err.println("Exception in FindXports: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Query net and return XPORT_Info array for each XPORT found. Will NOT return until no new XPORTs are found after the
     * timeout or an IOEXception is throw.
     * @param subnet : a String representation of the subnet to scan (NNN.NNN.NNNN)
     * @return XportInfo[] : an array of XportInfo objects for any XPORT found on net.
     */
  public static XportInfo[] getXportsInfo(String subnet) throws IOException {
    // clear any previous results
	xportInfos = null;

    // UnknownHostException and SocketException are rethrown as IOException with the message kept.
    try {
      // contsruct the multicast IP address from the subnet (NNN.NNN.NNN.255)
      byte mcBytes[] = null;
      StringBuffer mcIP = new StringBuffer(64);
      mcBytes = InetAddress.getByName(subnet + ".0").getAddress();  // throws UnknownHostException
      // Replace last octet of multicast address with 255
      mcBytes[3] = (byte)0xFF;
      // Bytes go through getIntValue because Java bytes are signed; 0xFF would otherwise print as
      // -1.
      mcIP.append(getIntValue(mcBytes[0])).append('.');
      mcIP.append(getIntValue(mcBytes[1])).append('.');
      mcIP.append(getIntValue(mcBytes[2])).append('.');
      mcIP.append(getIntValue(mcBytes[3]));
      InetAddress multicastAddress = InetAddress.getByName(mcIP.toString());

      // build the multicast request packet
      byte xportQueryMsg[] = new byte[4];
      xportQueryMsg[0] = (byte)0x00;
      xportQueryMsg[1] = (byte)0x00;
      xportQueryMsg[2] = (byte)0x00;
      xportQueryMsg[3] = (byte)0xF6;
      // The query goes to the .255 address of the subnet on XPORT_QUERY_PORT.
      DatagramPacket packet = new DatagramPacket(xportQueryMsg, xportQueryMsg.length,
                                                 multicastAddress, XPORT_QUERY_PORT);
      // create the UDP Port to send multicast and receive replies
      DatagramSocket udpSocket = new DatagramSocket();
      // The 5000 ms timeout bounds each blocking receive, so the loop regains control to check the
      // quiet period.
      udpSocket.setSoTimeout(5000);

      // Build the query completion thread
      Thread checkThread = new Thread(new Runnable() {
        public void run() {
          long prevTime = System.currentTimeMillis();  // time of last response
          Vector xportsFound = null;

          // The loop ends only after 5000 ms pass with no valid reply; each valid reply restarts
          // that window.
          while(true) {
            // read the responses from XPORTs until the read times out
            byte xportPacketData[] = new byte[XPORT_QUERY_PACKET_LENGTH];
            DatagramPacket newPacket = new DatagramPacket(xportPacketData, xportPacketData.length);
            try {
              // NOTE: since this may block for a long time, a very long lingering xport response
              // may cause an excessive hang time.
              udpSocket.receive(newPacket);  // blocks until response packet or timeout
            } catch(IOException e) {
              // Every receive error is swallowed. After a failed receive the packet's address is
              // still null, so the check below skips it.
              String msg = e.getMessage();
              if((msg != null) && (msg.indexOf("read0") >= 0)) {
                // ignore this known Linux error
              } else if((msg != null) && (msg.indexOf("timed") >= 0)) {
                // ignore IO Socket read timeout
              } else {
                // unknown or UnknownHost exception, ignore
              }
            }
            // if xport response, store results
            int xportPacketLength = newPacket.getLength();
            InetAddress xportIP = newPacket.getAddress();
            // getLength never exceeds the 30-byte buffer, so this accepts only replies that fill
            // it exactly; longer datagrams arrive truncated to 30.
            if((xportIP != null) && (xportPacketLength >= XPORT_QUERY_PACKET_LENGTH)) {
              byte xportData[] = newPacket.getData();
              // The packet length equals the buffer length here, so looping over xportData.length
              // stays in bounds.
              int intUserInfo[] = new int[xportPacketLength];
              for(int i=0; i<xportData.length; i++) {
                intUserInfo[i] = getIntValue(xportData[i]);
              }
              // the response from the XPORT is exactly 30 bytes. Structure:
              // Offset Length      Description
              //   0        4       OP code
              //   4        13      Firmware Version
              //   17       1       Interlligent update state
              //   18       4       Xport module ID
              //   22       1       App type
              //   23       1       Slave device bit n = 1 if slave device
              //   24       6       MAC (ethernet address)
              // We only need to check if its an XPORT and return the MAC Address
              if(intUserInfo[3] == 0xF7) {    // 0x{00,00,00,F7} => 247 is the XPORT response packet
                // if first valid response create a vector to contain the responses
                // if first valid or subsequent response(s), store the parsed data
                XportInfo xportInfo = new XportInfo();
                // The IP comes from the datagram's sender, not from the payload.
                xportInfo.ipAddress = xportIP.getHostAddress();
                // Parse the data:
                // 24..29  :  ethernet address
                // parse the ethernet address
                StringBuffer etherAddrStr = new StringBuffer(24);
                // Bytes 24 to 29 become unpadded hex joined by '-'. For example, 00 20 4A 01 02 03
                // gives "0-20-4a-1-2-3".
                for(int i=24; i<intUserInfo.length; i++) {
                  if(i != 24) etherAddrStr.append('-');
                  etherAddrStr.append(Integer.toHexString(intUserInfo[i]));
                }
                xportInfo.macAddress = etherAddrStr.toString();

                // Created lazily, so it stays null when nothing replies.
                if(xportsFound == null) xportsFound = new Vector(10);
                xportsFound.addElement(xportInfo);
                prevTime = System.currentTimeMillis();         // set the response time
              }
            }
            try {
              Thread.sleep(100);
            } catch(InterruptedException e) {
            }
            // loop until response timeout
            // is it time to quit checking
            if(prevTime + 5000 <= System.currentTimeMillis()) {
              // set results
              if(xportsFound == null) {
                // With no replies xportInfos stays null, so the caller gets null rather than an
                // empty array.
                numXportsFound = 0;
              } else {
                int num = xportsFound.size();
              	// xportInfos is filled before the volatile write of numXportsFound, so the poller
              	// sees the complete array once the count changes.
              	xportInfos = new XportInfo[num];
                for(int i=0; i<num; i++) {
                  FindXports.xportInfos[i] = (XportInfo)xportsFound.elementAt(i);
                }
                numXportsFound = num;
              }
              return;
            }
          } // endwhile true
        } // end run
      });

      // This must be set before the thread starts so the poll loop cannot exit on a count left
      // from an earlier call.
      numXportsFound = -1;   // no results yet
      checkThread.setName("FindXports");
      checkThread.start();
      try {
        // This gives the receiver thread a 250 ms head start before the query is sent.
        Thread.sleep(250);
      } catch(InterruptedException e) {
      }

      try {
        // send the request
        udpSocket.send(packet);

        // poll until the xport find completion thread has set the results
        do {
          try {
            // Polling once a second means the call returns at least about 5 s after the last reply.
            Thread.sleep(1000);
          } catch(InterruptedException e) {
          }
        } while(numXportsFound == -1);
      } finally {
        udpSocket.close();
      }
    } catch(UnknownHostException e) {
      throw new IOException("UnknownHostException: " + e.getMessage());
    } catch(SocketException e) {
      throw new IOException("SocketException: " + e.getMessage());
    }

    // This is null when no XPORT replied.
    return xportInfos;
  }

  //----------------
  // private methods
  //----------------
  // get int value of unsigned byte (convert java byte to C unsigned char)
  private static int getIntValue(byte b) {
    int i = b;
    // Maps signed bytes to 0..255; for example -10 becomes 246 (0xF6).
    if(i < 0) i += 256;
    return i;
  }

  //-----------------------
  // Static Final Constants
  //-----------------------
  public static final int XPORT_QUERY_PORT = 30718;            // Xport Query Port
  /**
   * This is the receive buffer size and also the exact reply length accepted.
   */
  public static final int XPORT_QUERY_PACKET_LENGTH = 30;      // length of Xport response packet
  private static final boolean DEBUG = false;

} //end FindXports
