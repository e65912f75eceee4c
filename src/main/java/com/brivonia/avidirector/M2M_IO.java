package com.brivonia.avidirector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import se.imsys.system.Ish;

/** Controls the I/O ports, the LEDs and the radio and RS-232 control lines of the M2M I/O hardware.
 */
public class M2M_IO 
{
	/** Software Revision */
	public static final String REVISION = "$Revision: 19 $";
	
	/** Date the file was last checked in */
	public static final String DATE = "$JustDate:  5/28/07 $";//$NON-NLS-1$
	
	/** Formatted version string */
	public static final String VERSION = "Ver. 1.7.6.0:"+AvidUtil.getVersion(REVISION)+ //$NON-NLS-1$
											"."+AvidUtil.getVersion("$Revision: 12 $")+" "+ //$NON-NLS-1$ //$NON-NLS-2$
			AvidUtil.getKeyWordString(DATE);

	/** LED target for the setLED and flashLED methods, the application (system) LED. */
	public static final int APPLICATION_LED = 1;
	
	/** LED target for the setLED and flashLED methods, same LED as APPLICATION_LED. */
	public static final int SYSTEM_LED = 1;
	
	/** LED target for the setLED and flashLED methods, the radio LED. */
	public static final int RADIO_LED = 2;

	/** LED target for the status LED, setLED and flashLED leave it unchanged. */
	public static final int STATUS_LED = 3;

	/** LED state: off. */
	public static final int LED_OFF = 0;

	/** LED state: red on, green off. */
	public static final int LED_COLOR_RED = 1;

	/** LED state: green on, red off. */
	public static final int LED_COLOR_GREEN = 2;

	/** LED state: red and green on together. */
	public static final int LED_COLOR_ORANGE = 3;

	/** Use this boolean variable to determine if it is a Model 100 device */
	public static boolean MODEL_100_DEVICE = true;

	/** Use this boolean variable to determine if it is a Model 200 device */
	public static boolean MODEL_200_DEVICE = false;

	/**
	 * Radio power state set only by setRadioPwrOn; isRadioPwrOn and getRadioPwrOn both return it.
	 */
	public static boolean radioPowerOnState = false;
	/**
	 * While true, setRadioPwrOn ignores requests to turn power off. The reset line is not
	 * affected.
	 */
	public static boolean forceRadioPowerOn = false;
	public static boolean invertRadioPowerOnSignal = false; // turning this true uses ! for the setting of the on signal to RDD_POWERON
	
	/**
	 * Its value, 2, is one of the two values writePinDig takes on an HVC port to release both
	 * source and sink.
	 */
	public static final int OPEN_PIN = 2;
	
	public static final int  TTL1 = 1;
	public static final PortConfiguration PORT_TTL1 = new PortConfiguration();
	static 
	 {
		PORT_TTL1.allowedConfiguration = PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT
				| PortConfiguration.ANALOG_IN | PortConfiguration.ANALOG_OUT;
		PORT_TTL1.portName = "TTL1"; //$NON-NLS-1$
		PORT_TTL1.pSOCPortPin = new byte[]{0, 2};
	 }
	/**
	 * The _CONFIG names refer to the same object as the PORT_ names, so a mode set through either
	 * shows in both. These objects are static and shared by every M2M_IO instance.
	 */
	public static final PortConfiguration TTL1_CONFIG = PORT_TTL1;

	public static final int  TTL2 = 2;
	public static final PortConfiguration PORT_TTL2 = new PortConfiguration();
	public static final PortConfiguration TTL2_CONFIG = PORT_TTL2;
	static 
	 {
		PORT_TTL2.allowedConfiguration = PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT
				| PortConfiguration.ANALOG_IN | PortConfiguration.ANALOG_OUT;
		PORT_TTL2.portName = "TTL2"; //$NON-NLS-1$
		PORT_TTL2.pSOCPortPin = new byte[]{0, 3};
	 }

	public static final int  TTL3 = 3;
	public static final PortConfiguration PORT_TTL3 = new PortConfiguration();
	public static final PortConfiguration TTL3_CONFIG = PORT_TTL3;
	static 
	 {
		// Only TTL1, TTL2, TTL20 and TTL21 allow ANALOG_OUT; setAnalogOutput throws for every
		// other port.
		PORT_TTL3.allowedConfiguration = PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT
				| PortConfiguration.ANALOG_IN;
		PORT_TTL3.portName = "TTL3"; //$NON-NLS-1$
		PORT_TTL3.pSOCPortPin = new byte[]{0, 0};
	 }

	public static final int  TTL4 = 4;
	public static final PortConfiguration PORT_TTL4 = new PortConfiguration();
	public static final PortConfiguration TTL4_CONFIG = PORT_TTL4;
	static 
	 {
		PORT_TTL4.allowedConfiguration = PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT
				| PortConfiguration.ANALOG_IN;
		PORT_TTL4.portName = "TTL4"; //$NON-NLS-1$
		PORT_TTL4.pSOCPortPin = new byte[]{0, 1};
	 }

	public static final int  TTL5 = 5;
	public static final PortConfiguration PORT_TTL5 = new PortConfiguration();
	public static final PortConfiguration TTL5_CONFIG = PORT_TTL5;
	static 
	 {
		PORT_TTL5.allowedConfiguration = PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT
				| PortConfiguration.ANALOG_IN;
		PORT_TTL5.portName = "TTL5"; //$NON-NLS-1$
		PORT_TTL5.pSOCPortPin = new byte[]{2, 0};
	 }

	public static final int  TTL6 = 6;
	public static final PortConfiguration PORT_TTL6 = new PortConfiguration();
	public static final PortConfiguration TTL6_CONFIG = PORT_TTL6;
	static 
	 {
		PORT_TTL6.allowedConfiguration = PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT
				| PortConfiguration.ANALOG_IN;
		PORT_TTL6.portName = "TTL6"; //$NON-NLS-1$
		PORT_TTL6.pSOCPortPin = new byte[]{2, 1};
	 }

	public static final int  TTL7 = 7;
	public static final PortConfiguration PORT_TTL7 = new PortConfiguration();
	public static final PortConfiguration TTL7_CONFIG = PORT_TTL7;
	static 
	 {
		// MODEL_200_PORT marks TTL7 to TTL18, as reported by isModel200Port.
		PORT_TTL7.allowedConfiguration = PortConfiguration.MODEL_200_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT
				| PortConfiguration.ANALOG_IN;
		PORT_TTL7.portName = "TTL7"; //$NON-NLS-1$
		PORT_TTL7.pSOCPortPin = new byte[]{2, 2};
	 }

	public static final int  TTL8 = 8;
	public static final PortConfiguration PORT_TTL8 = new PortConfiguration();
	public static final PortConfiguration TTL8_CONFIG = PORT_TTL8;
	static 
	 {
		PORT_TTL8.allowedConfiguration = PortConfiguration.MODEL_200_PORT | PortConfiguration.DIGITAL_IN
				| PortConfiguration.DIGITAL_OUT| PortConfiguration.ANALOG_IN ;
		PORT_TTL8.portName = "TTL8"; //$NON-NLS-1$
		PORT_TTL8.pSOCPortPin = new byte[]{2, 3};
	 }

	public static final int  TTL9 = 9;
	public static final PortConfiguration PORT_TTL9 = new PortConfiguration();
	public static final PortConfiguration TTL9_CONFIG = PORT_TTL9;
	static 
	 {
		// From TTL9 on, the TTL ports allow digital modes only, so the analog setters throw for
		// them.
		PORT_TTL9.allowedConfiguration = PortConfiguration.MODEL_200_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT;
		PORT_TTL9.portName = "TTL9"; //$NON-NLS-1$
		PORT_TTL9.pSOCPortPin = new byte[]{4, 0};
	 }

	public static final int TTL10 = 10;
	public static final PortConfiguration PORT_TTL10 = new PortConfiguration();
	public static final PortConfiguration TTL10_CONFIG = PORT_TTL10;
	static 
	 {
		PORT_TTL10.allowedConfiguration = PortConfiguration.MODEL_200_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT;
		PORT_TTL10.portName = "TTL10"; //$NON-NLS-1$
		PORT_TTL10.pSOCPortPin = new byte[]{4, 1};
	 }
	
	public static final int TTL11 = 11;
	public static final PortConfiguration PORT_TTL11 = new PortConfiguration();
	public static final PortConfiguration TTL11_CONFIG = PORT_TTL11;
	static 
	 {
		PORT_TTL11.allowedConfiguration = PortConfiguration.MODEL_200_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT;
		PORT_TTL11.portName = "TTL11"; //$NON-NLS-1$
		PORT_TTL11.pSOCPortPin = new byte[]{6, 0};
	 }

	public static final int TTL12 = 12;
	public static final PortConfiguration PORT_TTL12 = new PortConfiguration();
	public static final PortConfiguration TTL12_CONFIG = PORT_TTL12;
	static 
	 {
		PORT_TTL12.allowedConfiguration = PortConfiguration.MODEL_200_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT;
		PORT_TTL12.portName = "TTL12"; //$NON-NLS-1$
		PORT_TTL12.pSOCPortPin = new byte[]{6, 1};
	 }
	 
	public static final int TTL13 = 13;
	public static final PortConfiguration PORT_TTL13 = new PortConfiguration();
	public static final PortConfiguration TTL13_CONFIG = PORT_TTL13;
	static 
	 {
		PORT_TTL13.allowedConfiguration = PortConfiguration.MODEL_200_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT;
		PORT_TTL13.portName = "TTL13"; //$NON-NLS-1$
		PORT_TTL13.pSOCPortPin = new byte[]{6, 2};
	 }

	public static final int TTL14 = 14;
	public static final PortConfiguration PORT_TTL14 = new PortConfiguration();
	public static final PortConfiguration TTL14_CONFIG = PORT_TTL14;
	static 
	 {
		PORT_TTL14.allowedConfiguration = PortConfiguration.MODEL_200_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT;
		PORT_TTL14.portName = "TTL14"; //$NON-NLS-1$
		PORT_TTL14.pSOCPortPin = new byte[]{6, 3};
	 }

	public static final int TTL15 = 15;
	public static final PortConfiguration PORT_TTL15 = new PortConfiguration();
	public static final PortConfiguration TTL15_CONFIG = PORT_TTL15;
	static 
	 {
		PORT_TTL15.allowedConfiguration = PortConfiguration.MODEL_200_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT;
		PORT_TTL15.portName = "TTL15"; //$NON-NLS-1$
		PORT_TTL15.pSOCPortPin = new byte[]{6, 4};
	 }

	public static final int TTL16 = 16;
	public static final PortConfiguration PORT_TTL16 = new PortConfiguration();
	public static final PortConfiguration TTL16_CONFIG = PORT_TTL16;
	static 
	 {
		PORT_TTL16.allowedConfiguration = PortConfiguration.MODEL_200_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT;
		PORT_TTL16.portName = "TTL16"; //$NON-NLS-1$
		PORT_TTL16.pSOCPortPin = new byte[]{6, 5};
	 }

	public static final int TTL17 = 17;
	public static final PortConfiguration PORT_TTL17 = new PortConfiguration();
	public static final PortConfiguration TTL17_CONFIG = PORT_TTL17;
	static 
	 {
		PORT_TTL17.allowedConfiguration = PortConfiguration.MODEL_200_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT;
		PORT_TTL17.portName = "TTL17"; //$NON-NLS-1$
		PORT_TTL17.pSOCPortPin = new byte[]{6, 6};
	 }
	 
	public static final int TTL18 = 18;
	public static final PortConfiguration PORT_TTL18 = new PortConfiguration();
	public static final PortConfiguration TTL18_CONFIG = PORT_TTL18;
	static 
	 {
		PORT_TTL18.allowedConfiguration = PortConfiguration.MODEL_200_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT;
		PORT_TTL18.portName = "TTL18"; //$NON-NLS-1$
		PORT_TTL18.pSOCPortPin = new byte[]{6, 7};
	 }

	public static final int HVC1 = 65;
	public static final PortConfiguration PORT_HVC1 = new PortConfiguration();
	public static final PortConfiguration HVC1_CONFIG = PORT_HVC1;
	static 
	 {
		PORT_HVC1.allowedConfiguration = PortConfiguration.HVC_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT
				| PortConfiguration.ANALOG_IN;
		PORT_HVC1.portName = "HVC1"; //$NON-NLS-1$
		// HVC1 to HVC4 use the same PSoC pins as Model 200 ports. The sense pins {2,2}, {2,3},
		// {4,0} and {4,1} match TTL7 to TTL10, and the source and sink pins {6,0} to {6,7} match
		// TTL11 to TTL18. Each PortConfiguration keeps its own currentConfiguration, so setting a
		// mode through one name does not update the other.
		PORT_HVC1.pSOCPortPin = new byte[]{2, 2};
		PORT_HVC1.hvcSourcepSOCPortPin = new byte[]{6, 4};
		PORT_HVC1.hvcSinkpSOCPortPin = new byte[]{6, 0};
	 }
	 
	public static final int HVC2 = 66;
	public static final PortConfiguration PORT_HVC2 = new PortConfiguration();
	public static final PortConfiguration HVC2_CONFIG = PORT_HVC2;
	static 
	 {
		PORT_HVC2.allowedConfiguration = PortConfiguration.HVC_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT
				| PortConfiguration.ANALOG_IN;
		PORT_HVC2.portName = "HVC2"; //$NON-NLS-1$
		PORT_HVC2.pSOCPortPin = new byte[]{2, 3};
		PORT_HVC2.hvcSourcepSOCPortPin = new byte[]{6, 5};
		PORT_HVC2.hvcSinkpSOCPortPin = new byte[]{6, 1};
	 }

	public static final int HVC3 = 67;
	public static final PortConfiguration PORT_HVC3 = new PortConfiguration();
	public static final PortConfiguration HVC3_CONFIG = PORT_HVC3;
	static 
	 {
		PORT_HVC3.allowedConfiguration = PortConfiguration.HVC_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT;
		PORT_HVC3.portName = "HVC3"; //$NON-NLS-1$
		PORT_HVC3.pSOCPortPin = new byte[]{4, 0};
		PORT_HVC3.hvcSourcepSOCPortPin = new byte[]{6, 6};
		PORT_HVC3.hvcSinkpSOCPortPin = new byte[]{6, 2};
	 }

	public static final int HVC4 = 68;
	public static final PortConfiguration PORT_HVC4 = new PortConfiguration();
	public static final PortConfiguration HVC4_CONFIG = PORT_HVC4;
	static 
	 {
		PORT_HVC4.allowedConfiguration = PortConfiguration.HVC_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT;
		PORT_HVC4.portName = "HVC4"; //$NON-NLS-1$
		PORT_HVC4.pSOCPortPin = new byte[]{4, 1};
		PORT_HVC4.hvcSourcepSOCPortPin = new byte[]{6, 7};
		PORT_HVC4.hvcSinkpSOCPortPin = new byte[]{6, 3};
	 }

	public static final int SERIAL2RX = 32;
	/** alias ({@value #SERIAL2RX}, RX2) */
	public static final int RX2 = SERIAL2RX;
	/** alias ({@value #SERIAL2RX}, TTL20) */
	public static final int TTL20 = SERIAL2RX;
	public static final PortConfiguration PORT_TTL20 = new PortConfiguration();
	public static final PortConfiguration SERIAL2RX_CONFIG = PORT_TTL20;
	static 
	 {
		PORT_TTL20.allowedConfiguration = PortConfiguration.SERIAL_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT
				| PortConfiguration.ANALOG_IN | PortConfiguration.ANALOG_OUT;
		PORT_TTL20.portName = "TTL20"; //$NON-NLS-1$
		PORT_TTL20.pSOCPortPin = new byte[]{0, 4};
	 }
	
	public static final int SERIAL2TX = 33;
	/** alias ({@value #SERIAL2TX}, TX2) */
	public static final int TX2 = SERIAL2TX;
	/** alias ({@value #SERIAL2TX}, TTL21) */
	public static final int TTL21 = SERIAL2TX;
	public static final PortConfiguration PORT_TTL21 = new PortConfiguration();
	public static final PortConfiguration SERIAL2TX_CONFIG = PORT_TTL21;
	static 
	 {
		PORT_TTL21.allowedConfiguration = PortConfiguration.SERIAL_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT
				| PortConfiguration.ANALOG_IN | PortConfiguration.ANALOG_OUT;
		PORT_TTL21.portName = "TTL21"; //$NON-NLS-1$
		PORT_TTL21.pSOCPortPin = new byte[]{0, 5};
	 }
	
	public static final int SERIAL2CTS = 34;
	/** alias ({@value #SERIAL2CTS}, CTS2) */
	public static final int CTS2 = SERIAL2CTS;
	/** alias ({@value #SERIAL2CTS}, TTL22) */
	public static final int TTL22 = SERIAL2CTS;
	public static final PortConfiguration PORT_TTL22 = new PortConfiguration();
	public static final PortConfiguration SERIAL2CTS_CONFIG = PORT_TTL22;
	static 
	 {
		PORT_TTL22.allowedConfiguration = PortConfiguration.SERIAL_PORT | PortConfiguration.DIGITAL_IN| PortConfiguration.DIGITAL_OUT
				| PortConfiguration.ANALOG_IN;
		PORT_TTL22.portName = "TTL22"; //$NON-NLS-1$
		PORT_TTL22.pSOCPortPin = new byte[]{0, 6};
	 }

	public static final int SERIAL2RTS = 35;
	/** alias ({@value #SERIAL2RTS}, RTS2) */
	public static final int RTS2 = SERIAL2RTS;
	/** alias ({@value #SERIAL2RTS}, TTL23) */
	public static final int TTL23 = SERIAL2RTS;
	public static final PortConfiguration PORT_TTL23 = new PortConfiguration();
	public static final PortConfiguration SERIAL2RTS_CONFIG = PORT_TTL23;
	static 
	 {
		PORT_TTL23.allowedConfiguration = PortConfiguration.SERIAL_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT
				| PortConfiguration.ANALOG_IN;
		PORT_TTL23.portName = "TTL23"; //$NON-NLS-1$
		PORT_TTL23.pSOCPortPin = new byte[]{0, 7};
	 }
		
	public static final int EXT1 = 49;
	public static final PortConfiguration PORT_EXT1 = new PortConfiguration();
	public static final PortConfiguration EXT1_CONFIG = PORT_EXT1;
	static 
	 {
		PORT_EXT1.allowedConfiguration = PortConfiguration.EXT_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT;
		PORT_EXT1.portName = "EXT1"; //$NON-NLS-1$
		PORT_EXT1.pSOCPortPin = new byte[]{4, 2};
	 }

	public static final int EXT2 = 50;
	public static final PortConfiguration PORT_EXT2 = new PortConfiguration();
	public static final PortConfiguration EXT2_CONFIG = PORT_EXT2;
	static 
	 {
		PORT_EXT2.allowedConfiguration = PortConfiguration.EXT_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT;
		PORT_EXT2.portName = "EXT2"; //$NON-NLS-1$
		PORT_EXT2.pSOCPortPin = new byte[]{4, 3};
	 }

	public static final int EXT3 = 51;
	public static final PortConfiguration PORT_EXT3 = new PortConfiguration();
	public static final PortConfiguration EXT3_CONFIG = PORT_EXT3;
	static 
	 {
		PORT_EXT3.allowedConfiguration = PortConfiguration.EXT_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT;
		PORT_EXT3.portName = "EXT3"; //$NON-NLS-1$
		PORT_EXT3.pSOCPortPin = new byte[]{4, 4};
	 }

	public static final int EXT4 = 52;
	public static final PortConfiguration PORT_EXT4 = new PortConfiguration();
	public static final PortConfiguration EXT4_CONFIG = PORT_EXT4;
	static 
	 {
		PORT_EXT4.allowedConfiguration = PortConfiguration.EXT_PORT | PortConfiguration.DIGITAL_IN | PortConfiguration.DIGITAL_OUT;
		PORT_EXT4.portName = "EXT4"; //$NON-NLS-1$
		PORT_EXT4.pSOCPortPin = new byte[]{3, 7};
	 }
	
	/**
	 * PORT_NAMES and PORT_CONFIGURATION are parallel: entry i of one names entry i of the other,
	 * so the two must change together. Alias names point at the same object. "RX2" is index 31 and
	 * "TTL20" index 35, and both give PORT_TTL20.
	 */
	public static final String[] PORT_NAMES = {"TTL1", "TTL2", "TTL3", "TTL4", "TTL5", "TTL6", "TTL7", "TTL8", "TTL9", "TTL10", "TTL11", "TTL12", "TTL13", 
		  "TTL14", "TTL15", "TTL16", "TTL17", "TTL18", "HVC1", "HVC2", "HVC3", "HVC4", "EXT1", "EXT2", "EXT3", "EXT4", 
		  "SERIAL2TX", "SERIAL2RX", "SERIAL2RTS", "SERIAL2CTS", "TX2", "RX2", "RTS2", "CTS2",
		  "TTL21", "TTL20", "TTL23", "TTL22"};

	/** Port configurations in the same order as PORT_NAMES */
	public static final PortConfiguration[] PORT_CONFIGURATION = {PORT_TTL1, PORT_TTL2, PORT_TTL3, PORT_TTL4,
	PORT_TTL5, PORT_TTL6, PORT_TTL7, PORT_TTL8, PORT_TTL9, PORT_TTL10, PORT_TTL11, PORT_TTL12, PORT_TTL13,
	PORT_TTL14, PORT_TTL15, PORT_TTL16, PORT_TTL17, PORT_TTL18, PORT_HVC1, PORT_HVC2, PORT_HVC3, PORT_HVC4,
	PORT_EXT1, PORT_EXT2, PORT_EXT3, PORT_EXT4, PORT_TTL21, PORT_TTL20, PORT_TTL23, PORT_TTL22,
	PORT_TTL21, PORT_TTL20, PORT_TTL23, PORT_TTL22,
	PORT_TTL21, PORT_TTL20, PORT_TTL23, PORT_TTL22 };

	/**
	 * The first 30 entries of PORT_CONFIGURATION are the distinct ports. The 8 after them repeat
	 * the four serial ports under their alias names.
	 */
	public static final int PORT_CONFIGURATION_LENGTH = 30;

	/** Command line test of the radio power, RS-232 power, reset line and LEDs.
	 * @param args	command line options
	 */
	public static void main(String[] args)
	 {
		if (args.length > 0)
		 {
			try
			 {
				M2M_IO m2mIO = new M2M_IO();
				// Options f, h, l, v, z and ? take no argument; p, r and s take one.
				GetOpt cla = new GetOpt(args, "fhlp:r:s:vz?"); //$NON-NLS-1$
				int c;
				while ((c = cla.getopt()) != -1)
				 {
					// Each option has its own catch, so a failing option prints its error and the
					// remaining options still run.
					try
					 {
						String optionarg = null;
						switch (c)
						 {
							case 'f':
								// Only sets the flag; power is not changed until a later -p.
								setForceRadioPowerOn(true);
								System.out.println("-f : Force RDD_POWERON ON"); //$NON-NLS-1$
								break;

							case 'l':
								{
								// LED test: all LEDs orange, then red, then green for 500 ms each,
								// then all off.
								setRadioRedLedOn(true);
								setRadioGreenLedOn(true);
								setSystemRedLedOn(true);
								setSystemGreenLedOn(true);
								setBoardRedLedOn(true);
								setBoardGreenLedOn(true);
								Thread.sleep(500);
								setRadioRedLedOn(true);
								setRadioGreenLedOn(false);
								setSystemRedLedOn(true);
								setSystemGreenLedOn(false);
								setBoardRedLedOn(true);
								setBoardGreenLedOn(false);
								Thread.sleep(500);
								setRadioRedLedOn(false);
								setRadioGreenLedOn(true);
								setSystemRedLedOn(false);
								setSystemGreenLedOn(true);
								setBoardRedLedOn(false);
								setBoardGreenLedOn(true);
								Thread.sleep(500);
								setRadioRedLedOn(false);
								setRadioGreenLedOn(false);
								setSystemRedLedOn(false);
								setSystemGreenLedOn(false);
								setBoardRedLedOn(false);
								setBoardGreenLedOn(false);
								System.out.println("-l : LEDs on and off"); //$NON-NLS-1$
								}
								break;
								
// here is the option for the radio 
							case 'p':
								optionarg = cla.optArgGet();
								// A missing argument or anything other than "off" turns power on.
								// "fon" also sets forceRadioPowerOn after the on pulse, so later
								// off requests are ignored.
								if (optionarg != null && optionarg.equalsIgnoreCase("off"))
								 {
									if (m2mIO.setRadioPwrOn(false) == true)
										System.out.println("-p off: Turning RadioPwr OFF"); //$NON-NLS-1$
									else
										System.out.println("-p off: Turning RadioPwr OFF FAILED"); //$NON-NLS-1$
								 } // off radio
								else
								 {
									if (m2mIO.setRadioPwrOn(true) == true)
									 {
										if (optionarg != null && optionarg.equalsIgnoreCase("fon"))
										 {
											forceRadioPowerOn = true;
											System.out.println("-p fon: Turning RadioPwr ON and Forcing it to remain ON"); //$NON-NLS-1$
										 }
										else
											System.out.println("-p on: Turning RadioPwr ON"); //$NON-NLS-1$
									 }
									else
										System.out.println("-p on: Turning RadioPwr ON FAILED"); //$NON-NLS-1$
									
								 } // on radio
								break;
								
							case 'r':
								optionarg = cla.optArgGet();
								if (optionarg != null && optionarg.equalsIgnoreCase("off"))
								 {
									if (m2mIO.setRS232On(false) == true)
										System.out.println("-r off: Turning RS-232 OFF"); //$NON-NLS-1$
									else
										System.out.println("-r off: Turning RS-232 OFF FAILED"); //$NON-NLS-1$
								 } // off rs232
								else
								 {
									if (m2mIO.setRS232On(true) == true)
										System.out.println("-r on: Turning RS-232 ON"); //$NON-NLS-1$
									else
										System.out.println("-r on: Turning RS-232 ON FAILED"); //$NON-NLS-1$
								 } // on rs232
								break;
								
							case 's':
								optionarg = cla.optArgGet();
								// Any argument turns radio power off. Without one, only the usage
								// text is printed.
								if (optionarg != null)
								 {
									if (m2mIO.setRadioPwrOn(false) == true)
										System.out.println("-s off: Set line off"); //$NON-NLS-1$
									else
										System.out.println("-option: Turning RadioPwr OFF FAILED"); //$NON-NLS-1$
								 }
								else
									System.out.println("-s [line]: Set the line specified on"); //$NON-NLS-1$
								break;

							case 'z':
								// Holds the reset line asserted for 300 ms.
								m2mIO.setRadioResetOn(true);
								Thread.sleep(300);
								m2mIO.setRadioResetOn(false);
								System.out.println("-z : Toggle reset line"); //$NON-NLS-1$
								break;
								
							case 'h':
							case '?':
								System.out.println("Valid options are:"); //$NON-NLS-1$
								System.out.println("[-p on|fon|off set Radio power (fon=force on)][-r on|off RS-232 Power][-l led test][-v version][-z toggle Reset line]"); //$NON-NLS-1$
								// Exits at once, so options after ? are not processed.
								System.exit(0);
								break;

							case 'v':
								System.out.println("-v : M2M_IO "+VERSION);
								break;

							default:
								// Only the low 7 bits of the option are shown as a character.
								if (c > 0)
									System.out.println("Unknown option '"+(char) (c & 0x7f)+"'");
						 } // switch option
					 }
					catch (Exception e) {System.out.println(e.toString()+" on option "+c+" '"+(char)c+'\''); e.printStackTrace(); }
				 } // while args
			 }
			catch (Exception e) {System.out.println(e.toString()); e.printStackTrace();}
		 } // if there are arguments
		else
			System.out.println("Usage: M2M_IO [-p on|off]");

	 } 

	public static PortConfiguration getConfiguration(int pin) throws IllegalHardwareAddressException
	 {
		PortConfiguration pc = null;
		// Accepted pin numbers are 1 to 18 for TTL, 32 to 35 for the serial lines, 49 to 52 for
		// EXT and 65 to 68 for HVC. Aliases such as RX2 and TTL20 equal SERIAL2RX, so they resolve
		// to the same object.
		switch (pin)
		 {
			case TTL1:
				pc = PORT_TTL1;
				break;
				
			case TTL2:
				pc = PORT_TTL2;
				break;
				
			case TTL3:
				pc = PORT_TTL3;
				break;
				
			case TTL4:
				pc = PORT_TTL4;
				break;
				
			case TTL5:
				pc = PORT_TTL5;
				break;
				
			case TTL6:
				pc = PORT_TTL6;
				break;
				
			case TTL7:
				pc = PORT_TTL7;
				break;
				
			case TTL8:
				pc = PORT_TTL8;
				break;
				
			case TTL9:
				pc = PORT_TTL9;
				break;
				
			case TTL10:
				pc = PORT_TTL10;
				break;
				
			case TTL11:
				pc = PORT_TTL11;
				break;
				
			case TTL12:
				pc = PORT_TTL12;
				break;
				
			case TTL13:
				pc = PORT_TTL13;
				break;
				
			case TTL14:
				pc = PORT_TTL14;
				break;
				
			case TTL15:
				pc = PORT_TTL15;
				break;
				
			case TTL16:
				pc = PORT_TTL16;
				break;
				
			case TTL17:
				pc = PORT_TTL17;
				break;
				
			case TTL18:
				pc = PORT_TTL18;
				break;
				
			case HVC1:
				pc = PORT_HVC1;
				break;
			
			case HVC2:
				pc = PORT_HVC2;
				break;
				
			case HVC3:
				pc = PORT_HVC3;
				break;
				
			case HVC4:
				pc = PORT_HVC4;
				break;
				
			case EXT1:
				pc = PORT_EXT1;
				break;
				
			case EXT2:
				pc = PORT_EXT2;
				break;
				
			case EXT3:
				pc = PORT_EXT3;
				break;
				
			case EXT4:
				pc = PORT_EXT4;
				break;
				
			case SERIAL2TX:
				pc = SERIAL2TX_CONFIG;
				break;

			case SERIAL2RX:
				pc = SERIAL2RX_CONFIG;
				break;
				
			case SERIAL2RTS:
				pc = SERIAL2RTS_CONFIG;
				break;
				
			case SERIAL2CTS:
				pc = SERIAL2CTS_CONFIG;
				break;

			default:
				// The method never returns null. An unknown pin reaches callers as this exception,
				// not through their null fallback.
				throw new IllegalHardwareAddressException("Invalid pin value of "+pin);
		 } // switch
		return (pc);
	 } // method

	/**
	 * Returns the PortConfiguration when given the port name string, this is not case sensitive.
	 * @param 	name of Port
	 * @return PortConfiguration or null if an invalid name is provided
	 */
	public static PortConfiguration getPortByName(String name)
	 {
		PortConfiguration pConfig = null;
		// The name is upper-cased before matching, so "rx2" finds index 31 and returns PORT_TTL20.
		// A negative index means no match and gives null. A null name throws NullPointerException
		// from toUpperCase.
		int index = AvidUtil.matchString(name.toUpperCase(), PORT_NAMES);
		if (index >= 0)
			return (PORT_CONFIGURATION[index]);
		return (pConfig);
	 } // method

	/** sets the library to a Model 100 device */
	public static final void setModel100Device()
	 {
		// These setters keep the two model flags opposite; Model 100 is the default.
		MODEL_100_DEVICE = true;
		MODEL_200_DEVICE = false;
	 } // method

	/** sets the library to a Model 200 device */
	public static final void setModel200Device()
	 {
		MODEL_100_DEVICE = false;
		MODEL_200_DEVICE = true;
	 } // method

	/** returns true if the library is configured as a Model 100 device (default) */
	public static final boolean isModel100Device()
	 {
		return (MODEL_100_DEVICE);
	 } // method

	/** returns true if the library is configured as a Model 200 device */
	public static final boolean isModel200Device()
	 {
		return (MODEL_200_DEVICE);
	 } // method

	public static boolean isRadioPwrOn()
	 {
		return (radioPowerOnState);
	 }
	
	public static boolean getRadioPwrOn()
	 {
		return (radioPowerOnState);
	 }
	
	/**
	 * Sets the RadioPowerOn signal on or off
	 * @param 	on state, true turn on, false turn off
	 * @param	force state, true repeats the power on pulse even if the radio is already on
	 * @return	whether set correctly
	 */
	public static boolean setRadioPwrOn(boolean on, boolean force)
	 {
		boolean success = false;
		try
		 {
			// Pin 20/5 is made an output on every call, including calls that then write nothing.
			Hardware_API.setPortPinDigitalOut(20, 5);
			// A power-on pulse is sent when turning on and either force is set or the recorded
			// state is off. Turning on while already recorded as on, without force, writes nothing
			// and still reports success.
			if (force&&on || (on&&!radioPowerOnState) )
			 {
				Hardware_API.setPortPinDigitalOut(20, 4);
				// Pin 20/4 is the line setRadioResetOn drives, and 0 is the level it writes for
				// on. The pin is held at 0 for 500 ms while pin 20/5 is set to the on level, then
				// returned to 1.
				Hardware_API.writePortPin(20, 4, 0);	// this is used to set the value for the on pulse
				if (invertRadioPowerOnSignal)
					Hardware_API.writePortPin(20, 5, 0);
				else
					Hardware_API.writePortPin(20, 5, 1);
				// If this sleep is interrupted, pin 20/4 stays at 0, radioPowerOnState is not
				// updated and false is returned.
				Thread.sleep(500);	
				Hardware_API.writePortPin(20, 4, 1);	// this take away the turn on pulse
				// This records only what this method last did and is never read back from the
				// hardware. It starts false, so the first on request always pulses.
				radioPowerOnState = true;
			 }
			else if (!on && !forceRadioPowerOn)
			 {
				// An off request does nothing while forceRadioPowerOn is set, yet still returns
				// true. invertRadioPowerOnSignal swaps the level written to pin 20/5 in both the
				// on and off paths.
				if (invertRadioPowerOnSignal)
					Hardware_API.writePortPin(20, 5, 1);
				else
					Hardware_API.writePortPin(20, 5, 0);
				radioPowerOnState = false;
			 }
			success = true;
		 }
		catch (IllegalHardwareAddressException e) {}
		catch (InvalidHardwareOperationException e) {}
		catch (InterruptedException ie) {}
		return (success);
	 }

	/**
	 * Sets the RadioPowerOn signal on or off
	 * @param on	true turn on, false turn off
	 * @return	whether set correctly
	 */
	public static boolean setRadioPwrOn(boolean on)
	 {
		return (setRadioPwrOn(on, false));
	 }

	/**
	 * Sets the RadioPowerOn signal on or off
	 * @param on	true turn on, false turn off
	 * @return	whether set correctly
	 */
	public static boolean setRadioOn(boolean on)
	 {
		return (setRadioPwrOn(on, false));
	 }

	/**
	 * Sets the flag to force the RDD_POWERON line to remain ON.  This prevents it from 
	 * ever attempting to be turned off.
	 * @param forceRadioPowerOn	new state, <code>true</code>, forces radio power on.
	 */
	public static void setForceRadioPowerOn(boolean forceRadioPowerOn)
	 {
		M2M_IO.forceRadioPowerOn = forceRadioPowerOn;
	 } // force radio power on

	/**
	 * Sets the for inverting the RDD_POWERON signal line, call to set the signal to on with ! logic
	 * @param invertRadioPowerOnSignal  <code>boolean</code> new state
	 */
	public static void setInvertRadioPowerOnSignal(boolean invertRadioPowerOnSignal)
	 {
		M2M_IO.invertRadioPowerOnSignal = invertRadioPowerOnSignal;
	 } // method

	/**
	 * Sets the RadioReset signal on or off
	 * @param on	true turn on, false turn off
	 * @return	whether set correctly
	 */
	public static boolean setRadioResetOn(boolean on)
	 {
		boolean success = false;
		try
		 {
			// The reset line is active low on pin 20/4: true writes 0. The same pin carries the
			// power-on pulse in setRadioPwrOn.
			Hardware_API.setPortPinDigitalOut(20, 4);
			if (on)
				Hardware_API.writePortPin(20, 4, 0);
			else
				Hardware_API.writePortPin(20, 4, 1);
			success = true;
		 }
		catch (IllegalHardwareAddressException e) {}
		catch (InvalidHardwareOperationException e) {}
		return (success);
	 }
	
	/**
	 * Sets the RadioXmit signal on or off
	 * @param on	true turn on, false turn off
	 * @return	whether set correctly
	 */
	public static boolean setRadioXmitOn(boolean on)
	 {
		boolean success = false;
		try
		 {
			// The transmit line is active high, unlike the LED lines.
			Hardware_API.setPortPinDigitalOut(4, 7);
			if (on)
				Hardware_API.writePortPin(4, 7, 1);
			else
				Hardware_API.writePortPin(4, 7, 0);
			success = true;
		 }
		catch (IllegalHardwareAddressException e) {}
		catch (InvalidHardwareOperationException e) {}
		return (success);
	 }
	
	/**
	 * Sets the RadioAux signal on or off
	 * @param on	true turn on, false turn off
	 * @return	whether set correctly
	 */
	public static boolean setRadioAuxOn(boolean on)
	 {
		boolean success = false;
		try
		 {
			// The aux line is active high, unlike the LED lines.
			Hardware_API.setPortPinDigitalOut(5, 7);
			if (on)
				Hardware_API.writePortPin(5, 7, 1);
			else
				Hardware_API.writePortPin(5, 7, 0);
			success = true;
		 }
		catch (IllegalHardwareAddressException e) {}
		catch (InvalidHardwareOperationException e) {}
		return (success);
	 }
	
	/**
	 * Sets the RS232 line power on or off
	 * @param on	true turn on, false turn off
	 * @return	whether set correctly
	 */
	public boolean setRS232On(boolean on)
	 {
		boolean success = false;
		try
		 {
			// RS-232 power is active high on pin 20/7.
			Hardware_API.setPortPinDigitalOut(20, 7);
			if (on)
				Hardware_API.writePortPin(20, 7, 1);
			else
				Hardware_API.writePortPin(20, 7, 0);
			success = true;
		 }
		catch (IllegalHardwareAddressException e) {}
		catch (InvalidHardwareOperationException e) {}
		return (success);
	 }
	
	/**
	 * Sets the Application Green LED on or off
	 * @param on	true turn on, false turn off
	 * @return	whether set correctly
	 */
	public static boolean setApplicationGreenLedOn(boolean on)
	 {
		boolean success = false;
		try
		 {
			// The LED lines are active low: writing 0 lights the LED and 1 turns it off.
			if (on)
				Hardware_API.writePortPin(20, 1, 0);
			else
				Hardware_API.writePortPin(20, 1, 1);
			success = true;
		 }
		catch (IllegalHardwareAddressException e) {}
		catch (InvalidHardwareOperationException e) {}
		return (success);
	 }
	
	/**
	 * Sets the state of the System green status light
	 * @param on	true turn on, false turn off
	 * @return	whether set correctly
	 */
	public static boolean setSystemGreenLedOn(boolean on)
	 {
		return (setApplicationGreenLedOn(on));
	 } // method
	
	/**
	 * Sets the Application Red LED on or off
	 * @param on	true turn on, false turn off
	 * @return	whether set correctly
	 */
	public static boolean setApplicationRedLedOn(boolean on)
	 {
		boolean success = false;
		try
		 {
			if (on)
				Hardware_API.writePortPin(20, 0, 0);
			else
				Hardware_API.writePortPin(20, 0, 1);
			success = true;
		 }
		catch (IllegalHardwareAddressException e) {}
		catch (InvalidHardwareOperationException e) {}
		return (success);
	 }
	
	/**
	 * Sets the state of the System red status light
	 * @param on	true turn on, false turn off
	 * @return	whether set correctly
	 */
	public static boolean setSystemRedLedOn(boolean on)
	 {
		return (setApplicationRedLedOn(on));
	 } // method
	
	/**
	 * Sets the RadioOn Green LED on or off
	 * @param on	true turn on, false turn off
	 * @return	whether set correctly
	 */
	public static boolean setRadioGreenLedOn(boolean on)
	 {
		boolean success = false;
		try
		 {
			Hardware_API.setPortPinDigitalOut(4, 5);
			if (on)
				Hardware_API.writePortPin(4, 5, 0);
			else
				Hardware_API.writePortPin(4, 5, 1);
			success = true;
		 }
		catch (IllegalHardwareAddressException e) {}
		catch (InvalidHardwareOperationException e) {}
		return (success);
	 }
	
	/**
	 * Sets the RadioOn Red LED on or off
	 * @param on	true turn on, false turn off
	 * @return	whether set correctly
	 */
	public static boolean setRadioRedLedOn(boolean on)
	 {
		boolean success = false;
		try
		 {
			Hardware_API.setPortPinDigitalOut(5, 5);
			if (on)
				Hardware_API.writePortPin(5, 5, 0);
			else
				Hardware_API.writePortPin(5, 5, 1);
			success = true;
		 }
		catch (IllegalHardwareAddressException e) {}
		catch (InvalidHardwareOperationException e) {}
		return (success);
	 }
	
	/**
	 * Sets the Status Green Led on or off
	 * @param on	true turn on, false turn off
	 * @return	whether set correctly
	 */
	public static boolean setBoardGreenLedOn(boolean on)
	 {
		boolean success = false;
		try
		 {
			if (on)
				Hardware_API.writePortPin(20, 6, 0);
			else
				Hardware_API.writePortPin(20, 6, 1);
			success = true;
		 }
		catch (IllegalHardwareAddressException e) {}
		catch (InvalidHardwareOperationException e) {}
		return (success);
	 }
	
	/**
	 * Sets the Status Red Led on or off
	 * @param on	true turn on, false turn off
	 * @return	whether set correctly
	 */
	public static boolean setBoardRedLedOn(boolean on)
	 {
		boolean success = false;
		try
		 {
			if (on)
				Hardware_API.writePortPin(18, 4, 0);
			else
				Hardware_API.writePortPin(18, 4, 1);
			success = true;
		 }
		catch (IllegalHardwareAddressException e) {}
		catch (InvalidHardwareOperationException e) {}
		return (success);
	 }
	
	/**
	 * Turn the colored color specified led on. 
	 * @param	target	which LED target to change the status of, values are SYSTEM_LED or RADIO_LED, others are ignored
	 * @param	state	new state of the LED, values are LED_OFF, LED_COLOR_RED, LED_COLOR_GREEN, LED_COLOR_ORANGE
	 */
	public static void setLED(int target, int state)
	 {
		boolean system = false, radio = false;
		
		// SYSTEM_LED and APPLICATION_LED are both 1. STATUS_LED and any other target leave every
		// LED unchanged, and an unknown state changes nothing either.
		if (target == SYSTEM_LED)
			system = true;
		else if (target == RADIO_LED)
			radio = true;
		
		switch (state)
		 {
			case LED_OFF:
				if (system)
				 {
					// Green is written before red in every state, and the results of the setters
					// are ignored.
					setSystemGreenLedOn(false);
					setSystemRedLedOn(false);
				 }
				else if (radio)
				 {
					setRadioGreenLedOn(false);
					setRadioRedLedOn(false);
				 }
				break;
				
			case LED_COLOR_RED:
				if (system)
				 {
					setSystemGreenLedOn(false);
					setSystemRedLedOn(true);
				 }
				else if (radio)
				 {
					setRadioGreenLedOn(false);
					setRadioRedLedOn(true);
				 }
				break;
				
			case LED_COLOR_GREEN:
				if (system)
				 {
					setSystemGreenLedOn(true);
					setSystemRedLedOn(false);
				 }
				else if (radio)
				 {
					setRadioGreenLedOn(true);
					setRadioRedLedOn(false);
				 }
				break;
				
			case LED_COLOR_ORANGE:
				if (system)
				 {
					setSystemGreenLedOn(true);
					setSystemRedLedOn(true);
				 }
				else if (radio)
				 {
					setRadioGreenLedOn(true);
					setRadioRedLedOn(true);
				 }
				break;
		 }
	 } // setLED method
	
	/** Flash the colored color specified led. 
	 * @param	target	which LED target to flash, values are SYSTEM_LED or RADIO_LED, others are ignored
	 * @param onOffCount	the number of times the LED is turned on and off in each repeat
	 * @param color	value is LED_COLOR_RED, LED_COLOR_GREEN or LED_COLOR_ORANGE, other values stop the flashing
	 * @param onOffTimeMs	the time in ms the LED stays on and off during a flash, before and after each repeat it stays off for 3 times this
	 * @param	repeats	the number of times the group of flashes is repeated
	 */
	public static void flashLED(int target, int onOffCount, int color, int onOffTimeMs, int repeats)
	 {
		boolean system = false, radio = false;
		int r, b;
		
		if (target == SYSTEM_LED)
			system = true;
		else if (target == RADIO_LED)
			radio = true;
		
		// Both colors are cleared first, so flashing starts from off whatever the LED showed.
		if (system)
		 {
			setSystemRedLedOn(false);
			setSystemGreenLedOn(false);
		 }
		else if (radio)
		 {
			setRadioRedLedOn(false);
			setRadioGreenLedOn(false);
		 }

		// first wait for 3 times the onOffTime before first flashing the LEDs
		AvidUtil.waitHereMs(onOffTimeMs*3);
		// Blocks the caller for the whole pattern. With onOffCount 2, onOffTimeMs 100 and repeats
		// 3 it takes 300 + 3 x (2 x 200 + 300) = 2400 ms. A target other than SYSTEM_LED or
		// RADIO_LED still waits the full time without touching any LED.
		for (r = 0; r < repeats; r++)
		 {
				for (b = 0; b < onOffCount; b++)
				 {
					switch (color)
					 {
						case LED_COLOR_RED:
							if (system)
								setSystemRedLedOn(true);
							else if (radio)
								setRadioRedLedOn(true);
							break;
							
						case LED_COLOR_GREEN:
							if (system)
								setSystemGreenLedOn(true);
							else if (radio)
								setRadioGreenLedOn(true);
							break;
							
						case LED_COLOR_ORANGE:
							if (system)
								 {
								setSystemRedLedOn(true);
								setSystemGreenLedOn(true);
								 }
							else if (radio)
								 {
								setRadioRedLedOn(true);
								setRadioGreenLedOn(true);
								 }
							break;
					
						default:
							// An unknown color returns at the first flash, after the initial wait,
							// with the LED left off.
							return;
					 }
					AvidUtil.waitHereMs(onOffTimeMs);
					if (system)
					 {
						setSystemRedLedOn(false);
						setSystemGreenLedOn(false);
					 }
					else if (radio)
					 {
						setRadioRedLedOn(false);
						setRadioGreenLedOn(false);
					 }
					AvidUtil.waitHereMs(onOffTimeMs);
				 } // for on 
			// now leave it off for a long time
			AvidUtil.waitHereMs(onOffTimeMs*3);
		 }
	 }

	/** Programs the PSoC from the given file and then reboots the device.
	 * The result is shown on the system status light: green blinks on success, otherwise the
	 * error code is blinked three times on the red LED (at most 10 blinks).
	 * @param filename	the full path to the psoc software to use for programming
	 * @param requireInputFile	<code>true</code> asks on System.in for YES before programming
	 * @return -11 if the file was not found, -12 on any other exception, 0 if the file cannot be opened
	 * 			or programming was not confirmed
	 * @throws Exception
	 * @see Hardware_API#programPSOC(byte[])
	 */
	public static int programPSoC(String filename, boolean requireInputFile) throws Exception
	 {
		File file = null;
		FileInputStream fis = null;
		byte [] fileData = null;
		int sizeRead = -1;
		// Floor for negative error codes, which limits a blink group to 10 blinks.
		final int ERROR_CODE_MAX = -10;
		String command = "";
		int majorError = 0;
		
		try
		 {
			file = new File(filename);
			if (file != null && file.isFile() && file.canRead())
			 {
				// file.length() is cast to int and used as the buffer size. The whole buffer is
				// passed to programPSOC; sizeRead appears only in the message.
				int length = (int) file.length();
				System.out.println("Loading PSoC file "+filename+" "+length+" bytes ");
				fis = new FileInputStream(file);
				if (fis != null)
				 {
					fileData = new byte[length];
					sizeRead = fis.read(fileData);
					fis.close();
					System.out.println("\nDO NOT INTERRUPT programming the device or it may corrupt the PSoC Flash and");
					System.out.println("require sending your unit back to the factory for reprogramming.");
					System.out.println("\nDuring programming the SYSTEM STATUS light will indicate the progress.");
					System.out.println("It will rapidly blink RED during Flash programming and rapidly blink GREEN when");
					System.out.println("verifying the programming.  When done, if successful it will blink GREEN twice or ");
					System.out.println("if unsuccessful it blinks the error code using the RED LED three times.\nIt will then reboot your device.");
					System.out.println("\nSome Error Codes are:");
					System.out.println(" 1 RED blink means the Programming file did not verify correctly.");
					System.out.println(" 2 RED blinks means the file had a checksum error in it.");
					System.out.println("If the RED LED blinks 6 or more times, your PSoC processor is non functional and you will");
					System.out.println("have to contact Example Devices for assistance or return the device.");
					if (requireInputFile)
					 {
						System.out.print("\nAre you sure you want to reprogram the PSoC using file "+filename+"? Answer YES to begin.\n> ");
						command = AvidUtil.readLine(System.in);
						System.out.println("You entered : "+command);
					 }
					// The answer must be exactly YES, matched case-sensitively. Any other answer
					// skips programming and leaves the return value at 0.
					if (!requireInputFile||command.equals("YES"))
					 {
						System.out.println("Programming PSoC using file "+filename+" with "+sizeRead+" bytes "+AvidUtil.getDateTimeString(file.lastModified())+
							".\nYou will not see any other message until the device reboots.");
						AvidUtil.waitHereMs(500);
						majorError = Hardware_API.programPSOC(fileData);
						// Both system LEDs are cleared and held off for 2 s before the result is
						// shown.
						setSystemGreenLedOn(false);
						setSystemRedLedOn(false);
						AvidUtil.waitHere(2);
						// Any result of 0 or more from programPSOC counts as success. It is stored
						// as 1 and shown as green on, off, on in 2 s steps.
						if (majorError >= 0)
						 {
							majorError = 1; // success
							setSystemGreenLedOn(true);
							AvidUtil.waitHere(2);
							setSystemGreenLedOn(false);
							AvidUtil.waitHere(2);
							setSystemGreenLedOn(true);
						 }
						else
						 {
							// Codes below -10 are raised to -10, so one group is at most 10
							// blinks.
							if (majorError < ERROR_CODE_MAX)
								majorError = ERROR_CODE_MAX;	// update to the max safe number of groups of blinks
							// Error code -3 gives 3 red blinks of 1 s on and 1 s off, then a 3 s
							// pause, and the group is shown three times.
							for (int er=0; er<3; er++)
							 {
								for (int b=majorError; b<0; b++)
								 {
									setSystemRedLedOn(true);
									AvidUtil.waitHere(1);
									setSystemRedLedOn(false);
									AvidUtil.waitHere(1);
								 }
								AvidUtil.waitHere(3);
							 }
						 }
						// Reached after both success and failure, once programming has been
						// confirmed.
						Ish.reboot(2000);
					 }
					else
						System.out.println("Terminating programming");
				 }
				else
					System.out.println("Cannot get input stream");
			 }
			else
			 {
				// A missing or unreadable file is reported here and returns 0, not -11.
				System.out.println("Cannot open file "+filename);
			 }
		 }
		catch (FileNotFoundException e)
		 {
			System.out.println("File Not Found exception "+e.getMessage());
			// -11 and -12 are the only negative returns. A null filename reaches the
			// NullPointerException branch because the File constructor rejects null.
			majorError = -11;
		 }
		catch (NullPointerException e1)
		 {
			System.out.println("NullPointerException "+e1.getMessage());
			majorError = -12;
		 }
		catch (Exception e2)
		 {
			System.out.println("Exception "+e2);
			majorError = -12;
		 }
		
		fis = null;
		file = null;
		return (majorError);
	 } // programPSoC method

	public boolean setDigitalInput(int pin) throws InvalidHardwareOperationException, IllegalHardwareAddressException
	 {
		PortConfiguration pc = getConfiguration(pin);
		if (pc != null)
			return (setDigitalInput(pc));
		return (false);
	 } // method

	public boolean setDigitalInput(PortConfiguration pc) throws InvalidHardwareOperationException, IllegalHardwareAddressException
	 {
		boolean results = false;
		
		if ((pc.allowedConfiguration&PortConfiguration.DIGITAL_IN) > 0)
		 {
			if ((pc.allowedConfiguration&PortConfiguration.HVC_PORT) > 0)
			 {
				// Both HVC drivers go to 0 before the sense pin becomes an input, so the port is
				// not driven while it is read. These write results are not checked.
				Hardware_API.writePortPin(pc.hvcSourcepSOCPortPin[0], pc.hvcSourcepSOCPortPin[1], 0);
				Hardware_API.writePortPin(pc.hvcSinkpSOCPortPin[0], pc.hvcSinkpSOCPortPin[1], 0);
			 }
			results = Hardware_API.setPortPinDigitalIn(pc.pSOCPortPin[0], pc.pSOCPortPin[1]);
			// Masking with 0xfff0 drops the four mode bits (1, 2, 4, 8) before the new one is
			// added, so a port holds exactly one mode. From DIGITAL_OUT this gives (2 & 0xfff0) |
			// 1 = 1.
			if (results == true)
				pc.currentConfiguration = (pc.currentConfiguration&0xfff0)|PortConfiguration.DIGITAL_IN;
			else
				throw new InvalidHardwareOperationException("Error setting to digital input");
		 }
		else
			throw new InvalidHardwareOperationException("Port cannot be set to digital input");
		
		return (results);
	 } // method

	public boolean isDigitalInput(PortConfiguration pc) throws InvalidHardwareOperationException
	 {
		// A port that cannot be a digital input gives false here rather than an exception.
		if ((pc.allowedConfiguration&PortConfiguration.DIGITAL_IN) > 0)
			return (pc.currentConfiguration&PortConfiguration.DIGITAL_IN) > 0;
		return (false);
	 } // method
	
	/**
	 * Sets to digital out.
	 * @param pin
	 * @return	true if successful else an exception is thrown if unable to set
	 * @throws InvalidHardwareOperationException	if the hardware cannot be set as specified
	 * @throws IllegalHardwareAddressException 	if the pin requested is not valid
	 */
	public boolean setDigitalOutput(int pin) throws InvalidHardwareOperationException, IllegalHardwareAddressException
	 {
		PortConfiguration pc = getConfiguration(pin);
		if (pc != null)
			return (setDigitalOutput(pc));
		return (false);
	 } // method
	
	/**
	 * Sets to digital out.
	 * @param pc
	 * @return	true if successful else an exception is thrown if unable to set
	 * @throws InvalidHardwareOperationException	if the hardware cannot be set as specified
	 * @throws IllegalHardwareAddressException 	if the pin requested is not valid
	 */
	public boolean setDigitalOutput(PortConfiguration pc) throws InvalidHardwareOperationException, IllegalHardwareAddressException
	 {
		boolean results = false;
		
		if ((pc.allowedConfiguration&PortConfiguration.DIGITAL_OUT) > 0)
		 {
		if ((pc.allowedConfiguration&PortConfiguration.HVC_PORT) > 0)
		 {
			// For an HVC port only the source and sink are made outputs; the sense pin keeps its
			// direction. The sink is set only if the source succeeded. Any failure throws, so this
			// method returns only true.
			results = Hardware_API.setPortPinDigitalOut(pc.hvcSourcepSOCPortPin[0], pc.hvcSourcepSOCPortPin[1]);
			if (results == true)
				results = Hardware_API.setPortPinDigitalOut(pc.hvcSinkpSOCPortPin[0], pc.hvcSinkpSOCPortPin[1]);
		 }
		else
			results = Hardware_API.setPortPinDigitalOut(pc.pSOCPortPin[0], pc.pSOCPortPin[1]);
		if (results == true)
			pc.currentConfiguration = (pc.currentConfiguration&0xfff0)|PortConfiguration.DIGITAL_OUT;
		else
			throw new InvalidHardwareOperationException("Error setting to digital output");
		 }
		else
			throw new InvalidHardwareOperationException("Port cannot be set to digital output");
		return (results);
	 } // method
	
	public boolean isDigitalOutput(PortConfiguration pc) throws InvalidHardwareOperationException
	 {
		if ((pc.allowedConfiguration&PortConfiguration.DIGITAL_OUT) > 0)
			return ((pc.currentConfiguration&PortConfiguration.DIGITAL_OUT) > 1);
		return (false);
	 } // method

	/**
	 * Reads the pin and returns the value.  Returns -1 IF AN ERROR OCCURRED, ELSE 1 or 0.
	 * Sets the pin for Digital Input if needed.
	 * @param pc
	 * @return -1 if an error occurred else 0 or 1 for the pin value
	 * @throws IllegalHardwareAddressException
	 * @throws InvalidHardwareOperationException
	 */
	public int readPinDig(PortConfiguration pc) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		// A port not already marked as digital input is switched to input before the read, even if
		// it was an output. For an HVC port this releases both drivers.
		if ((pc.currentConfiguration&PortConfiguration.DIGITAL_IN) == 0)
			setDigitalInput(pc);
		int value = Hardware_API.readPortPin(pc.pSOCPortPin[0], pc.pSOCPortPin[1]);
		return (value);
	 } // method
	
	/**
	 * Reads the pin and returns the value.  Returns -1 IF AN ERROR OCCURRED, ELSE 1 or 0.
	 * Sets the pin for Digital Input if needed.
	 * @param pin
	 * @return -1 if an error occurred else 0 or 1 for the pin value
	 * @throws IllegalHardwareAddressException
	 * @throws InvalidHardwareOperationException
	 */
	public int readPinDig(int pin) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		PortConfiguration pc = getConfiguration(pin);
		if (pc != null)
			return (readPinDig(pc));
		return (-1);
	 } // method
	
	/**
	 * readPinDig(pc), result != 0 
	 * @param pc
	 * @return boolean state of the pin, true means its value is not 0
	 * @throws IllegalHardwareAddressException
	 * @throws InvalidHardwareOperationException
	 */
	public boolean readPinDigBoolean(PortConfiguration pc) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		return (readPinDig(pc) != 0);
	 } // method
	
	/**
	 * readPinDig(int pin), result != 0 
	 * @param pin
	 * @return boolean state of the pin, true means its value is not 0
	 * @throws IllegalHardwareAddressException
	 * @throws InvalidHardwareOperationException
	 */
	public boolean readPinDigBoolean(int pin) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		PortConfiguration pc = getConfiguration(pin);
		if (pc != null)
			return (readPinDigBoolean(pc));
		return (false);
	 } // method
	
	/**
	 * Sets the values of the pin, this includes those that are HVC_PORTs
	 * @param pc	PortConfiguration for the pin to be set
	 * @param value	value written to the pin; for HVC_PORTs 0 drives the sink, 1 drives the source,
	 * 				-1 and 2 release both, other values throw an exception
	 * @return true if the action succeeded
	 * @throws IllegalHardwareAddressException
	 * @throws InvalidHardwareOperationException
	 */
	public boolean writePinDig(PortConfiguration pc, int value) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		boolean returnValue = false;
		
		// Only the recorded mode bits are tested, not the hardware. The first write to a port in
		// another mode switches it to digital output, which for an HVC port makes only the source
		// and sink outputs.
		if ((pc.currentConfiguration&PortConfiguration.DIGITAL_OUT) == 0)
			setDigitalOutput(pc);
		if ((pc.allowedConfiguration&PortConfiguration.HVC_PORT) > 0)
		 {
			// An HVC port has separate source and sink drivers. The driver being turned off is
			// always written before the other is driven to 1, so both are never at 1 together. -1
			// and 2 release both.
			switch (value)
			 {
				case -1:
				case 2:
					Hardware_API.writePortPin(pc.hvcSourcepSOCPortPin[0], pc.hvcSourcepSOCPortPin[1], 0);
					// For the release case, success means the sink write returned 0. For 0 and 1
					// it means the last write returned 1. The result of the first write is not
					// checked.
					int results = Hardware_API.writePortPin(pc.hvcSinkpSOCPortPin[0], pc.hvcSinkpSOCPortPin[1], 0);
					if (results == 0)
						returnValue = true;
				break;
					
				case 0:
					Hardware_API.writePortPin(pc.hvcSourcepSOCPortPin[0], pc.hvcSourcepSOCPortPin[1], 0);
					results = Hardware_API.writePortPin(pc.hvcSinkpSOCPortPin[0], pc.hvcSinkpSOCPortPin[1], 1);
					if (results == 1)
						returnValue = true;
				break;
					
				case 1:
					Hardware_API.writePortPin(pc.hvcSinkpSOCPortPin[0], pc.hvcSinkpSOCPortPin[1], 0);
					results = Hardware_API.writePortPin(pc.hvcSourcepSOCPortPin[0], pc.hvcSourcepSOCPortPin[1], 1);
					if (results == 1)
						returnValue = true;
				break;
					
				default:
					throw new InvalidHardwareOperationException("Invalid value of "+value);
			 }
		 }
		else
		 {
			// On a plain port any value is passed through, and success means writePortPin returned
			// exactly that value.
			int results = Hardware_API.writePortPin(pc.pSOCPortPin[0], pc.pSOCPortPin[1], value);
			if (results == value)
				returnValue = true;
		 }
		return (returnValue);
	 } // method
	
	/**
	 * Sets the values of the pin, this includes those that are HVC_PORTs
	 * @param pin	value of the pin to set the value of.
	 * @param value	value written to the pin, see writePinDig(PortConfiguration, int)
	 * @return true if the action succeeded
	 * @throws IllegalHardwareAddressException
	 * @throws InvalidHardwareOperationException
	 */
	public boolean writePinDig(int pin, int value) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		boolean returnValue = false;
		
		PortConfiguration pc = getConfiguration(pin);
		if (pc != null)
			return (writePinDig(pc, value));
		return (returnValue);
	 } // method

	/**
	 * Sets the values of the pin, this includes those that are HVC_PORTs
	 * @param pc	PortConfiguration for the pin to be set
	 * @param onState	state of pin, true means that it is on
	 * @return true if the action succeeded
	 * @throws IllegalHardwareAddressException
	 * @throws InvalidHardwareOperationException
	 */
	public boolean writePinDig(PortConfiguration pc, boolean onState) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		return (writePinDig(pc, onState?1:0));
	 } // method
	
	/**
	 * Sets the values of the pin, this includes those that are HVC_PORTs
	 * @param pin	value of the pin to set the value of.
	 * @param onState	state of pin, true means that it is on
	 * @return true if the action succeeded
	 * @throws IllegalHardwareAddressException
	 * @throws InvalidHardwareOperationException
	 */
	public boolean writePinDig(int pin, boolean onState) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		return (writePinDig(pin, onState?1:0));
	 } // method

	/**
	 * Sets the pin to a high value of 1
	 * @param pc
	 * @return true if successful
	 * @throws IllegalHardwareAddressException
	 * @throws InvalidHardwareOperationException if unable to set the pin 
	 */
	public boolean setPin(PortConfiguration pc) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		return (writePinDig(pc, 1));
	 }
	
	/**
	 * Sets the pin to a high value of 1
	 * @param pin
	 * @return true if successful
	 * @throws IllegalHardwareAddressException
	 * @throws InvalidHardwareOperationException if unable to set the pin 
	 */
	public boolean setPin(int pin) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		boolean results = false;
		PortConfiguration pc = getConfiguration(pin);
		if (pc != null)
			return (writePinDig(pc, 1));
		return (results);
	 } // method

	/**
	 * Sets the pin to a value of 0
	 * @param pc
	 * @return true if successful
	 * @throws IllegalHardwareAddressException
	 * @throws InvalidHardwareOperationException if unable to set the pin 
	 */
	public boolean clearPin(PortConfiguration pc) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		return (writePinDig(pc, 0));
	 }
	
	/**
	 * Sets the pin to a value of 0
	 * @param pin
	 * @return true if successful
	 * @throws IllegalHardwareAddressException
	 * @throws InvalidHardwareOperationException if unable to set the pin 
	 */
	public boolean clearPin(int pin) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		boolean results = false;
		PortConfiguration pc = getConfiguration(pin);
		if (pc != null)
			return (writePinDig(pc, 0));
		return (results);
	 } // method

	/**
	 * Toggles the state of the pin, setting it to digital output if needed
	 * @param pc
	 * @return the new state of the pin, false if the value is off (0)
	 * @throws IllegalHardwareAddressException
	 * @throws InvalidHardwareOperationException if unable to set the pin 
	 */
	public boolean togglePin(PortConfiguration pc) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		// The read and the XOR both use pSOCPortPin. An HVC port is on while its source drives,
		// so it is toggled through its source and sink instead.
		if ((pc.currentConfiguration&PortConfiguration.DIGITAL_OUT) == 0)
			setDigitalOutput(pc);
		if ((pc.allowedConfiguration&PortConfiguration.HVC_PORT) > 0)
		 {
			boolean on = Hardware_API.readPortPin(pc.hvcSourcepSOCPortPin[0], pc.hvcSourcepSOCPortPin[1]) == 0;
			writePinDig(pc, on);
			return (on);
		 }
		int value = Hardware_API.readPortPin(pc.pSOCPortPin[0], pc.pSOCPortPin[1]);
		value =  Hardware_API.writePortPinXOR(pc.pSOCPortPin[0], pc.pSOCPortPin[1], (value==0)?1:1);
		return (value != 0);
	 }
	
	/**
	 * Toggles the state of the pin, setting it to digital output if needed
	 * @param pin
	 * @return the new state of the pin, false if the value is off (0)
	 * @throws IllegalHardwareAddressException
	 * @throws InvalidHardwareOperationException if unable to set the pin 
	 */
	public boolean togglePin(int pin) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		PortConfiguration pc = getConfiguration(pin);
		if (pc != null)
			return (togglePin(pc));
		return (false);
	 }
	
	// Analog methods
	public boolean setAnalogInput(int pin) throws InvalidHardwareOperationException, IllegalHardwareAddressException
	 {
		return (setAnalogInput(getConfiguration(pin)));
	 }

	public boolean setAnalogInput(PortConfiguration pc) throws InvalidHardwareOperationException, IllegalHardwareAddressException
	 {
		boolean results = false;
		
		if ((pc.allowedConfiguration&PortConfiguration.ANALOG_IN) > 0)
		 {
			if ((pc.allowedConfiguration&PortConfiguration.HVC_PORT) > 0)
			 {
				Hardware_API.writePortPin(pc.hvcSourcepSOCPortPin[0], pc.hvcSourcepSOCPortPin[1], 0);
				Hardware_API.writePortPin(pc.hvcSinkpSOCPortPin[0], pc.hvcSinkpSOCPortPin[1], 0);
			 }
			results = Hardware_API.setPortPinAnalogIn(pc.pSOCPortPin[0], pc.pSOCPortPin[1]);
			if (results == true)
				pc.currentConfiguration = (pc.currentConfiguration&0xfff0)|PortConfiguration.ANALOG_IN;
			else
				throw new InvalidHardwareOperationException("Error setting to Analog Input");
		 }
		else
			throw new InvalidHardwareOperationException("Port cannot be set to Analog input");
		return (results);
	 }

	public boolean isAnalogInput(PortConfiguration pc) throws InvalidHardwareOperationException
	 {
		if ((pc.allowedConfiguration&PortConfiguration.ANALOG_IN) > 0)
			return ((pc.currentConfiguration&PortConfiguration.ANALOG_IN) > 1);
		return (false);
	 }

	public boolean setAnalogOutput(int pin) throws InvalidHardwareOperationException, IllegalHardwareAddressException
	 {
		return (setAnalogOutput(getConfiguration(pin)));
	 }

	public boolean setAnalogOutput(PortConfiguration pc) throws InvalidHardwareOperationException, IllegalHardwareAddressException
	 {
		boolean results = false;
		
		if ((pc.allowedConfiguration&PortConfiguration.ANALOG_OUT) > 0)
		{
			if ((pc.allowedConfiguration&PortConfiguration.HVC_PORT) > 0)
			 {
				Hardware_API.writePortPin(pc.hvcSourcepSOCPortPin[0], pc.hvcSourcepSOCPortPin[1], 0);
				Hardware_API.writePortPin(pc.hvcSinkpSOCPortPin[0], pc.hvcSinkpSOCPortPin[1], 0);
			 }
			results = Hardware_API.setPortPinAnalogOut(pc.pSOCPortPin[0], pc.pSOCPortPin[1]);
			if (results == true)
				pc.currentConfiguration = (pc.currentConfiguration&0xfff0)|PortConfiguration.ANALOG_OUT;
			else
				throw new InvalidHardwareOperationException("Error setting to analog output");
		}
		else
			throw new InvalidHardwareOperationException("Port cannot be set to analog output");
		return (results);
	 }

	public boolean isAnalogOutput(PortConfiguration pc) throws InvalidHardwareOperationException
	 {
		if ((pc.allowedConfiguration&PortConfiguration.ANALOG_OUT) > 0)
			return ((pc.currentConfiguration&PortConfiguration.ANALOG_OUT) > 1);
		return (false);
	 }

	/**
	 * Read the value of the Analog pin, retrying up to 10 times and applying a range correction.
	 * @param pc	configuration of the pin to read
	 * @return	corrected reading, -1 means no reading was available
	 * @throws IllegalHardwareAddressException
	 * @throws InvalidHardwareOperationException	if the analog reading cannot be started
	 */
	public int readPinAnalog(PortConfiguration pc) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		boolean success = true;
		int value = -1;	// set to the default error return value of -1;
	
		// A pin not marked as analog input is switched here. For an HVC port that also drives its
		// source and sink to 0.
		if ((pc.currentConfiguration&PortConfiguration.ANALOG_IN) == 0)
			setAnalogInput(pc);
		// A failed start throws rather than returning -1, so -1 from this method only means the
		// polls ran out.
		success = Hardware_API.startAnalogReadPortPin(pc.pSOCPortPin[0], pc.pSOCPortPin[1]);
		if (success == true)
		 {
			// Up to 10 polls 10 ms apart, so a reading can take about 100 ms. A -1 from
			// getAnalogReading means no value yet. If all 10 polls give -1, -1 is returned. The
			// first other value is corrected once and ends the loop.
			for (int retry=0; retry<10; retry++)
			 {
				AvidUtil.waitHereMs(10);
				value = Hardware_API.getAnalogReading();
				if (value == -1)
					continue;
				
				// correction of the raw reading per range of 256 counts, centered at 127
				switch ((value+127)/256)
				 {
					// The bucket is (value+127)/256, the reading rounded to the nearest multiple
					// of 256, and each bucket adds its own fixed offset. Raw 0 to 128 is bucket 0
					// and is returned as read. Raw 1000 gives (1000+127)/256 = 4 and returns
					// 1000-301 = 699. Raw 300 is bucket 1 and returns 263. A reading of 4225 or
					// more falls past case 16 and is returned uncorrected.
					case 0:
						break;
				     case 1:
				    	value += -37;
				    	if (value < 0)
				    		value = 0;
				    	break;
				    case 2:
				    	value += -135;
				    	break;
				    case 3:
				    	value += -228;
				    	break;
				    case 4:
				    	value += -301;
				    	break;
				    case 5:
				    	value += -304;
				    	break;
				    case 6:
				    	value += -181;
				    	break;
				    case 7:
				    	value += 6;
				    	break;
				    case 8:
				    	value += 94;
				    	break;
				    case 9:
				    	value += 128;
				    	break;
				    case 10:
				    	value += 184;
				    	break;
				    case 11:
				    	value += 289;
				    	break;
				    case 12:
				    	value += 396;
				    	break;
				    case 13:
				    	value += 362;
				    	break;
				    case 14:
				    	value += 285;
				    	break;
				    case 15:
				    	value += 185;
				    	break;
				    case 16:
				    	value += 70;
				    	break;
				 }
				
				break;
			 } // for
		 } // if success
		else
			throw new InvalidHardwareOperationException("Error starting Analog reading");
		return (value);
	 }
	
	/**
	 * Read the value of the Analog pin.
	 * @param pin
	 * @return corrected reading, -1 means no reading was available
	 * @throws IllegalHardwareAddressException
	 * @throws InvalidHardwareOperationException	if the analog reading cannot be started
	 */
	public int readPinAnalog(int pin) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		int value = -1;
		PortConfiguration pc = getConfiguration(pin);
		if (pc != null)
			return (readPinAnalog(pc));
		return (value);
	 }

	/** Write the analog value, setting the pin to analog output if needed */
	public int writePinAnalog(PortConfiguration pc, int value) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		// The value goes through writePortPin as on the digital path, and its result is returned
		// unchecked.
		if ((pc.currentConfiguration&PortConfiguration.ANALOG_OUT) == 0)
			setAnalogOutput(pc);
		int results = Hardware_API.writePortPin(pc.pSOCPortPin[0], pc.pSOCPortPin[1], value);
		return (results);
	 } // method
	
	/** Write the analog value, setting the pin to analog output if needed */
	public int writePinAnalog(int pin, int value) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		PortConfiguration pc = getConfiguration(pin);
		if (pc != null)
			return (writePinAnalog(pc, value));
		return (-1);
	 } // method
	
	/**
	 * Not implemented, the sampling rate is not used; only sets the pin to analog input and reads it.
	 * @param pc
	 * @param samplingRate
	 * @throws IllegalHardwareAddressException
	 * @throws InvalidHardwareOperationException
	 */
	public void setA2DSamplingRate(PortConfiguration pc, int samplingRate) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		if ((pc.currentConfiguration&PortConfiguration.ANALOG_IN) == 0)
			setAnalogInput(pc);
		int value = Hardware_API.readPortPin(pc.pSOCPortPin[0], pc.pSOCPortPin[1]);
		
	 } // method
	
	/**
	 * Not implemented, the sampling rate is not used; only sets the pin to analog input and reads it.
	 * @param pin
	 * @param samplingRate
	 * @throws IllegalHardwareAddressException
	 * @throws InvalidHardwareOperationException
	 */
	public void setA2DSamplingRate(int pin, int samplingRate) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	 {
		// get the configuration so it can be used appropriately
		PortConfiguration pc = getConfiguration(pin);
		if (pc != null)
			setA2DSamplingRate(pc, samplingRate);
	 } // method

	/**
	 * Structure to define the ports: allowed and current configuration, name and the PSoC port/pin
	 * (and for HVC ports the source and sink port/pins).
	 * TTL1_CONFIG and the like refer to the same object as PORT_TTL1 and the like.
	 */
	public static class PortConfiguration
	 {
		/**
		 * Capability bits: the four mode bits plus HVC_PORT, SERIAL_PORT, EXT_PORT and
		 * MODEL_200_PORT, all set in the static blocks.
		 */
		public int allowedConfiguration;
		/**
		 * Holds one of the four mode bits, or 0 before any mode is set. Since it starts at 0, the
		 * first read or write on a port configures it.
		 */
		public int currentConfiguration;
		public String portName;
		/**
		 * Index 0 is the PSoC port and index 1 the pin, passed in that order to Hardware_API.
		 */
		public byte[] pSOCPortPin;
		/**
		 * Set only for HVC ports; other ports leave both arrays null. The HVC branches read them
		 * only when HVC_PORT is allowed.
		 */
		public byte[] hvcSourcepSOCPortPin;
		public byte[] hvcSinkpSOCPortPin;
		/** used for the Port and if it has been set for continous talking in a low power state etc.
		 * this may not be used. */
		public int driveState;

		/**
		 * The mode bits are the low four bits that the 0xfff0 mask clears. The flags from 16 up
		 * describe the kind of port and appear only in allowedConfiguration.
		 */
		public static final int DIGITAL_IN = 1;
		public static final int DIGITAL_OUT = 2;
		public static final int ANALOG_IN = 4;
		public static final int ANALOG_OUT = 8;
		
		public static final int HVC_PORT = 16;
		public static final int SERIAL_PORT = 32;
		public static final int EXT_PORT = 64;
		public static final int MODEL_200_PORT = 128;

		public boolean isDigitalIn()
		 {
			return ((currentConfiguration&DIGITAL_IN) > 0);
		 }

		public boolean isDigitalOut()
		 {
			return ((currentConfiguration&DIGITAL_OUT) > 0);
		 }

		public boolean isAnalogIn()
		 {
			return ((currentConfiguration&ANALOG_IN) > 0);
		 }

		public boolean isAnalogOut()
		 {
			return ((currentConfiguration&ANALOG_OUT) > 0);
		 }

		public boolean isHVCPort()
		 {
			return ((allowedConfiguration&HVC_PORT) > 0);
		 }

		public boolean isSerialPort()
		 {
			return ((allowedConfiguration&SERIAL_PORT) > 0);
		 }

		public boolean isExtPort()
		 {
			return ((allowedConfiguration&EXT_PORT) > 0);
		 }

		public boolean isModel200Port()
		 {
			return ((allowedConfiguration&MODEL_200_PORT) > 0);
		 }

		public void setDriveState(int driveState)
		 {
			this.driveState = driveState;
		 }

		public int getDriveState()
		 {
			return (driveState);
		 }
	 } // Port Structure class
	 
// End of class
 }
