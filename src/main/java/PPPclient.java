/*
 * Runs a PPP client as a background thread over a serial port, set up by command-line options that
 * main parses into static fields. main either reports status or stops an already running client,
 * or builds a new one: the constructor maps and powers the hardware port, opens the serial port,
 * and creates a PPP instance on the first free interface from 0 to 3. The run loop starts PPP
 * whenever the link is not up and waits up to 45 seconds for it, then ends PPP and closes the port
 * once serverActive is cleared. PPP state changes arrive in pppEvent, where STARTING talks to the
 * modem and hands the port to PPP through up. The static flags serverActive, startingPPP and abort
 * and the instance flag pppDown coordinate main, the client thread and the event callbacks.
 */
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.GetOpt;
import com.brivonia.avidirector.Hardware_API;
import com.brivonia.avidirector.InvalidHardwareOperationException;
import com.brivonia.avidirector.M2M_IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;
import javax.microedition.io.Connection;

import se.imsys.net.DNSClient;
import se.imsys.ppp.Dialer;
import se.imsys.ppp.PPP;
import se.imsys.ppp.PPPEvent;
import se.imsys.ppp.PPPEventListener;
import se.imsys.system.Network;

/**
* Create a PPP Client that connects over a serial port
*/

public class PPPclient extends Thread implements PPPEventListener {
  final static String REVISION = "$Revision: 11 $";
  final static String DATE = "$JustDate:  5/18/07 $";
  /**
   * Built once when the class loads, from the two keyword strings above; the -v option prints it.
   */
  final static String VERSION = "Ver. 1.7.6.0." + AvidUtil.getVersion(REVISION) + " " + AvidUtil.getKeyWordString(DATE);
  /**
   * Passed to CommPortIdentifier as the port name and changed by -s; as a static it keeps its
   * value across later calls to main. The name serial3 also forces radio power on in the
   * constructor.
   */
  private static String serialPort = "serial2";
  /**
   * Set by -m. The constructor trims and upper-cases it, then sets it back to null after the
   * mapping attempt, so each later start needs -m again.
   */
  private static String hardwarePort = null;    // Map serial2 to RADIO3 or EXT or RS232_2, etc
  private static int baudrate = 57600;
  private static String pppUserName = "";
  private static String pppPassword = "";
  /**
   * If both -c and -a are given, the constructor uses CHAP, because it tests chapAuthentication
   * first.
   */
  private static boolean chapAuthentication = false;
  private static boolean papAuthentication = false;
  /**
   * Zero leaves the PPP default in place; only values above zero are passed to setMRU.
   */
  private static int pppMTUSize = 0;
  private static boolean useHardwareHandshaking = false;
  /**
   * Set by -w. After a successful STARTING handshake, the client writes CLIENT twice and then
   * CLIENTSERVER straight to the serial output, before handing the port to PPP.
   */
  private static boolean windowsClient = false;
  private static boolean windows = false;
  /**
   * The running client. main checks it together with serverActive to choose between status,
   * shutdown and a new start, and run sets it to null after cleanup.
   */
  private static PPPclient pt = null;
  /**
   * Shared between client instances: the constructor creates one only when this is null, and
   * endPPP and run's cleanup set it back to null.
   */
  private static PPP ppp = null;
  /**
   * Next interface index to try. It moves forward when PPP construction rejects an index, wraps
   * from 3 back to 0, and keeps the index that worked for later starts.
   */
  private static int pppInterface = 0;
  /**
   * Cached identifier, looked up again only when serialPort names a different port.
   */
  private static CommPortIdentifier cpi = null;
  private static SerialPort ser = null;
  private static InputStream serIn = null;
  private static OutputStream serOut = null;
  /**
   * When null, STARTING sends no modem commands at all and brings PPP up on the raw port.
   */
  private static String dialNumber = null;
  private static String gprsAPN = null;                 // Used for GPRS
  private static String atModemCommands = null;         // Additional AT commands to send to modem
  /**
   * Set by -o, or in the constructor for serial3 and RADIO/EXT ports. main never clears it, so
   * once true it stays true for later starts.
   */
  private static boolean powerOnState = false;
  /**
   * Loop condition of run. main sets it true before starting the thread and false on -q; the
   * volatile modifier lets the client thread see the change.
   */
  static volatile boolean serverActive = false;
  static volatile boolean closeServer = false;
  /**
   * main polls this while waiting for the link. STARTING clears it only after PPP reports UP, so a
   * failed start leaves it true.
   */
  static volatile boolean startingPPP = false;
  static volatile boolean waitForLinkToComplete = false;
  /**
   * Set by -d. STARTING applies it only when it is longer than three characters.
   */
  static String pppDNSPrimary = null;           // Default PPP_DNS
  static String pppDNSSecondary = null;         // Default PPP_DNS
  /**
   * The modem initialization block in STARTING runs only while this is false. It is set true after
   * that block and reset to false whenever a new PPP instance is created.
   */
  private static boolean doneInitialize = false;

  /**
   * Set by the INTERRUPTED, FAILED, DOWN, TERMINATING and TIMEOUT events. It cuts short run's
   * 45-second wait and socketTest's read loop, and run clears it before each start.
   */
  private static volatile boolean abort = false;
  static boolean DEBUG = false;
  private PrintStream out = System.out;                 // Default to System.out
  private Thread pppThread;                             // Thread running the PPP layer
  /**
   * Starts true. startPPP clears it, and the DOWN, TERMINATING and TIMEOUT handlers set it after
   * ppp.finish, so run and endPPP can wait for the session to be fully down.
   */
  private volatile boolean pppDown = true;              // Flag indicating PPP is down

  /**
   * Hardware and serial failures, and PPP setup failures, are printed rather than thrown, so a
   * client is still built even when ser or ppp could not be set up.
   */
  public PPPclient() {
    // These writes go to static fields through this, so every new client starts with abort and
    // closeServer cleared.
    this.abort = false;
    this.closeServer = false;
    this.pppDown = true;

    try {
      // See if the serial port is mapped to a hardware port
      if (AvidUtil.isSet(hardwarePort)) {
        // Normalizing here lets the RADIO and EXT prefix checks below match whatever case the user
        // typed.
        hardwarePort = hardwarePort.trim().toUpperCase();
        try {
          // A mapping failure is only logged, and the constructor carries on with the unmapped
          // port.
          if (Hardware_API.mapSerialPortHardware(serialPort, hardwarePort, true))
            System.out.println(serialPort + " mapped to hardware port " + hardwarePort);
        } catch (InvalidHardwareOperationException e) {
          System.err.println("InvalidHardwareOperationException in MapSerialPort: " + e.getMessage());
        }
      }

      // Turn on the radio if need be
      if (!powerOnState) {
        // radio power needs to be on to get serial3
        if (this.serialPort.equalsIgnoreCase("serial3"))
          powerOnState = true;
        // radio power needs to be on to get the radio or external ports 
        else if (AvidUtil.isSet(hardwarePort) && (hardwarePort.startsWith("RADIO") || hardwarePort.startsWith("EXT")))
          powerOnState = true;
      }

      // When power is wanted, the radio is marked as forced on if it was already on or was
      // switched on here. run's cleanup and the -q path clear that mark again.
      if (powerOnState) {
        if (!M2M_IO.isRadioPwrOn()) {
          if (M2M_IO.setRadioPwrOn(true)) {
            System.out.println("RadioPwr turned On");
            M2M_IO.setForceRadioPowerOn(true);
          } else {
            powerOnState = true;          // We did NOT turn radio power on, beware the power logic!
            System.out.println("ERROR Turning RadioPwr On");
          }
        } else {
          System.out.println("RadioPwr already On");
          M2M_IO.setForceRadioPowerOn(true);
        }
      }

      // Clear hardwarePort if was used
      hardwarePort = null;

      // Open serial port and set message params
      if (this.DEBUG)
        out.println("PPPclient:Opening serial port " + this.serialPort + " @ " + this.baudrate + " baud");
      // The port identifier is looked up again when serialPort names another port.
      if (cpi == null || !cpi.getName().equals(this.serialPort))
        cpi = CommPortIdentifier.getPortIdentifier(this.serialPort);            // Get the port
      // Waits up to 10 seconds for any current owner to release the port; otherwise
      // PortInUseException is caught below and the constructor continues.
      ser = (SerialPort) cpi.open("PPPclient", 10000);                  // 10 sec timeout
      // 8 data bits, 1 stop bit, no parity, at the configured rate (57600 unless -b changes it).
      ser.setSerialPortParams(baudrate, SerialPort.DATABITS_8,
          SerialPort.STOPBITS_1,
          SerialPort.PARITY_NONE);                                    // Default No Parity
      ser.setInputBufferSize(8196);
      ser.setOutputBufferSize(8196);
      // RTS/CTS flow control in both directions is set only with -h; otherwise the port keeps its
      // default flow control mode.
      if (this.useHardwareHandshaking)
        ser.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
      // Stored in statics so the windowsClient handshake can write to serOut and run can close
      // both streams on shutdown.
      this.serIn = ser.getInputStream();
      this.serOut = ser.getOutputStream();
    } catch (NoSuchPortException e) {
      out.println("PPPclient:" + e.toString());
    } catch (PortInUseException e) {
      out.println("PPPclient:" + e.toString());
    } catch (UnsupportedCommOperationException e) {
      out.println("PPPclient:" + e.toString());
    } catch (IOException e) {
      out.println("PPPclient:" + e.toString());
    }

    // Separate from the serial block, so network timeouts and PPP setup still happen even if the
    // port failed to open.
    try {
      // Set the timeouts for DNS, TCP and CLDC
      Network.setDNSTimeout(30000);   // 30 sec DNS timeout
      Network.setTcpTimeout(30000);   // 30 sec TCP timeout
      Network.setCldcSoTimeout(30000);  // 30 sec CLDC SO timeout

      // An existing PPP instance is reused as is; an interface search runs only when none exists.
      if (ppp == null)
      {
        // Create instance of PPP protocol handler
        int startingInterface = pppInterface;
        // Example: starting at 2 with every interface rejected, the loop tries 2, 3, 0 and 1, the
        // index returns to 2, and the loop throws. Each of the four indices is tried once.
        do {
          if (this.DEBUG)
            out.println("PPPclient:Creating PPP port on iface " + pppInterface);
          try {
            ppp = new PPP(pppInterface);
          } catch (java.lang.IllegalArgumentException e) {
            out.println("PPPclient:" + e.toString());
            ppp = null;
            pppInterface++;
            if (pppInterface >= 4)
              pppInterface = 0;
            if (pppInterface == startingInterface)
              throw new IOException("No Available PPP Interface");
          }
        } while (ppp == null);
        // A fresh PPP instance has not been through the modem setup, so the next STARTING must run
        // the initialization block again.
        PPPclient.doneInitialize = false;
      }
      // Registered on every construction; endPPP removes the listener. A second registration on
      // the same instance would raise the TooManyListenersException caught below.
      ppp.addEventListener(this);
      ppp.setUsername(pppUserName);           // "" if not used
      ppp.setPassword(pppPassword);                 // "" if not used
      if (PPPclient.chapAuthentication)
        ppp.setAuthenticate(true, true);
      else if (PPPclient.papAuthentication)
        ppp.setAuthenticate(true, false);
      else
        ppp.setAuthenticate(false, false);
      if (pppMTUSize > 0)
        ppp.setMRU(pppMTUSize);
      ppp.setTimeout(20000);        // 20 seconds timeout
      ppp.setPassive(true);
      ppp.setGateway(true);
    } catch (TooManyListenersException e) {
      out.println("PPPclient:" + e.toString());
    } catch (Exception e) {
      out.println("PPPclient:" + e.toString());
    }
  }

  /**
   * Supervises the link while serverActive stays true, and cleans up after main's -q clears it.
   * The flag is checked only at the top of each pass, after a 10-second pause, so shutdown is
   * noticed between passes.
   */
  public void run() {
    while (serverActive) {
      try {
        // Reads the shared ppp through pt. If either is null, the exception is caught below and
        // the loop tries again after the pause.
        if (!pt.isUp()) {
          // Make sure that PPP has finished processing the DOWN_EVENT before starting again
          while (!pppDown) {
            waitHereMs(10000);
          }
          // Clears any abort left over from the last failure, which would otherwise end the wait
          // below at once.
          this.abort = false;
          pt.startPPP();                // Start it
          // Wait up to 45 seconds for connected
          int count = 45;
          // Each pass sleeps one second, so 45 passes give about 45 seconds. A failure event that
          // sets abort ends the wait early, and no error is printed then, because the event
          // handler has already logged it.
          while (!pt.isUp() && (count > 0) && !this.abort) {
            count--;
            waitHereMs(1000);
          }

          if (!this.abort && !pt.isUp()) {
            System.err.println("PPPclient:Error starting PPP");
          }
        }
      } catch (Exception e) {
        System.err.println("PPPclient:" + e.toString());
      } finally {
        // The pause also runs after an exception, so a failing start is retried every 10 seconds
        // rather than in a tight loop.
        if (this.serverActive)
          waitHereMs(10000);
      }
    }

    // PPP is ended before the streams and port are closed, because the PPP layer is still using
    // the serial port.
    try {
      // Cleanup
      if (DEBUG)
        System.out.println("PPPclient:Closing PPP Connection");
      if (pt != null) {
        pt.endPPP();
        pt = null;
      }
      if (serIn != null) {
        serIn.close();
        serIn = null;
      }
      if (serOut != null) {
        serOut.close();
        serOut = null;
      }
      if (ser != null) {
        ser.close();
        ser = null;
      }
      // Lets power switching manage the radio again once the client is gone.
      M2M_IO.setForceRadioPowerOn(false);
      System.out.println("PPPclient:Closed");
      ppp = null;
    } catch (Exception e) {
      System.out.println("PPPclient:" + e.getMessage());
    }
  }

  /**
   * DOWN, TERMINATING and TIMEOUT all finish the PPP instance and set pppDown, which lets run()
   * start a new session.
   */
  public void pppEvent( PPPEvent event ) {
    // Holds getLastError; -1 means no error code, and then only a newline is printed.
    int error;
    // Holds the Dialer.wait result, where 0 means the expected reply arrived. It starts at 0, so
    // without a dial number the code goes straight to ppp.up.
    int ret = 0;
    switch(event.getEventType()) {
      case PPPEvent.STARTING:
        out.println("PPPEvent.STARTING-PPP Client starting on " + serialPort);
        // The whole modem dialogue runs inside this callback, so it blocks for every wait it
        // makes, including up to 60 seconds for CONNECT.
        try {
          if (dialNumber != null) {
            // The dialer talks over the same serial port that is later handed to ppp.up.
            Dialer dialer = new Dialer(ser);                              // Create and share one dialer object
            dialer.send("\r");                // Send a few CR to force any pending serial data out of modem's command buffer

            // >>>>>>>>>>>>>>>>>>>>>>>> Do Initialization commands <<<<<<<<<<<<<<<<<<<<<<<<<
            if (!doneInitialize) {
              // Up to three AT attempts of 2 seconds each, about 6 seconds in all; the loop stops
              // at the first OK.
              int count = 3;
              dialer.send("\r");                // Send a few CR to force any serial data out of modem's command buffer
              dialer.send("\r");
              dialer.send("\r");

              do {
                if (this.DEBUG)
                  out.println("PPPclient:-> AT");
                dialer.send("AT\r");
                ret = dialer.wait("OK", 2000);
                if (this.DEBUG) {
                  out.print("PPPclient:<- ");
                  if (ret == 0)
                    out.println("OK");
                  else
                    out.println("ERROR");
                }
                count--;
              } while ((count > 0) && (ret != 0));

              // With no OK after three tries, the modem is treated as being in data mode. Guard
              // pauses and +++ return it to command mode, then ATH0 hangs up. Either failure
              // returns early with doneInitialize still false, so the next STARTING repeats the
              // setup.
              if (ret != 0) {
                if (this.DEBUG)
                  out.println("PPPclient:PPPEvent.STARTING=Modem not responding");
                if (this.DEBUG)
                  out.println("PPPclient:-> CR");
                dialer.send("\r");
                dialer.pause(1200);       // Guard time around the escape sequence
                dialer.send("\r");
                dialer.pause(1200);       // Guard time around the escape sequence
                if (this.DEBUG)
                  out.println("PPPclient:-> +++");
                dialer.send("+++");
                ret = dialer.wait("OK", 5000);
                if (this.DEBUG) {
                  out.print("PPPclient:<- ");
                  if (ret == 0)
                    out.println("OK");
                  else  {
                    out.println("ERROR");
                    if (this.DEBUG)
                      out.println("PPPclient:Modem not responding");
                  }
                }
                if (ret != 0)
                  return;      // ERROR end it for now
                if (ret == 0) {
                  if (this.DEBUG)
                    out.println("PPPclient:-> ATH0");
                  dialer.send("ATH0\r");
                  ret = dialer.wait("OK", 2000);
                  if (this.DEBUG) {
                    out.print("PPPclient:<- ");
                    if (ret == 0)
                      out.println("OK");
                    else  {
                      out.println("ERROR");
                      if (this.DEBUG)
                        out.println("PPPclient:Modem not responding");
                    }
                  }
                  if (ret != 0)
                    return;      // ERROR end it for now
                }
              } else {
                // The modem answered, so a plain ATH hangs up any call still open. The reply is
                // only logged.
                if (this.DEBUG)
                  out.println("PPPclient:-> ATH");
                dialer.send("ATH\r");
                ret = dialer.wait("OK", 2000);
                if (this.DEBUG) {
                  out.print("PPPclient:<- ");
                  if (ret == 0)
                    out.println("OK");
                  else
                    out.println("ERROR");
                }
              }
              dialer.pause(500);
              if (this.DEBUG)
                out.println("PPPclient:-> ATE0");
              // ATE0 turns off command echo. The results of this and the following setup commands
              // are only logged; a failure does not stop the sequence.
              dialer.send("ATE0\r");
              ret = dialer.wait("OK", 2000);
              if (this.DEBUG) {
                out.print("PPPclient:<- ");
                if (ret == 0)
                  out.println("OK");
                else
                  out.println("ERROR");
              }
              if (this.DEBUG)
                out.println("PPPclient:-> AT+IFC=0,0");
              // AT+IFC=0,0 turns off modem-side flow control in both directions.
              dialer.send("AT+IFC=0,0\r");
              ret = dialer.wait("OK", 2000);
              if (this.DEBUG) {
                out.print("PPPclient:<- ");
                if (ret == 0)
                  out.println("OK");
                else
                  out.println("ERROR");
              }

              // Do anything needed for the additional AT commands
              if (atModemCommands != null) {
                if (this.DEBUG)
                  out.println("PPPclient:-> " + atModemCommands);
                // The -i string is sent as one command line ending in CR, and the client waits up
                // to 5 seconds for OK.
                dialer.send(atModemCommands + "\r");
                ret = dialer.wait("OK", 5000);
                if (this.DEBUG) {
                  out.print("PPPclient:<- ");
                  if (ret == 0)
                    out.println("OK");
                  else
                    out.println("ERROR");
                }
              }

              // With -g, the client defines PDP context 1 for IP with the given APN, activates it,
              // and attaches to GPRS. Activation and attach get 10 seconds each because they take
              // longer than plain commands.
              if (gprsAPN != null) {
                if (this.DEBUG)
                  out.println("PPPclient:-> AT+CGDCONT=1,\"IP\",\"" + gprsAPN + "\",,0,0");
                dialer.send("AT+CGDCONT=1,\"IP\",\"" + gprsAPN + "\",,0,0\r");

                ret = dialer.wait("OK", 5000);
                if (this.DEBUG) {
                  out.print("PPPclient:<- ");
                  if (ret == 0)
                    out.println("OK");
                  else
                    out.println("ERROR");
                }
                if (this.DEBUG)
                  out.println("PPPclient:-> AT+CGACT=1,1");
                dialer.send("AT+CGACT=1,1\r");

                ret = dialer.wait("OK", 10000);
                if (this.DEBUG) {
                  out.print("PPPclient:<- ");
                  if (ret == 0)
                    out.println("OK");
                  else
                    out.println("ERROR");
                }
                if (this.DEBUG)
                  out.println("PPPclient:-> AT+CGATT=1");
                dialer.send("AT+CGATT=1\r");

                ret = dialer.wait("OK", 10000);
                if (this.DEBUG) {
                  out.print("PPPclient:<- ");
                  if (ret == 0)
                    out.println("OK");
                  else
                    out.println("ERROR");
                }
              }
              // Marked done even if some replies were errors; only the early returns above leave
              // setup to be repeated.
              PPPclient.doneInitialize = true;
            }

            // >>>>>>>>>>>>>>>>>>>>>>>> end Initialization commands <<<<<<<<<<<<<<<<<<<<<<<<<

            // Make sure the modem is responding before dialing
            int count = 3;
            // Checked before every dial, not only during setup: three AT attempts of 2 seconds
            // each.
            do {
              if (this.DEBUG)
                out.println("PPPclient:-> AT");
              dialer.send("AT\r");

              ret = dialer.wait("OK", 2000);
              if (this.DEBUG) {
                out.print("PPPclient:<- ");
                if (ret == 0)
                  out.println("OK");
                else
                  out.println("ERROR");
              }
              count--;
            } while ((count > 0) && (ret != 0));

            // Same recovery as in setup, but there is no early return. If it fails, ret stays
            // nonzero and the dial below is skipped.
            if (ret != 0) {
              if (this.DEBUG)
                out.println("PPPclient:PPPEvent.STARTING=Modem not responding");
              if (this.DEBUG)
                out.println("PPPclient:-> CR");
              dialer.send("\r");
              dialer.pause(1200);       // Guard time around the escape sequence
              if (this.DEBUG)
                out.println("PPPclient:-> +++");
              dialer.send("+++");
              ret = dialer.wait("OK", 5000);
              if (this.DEBUG) {
                out.print("PPPclient:<- ");
                if (ret == 0)
                  out.println("OK");
                else
                  out.println("ERROR");
              }
              if (ret == 0) {
                if (this.DEBUG)
                  out.println("PPPclient:-> ATH0");
                dialer.send("ATH0\r");
                ret = dialer.wait("OK", 2000);
                if (this.DEBUG) {
                  out.print("PPPclient:<- ");
                  if (ret == 0)
                    out.println("OK");
                  else
                    out.println("ERROR");
                }
              }
            }

            // No talking of any kind is needed if there isn't a phone number for connect
            if (ret == 0) {
              // Dials with ATD and waits up to 60 seconds for CONNECT. Any other outcome leaves
              // ret nonzero, so PPP is not brought up.
              if (dialNumber != null) {
                if (this.DEBUG)
                  out.println("PPPclient:-> ATDT" + dialNumber);
                dialer.send("ATD" + dialNumber + "\r");

                ret = dialer.wait("CONNECT", 60000);               // Wait for it to connect or ERROR
                if (this.DEBUG) {
                  out.print("PPPclient:<- ");
                  if (ret == 0)
                    out.println("CONNECT");
                  else
                    out.println("ERROR Dialing");
                }
              } else if (windows) {
                // This is for a windows server pretending to be a data modem
                dialer.send("CLIENT");                  // Don't wait for anything
                dialer.send("CLIENT");
                dialer.wait("CLIENTSERVER");            // Wait for it to connect with CLIENTSERVER
              }
            } else {
              out.println("PPPclient:Cannot attempt connect, modem not responding");
            }
          }

          // ret is 0 here either when there is no dial number or after a CONNECT.
          if (ret == 0) {
            if (windowsClient) {
              serOut.write("CLIENT".getBytes());
              serOut.write("CLIENT".getBytes());
              serOut.write("CLIENTSERVER".getBytes());
            }
            if (DEBUG)
              out.println("PPPclient:PPPEvent.STARTING-ppp.up(ser)");
            // Hands the serial port to the PPP layer. isUp() is true only once the state reaches
            // UP.
            ppp.up(ser);
            // State is checked right after up returns. If it is not yet UP, startingPPP stays true
            // and run's own wait keeps watching the link.
            if (isUp()) {
              out.println("PPPclient:PPP is up");
              DNSClient.setDNSTimeout(20000);       // Set DNS resolver time to 20 seconds
              // Strings of three characters or fewer are ignored. A valid value is given to both
              // the resolver client and the Network layer.
              if ((pppDNSPrimary != null) && (pppDNSPrimary.length() > 3)) {
                DNSClient.setPrimaryDNS(pppDNSPrimary);
                Network.setPrimaryDNS(Network.stringToByteIP(pppDNSPrimary));
                System.out.println("PPPclient:IP=" + Network.byteToStringIP(ppp.getLocalIp()) + " DNS=" + DNSClient.getPrimaryDNS());
              } else
                System.out.println("PPPclient:IP=" + Network.byteToStringIP(ppp.getLocalIp()));
              // Clearing this ends main's wait loop.
              startingPPP = false;
            } else {
              out.println("PPPclient:PPP didn't start");
            }
          } else {
            out.println("PPPclient:PPPEvent.STARTING-Modem didn't CONNECT");
          }
          break;
        } catch (Exception e) {
          // An exception ends the STARTING handling through the break below, with startingPPP
          // still true.
          e.printStackTrace();
        }
        break;
      // INTERRUPTED and FAILED only set abort. They neither finish PPP nor set pppDown, so run
      // waits for a later down-type event before restarting.
      case PPPEvent.INTERRUPTED:
        out.println("PPPclient:PPPEvent.INTERRUPTED-PPP interrupted");
        abort = true;
        break;
      case PPPEvent.FAILED:
        out.println("PPPclient:PPPEvent.FAILED-PPP link failed");
        abort = true;
        break;
      case PPPEvent.TERMINATING:
        out.print("PPPclient:PPPEvent.TERMINATING-PPP link terminating.");
        error = event.getLastError();
        if (error != -1)
          out.println(" Error=" + error);
        else
          out.println();
        // pppDown is set last, after finish returns, so run cannot start a new session while the
        // old one is still being torn down.
        abort = true;
        ppp.finish();
        pppDown = true;
        if (DEBUG)
          out.println("PPPclient:PPPEvent.TERMINATING-pppDown");
        break;
      case PPPEvent.CONFIGURING:
        if (DEBUG)
          out.println("PPPclient:PPPEvent.CONFIGURING-PPP configuring");
        break;
      case PPPEvent.AUTHENTICATION:
        if (DEBUG)
          out.println("PPPclient:PPPEvent.AUTHENTICATION-In progress");
        break;
      case PPPEvent.UP:
        if (DEBUG)
          out.println("PPPclient:PPPEvent.UP-PPP link up");
        break;
      case PPPEvent.DOWN:
        out.print("PPPclient:PPPEvent.DOWN-PPP link down.");
        error = event.getLastError();
        if (error != -1)
          out.println(" Error=" + error);
        else
          out.println();
        abort = true;
        ppp.finish();
        pppDown = true;
        if (DEBUG)
          out.println("PPPclient:PPPEvent.DOWN-pppDown");
        break;
      case PPPEvent.ESTABLISHED:
        if (DEBUG)
          out.println("PPPclient:PPPEvent.ESTABLISHED-PPP link established");
        break;
      case PPPEvent.TIMEOUT:
        out.print("PPPclient:PPPEvent.TIMEOUT-PPP timeout.");
        error = event.getLastError();
        if (error != -1)
          out.println(" Error=" + error);
        else
          out.println();
        abort = true;
        ppp.finish();
        pppDown = true;
        if (DEBUG)
          out.println("PPPclient:PPPEvent.TIMEOUT-pppDown");
        break;
      default:
        out.println("PPPclient:Unknown PPP event: " + event.getEventType() + ". Error=" + event.getLastError());
    }
  }

  /**
   * Clears pppDown so run will wait for the next down event, pauses 2 seconds, then opens PPP and
   * runs it on its own thread. It returns without waiting for the link.
   */
  public void startPPP() {
    if (DEBUG)
      out.println("PPPclient:Starting PPP");
    pppDown = false;
    waitHereMs(2000);
    ppp.open();
    if (DEBUG)
      out.println("PPPclient:startPPP()-PPP opened, starting thread");
    // The thread is kept so endPPP can wait for it to die.
    pppThread = new Thread(ppp);
    pppThread.start();
    if (DEBUG)
      out.println("PPPclient:startPPP()-PPP Started");
  }

  /**
   * Needs a non-null ppp; run's catch absorbs the failure when there is none.
   */
  public boolean isUp() {
    return ppp.getState() == PPPEvent.UP;
  }

  /**
   * Diagnostic HTTP GET over a raw socket that prints whatever comes back. Reading stops at end of
   * stream, on abort, on an IOException, or after 25 consecutive empty reads spaced 2 seconds
   * apart (about 50 seconds).
   */
  public void socketTest(String hostname, int port, String path) {
    Connection conn = null;
    Socket my_sock = null;
    InputStream in = null;
    OutputStream out = null;
    // Each read asks only for the space left. Once the buffer is full, each read asks for zero
    // bytes and returns 0, so the loop ends through the empty-read count.
    byte[] buf = new byte[100000];
    int readLen = 0;
    int emptyReads = 0;

    try {
      if (this.DEBUG)
        this.out.println("PPPclient:PPP state=" + ppp.getState() + " MRU=" + ppp.getMRU() + " timeout=" + ppp.getTimeout());
      if (this.DEBUG)
        this.out.println("PPPclient:Trying to fetch: " + hostname + ":" + port + path);
      this.out.println("PPPclient:Our IP=" + Network.byteToStringIP(ppp.getLocalIp()));
      this.out.println("    DNS=" + Network.byteToStringIP(Network.getPrimaryDNS()) + " " + DNSClient.getPrimaryDNS());
      this.out.flush();

      // Returns before DNS lookup if a failure event has already aborted the link.
      if (this.abort)
        return;

      // Get the address from a host name
      if (this.DEBUG)
        this.out.println("PPPclient:Resolving address of " + hostname);
      this.out.flush();

      // An unknown host throws here and ends up in the outer catch as a test failure.
      InetAddress addr = InetAddress.getByName(hostname);

      if (this.DEBUG)
        this.out.println(addr.getHostName() + " " + addr.getHostAddress());

      // get the socket
      if (this.DEBUG)
        this.out.println("PPPclient:Opening socket");
      this.out.flush();
      my_sock = new Socket(addr,port);

      if (this.DEBUG)
        this.out.println("PPPclient:Socket open");
      this.out.flush();
      // A read blocking longer than 60 seconds throws, which the inner catch turns into the end of
      // the loop, keeping the data read so far.
      my_sock.setSoTimeout(60000);        // 60 seconds timeout
      in = my_sock.getInputStream();
      my_sock.setReceiveBufferSize(8192);
      out = my_sock.getOutputStream();
      if (this.DEBUG)
        this.out.println("PPPclient:Socket streams opened");

      this.out.flush();

      // Get the addr of the socket we just opened
      addr = my_sock.getInetAddress();

      if (this.DEBUG)
        this.out.println(addr.getHostName() + " " + addr.getHostAddress());

      // Write some data to the socket
      String get = "GET " + path + " HTTP/1.1\r\n";
      // Request line, then a Host header that includes the port.
      out.write(get.getBytes());
      this.out.print("-->" + get);
      get = "Host: " + hostname + ":" + port + "\r\n";
      out.write(get.getBytes());
      this.out.print("-->" + get);
      get = "User-Agent: Mozilla/4.0\r\n";
      out.write(get.getBytes());
      this.out.print("-->" + get);
      // The blank line ends the headers. Since HTTP/1.1 lets the server keep the connection open,
      // the loop may end by timeout or empty reads rather than end of stream.
      get = "\r\n\r\n";
      out.write(get.getBytes());
      out.flush();

      // Read some data from the socket

      if (this.DEBUG)
        this.out.println("PPPclient:Reading...");
      int read = 0;
      readLen = 0;
      try {
        do {
          // A return of -1 means end of stream and ends the loop.
          read = in.read(buf, readLen, buf.length - readLen);
          if (this.DEBUG)
            this.out.println("PPPclient:Read " + read);
          this.out.flush();
          if (read > 0) {
            readLen += read;
            emptyReads = 0;
          } else if (read ==  0) {
            try {
              emptyReads++;
              this.out.print("T" + emptyReads + " ");
              Thread.sleep(2000);
            } catch (InterruptedException e) {}
          }
        } while (!this.abort && (read >= 0) && (emptyReads < 25));
      } catch (java.io.IOException e) {
        this.out.println(e);
      }
      if (readLen > 0) {
        this.out.println("\nPPPclient:Test Success: \n" + new String(buf, 0, readLen) + "\n---\n" + "\nRead " + readLen + " chars.\n");
      } else {
        this.out.println("PPPclient:No data received");
      }
    } catch(Exception e) {
      this.out.print("PPPclient:Test failure-" + e.toString());
    } finally {
      this.out.println("PPPclient:Disconnecting");
      try {
        if (in != null) {
          in.close();
          in = null;
        }
        if (out != null) {
          out.close();
          out = null;
        }
        if (conn != null) {
          conn.close();
          conn = null;
        }
        if (my_sock != null) {
          my_sock.close();
          my_sock = null;
        }

        // Try to get all threads to end
        Thread.yield();
        // Gives other threads a moment to finish after the socket is closed.
        Thread.sleep(1000);
      } catch (Exception e) {
        this.out.print("Socket Test failure(finally):");
        this.out.println(e.getMessage());
      }
    }
  }  // end socketTest

  /**
   * Asks PPP to finish and waits up to 30 steps of 500 ms (15 seconds) for pppDown, then up to
   * another 15 seconds for the PPP thread to die. Neither timeout throws; cleanup goes ahead
   * either way.
   */
  public void endPPP() {
    if (DEBUG)
      out.println("PPPclient:endPPP()-Starting");

    if (ppp != null) {
      ppp.finish();
      int count = 30;
      while (!pppDown && (count > 0)) {
        Thread.yield();
        waitHereMs(500);
        count--;
      }

      // The listener is removed only after the wait above, so the down event can still reach
      // pppEvent and set pppDown.
      ppp.removeEventListener(this);
      if (pppThread != null) {
        count = 30;
        while (pppThread.isAlive() && (count > 0)) {
          if (DEBUG)
            out.println("PPPclient:endPPP() but PPP thread is still alive");
          Thread.yield();
          waitHereMs(500);
          count--;
        }
      }
      // Setting the shared instance to null makes the next constructor create and configure a
      // fresh PPP.
      ppp = null;
      pppThread = null;
    }
    if (DEBUG)
      out.println("PPPclient:endPPP()-Done");
  }

  /**
   * Fetches the root page of the given host through HttpURLConnection and prints it; every failure
   * is printed rather than thrown.
   */
  public void httpTest(String host) {
    HttpURLConnection conn = null;
    InputStream in = null;

    try {
      try {
        String path = "/";
        if (this.DEBUG)
          this.out.println("PPPclient:Trying to fetch http://" + host + path);

        URL url = new URL("http://" + host + path);

        if (this.DEBUG)
          this.out.println("PPPclient:opening URL connection");

        conn = (HttpURLConnection) url.openConnection();

        if (this.DEBUG)
          this.out.println("PPPclient:connecting");
        conn.connect();

        if (this.DEBUG)
          this.out.println("PPPclient:get input stream");
        in = conn.getInputStream();

        if (this.DEBUG)
          this.out.println("PPPclient:read");
        // The first read blocks until at least one byte arrives. The loop after it prints only
        // bytes already buffered, so output stops as soon as none are waiting.
        this.out.print((char)in.read());
        while (in.available() > 0) {
          this.out.print((char)in.read());
        }
      } catch (Exception e) {
        this.out.print("HTTP Test failure:");
        this.out.println(e.getMessage());
      }
    } finally {
      if (this.DEBUG)
        this.out.println("PPPclient:Disconnecting");
      try {
        if (in != null)
          in.close();
        if (conn != null)
          conn.disconnect();
      } catch (Exception e) {
        this.out.print("HTTP Test failure(finally):");
        this.out.println(e.getMessage());
      }
    }
  }  // end httpTest

  /**
   * Because all shared state is static, a later call to main in the same VM sees the running
   * client: with no -q it prints status, and with -q it stops the client.
   */
  public static void main(String arg[])
  {
    // The start banner prints only when no client is running.
    if (!PPPclient.serverActive)
      System.out.println("PPPclient:Starting PPPclient");

    boolean testFlag = false;
    // Default test target. -t changes the host; port and path stay fixed.
    String testServer = "www.testhost.example";
    int testPort = 80;
    String testPath = "/";
    int c;
    // These are reset on every call to main, and given back to a running client after a status or
    // -q call. Username, password, authentication, MTU, baud rate and port are not reset, so they
    // carry over from earlier calls.
    String runningDialNumber = dialNumber, runningModemCommands = atModemCommands, runningAPN = gprsAPN;
    // Reset on every call, so only a -q given in this call asks for shutdown.
    closeServer = false;
    dialNumber = null;
    atModemCommands = null;
    gprsAPN = null;

    waitForLinkToComplete = false;      // Default to not wait for link up
    useHardwareHandshaking = false;     // Default to not using RTS/CTS hardware handshaking

    try {
      if (arg.length > 0) {
        // Option letters followed by a colon take an argument, as in getopt; '?' prints the help
        // text.
        GetOpt opt = new GetOpt(arg, "ab:cd:g:hi:lm:n:op:qs:t:u:vwxy:?");
        while ((c = opt.getopt()) != -1) {
          try {
            switch(c) {
              case 'a':
                PPPclient.papAuthentication = true;
                System.out.println("-option: Using PAP Authentication");
                break;
              case 'b':
                // A parse failure is caught per option below, so a bad value skips only that
                // option and parsing goes on.
                baudrate = Integer.parseInt(opt.optArgGet());
                System.out.println("-option: baudrate set to " + baudrate);
                break;
              case 'c':
                PPPclient.chapAuthentication = true;
                System.out.println("-option: Using CHAP Authentication");
                break;
              case 'd':
                pppDNSPrimary = opt.optArgGet();
                System.out.println("-option: DNS server set to " + pppDNSPrimary);
                break;
              case 'g':
                // Use GPRS when connecting
                gprsAPN = opt.optArgGet();
                System.out.println("-option: GPRS APN " + gprsAPN);
                break;
              case 'h':
                // Use Hardware handshaking
                PPPclient.useHardwareHandshaking = true;
                System.out.println("-option: Use Hardware handshaking on port");
                break;
              case 'i':
                atModemCommands = opt.optArgGet();
                System.out.println("-option: Additional Modem initialization commands = " + atModemCommands);
                break;
              case 'l':
                // Wait for the link to be established before exiting the main
                PPPclient.waitForLinkToComplete = true;
                System.out.println("-option: Wait for link to connect");
                break;
              case 'm':
                hardwarePort = opt.optArgGet();
                System.out.println("-option: Map to hardware port " + hardwarePort);
                break;
              case 'n':
                dialNumber = opt.optArgGet();
                System.out.println("-option: Dialing " + dialNumber);
                break;
              case 'o':
                // Turn on radio power
                powerOnState = true;
                System.out.println("-option: Turning RadioPwr On");
                break;
              case 'p':
                pppPassword = opt.optArgGet();
                System.out.println("-option: PPP Password set");
                break;
              case 'q':
                // Shut down server
                System.out.println("-option: quit server");
                PPPclient.closeServer = true;
                break;
              case 's':
                // Serial port
                serialPort = opt.optArgGet();
                System.out.println("-option: serial port set to " + serialPort);
                break;
              case 't':
                // Test server name
                testServer = opt.optArgGet();
                System.out.println("-option: Test with server " + testServer);
                testFlag = true;
                break;
              case 'u':
                pppUserName = opt.optArgGet();
                System.out.println("-option: PPP Username set to " + pppUserName);
                break;
              case 'v':
                System.out.println("Version " + VERSION);
                break;
              case 'w':
                // We're connecting to a windows server...
                PPPclient.windowsClient = true;
                System.out.println("-option: Windows server");
                break;
              case 'x':
                PPPclient.DEBUG = true;
                System.out.println("-option: Set debug ON");
                break;
              case 'y':
                // Set MTU size
                PPPclient.pppMTUSize = Integer.parseInt(opt.optArgGet());
                System.out.println("-option: MTU = " + PPPclient.pppMTUSize);
                break;
              case '?':
                System.out.println("Valid options on the command line are:\n" +
                    "\t-a Use PAP authentication\n" +
                    "\t-b baudrate\n" +
                    "\t-c Use CHAP authentication\n" +
                    "\t-d DNS server to use\n" +
                    "\t-g APN_NAME Use GPRS APN for connection\n" +
                    "\t-h Use hardware handshaking\n" +
                    "\t-i ATxx Initialize modem with commands ATxx\n" +
                    "\t-l wait for link to be established\n" +
                    "\t-m hardwarePort Map this serial port to the specified hardware port (e.g. RADIO2, RADIO3, EXT, RS232_2)\n" +
                    "\t-n Dial number NNNNNNNNNN\n" +
                    "\t-o Turns on Radio_PWR\n" +
                    "\t-p password Sets PPP password\n" +
                    "\t-q quit PPP server\n" +
                    "\t-s serialPort one of serial1,serial2 or serial3\n" +
                    "\t-t test server\n" +
                    "\t-u name Sets PPP username\n" +
                    "\t-v Prints version\n" +
                    "\t-w Windows server\n" +
                    "\t-x Enable Debug mode\n" +
                    "\t-y NNN Set MTU to NNN");
                return;
              default:
                // Masking with 0x7f keeps the low seven bits, so the unknown option prints as a
                // plain ASCII character.
                if (c > 0)
                  System.out.println("Unknown option '" + (char) (c & 0x7f) + '\'');
                break;
            } // end switch
          } catch (Exception e) {
            System.err.println("PPPclient:Exception-" + e.toString());
          }
        }
      }  // End of GET Options

      // If already running, report status or shut it down
      if ((pt != null) && PPPclient.serverActive) {
        // Puts back the running client's dial number, commands and APN, so a status or -q call
        // does not wipe them; any -n, -i or -g given in this call is dropped.
        dialNumber = runningDialNumber;
        atModemCommands = runningModemCommands;
        gprsAPN = runningAPN;
        // Check for server close or just display current params
        if (!PPPclient.closeServer) {
          System.out.println("PPPclient:Server active IP=" + Network.byteToStringIP(ppp.getLocalIp()) + " DNS=" + DNSClient.getPrimaryDNS());
          return;
        } else {
          System.out.println("PPPclient:Shutting down PPP Client");
          // run notices this at the top of its next pass. main returns at once without waiting for
          // the ports to close.
          PPPclient.serverActive = false;           // Tells PPP thread to shut down and try to cleanup ppp
          M2M_IO.setForceRadioPowerOn(false);       // Allow Power Switching to turn the radio off if needs be
          return;                                   // Return expecting PPPclient thread to cleanup ports
        }
      }

      // A -q call with no client running only reports that fact.
      if (PPPclient.closeServer) {
        System.out.println("PPPclient:No PPP Client running");
        return;
      }

      // A client told to quit ends its run first, so that two never share the port and PPP
      PPPclient quitting = pt;
      // join blocks until the old thread's run has returned, which can include endPPP's waits of
      // up to 30 seconds.
      if (quitting != null)
        quitting.join();

      // Start up PPP and wait for it to be established
      pt = new PPPclient(); pt.setName("PPPclient");
      // Set after construction but before start, so run's loop runs at least once.
      PPPclient.serverActive = true;
      PPPclient.startingPPP = true;
      pt.start();

      // With -l, or -t for the test fetch, wait up to 60 seconds for connect to complete.
      int count = 60;
      // Example: with -l, this waits in one-second steps for up to 60 seconds, or until STARTING
      // clears startingPPP. Without -l or -t the loop is skipped and main returns while the client
      // thread keeps running.
      while (PPPclient.startingPPP && (waitForLinkToComplete || testFlag) && (count > 0)) {
        waitHereMs(1000);
        count--;
      }
      // The test runs only if the link is up after the wait, and it runs on main's thread, not on
      // the client thread.
      if (testFlag && pt.isUp())
        pt.socketTest(testServer, testPort, testPath);
    } catch (Exception e) {
      System.out.println("PPPclient:Exception in main-" + e.toString());
    }
  }

  /**
   * Sleeps and swallows interruption. Callers rely on their own loop conditions, so an interrupt
   * only shortens one wait.
   */
  static void waitHereMs(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {}
  }
}
