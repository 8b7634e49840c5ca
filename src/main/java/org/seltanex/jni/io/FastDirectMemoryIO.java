package org.seltanex.jni.io;

/**
 * 高速ダイレクトメモリーの読み書きを行う.
 */
public final class FastDirectMemoryIO {
	/**
	 * These accessors mirror DirectMemoryIO, but multi-byte values are stored as given and never
	 * byte-swapped. Memory written through one class reads back the same through the other only
	 * when BIG_ENDIAN is true.
	 */
	private FastDirectMemoryIO() {
	}

	// Unsafeモード.
	private static final boolean UnsafeMode = Unsafe.UNSAFE_MODE;
	/**
	 * The mode is selected once at class load. Both paths take the absolute address p + point with
	 * no bounds check, so callers must keep it inside live memory.
	 */
	private static final sun.misc.Unsafe unsafe = Unsafe.unsafe;

	/**
	 * バイナリ取得.
	 *
	 * @param p
	 * @param point
	 * @return
	 */
	public static final byte get(long p, int point) {
		if (UnsafeMode) {
			return unsafe.getByte(p + point);
		} else {
			return NativeIO.getByte(p + point);
		}
	}

	/**
	 * バイナリ設定.
	 *
	 * @param p
	 * @param point
	 * @param b
	 */
	public static final void put(long p, int point, byte b) {
		if (UnsafeMode) {
			unsafe.putByte(p + point, b);
		} else {
			NativeIO.putByte(p + point, b);
		}
	}

	/**
	 * バイナリ設定.
	 *
	 * @param p
	 * @param point
	 * @param value
	 * @param off
	 * @param len
	 * @return
	 */
	public static int putBinary(long p, int point, byte[] value, int off, int len) {
		// Array copies always use NativeIO regardless of UnsafeMode, and the returned value is
		// simply len.
		NativeIO.putBinary(p + point, value, off, len);
		return len;
	}

	/**
	 * バイナリ取得.
	 *
	 * @param p
	 * @param point
	 * @param value
	 * @param off
	 * @param len
	 * @return
	 */
	public static int getBinary(long p, int point, byte[] value, int off, int len) {
		NativeIO.getBinary(p + point, value, off, len);
		return len;
	}

	/**
	 * Boolean設定.
	 *
	 * @param p
	 * @param point
	 * @param value
	 */
	public static void putBoolean(long p, int point, boolean value) {
		if (UnsafeMode) {
			// A boolean takes one byte, 1 or 0, and reading treats any nonzero byte as true.
			unsafe.putByte(p + point, value ? (byte) 1 : (byte) 0);
		} else {
			NativeIO.putByte(p + point, value ? (byte) 1 : (byte) 0);
		}
	}

	/**
	 * Boolean取得.
	 *
	 * @param p
	 * @param point
	 * @return
	 */
	public static boolean getBoolean(long p, int point) {
		if (UnsafeMode) {
			return unsafe.getByte(p + point) != 0;
		} else {
			return NativeIO.getByte(p + point) != 0;
		}
	}

	/**
	 * char設定.
	 *
	 * @param p
	 * @param point
	 * @param value
	 */
	public static void putChar(long p, int point, char value) {
		if (UnsafeMode) {
			unsafe.putChar(p + point, value);
		} else {
			NativeIO.putChar(p + point, value);
		}
	}

	/**
	 * char取得.
	 *
	 * @param p
	 * @param point
	 * @return
	 */
	public static char getChar(long p, int point) {
		if (UnsafeMode) {
			return unsafe.getChar(p + point);
		} else {
			return NativeIO.getChar(p + point);
		}
	}

	/**
	 * short設定.
	 *
	 * @param p
	 * @param point
	 * @param value
	 */
	public static void putShort(long p, int point, short value) {
		if (UnsafeMode) {
			unsafe.putShort(p + point, value);
		} else {
			NativeIO.putShort(p + point, value);
		}
	}

	/**
	 * short取得.
	 *
	 * @param p
	 * @param point
	 * @return
	 */
	public static short getShort(long p, int point) {
		if (UnsafeMode) {
			return unsafe.getShort(p + point);
		} else {
			return NativeIO.getShort(p + point);
		}
	}

	/**
	 * int設定.
	 *
	 * @param p
	 * @param point
	 * @param value
	 */
	public static void putInt(long p, int point, int value) {
		if (UnsafeMode) {
			unsafe.putInt(p + point, value);
		} else {
			NativeIO.putInt(p + point, value);
		}
	}

	/**
	 * int取得.
	 *
	 * @param p
	 * @param point
	 * @return
	 */
	public static int getInt(long p, int point) {
		if (UnsafeMode) {
			return unsafe.getInt(p + point);
		} else {
			return NativeIO.getInt(p + point);
		}
	}

	/**
	 * long設定.
	 *
	 * @param p
	 * @param point
	 * @param value
	 */
	public static void putLong(long p, int point, long value) {
		if (UnsafeMode) {
			unsafe.putLong(p + point, value);
		} else {
			NativeIO.putLong(p + point, value);
		}
	}

	/**
	 * long取得.
	 *
	 * @param p
	 * @param point
	 * @return
	 */
	public static long getLong(long p, int point) {
		if (UnsafeMode) {
			return unsafe.getLong(p + point);
		} else {
			return NativeIO.getLong(p + point);
		}
	}

	/**
	 * float設定.
	 *
	 * @param p
	 * @param point
	 * @param value
	 */
	public static void putFloat(long p, int point, float value) {
		// The float bits go to putInt unswapped, so getFloat of this same class is the matching
		// reader. floatToIntBits maps every NaN to one bit pattern.
		putInt(p, point, Float.floatToIntBits(value));
	}

	/**
	 * float取得.
	 *
	 * @param p
	 * @param point
	 * @return
	 */
	public static float getFloat(long p, int point) {
		return Float.intBitsToFloat(getInt(p, point));
	}

	/**
	 * double設定.
	 *
	 * @param p
	 * @param point
	 * @param value
	 */
	public static void putDouble(long p, int point, double value) {
		// The double bits go to putLong unswapped, and doubleToLongBits also collapses NaNs to a
		// single pattern.
		putLong(p, point, Double.doubleToLongBits(value));
	}

	/**
	 * double取得.
	 *
	 * @param p
	 * @param point
	 * @return
	 */
	public static double getDouble(long p, int point) {
		return Double.longBitsToDouble(getLong(p, point));
	}

}
