/*
 * Byte packing helpers for building and reading binary messages. Each append method returns a new
 * array with the previous contents copied in front and the encoded value after them, and the
 * append methods treat a null input array as empty. Writers use big-endian order (most significant
 * byte first), while readUnsignedLe and readShort read little-endian, so the two sides do not
 * mirror each other.
 */
package com.gartatra.androidphone.util;

public final class ByteUtils {

	/**
	 * Each byte is widened to 0..255 and shifted left by 8 bits per position, so bytes {0x34,
	 * 0x12} at offset 0 with length 2 give 0x1234. With length 4 the top byte lands in the sign
	 * bit, so values above 0x7FFFFFFF come back negative.
	 */
	public static int readUnsignedLe(byte b[], int offset, int length) {

		int val = 0;
		int i = 0;
		while (i < length) {
			val += (b[offset + i] < 0 ? b[offset + i] + 256 : b[offset + i]) << (i * 8);
			i++;
		}
		return val;
	}

	/**
	 * Reads the first two bytes of b little-endian, like readUnsignedLe(b, 0, 2), then narrows to
	 * short, so {0xFF, 0xFF} yields -1.
	 */
	public static short readShort(byte b[]) {

		int i = 0;
		int length = 2;
		short val = 0;
		int offset = 0;
		while (i < length) {
			val += (b[offset + i] < 0 ? b[offset + i] + 256 : b[offset + i]) << (i * 8);
			i++;
		}
		return val;
	}

	/**
	 * Big-endian order: 0x01020304 becomes {1, 2, 3, 4}.
	 */
	public static byte[] intToBytes(int iSource) {

		byte[] bLocalArr = new byte[4];

		bLocalArr[0] = (byte) ((iSource >> (8 * 3)) & 0xFF);
		bLocalArr[1] = (byte) ((iSource >> (8 * 2)) & 0xFF);
		bLocalArr[2] = (byte) ((iSource >> (8 * 1)) & 0xFF);
		bLocalArr[3] = (byte) (iSource & 0xFF);
		return bLocalArr;
	}

	/**
	 * Unsigned shifts take each 8-bit slice from the top down, and the cast keeps only the low
	 * byte, giving the same big-endian order as intToBytes.
	 */
	private static byte[] longToBytes(long iSource) {

		byte writeBuffer[] = new byte[8];

		writeBuffer[0] = (byte) (iSource >>> 56);
		writeBuffer[1] = (byte) (iSource >>> 48);
		writeBuffer[2] = (byte) (iSource >>> 40);
		writeBuffer[3] = (byte) (iSource >>> 32);
		writeBuffer[4] = (byte) (iSource >>> 24);
		writeBuffer[5] = (byte) (iSource >>> 16);
		writeBuffer[6] = (byte) (iSource >>> 8);
		writeBuffer[7] = (byte) (iSource >>> 0);

		return writeBuffer;
	}

	public static byte[] shortToBytes(short iSource) {

		byte[] bLocalArr = new byte[2];

		bLocalArr[0] = (byte) ((iSource >> (8 * 1)) & 0xFF);
		bLocalArr[1] = (byte) (iSource & 0xFF);
		return bLocalArr;
	}

	/**
	 * With null data the result is only the four bytes of the int; otherwise it is a new array of
	 * data.length + 4 bytes.
	 */
	public static byte[] appendInt(byte[] data, int iSource) {

		byte[] result;
		if (data != null) {
			byte[] abyt = intToBytes(iSource);
			result = new byte[abyt.length + data.length];
			System.arraycopy(data, 0, result, 0, data.length);
			System.arraycopy(abyt, 0, result, data.length, abyt.length);
		} else {
			result = intToBytes(iSource);
		}
		return result;
	}

	public static byte[] appendLong(byte[] data, long iSource) {

		byte[] result;
		if (data != null) {
			byte[] abyt = longToBytes(iSource);
			result = new byte[abyt.length + data.length];
			System.arraycopy(data, 0, result, 0, data.length);
			System.arraycopy(abyt, 0, result, data.length, abyt.length);
		} else {
			result = longToBytes(iSource);
		}
		return result;
	}

	/**
	 * Appends the string as a 4-byte big-endian length followed by its bytes.
	 */
	public static byte[] appendString(byte[] data, String s) {

		byte[] result;
		// A null string is written as a length of 0 with no body, which is the same output an
		// empty string produces.
		if (s == null) {
			result = ByteUtils.concat(data, ByteUtils.intToBytes(0));
		} else {
			// getBytes uses the platform default charset, and the length prefix counts these
			// bytes, not chars.
			byte[] abyt = s.getBytes();

			int len = data != null ? data.length : 0;
			// Example: 3 bytes of data plus "ab" give 3 + 4 + 2 = 9 bytes, with the prefix {0, 0,
			// 0, 2} at index 3 and the text starting at index 7.
			result = new byte[len + 4 + abyt.length];
			if (data != null) {
				System.arraycopy(data, 0, result, 0, data.length);
			}
			byte[] abyt1 = ByteUtils.intToBytes(abyt.length);
			result[len + 0] = abyt1[0];
			result[len + 1] = abyt1[1];
			result[len + 2] = abyt1[2];
			result[len + 3] = abyt1[3];
			len += 4;
			System.arraycopy(abyt, 0, result, len, abyt.length);

		}
		return result;
	}

	public static byte[] appendShort(byte[] data, short shSource) {

		byte[] result;
		if (data != null) {
			byte[] abyt = shortToBytes(shSource);
			result = new byte[abyt.length + data.length];
			System.arraycopy(data, 0, result, 0, data.length);
			System.arraycopy(abyt, 0, result, data.length, abyt.length);
		} else {
			result = shortToBytes(shSource);
		}
		return result;
	}

	/**
	 * A null side is left out. If only head is non-null, head itself is returned rather than a new
	 * array. If head is null, tail is returned as it is and may be null.
	 */
	public static byte[] concat(final byte[] head, final byte[] tail) {

		byte[] returnValue = null;
		if (head != null && tail != null) {
			returnValue = new byte[head.length + tail.length];
			System.arraycopy(head, 0, returnValue, 0, head.length);
			System.arraycopy(tail, 0, returnValue, head.length, tail.length);
		} else if (head != null) {
			if (tail == null) {
				returnValue = head;
			}
		} else {
			returnValue = tail;
		}
		return returnValue;

	}

	/**
	 * The third argument is a byte count starting at offset, not an end index.
	 */
	public static String bytesToString(byte[] byt, int offset, int length) {

		String s = null;
		if (byt != null) {
			// Decodes with the platform default charset; offset and length must lie inside byt,
			// otherwise the String constructor throws.
			s = new String(byt, offset, length);
		}
		return s;
	}
}
