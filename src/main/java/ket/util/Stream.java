package ket.util;

/**
 * Byte encodings of numbers.
 */
public final class Stream {
	/**
	 * Four bytes, least significant first.
	 */
	public static byte[] encodeIntegerLE(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
	}
}
