package com.obdavan.fieldtalk;

import com.obdavan.util.Logger;

import java.io.IOException;

/**
 * Base class for protocol concrete master implementations.
 */
public abstract class MbusMasterFunctions {
    static String banner = "Copyright (c) 2002-2004 Example Vendor Inc.";
    static String ver = "$Revision: 1 $";
    static Version version = new Version();

    /**
     * Largest frame body built in bufferArr. The biggest one is a 125-register read reply (1 +
     * 125*2 = 251 bytes); the biggest request is a 100-register write (5 + 100*2 = 205 bytes).
     * Raising any count limit below must keep the frame within this size.
     */
    public static final int MAX_DATA_SIZE = 260;  // max. data we deal with


    /* *** data members below are safe to access from
     *  synchronized methods or synchronized blocks
     * ******************************************************************/

    // variable visible and accessible to sub-classes
    protected int maxSlaveCnt;
    /**
     * The defaults stand until a setter changes them; the setters accept values only while
     * ensureClosed passes.
     */
    protected int retryCnt = 0;
    protected int timeOut = 1000;
    protected int pollDelay = 0;

    protected MbusMessaging messenger;
    protected Logger logger = new Logger("FUNC");

    /**
     * One buffer serves as request and reply for every call, so a reply overwrites the request it
     * answers. The helper methods are not synchronized, so only call them while holding this
     * object's lock, as the public methods do.
     */
    private byte[] bufferArr = new byte[MAX_DATA_SIZE];

    // configuration flags management
    protected static final byte REFERENCES_START_AT_ZERO = 0x01;
    protected static final byte FLOATS_ARE_BIG_ENDIAN    = 0x02;
    protected static final byte INTS_ARE_BIG_ENDIAN      = 0x04;
    protected static final byte DANIEL_ENRON_32_BIT_MODE = 0x08;
    /**
     * One flag byte per slave address, indexed directly by address. All bits zero means references
     * count from one, ints and floats are little-endian, and each 32-bit value uses two registers.
     */
    protected byte[] slaveConfigFlagsArr;

    /**
     * One of the two converters is picked on every call from the slave's endian flag, so switching
     * byte order needs no new object.
     */
    private Converter bigEndianConverter;
    private Converter littleEndianConverter;

    /** Constructor for the default number of slaves. */
    public MbusMasterFunctions() {
        // With the default, valid addresses run 0 to 247.
        this(247); // 247 = defined max limit of Modbus/RTU
    }

    /** Constructor with finite number of slaves: */
    protected MbusMasterFunctions(int maxSlaveCount) {
        bigEndianConverter    = new Converter(false);
        littleEndianConverter = new Converter(true);
        maxSlaveCnt = maxSlaveCount;
        // Sized maxSlaveCnt+1 so index 0 (broadcast) and every address up to maxSlaveCnt can be
        // used as an index unchanged.
        slaveConfigFlagsArr = new byte[maxSlaveCnt+1];
    }

    /**
     * Sends read request for 'digital output' or 'digital input', receives response + copies
     *  data to array.
     * <br>NOTE: This is an internal helper method - it is not synchronized.
     * @param functCode
     * @param slaveAddr
     * @param startRef
     * @param bitArr filled in the case of READ
     * @throws IOException send or receive error
     */
    protected void readBits(int functCode, int slaveAddr, int startRef, boolean[] bitArr)
    throws IOException, BusProtocolException {
        // calculated values
        int byteCnt = (bitArr.length+7)/8;

        // verify parameters:
        if (slaveAddr <= 0 || slaveAddr > maxSlaveCnt)
            throw new IllegalArgumentException("Slave address out of range");
        // calculate reference and range check
        if ((slaveConfigFlagsArr[slaveAddr] & REFERENCES_START_AT_ZERO) == 0x00)
            startRef--;
        // With counting from one (the default), reference 1 goes out as 0 and reference 0 becomes
        // -1 and is rejected here. The upper bound keeps the value within the two bytes sent.
        if (startRef < 0 || startRef > 0xFFFF)
            throw new IllegalArgumentException("Start reference out of range");
        // The reply byte count is taken from this length. For example, 2000 bits need 250 bytes,
        // plus one count byte, which fits in bufferArr.
        if (bitArr.length <= 0 || bitArr.length > 2000) // max coils for Modbus/RTU
            throw new IllegalArgumentException("Array length out of range");

        // Assemble Message Frame
        bufferArr[0] = (byte)(startRef >> 8);
        // Start reference and quantity go out high byte first. For example, reference 0x0123 is
        // sent as 0x01, 0x23.
        bufferArr[1] = (byte)(startRef);
        bufferArr[2] = (byte)(bitArr.length >> 8);
        bufferArr[3] = (byte)(bitArr.length);

        // send request and read receive into buffer:
        int receiveCnt = deliverMessage(slaveAddr, functCode, bufferArr, 4, bufferArr, byteCnt+1);
        // -1 is the expired-evaluation result of deliverMessage, so it is checked before the
        // length checks.
        if (receiveCnt == -1)
            throw new EvaluationExpiredException();
        // The reply must start with the expected byte count and carry exactly that many data bytes
        // after it. For example, 10 bits give byteCnt 2 and 3 bytes received.
        if ( (bufferArr[0] != (byte)byteCnt) || (receiveCnt != byteCnt+1) )
            throw new com.obdavan.fieldtalk.InvalidReplyException();

        // copy bit values to boolean response:
        int byteCounter = 0;
        // Locks the caller's array so no other thread holding that same lock sees it half filled.
        synchronized(bitArr) {
            for (int i = 0; i < bitArr.length; i++) {
                // Bits are packed low bit first. For example, element 9 is bit 1 of the second
                // data byte.
                int bitNow = i % 8;
                // Incrementing before the first read skips bufferArr[0], the byte count, so bit i
                // comes from data byte i/8+1.
                if (bitNow == 0) byteCounter++;
                // get "bitNow" bit from bufferArr[byteCounter]:
                bitArr[i] = ((bufferArr[byteCounter] >> bitNow) & 1) == 1;
            }
        }
    } // end of readBits(int, int, int, larr_boolean)

    /**
     * Sends read request for input- or holding- register, receives response + copies
     *  data to array.
     * <br>NOTE: This is an internal helper method - it is not synchronized.
     * @param functCode
     * @param slaveAddr
     * @param startRef
     * @param regArr filled in the case of READ
     * @param refCount
     * @throws IOException on send or receive error
     * @throws BusProtocolException communication problem. i.e. CRC check failed etc.
     */
    protected void readRegisters(int functCode, int slaveAddr, int startRef, short[] regArr, int refCount)
    throws IOException, BusProtocolException {
        // verify parameters:
        if (slaveAddr <= 0 || slaveAddr > maxSlaveCnt)
            throw new IllegalArgumentException("Slave address out of range");
        // calculate reference and range check
        if ((slaveConfigFlagsArr[slaveAddr] & REFERENCES_START_AT_ZERO) == 0x00)
            startRef--;
        // Same count-from-one adjustment as in readBits; after it the wire reference must fit in
        // 16 bits.
        if ((startRef < 0) || (startRef > 0xFFFF))
            throw new IllegalArgumentException("Start reference out of range");
        // 125 registers give a 251-byte reply, which fits MAX_DATA_SIZE.
        if (regArr.length <= 0 || regArr.length > 125) // max regArr for Modbus/RTU
            throw new IllegalArgumentException("Array length out of range");

        bufferArr[0] = (byte)(startRef >> 8);
        bufferArr[1] = (byte)(startRef);
        bufferArr[2] = (byte)(refCount >> 8);
        // The count sent is refCount, which may differ from regArr.length. The reply checks below
        // still expect two bytes per array element.
        bufferArr[3] = (byte)(refCount);
        logger.println("Sending message:");
        logger.printHexDump(bufferArr, 0, 4);

        // send request and read receive into buffer:
        int receiveCnt = deliverMessage(slaveAddr, functCode, bufferArr, 4, bufferArr, 1+regArr.length*2);
        logger.println("Bytes Received="+receiveCnt);
        if (receiveCnt == -1)
            throw new EvaluationExpiredException();
        // The first reply byte is a byte count and is compared as a byte. For example, 125
        // registers expect 250, held as (byte)0xFA.
        if ( (bufferArr[0] != (byte)(regArr.length*2))
                || ( receiveCnt != (1+regArr.length*2) ) )
            throw new com.obdavan.fieldtalk.InvalidReplyException();

        // copy bytes to short response:
        synchronized(regArr) {
            for (int i = 0; i < regArr.length; i++) {
                // The low byte is masked so its sign does not leak into the high byte. For
                // example, bytes 0x12 and 0xF0 give 0x12F0; without the mask the result would be
                // 0x11F0. The cast to short drops the sign-extended upper bits of the high byte.
                regArr[i] = (short) ((bufferArr[1+i*2] << 8) +
                        (bufferArr[(1+i*2)+1] & 0xFF));
            }
        }
    } // end of readRegisters(int, int, larr_short)

    /**
     *
     * @param slaveAddr
     * @param startRef
     * @param regArr regArr[] are copied onto mbus array
     * @param refCount
     * @throws IOException on read error
     * @throws BusProtocolException communication error e.g. invalid reply received
     */
    protected void writeRegisters(int slaveAddr, int startRef, short[] regArr, int refCount)
    throws IOException, BusProtocolException {
        // verify parameters:
        if (slaveAddr < 0 || slaveAddr > maxSlaveCnt)
            throw new IllegalArgumentException("Slave address out of range");
        // calculate offset and range check
        if ((slaveConfigFlagsArr[slaveAddr] & REFERENCES_START_AT_ZERO) == 0x00)
            startRef--;
        // Slave address 0 passes the address check here, unlike in the read helpers.
        if (startRef < 0 || startRef > 0xFFFF)
            throw new IllegalArgumentException("Start reference out of range");
        // 100 registers make a 205-byte request, within MAX_DATA_SIZE.
        if (regArr.length <= 0 || regArr.length > 100) // max regArr for Modbus/RTU
            throw new IllegalArgumentException("Array length out of range");

        // Assemble Message Frame
        bufferArr[0] = (byte)(startRef >> 8);
        bufferArr[1] = (byte)(startRef);
        bufferArr[2] = (byte)(refCount >> 8);
        bufferArr[3] = (byte)(refCount);
        // Byte count of the register data that follows, two bytes per register. For example, 3
        // registers give 6.
        bufferArr[4] = (byte)(regArr.length*2);
        synchronized(regArr) { // get exclusive array access
            for (int i = 0; i < regArr.length; i++) {
                // Register i occupies bytes 5+2i and 6+2i, high byte first, right after the 5-byte
                // header.
                bufferArr[5+i*2] = (byte)(regArr[i] >> 8);
                bufferArr[6+i*2] = (byte)(regArr[i]);
            }
        }
        // send request and read receive into buffer:
        int receiveCnt = deliverMessage(slaveAddr, 16, bufferArr, 5+regArr.length*2, bufferArr, 4);
        if (receiveCnt == -1)
            throw new EvaluationExpiredException();
        // A 4-byte reply is expected, and its bytes 2 and 3 must echo the register count. The
        // echoed start reference is not compared.
        if ( (bufferArr[2] != (byte)(refCount >> 8)) ||
                (bufferArr[3] != (byte)(refCount)) ||
                (receiveCnt != 4) )
            throw new com.obdavan.fieldtalk.InvalidReplyException();
    } // end of writeRegisters(int, int, larr_short)



    /* *******************************************************************
     *  These are the functions that are interfaced to the user
     * ******************************************************************/
    /**
     * Functioncode 16:
     * Synchronized wrapper for 'internal helper writeRegisters(int slaveAddr, int startRef, short[] regVals)'
     * - the count of registers written is limited to 100.
     * @param slaveAddr
     * @param startRef
     * @param regArr regArr[] are copied onto mbus array
     * @throws BusProtocolException communication error e.g. invalid reply received
     * @throws IOException on read error
     */
    public synchronized void writeMultipleRegisters(int slaveAddr, int startRef, short[] regArr)
    throws IOException, BusProtocolException {
        logger.println("Write multiple registers(short)", slaveAddr, startRef, regArr.length);
        // The array length is passed as the count, so it is checked against the 100-register limit
        // in writeRegisters.
        writeRegisters(slaveAddr, startRef, regArr, regArr.length);
    }


    /**
     * Functioncode 16:
     * - the count of registers written is limited to 100.
     * - twice as many registers are written as values given, one a value in single-register
     *   32-bit mode
     *
     * @param slaveAddr
     * @param startRef
     * @param regArr
     * @throws IOException on read error
     * @throws BusProtocolException communication error, e.g. invalid reply, CRC failed etc
     */
    public synchronized void writeMultipleRegisters(int slaveAddr, int startRef, int[] regArr)
    throws IOException, BusProtocolException {
        // Each int becomes two shorts, so at most 50 ints fit the 100-register write limit.
        short[] shortArr = new short[regArr.length*2];
        int shortCnt = shortArr.length;
        logger.println("Write multiple registers (int)", slaveAddr, startRef);

        if ((slaveConfigFlagsArr[slaveAddr] & DANIEL_ENRON_32_BIT_MODE) != 0)
            shortCnt = regArr.length;
        // The byte order comes only from INTS_ARE_BIG_ENDIAN. The shorts array is always twice the
        // input length, and all of it is sent; shortCnt is the register count the request gives.
        if ((slaveConfigFlagsArr[slaveAddr] & INTS_ARE_BIG_ENDIAN) != 0)
            bigEndianConverter.intsToShorts(regArr, shortArr);
        else
            littleEndianConverter.intsToShorts(regArr, shortArr);

        writeRegisters(slaveAddr, startRef, shortArr, shortCnt);
    } // end of writeMultipleRegisters(int, int, larr_int)


    /**
     * Function code 16:
     * - the count of registers written is limited to 100.
     * - twice as many registers are written as values given, one a value in single-register
     *   32-bit mode
     *
     * @param slaveAddr
     * @param startRef
     * @param fltArr
     * @throws IOException on read error
     * @throws BusProtocolException communication error, e.g. invalid reply, CRC failed etc
     */
    public synchronized void writeMultipleRegisters(int slaveAddr, int startRef, float[] fltArr)
    throws IOException, BusProtocolException {
        // Each float becomes two shorts, so at most 50 floats fit the 100-register write limit.
        short[] shortArr = new short[fltArr.length*2];
        int shortCnt = shortArr.length;
        logger.println("Write multiple registers (float)", slaveAddr, startRef);

        if ((slaveConfigFlagsArr[slaveAddr] & DANIEL_ENRON_32_BIT_MODE) != 0)
            shortCnt = fltArr.length;

        // The word order comes only from FLOATS_ARE_BIG_ENDIAN. The whole shorts array is sent;
        // shortCnt is the register count the request gives.
        if ((slaveConfigFlagsArr[slaveAddr] & FLOATS_ARE_BIG_ENDIAN) != 0)
            bigEndianConverter.floatsToShorts(fltArr, shortArr);
        else
            littleEndianConverter.floatsToShorts(fltArr, shortArr);

        writeRegisters(slaveAddr, startRef, shortArr, shortCnt);

    } // end of writeMultipleRegisters(int, int, larr_float)

    /**
     * Function code 3: Synchronized wrapper for <i>readRegisters</i>
     * - The maximum number of registers(shorts) is 125 for this protocol.
     *
     * @param slaveAddr 1-247: slaves
     * @param startRef offset to start reading from
     * @param shortReadArr array to place result in
     * @throws IOException on read error
     * @throws BusProtocolException communication error
     */
    public synchronized void readMultipleRegisters(int slaveAddr, int startRef, short[] shortReadArr)
    throws IOException, BusProtocolException {
        logger.println("Read multiple registers (short)", slaveAddr, startRef, shortReadArr.length);
        readRegisters(0x03, slaveAddr, startRef, shortReadArr, shortReadArr.length);
    }


    /**
     * Function code 3: Read multiple (125 max) 16 bit registers as 32 bit values.
     * Automatically deals with 32-bit <b>switch</b>.  Two 16 bit registers are read
     *  for every array element, one in single register 32-bit mode.
     * @param slaveAddr 1..247 device addresses
     * @param startRef  first 16 bit register to read
     * @param intReadArr Value array for data received. Maximum size: 62.
     * @exception IOException   an I/O error occurred
     */
    public synchronized void readMultipleRegisters(int slaveAddr, int startRef, int[] intReadArr)
    throws IOException, BusProtocolException {
        // Two shorts per int, so the 125-register check in readRegisters caps this array at 62
        // ints.
        short[] shortArr = new short[intReadArr.length*2];
        int shortCnt = shortArr.length;
        logger.println("Read multiple registers (int)", slaveAddr, startRef);

        // In single-register 32-bit mode, one register is requested per element, so the count sent
        // becomes the element count.
        if ((slaveConfigFlagsArr[slaveAddr] & DANIEL_ENRON_32_BIT_MODE) != 0)
            shortCnt = intReadArr.length;

        // send request and read receive:
        readRegisters(0x03, slaveAddr, startRef, shortArr, shortCnt);

        // convert received shorts to ints
        if ((slaveConfigFlagsArr[slaveAddr] & INTS_ARE_BIG_ENDIAN) != 0)
            bigEndianConverter.shortsToInts(shortArr, intReadArr);
        else
            littleEndianConverter.shortsToInts(shortArr, intReadArr);
    } // end of readMultipleRegisters(int, int, la_int)

    /**
     * Function code 3
     * Read multiple 16 bit registers as 32 bit floats.  Automatically deals with 32 bit <b>switch</b>.
     * Two 16 bit registers are read for every array element, one in single register
     *  32-bit mode. Byte order follows the <i>FLOATS_ARE_BIG_ENDIAN</i> switch.<br>
     * The maximum number of registers is limited to 125.
     *
     * @param slaveAddr 1-247: slave addresses
     * @param startRef offset to start reading from
     * @param fltReadArr Value arr for data received.
     * @throws IOException on read error
     * @throws BusProtocolException on communication error
     */
    public synchronized void readMultipleRegisters(int slaveAddr, int startRef, float[] fltReadArr)
    throws IOException, BusProtocolException {
        // Two shorts per float, so the 125-register check caps this array at 62 floats.
        short[] shortArr = new short[fltReadArr.length*2];
        int shortCnt = shortArr.length;
        logger.println("Read multiple registers (float)", slaveAddr, startRef);

        // In single-register mode the count sent is one register per float.
        if ((slaveConfigFlagsArr[slaveAddr] & DANIEL_ENRON_32_BIT_MODE) != 0)
            shortCnt = fltReadArr.length;

        // send request and read receive into buffer:
        readRegisters(0x03, slaveAddr, startRef, shortArr, shortCnt);

        // convert bytes to floats, depending on range and "BIG_ENDIAN":
        if ((slaveConfigFlagsArr[slaveAddr] & FLOATS_ARE_BIG_ENDIAN) != 0)
            bigEndianConverter.shortsToFloats(shortArr, fltReadArr);
        else
            littleEndianConverter.shortsToFloats(shortArr, fltReadArr);
    } // end of readMultipleRegisters(int, int, larr_float)

    /**
     * Functioncode 01: This is a synchronized wrapper for the <i>readBits</i> function.<br>
     * The maximum number of coils is 2000 for this protocol.
     *
     * @param slaveAddr 1-247: slaves
     * @param startRef offset to start reading from
     * @param bitReadArr read results are copied into this array
     * @throws IOException on read error
     * @throws BusProtocolException on communication error
     */
    public synchronized void readCoils(int slaveAddr, int startRef, boolean[] bitReadArr)
    throws IOException, BusProtocolException {
        // call internal helper methods:
        logger.println("Read coils", slaveAddr, startRef, bitReadArr.length);
        // The bit count and byte count come from the array length; 0x01 selects coils.
        readBits(0x01, slaveAddr, startRef, bitReadArr);
    } // end of readCoils

    /**
     * Function code 02: Synchronized wrapper for the <i>readBits</i> function.<br>
     * The maximum number of input discretes is 2000 for this protocol.
     *
     * @param slaveAddr 1-247: slaves
     * @param startRef offset to start reading from
     * @param bitReadArr read results are copied into this array
     * @throws IOException
     * @throws BusProtocolException
     */
    public synchronized void readInputDiscretes(int slaveAddr, int startRef, boolean[] bitReadArr)
    throws IOException, BusProtocolException {
        logger.println("Read input discretes", slaveAddr, startRef, bitReadArr.length);
        // Same as readCoils except the function code is 0x02.
        readBits(0x02, slaveAddr, startRef, bitReadArr);
    } // end of readInputDiscretes

    /**
     * Function code 04: Synchronized wrapper for <i>readRegisters</i>. The number
     *  of 16-bit values received is determined by the size of the short array
     *  parameter.<br>
     * The maximum number of registers(shorts) is 125 for this protocol.
     *
     * @param slaveAddr 1-247: slaves
     * @param startRef offset to start reading from
     * @param shortReadArr array to place result in
     * @throws IOException
     * @throws BusProtocolException
     */
    public synchronized void readInputRegisters(int slaveAddr, int startRef, short[] shortReadArr)
    throws IOException, BusProtocolException {
        logger.println("Read input registers (short)", slaveAddr, startRef);
        // The count requested equals the array length; 0x04 selects input registers.
        readRegisters(0x04, slaveAddr, startRef, shortReadArr, shortReadArr.length);
    }

    /**
     * Function 04: Read multiple (125 max) 16 bit registers as 32 bit values.
     * Automatically deals with 32 bit switch.  Two 16 bit registers are read
     *  for every array element, one in single register 32-bit mode.  The number
     *  of values received is determined by the size of the intReadArr array.
     * @param slaveAddr 1..247 device addresses
     * @param startRef  first 16 bit register to read
     * @param intReadArr Value array for data received. Maximum size 62.
     * @exception IOException   an I/O error occurred,
     */

    public synchronized void readInputRegisters(int slaveAddr, int startRef, int[] intReadArr)
    throws IOException, BusProtocolException {
        short[] shortArr = new short[intReadArr.length*2];
        int shortCnt = shortArr.length;
        logger.println("Read input registers (int)", slaveAddr, startRef);

        // In single-register mode the count sent is one register per int.
        if ((slaveConfigFlagsArr[slaveAddr] & DANIEL_ENRON_32_BIT_MODE) != 0)
            shortCnt = intReadArr.length;

        // send request and read receive into buffer:
        readRegisters(0x04, slaveAddr, startRef, shortArr, shortCnt);

        // convert received shorts to ints
        if ((slaveConfigFlagsArr[slaveAddr] & INTS_ARE_BIG_ENDIAN) != 0)
            bigEndianConverter.shortsToInts(shortArr, intReadArr);
        else
            littleEndianConverter.shortsToInts(shortArr, intReadArr);
    } // end of readInputRegisters(int, int, la_int)

    /**
     * Function code 04
     * Read multiple 16 bit registers as 32 bit floats.  Automatically deals with 32 bit <b>switch</b>.
     * Two 16 bit registers are read for every array element, one in single register
     *  32-bit mode. Byte order follows the <i>FLOATS_ARE_BIG_ENDIAN</i> switch.<br>
     * The maximum number of registers is limited to 125.
     *
     * @param slaveAddr 1-247: slave addresses
     * @param startRef offset to start reading from
     * @param fltReadArr Value arr for data received.
     * @throws IOException
     * @throws BusProtocolException
     */
    public synchronized void readInputRegisters(int slaveAddr, int startRef, float[] fltReadArr)
    throws IOException, BusProtocolException {
        short[] shortArr = new short[fltReadArr.length*2];
        int shortCnt = shortArr.length;
        logger.println("Read input registers (float)", slaveAddr, startRef);

        // In single-register mode the count sent is one register per float.
        if ((slaveConfigFlagsArr[slaveAddr] & DANIEL_ENRON_32_BIT_MODE) != 0)
            shortCnt = fltReadArr.length;

        // send request and read receive into buffer:
        readRegisters(0x04, slaveAddr, startRef, shortArr, shortCnt);

        // convert bytes to floats, depending on range and "BIG_ENDIAN":
        if ((slaveConfigFlagsArr[slaveAddr] & FLOATS_ARE_BIG_ENDIAN) != 0)
            bigEndianConverter.shortsToFloats(shortArr, fltReadArr);
        else
            littleEndianConverter.shortsToFloats(shortArr, fltReadArr);
    } // end of readInputRegisters(int, int, larr_float)

    /**
     * Functioncode 05: Write single coil: Sends 'set', 'reset' messages.
     * <br>Set: True, reset: False
     * @param slaveAddr 0: broadcast, 1-247: slave addresses
     * @param startRef address of the coil to write
     * @param value 'set', 'reset' coil
     * @throws BusProtocolException on communication error
     * @throws IOException on read error
     */
    public synchronized void writeCoil(int slaveAddr, int startRef, boolean value)
    throws IOException, BusProtocolException {
        logger.println("Write coil", slaveAddr, startRef);
        // Address 0 is accepted here and used as the flag index like any other address.
        if (slaveAddr < 0 || slaveAddr > maxSlaveCnt)
            throw new IllegalArgumentException("Slave address out of range");
        // calculate offset and range check
        if ((slaveConfigFlagsArr[slaveAddr] & REFERENCES_START_AT_ZERO) == 0x00)
            startRef--;
        if (startRef < 0 || startRef > 0xFFFF)
            throw new IllegalArgumentException("Bit address out of range");

        bufferArr[0] = (byte)(startRef >> 8);
        bufferArr[1] = (byte)(startRef);
        // Coil on is sent as 0xFF00 and off as 0x0000; bytes 2 and 3 carry this value.
        bufferArr[2] = value ? (byte)0xFF : (byte)0x00;
        bufferArr[3] = (byte)0x00;

        // A 4-byte echo is expected. Only the value bytes are compared below, not the echoed
        // address.
        int cnt = deliverMessage(slaveAddr, 5, bufferArr, 4, bufferArr, 4);
        if (cnt == -1)
            throw new EvaluationExpiredException();

        // check received data:
        if ( (bufferArr[2] != (value ? (byte)0xFF : (byte)0x00)) ||
                (bufferArr[3] != (byte)0x00) || cnt != 4 )
            throw new com.obdavan.fieldtalk.InvalidReplyException();
    } // end of writeCoil(int, int, boolean)

    /**
     * Functioncode 06: Write a single register.
     * @param slaveAddr 0: broadcast, 1-247: slaves
     * @param startRef offset where to write to
     * @param value value to store
     * @throws IOException on read error
     * @throws BusProtocolException on communication error
     */
    public synchronized void writeSingleRegister(int slaveAddr, int startRef, short value)
    throws IOException, BusProtocolException {
        logger.println("Write single register", slaveAddr, startRef);
        if (slaveAddr < 0 || slaveAddr > maxSlaveCnt)
            throw new IllegalArgumentException("Slave address out of range");
        // calculate offset and range check
        if ((slaveConfigFlagsArr[slaveAddr] & REFERENCES_START_AT_ZERO) == 0x00)
            startRef--;
        // After the count-from-one adjustment the register address must fit in 16 bits.
        if (startRef < 0 || startRef > 0xFFFF)
            throw new IllegalArgumentException("Register address out of range");

        // Assemble Message Frame
        bufferArr[0] = (byte)(startRef >> 8);
        bufferArr[1] = (byte)(startRef);
        // The value goes out high byte first, and the reply must echo both bytes exactly.
        bufferArr[2] = (byte)(value >> 8);
        bufferArr[3] = (byte)(value);

        int cnt = deliverMessage(slaveAddr, 0x06, bufferArr, 4, bufferArr, 4);
        if (cnt == -1)
            throw new EvaluationExpiredException();

        // check received data:
        if ( (bufferArr[2] != (byte)(value >> 8)) ||
                (bufferArr[3] != (byte)(value)) ||
                (cnt != 4) )
            throw new com.obdavan.fieldtalk.InvalidReplyException();
    } // end of writeSingleRegister(int, int, short)

    /**
     * Function code 07: Read Exception Status
     *
     * @param slaveAddr 0: broadcast, 1-247: slaves
     * @return exception status
     * @throws IOException on read error
     * @throws BusProtocolException on communication error
     */
    public synchronized byte readExceptionStatus(int slaveAddr)
    throws IOException, BusProtocolException {
        logger.println("Read exception status", slaveAddr);
        if (slaveAddr < 0 || slaveAddr > maxSlaveCnt)
            throw new IllegalArgumentException("Slave address out of range");

        // The request carries no data bytes; the reply is the single status byte.
        int cnt = deliverMessage(slaveAddr, 0x07, bufferArr, 0, bufferArr, 1);
        if (cnt == -1)
            throw new EvaluationExpiredException();
        // return received data:
        if (cnt != 1)
            throw new com.obdavan.fieldtalk.InvalidReplyException();
        // Valid only because cnt was checked to be exactly 1.
        return bufferArr[0];
    } // end of readExceptionStatus

    /**
     * Function code 15: Write multiple coils
     *  - the number of coils written is limited to 800
     *
     * @param slaveAddr 0: broadcast, 1-247: slaves
     * @param startRef offset to start writing to
     * @param bitArr value for coils
     * @throws IOException on read error
     * @throws BusProtocolException on communication error
     */
    public synchronized void forceMultipleCoils(int slaveAddr, int startRef, boolean[] bitArr)
    throws IOException, BusProtocolException {
        // Rounds up to whole bytes. For example, 10 coils need 2 bytes, so the request is 5+2 = 7
        // bytes.
        int byteCnt = (bitArr.length + 7) / 8;        // get bytes needed for bit array
        logger.println("Force multiple coils", slaveAddr, startRef, bitArr.length);

        // verify parameters:
        if (slaveAddr < 0 || slaveAddr > maxSlaveCnt)
            throw new IllegalArgumentException("Slave address out of range");
        // calculate reference and range check
        if ((slaveConfigFlagsArr[slaveAddr] & REFERENCES_START_AT_ZERO) == 0x00)
            startRef--;
        if (startRef < 0 || startRef > 0xFFFF)
            throw new IllegalArgumentException("Start reference out of range");
        // 800 coils pack into 100 data bytes, making a 105-byte request.
        if (bitArr.length <= 0 || bitArr.length > 800) // max regArr for Modbus/RTU
            throw new IllegalArgumentException("Array length out of range");

        // assemble message:
        bufferArr[0] = (byte)(startRef >> 8);
        bufferArr[1] = (byte)(startRef);
        bufferArr[2] = (byte)(bitArr.length >> 8);
        bufferArr[3] = (byte)(bitArr.length);
        // Bytes 0 to 4 are the header; coil data starts at byte 5.
        bufferArr[4] = (byte)byteCnt;

        // Starts at 4 because the first increment in the loop moves it to 5, the first data byte.
        int byteCounter = 4;
        synchronized(bitArr) {  // get exclusive array access
            for (int i = 0; i < bitArr.length; i++) {
                int bitNow = i % 8;
                if (bitNow == 0) {
                    byteCounter++;
                    // Each data byte is cleared when first reached, because the shared buffer
                    // still holds the previous message and the loop below only sets bits.
                    bufferArr[byteCounter] = 0x00;
                } // do not clear bits using the |= operator:
                // Coil i goes to bit i%8 of data byte i/8, low bit first; false coils leave their
                // zero bit as is.
                if (bitArr[i])
                    bufferArr[byteCounter] |= (1 << bitNow);
            }
        }

        // send message and recieve replay:
        int cnt = deliverMessage(slaveAddr, 15, bufferArr, 5+byteCnt, bufferArr, 4);
        // -1 means evaluation expired and is checked before the echo is inspected.
        if (cnt == -1)
            throw new EvaluationExpiredException();

        // check receive data:
        if ( (bufferArr[2] != (byte)(bitArr.length >> 8)) ||
                (bufferArr[3] != (byte)(bitArr.length)) ||
                ( (cnt != 4) ) )
            throw new com.obdavan.fieldtalk.InvalidReplyException();

    } // end of forceMultipleCoils(int, int, larr_boolean)

    /**
     * Function code 22: Mask write register<br>
     * Sends the AND mask and the OR mask for the register and expects them echoed back.
     *
     * @param slaveAddr 0: broadcast, 1-247: slave addresses
     * @param startRef address of the register to modify
     * @param and_mask
     * @param or_mask
     * @throws IOException on read error
     * @throws BusProtocolException on communication error
     */
    public synchronized void maskWriteRegister(int slaveAddr, int startRef, short and_mask, short or_mask)
    throws IOException, BusProtocolException {
        logger.println("Mask write register", slaveAddr, startRef, and_mask, or_mask);
        // verify parameters:
        if (slaveAddr < 0 || slaveAddr > maxSlaveCnt)
            throw new IllegalArgumentException("Slave address out of range");
        // calculate reference and range check
        if ((slaveConfigFlagsArr[slaveAddr] & REFERENCES_START_AT_ZERO) == 0x00)
            startRef--;
        // Only the register address is adjusted for counting from one; the masks are sent
        // unchanged.
        if (startRef < 0 || startRef > 0xFFFF)
            throw new IllegalArgumentException("Register address out of range");

        bufferArr[0] = (byte)(startRef >> 8);
        bufferArr[1] = (byte)(startRef);
        // AND mask then OR mask, each high byte first, making a 6-byte request.
        bufferArr[2] = (byte)(and_mask >> 8);
        bufferArr[3] = (byte)(and_mask);
        bufferArr[4] = (byte)(or_mask >> 8);
        bufferArr[5] = (byte)(or_mask);

        // send request and read receive into buffer:
        int receiveCnt = deliverMessage(slaveAddr, 22, bufferArr, 6, bufferArr, 6);
        if (receiveCnt == -1)
            throw new EvaluationExpiredException();
        // The reply must echo all six request bytes, including the adjusted address, and be
        // exactly 6 bytes long.
        if ( (bufferArr[0] != (byte)(startRef >> 8)) ||
                (bufferArr[1] != (byte)(startRef)) ||
                (bufferArr[2] != (byte)(and_mask >> 8)) ||
                (bufferArr[3] != (byte)(and_mask)) ||
                (bufferArr[4] != (byte)(or_mask >> 8)) ||
                (bufferArr[5] != (byte)(or_mask)) ||
                ( receiveCnt != 6) )
            throw new com.obdavan.fieldtalk.InvalidReplyException();
    } // end of maskWriteRegister

    /**
     * Function code 23: Read/write 16-bit registers<br>
     * Performs a read and a write operation within a single transaction.
     * The numbers of 16-bit registers to be read and written are determined
     *  by the lengths of <i>shortReadArr</i> and <i>shortWriteArr</i> respectively.<br>
     * At most 125 registers are read and 100 registers are written.
     *
     * @param slaveAddr 1-247: slave addresses
     * @param readRef offset to start reading from
     * @param shortReadArr buffer for data received
     * @param writeRef  offset to start writing to
     * @param shortWriteArr data to write
     * @exception IOException  an I/O error occurred
     * @throws BusProtocolException communication error, e.g. invalid reply, CRC failed etc
     */
    public synchronized void readWriteRegisters(int slaveAddr,
            int readRef, short[] shortReadArr, int writeRef, short[] shortWriteArr)
    throws IOException, BusProtocolException {
        // Address 0 is rejected because this call expects a reply with read data.
        logger.println("Read write registers", slaveAddr, readRef, writeRef);
        // verify parameters:
        if (slaveAddr <= 0 || slaveAddr > maxSlaveCnt)
            throw new IllegalArgumentException("Slave address out of range");
        // calculate references and range check
        if ((slaveConfigFlagsArr[slaveAddr] & REFERENCES_START_AT_ZERO) == 0x00) {
            // Both references shift together, so one count-from-one flag governs read and write
            // addresses alike.
            readRef--;
            writeRef--;
        }
        if ((readRef < 0) || (readRef > 0xFFFF))
            throw new IllegalArgumentException("Read reference out of range");
        // Read and write counts have separate limits, 125 and 100, matching the reply and request
        // sizes.
        if ((shortReadArr.length <= 0) || (shortReadArr.length > 125))
            throw new IllegalArgumentException("Array length out of range");
        if ((writeRef < 0) || (writeRef > 0xFFFF))
            throw new IllegalArgumentException("Write reference out of range");
        if ((shortWriteArr.length <= 0) || (shortWriteArr.length > 100))
            throw new IllegalArgumentException("Array length out of range");

        // The header is read reference, read count, write reference, write count, then the write
        // byte count, 9 bytes in total; write data starts at byte 9.
        bufferArr[0] = (byte)(readRef >> 8);
        bufferArr[1] = (byte)(readRef);
        bufferArr[2] = (byte)(shortReadArr.length >> 8);
        bufferArr[3] = (byte)(shortReadArr.length);
        bufferArr[4] = (byte)(writeRef >> 8);
        bufferArr[5] = (byte)(writeRef);
        bufferArr[6] = (byte)(shortWriteArr.length >> 8);
        bufferArr[7] = (byte)(shortWriteArr.length);
        // The byte count is sent as one byte. For example, 100 registers give 200, cast to
        // (byte)0xC8.
        bufferArr[8] = (byte)(shortWriteArr.length*2);

        synchronized(shortWriteArr) {
            for (int i = 0; i < shortWriteArr.length; i++) {
                // Write register i occupies bytes 9+2i and 10+2i. For example, 100 registers end
                // at byte 208.
                bufferArr[9+i*2] = (byte)(shortWriteArr[i] >> 8);
                bufferArr[10+i*2] = (byte)(shortWriteArr[i]);
            }
        }

        // send request and read receive into buffer:
        int receiveCnt = deliverMessage(slaveAddr, 0x17, bufferArr,
                9+shortWriteArr.length*2, bufferArr, 1+shortReadArr.length*2);
        if (receiveCnt == -1)
            throw new EvaluationExpiredException();
        if ( (bufferArr[0] != (byte)(shortReadArr.length*2)) ||
                (receiveCnt != (1+shortReadArr.length*2)) )
            throw new com.obdavan.fieldtalk.InvalidReplyException();

        // copy bytes to short read:
        synchronized (shortReadArr) {
            for (int i = 0; i < shortReadArr.length; i++) {
                // The same masked high/low byte merge as in readRegisters.
                shortReadArr[i] = (short) ((bufferArr[1+i*2] << 8) + (bufferArr[(1+i*2)+1] & 0xFF));
            }
        }
    } // end of readWriteRegisters

    /**
     * Function code 100: Read history logs.
     *
     * @param slaveAddr 1..247 device addresses
     * @param channel Channel to read history from (1-10)
     * @param resolution Resolution (1-60)
     * @param shortReadArr Value array for data received. Maximum size 125.
     * @exception IOException an I/O error occurred
     */

    public synchronized void readHistoryLog(int slaveAddr, int channel, int resolution, short[] shortReadArr)
    throws IOException, BusProtocolException {
        logger.println("Read history log", slaveAddr, channel, resolution);

        // Address 0 is rejected, as for other calls that read data back.
        if (slaveAddr <= 0 || slaveAddr > maxSlaveCnt)
            throw new IllegalArgumentException("Slave address out of range");
        if (channel < 1 || channel > 10)
            throw new IllegalArgumentException("Channel # out of range");
        if (resolution < 1 || resolution > 60)
            throw new IllegalArgumentException("Resolution out of range");
        // 0x7D is 125, the same read limit as readRegisters, giving a reply of at most 251 bytes.
        if (shortReadArr.length <= 0 || shortReadArr.length > 0x7D)
            throw new IllegalArgumentException("Array length out of range");

        // Resolution is sent as two bytes, high first; the array length and channel each take a
        // single byte, which their range checks allow.
        bufferArr[0] = (byte)(resolution >> 8);
        bufferArr[1] = (byte)(resolution);
        bufferArr[2] = (byte)(shortReadArr.length & 0xFF);
        bufferArr[3] = (byte)(channel & 0xFF);

        int receiveCnt = deliverMessage(slaveAddr, 0x64, bufferArr, 4, bufferArr, 1+shortReadArr.length*2);
        if (receiveCnt == -1)
            throw new EvaluationExpiredException();
        // The reply is a byte count then two bytes per requested value, as for a register read.
        if ( (bufferArr[0] != (byte)(shortReadArr.length*2)) ||
                (receiveCnt != (1+shortReadArr.length*2)) )
            throw new com.obdavan.fieldtalk.InvalidReplyException();

        // copy bytes to short read:
        synchronized (shortReadArr) {
            for (int i = 0; i < shortReadArr.length; i++) {
                shortReadArr[i] = (short) ((bufferArr[1+i*2] << 8) + (bufferArr[(1+i*2)+1] & 0xFF));
            }
        }
    } // end of readHistoryLog


    /**
     * This is a synchronized method which sets the time-out-timer value in millisec
     *  for messages. This method also checks if the connection is in use.
     * 0: immediate, 1000: 1 sec, 1500: 1.5 sec. (max. value: 100 seconds)
     */
    public synchronized void setTimeout(int value) {
        logger.println("Set timeout", value);
        // Range 0 to 100000 ms, that is up to 100 seconds.
        if ((value < 0) || (value > 100000))
            throw new IllegalArgumentException("Invalid time-out");
        // Validation comes before ensureClosed, and the assignment comes last, so a rejected call
        // leaves the old value in place.
        ensureClosed();
        timeOut = value;
    } // end of setTimeout(int)

    /**
     * This read accessor function returns the value set as timeout.
     * 0: immediate, 1000: 1 sec, 1500: 1.5 sec. (max. value: 100 seconds)
     */
    public int getTimeout() {
        return timeOut;
    } // end of getTimeout


    /**
     * This is a synchronized method which sets the poll-delay in msec.
     * The poll-delay is a pause that is introduced before sending requests.
     * This method also checks if the connection is in use.
     * (max. value: 100 seconds)
     *
     * @param value
     */
    public synchronized void setPollDelay(int value) {
        logger.println("Set poll delay", value);
        if ((value < 0) || (value > 100000))
            throw new IllegalArgumentException("Invalid poll delay");
        // Setting is allowed only while the connection is closed, as for the time-out.
        ensureClosed();
        pollDelay = value;
    } // end of setPollDelay(int)

    /**
     * Read-accessor for 'poll delay'.
     */
    public int getPollDelay() {
        return pollDelay;
    } // end of getPollDelay


    /**
     * This is a synchronized method which sets the retry count for messages.
     * This method also checks if the connection is in use.
     * (max. value: 10)
     *
     * @param value
     */
    public synchronized void setRetryCnt(int value) {
        logger.println("Set retry count", value);
        // At most 10 retries; the check is done before the connection state check.
        if ((value < 0) || (value > 10))
            throw new IllegalArgumentException("Invalid retry count");
        // Checked before assigning, so the count cannot change while ensureClosed rejects the
        // call.
        ensureClosed();
        retryCnt = value;
    } // end of setRetryCnt(int)

    /**
     * This read accessor function returns the value set as retry count.
     * 0: no retry, 1: one retry, n: n retries
     */
    public int getRetryCnt() {
        return retryCnt;
    } // end of getRetryCnt


    /**
     * Returns the number of messages sent, or 0 if no messenger is set.
     */
    public synchronized long getTotalCounter() {
        // Without a messenger the counter reads as zero instead of throwing.
        if (messenger == null)
            return 0;
        return messenger.getTotalCounter();
    } // end of getTotalCounter


    /**
     * Resets the number of messages sent.
     */
    public synchronized void resetTotalCounter() {
        // Without a messenger this does nothing.
        if (messenger == null)
            return;
        messenger.resetTotalCounter();
    } // end of resetTotalCounter


    /**
     * This method returns the number of successful messages, or 0 if no
     *  messenger is set.
     */
    public synchronized long getSuccessCounter() {
        if (messenger == null)
            return 0;
        return messenger.getSuccessCounter();
    } // end of getSuccessCounter


    /**
     * This method resets the success-counter.
     */
    public synchronized void resetSuccessCounter() {
        if (messenger == null)
            return;
        messenger.resetSuccessCounter();
    } // end of resetSuccessCounter


    /**
     * Configures all slaves using standard 32-bit register addressing.
     * Method calls configureStandard32BitMode(int) for all slave devices.
     */
    public void configureStandard32BitMode() {
        // The loop runs from index 0 through maxSlaveCnt, so the broadcast slot is configured too.
        // Each call takes and releases the lock separately.
        for (int i = 0; i < slaveConfigFlagsArr.length; i++)
            configureStandard32BitMode(i);
    } // end of configureStandard32BitMode


    /**
     * Configures all slaves using single register 32 bit mode.
     * Method calls configureSingleReg32BitMode(int) for all slave devices.
     */
    public void configureSingleReg32BitMode() {
        for (int i = 0; i < slaveConfigFlagsArr.length; i++)
            configureSingleReg32BitMode(i);
    } // end of configureSingleReg32BitMode



    /**
     * Configures all slaves to count references from one.
     * Method calls configureCountFromOne(int) for all slave devices.
     */
    public void configureCountFromOne() {
        // Clears the zero-based bit for every address, including 0.
        for (int i = 0; i < slaveConfigFlagsArr.length; i++)
            configureCountFromOne(i);
    } // end of configureCountFromOne

    /**
     * Configures all slaves to count references from zero.
     * Method calls configureCountFromZero(int) for all slave devices.
     */
    public void configureCountFromZero() {
        for (int i = 0; i < slaveConfigFlagsArr.length; i++)
            configureCountFromZero(i);
    } // end of configureCountFromZero

    /**
     * Configures all slaves using <i>little endian</i> encoding of
     *  32 bit integers. <i>little endian</i> is the default for 32 bit
     *  integers.
     * Method calls configureLittleEndianInts(int) for all slave devices.
     */
    public void configureLittleEndianInts() {
        // The per-slave method has no range check, but this loop stays within the array.
        for (int i = 0; i < slaveConfigFlagsArr.length; i++)
            configureLittleEndianInts(i);
    } // end of configureLittleEndianInts


    /**
     * Configures all slaves using <i>big endian</i> encoding of 32 bit integers.
     * Method calls configureBigEndianInts(int) for all slave devices.
     */
    public void configureBigEndianInts() {
        for (int i = 0; i < slaveConfigFlagsArr.length; i++)
            configureBigEndianInts(i);
    } // end of configureBigEndianInts


    /**
     * Configures all slaves using <i>little endian</i> encoding of 32 bit
     *  IEEE-754 floating point numbers.
     * <i>little endian</i> is the default for 32 bit floating point numbers.
     * Method calls configureLittleEndianFloats(int) for all slave devices.
     */
    public void configureLittleEndianFloats() {
        for (int i = 0; i < slaveConfigFlagsArr.length; i++)
            configureLittleEndianFloats(i);
    } // end of configureLittleEndianFloats


    /**
     * Configures all slaves using swapped encoding of 32 bit
     *  IEEE-754 floating point numbers.<br>
     * Method calls configureSwappedFloats(int) for all slave devices.
     */
    public void configureSwappedFloats() {
        for (int i = 0; i < slaveConfigFlagsArr.length; i++)
            configureSwappedFloats(i);
    } // end of configureSwappedFloats



    /**
     * Configures slave using standard 32-bit integer representation.<br>
     * This is the default mode. Every element of a float or int array is
     *  passed as a pair of 16 bit registers.
     *
     * @param slaveAddr 0: broadcast, 1-247: slave addresses
     */
    public synchronized void configureStandard32BitMode(int slaveAddr) {
        // Clearing the bit restores two registers per 32-bit value; the other flags are kept.
        if ((slaveAddr < 0) || (slaveAddr > maxSlaveCnt))
            throw new IllegalArgumentException("Slave address out of range");
        slaveConfigFlagsArr[slaveAddr] &= ~DANIEL_ENRON_32_BIT_MODE;
    } // end of configureStandard32-bit-mode


    /**
     * Configures use of 32-bit values over single registers.<br>
     * This function sets the "DANIEL_ENRON_32_BIT_MODE" of
     *  the w/r functions.
     * If an int or float array of size <code>n</code> is supplied to the read-registers
     *  functions, then the slave is queried for <code>n</code> registers.
     *
     * @param slaveAddr 0: broadcast, 1-247: slave addresses
     */
    public synchronized void configureSingleReg32BitMode(int slaveAddr) {
        if ((slaveAddr < 0) || (slaveAddr > maxSlaveCnt))
            throw new IllegalArgumentException("Slave address out of range");
        // Only this bit is set, so endian and reference settings are kept.
        slaveConfigFlagsArr[slaveAddr] |= DANIEL_ENRON_32_BIT_MODE;
    } // end of configureSingleReg32BitMode(int)


    /**
     * Configure element offsets for coils, inputs discretes, input registers and
     *  holding registers to start count from one.
     * @param slaveAddr 0: broadcast, 1-247: slave addresses
     */
    public synchronized void configureCountFromOne(int slaveAddr) {
        if ((slaveAddr < 0) || (slaveAddr > maxSlaveCnt))
            throw new IllegalArgumentException("Slave address out of range");
        // With this bit clear, every reference passed in is decremented by one before it is sent.
        slaveConfigFlagsArr[slaveAddr] &= ~REFERENCES_START_AT_ZERO;
    } // end of configureCountFromOne


    /**
     * Configure element offsets for coils, inputs discretes, input registers and
     *  holding registers to count from zero.
     * Element 1 is reached by specifying offset 0.
     * @param slaveAddr 0: broadcast, 1-247: slave addresses
     */
    public synchronized void configureCountFromZero(int slaveAddr) {
        if ((slaveAddr < 0) || (slaveAddr > maxSlaveCnt))
            throw new IllegalArgumentException("Slave address out of range");
        // With this bit set, references are sent as given, so element 1 is reached with 0.
        slaveConfigFlagsArr[slaveAddr] |= REFERENCES_START_AT_ZERO;
    } // end of configureCountFromZero



    /**
     * Configure 32-bit integer encoding as <i>little endian</i> for slave. <i>little endian</i> is
     *  the default.
     * This is independent of the single register 32-bit mode
     *  (see configureSingleReg32BitMode(int)).
     * @param slaveAddr 0: broadcast, 1-247: slave addresses
     */
    public synchronized void configureLittleEndianInts(int slaveAddr) {
        // No address check here. An address outside 0 to maxSlaveCnt fails on the array index
        // instead of raising the IllegalArgumentException used elsewhere.
        slaveConfigFlagsArr[slaveAddr] &= ~INTS_ARE_BIG_ENDIAN;
    } // end of configureLittleEndianInts

    /**
     * Configure 32-bit integer encoding as <i>big endian</i> for slave.
     * This is independent of the single register 32-bit mode
     *  (see configureSingleReg32BitMode(int)).
     * @param slaveAddr 0: broadcast, 1-247: slave addresses
     */
    public synchronized void configureBigEndianInts(int slaveAddr) {
        // Affects only int conversions; floats use FLOATS_ARE_BIG_ENDIAN.
        slaveConfigFlagsArr[slaveAddr] |= INTS_ARE_BIG_ENDIAN;
    } // end of configureBigEndianInts


    /**
     * Configures 32-bit IEEE-754 <i>little endian</i> floating point number
     *  encoding for slave. <i>little endian</i> is the default.
     * @param slaveAddr 0: broadcast, 1-247: slave addresses
     */
    public synchronized void configureLittleEndianFloats(int slaveAddr) {
        slaveConfigFlagsArr[slaveAddr] &= ~FLOATS_ARE_BIG_ENDIAN;
    } // end of configureLittleEndianFloats(int)


    /**
     * Configures swapped encoding of 32 bit IEEE-754 floating
     *  point numbers at slave. Swapping is <i>not</i> the default.
     * @param slaveAddr 0: broadcast, 1-247: slave addresses
     */
    public synchronized void configureSwappedFloats(int slaveAddr) {
        // Sets the bit that makes float conversions use the big-endian converter.
        slaveConfigFlagsArr[slaveAddr] |= FLOATS_ARE_BIG_ENDIAN;
    } // end of configureSwappedFloats(int)


    /* *******************************************************************
     *  Abstract functions to be implemented by protocol-specific
     *   derived masters
     * ******************************************************************/
    abstract void ensureClosed() throws IllegalStateException;

    /**
     * Declared to throw IllegalStateException when the connection is not open.
     */
    abstract void ensureOpen() throws IllegalStateException;

    /**
     * Reports connection state; the setters above depend on it through ensureClosed.
     */
    public abstract boolean isOpen();

    /** Sends a request and receives the reply; returns the number of bytes received, -1 if evaluation expired */
    abstract int deliverMessage(int slaveAddr, int functCode, byte[] sendArr, int sendCnt, byte[] receiveArr, int receiveCnt) throws java.io.IOException, BusProtocolException;

    /**
     * Declared to close the connection and may throw IOException.
     */
    public abstract void closeProtocol() throws IOException;

    /* ********************* end of abstracts ************************** */

} // end of class MbusMasterFunctions
