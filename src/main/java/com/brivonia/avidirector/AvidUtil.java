package com.brivonia.avidirector;

import com.dalsemi.system.ArrayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import se.imsys.system.Ish;

/**
 * Final holder of static helpers with no state: tolerant number parsing, hex and byte-array
 * conversion, polling stream readers with millisecond timeouts, string splitting and substitution,
 * date stamps, and wait/notify signalling. Many parsers report failure by returning NON_NUMERIC
 * instead of throwing, so callers must compare against it.
 */
public final class AvidUtil {

    /**
     * A keyword string in the form getVersion() parses; getVersion(REVISION) returns "7".
     */
    public static final String REVISION = "$Revision: 7 $";
    /**
     * Returned by the parse helpers for null or unparsable input. A genuine input of 2147483647
     * returns the same value and cannot be told apart from a failure. As a float it rounds to
     * 2147483648.0f; comparing a float result with NON_NUMERIC still matches because the int is
     * widened the same way.
     */
    public static final int NON_NUMERIC = Integer.MAX_VALUE;
    public static final String NEWLINE = "\n";

    /**
     * The index equals the nibble value, so HEX_CHARS[n & 0x0f] is the uppercase digit for n: 11
     * gives 'B'.
     */
    public static final char[] HEX_CHARS = new char[] {
	'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
	'A', 'B', 'C', 'D', 'E', 'F'
    };

    public static final char ESCAPE = '\\';

    // Characters that are escaped with a preceding backslash in makeSaveString()
    private static final String specialSaveChars = "=: \t\r\n\f#!";

    public static final void main(String[] args) {}

    
    // Return the keyword value from a "$Keyword: value $" version string
    public static final String getKeyWordString(String strWithKeywords) {
	try {
	    // indexOf(':')+2 skips the colon and the space after it, and lastIndexOf('$')-1 drops the
	    // space before the closing '$', so "$Revision: 7 $" gives "7". The value needs exactly one
	    // space on each side.
	    return strWithKeywords.substring(strWithKeywords.indexOf(':')+2, strWithKeywords.lastIndexOf('$')-1);
	} catch (StringIndexOutOfBoundsException e) {
	    // Reached when the two offsets cross or leave the string, as in "$X:$".
	    return "UNDEFINED";
	}
    }


    // Return the version value from a "$Keyword: value $" version string
    public static final String getVersion(String strWithKeywords) {
	return getKeyWordString(strWithKeywords);
    }


    /**
     * {search, replacement} pairs applied in order by escapeXMLchars through replaceText. The
     * replacements are the percent-encoded forms of '<' and '>'.
     */
    static String[][] XMLSubstitutions = new String[][] {    // Special XML characters that must be substituted for the HTML special character http escape sequence
	{"<", "%3C"},
	{">", "%3E"}
    };


    /**
     * Parses a string boolean value into a boolean type value
     * @param strBoolean the string value, i.e. "true", "false", etc
     * @return true or false depending on strBoolean string value, false if null, ""
     */
    public static boolean parseBoolean(String strBoolean) {
	boolean return_val = false;
	if (strBoolean != null && strBoolean.length() > 0) {
	    strBoolean = strBoolean.trim();
	    // Only the first non-blank character decides. "yes", "True" and "10" are true; "0", "no",
	    // "false" and any other text are false.
	    if (strBoolean.length() > 0 && (strBoolean.charAt(0) == '1' || strBoolean.charAt(0) == 'T' || strBoolean.charAt(0) == 't' || strBoolean.charAt(0) == 'Y' || strBoolean.charAt(0) == 'y'))
		return_val = true;
	}
	return return_val;
    }


    /**
     * Parses a string integer value into an int type value
     * @param strInt the string value, i.e. "1","2", "-3", etc
     * @return the int value of input string or 0x7fffffff (Integer.MAX_VALUE). 0x7fffffff if input value null or ""
     */
    public static final int parseInt(String strInt) {
	if (strInt != null) {
	    strInt = strInt.trim();
	    try {
		// Integer.parseInt accepts an optional leading '-'. Decimals such as "1.5" and
		// out-of-range values such as "2147483648" give NON_NUMERIC.
		return Integer.parseInt(strInt);
	    } catch (NumberFormatException e) {
		return NON_NUMERIC;
	    }
	}
	return NON_NUMERIC;
    }


    /**
     * Parses a hexadecimal string integer value into an int type value
     * @param strInt the string value, i.e. "1","2", "ff", etc
     * @return the int value of input string or 0x7fffffff (Integer.MAX_VALUE). 0x7fffffff if input value null or ""
     */
    public static final int parseIntHex(String strInt) {
	if (strInt != null) {
	    strInt = strInt.trim();
	    try {
		// Radix 16 accepts either letter case and a leading '-', but no "0x" prefix: "ff" gives
		// 255 and "0xff" gives NON_NUMERIC.
		return Integer.parseInt(strInt, 16);
	    } catch (NumberFormatException e) {
		return NON_NUMERIC;
	    }
	}
	return NON_NUMERIC;
    }


    /**
     * Parses a String to a long String integer value
     * @param strLong the string value, i.e. "1","2", "-3", etc
     * @return the long value of input string or 0x7fffffff (Integer.MAX_VALUE). 0x7fffffff if input value null or ""
     */
    public static final long parseLong(String strLong) {
	if (strLong != null) {
	    strLong = strLong.trim();
	    try {
		return Long.parseLong(strLong);
	    } catch (NumberFormatException e) {
		// The int sentinel is widened to long, so a parsed 2147483647 is indistinguishable from a
		// failure here too.
		return NON_NUMERIC;
	    }
	}
	return NON_NUMERIC;
    }


    /**
     * Parse a String to a float value
     * @param strFloat the string value, i.e. "1", "1.0", "1.01234", "0", "-3" etc
     * @return the float value of the string or 0x7fffffff (Integer.MAX_VALUE as float) if strFloat is null or not numeric
     */
    public static final float parseFloat(String strFloat) {
	if (strFloat != null) {
	    strFloat = strFloat.trim();
	    try {
		return Float.parseFloat(strFloat);
	    } catch (NumberFormatException e) {
		// (float)Integer.MAX_VALUE rounds to 2147483648.0f.
		return NON_NUMERIC;
	    }
	}
	return NON_NUMERIC;
    }


    /**
     * Parse a String to a double value
     * @param strDouble the string value, i.e. "1", "1.0", "1.01234", "0", "-3" etc
     * @return the double value of the string or 0x7fffffff (Integer.MAX_VALUE as double) if strDouble is null or not numeric
     */
    public static final double parseDouble(String strDouble) {
	if (strDouble != null) {
	    strDouble = strDouble.trim();
	    try {
		// Double.valueOf also accepts exponent forms such as "1e3", which stringToDouble does not.
		return Double.valueOf(strDouble).doubleValue();
	    } catch (NumberFormatException e) {
		return NON_NUMERIC;
	    }
	}
	return NON_NUMERIC;
    }


    /**
     * Return an input byte variable as an unsigned byte
     *
     * @param inputByte the input byte
     * @return the input byte as an unsigned byte
     */
    public static final int getUnsignedByte(byte inputByte) {
	// Bytes are signed. Adding 256 maps -128..-1 onto 128..255, so (byte)0xFE = -2 becomes 254.
	int unsignedByte = inputByte;
	if (inputByte < 0)
	    unsignedByte+=256;
	return unsignedByte;
    }


    /**
     * Return an input integer value as an unsigned byte
     *
     * @param inputByte the input integer value
     * @return the unsigned byte value (0-255) of the input value as an int
     */
    public static final int getUnsignedByte(int inputByte) {
	// Only negative values are shifted, so the result is 0-255 only for inputs in -128..255: -1
	// gives 255, while 300 comes back unchanged.
	int unsignedByte = inputByte;
	if (inputByte < 0)
	    unsignedByte+=256;
	return unsignedByte;
    }


    /**
     * Tests if the character is a decimal digit ('0'-'9')
     *
     * @param hexCharacter the character to test.
     * @return true if the character is a digit ('0'-'9'), false otherwise.
     */
    public static final boolean isNumber(char hexCharacter) {
	// Decimal digits only; the hex letters 'A'-'F' return false.
	if (hexCharacter >= '0' && hexCharacter <= '9')
	    return true;
	return false;
    }


    /**
     * Return a byte nibble (4 bit value) as a ASCII hex character ('0'-'9','A'-'F').
     *
     * @param nibble a byte representing the hex digit.
     * @return the hex digit as an ASCII characters ('0'-'9','A'-'F').
     */
    public static final char getHexCharacter(byte nibble) {
	// Only the low four bits are used, so 0x3C gives 'C'.
	return HEX_CHARS[nibble & 0x0f];
    }


    /**
     * Return an integer nibble (4 bit value) as a ASCII hex character ('0'-'9','A'-'F').
     *
     * @param nibble the hex digit as an integer.
     * @return the hex digit as an ASCII characters ('0'-'9','A'-'F').
     */
    public static final char getHexCharacter(int nibble) {
	return HEX_CHARS[nibble & 0x0f];
    }


    /**
     * Return an ASCII hex character ('0'-'9','A'-'F','a'-'f') as an integer value.
     *
     * @param hexChar the hex digit to convert as an ASCII characters ('0'-'9','A'-'F').
     * @return the hex digit as an integer (0-15).
     */
    public static final int getHexToInt(char hexChar) {
	int hexInt = 0;
	if (hexChar >= '0' && hexChar <= '9') {
	    hexInt = hexChar - '0';
	} else if (hexChar >= 'A' && hexChar <= 'F') {
	    hexInt = 10 + hexChar - 'A';
	} else if (hexChar >= 'a' && hexChar <= 'f') {
	    hexInt = 10 + hexChar - 'a';
	} else
	    throw new IllegalArgumentException("Invalid hexadecimal digit: "+hexChar);
	return hexInt;
    }


    /**
     * Return an signed byte as an unsigned byte Hexadecimal value string
     *
     * @param inputByte the byte value
     * @return a 2 character string with the Hexadecimal value of the unsigned byte
     */
    public static final String getUnsignedByteAsHexString(byte inputByte) {
	int unsignedByte = inputByte;
	// Example: (byte)0xFE is -2, becomes 254 and prints as "FE".
	if (inputByte < 0)
	    unsignedByte+=256;
	return new String(getUnsignedLongAsHexByteArray(unsignedByte, 2, true));
    }


    /**
     * Return an unsigned byte as an Hexadecimal value string
     *
     * @param byteInt the int value of the byte (0-255)
     * @return a 2 character string with the Hexadecimal value of the unsigned byte
     */
    public static final String getUnsignedByteAsHexString(int byteInt) {
	// Values above 255 are not rejected; only the low two nibbles are printed, so 0x1FF gives
	// "FF".
	if (byteInt < 0)
	    byteInt+=256;
	return new String(getUnsignedLongAsHexByteArray(byteInt, 2, true));
    }


    /**
     * Return an word (unsigned short) as a Hexadecimal value string
     *
     * @param wordShort the word/short value (0-65535) of the input value
     * @return a 4 character string with the Hexadecimal value of the input value
     */
    public static final String getUnsignedWordAsHexString(short wordShort) {
	int inputVal = wordShort;
	// Only four nibbles are printed, so the output is the low 16 bits whether or not the
	// adjustment runs. (short)-1 gives "FFFF" and (short)-2 gives "FFFE".
	if (wordShort < -1)
	    inputVal+=65536;
	return new String(getUnsignedLongAsHexByteArray(inputVal, 4, true));
    }


    /**
     * Return an integer value (converted to an unsigned word) as a Hexadecimal value string
     *
     * @param wordShort the word/short value (0-65535) of the input value
     * @return a 4 character string with the Hexadecimal value of the input value
     */
    public static final String getUnsignedWordAsHexString(int wordShort) {
	// Only the low 16 bits are printed, so 0x12345 gives "2345".
	return new String(getUnsignedLongAsHexByteArray(wordShort, 4, true));
    }


    /**
     * Return an integer value as a Hexadecimal value string
     *
     * @param intVal the 32 bit integer value
     * @return an 8 character string with the Hexadecimal value of the input value
     */
    public static final String getUnsignedIntAsHexString(int intVal) {
	// The int is sign-extended to long, but only 8 nibbles are printed, so -1 gives "FFFFFFFF".
	return new String(getUnsignedLongAsHexByteArray(intVal, 8, true));
    }


    /**
     * Return an integer value as a Hexadecimal value string with a specific number of characters in the string
     *
     * @param intVal the 32 bit integer value
     * @param charsInString the number of characters that shall be in the string. If the value has less "nibbles" than charsInString
     *                      the string will be padded to the left with zeroes.
     * @return a string with the Hexadecimal value of the input value
     */
    public static final String getUnsignedIntAsHexString(int intVal, int charsInString) {
	return new String(getUnsignedLongAsHexByteArray(intVal, charsInString, true));
    }


    /**
     * Return an integer value as a Hexadecimal value string with a specific number of characters in 
     * the string, and an optiona prepadding of zeroes
     *
     * @param intVal the 32 bit integer value
     * @param charsInString the number of characters that shall be in the string. If the value has less "nibbles" than charsInString
     *                      the string will be padded to the left with zeroes.
     * @param prepad if true, then zeroes will be prepadded to the string, otherwise leading zeroes are left out.
     * @return a string with the Hexadecimal value of the input value
     */
    public static final String getUnsignedIntAsHexString(int intVal, int charsInString, boolean prepad) {
	return new String(getUnsignedLongAsHexByteArray(intVal, charsInString, prepad));
    }


    /**
     * Convert an integer value into a byte array with the corresponding Hexadecimal values
     *
     * @param intVal the 32 bit integer value to convert
     * @param charsInString the number of characters that shall be in the string. If the value has less "nibbles" than charsInString
     *                      the string will be padded to the left with zeroes.
     * @param prepad if true, then zeroes will be prepadded to the string, otherwise leading zeroes are left out.
     * @return a byte array with the Hexadecimal values of the input value
     */
    public static final byte[] getUnsignedIntAsHexByteArray(int intVal, int charsInString, boolean prepad) {
	return getUnsignedLongAsHexByteArray(intVal, charsInString, prepad);
    }


    /**
     * Return a long value as a Hexadecimal value string padded with zeroes
     *
     * @param longVal the long value
     * @return an 16 character string with the Hexadecimal value of the input value
     */
    public static final String getUnsignedLongAsHexString(long longVal) {
	return new String(getUnsignedLongAsHexByteArray(longVal, 16, true));
    }


    /**
     * Return a long value as a Hexadecimal value string with a specific number of characters in the string
     *
     * @param longVal the 64 bit long integer value
     * @param charsInString the number of characters that shall be in the string. If the value has less "nibbles" than charsInString
     *                      the string will be padded to the left with zeroes.
     * @return a string with the Hexadecimal value of the input value
     */
    public static final String getUnsignedLongAsHexString(long longVal, int charsInString) {
	return new String(getUnsignedLongAsHexByteArray(longVal, charsInString, true));
    }


    /**
     * Return a long value as a Hexadecimal value string with a specific number of characters in the string
     *
     * @param longVal the 64 bit long integer value
     * @param charsInString the number of characters that shall be in the string. If the value has less "nibbles" than charsInString
     *                      the string will be padded to the left with zeroes.
     * @param prepad if true, then zeroes will be prepadded to the string, otherwise leading zeroes are left out.
     * @return a string with the unsigned Hexadecimal value of the input value
     */
    public static final String getUnsignedLongAsHexString(long longVal, int charsInString, boolean prepad) {
	return new String(getUnsignedLongAsHexByteArray(longVal, charsInString, prepad));
    }


    /**
     * Convert a long value into a byte array with the corresponding Hexadecimal values
     *
     * @param longVal the 64 bit long integer value to convert
     * @param charsInString the number of characters that shall be in the string. If the value has less "nibbles" than charsInString
     *                      the string will be padded to the left with zeroes.
     * @param prepad if true, then zeroes will be prepadded to the string, otherwise leading zeroes are left out.
     * @return a byte array with the Hexadecimal values of the input value, or an empty array if longVal is NON_NUMERIC
     */
    public static final byte[] getUnsignedLongAsHexByteArray(long longVal, int charsInString, boolean prepad) {
	// A value equal to NON_NUMERIC is taken as "no number" and yields an empty array. An int or
	// long holding exactly 0x7fffffff therefore prints as "" from every hex helper that goes
	// through here.
	if (longVal == NON_NUMERIC)
	    return new byte[0];
	int i;
	byte outputBuf[] = new byte[charsInString];
	// Nibbles are written from the right end, and bits above charsInString*4 are dropped: 0x12345
	// with 4 chars gives "2345".
	for (i=outputBuf.length-1; i>=0; i--) {
	    outputBuf[i] = (byte)HEX_CHARS[(int)(longVal & 0x0f)];
	    longVal >>>= 4;
	    // Without prepad, the loop stops once only zero bits remain or the buffer is full, and i
	    // is then the index of the most significant digit written. Example: 0x1A with 8 chars
	    // writes 'A' at 7 and '1' at 6, then stops with i=6, giving "1A". A value of 0 still
	    // writes one '0'.
	    if (prepad == false && (longVal == 0 || i == 0))
		break;
	}
	if (prepad)
	    return outputBuf;
	// Copies from the most significant digit written to the end of the buffer.
	byte[] withoutLeadingZeroes = new byte[outputBuf.length-i];
	System.arraycopy(outputBuf, i, withoutLeadingZeroes, 0, withoutLeadingZeroes.length);
	outputBuf = null;
	return withoutLeadingZeroes;
    }


    /**
     * Return a byte array variable as ASCII hexdecimal values(0-F) concatenated in a string
     *
     * @param byteArr the bytearray as input
     * @param offs starting index in the byteArray
     * @param count number of bytes to convert
     * @param fieldSep separator character between each value pair. No separator if char is '\0'
     * @return the byte array converted into string of Hexadecimal values
     */
    public static final String getByteArrayAsHexString(byte[] byteArr, int offs, int count, char fieldSep) {

	// A null array or a count of zero or less returns "" before offs is used. Otherwise offs+count
	// must stay inside byteArr.
	if (byteArr == null || count <= 0)
	    return "";

	boolean doSep = (fieldSep != '\0');

	char[] outArray = null;
	// With a separator each byte takes three chars, and the separator after the last byte is cut
	// off at the end: {0x01, 0xAB} with ',' gives "01,AB".
	if (doSep)
	    outArray = new char[count*3];
	else
	    outArray = new char[count*2];

	int i = 0;
	int outIdx = 0;
	while (i<count) {
	    int byteIdx = offs + i++;
	    // The byte is sign-extended to int before the shift, so the mask is needed to get 'A'
	    // rather than an out-of-range index for (byte)0xAB.
	    outArray[outIdx++] = HEX_CHARS[((byteArr[byteIdx]>>>4)&0x0f)];
	    outArray[outIdx++] = HEX_CHARS[(byteArr[byteIdx]&0x0f)];
	    if (doSep)
		outArray[outIdx++] = fieldSep;
	}
	if (doSep)
	    return new String(outArray, 0, outArray.length - 1);
	else
	    return new String(outArray);
    }


    /**
     * Return a byte array variable as ASCII hexdecimal values(0-F) concatenated in a string
     *
     * @param byteArr the bytearray as input
     * @param offs starting index in the byteArray
     * @param count number of bytes to convert
     * @return the byte array converted into string of Hexadecimal values
     */
    public static final String getByteArrayAsHexString(byte[] byteArr, int offs, int count) {

	if (byteArr != null)
	    return getByteArrayAsHexString(byteArr, offs, count, '\0');
	else
	    return "";

    }


    /**
     * Return a byte array variable as ASCII hexdecimal values(0-F) concatenated in a string
     *
     * @param byteArr the bytearray as input
     * @return the byte array converted into string of Hexadecimal values
     */
    public static final String getByteArrayAsHexString(byte[] byteArr) {

	if (byteArr != null)
	    return getByteArrayAsHexString(byteArr, 0, byteArr.length);
	else
	    return "";

    }


    /**
     * Return a byte array variable as ASCII hexdecimal values(0-F) concatenated in a string with a separator between each
     *
     * @param byteArr the bytearray as input
     * @return the byte array converted into string of Hexadecimal values with form 00,01,3A
     */
    public static final String getByteArrayAsHexString(byte[] byteArr, char sepChar) {

	if (byteArr != null)
	    return getByteArrayAsHexString(byteArr, 0, byteArr.length, sepChar);
	else
	    return "";

    }


    /**
     * Return a string as ASCII hexdecimal values(0-F) concatenated in a string
     *
     * @param str the string as input
     * @return the string converted into string of Hexadecimal values without spaces
     */
    public static final String getStringAsHexString(String str) {

	if (str != null)
	    return getByteArrayAsHexString(str.getBytes(), 0, str.length(), '\0');
	else
	    return "";

    }


    /**
     * Return a string as ASCII hexdecimal values(0-F) concatenated in a string
     *
     * @param str the string as input
     * @param offs starting index in the string
     * @param count number of elements to convert
     * @return the string converted into string of Hexadecimal values without spaces
     */
    public static final String getStringAsHexString(String str, int offs, int count) {

	// offs and offs+count must lie within str, or substring throws.
	if (str != null)
	    return getByteArrayAsHexString(str.substring(offs, offs+count).getBytes(), 0, count, '\0');
	else
	    return "";

    }


    /**
     * Return a string as ASCII hexdecimal values(0-F) concatenated in a string with comma added between each hex character pair
     *
     * @param str the string as input
     * @return the string converted into string of Hexadecimal values with a comma between the values 
     */
    public static final String getStringAsHexStringCSV(String str) {

	if (str != null)
	    return getByteArrayAsHexString(str.getBytes(), 0, str.length(), ',');
	else
	    return "";

    }


    /**
     * Return a string as ASCII hexdecimal values(0-F) concatenated in a string with comma added between each hex character pair
     *
     * @param str the string as input
     * @param offs starting index in the string
     * @param count number of elements to convert
     * @return the string converted into string of Hexadecimal values with a comma between the values 
     */
    public static final String getStringAsHexStringCSV(String str, int offs, int count) {

	if (str != null)
	    return getByteArrayAsHexString(str.substring(offs, offs+count).getBytes(), 0, count, ',');
	else
	    return "";

    }


    /**
     * Return a byte array as a string using ASCII printable characters. Non printable characters will be represented using $XX
     *
     * @param byteArr the bytearray as input
     * @param offs starting index in the byteArray
     * @param count number of bytes to convert
     * @return the byte array converted into string with either printable ASCII characters or control characters as $XX
     */
    public static final String getByteArrayAsStringWithHexCodes(byte[] byteArr, int offs, int count) {
	if (byteArr == null || count <= 0)
	    return "";

	StringBuffer byteStr = new StringBuffer(count*2);
	for (int i=0; i<count; i++) {
	    byte outByte = byteArr[offs+i];
	    // CR and LF get readable tags instead of $0D and $0A so that line structure stays visible.
	    if (outByte == '\r')
		byteStr.append("<CR>");
	    else if (outByte == '\n')
		byteStr.append("<LF>");
	    else if (outByte >= ' ' && outByte <= '~') // Printable ASCII characters
		byteStr.append((char)outByte);
	    else { // Use hex code: $01, $BE, etc
		byteStr.append('$').append(HEX_CHARS[((outByte>>>4)&0x0f)]).append(HEX_CHARS[outByte&0x0f]);
	    }
	}
	return byteStr.toString();
    }


    /**
     * Return a byte array as a string using ASCII printable characters. Non printable characters will be represented using $XX
     *
     * @param byteArr the bytearray as input
     * @return the byte array converted into string with either printable ASCII characters or control characters as $XX
     */
    public static final String getByteArrayAsStringWithHexCodes(byte[] byteArr) {
	if (byteArr != null)
	    return getByteArrayAsStringWithHexCodes(byteArr, 0, byteArr.length);
	else
	    return "";
    }


    /**
     * Return a string with any non printable characters in hex as ASCII hexdecimal values(0-F) concatenated in a string
     *
     * @param str the string as input
     * @return the string converted into string with non printable ASCII characters as $XX 
     */
    public static final String getStringWithHexCodes(String str) {

	if (str != null)
	    return getByteArrayAsStringWithHexCodes(str.getBytes(), 0, str.length());
	else
	    return "";

    }


    /**
     * Return a string with any non printable characters in hex as ASCII hexdecimal values(0-F) concatenated in a string
     *
     * @param str the string as input
     * @param offs starting index in the string
     * @param count number of elements to convert
     * @return the string converted into string with non printable ASCII characters as $XX 
     */
    public static final String getStringWithHexCodes(String str, int offs, int count) {

	if (str != null)
	    return getByteArrayAsStringWithHexCodes(str.substring(offs, offs+count).getBytes(), 0, count);
	else
	    return "";

    }


    /**
     * Convert a string of ASCII hexdecimal values( e.g "6162") into an array ASCII characters ("ab")
     *
     * @param hexadStr the string of ASCII hexdecimal values (e.g. "6162")
     * @return array with converted ASCII characters
     */
    public static final String decodeHexString(String hexadStr) {
	if (hexadStr != null) {
	    int count = hexadStr.length();
	    StringBuffer sb = new StringBuffer(count / 2);
	    for (int i = 0; i < count; i += 2) {
		// Two hex digits make one char, so "6162" gives "ab". The input must have even length, or
		// substring throws on the last digit, and contain only hex digits, or parseInt throws.
		sb.append((char)Integer.parseInt(hexadStr.substring(i, i+2), 16));
	    }
	    return sb.toString();
	} else
	    return "";
    }


    /**
     * Convert a string of ASCII hexdecimal values( e.g "6162") into an byte array of binary values (97dec, 98dec)
     *
     * @param hexStr the string of ASCII hexdecimal values (e.g. "6162")
     * @return array with converted bytes (0-255)
     */
    public static final byte[] decodeHexStringAsByteArray(String hexStr) {
	if (hexStr != null) {
	    int count = hexStr.length();
	    byte[] outArr = new byte[count / 2];
	    int outIdx = 0;
	    for (int i = 0; i < count; i += 2) {
		// Pairs digits as decodeHexString does; values 0x80-0xFF wrap to negative bytes, so "FF"
		// gives -1.
		outArr[outIdx++] = (byte)Integer.parseInt(hexStr.substring(i, i+2), 16);
	    }
	    return outArr;
	} else
	    return new byte[0];
    }


    /**
     * Convert a string array of ASCII hexdecimal values( e.g "59","48") into an byte array of binary values (89dec, 72dec)
     *
     * @param hexStrArray the string array of hex values "AB","CD" etc.
     * @return array with converted bytes (0-255) or zero length array if not possible. Strings that are not hex values
     *         are added to the array as their raw characters
     */
    public static final byte[] decodeHexStringArrayAsByteArray(String[] hexStrArray) {
	// Null or empty input returns an empty array.
	if (hexStrArray != null && hexStrArray.length > 0) {
	    int count = hexStrArray.length;
	    int byteVal = 0;
	    byte[] outArr = new byte[count];
	    int outIdx = 0;
	    for (int i = 0; i < count; i++) {
                if (outIdx == outArr.length) {
                    // Expand the array
                    byte[] newArr = new byte[outArr.length * 2];
                    System.arraycopy(outArr, 0, newArr, 0, outIdx);
                    outArr = newArr;
                    newArr = null;
                }
		// A token that parses as hex becomes one byte holding its low 8 bits ("1FF" gives 0xFF).
		// Anything else is copied character by character, including "7fffffff", which equals
		// NON_NUMERIC. Example: {"41", "zz"} gives {0x41, 'z', 'z'}. An empty token adds no bytes.
		if ((byteVal=parseIntHex(hexStrArray[i])) != NON_NUMERIC) {
		    if (outIdx == outArr.length) {
			// Expand the array
			byte[] newArr = new byte[outArr.length * 2];
			System.arraycopy(outArr, 0, newArr, 0, outIdx);
			outArr = newArr;
                        newArr = null;
		    }
		    outArr[outIdx++] = (byte)byteVal;
		} else {
		    // Not a hex value, add the raw characters of the String to the array
		    for (int idx=0; idx<hexStrArray[i].length(); idx++) {
			if (outIdx == outArr.length) {
			    // Expand the array
			    byte[] newArr = new byte[outArr.length + hexStrArray[i].length()];
			    System.arraycopy(outArr, 0, newArr, 0, outIdx);
			    outArr = newArr;
                            newArr = null;
			}
			outArr[outIdx++] = (byte)hexStrArray[i].charAt(idx);
		    }
		}
	    }
            // Trimmed to the bytes written, since empty tokens can leave the array shorter than
            // its initial size.
            if (outIdx < outArr.length) {
		// The array was not filled, so newly create a correct size array
		byte[] newArr = new byte[outIdx];
		System.arraycopy(outArr, 0, newArr, 0, outIdx);
		outArr = newArr;
                newArr = null;
            }
	    return outArr;
	} else
	    return new byte[0];
    }


    /**
     * Return an integer variable as ASCII hexdecimal values(0-F) concatenated in a string
     * in the form #AABBCC with a preceding # suitable as a HTML color code.
     * 
     * @param byteInt the integer value to convert (e.g. 0x0102 converted into #000102)
     * @return the integer value converted into a string of Hexadecimal values in the form #000000
     */
    public static final String getIntAsHTMLHexString(int byteInt) {

	// Six nibbles are emitted, so only the low 24 bits are kept: 0xFF123456 gives "#123456".
	char[] outArray = new char[7];
	outArray[0] = '#';
	for (int i=5; i>=0; i--) {
	    outArray[i+1] = HEX_CHARS[byteInt&0x0f];
	    byteInt>>>=4;
	}
	return new String(outArray);

    }


    /**
     * Return a byte array variable as reversed compared to getByteArrayAsHexString order ASCII hexdecimal values(0-F) concatenated in a string
     *
     * @param byteArr the bytearray as input
     * @param offs starting index in the byteArray
     * @param count number of bytes to convert
     * @param fieldSep separator character between each value pair. No separator if char is '\0'
     * @return the byte array converted into string of Hexadecimal values
     */
    public static final String getByteArrayAsReverseHexString(byte[] byteArr, int offs, int count, char fieldSep) {

	if (byteArr == null || count <= 0)
	    return "";

	boolean doSep = (fieldSep != '\0');

	char[] outArray = null;
	if (doSep)
	    outArray = new char[count*3];
	else
	    outArray = new char[count*2];

	int i = 0;
	int outIdx = 0;
	// Walks from the last byte back to offs: {0x01, 0x02} gives "0201", which prints a
	// little-endian value most significant byte first.
	int startIdx = offs + (count-1);
	while (i<count) {
	    int byteIdx = startIdx - i++;
	    outArray[outIdx++] = HEX_CHARS[((byteArr[byteIdx]>>>4)&0x0f)];
	    outArray[outIdx++] = HEX_CHARS[(byteArr[byteIdx]&0x0f)];
	    if (doSep)
		outArray[outIdx++] = fieldSep;
	}
	if (doSep)
	    return new String(outArray, 0, outArray.length - 1);
	else
	    return new String(outArray);

    }


    /**
     * Convert IP address string in the form 11.22.33.44 to a long value
     * @param ipStr The IP address as a string, e.g. "192.168.7.15"
     * @return Returns the long value, or 0x7fffffff if not parseable
     */
    public static final long parseIPStringToLong(String ipStr) {

	// The result stays NON_NUMERIC on any NumberFormatException. That includes a null ipStr, which
	// falls to Long.parseLong and throws there.
	long retValue = NON_NUMERIC;
	try {
	    // Only strings of at least four characters with a dot after position 0 are tried as dotted
	    // quads. Any other string is parsed as a plain decimal long, so "12345" gives 12345.
	    if (ipStr != null && ipStr.length() >= 4 && ipStr.indexOf('.') > 0) {
		// Probably an IP address
		String[] octets = AvidUtil.parseString(ipStr, '.');
		// Anything other than exactly four parts leaves the NON_NUMERIC result.
		if (octets.length == 4) {
		    retValue = 0L;
		    retValue+= ((long)(Integer.parseInt(octets[0]) & 0xff))<<24;
		    retValue+= ((long)(Integer.parseInt(octets[1]) & 0xff))<<16;
		    retValue+= ((long)(Integer.parseInt(octets[2]) & 0xff))<<8;
		    retValue+= ((long)(Integer.parseInt(octets[3]) & 0xff));
		}
	    } else // Not an IP address, then try to convert to long
		retValue = Long.parseLong(ipStr);
	} catch (NumberFormatException e) {
	    // No value returned
	}
	return retValue;
    }


    /**
     *
     * @param str The String to determine if it is set to valid value. Checks for null and 0 length
     * @return Returns true if the string is set to a valid value, i.e. not null and length > 0, else return false
     */
    public static boolean isSet(String str) {
	if (str != null && str.length() > 0)
	    return true;
	return false;
    }


    /**
     *
     * @param f Input float to round
     * @param numDigitsToRoundTo Number of digits after comma to round to
     * @return Returns a rounded off float value
     */
    public static float round(float f, int numDigitsToRoundTo) {
        
        // Math.round(float) returns an int, so results beyond the int range are clamped there.
        if (numDigitsToRoundTo == 0)
            return Math.round(f);
        // Scales by 10^n before rounding. Example round(1.26f, 1): 12.6 rounds to 13, and dividing
        // by 10 gives 1.3.
        int multiplyFactor = 1;
        for(int i=0; i<numDigitsToRoundTo; i++)
            multiplyFactor *= 10;
        return (float)(Math.round(f * multiplyFactor)) / (float)(multiplyFactor);
    }


    /**
     *
     * @param d Input double to round
     * @param numDigitsToRoundTo Number of digits after comma to round to
     * @return Returns a rounded off double value
     */
    public static double round(double d, int numDigitsToRoundTo) {
        
        if (numDigitsToRoundTo == 0)
            return Math.round(d);
        // Same scheme with Math.round(double), which returns a long and rounds halves upward:
        // round(2.5, 0) gives 3.0 and round(-2.5, 0) gives -2.0.
        int multiplyFactor = 1;
        for(int i=0; i<numDigitsToRoundTo; i++)
            multiplyFactor *= 10;
        return (double)(Math.round(d * multiplyFactor)) / (double)(multiplyFactor);
    }


    /**
     * A simple replacement for Float.valueOf(String).
     * Accepts strings in the form "-34.5"
     * @param floatStr The String to be converted 
     * @return Returns the float as a primitive
     */
    public static float stringToFloat(String floatStr) {
	if (floatStr == null)
	    return 0.0f;
	boolean isPositive = true;
	boolean isInteger = true;
	int intPart = 0;
	int fraction = 0;
	int divisor = 1;
	int length = floatStr.length();
	if (length > 0) {
	    int i=0;
	    for (i=0; i<length; i++) {
		char currentChar = floatStr.charAt(i);
		// A '-' counts only as the first character. Later '-' signs, a second '.' and any other
		// non-digit are skipped without error, so "1,234.5" gives 1234.5 and "" gives 0.
		if (currentChar == '-' && i==0)
		    isPositive = false;
		else if (currentChar == '.' && isInteger)
		    isInteger = false;
		else if (currentChar >= '0' && currentChar <= '9') {
		    if (isInteger) {
			intPart *= 10;
			intPart += currentChar - '0';
		    } else {
			// Is the fraction part
			fraction *= 10;
			fraction += currentChar - '0';
			divisor *= 10;
		    }
		}
	    }
	}
	float retFloat = intPart;
	// Example "-34.05": intPart 34, fraction 5, divisor 100, which gives 34.05 before negation.
	retFloat += ((float)fraction) / divisor;
	if (!isPositive)
	    retFloat = -retFloat;
	return retFloat;
    }


    /**
     * Converts a float to a String value
     * @param floatVal The float value to convert to String
     * @return Returns the float as a String
     */
    public static String floatToString(float floatVal) {
        return doubleToString(floatVal);
    }


    /**
     * Converts a float to a String value
     * @param floatVal The float value to convert to String
     * @param roundToDecimals indicates how many decimals that will be converted to String output
     * @return Returns the float with roundToDecimals decimals as a String
     */
    public static String floatToString(float floatVal, int roundToDecimals) {
	return doubleToString(floatVal, roundToDecimals);
    }


    /**
     * Converts a float to a String with 2 decimals and a $ prepadded
     * @param floatVal The float value to convert
     * @return Returns the float rounded of to 2 decimals as a $ string with 2 decimals (e.g. $1.00)
     */
    public static String floatToCurrencyString(float floatVal) {
	return doubleToCurrencyString(floatVal, "$", '.');
    }


    /**
     * Converts a float to a String with 2 decimals and a currency sign prepadded.
     * A comma separator will be added as thousand separator
     * @param floatVal The float value to convert
     * @param currencySymbol The currency symbol in the form of a string, e.g. "kr"
     * @param decimalSep The character separator between the integer and decimal part
     * @return Returns the float rounded of to 2 decimals as a currency string (e.g. $1.00 $10,000.00)
     */
    public static String floatToCurrencyString(float floatVal, String currencySymbol, char decimalSep) {
	return doubleToCurrencyString(floatVal, currencySymbol, decimalSep);
    }


    /**
     * A simple replacement for Double.valueOf(String).
     * Accepts double numbers in the form 234.789
     * @param strDouble String containing the double value, e.g. "123456.789"
     * @return Returns the Double value as a primitive (double)
     */
    public static double stringToDouble(String strDouble) {

	if (strDouble == null)
	    return 0.0d;

	boolean isPositive = true;
	boolean isInteger = true;
	int intPart = 0;
	int frac = 0;
	int divisor = 1;
	int length = strDouble.length();
	int i = 0;
	for (i=0; i<length; i++) {
	    char currentChar = strDouble.charAt(i);
	    // Same lenient rules as stringToFloat: only a leading '-' and the first '.' count, and
	    // other characters are skipped.
	    if (currentChar == '-' && i==0)
		isPositive = false;
	    else if (currentChar == '.' && isInteger)
		isInteger = false;
	    else if (currentChar >= '0' && currentChar <= '9') {
		if (isInteger) {
		    intPart *= 10;
		    intPart += currentChar - '0';
		} else {
		    // Is the fraction part
		    frac *= 10;
		    frac += currentChar - '0';
		    divisor *= 10;
		}
	    }
	}
	double retval = intPart;
	retval += (((double)frac) / (double)divisor);

	return (isPositive) ? retval : -retval;
    }


    /**
     * Converts a double to a String value and does not regard any defined precision.
     * Trailing zeroes of the mantissa are removed, any exponent (e.g. E-6) is kept.
     * @param doubleVal The double value to convert to String
     * @return Returns the double as a String
     */
    public static String doubleToString(double doubleVal) {
	// Covers both 0.0 and -0.0. Without this, the stripping below would turn "0.0" into "0.".
	if (doubleVal == 0.0)
	    return "0";

	/* Split off any exponent, e.g. "1.7976931348623157E308" */
	String rawString = String.valueOf(doubleVal);
	String exponentStr = null;
	// The exponent is split off first so that digits inside it are never stripped.
	int exponentStart = rawString.indexOf('E');
	if (exponentStart > 0) {
	    exponentStr = rawString.substring(exponentStart);
	    rawString = rawString.substring(0, exponentStart);
	}
	/* Remove the trailing zeroes in decimals */
	int zeroCount = 0;
	// Counts zeros from the right end up to the first other character.
	for (int i=rawString.length()-1; i>=0; i--) {
	    if (rawString.charAt(i) != '0')
		break;
	    zeroCount++;
        }
	if (zeroCount > 0)
	    rawString = rawString.substring(0, rawString.length() - zeroCount);
	if (exponentStr != null)
	    rawString += exponentStr;

	return rawString;
    }


    /**
     * Converts a double to a String value with the specified decimals after the comma.
     * If the String representation does not contain all the required decimals, then zeroes will be added
     * at the end, i.e. 1 with 2 decimals is converted to 1.00. Excess decimals are cut off.
     * Any exponent (e.g. E-6) is kept at the end.
     * @param doubleVal The double value to convert to String
     * @return Returns the double as a String
     */
    public static String doubleToString(double doubleVal, int roundToDecimals) {

	// roundToDecimals is clamped to the range 0 to 16.
	if (roundToDecimals < 0)
	    roundToDecimals = 0;
	if (roundToDecimals > 16) // The double value cannot contain more than 16decimals
	    roundToDecimals = 16;
	String rawString = String.valueOf(doubleVal);
	// Zero is forced to "0" so it takes the no-decimal-point path and is padded: 2 decimals gives
	// "0.00".
	if (doubleVal == 0.0d)
	    rawString = "0";

        /* Split off any exponent, e.g. "1.7976931348623157E308" */
	String exponentStr = null;
	int exponentStart = rawString.indexOf('E');
	if (exponentStart > 0) {
	    exponentStr = rawString.substring(exponentStart);
	    rawString = rawString.substring(0, exponentStart);
	}

	int decimalPointIdx = rawString.indexOf('.');
	if (decimalPointIdx >= 0) {
	    // Pad or cut the decimals
	    int strLength = rawString.length();
	    int noDecimals = strLength - decimalPointIdx - 1;
	    // Pads with zeros: 1.5 with 3 decimals gives "1.500".
	    if (roundToDecimals > noDecimals) {
		StringBuffer padBuf = new StringBuffer(rawString);
		for (int i=strLength; i<strLength + (roundToDecimals - noDecimals); i++) {
		    padBuf.append('0');
		}
		rawString = padBuf.toString();
	    } else if (roundToDecimals < noDecimals) {
		// Cuts without rounding: 1.239 with 2 decimals gives "1.23".
		rawString = rawString.substring(0, decimalPointIdx + roundToDecimals + 1);
	    }
	} else {
	    // No decimalpoint, but want to print out n decimals
	    StringBuffer padBuf = new StringBuffer(rawString);
	    padBuf.append('.');
	    for (int i=0; i<roundToDecimals; i++) {
		padBuf.append('0');
	    }
	    rawString = padBuf.toString();
	}
		
	// The exponent goes back after the padded or cut mantissa: 1.5E-6 with 3 decimals gives
	// "1.500E-6".
	if (exponentStr != null)
	    rawString += exponentStr;

	return rawString;
    }


    /**
     * Converts a double to a String with 2 decimals and a $ prepadded
     * @param doubleVal The double value to convert
     * @return Returns the double rounded of to 2 decimals as a $ string with 2 decimals (e.g. $1.00)
     */
    public static String doubleToCurrencyString(double doubleVal) {
	return doubleToCurrencyString(doubleVal, "$", '.');
    }


    /**
     * Converts a double to a String with 2 decimals and a currency sign prepadded.
     * A comma separator will be added as thousand separator
     * @param doubleVal The double value to convert
     * @param currencySymbol The currency symbol in the form of a string, e.g. "kr"
     * @param decimalSep The character separator between the integer and decimal part
     * @return Returns the float rounded of to 2 decimals as a currency string (e.g. $1.00 $10,000.00)
     */
    public static String doubleToCurrencyString(double doubleVal, String currencySymbol, char decimalSep) {

	String rawString = (String.valueOf(doubleVal)).trim();
	// Any value below 0.005, negatives included, prints as zero.
	if (doubleVal < 0.005)
	    rawString = "0.00";
	int rawStrLen = rawString.length();
	StringBuffer retVal = new StringBuffer(rawStrLen + 8);
	int decimalPointIdx = rawString.indexOf('.');
	// The grouping separator is whichever of ',' and '.' is not the decimal separator, so
	// decimalSep ',' gives "1.234,50".
	char grSep = ',';
	if (decimalSep == ',')
	    grSep = '.';

	/* Prepad currency symbol if set */
	if (currencySymbol != null) {
	    retVal.append(currencySymbol);
	}

	/* Total number of digits in the integer section */
	int intDigits = decimalPointIdx;
	// With no decimal point, every character is an integer digit.
	if (intDigits < 0)
	    intDigits = rawStrLen;

	/* Copy the integer digits and add a grouping separator for each thousand */
	for (int i=0; i<intDigits; i++) {
	    retVal.append(rawString.charAt(i));
	    // A separator follows a digit when a positive multiple of three digits remains: 1234567.5
	    // gives "$1,234,567.50".
	    int digitsLeft = intDigits - 1 - i;
	    if (digitsLeft != 0 && (digitsLeft%3) == 0)
		retVal.append(grSep);
	}

	/* Prepare decimal section */
	retVal.append(decimalSep);
	if (decimalPointIdx > 0) {
	    /* Then add the decimals according to the rawString */
	    for (int i=decimalPointIdx+1; i<decimalPointIdx+3; i++) {
		if (i < rawStrLen) {
		    retVal.append(rawString.charAt(i));
		} else {
		    /* Need to pad with a zero */
		    retVal.append('0');
		}
	    }
	} else {
	    /* No fraction/decimals in the number, then just add two zeroes */
	    retVal.append("00");
	}

	return retVal.toString();

    }


    /**
     * Reads a 4 byte int from the byte array.
     * @param byteArr The Byte array with the binary value
     * @param offs The starting position in the array
     * @return returns the int representation (32bits) of the byte array
     */
    public static final int byteArrayToInt(byte[] byteArr, int offs) {

	// Reads the four bytes starting at offs through ArrayUtils.getInt.
	return ArrayUtils.getInt(byteArr, offs);

    }


    /**
     * Converts an array of bytes into an int with at most 4 bytes.
     * @param byteArr The Byte array with the binary value
     * @param offs The starting position in the array
     * @param count The number of bytes to convert (allowed: 4Bytes=int)
     * @return returns the int representation (32bits) of the byte array, or -1 if something goes wrong.
     */
    public static final int byteArrayToInt(byte[] byteArr, int offs, int count) {

	// offs+count must fit in the array, otherwise -1 is returned. Four 0xFF bytes also decode to
	// -1, so -1 alone does not mean failure.
	if (byteArr == null || byteArr.length < offs+count)
	    return -1;

	int buildVal = 0, byteVal=0;
	for (int i=offs; i<offs+count; i++) {
	    byteVal = byteArr[i];
	    if (byteVal < 0)
		byteVal+= 256;
	    // Big-endian: {0x01, 0x02} gives 0x0102 = 258. With count above 4, the earlier bytes are
	    // shifted out of the int.
	    buildVal = (buildVal<<8) + byteVal;
	}

	return buildVal;

    }


    /**
     * Converts an array of bytes into an int with at most 4 bytes.
     * The byte array should have Intel ordering, meaning the byte offset reversed.
     * @param byteArr The Byte array with the binary value
     * @param offs The starting position in the array
     * @param count The number of bytes to convert (allowed: 4Bytes=int)
     * @return returns the int representation (32bits) of the byte array, or -1 if something goes wrong.
     */
    public static final int byteArrayToIntIntel(byte[] byteArr, int offs, int count) {

	if (byteArr == null || byteArr.length < offs+count)
	    return -1;

	int buildVal = 0, byteVal=0;
	// Little-endian: walks from the last byte down, so {0x01, 0x02} gives 0x0201 = 513.
	for (int i=offs+count-1; i>=offs; i--) {
	    byteVal = byteArr[i];
	    if (byteVal < 0)
		byteVal+= 256;
	    buildVal = (buildVal<<8) + byteVal;
	}

	return buildVal;

    }


    /**
     * Reads an 8 byte long from the byte array.
     * @param byteArr The Byte array with the binary value
     * @param offs The starting position in the array
     * @return returns the long representation (64bits) of the byte array
     */
    public static final long byteArrayToLong(byte[] byteArr, int offs) {
	return ArrayUtils.getLong(byteArr, offs);
    }


    /**
     * Converts an array of bytes into a long with at most 8 bytes.
     * @param byteArr The Byte array with the binary value
     * @param offs The starting position in the array
     * @param count The number of bytes to use in the first byte array (allowed: 8 Bytes=long)
     * @return returns the long representation (64bits) of the byte array, or -1 if something goes wrong.
     */
    public static final long byteArrayToLong(byte[] byteArr, int offs, int count) {

	if (byteArr == null || byteArr.length < offs+count)
	    return -1;

	long buildVal = 0;
	int byteVal=0;
	for (int i=offs; i<offs+count; i++) {
	    byteVal = byteArr[i];
	    if (byteVal < 0)
		byteVal+= 256;
	    // The same big-endian build with a long accumulator, so up to 8 bytes fit.
	    buildVal = (buildVal<<8) + byteVal;
	}

	return buildVal;

    }


    /**
     * Converts a short (2 bytes) into a double byte array (2 bytes)
     * @param theShort The short value to convert
     * @param byteArray The destination in which the bits shall be written. Will be overwritten
     * @param startIdx The offset in the byte array at which the converted short will be written
     */
    public static final void shortToByteArray(short theShort, byte[] byteArray, int startIdx) {

	ArrayUtils.setShort(byteArray, startIdx, theShort);

    }


    /**
     * Converts a short (2 bytes) into a byte array (at most 2 bytes)
     * @param theShort The short value to convert
     * @param byteArray The destination in which the bits shall be written. Will be overwritten
     * @param startIdx The offset in the byte array at which the first byte will be written
     * @param bytesToWrite The number of bytes to write into the byte array
     */
    public static final void shortToByteArray(short theShort, byte[] byteArray, int startIdx, int bytesToWrite) {

	// The short is sign-extended, so with 3 or 4 bytes the extra leading bytes are 0xFF for
	// negative values.
	intToByteArray(theShort, byteArray, startIdx, bytesToWrite);

    }


    /**
     * Converts a short (2 bytes) into a byte array (at most 2 bytes)
     * @param theShort The short value to convert
     * @param bytesToWrite The number of bytes to write into the byte array
     * @return returns a new byte array filled according to the short input value
     */
    public static final byte[] shortToByteArray(short theShort, int bytesToWrite) {

	return intToByteArray(theShort, bytesToWrite);

    }


    /**
     * Converts an int (4 bytes) into a byte array (4 bytes)
     * @param theInt The int value to convert
     * @param byteArray The destination in which the bits shall be written. Will be overwritten, must be 4 bytes or more
     * @param startIdx The offset in the byte array at which the converted int will be written
     */
    public static final void intToByteArray(int theInt, byte[] byteArray, int startIdx) {

	ArrayUtils.setInt(byteArray, startIdx, theInt);
    }


    /**
     * Converts an int (4 bytes) into a byte at most 4 bytes
     * @param theInt The int value to convert
     * @param byteSize The number of bytes to write into the new byte array, max 4 bytes if input integer has 32 bits
     * @return returns a new byte array filled according to the integer input value. The integer value will right adjusted into the bytes, i.e.
     *          if byteSize=2 bytes, then the integers 16 least significant bits will end up in the two bytes, and integer bits 16 and upwards
     *          will be dropped.
     */
    public static final byte[] intToByteArray(int theInt, int byteSize) {
	byte[] retByteArr = new byte[byteSize];
	for (int i=retByteArr.length-1; i>=0; i--) {
	    // Fills from the last index so the low byte lands at the end: 0x12345678 with 2 bytes
	    // gives {0x56, 0x78}. With more than 4 bytes, the unsigned shift leaves zeros in the extra
	    // leading bytes.
	    retByteArr[i] = (byte)(theInt&0xff);
	    theInt = theInt >>> 8;
	}
	return retByteArr;
    }


    /**
     * Converts an int (4 bytes) into a byte at most 4 bytes in Intel format, i.e. least significant byte first
     * @param theInt The int value to convert
     * @param byteSize The number of bytes to write into the new byte array, max 4 bytes if input integer has 32 bits
     * @return returns a new byte array filled according to the integer input value. If byteSize=2 bytes, then the integers
     *          16 least significant bits will end up in the two bytes, and integer bits 16 and upwards will be dropped.
     */
    public static final byte[] intToByteArrayIntel(int theInt, int byteSize) {
	byte[] retByteArr = new byte[byteSize];
	for (int i=0; i<retByteArr.length; i++) {
	    // Low byte first: 0x12345678 with 2 bytes gives {0x78, 0x56}.
	    retByteArr[i] = (byte)(theInt & 0xff);
	    theInt = theInt >>> 8;
	}
	return retByteArr;
    }


    /**
     * Write the integer into a byte array (at most 4 bytes)
     * @param theInt The int value to convert
     * @param byteArray The destination in which the bits shall be written. Will be overwritten
     * @param offs The offset in the byte array at which the first byte will be written
     * @param bytesToWrite The number of bytes to write into the byte array
     */
    public static final void intToByteArray(int theInt, byte[] byteArray, int offs, int bytesToWrite) {

	// Writes nothing when the range does not fit, and the caller gets no indication.
	if (byteArray == null || byteArray.length < offs+bytesToWrite)
	    return;
	int i = offs + bytesToWrite - 1;
	while (i>=offs) {
	    byteArray[i--] = (byte)(theInt&0xff);
	    theInt >>>= 8;
	}
    }


    /**
     * Write the integer into a byte array (at most 4 bytes) in Intel format, i.e. reversed
     * @param theInt The int value to convert
     * @param byteArray The destination in which the bits shall be written. Will be overwritten
     * @param offs The offset in the byte array at which the first byte will be written
     * @param bytesToWrite The number of bytes to write into the byte array
     */
    public static final void intToByteArrayIntel(int theInt, byte[] byteArray, int offs, int bytesToWrite) {

	// Same size guard as the big-endian variant.
	if (byteArray == null || byteArray.length < offs+bytesToWrite)
	    return;
	int i = offs;
	while (i<offs+bytesToWrite) {
	    byteArray[i++] = (byte)(theInt&0xff);
	    theInt >>>= 8;
	}
    }


    /**
     * Converts a long (8 bytes) into a byte array (8 bytes)
     * @param theLong The long value to convert
     * @param byteArray The destination in which the bits shall be written. Will be overwritten, must at least be 8 bytes
     * @param offs The offset in the byte array at which the converted long will be written
     */
    public static final void longToByteArray(long theLong, byte[] byteArray, int offs) {

	ArrayUtils.setLong(byteArray, offs, theLong);

    }


    /**
     * Converts a long into a byte array (at most 8 bytes)
     * @param theLong The long value to convert
     * @param byteArray The destination in which the bits shall be written. Will be overwritten
     * @param offs The offset in the byte array at which the first byte will be written
     * @param bytesToWrite The number of bytes to write into the byte array
     */
    public static final void longToByteArray(long theLong, byte[] byteArray, int offs, int bytesToWrite) {

	// Same size guard; bytes are written big-endian, ending at offs+bytesToWrite-1.
	if (byteArray == null || byteArray.length < offs+bytesToWrite)
	    return;
	int i = offs + bytesToWrite - 1;
	while (i>=offs) {
	    byteArray[i--] = (byte)(theLong&0xffL);
	    theLong = theLong>>>8;
	}

    }


    /**
     * Converts a long (8 bytes) into a byte at most 8 bytes
     * @param theLong The long value to convert
     * @param byteSize The number of bytes to write into the new byte array, max 8 bytes if input long has 64 bits
     * @return returns a new byte array filled according to the long input value. The long value will right adjusted into the bytes, i.e.
     *          if byteSize=2 bytes, then the long's 16 least significant bits will end up in the two bytes, and long bits 16 and upwards
     *          will be dropped.
     */
    public static final byte[] longToByteArray(long theLong, int byteSize) {
	byte[] retByteArr = new byte[byteSize];
	for (int i=retByteArr.length-1; i>=0; i--) {
	    // 0x1122334455667788L with 3 bytes gives {0x66, 0x77, 0x88}.
	    retByteArr[i] = (byte)(theLong&0xffL);
	    theLong = theLong >>> 8;
	}
	return retByteArr;
    }


    /**
     * Adds the value of a byte array (with unsigned values(0-255) to support binary data
     * @param byteArr The Byte array to sum
     * @param from starting position in the array
     * @param to end position in the array
     * @return returns the summed value of the bytes in the array.
     */
    public static final int getByteArraySum(byte[] byteArr, int from, int to) {

	int sum = 0;

	if (byteArr != null) {
	    // from is inclusive and to exclusive, and bytes count as 0-255, so {0xFF, 0x01} sums to
	    // 256.
	    for (int i=from; i<to; i++) {
		sum += getUnsignedByte(byteArr[i]);
	    }
	}
	return sum;
    }


    /**
     *
     * Read input until a specific charactes is encountered. The character will also be put into the inputbuffer.
     *
     * @param inStream The input stream from where the data will be read
     * @param inBuffer The buffer to store the input
     * @param offs Starting index in the input buffer to place the data
     * @param charToFind the character to read to
     * @param timeout Specify the max number of milliseconds to wait without any data available.
     * @return -1 if the inBuffer is set to null 0 if no or not the necessary showed up withing timeout ms. > 0 if bytes are present to read
     */
    public static final int readLookingForChar(InputStream inStream, byte[] inBuffer, int offs, char charToFind, int timeout) throws java.io.IOException {

	// A null buffer returns -1 without touching the stream.
	if (inBuffer != null) {
	    int readLength = 1; // Read one byte at a time

	    int available = 0;
	    // timeStart is never reset, and the check only runs while nothing is available. The
	    // timeout therefore counts from the call, not from the last byte.
	    long timeStart = System.currentTimeMillis();
	    byte byteToFind = (byte)charToFind;
	    while (true) {
		available = inStream.available();
		if (available > 0) {
		    // Every byte goes into the same slot inBuffer[offs], so only the last byte read is
		    // kept. Bytes before the match are consumed and lost.
		    available = inStream.read(inBuffer, offs, readLength);
		    if (available == readLength && inBuffer[offs] == byteToFind)
			return 1;
		    // A read result of 0 or -1 (-1 is end of stream) is passed straight back to the
		    // caller.
		    if (available <= 0)
			return available;
		    continue;
		}
		if ((System.currentTimeMillis() - timeStart) > timeout)
		    return 0;
		// Polls every 100 ms while nothing is available.
		waitHereMs(100);
	    }
	}
	return -1; // Only reaches here if inBuffer is null

    }


    /**
     *
     * Read input until a specific charactes is encountered. The character will also be put into the inputbuffer.
     *
     * @param inStream The input stream from where the data will be read
     * @param inBuffer The buffer to store the input
     * @param charToFind the character to read to
     * @param timeout Specify the max number of milliseconds to wait without any data available.
     * @return 0 if no or not the necessary has showed up withing timeout ms. > 0 if bytes are present to read
     */
    public static final int readLookingForChar(InputStream inStream, byte[] inBuffer, char charToFind, int timeout) throws java.io.IOException {
	return readLookingForChar(inStream, inBuffer, 0, charToFind, timeout);
    }


    /**
     *
     * Read input until a specific charactes is encountered.
     *
     * @param inStream The input stream from where the data will be read
     * @param charToFind the character to read to
     * @param timeout Specify the max number of milliseconds to wait without any data available.
     * @return 0 if with(out) some data before the searched character encountered, > 0 if bytes are present to read and the charachter is encountered within the timeout
     */
    public static final int readLookingForChar(InputStream inStream, char charToFind, int timeout) throws java.io.IOException {
	// Two bytes are enough because only slot 0 is ever written.
	byte[] inBuffer = new byte[2];
	return readLookingForChar(inStream, inBuffer, 0, charToFind, timeout);
    }


    /**
     * Reads up to the specified number of bytes from the stream. The
     * function is not returning until that number is read or no new data arrives within
     * the timeout. The stream is polled every 200ms while waiting.
     *
     * @param inStream The input stream from where the data will be read
     * @param inBuffer The buffer to store the input
     * @param offs the offset in the buffer to start placing the incoming bytes
     * @param length Specify the number of bytes that need to be read
     * @param timeout maximum timeout value when waiting for bytes. If timeout occurs, then the function returns
     *                with the bytes queried so far
     * @param ignoreControl if true only non control characters (values below 32) will be copied from input to inBuffer
     * @return number of bytes read or -1 if no bytes are read and the socket has been closed by the remote
     */
    public static final int readBytes(InputStream inStream, byte[] inBuffer, int offs, int length, int timeout, boolean ignoreControl) throws java.io.IOException {

	if (inBuffer != null) {

	    long starttime = System.currentTimeMillis();
	    int numBytes = 0;

	    int len = length;
	    int startOffs = offs;
	    // The request is clamped to the space left in inBuffer after offs.
	    if (startOffs+len > inBuffer.length)
		len = (inBuffer.length - startOffs);
	    
	    int bytesRead = 0;
	    int available = 0;
	    do {
		available = inStream.available();
		if (available > 0) {
		    do {
			// One byte per read, so the control filter and the length limit apply to each byte.
			bytesRead = inStream.read(inBuffer, offs, 1);
			available-= bytesRead;
			// A read returning 0 or -1 ends the call: it returns the count so far if any,
			// otherwise that value (-1 at end of stream).
			if (bytesRead > 0) {
			    // A dropped byte is overwritten by the next read because offs does not advance.
			    // Bytes compare as signed values, so 0x80-0xFF also count as below 32 and are
			    // dropped.
			    if (ignoreControl == false || inBuffer[offs] >= 32) {
				numBytes += bytesRead;
				offs += bytesRead;
				len -= bytesRead;
			    }
			} 
			else
			    return numBytes > 0 ? numBytes : bytesRead;
		    } while (available > 0 && len > 0);
		    // Set starttime to now so that it gets the full value of timeout before giving up
		    starttime = System.currentTimeMillis();
		} else {
		    // Wait a while to see if there is more data
		    if ((System.currentTimeMillis() - starttime) > timeout)
			return numBytes;
		    // The timeout runs from the end of the last burst of data, because starttime is reset
		    // after each burst. Total time can exceed timeout while data keeps trickling in.
		    waitHereMs(200);
		}
	    } while (len > 0);
	    return numBytes;
	}
	return 0;

    }


    /**
     * Reads bytes until the buffer is full or no new data arrives within the timeout.
     *
     * @param inStream The input stream from where the data will be read
     * @param inBuffer The buffer to store the input
     * @param readTimeout the timeout in ms
     * @return number of bytes read
     */
    public static final int readBytes(InputStream inStream, byte[] inBuffer, int readTimeout) throws java.io.IOException {
	// inBuffer must not be null here, because its length is read before the callee's null check.
	return readBytes(inStream, inBuffer, 0, inBuffer.length, readTimeout, false);
    }



    /**
     * Reads the specified number of bytes with a timeout of 3 seconds, skipping control characters.
     *
     * @param inStream The input stream from where the data will be read
     * @param inBuffer The buffer to store the input
     * @param offs the offset in the buffer to start placing the incoming bytes
     * @param len Specify the number of bytes that need to be read
     * @return number of bytes read
     */
    public static final int readBytesIgnoreControlChar(java.io.InputStream inStream, byte[] inBuffer, int offs, int len) throws java.io.IOException {
	// Fixed idle timeout of 3000 ms.
	return readBytes(inStream, inBuffer, offs, len, 3000, true);
    }


   /**
     * Reads bytes from the stream until the separator character is read, the specified number of bytes
     * is read, or no new data arrives within the timeout. The stream is polled every 200ms while waiting.
     *
     * @param inStream The input stream from where the data will be read
     * @param inBuffer The buffer to store the input
     * @param numBytesToRead the amount of bytes to read.
     * @param sepChar Set the seperator character. If sepChar = 0 then no seperator is applied.
     * @param timeout the timeout in ms. If timeout mesc elapses without input data then no more data will be read.
     * @return number of bytes read or -1
     *
     */
    public static final int readBytesUntilChar(InputStream inStream, byte[] inBuffer, int offs, int numBytesToRead, char sepChar, int timeout, boolean ignoreControl) throws java.io.IOException {

	if (inBuffer != null) {
	    long starttime = System.currentTimeMillis();
	    boolean charFound = false;

	    int len = numBytesToRead;
	    int curOffs = offs;
	    if (curOffs+len > inBuffer.length)
		len = (inBuffer.length - curOffs);
	    
	    int numBytes = 0;
	    int bytesRead = 0;
	    int available = 0;
	    byte foundChar  = (byte)sepChar;
	    boolean searchChar = false;
	    // A sepChar of 0 turns off the separator test, so only the length and timeout limits
	    // apply.
	    if (foundChar != 0)
		searchChar = true;
	    do {
		available = inStream.available();
		if (available > 0) {
		    do {
			bytesRead = inStream.read(inBuffer, curOffs, 1);
			available-= bytesRead;
			if (bytesRead > 0) {
			    // The separator is detected before the control filter. A control separator such as
			    // '\r' therefore ends the read even when ignoreControl keeps it out of the buffer
			    // and the count; any other separator is stored and counted.
			    if (searchChar && foundChar == inBuffer[curOffs])
				charFound = true;
			    if (ignoreControl == false || inBuffer[curOffs] >= 32) {
				numBytes += bytesRead;
				curOffs += bytesRead;
				len -= bytesRead;
			    }
			} 
			else
			    return numBytes > 0 ? numBytes : bytesRead; // Possibly return a neg error code
		    } while (charFound == false && available > 0 && len > 0);
		    // Set starttime to now so that it gets the full value of timeout before giving up
		    starttime = System.currentTimeMillis();
		} else {
		    // Wait a while to see if there is more data
		    if (System.currentTimeMillis()-starttime > timeout)
			return numBytes;
		    else
			waitHereMs(200);
		}
	    } while (charFound == false && len > 0);
	    // Returns after the separator, after a full request, or on a pause longer than timeout.
	    return numBytes;
	} else
	    return 0;

    }


    /**
     * Reads bytes from the stream until the separator character is read, the specified number of bytes
     * is read, or no new data arrives within the timeout.
     *
     * @param inStream The input stream from where the data will be read
     * @param inBuffer The buffer to store the input
     * @param numBytesToRead the amount of bytes to read.
     * @param readTimeout the timeout in ms. If readTimeout mesc elapses without input data then no more data will be read.
     * @param sepChar Set the seperator character. If sepChar = 0 then no seperator is applied.
     * @return number of bytes read
     *
     */
    public static final int readBytesUntilChar(InputStream inStream, byte[] inBuffer, int offs, int numBytesToRead, char sepChar, int readTimeout) throws java.io.IOException {
	return readBytesUntilChar(inStream, inBuffer, offs, numBytesToRead, sepChar, readTimeout, false);
    }


    /**
     * Reads bytes from the stream until the separator character is read, the buffer is full,
     * or no new data arrives within the timeout.
     *
     * @param inStream The input stream from where the data will be read
     * @param inBuffer The buffer to store the input
     * @param sepChar Set the seperator character. If sepChar = 0 then sepChar is not applied.
     * @param readTimeout the timeout in ms. If readTimeout mesc elapses without input data then no more data will be read.
     * @return number of bytes read
     *
     */
    public static final int readBytesUntilChar(InputStream inStream, byte[] inBuffer, char sepChar, int readTimeout) throws java.io.IOException {
	// inBuffer must not be null; its length is read here.
	return readBytesUntilChar(inStream, inBuffer, 0, inBuffer.length, sepChar, readTimeout);
    }


    /**
     * Reads bytes from the stream until the separator character is read, the buffer is full,
     * or no new data arrives within the timeout. Control characters are skipped.
     *
     * @param inStream The input stream from where the data will be read
     * @param inBuffer The buffer to store the input
     * @param sepChar Set the seperator character. If sepChar = 0 then sepChar is not applied.
     * @param readTimeout the timeout in ms. If readTimeout mesc elapses without input data then no more data will be read.
     * @return number of bytes read
     *
     */
    public static final int readBytesUntilCharIgnoringControlChars(InputStream inStream, byte[] inBuffer, char sepChar, int readTimeout) throws java.io.IOException {
	return readBytesUntilChar(inStream, inBuffer, 0, inBuffer.length, sepChar, readTimeout, true);
    }


    /**
     * Reads bytes from the stream until the separator character is read, the buffer is full,
     * or no new data arrives within 3 seconds.
     *
     * @param inStream The input stream from where the data will be read
     * @param inBuffer The buffer to store the input
     * @param sepChar Set the seperator character. If sepChar = 0 then sepChar is not applied.
     * @return number of bytes read
     *
     */
    public static final int readBytesUntilChar(InputStream inStream, byte[] inBuffer, char sepChar) throws java.io.IOException {
	return readBytesUntilChar(inStream, inBuffer, 0, inBuffer.length, sepChar, 3000, false);
    }


    /**
     * Read a com port until either lineSeparator char, maxInLength, or timeout occurs.
     *
     *
     * @param inStream the InputStream you want to read
     * @param sepChar the line seperator
     * @param maxInLength maximum amount of bytes to read until aborting.
     * @param readTimeout maximum time in ms to wait for input. If timeout occurs then the return string value will be 0 if no data was
     *                     found and not sepchar has been detected.
     *
     * @return A string with read data
     *
     */
      public static final String readLine(InputStream inStream, char sepChar, int maxInLength, int readTimeout, boolean ignoreControl) {

	  int charCntThisMsg = 0;
	  byte inByte;
	  boolean foundSepChar = false;
	  // len is the room left. A backspace gives one slot back, and an ESC at the start sets it to
	  // 3.
	  int len = maxInLength;
	  byte[] lineBuffer = new byte[maxInLength];
	  int curOffs = 0;

	  // The timeout counts from the call and is not reset when bytes arrive.
	  long startTime = System.currentTimeMillis();
	  readLoop:
	  do {
	      try {
		  int available = inStream.available();
		  if (available > 0) {
		      do {
			  int read = inStream.read();
			  inByte = (byte)read;
			  available--;
			  // read() returns -1 at end of stream, which ends the read with what has been
			  // collected; bytes of 0x80 and above are stored.
			  if (read >= 0) {
			      // The separator ends the line and is not stored.
			      if (inByte == (byte)sepChar) {
				  foundSepChar = true;
			      } else if (inByte == (byte)8) { // Found a backspace
				  // A backspace removes the last stored byte instead of being stored itself.
				  if (curOffs > 0) {
				      curOffs--;
				      charCntThisMsg--;
				      len++;
				  }
			      } else {
				  // An ESC as the first byte is stored and allows two more bytes, three in all, as
				  // in an escape sequence like ESC [ A. With ignoreControl, other bytes below 32
				  // are skipped without using up room; continue jumps to the loop condition.
				  if (inByte == 27 && charCntThisMsg == 0)
				      len = 3; // Telnet connection and enter key pressed, accept 3 bytes
				  else if (ignoreControl && (inByte < 32 || inByte > 127))
				      continue;
				  lineBuffer[curOffs++] = inByte;
				  charCntThisMsg++;
				  len--;
			      }
			  } else
			      break readLoop;
		      } while (foundSepChar == false && len > 0 && available > 0);
		  } else {
		      // A readTimeout of 0 or less never times out and polls every 200 ms until the
		      // separator, a full buffer or end of stream.
		      if (readTimeout > 0) {
			  if (System.currentTimeMillis() - startTime >= readTimeout)
			      break;
		      }
		      waitHereMs(200);
		  }
	      } catch (IOException e) {
		  // An IOException ends the read and returns what has been collected.
		  break; // End loop and return what has been read
	      }
	  } while (foundSepChar == false && len > 0);

	  // The length is the count of stored bytes, so an empty line and a timeout with no data both
	  // return "".
	  if (charCntThisMsg > 0)
	      return new String(lineBuffer, 0, charCntThisMsg);
	  return "";

      }


      /**
       * Read a com port until either line separator char, maxInLength, or timeout occurs.
       *
       * @param inputStream the InputStream you want to read
       * @param sepChar the line seperator
       * @param maxInLength maximum amount of bytes to read until aborting.
       * @param readTimeout maximum time in ms to wait for input. If timeout occurs then the return string value will be 0 if no data was
       *                     found and not sepchar has been detected.
       *
       * @return A string with read data
       *
       */
      public static final String readLine(InputStream inputStream, char sepChar, int maxInLength, int readTimeout) {

	  return readLine(inputStream, sepChar, maxInLength, readTimeout, false);

      }


      /**
       * Read a com port until either carriage return char, max 256 bytes, or input complete.
       * The read is (blocking) with no timeout
       *
       * @param inputStream the InputStream you want to read
       *
       * @return A string with read data
       *
       */
      public static final String readLine(InputStream inputStream) {
	  // '\r' as separator, a 256-byte limit and no timeout.
	  return readLine(inputStream, '\r', 256, 0, false);
      }


      /**
       * Read a com port until either carriage return char, max 256 bytes, or timeout.
       * The read is (blocking)
       *
       * @param inputStream the InputStream you want to read
       * @param timeout ms timeoutvalue until input is aborted
       *
       * @return A string with read data
       *
       */
      public static final String readLine(InputStream inputStream, int timeout) {
	  return readLine(inputStream, '\r', 256, timeout, false);
      }


      /**
       * Read a com port until either carriage return char or max 256 bytes.
       * The read is (blocking) with no timeout and ignores non ASCII and control chars
       *
       * @param inputStream the InputStream you want to read
       *
       * @return A string with read data
       *
       */
      public static final String readLineIgnoringControlChars(InputStream inputStream) {
	  return readLine(inputStream, '\r', 256, 0, true);
      }


      /**
       * Read a com port until either carriage return char, max 256 bytes, or timeout.
       * The read is (blocking) and ignores non ASCII and control chars
       *
       * @param inputStream the InputStream you want to read
       * @param timeout ms timeoutvalue until input is aborted
       *
       * @return A string with read data
       *
       */
      public static final String readLineIgnoringControlChars(InputStream inputStream, int timeout) {
	  return readLine(inputStream, '\r', 256, timeout, true);
      }


      /**
       * Read a stream until a complete "carriage return" "line feed" (CRLF, 0x0D0A in hex)
       * sequence is received. If the end of the stream is reached an IOException is thrown.
       *
       * @param inputStream the InputStream you want to read
       * @return Returns the number of characters read before the terminating CRLF.
       *
       */
      public static final int readUntilCRLF(InputStream inputStream) throws java.io.IOException {
	  // First look for \r
	  int readByte = 0;
	  int i = 0;
	  // Keep looping on the inputStream until we have found carriage return (CR) followed by newline (LF)
	  // If found either byte continue to look for CRLF byte sequence, only that sequence indicates termination
	  readByte = inputStream.read();
	  // Only CR immediately followed by LF ends the loop; a lone CR or LF is read as data. There
	  // is no timeout: each read() blocks.
	  while (true) {
	      while (readByte != 0x0d) {
		  // End of stream throws, even right after a CR, because -1 then re-enters this loop.
		  if (readByte == -1)
		      throw new java.io.IOException("EOF reached in InputStream");
		  // Count the number of characters read so far
		  i++;
		  readByte = inputStream.read(); // Read another byte
	      }
	      // Check the LF (linefeed) to see if we have a complete sequence
	      readByte = inputStream.read();
	      if (readByte == 0x0a)
		  break;
	      else if (readByte == 0x0d)
		  i++;
	  }
	  return i;
      }


    /**
     * This function reads any bytes that are waiting for the stream
     * and throws them away.
     * @param s The stream to clear
     * @return The number of bytes that were cleared
     */
    public static final int clearInputStream(InputStream s) throws java.io.IOException {
	int retCount = 0;
	int avail    = 0;
	// Repeats until available() reports 0, so bytes arriving during a skip are cleared too. The
	// count is what available() reported.
	while ((avail=s.available()) > 0) {
	    s.skip(avail);
	    retCount+=avail;
	}
	return retCount;
    }


    /**
     * @param src the file to copy
     * @param dest the destination file
     * @exception FileNotFoundException if either of the files could not be found
     * @exception IOException if something the file copy goes wrong (low diskspace, etc)
     */
    public static final void copyFile(File src, File dest) throws Exception {

	FileInputStream fis = new FileInputStream(src);
	FileOutputStream fos = null;
	try {
	    // FileOutputStream creates dest or truncates an existing file.
	    fos = new FileOutputStream(dest);
	    byte[] inBuf = new byte[1024];
	    int numRead = 0;

	    // Copies in 1 KB chunks until read returns -1.
	    while ((numRead=fis.read(inBuf)) != -1)
		fos.write(inBuf, 0, numRead);
	} finally {
	    fis.close();
	    if (fos != null)
		fos.close();
	}

    }


    /**
     * @param srcFile the name of the file to copy
     * @param destFile the name of the destination file
     * @exception Exception if the source file doesn't exist or is unreadable
     * @exception IOException if something the file copy goes wrong (low diskspace, etc)
     */
    public static final void copyFile(String srcFile, String destFile) throws Exception {
	File srcF = new File(srcFile);
	// Checked up front so that a missing or unreadable source gives a descriptive message.
	if (srcF.exists() == false || srcF.isFile() == false || srcF.canRead() == false)
	    throw new Exception("File "+srcFile+" doesn't exist or is unreadable");
	File dstF = new File(destFile);
	copyFile(srcF, dstF);
    }


    /**
     * Returns a boolean true if the bitmask is set in the value
     * @param value The value to bitmask
     * @param bitmask The bitmask
     * @return returns true if any of the bits in bitmask are set in value
     */
    public static final boolean isBit(int value, int bitmask) {
	// True if any bit of the mask is set, not only all of them: isBit(0x05, 0x06) is true.
	if ((value&bitmask) != 0)
	    return true;
	return false;
    }


    /**
     * Sets the bit into the value
     * @param value The value to set the bitmask in
     * @param bitmask The bitmask to set in value
     * @return returns the value with the bitmask set
     */
    public static final int setBit(int value, int bitmask) {
	return value|bitmask;
    }


    /**
     * Clears the bit in the value
     * @param value The value to clear the bitmask in
     * @param bitmask The bitmask to clear in value
     * @return returns the value with the bitmask cleared
     */
    public static final int clearBit(int value, int bitmask) {
	if ((value&bitmask) != 0)
	    return value&~bitmask;
	return value; // The bit was not set
    }


    /**
     *
     * @param inputStr The string to replace all non allowed URL chars with %XX hex values
     * @return A string with the substituted characters and the uneascaped ones
     */
    public static final String escapeURLchars(String inputStr) {

	String urlStr = "";
	if (isSet(inputStr)) {
	    int len = inputStr.length();
	    StringBuffer newUrlBuffer = new StringBuffer(len*2);
	    for (int i=0; i<len; i++) {
		// Unreserved characters pass unchanged; the range '\'' to '*' covers ' ( ) * in one test.
		char thisChar = inputStr.charAt(i);
		// Characters allowed without encoding:
		// alpha, digit and ' ( ) * ! - . _ ~
		// other characters must be encoded
		if (// Digit 0-9
		    (thisChar >= '0' && thisChar <= '9') || 
		    // Alpha A-Z
		    (thisChar >= 'A' && thisChar <= 'Z') || 
		    // Alpha a-z
		    (thisChar >= 'a' && thisChar <= 'z') || 
		    // ' ( ) *
		    (thisChar >= '\'' && thisChar <= '*') || 
		    // ! 
		    (thisChar == '!') ||
		    // - 
		    (thisChar == '-') ||
		    // . 
		    (thisChar == '.') ||
		    // _
		    (thisChar == '_') ||
		    // ~
		    (thisChar == '~'))
		    newUrlBuffer.append(thisChar);
		else {
		    // A backslash before &, = or \ emits that character unencoded and consumes both, so
		    // a\&b yields a&b. A backslash before anything else is percent-encoded.
		    if (thisChar == '\\' && (i+1)<len) { // One of \& \= \\ is passed through unescaped
			if (inputStr.charAt(i+1) == '&') {
			    newUrlBuffer.append('&');
			    i++;
			    continue; // Advance the loop counter
			} else if (inputStr.charAt(i+1) == '=') {
			    newUrlBuffer.append('=');
			    i++;
			    continue; // Advance the loop counter
			} else if (inputStr.charAt(i+1) == '\\') {
			    newUrlBuffer.append('\\');
			    i++;
			    continue; // Advance the loop counter
			}
		    }
		    newUrlBuffer.append('%');
		    // Chars below 16 are padded to two digits. toHexString gives lowercase, so '/' becomes
		    // "%2f", and a char above 0xFF gives more than two digits.
		    if (thisChar < 16)	// Make sure we append two hex digits
			newUrlBuffer.append('0');
		    newUrlBuffer.append(Integer.toHexString(thisChar));
		}
	    } 
	    urlStr = newUrlBuffer.toString();
	}

	return urlStr;

    }


    /**
     *
     * This function decodes %XX hex values and '+' in the passed input string and
     * decodes the resulting bytes as UTF-8.
     * 
     * @param inputStr The string to replace the UTF-8 %XX hex values with their character counterparts
     * @return A string with the %XX hex values substituted by the characters
     */
    public static final String unEscapeURLchars(String inputStr) {

	// inputStr must not be null.
	int count = inputStr.length();

        // Use buffer sized for worst case, i.e. no expansion.
	StringBuffer sb = new StringBuffer(count);
	int ch = -1;
	int b, sumb = 0;
	for (int i = 0, more = -1; i < count; i++) {
	    switch (ch = inputStr.charAt(i)) {
	    case '%':
		// Each '%' must be followed by two characters or charAt throws. A character that is not a
		// digit is read as a letter and masked to 4 bits.
		ch = inputStr.charAt(++i);
		int hb = (java.lang.Character.isDigit ((char) ch) ? ch - '0'
			  : 10 + java.lang.Character.toLowerCase((char) ch) - 'a') & 0xF;
		ch = inputStr.charAt(++i);
		int lb = (java.lang.Character.isDigit ((char) ch) ? ch - '0'
			  : 10 + java.lang.Character.toLowerCase((char) ch) - 'a') & 0xF;
		b = (hb << 4) | lb;
		break;
	    case '+':
		// '+' is the form encoding for a space.
		b = ' ';
		break;
	    default:
		b = ch;
	    }
	    // Decode byte b as UTF-8, sumb collects incomplete chars

	    if ((b & 0xc0) == 0x80) {   // 10xxxxxx (continuation byte)
		sumb = (sumb << 6) | (b & 0x3f); // Add 6 bits to sumb
		// The char is emitted only when the last expected continuation byte arrives.
		if (--more == 0)
		    sb.append((char) sumb); // Add char to sb
	    } else if ((b & 0x80) == 0x00) {  // 0xxxxxxx (yields 7 bits)
		sb.append((char) b); // Store in sb
	    } else if ((b & 0xe0) == 0xc0) {  // 110xxxxx (yields 5 bits)
		sumb = b & 0x1f;
		more = 1;   // Expect 1 more byte
	    } else if ((b & 0xf0) == 0xe0) {  // 1110xxxx (yields 4 bits)
		sumb = b & 0x0f;
		more = 2;   // Expect 2 more bytes
	    } else if ((b & 0xf8) == 0xf0) {  // 11110xxx (yields 3 bits)
		sumb = b & 0x07;
		more = 3;   // Expect 3 more bytes
	    } else if ((b & 0xfc) == 0xf8) {  //111110xx (yields 2 bits)
		sumb = b & 0x03;
		more = 4;   // Expect 4 more bytes
	    } else if ((b & 0xfe) == 0xfc) { // 1111110x (yields 1 bit)
		sumb = b & 0x01;
		more = 5;   // Expect 5 more bytes
	    }
	    // We don't test if the UTF-8 encoding is well-formed
	}

	return sb.toString();

    }


    /**
     * Substitutes the special XML characters '<' and '>' in the trimmed input string
     *  with their http escape sequences (%3C and %3E).
     * @param inputStr The string to be evaluated
     * @return Returns the string with escaped chars
     */
    public static final String escapeXMLchars(String inputStr) {

	// The input is trimmed first and must not be null.
	return AvidUtil.replaceText(inputStr.trim(), XMLSubstitutions);

    }


    /**
     * Deletes a character in a string wherever it is present
     * @param inputStr The string that shall be searched for a character.
     * @param delChar The character to search for and delete wherever it is present in inputStr. Any matches will be removed
     * @return Returns a new string with the deleted characters, or "" if the inputStr is null
     */
    public static final String deleteCharInString(String inputStr, char delChar) {

	if (inputStr != null) {
	    int newStartIdx = 0;
	    int charIdx = -1;

	    if (inputStr != null) {
		StringBuffer newStringBuf = new StringBuffer(inputStr.length());
		// Copies the text between matches and skips each match: removing '-' from "a-b-c" gives
		// "abc".
		while((charIdx=inputStr.indexOf(delChar, newStartIdx)) != -1) {
		    if (charIdx > 0) {
			newStringBuf.append(inputStr.substring(newStartIdx, charIdx));
		    }
		    newStartIdx = charIdx + 1;
		}
		newStringBuf.append(inputStr.substring(newStartIdx));
		return newStringBuf.toString();
	    } else
		return "";
	} else
	    return "";

    }


    /**
     * Deletes an array of characters in a string wherever they are present
     *
     * @param inputStr The string that shall be searched for an array of characters.
     * @param delChars an array of characters that shall be searched for and removed
     * @return Returns a new string with the deleted characters, or "" if the inputStr is null
     */
    public static final String deleteCharsInString(String inputStr, char[] delChars) {

	if (inputStr != null && delChars != null) {
	    if (inputStr != null) {

		String oldStr = inputStr;
		// Each character is removed in a separate pass over the result of the previous pass.
		for (int i=0; i<delChars.length; i++) {
		    int charIdx = -1;
		    int newStartIdx = 0;
		    StringBuffer newStringBuf = new StringBuffer(oldStr.length());
		    while((charIdx=oldStr.indexOf(delChars[i], newStartIdx)) != -1) {
			if (charIdx > 0) {
			    newStringBuf.append(oldStr.substring(newStartIdx, charIdx));
			}
			newStartIdx = charIdx + 1;
		    }
		    newStringBuf.append(oldStr.substring(newStartIdx));
		    oldStr = newStringBuf.toString();
		}
		return oldStr;

	    } else
		return "";
	} else
	    return "";

    }


    /**
     * Removes all characters other than the ASCII characters from 32 (space) to 127.
     *
     * @param inStr the string to be tested.
     * @return the allowed ascii characters in string, or "" if inStr is null or empty.
     */
    public static final String removeControlCharactersInString(String inStr) {
	if (inStr != null && inStr.length() > 0) {
	    int len = inStr.length();
	    StringBuffer retBuf = new StringBuffer(len);
	    for (int i=0; i<len; i++) {
		char thisChar = inStr.charAt(i);
		// 127 (DEL) is kept; everything below space or above 127 is dropped.
		if (thisChar >= 32 && thisChar <= 127)
		    retBuf.append(thisChar);
	    }
	    return retBuf.toString();
	}
	return "";
    }


    /**
     * Deletes all occurances of a String in the specified String
     *
     * @param inputStr The string that shall be searched for the String (or char)
     * @param delString The string to delete from inputStr
     * @return Returns a new string with the deleted characters, or "" if the inputStr is null
     */
    public static final String deleteStringInString(String inputStr, String delString) {

	if (inputStr != null && delString != null) {
	    if (inputStr != null) {

		int newStartIdx = 0;
		int stringIdx = -1;
		StringBuffer newStringBuf = new StringBuffer(inputStr.length());
		int delStrLen = delString.length();

		while((stringIdx=inputStr.indexOf(delString, newStartIdx)) != -1) {
		    if (stringIdx > 0)
			newStringBuf.append(inputStr.substring(newStartIdx, stringIdx));
		    // Scanning resumes after each match, so occurrences do not overlap: removing "aa" from
		    // "aaa" gives "a".
		    newStartIdx = stringIdx + delStrLen;
		}
		newStringBuf.append(inputStr.substring(newStartIdx));
		return newStringBuf.toString();

	    } else
		return "";
	} else
	    return "";

    }


    /**
     * Replace a single character in the StringBuffer with a String.
     * A character preceded by a backslash is kept as the plain character.
     *
     * @param origStrBuf The StringBuffer that shall be searched and the character be substituted into the substString
     * @param charToRepl The character to search for and replace
     * @param substString The string that is to substitute charToRepl when found in origStrBuf. When set to zero length, the charToRepl will be deleted
     * @return Returns a new StringBuffer with the charToRepl substituted by substString
     */
    public static final StringBuffer replaceCharInStringBuffer(StringBuffer origStrBuf, char charToRepl, String substString) {

	if (origStrBuf != null) {
	    StringBuffer newStringBuf = new StringBuffer(origStrBuf.length());
	    String inputStr = origStrBuf.toString();
	    int newStartIdx = 0;
	    int stringIdx = -1;
	    // substString must not be null.
	    int substStrLen = substString.length();

	    while((stringIdx=inputStr.indexOf(charToRepl, newStartIdx)) != -1) {
		// A match preceded by a backslash drops the backslash and keeps the plain character.
		// Replacing ',' with ";" in x,y\,z gives x;y,z.
		if (stringIdx > 0 && inputStr.charAt(stringIdx-1)=='\\') { // Found the escape character!
		    // Add what precedes the backslash and the plain character
		    if (stringIdx > 0 + 1) // Append what we have before the "\"
			newStringBuf.append(inputStr.substring(newStartIdx, stringIdx-1));
		    newStringBuf.append(charToRepl);
		} else {
		    if (stringIdx > 0)
			newStringBuf.append(inputStr.substring(newStartIdx, stringIdx));
		    if (substStrLen > 0)
			newStringBuf.append(substString);
		}
		newStartIdx = stringIdx + 1;
	    }
	    newStringBuf.append(inputStr.substring(newStartIdx));
	    return newStringBuf;
	} else
	    return new StringBuffer("");

    }


    /**
     * Search for all occurances of a specified string and replace each instance of the string with another specified substring and return the result as a string.
     * An occurance preceded by a backslash is kept as the plain string.
     *
     * @param inputStr The string that shall be searched for occurances of stringToRepl and replace them with substString
     * @param stringToRepl The string to search for and replace
     * @param substString The string that is to substitute stringToRepl when found in inputStr. When set to zero length, the stringToRepl will be deleted
     * @return Returns a new string with the stringToRepl substituted by substString, or "" if any input is null
     */
    public static final String replaceStringInString(String inputStr, String stringToRepl, String substString) {

	if (inputStr != null && stringToRepl != null && substString != null) {

	    StringBuffer newStringBuf = new StringBuffer(inputStr.length());
	    int newStartIdx = 0;
	    int stringIdx = -1;
	    int stringToReplLen = stringToRepl.length();
	    int substStrLen = substString.length();

	    while((stringIdx=inputStr.indexOf(stringToRepl, newStartIdx)) != -1) {
		// Same escape rule for strings: replacing "ab" with "X" in ab\ab gives Xab.
		if (stringIdx > 0 && inputStr.charAt(stringIdx-1)=='\\') { // Found the escape character!
		    // Add what precedes the backslash and the plain string
		    if (stringIdx > 0 + 1) // Append what we have before the "\"
			newStringBuf.append(inputStr.substring(newStartIdx, stringIdx-1));
		    newStringBuf.append(stringToRepl);
		} else {
		    if (stringIdx > 0)
			newStringBuf.append(inputStr.substring(newStartIdx, stringIdx));
		    if (substStrLen > 0)
			newStringBuf.append(substString);
		}
		// Scanning resumes in the input after the matched text, so replaced output is never
		// rescanned.
		newStartIdx = stringIdx + stringToReplLen;
	    }
	    newStringBuf.append(inputStr.substring(newStartIdx));

	    return newStringBuf.toString();

	} else
	    return "";

    }


    /**
     * Search for all occurances of a list of specified strings and replace each instance of the corresponding strings with another specified substring and return the result as a string.
     * For complete substitution set the replString to zero length which will effectively delete the searchString in the source
     *
     * @param inputStr The string that shall be searched for occurances of each searchString and replace it with replString
     * @param searchStringReplStringArr String array [searchString][replString] of the string to search for and the string to replace with. When replString is set to zero length
     *                                   the input searchString will effectively be deleted.
     * @return Returns a new string with the searchString substituted by replString
     */
    public static final String replaceText(String inputStr, String[][] searchStringReplStringArr) {

	String retStr = "";
	if (inputStr != null && searchStringReplStringArr != null) {
	    retStr = inputStr;
	    if (searchStringReplStringArr.length > 0) {
		for (int i=0; i<searchStringReplStringArr.length; i++) {

		    // Pairs are applied in array order, each to the result of the previous one, so a later
		    // pair can match text produced by an earlier one.
		    if (retStr.indexOf(searchStringReplStringArr[i][0]) != -1)
			retStr = replaceStringInString(retStr, searchStringReplStringArr[i][0], searchStringReplStringArr[i][1]);
		}
	    }
	}
	return retStr;
    }

    public static final String getYesNo(boolean isYes) {

	String strYesResponse = "No";
	if (isYes)
	    strYesResponse = "Yes";
	return strYesResponse;

    }

    /**
     * Unquotes a string input; If many quotes are found in an outer a substring between the first
     *  opening and the last closing quote will be returned.
     *
     * @param quotedStr A string containing a single quoted string, such as "hello world"
     * @return A string without the outer quotes
     */
    public static final String unquoteString(String quotedStr) {

	if (quotedStr == null)
	    return null;
	// Takes the text between the first and last '"': say "hi" now gives hi. With a single quote,
	// as in "abc, everything after it is returned.
	int firstQuteIdx = quotedStr.indexOf('"');
	if (firstQuteIdx < 0)
	    return quotedStr;
	int lastQuteIdx = quotedStr.lastIndexOf('"');
	if (lastQuteIdx > firstQuteIdx)
	    return quotedStr.substring(firstQuteIdx + 1, lastQuteIdx);
	else
	    return quotedStr.substring(firstQuteIdx + 1);

    }


    /**
     * This method returns the first portion of the input string (thisStr). The first section is determined as the
     *  section until the delim character first occurs in the string.
     * Example: lval = getLeftStringOperand("fieldA=fieldB", '=');
     *
     * @param thisStr string containing the operation eg `username = 'guest'`
     * @param delim a char such as '<', '/', '+'
     * @return a String representing the first section of the input string 
     */
    public static final String getLeftStringOperand(String thisStr, char delim) {

	int cIdx    = 0;

	if (thisStr == null || (cIdx=thisStr.indexOf(delim)) == -1)
	    return thisStr;

	// The left part is trimmed, and then every ' and " anywhere in it is removed, not only the
	// outer ones. "user = 'guest'" gives "user" here and "guest" from getRightStringOperand.
	String leftStr = thisStr.substring(0, cIdx).trim(); 
        
	// If the left operand is quoted, return only the
        // substring excluding the quotes
        if(leftStr.indexOf('\'') != -1 || leftStr.indexOf('"') != -1) {
	    leftStr = deleteCharsInString(leftStr, new char[] {'\'', '"'});
	}

	return leftStr;
    }


    /**
     * This method returns the second portion of the input string (thisStr). The second section
     *  is determined as the section after the delim character first occurs in the string.
     * Example: rval = getRightStringOperand("fieldA=fieldB", '=');
     *
     * @param thisStr string containing the operation eg `username='guest'`
     * @param delim a char such as '<', '/', '+'
     * @return a String containing the constant value of the RHS of the operation
     */
    public static final String getRightStringOperand(String thisStr, char delim) {

	int cIdx      = 0;

	if (thisStr == null || (cIdx=thisStr.indexOf(delim)) == -1)
	    return thisStr;

	// Everything after the first delimiter, so "a=b=c" gives "b=c".
	String rightStr = thisStr.substring(cIdx+1).trim();
        
	// If the right operand is also quoted, return only the
        // substring excluding the quotes
	if (rightStr.indexOf('\'') != -1 || rightStr.indexOf('"') != -1) {
	    rightStr = deleteCharsInString(rightStr, new char[] {'\'', '"'});
	}

	return rightStr;
    }


    /**
     * This method splits a Comma Separated Value string into its values, e.g.
     *  "abc,def,ghi  ,1345,dmjf" -> "abc", "def", "ghi  ", "1345", "dmjf"
     *
     * @param stringWithCommaSeparatedValues the string containing the string values
     * @return a String array containing all values, null if the input is null
     */
    public static final String[] parseCSVString(String stringWithCommaSeparatedValues) {
	return parseString(stringWithCommaSeparatedValues, ',');
    }


    /**
     * This method splits a character Separated Value string into its values, e.g. with ';'
     *  "abc;def;ghi  ;1345;dmjf" -> "abc", "def", "ghi  ", "1345", "dmjf"
     *
     * @param stringWithCommaSeparatedValues the string containing the string values
     * @param parseChar the separator character
     * @return a String array containing all values, null if the input is null
     */
    public static final String[] parseString(String stringWithCommaSeparatedValues, char parseChar) {

	String[] ret_val = null;

	// Ensure that something was set.
	if (stringWithCommaSeparatedValues == null)
	    return null;

	// Empty string gives a zero size array
	if (stringWithCommaSeparatedValues.length() == 0)
	    return new String[0];

	String currStr   = null;

	// Holds each separator position plus a final end-of-string entry.
	int[] commaPosArr = new int[10];
	int commaCnt    = 0;
        
	try {

	    // Iterate through the string and record the separator positions
	    int commaIdx    = 0;
	    int strLen = stringWithCommaSeparatedValues.length();
	    commaCnt   = 0;
	    while (commaIdx < strLen) {
		char thisChr = stringWithCommaSeparatedValues.charAt(commaIdx);
		if (thisChr == parseChar) {
		    commaPosArr[commaCnt++] = commaIdx;
		    // The array grows right after a write, which always leaves one free slot, so the end
		    // position written after the loop fits.
		    if (commaCnt == commaPosArr.length) {
			// Expand the comma array
			int newCommapos[] = new int[commaPosArr.length * 2];
			System.arraycopy(commaPosArr, 0, newCommapos, 0, commaPosArr.length);
			commaPosArr = newCommapos;
			newCommapos = null;
		    }
		}
		commaIdx++;
	    }
	    // The string length is the last boundary, so n separators give n+1 values: "a,,b," gives
	    // "a", "", "b", "".
	    commaPosArr[commaCnt++] = commaIdx;
        
	    ret_val = new String[commaCnt];
	    int startCharPos = 0;
	    int endCharPos = 0;

	    for (int i=0; i<commaCnt; i++) {
		endCharPos = commaPosArr[i];
                
		currStr = stringWithCommaSeparatedValues.substring(startCharPos, 
								   endCharPos);
                    
		startCharPos = endCharPos+1;
		ret_val[i] = currStr;

	    }

	}
	finally {
	    // Release any resources used
	    commaPosArr = null;
	    currStr     = null;
	}

	return ret_val;
    }


    /**
     * This method splits a Comma Separated Value byte array into its values, e.g.
     *  "abc,def,ghi  ,1345,dmjf" -> "abc", "def", "ghi  ", "1345", "dmjf"
     *
     * @param byteArrayWithCommaSeparatedValues the byte array containing the string values
     * @return a String array containing all values
     */
    public static final String[] parseCSVCharArray(byte[] byteArrayWithCommaSeparatedValues) {
	// The array must not be null, because its length is read before parseCharArray's null check.
	return parseCharArray(byteArrayWithCommaSeparatedValues, 0, byteArrayWithCommaSeparatedValues.length, ',');
    }


    /**
     * This method parses a byte array for Separator Value substrings.
     * For example, using the ascii space char (32), the string "abc def ghi  1345  dmjf"
     * will give an String array with 7 elements: "abc", "def", "ghi", "", "1345", "", "dmjf"
     * Note! It is stopped at any null character in the byte array, eg "abc def ghi  1345  dmjf\0heyhey" will still
     *   give the String array above.
     *
     * @param byteArray the byte array containing the string values
     * @param sepChar the character to search for when splitting the byte array into substrings
     * @return an String array containing all found sub strings from the input byte array
     */
    public static final String[] parseCharArray(byte[] byteArray, char sepChar) {
	return parseCharArray(byteArray, 0, byteArray.length, sepChar);
    }


    /**
     * This method parses a byte array for Separator Value substrings.
     * For example, using the ascii space char (32), the string "abc def ghi  1345  dmjf"
     * will give an String array with 7 elements: "abc", "def", "ghi", "", "1345", "", "dmjf"
     * Note! It is stopped at any null character in the byte array, eg "abc def ghi  1345  dmjf\0heyhey" will still
     *   give the String array above.
     *
     * @param byteArray the byte array containing the string values
     * @param offs starting index for parsing of byteArray
     * @param count the number of bytes to evaluate from the offset
     * @param sepChar the character to search for when splitting the byte array into substrings
     * @return an String array containing all found sub strings from the input byte array
     */
    public static final String[] parseCharArray(byte[] byteArray, int offs, int count, char sepChar) {

	if (byteArray == null)
	    return null;

	// count is clamped to the bytes available after offs.
	if (offs+count > byteArray.length)
	    count = byteArray.length - offs;

	String[] retval = null;
	int commaCnt    = 1; // At least the ending is counted as a null
	int len = offs + count;
	for (int i=offs; i<len; i++) {
	    // This first pass sizes the result. A 0 byte shortens len, so the loop ends there and
	    // later separators are not counted.
	    if (byteArray[i] == sepChar)
		commaCnt++;
	    else if (byteArray[i] == 0)
		len = i;
	}
        
	// Iterate through the bytes and split them into substrings
	retval = new String[commaCnt];
	int startCharPos = offs;
	int endCharPos = 0;
	int retIdx = 0;
	for (int i=offs; i<=len; i++) {
	    // i == len closes the last field, so a trailing separator yields a trailing "".
	    if (i == len || byteArray[i] == sepChar) {
		endCharPos = i;
		if (endCharPos > startCharPos)
		    retval[retIdx] = new String(byteArray, startCharPos, endCharPos-startCharPos);
		else
		    retval[retIdx] = "";
		retIdx++;
		startCharPos = endCharPos+1;
	    }
	}

	return retval;

    }




    /**
     * Parses a string of lines into corresponding lines, e.g.
     *
     * "ABCD\nEFGH" -> "ABCD", "EFGH"
     *
     * It is able to handle any mix of \r, \n, \r\n
     *
     * A string which does not end with any particular string, e.g. "ABCD\nEF" -> "ABCD", "EF"
     *
     * @param inputStr the string containing the lines
     * @return a String array containing all lines
     */
    public static final String[] parseStringLines(String inputStr) {

	String[] ret_val = null;

	// Ensure that something was set.
	if (inputStr == null)
	    return null;

	// Empty string gives a zero size array
	if (inputStr.length() == 0)
	    return new String[0];

	char cr = '\r';
	char lf = '\n';

	int commaPosArr[] = new int[10];
	int commaCnt    = 0;
	boolean foundCr = false;
	boolean foundLf = false;
        
	try {
	    // Iterate through the string and record the line separator positions
	    int curIdx    = 0;
	    int strLen = inputStr.length();
	    int lastIdx = strLen - 1;
	    commaCnt   = 0;
	    while (curIdx < strLen) {
		if (inputStr.charAt(curIdx) == cr)
		    foundCr = true;
		else if (inputStr.charAt(curIdx) == lf)
		    foundLf = true;

		if (foundCr || foundLf) {
		    // A break that is the very last character is not recorded, so "ABCD\n" gives just
		    // "ABCD" with no trailing empty line.
		    if (curIdx == lastIdx)
			break;
		    commaPosArr[commaCnt++] = curIdx;
		    if (commaCnt == commaPosArr.length) {
			// Expand the comma array
			int newCommapos[] = new int[commaPosArr.length * 2];
			System.arraycopy(commaPosArr, 0, newCommapos, 0, commaPosArr.length);
			commaPosArr = newCommapos;
			newCommapos = null;
		    }
		    // Test for two character separator
		    if (curIdx + 1 < strLen && ((foundCr && inputStr.charAt(curIdx+1) == lf) || (foundLf && inputStr.charAt(curIdx+1) == cr))) {
			// Bit 27 marks a two-character break in the same int as its position. Positions must
			// stay below 2^27 so that the mask 0x7ffffff gets them back. Example: "A\r\nB\n\nC"
			// gives "A", "B", "", "C".
			commaPosArr[commaCnt-1] |= (1<<27); // Set bit 27 to mark two-char separator
			curIdx++;
		    }
		    foundCr = false;
		    foundLf = false;
		}
		curIdx++;
	    }
	    commaPosArr[commaCnt++] = curIdx;
        
	    ret_val = new String[commaCnt];
	    int startCharPos = 0;
	    int endCharPos = 0;
	    boolean doublechar = false;
	    int nextOffs = 0;

	    for (int i=0; i<commaCnt; i++) {
		doublechar = ((commaPosArr[i]&(1<<27))>0) ? true : false;
		endCharPos = (commaPosArr[i]&0x7ffffff);
                    
		ret_val[i] = inputStr.substring(startCharPos, endCharPos);

		// Skip the separator
		if (doublechar)
		    nextOffs = endCharPos+2;
		else
		    nextOffs = endCharPos+1;
		// The next line starts one or two characters past the recorded position, depending on the
		// two-character flag.
		startCharPos = nextOffs;
	    }

	}
	finally {
	    // Release any resources used
	    commaPosArr = null;
	}

	return ret_val;
    }


    /**
     * Concat a String array to a string using a delimiter after each element
     *
     * @param strArr the array of Strings to concatenate
     * @param elementSeparator the separator to put after each element
     * @return a string with the concat values
     */
    public static final String concat(String[] strArr, String elementSeparator) {

	String retString = null;
	if (strArr != null) {
	    StringBuffer buf = new StringBuffer(40);
	    for (int i=0; i<strArr.length; i++) {
		// The separator follows every element, including the last: {"a","b"} with "," gives
		// "a,b,". A null element appends "null".
		buf.append(strArr[i]).append(elementSeparator);
	    }
	    retString = buf.toString();
	}
	return retString;
    }

    /**
     * Concat an int array to a string using a delimiter after each element
     *
     * @param intArr the array of ints to concatenate
     * @param elementSeparator the separator to put after each element
     * @return a string with the concat values
     */
    public static final String concat(int[] intArr, String elementSeparator) {

	String retString = null;
	if (intArr != null) {
	    StringBuffer buf = new StringBuffer(40);
	    for (int i=0; i<intArr.length; i++) {
		buf.append(Integer.toString(intArr[i])).append(elementSeparator);
	    }
	    retString = buf.toString();
	}
	return retString;
    }

    /**
     * Concat a float array to a string using a delimiter after each element
     *
     * @param floatArr the array of floats to concatenate
     * @param elementSeparator the separator to put after each element
     * @return a string with the concat values
     */
    public static final String concat(float[] floatArr, String elementSeparator) {

	String retString = null;
	if (floatArr != null) {
	    StringBuffer buf = new StringBuffer(40);
	    for (int i=0; i<floatArr.length; i++) {
		buf.append(Float.toString(floatArr[i])).append(elementSeparator);
	    }
	    retString = buf.toString();
	}
	return retString;
    }

    /**
     * Checks if the text string matches any of the strings in the match array.
     * @param text The String to check
     * @param matches The array of Strings to check against
     * @return Returns true if any of the strings in the match array mathces the String input
     */
    public static final boolean matchStringTest(String text, String[] matches) {
	if (matchString(text, matches) >= 0)
	    return true;
	return false;
    }

    /**
     * Return the index value into matches where matches[index] == text. -1 if no match
     * @param text The String to check
     * @param matches The array of Strings to check against
     * @return Returns the index value into matches where matches[index] == text. -1 if no match
     */
    public static final int matchString(String text, String[] matches) {
	int retIdx = -1;
	if (text != null && matches != null && matches.length > 0) {
	    for (int i=0; i<matches.length; i++) {
		if (text.equals(matches[i])) {
		    retIdx = i;
		    break;
		}
	    }
	}
	return retIdx;
    }

    /**
     * This code implements a simple sorting algorithm, and it sorts the
     * elements in the specified String[] in ascending order, as prescribed
     * by java.lang.String.compareTo(String anotherString).
     *
     * @param input The String array to sort
     */
    public static final void sortStringArray(String[] input) {
	int inputLength = input.length;
	// In-place exchange sort, O(n^2). A null array throws on length, and a null element throws on
	// compareTo.
	if (inputLength == 1) return;
	for (int i=0; i<inputLength; i++) {
	    for (int j=i+1; j<inputLength; j++) {
		// After pass i, input[i] holds the smallest remaining element.
		if ( input[i].compareTo(input[j]) > 0 ) {
		    // Swap element positions
		    String tmp = input[i];
		    input[i] = input[j];
		    input[j] = tmp;
		}
	    }
	}
    }

    /**
     * Converts a time in millis to 4 integers with the number of complete
     * days, hours, minutes, and seconds in that order.
     *
     * @param millis A time in milliseconds
     * @return An array of four integers
     */
    public static final int[] getTimeAsDayHourMinutesSeconds(long millis) {
	/* Return array with days, hours, minutes, seconds */
	int[] retval = new int[4];
	// Each field truncates: 90061000 ms gives {1, 1, 1, 1}, that is 86400 + 3600 + 60 + 1 seconds.
	long seconds = (millis/1000);
	retval[0] = (int)(seconds/(60*60*24));       // days
	seconds = seconds % (60*60*24);
	retval[1] = (int)(seconds/(60*60));          // hours
	seconds = seconds % (60*60);
	retval[2] = (int)(seconds/60);               // minutes
	seconds = seconds % 60;
	retval[3] = (int)seconds;                    // seconds
	return retval;
    }


    /**
     * The format output is M/D/YYYY H:MM:SSAM|PM
     * @param calendarVar the calendar variable containing the time.
     * @return a String value containing the printable date.
     */
    public static final String getCalendarDateTimeString(Calendar calendarVar) {
        
	return _getCalendarDateTimeString(calendarVar, true, true);

    }


    /**
     * The format output is M/D/YYYY
     * @param calendarVar the calendar variable containing the time.
     * @return a String value containing the printable date.
     */
    public static final String getCalendarDateString(Calendar calendarVar) {
	return _getCalendarDateTimeString(calendarVar, true, false);
    }


    /**
     * The format output is H:MM:SSAM|PM
     * @param calendarVar the calendar variable containing the time.
     * @return a String value containing the printable date.
     */
    public static final String getCalendarTimeString(Calendar calendarVar) {
	return _getCalendarDateTimeString(calendarVar, false, true);
    }


    private static final String _getCalendarDateTimeString(Calendar calendarVar, boolean addDate, boolean addTime) {
        
        StringBuffer datetimestring = new StringBuffer(32);

	if (addDate) {
	    // Calendar months run 0-11, hence +1. Month and day are not zero-padded.
	    datetimestring.append(calendarVar.get(Calendar.MONTH)+1).append('/');    // 0-11
	    datetimestring.append(calendarVar.get(Calendar.DATE)).append('/');
	    datetimestring.append(calendarVar.get(Calendar.YEAR));
	    if (addTime)
		datetimestring.append(' ');
	}

	if (addTime) {
	    int thisHour = calendarVar.get(Calendar.HOUR);
	    // Calendar.HOUR runs 0-11, so the hour after midnight and after noon shows as 12.
	    if (thisHour == 0)
		thisHour = 12;
	    datetimestring.append(thisHour).append(':');
	    int thisMinute = calendarVar.get(Calendar.MINUTE);
	    if (thisMinute < 10)
		datetimestring.append('0');
	    datetimestring.append(thisMinute).append(':');
	    int thisSecond = calendarVar.get(Calendar.SECOND);
	    if (thisSecond < 10)
		datetimestring.append('0');
	    datetimestring.append(thisSecond);
	    // There is no space before the marker, as in "9:05:07PM"; AM_PM is 0 for AM and 1 for PM.
	    datetimestring.append((calendarVar.get(Calendar.AM_PM)>0) ? "PM" : "AM" );
	}

        return datetimestring.toString();

    }


    /**
     * The format output is M/D/YYYY H:MM:SSAM|PM.
     *
     * @param dateVar a long value containing the time.
     * @return the printable long date.
     */
    public static final String getDateTimeString(long dateVar) {
        
	// Uses the default time zone.
	Calendar calendarVar = java.util.Calendar.getInstance();
	calendarVar.setTime(new java.util.Date(dateVar));
        
        return _getCalendarDateTimeString(calendarVar, true, true);

    }


    /**
     * The format output is M/D/YYYY
     *
     * @param dateVar a long value containing the time.
     * @return the printable long date.
     */
    public static final String getDateString(long dateVar) {
	Calendar calendarVar = java.util.Calendar.getInstance();
	calendarVar.setTime(new java.util.Date(dateVar));
        
        return _getCalendarDateTimeString(calendarVar, true, false);
    }


    /**
     * The format output is H:MM:SSAM|PM.
     *
     * @param dateVar a long value containing the time.
     * @return the printable long date.
     */
    public static final String getTimeString(long dateVar) {
        
	Calendar calendarVar = java.util.Calendar.getInstance();
	calendarVar.setTime(new java.util.Date(dateVar));
        
        return _getCalendarDateTimeString(calendarVar, false, true);

    }


    /**
     *
     * returns a timestamp in the form of YYYYMMDDhhmmss
     *
     * @param calendarVar the calendar variable containing the time.
     * @return YYYYMMDDhhmmss
     */
    public static final String getTimeStampYYYYMMDDhhmmss(Calendar calendarVar) {

        StringBuffer timestamp = new StringBuffer(14);
	
	// The year is appended as is; the other fields are padded to two digits.
	timestamp.append(calendarVar.get(Calendar.YEAR));

	int thisValue = calendarVar.get(Calendar.MONTH)+1; // 0-11
	if (thisValue < 10)
	    timestamp.append('0');
	timestamp.append(thisValue);

	thisValue = calendarVar.get(Calendar.DATE);
	if (thisValue < 10)
	    timestamp.append('0');
	timestamp.append(thisValue);

	// HOUR_OF_DAY gives a 24-hour clock, 00-23.
	thisValue = calendarVar.get(Calendar.HOUR_OF_DAY);
	if (thisValue < 10)
	    timestamp.append('0');
	timestamp.append(thisValue);

	// Now add minutes
	thisValue = calendarVar.get(Calendar.MINUTE);
	if (thisValue < 10)
	    timestamp.append('0');
	timestamp.append(thisValue);

	// Now add seconds
	thisValue = calendarVar.get(Calendar.SECOND);
	if (thisValue < 10)
	    timestamp.append('0');
	timestamp.append(thisValue);

        return timestamp.toString();

    }


    /**
     * Returns a timestamp in the form of hhmmss without date and year, e.g. 131400 for 01:14:00 PM.
     *
     * @param calendarVar the calendar variable containing the time.
     * @return hhmmss
     */
    public static final String getTimeStampHHMMSS(Calendar calendarVar) {

        StringBuffer timestamp = new StringBuffer(8);
	int thisValue = calendarVar.get(Calendar.HOUR_OF_DAY);
	if (thisValue < 10)
	    timestamp.append('0');

	timestamp.append(thisValue);

	// Now add minutes
	thisValue = calendarVar.get(Calendar.MINUTE);
	if (thisValue < 10)
	    timestamp.append('0');
	timestamp.append(thisValue);

	// Now add seconds
	thisValue = calendarVar.get(Calendar.SECOND);
	if (thisValue < 10)
	    timestamp.append('0');
	timestamp.append(thisValue);

        return timestamp.toString();

    }


    /**
     * returns timestamp in the form of YYYYMMDDhhmmss using
     * the current time.
     *
     * @return a string of YYYYMMDDHHMMSS
     */
    public static final String getTimeStampYYYYMMDDhhmmss() {
	return getTimeStampYYYYMMDDhhmmss(java.util.Calendar.getInstance());
    }


    /**
     * 
     * @return a string of hhmmss
     */
    public static final String getTimeStampHHMMSS() {
	return getTimeStampHHMMSS(java.util.Calendar.getInstance());
    }


    public static final String getTimeStampYYYYMMDDhhmmss(TimeZone myTz) {
        
	Calendar calendarVar = java.util.Calendar.getInstance(myTz);
        return getTimeStampYYYYMMDDhhmmss(calendarVar);

    }


    public static final String getTimeStampYYYYMMDDhhmmss(long dateMillisTime, TimeZone myTz) {
        
	Calendar calendarVar = java.util.Calendar.getInstance(myTz);
	calendarVar.setTime(new java.util.Date(dateMillisTime));
	return getTimeStampYYYYMMDDhhmmss(calendarVar);

    }


    // Make sure to get the UTC time for the current time zone =GMT
    public static final String getUTCTimeStampYYYYMMDDhhmmss() {
        
	// "GMT" serves as the UTC zone.
	Calendar calendarVar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
        return getTimeStampYYYYMMDDhhmmss(calendarVar);

    }


    // Make sure to get the UTC time for the current time zone =GMT
    public static final String getUTCTimeStampYYYYMMDDhhmmss(long dateMillisTime) {
        
	Calendar calendarVar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
	calendarVar.setTime(new java.util.Date(dateMillisTime));
        return getTimeStampYYYYMMDDhhmmss(calendarVar);

    }


    /**
     * Portion out the port number of a serial port name string.
     * The port number is the digit directly following "serial", e.g. "serial0".
     *
     * @param serialPortStr the serial port name string.
     * @return the serial port number as an integer (0-9), -1 if not serial port.
     */
    public static final int getSerialPortNumber(String serialPortStr) {
        int retVal = -1;
        // serialPortStr must not be null. "serial" is six characters, so the digit is at
        // portNumIdx + 6, and a character must exist there or charAt throws. Only one digit is
        // read, so "serial12" gives 1.
        int portNumIdx = serialPortStr.indexOf("serial");
        // We have the serial port index lets get the number
        if (portNumIdx != -1) {
            char portNumChar = serialPortStr.charAt(portNumIdx + 6);
            if ((portNumChar - '0') >= 0 && (portNumChar - '0') <= 9)
                retVal = (portNumChar - '0');
        }
        return retVal;
    }


    /**
     * Perform a CRC16 check of the input byte array, starting at index 1.
     * @param strip The byte sequence
     * @param crcLength the length of the byte array
     * @param crc the initial CRC value
     * @return the CRC16 value of the input byte array.
     */
    public static final int crcCalc(byte[] strip, int crcLength, short crc) {

	byte dataByte;
	// 0x1021 is the CRC-16-CCITT generator polynomial, x^16 + x^12 + x^5 + 1.
	short KEY = 0x1021;
	short i, j;
        
	// Starts at index 1, so byte 0 is never included. crcLength is the exclusive end index, not a
	// count starting from index 1.
	for (i=1; i<crcLength; i++) {
            
	    dataByte = strip[i];
            
	    for (j=0; j<=7; j++) {
                
		// Both shifts are arithmetic on signed values, so each gives 0 or -1. The mask is
		// therefore non-zero exactly when the top bit of crc differs from the top bit of the data
		// byte, which processes each byte most significant bit first.
		short mask = (short)((crc>>15)^(dataByte>>7));
		crc <<= 1;
                
		if (mask != 0) {
		    crc ^= KEY;
		}
                
		dataByte <<= 1;
                
	    }
            
	}

	// crc is a short and is sign-extended when widened, so this mask is what keeps the result in
	// 0-65535.
	return 0x0000ffff & crc;

    }


    /**
     * Called to clean up all objects in obj
     *
     * @param obj the object you to clean up.
     */
    public final static Object[] deleteObjectArray(Object[] obj) {
        
	// Always returns null, so a caller can write arr = deleteObjectArray(arr) to drop its own
	// reference as well.
	Object[] returnObj = null;
     
	if (obj != null)
	    for (int i=0; i<obj.length; i++)
		obj[i] = null;

	return returnObj;

    }


    /**
     * Converts the elements of the provided Vector to a string with one element per line. 
     * If a sub-element is also a Vector, then the method will call itself on the embedded Vector
     *
     * @param vector The vector containing objects to be converted
     * @return Returns a string value of the input Vector
     */
    public static String vectorToString(Vector vector) {

	StringBuffer vectorStr = new StringBuffer(256);

	// Recurses into nested Vectors. A nested block ends with its own newline plus one more, which
	// leaves a blank line after it. A null element throws on toString.
	for (int i=0; i<vector.size(); i++) {
	    Object vectorElem = vector.elementAt(i);
	    if (vectorElem instanceof Vector) {
		vectorStr.append(vectorToString((Vector)vectorElem)).append(NEWLINE);
	    } else
		vectorStr.append(vectorElem.toString()).append(NEWLINE);
	}

	return vectorStr.toString();

    }


    /**
     * getting a properties file into an array of strings
     *
     * @param properties the properties file
     * @return a sorted String[] containing the name=value pairs
     */
    public static String[] propertiesToStringArray(Properties properties) {

	String[] retArr = new String[properties.size()];
	int arrIdx = 0;
	String currPropName = null;
	for (Enumeration enumeration = properties.keys(); enumeration.hasMoreElements();) {
	    currPropName = (String)enumeration.nextElement();
	    StringBuffer thisBuffer = new StringBuffer();
	    // Keys and values are escaped, and values are cast to String, so a value of another type
	    // throws ClassCastException.
	    retArr[arrIdx++] = thisBuffer.append(makeSaveString(currPropName)).append("=").append(makeSaveString((String)properties.get(currPropName))).toString();
	}
	// Sorted so that the output order does not depend on the Properties enumeration order.
	sortStringArray(retArr); // Sort the output strings
	return retArr;

    }


    /**
     * Prints out the properties file nicely
     *
     * @param properties the properties file
     * @param seperator the line seperator to put in between each property strings
     * @return a String containing all variables in a printable format with to according to seperator
     */
    public static String propertiesToString(Properties properties, String seperator) {

	String[] propertyStrings = propertiesToStringArray(properties);

	if (propertyStrings.length > 0) {
	    StringBuffer propBuffer = new StringBuffer( (propertyStrings.length * 20) );
	    String currPropName = null;
	    for (int i=0; i<propertyStrings.length; i++) {
		propBuffer.append(propertyStrings[i]).append(seperator);
	    }
	    currPropName = null;
	    return propBuffer.toString();
	}
	return "";

    }


    /**
     * Prints out the properties file nicely with newlines << NewLine separator
     *
     * @param properties the properties file
     * @return a String containing all variables in a printable format.
     */
    public static String propertiesToString(Properties properties) {
	return propertiesToString(properties, NEWLINE);
    }


    /*
     * Converts unicodes to encoded &#92;uxxxx
     * and writes out any of the characters in specialSaveChars
     * with a preceding slash
     */
    private static String makeSaveString(String str) {

	int len = str.length();
	StringBuffer outBuffer = new StringBuffer(len*2);
	char aChar = '\0';

	for(int x=0; x<len; x++) {
	    aChar = str.charAt(x);
	    switch(aChar) {
	    case '\\':
		outBuffer.append('\\');
		outBuffer.append('\\');
		continue;
	    case '\t':
		outBuffer.append('\\');
		outBuffer.append('t');
		continue;
	    case '\n':
		outBuffer.append('\\');
		outBuffer.append('n');
		continue;
	    case '\r':
		outBuffer.append('\\');
		outBuffer.append('r');
		continue;
	    default:
		if(aChar < 0x20 || aChar > 127) {
		    outBuffer.append('\\');
		    outBuffer.append('u');
		    outBuffer.append(HEX_CHARS[(aChar>>12) & 0xf]);
		    outBuffer.append(HEX_CHARS[(aChar>>8) & 0xf]);
		    outBuffer.append(HEX_CHARS[(aChar>>4) & 0xf]);
		    outBuffer.append(HEX_CHARS[(aChar>>0) & 0xf]);
		} else {
		    // '=', ':', space, '#' and '!' get a preceding backslash, so a=b becomes a\=b.
		    if(specialSaveChars.indexOf(aChar) != -1)
			outBuffer.append('\\');
		    outBuffer.append(aChar);
		}
	    }
	}

	return outBuffer.toString();

    }


    /**
     * Compares the specified Strings, letter case is not significant.
     * @return true if stringOne equals stringToCompare (case insensitive), false otherwise
     */
    public static boolean equalsIgnoreCase(String stringOne, String stringToCompare) {
	// Both arguments must be non-null.
	return stringOne.toLowerCase().equals(stringToCompare.toLowerCase());
    }


    /**
     * Overloaded generic indexOf from String. Searches for an occurance of a character in the specified String
     * @return Returns the index location of input character
     */
    public static int indexOf(String str, char character) {
        
        return indexOf(str, character, 0);
        
    }


    /**
     * Overloaded generic indexOf from String. Searches for an occurance of a character in the specified String
     * @param str The String to search for occurances of character
     * @param character The character to look for
     * @param startIdx The position into str to start the search
     * @return Returns the index location of input character, or -1 if no occurrance
     */
    public static int indexOf(String str, char character, int startIdx) {
	int retIdx = -1;
	// A negative startIdx throws from charAt.
	for (int i=startIdx; i<str.length(); i++) {
	    if (str.charAt(i) == character) {
		retIdx = i;
		break;
	    }
	}
	return retIdx;
    }


    /**
     * Overloaded generic lastIndexOf from String. Searches for an occurance of a character in the specified String
     * @return Returns the index location of input character
     */
    public static int lastIndexOf(String str, char character) {
        
        // Starts at the last index; an empty str returns -1 without reading any character.
        return lastIndexOf(str, character, str.length() - 1);
        
    }


    /**
     * Overloaded generic lastIndexOf from String. Searches for an occurance of a character in the specified String
     * @param str The String to search for occurances of character
     * @param character The character to look for
     * @param startIdx The position into str to start the search
     * @return Returns the index location of input character, or -1 if no occurrance
     */
    public static int lastIndexOf(String str, char character, int startIdx) {

	int retIdx = -1;
	for (int i=startIdx; i>=0; i--) {
	    if (str.charAt(i) == character) {
		retIdx = i;
		break;
	    }
	}
        return retIdx;
        
    }


    /**
     * Checks if any of the String elements stored in vec is the same as the passed stringToSearchFor
     *
     * @param vec A vector containing Objects
     * @param stringToSearchFor the String to look for in vec by calling equals(Object obj) on all String  part of the vec Vector
     * @return true if the Vector contains a String value equal to the input string, false othwise
     */
    public static boolean contains(Vector vec, String stringToSearchFor) {
        boolean returnValue = false;
	for (int i=0; i<vec.size(); i++) {
	    Object currObj = vec.elementAt(i);
	    // Only String elements are compared; elements of any other type never match.
	    if (currObj instanceof String && (((String)currObj).equals(stringToSearchFor))) {
                returnValue = true;
                break;
            }
        }
        return returnValue;
    }


    /**
     * Sleeps a whole number of milliseconds.
     * @param ms The number of milliseconds to sleep
     */
    public static final void waitHereMs(int ms) { 
        try { 
            // Interruption is swallowed, so the sleep may end early and the interrupt status is
            // cleared.
            Thread.sleep(ms);
        } catch (InterruptedException ie){ 
        } 
    }


    /**
     * Sleeps a whole number of milliseconds.
     * @param ms The number of milliseconds to sleep
     */
    public static final void waitHereMs(long ms) { 
        try { 
            Thread.sleep(ms);
        } catch (InterruptedException ie){ 
        } 
    }


    /**
     * Sleeps a whole number of seconds.
     * @param sec The number of seconds to sleep
     */
    public static final void waitHere(int sec) { 
        // sec*1000 is computed in int arithmetic.
        AvidUtil.waitHereMs(sec*1000);
    }


    /**
     * Suspends the tread until another process calls the sendSignal() method, or the
     * timeout is exceeded.
     *
     * @param lockObject The object on which another thread will perform a sendSignal()
     * @param waitTimeout time to wait before timing out. If this objects sendSignal is issued, then the function returns immediately
     */
    public static void waitForSignal(Object lockObject, int waitTimeout) {
	try {
            // wait() requires holding the object's monitor, hence the synchronized block.
            synchronized(lockObject) {
		// wait(0) waits with no time limit. A return does not say whether a signal arrived or the
		// time ran out, and a wait can also end without any notify.
		lockObject.wait(waitTimeout);
	    }
	} catch (InterruptedException e) {}
    }


    /**
     * Starts the thread and suspends the parent thread until the thread started performs a sendSignal() method, or the
     * timeout is exceeded.
     *
     * The thread is started while holding the lock, so a signal sent by the started thread
     * cannot be missed before the calling thread is waiting.
     *
     * @param lockObject The object on which another thread will perform a sendSignal()
     * @param thread   The thread to perform the sendSignal()
     * @param waitTimeout time to wait before timing out. If this objects sendSignal is issued, then the function returns immediately
     */
    public static void startAndWaitForSignal(Object lockObject, Thread thread, int waitTimeout) {
	if (lockObject != null && thread != null) {
	    try {
		synchronized(lockObject) {
		    // The thread is started inside the lock, so a sendSignal from it blocks until this
		    // thread is in wait(), which releases the lock. The signal therefore cannot arrive
		    // before the wait.
		    thread.start();
		    lockObject.wait(waitTimeout);
		}
	    } catch (InterruptedException e) {}
	}
    }


    /**
     * Starts the thread and suspends the parent thread until the thread started performs a sendSignal() method on itself,
     * or the timeout is exceeded.
     *
     * @param thread   The thread to perform the sendSignal()
     * @param waitTimeout time to wait before timing out. If this objects sendSignal is issued, then the function returns immediately
     */
    public static void startAndWaitForSignal(Thread thread, int waitTimeout) {
        
	// The thread is its own lock. A Thread object is also notified when the thread terminates, so
	// the wait ends when the thread exits even without sendSignal.
	startAndWaitForSignal(thread, thread, waitTimeout);
	
    }


    /**
     * Issues a sendSignal() on another object. If no other threads are waiting on this object, then it will return immediately.
     *
     * @param lockObject the lockObject to sendSignal
     */
    public static void sendSignal(Object lockObject) {
	if (lockObject != null) {
            synchronized(lockObject) {
                // notify wakes a single waiter; any others on the same object keep waiting.
                lockObject.notify();
            }
	}
    }


    /**
     * Issues a sendSignal() of the specified thread. If no other threads are waiting on this thread, then it will return immediately.
     *
     * @param lockObject the lockObject to sendSignal
     */
    public static void sendSignal(Thread lockObject) {
	sendSignal((Object)lockObject);
    }


    /* Quick function to get the thread list of an imsys board
       to find hung threads */
    public static String getThreadList() {
	StringBuffer buf = new StringBuffer(1024);
	buf.append("Running ").append(Thread.activeCount()).append(" Threads/Processes:").append(NEWLINE);
	
	// Pids for which getThreadFromPid returns null are skipped.
	int pidInfo[] = Ish.getProcesses();
	for (int i=0; i<pidInfo.length; i++) {
	    int currPid = pidInfo[i];
	    Thread currThread = Ish.getThreadFromPid(currPid);
	    if (currThread == null)
		continue;
	    // Add pid
	    if (currPid < 100) // Add leading spaces
		buf.append(' ');
	    // Right-aligns pids below 1000 in a three-character column.
	    if (currPid < 10) // Add leading spaces
		buf.append(' ');
	    buf.append(currPid).append(' ');
	    // Add thread name
	    String threadNameStr = currThread.getName();
	    buf.append(threadNameStr);
	    // Names are padded to 32 characters; a longer name is printed in full and shifts the rest
	    // of the line.
	    for (int j=threadNameStr.length(); j<32; j++)
		buf.append(' ');
	    buf.append(' ');
	    
	    // Get priority
	    int priority = currThread.getPriority();
	    switch(priority) {
	    case Thread.MAX_PRIORITY:
		buf.append("MAX ");
		break;
	    case Thread.NORM_PRIORITY:
		buf.append("NORM");
		break;
	    case Thread.MIN_PRIORITY:
		buf.append("MIN ");
		break;
	    default:
		buf.append("Pr=");
		// Other priorities are shown as "Pr=" followed by a two-character value.
		if (priority < 10)
		    buf.append(' ');
		buf.append(String.valueOf(priority));
	    }

	    // Get thread Alive status;
	    if (currThread.isAlive()) {
		buf.append(" Alive");
	    } else {
		buf.append(" Dead");
	    }
	    
	    try {
		// A thread that is not a se.imsys.system.ThreadStatus throws ClassCastException here. It
		// is swallowed, so the line still ends with a newline.
		buf.append(' ').append(((se.imsys.system.ThreadStatus)currThread).getThreadStatus()).append(' ');
		long lastRunTime = ((se.imsys.system.ThreadStatus)currThread).getLastTimeThreadRan();
		// Add the time of last acivity
		if (lastRunTime > 0)
		    buf.append(AvidUtil.getDateTimeString(lastRunTime));
		else
		    buf.append('-');
	    } catch (Exception e) {}
	    buf.append('\n');
	}

	pidInfo = null;
	return buf.toString();
	
    }
    
    
    /**
     * Quick check to see if the package for the imsys classes can be loaded or not.
     * On non-IMSYS devices an IMSYS class will cause a ClassNotFound exception at loadtime
     *
     * @return returns true if the class se.imsys.system.Ish can be loaded.
     */
    public static final boolean isImsysDevice() {
	boolean returnvalue = false;

	try {
	    // Class.forName also initializes the class, running its static initializers.
	    Class.forName("se.imsys.system.Ish");
	    returnvalue = true;
	} catch (ClassNotFoundException e) {
	    returnvalue = false;
	}
	return returnvalue;
    }


    /**
     * Quick check to see if the package for the AVIDirector classes can be loaded or not.
     * On non-AVIDirector devices an AVIDirector class will cause a ClassNotFound exception at loadtime
     *
     * @return returns true if the class M2M_IO is present
     */
    public static final boolean isAVIDdirectorDevice() {
	boolean returnvalue = false;
	try {
	    Class.forName("com.brivonia.avidirector.M2M_IO");
	    returnvalue = true;
	} catch (ClassNotFoundException e) {
	    returnvalue = false;
	}
	return returnvalue;
    }


    /**
     * Use with care - As this creates a new instance all static initializers in the class will also run!
     * 
     * Instiate and return an Object instance with help of the Class.forName(obj) function.
     *
     * @param className name of instance to create. If not in default package, use full package name
     * @exception ClassLoadingException
     * @return returns an object instance of the name passed as argument
     */
    public static final Object getClassInstance(String className) throws ClassLoadingException {

	try {
	    if (className == null)
		throw new ClassLoadingException("Null class name specified");
	    Class theClass = Class.forName(className);
	    // newInstance needs an accessible no-argument constructor. Exceptions thrown by the
	    // constructor itself are not translated here and reach the caller.
	    return theClass.newInstance();
	} catch (java.lang.ClassNotFoundException e) {
	    throw new ClassLoadingException("ClassNotFoundException loading class " + className);
	} catch (java.lang.IllegalAccessException e) {
	    throw new ClassLoadingException("IllegalAccessException loading class " + className);
	} catch (java.lang.InstantiationException e) {
	    throw new ClassLoadingException("InstantiationException creating instance of class " + className);
	}

    }


}
