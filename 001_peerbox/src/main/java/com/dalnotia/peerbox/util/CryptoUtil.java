package com.dalnotia.peerbox.util;

import java.util.Random;

/**
 * Byte-order readers, hex and size text, and the random user hash. No cryptography.
 */
public final class CryptoUtil {

	/**
	 * 16 random bytes, the eDonkey user hash sent at login.
	 */
	public static byte[] randomBytes() {
		byte[] b = new byte[16];
		Random rand = new Random(System.currentTimeMillis());
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) rand.nextInt();
		}
		return b;
	}

	/**
	 * Joins all bytes of b as an unsigned little-endian value, lowest byte first.
	 */
	public static long bytesToLong(byte[] b) {
		long v = 0;
		for (int i = b.length - 1; i >= 0; i--) {
			v = (v << 8) | (b[i] & 0xFFL);
		}
		return v;
	}

	/**
	 * Reads a little-endian 32-bit int at off.
	 */
	public static int bytesToIntLE(byte[] b, int off) {
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16)
				| ((b[off + 3] & 0xFF) << 24);
	}

	/**
	 * Reads an unsigned little-endian 32-bit value at off.
	 */
	public static long readLongAt(byte[] b, int off) {
		return bytesToIntLE(b, off) & 0xFFFFFFFFL;
	}

	/**
	 * Two upper-case hex digits of one byte.
	 */
	public static String toHex(byte b) {
		String s = Integer.toHexString(b & 0xFF).toUpperCase();
		return s.length() < 2 ? "0" + s : s;
	}

	/**
	 * Size in bytes as text, in B, KB or MB.
	 */
	public static String formatSize(long size) {
		if (size < 1024) {
			return size + " B";
		}
		if (size < 1024 * 1024) {
			return (size / 1024) + " KB";
		}
		return (size / (1024 * 1024)) + " MB";
	}
}
