package com.dalnotia.peerbox.util;

/**
 * Additional byte operations used in our app
 */

public final class ByteUtil2 {

	/**
	 * Casts integer / char to byte, used to convert separator char to byte
	 * @param separator Char or int / separator to convert to byte
	 * @return Converted byte
	 */
	public static byte toByte(final int separator) {
		// Keeping only the low byte
		return (byte)(separator & 0xFF);
	} // toByte
}
