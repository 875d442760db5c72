package com.dalnotia.peerbox.util;

import com.jcraft.jzlib.InflaterInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Hex text for logs and hashes, little-endian ints, zlib inflate, file names and image scaling.
 */
public final class ByteUtil {

	/**
	 * Hex dump for logs: two digits per byte, separated by spaces.
	 */
	public static String toHexString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			sb.append(CryptoUtil.toHex(b[i])).append(' ');
		}
		return sb.toString();
	}

	/**
	 * A hash as hex text (32 digits for 16 bytes), the form hexToBytes reads back.
	 */
	public static String bytesToString(byte[] hash) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < hash.length; i++) {
			sb.append(CryptoUtil.toHex(hash[i]));
		}
		return sb.toString();
	}

	/**
	 * Hex text back to bytes, two digits per byte.
	 */
	public static byte[] hexToBytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/**
	 * Four bytes, little-endian.
	 */
	public static byte[] intToBytes(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	/**
	 * Inflates zlib data (RFC 1950).
	 */
	public static byte[] decompress(byte[] data) throws Exception {
		InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		int n;
		while ((n = in.read(buf, 0, buf.length)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * Replaces the characters a file system does not allow in a name (path separators are left
	 * to the caller).
	 */
	public static String normalizeName(String name) {
		String bad = ":*?\"<>|";
		for (int i = 0; i < bad.length(); i++) {
			name = name.replace(bad.charAt(i), '_');
		}
		return name;
	}

	/**
	 * Nearest-neighbour scaling of ARGB pixels from w x h to nw x nh.
	 */
	public static int[] resize(int[] argb, int w, int h, int nw, int nh) {
		int[] out = new int[nw * nh];
		for (int y = 0; y < nh; y++) {
			int row = (y * h / nh) * w;
			for (int x = 0; x < nw; x++) {
				out[y * nw + x] = argb[row + x * w / nw];
			}
		}
		return out;
	}
}
