package org.seltanex.jni.io;

/**
 * 高速ダイレクトメモリーの読み書きを行う.
 */
public final class DirectMemoryIO {
	/**
	 * Static helpers only. Callers must keep every address p + point inside a live allocation,
	 * because these helpers take raw native addresses and check no range.
	 */
	private DirectMemoryIO() {
	}

	/**
	 * ダイレクトメモリー「malloc」.
	 *
	 * @param size
	 * @return
	 */
	public static final long malloc(int size) {
		return NativeIO.malloc(size);
	}

	/**
	 * ダイレクトメモリー「realloc」.
	 *
	 * @param addr
	 * @param size
	 * @return
	 */
	public static final long realloc(long addr, int size) {
		return NativeIO.realloc(addr, size);
	}

	/**
	 * ダイレクトメモリー「realloc」.
	 *
	 * 独自実装版.
	 * 拡張された領域は0クリアされます.
	 *
	 * @param addr
	 * @param srcSize
	 * @param size
	 * @return
	 */
	public static final long realloc(long addr, int srcSize, int size) {
		// A new block is always allocated and addr is freed, so the returned address replaces addr
		// and every other copy of addr is dangling afterwards.
		long ret = NativeIO.malloc(size);
		if (size > srcSize) {
			// When growing, the whole new block is zeroed first and the old srcSize bytes are
			// copied over it. For example, srcSize 8 and size 16 leaves bytes 8 to 15 reading as
			// 0.
			NativeIO.memset(ret, (byte) 0, size);
			NativeIO.memcpy(ret, addr, srcSize);
		} else {
			// When shrinking or keeping the same size, only the first size bytes of the old block
			// survive.
			NativeIO.memcpy(ret, addr, size);
		}
		NativeIO.free(addr);
		return ret;
	}

	/**
	 * ダイレクトメモリー「free」.
	 *
	 * @param addr
	 */
	public static final void free(long addr) {
		NativeIO.free(addr);
	}

	/**
	 * ダイレクトメモリー「memset」.
	 *
	 * @param addr
	 * @param code
	 * @param size
	 */
	public static final void memset(long addr, byte code, int size) {
		NativeIO.memset(addr, code, size);
	}

	/**
	 * ダイレクトメモリー「memcpy」.
	 *
	 * @param dest
	 * @param src
	 * @param size
	 */
	public static final void memcpy(long dest, long src, int size) {
		NativeIO.memcpy(dest, src, size);
	}

	// Unsafeモード.
	private static final boolean UnsafeMode = Unsafe.UNSAFE_MODE;
	/**
	 * The flag is read once at class load. Each accessor below takes the sun.misc.Unsafe path when
	 * it is set and the NativeIO path otherwise, using the same absolute address p + point.
	 */
	private static final sun.misc.Unsafe unsafe = Unsafe.unsafe;
	/**
	 * Multi-byte values are kept in memory in big-endian order. When BIG_ENDIAN is false, put
	 * swaps before storing and get swaps after loading. In that case, data written here and read
	 * through FastDirectMemoryIO, which never swaps, comes back byte-reversed.
	 */
	protected static final boolean BIG_ENDIAN =  Unsafe.BIG_ENDIAN;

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
		// The array copy always goes through NativeIO, whatever UnsafeMode is. The returned value
		// is just len, not a count reported by the native call.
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
			// true is stored as 1 and false as 0, and getBoolean treats any nonzero byte as true.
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
		if(!BIG_ENDIAN) {
			value = Unsafe.swap(value);
		}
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
			if(BIG_ENDIAN) {
				return unsafe.getChar(p + point);
			} else {
				return Unsafe.swap(unsafe.getChar(p + point));
			}
		} else {
			if(BIG_ENDIAN) {
				return NativeIO.getChar(p + point);
			} else {
				return Unsafe.swap(NativeIO.getChar(p + point));
			}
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
		if(!BIG_ENDIAN) {
			value = Unsafe.swap(value);
		}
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
			if(BIG_ENDIAN) {
				return unsafe.getShort(p + point);
			} else {
				return Unsafe.swap(unsafe.getShort(p + point));
			}
		} else {
			if(BIG_ENDIAN) {
				return NativeIO.getShort(p + point);
			} else {
				return Unsafe.swap(NativeIO.getShort(p + point));
			}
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
		if(!BIG_ENDIAN) {
			value = Unsafe.swap(value);
		}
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
			if(BIG_ENDIAN) {
				return unsafe.getInt(p + point);
			} else {
				return Unsafe.swap(unsafe.getInt(p + point));
			}
		} else {
			if(BIG_ENDIAN) {
				return NativeIO.getInt(p + point);
			} else {
				return Unsafe.swap(NativeIO.getInt(p + point));
			}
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
		if(!BIG_ENDIAN) {
			value = Unsafe.swap(value);
		}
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
			if(BIG_ENDIAN) {
				return unsafe.getLong(p + point);
			} else {
				return Unsafe.swap(unsafe.getLong(p + point));
			}
		} else {
			if(BIG_ENDIAN) {
				return NativeIO.getLong(p + point);
			} else {
				return Unsafe.swap(NativeIO.getLong(p + point));
			}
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
		// Going through putInt applies the same byte-order swap to the raw bits, so only getFloat
		// reads the value back. floatToIntBits maps every NaN to one bit pattern.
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
		// The double bits get the putLong swap, and doubleToLongBits also collapses NaNs to a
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

	/**
	 * メモリ比較.
	 * <p>
	 * 同じバイナリかどうかを比較します.
	 * </p>
	 *
	 * @param srcAddr
	 *            処理元アドレスを設定します.
	 * @param srcOff
	 *            処理元の開始位置を設定します.
	 * @param destAddr
	 *            処理先アドレスを設定します.
	 * @param destOff
	 *            処理先の開始位置を設定します.
	 * @param len
	 *            比較する長さを設定します.
	 * @return boolean [true]の場合、同じバイナリです.
	 */
	public static final boolean equals(long srcAddr, final int srcOff, long destAddr, final int destOff, int len) {
		// Only a native result of 1 counts as equal. The comparison covers len bytes from each
		// address plus its offset.
		return NativeIO.equalsBinary(srcAddr + srcOff, destAddr + destOff, len) == 1;
	}

	/**
	 * FNV64計算.
	 *
	 * @param addr
	 * @param offset
	 * @param length
	 * @return
	 */
	public static final long fnv64(long addr, int offset, int length) {
		// The hash covers length bytes starting at addr + offset.
		return NativeIO.fnv64(addr + offset, length);
	}

	/**
	 * メモリ内容の中に指定したコードがあるかチェック.
	 *
	 * 見つけた位置インデックスを取得します.
	 *
	 * @param addr
	 *            チェック対象のアドレス値を設定します.
	 * @param off
	 *            チェック対象のアドレス値情報のオフセットを設定します.
	 * @param len
	 *            チェック対象のアドレス値情報の有効長を設定します.
	 * @param code
	 *            対象のコードを設定します.
	 * @return int [-1]の場合は、存在しません.
	 */
	public static final int indexOf(long addr, int off, int len, byte[] code) {
		int codeLen;
		// A null or empty pattern gives -1 without touching memory.
		if (code == null || (codeLen = code.length) <= 0) {
			return -1;
		} else if (off < 0 || off + codeLen > len) {
			return -1;
		}
		// The native search sees only the len - off bytes after off, so its hit is relative to
		// off. Adding off turns it back into an index from addr, so a hit at 2 with off 5 returns
		// 7.
		int ret = NativeIO.indexOf(addr + off, len - off, code, codeLen);
		if (ret == -1) {
			return -1;
		}
		return ret + off;
	}

	/**
	 * メモリ内容の中に指定したコードがあるかチェック.
	 * <p>
	 * 逆から検索し、見つけた位置インデックスを取得します.
	 * </p>
	 *
	 * @param addr
	 *            チェック対象のアドレス値を設定します.
	 * @param off
	 *            チェック対象のアドレス値情報のオフセットを設定します.
	 * @param len
	 *            チェック対象のアドレス値情報の有効長を設定します.
	 * @param code
	 *            対象のコードを設定します.
	 * @return int [-1]の場合は、存在しません.
	 */
	public static final int lastIndexOf(long addr, int off, int len, byte[] code) {
		int codeLen;
		if (code == null || (codeLen = code.length) <= 0) {
			return -1;
		}
		// An off at or past len is pulled back to len - 1, the last valid index, so the backward
		// search starts from the end.
		if (off >= len) {
			off = len - 1;
		} else if (off < 0) {
			return -1;
		}
		return NativeIO.lastIndexOf(addr, off, len, code, codeLen);
	}

	/**
	 * 指定バッファの指定位置以降を、指定位置以降を上書してバッファサイズを縮減.
	 *
	 * @param addr
	 *            縮減対象のアドレスを設定します.
	 * @param pos
	 *            上書きポジション(有効長) を設定します.
	 * @param len
	 *            全体のバッファ長を設定します.
	 * @param post
	 *            上書き設定位置を設定します.
	 * @return boolean [true]を設定した場合、縮減処理が動作しました.
	 */
	public static final boolean compact(long addr, int pos, int len, int post) {
		// Returns false without any native call when len or pos is not positive, or when pos +
		// post passes len. For example, len 10, pos 4 and post 7 is refused. The native call
		// takes len before pos.
		if(len <= 0 || pos <= 0 || pos + post > len) {
			return false;
		}
		NativeIO.compact(addr, len, pos, post);
		return true;
	}

}
