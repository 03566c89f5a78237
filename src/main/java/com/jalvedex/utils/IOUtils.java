/*
 * Static helpers for file and stream bytes, MD5 hex and Base64. The readers close their stream and
 * report failure as null, and writeBytesToFile reports it as false, so callers check return values
 * instead of catching exceptions. The private close swallows errors from closing.
 */
package com.jalvedex.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.InflaterInputStream;

public final class IOUtils {
	private IOUtils() {
	}

	/**
	 * Returns null when the file cannot be read.
	 */
	public static byte[] dataFromFile(File file) {
		try {
			// A failure to open the file is caught here; once the stream is open, dataFromStream
			// closes it.
			return dataFromStream(new FileInputStream(file));
		} catch (Exception e) {
			LogUtils.w("Failed to read %s: %s", file, e);
			return null;
		}
	}

	/**
	 * Reads the stream to its end and closes it; a null stream or a read failure gives null.
	 */
	public static byte[] dataFromStream(InputStream in) {
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies in 8 KB chunks until read returns -1; an empty stream gives a zero-length
			// array, not null.
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			return out.toByteArray();
		} catch (Exception e) {
			LogUtils.w(e, "Failed to read stream");
			return null;
		} finally {
			close(in);
		}
	}

	public static byte[] decompressZlib(InputStream in) {
		// InflaterInputStream with its default Inflater expects zlib-wrapped data with a header;
		// corrupt input makes dataFromStream log the error and return null.
		return in == null ? null : dataFromStream(new InflaterInputStream(in));
	}

	public static boolean deleteFile(File file) {
		// False when the file is null, does not exist or could not be deleted.
		return file != null && file.exists() && file.delete();
	}

	/**
	 * MD5 of the UTF-8 bytes as 32 lowercase hex digits.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder(32);
			for (byte d : digest)
				b.append(Character.forDigit((d >> 4) & 0xf, 16)).append(Character.forDigit(d & 0xf, 16));
			return b.toString();
		} catch (Exception e) {
			LogUtils.e(e, "md5 failed");
			return null;
		}
	}

	/**
	 * Creates missing parent folders, then replaces the file's content.
	 */
	public static boolean writeBytesToFile(File file, byte[] data) {
		OutputStream out = null;
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists())
				parent.mkdirs();
			// FileOutputStream truncates an existing file, so any old bytes past the new length
			// are gone.
			out = new FileOutputStream(file);
			out.write(data);
			return true;
		} catch (Exception e) {
			LogUtils.w(e, "Failed to write %s", file);
			return false;
		} finally {
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// nothing left to do
			}
		}
	}

	/**
	 * Standard Base64 alphabet with padding.
	 */
	public static class Base64 {
		public static byte[] decode(String s) {
			if (s == null)
				return null;
			try {
				// DEFAULT accepts padded input, with or without line breaks; malformed input
				// throws IllegalArgumentException, which becomes null.
				return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		public static String encode(byte[] data) {
			// NO_WRAP keeps the output free of line breaks.
			return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
		}
	}
}
