package com.jalvedex.utils;

import com.jalvedex.Papaya;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;

/**
 * The socket protocol's value encoding, and the stored records.
 * Values are null, Integer, String, byte[] and List (read back as Vector): one tag byte, then
 * the body; lengths and ints are big-endian.
 */
public class util {
	private static final int T_NULL = 0, T_INT = 1, T_STRING = 3, T_BYTES = 4, T_LIST = 7;

	public static byte[] dumps(Object o) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bos), o);
		} catch (IOException e) { // not thrown by a byte array stream
			throw new RuntimeException(e);
		}
		return bos.toByteArray();
	}

	/** Null when the bytes are not a complete value. */
	public static Object loads(byte[] data) {
		try {
			return read(new DataInputStream(new ByteArrayInputStream(data)));
		} catch (Exception e) {
			LogUtils.w("util.loads failed: %s", e);
			return null;
		}
	}

	private static void write(DataOutputStream out, Object o) throws IOException {
		if (o == null) {
			out.writeByte(T_NULL);
		} else if (o instanceof Integer) {
			out.writeByte(T_INT);
			out.writeInt((Integer) o);
		} else if (o instanceof String) {
			byte[] b = ((String) o).getBytes(StandardCharsets.UTF_8);
			out.writeByte(T_STRING);
			out.writeInt(b.length);
			out.write(b);
		} else if (o instanceof byte[]) {
			byte[] b = (byte[]) o;
			out.writeByte(T_BYTES);
			out.writeInt(b.length);
			out.write(b);
		} else if (o instanceof List) {
			List<?> l = (List<?>) o;
			out.writeByte(T_LIST);
			out.writeInt(l.size());
			for (Object e : l)
				write(out, e);
		} else {
			throw new IllegalArgumentException("util.dumps: unsupported type " + o.getClass());
		}
	}

	private static Object read(DataInputStream in) throws IOException {
		int tag = in.readUnsignedByte();
		switch (tag) {
		case T_NULL:
			return null;
		case T_INT:
			return in.readInt();
		case T_STRING: {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return new String(b, StandardCharsets.UTF_8);
		}
		case T_BYTES: {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return b;
		}
		case T_LIST: {
			int n = in.readInt();
			Vector<Object> v = new Vector<Object>();
			for (int i = 0; i < n; i++)
				v.add(read(in));
			return v;
		}
		default:
			throw new IOException("unknown tag " + tag);
		}
	}

	private static File record(String name) {
		return new File(Papaya.getApplicationContext().getFilesDir(), name);
	}

	public static boolean exist(String name) {
		return record(name).exists();
	}

	/** Null when the record is missing or unreadable. */
	public static byte[] read(String name) {
		return IOUtils.dataFromFile(record(name));
	}

	public static boolean write(String name, byte[] data) {
		return IOUtils.writeBytesToFile(record(name), data);
	}
}
