package com.obdavan.fieldtalk;

/** Converts between arrays of <code>short[]</code>, <code>int[]</code>,
  * and <code>float[]</code>.
  * Constructing a <code>Converter</code> object sets the bus protocol's
  * endianness through a boolean constructor parameter and there are public
  * conversion methods that provide for an orderly exchange of the
  * wide-word data types.
  */
class Converter {
  static String banner =
      "Copyright (c) 2002-2003 Example Fieldbus Corp.";
  static String ver = "$Revision: 1 $";
  
  /** constant synonym for big-endian word order */
  public static final boolean BIG_ENDIAN = false;
  /** constant synonym for little-endian word order */
  public static final boolean LITTLE_ENDIAN = true;

  /** can be set to <code>0</code> or <code>1</code> depending on the bus protocol's endianness.
    * @see #Converter(boolean)
    */
  protected int loIdx;
  /** can be set to <code>1</code> or <code>0</code> depending on the bus protocol's endianness.
    * @see #Converter(boolean)
    */
  protected int hiIdx;

  /** constructor.
    * @param endianness <code>boolean</code> value describing the bus
    * protocol's endianness.
    */
  public Converter(boolean endianness) {
    // The two word orders differ only in this index pair. Every conversion puts the low 16 bits at
    // loIdx and the high 16 bits at hiIdx of each pair.
    if (endianness == LITTLE_ENDIAN) {
    
      // Little-endian word order puts the low word first: 0x12345678 becomes {0x5678, 0x1234}.
      loIdx = 0;
      hiIdx = 1;
    }
    else {
      // Any value other than LITTLE_ENDIAN lands here, with the high word first: 0x12345678
      // becomes {0x1234, 0x5678}.
      loIdx = 1;
      hiIdx = 0;
    }      
  }
  
  /** Interpreting a <code>short[]</code> as an array of <code>float</code>,
    * this method performs the inverse of method
    * <code>shortsToFloats(short[],float[])</code> 
    * by setting the array elements in <code>short[] shortArr</code> 
    * from the data in <code>float[] floatArr</code>.
    * 
    * Every <code>float</code> is split into two <code>short</code> words.<BR>
    * <code>float[n]----->short[2*n]</code><BR>
    *
    * @param floatArr A <code>float</code> array of any length.
    * @param shortArr A <code>short</code> array twice the length of
    * <code>floatArr</code>.
    * @throws ArrayStoreException if the size of <code>shortArr</code>
    * is not twice the size of <code>floatArr</code> it throws an exception.
    * @see #intsToShorts
    * @see #shortsToFloats
    */
  public void floatsToShorts(float[] floatArr, short[] shortArr) {
    // each float's bit pattern is split into a low and a high word,
    // placed according to the configured word order

    int i, j = 0, x;
    // The length is checked before any write, so a mismatched array is left untouched. Two empty
    // arrays pass and nothing is written.
    if (shortArr.length != 2 * floatArr.length) {
      throw new ArrayStoreException(
          "shortArr must be twice the size of floatArr");
    }
    for (i = 0; i < floatArr.length; i++) {
      // floatToIntBits maps every NaN to one pattern; other values keep their exact bits. Example:
      // 1.0f gives 0x3F800000, so the high word is 0x3F80 and the low word 0x0000.
      x = Float.floatToIntBits(floatArr[i]);
      shortArr[j + loIdx] = (short) (x & 0xFFFF);
      // The cast keeps only the lower 16 bits of the arithmetic shift, so the sign extension it
      // adds is dropped.
      shortArr[j + hiIdx] = (short) (x >> 16);
      j += 2;
    }
  }
  
  /** Interpreting a <code>short[]</code> as an array of <code>int</code>,
    * this method performs the inverse of method
    * <code>shortsToInts(short[],int[])</code> 
    * by setting the array elements in <code>short[] shortArr</code> 
    * from the data in <code>int[] intArr</code>.
    *
    * Every <code>int</code> is split into two <code>short</code> words.<BR>
    * <code>int[n]----->short[2*n]</code><BR>
    *
    * @param intArr An <code>int</code> array of any length.
    * @param shortArr A <code>short</code> array twice the length of
    * <code>intArr</code>.
    * @throws ArrayStoreException if the size of <code>shortArr</code>
    * is not twice the size of <code>intArr</code> it throws an exception.
    * @see #floatsToShorts
    * @see #shortsToInts
    */
  public void intsToShorts(int[] intArr, short[] shortArr) {
    // each int is split into a low and a high word,
    // placed according to the configured word order

    int i, j = 0, x;
    // An empty intArr with an empty shortArr passes and writes nothing.
    if (shortArr.length != 2 * intArr.length) {
      throw new ArrayStoreException(
          "shortArr must be double the size of intArr");
    }
    for (i = 0; i < intArr.length; i++) {
      x = intArr[i];
      // Example: -2 (0xFFFFFFFE) gives a low word of 0xFFFE and a high word of 0xFFFF.
      shortArr[j + loIdx] = (short) (x & 0xFFFF);
      shortArr[j + hiIdx] = (short) (x >> 16);
      j += 2;
    }
  }
  
  /** Interpreting a <code>short[]</code> as an array of <code>int</code>,
    * this method performs the inverse of method
    * <code>intsToShorts(int[],short[])</code> 
    * by setting the array elements in <code>int[] intArr</code> 
    * from the data in <code>short[] shortArr</code>.
    *
    * Every two <code>short</code> words are combined into one <code>int</code>.<BR>
    * <code>short[2*n]----->int[n]</code><BR>
    * If <code>shortArr</code> was of an odd length 
    * an <code>ArrayStoreException</code> will be thrown.
    *
    * @param intArr An <code>int</code> array of length n/2.
    * @param shortArr A <code>short</code> array twice the length of
    * <code>intArr</code>.
    * @throws ArrayStoreException if the size of <code>shortArr</code>
    * is not twice the size of <code>intArr</code> it throws an exception.
    * @see #intsToShorts
    * @see #shortsToFloats
    */
  public void shortsToInts(short[] shortArr, int[] intArr) {
    // the low word supplies the lower 16 bits and the high word
    // is shifted left by 16

    int i, j = 0;
    
    if (shortArr.length != 2 * intArr.length) {
      throw new ArrayStoreException(
	      "shortArr must be double the size of intArr");
    }
    
    for (i = 0; i < intArr.length; i++) {
      // The mask stops the low word's sign from spreading into the upper half; without it, a low
      // word of 0x8000 would set all 16 high bits. The high word needs no mask because the shift
      // pushes its sign extension out.
      intArr[i] = (shortArr[j + loIdx] & 0xFFFF) |
        (shortArr[j + hiIdx] << 16);

      j += 2;
    }
  }

  /** Interpreting a <code>short[]</code> as an array of <code>float</code>,
    * this method performs the inverse of method
    * <code>floatsToShorts(float[],short[])</code> 
    * by setting the array elements in <code>float[] floatArr</code> 
    * from the data in <code>short[] shortArr</code>.
    * 
    * Every two <code>short</code> words are combined into one <code>float</code>.<BR>
    * <code>float[n]<-----short[2*n]</code><BR>
    * If <code>short[] shortArr</code> was of an odd length 
    * an <code>ArrayStoreException</code> will be thrown.
    *
    * @param shortArr A <code>short</code> array twice the size of
    * <code>float[] floatArr</code>.
    * @param floatArr <code>float</code> array whose size is half the size of
    * <code>short[] shortArr</code>.
    * @throws ArrayStoreException if the size of <code>shortArr</code>
    * is not twice the size of <code>floatArr</code> it throws an exception.
    * @see #floatsToShorts
    * @see #shortsToInts
    */
  public void shortsToFloats(short[] shortArr, float[] floatArr) {
    // the low word supplies the lower 16 bits and the high word
    // is shifted left by 16; the result is the float's bit pattern

    int i, j = 0, x;
    
    if (shortArr.length != 2 * floatArr.length) {
      throw new ArrayStoreException(
	      "shortArr must be double the size of floatArr");
    }
    
    for (i = 0; i < floatArr.length; i++) {
    	// Masked for the same reason as in shortsToInts: a negative low word would otherwise
    	// overwrite the high half.
    	x = shortArr[j + loIdx] & 0xFFFF;
    	x |=  shortArr[j + hiIdx] << 16;
      // Example: the words 0x3F80 (high) and 0x0000 (low) give the bit pattern 0x3F800000, which
      // is 1.0f.
      floatArr[i] = Float.intBitsToFloat(x);
      
      j += 2;
    }
  }
}
