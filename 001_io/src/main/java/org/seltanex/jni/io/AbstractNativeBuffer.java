/*
 * Reads and writes primitive values and byte ranges in a block of native memory, given by a base
 * address and a byte length that subclasses set. Each accessor first rejects a cleared buffer
 * (address 0) and any index that would reach past length, then calls the check hook, then goes to
 * memory. Memory is reached through sun.misc.Unsafe or NativeIO, depending on UnsafeMode.
 * Multi-byte values are byte-swapped on hosts where BIG_ENDIAN is false. The float and double
 * accessors and the search, compact and copy helpers are all built on the same address and length
 * fields.
 */
package org.seltanex.jni.io;

/**
 * ネイティブバッファ制御.
 * 
 * (安全モード)
 * 基本エラーチェック系とか色々チェックします.
 * 
 */
public abstract class AbstractNativeBuffer implements NativeBuffer {
	/**
	 * When this is false, every char, short, int and long is byte-swapped on put and again on get,
	 * so a put followed by a get at the same index returns the original value.
	 */
	protected static final boolean BIG_ENDIAN = Unsafe.BIG_ENDIAN;

	/**
	 * Chooses the path for single-value access: true goes straight to sun.misc.Unsafe at address +
	 * index, false goes through NativeIO; binary copies and searches use NativeIO either way.
	 */
	protected static final boolean UnsafeMode = Unsafe.UNSAFE_MODE;

	protected static final sun.misc.Unsafe unsafe = Unsafe.unsafe;

	// アドレス.
	protected long address = 0L;

	// 確保サイズ.
	protected int length = 0;

	// アドレス取得.
	public long getAddress() {
		return address;
	}

	// 確保サイズ取得.
	public int getLength() {
		return length;
	}

	// アドレスが無効かチェック.
	public boolean isClear() {
		return address == 0L;
	}

	/**
	 * アクセスチェック.
	 * 
	 * @param update
	 *            書き込み処理の場合はtrue.
	 */
	protected void check(boolean update) {

	}

	// バイトでデータを設定.
	public void putByte(int index, byte value) {
		// The cleared test comes before the range test, so a cleared buffer reports
		// IllegalStateException whatever the index; a single byte needs 0 <= index < length.
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		} else if(index < 0 || index >= length) {
			throw new IllegalArgumentException("範囲外のインデックス値が設定されています(index:" + index
				+ " memoryLength:" + length + ")");
		}
		// check is empty in this class but runs after the argument checks and before memory is
		// touched, with true for writes and false for reads, so an override can refuse access.
		check(true);
		if(UnsafeMode) {
			unsafe.putByte(address + index, value);
		} else {
			NativeIO.putByte(address + index, value);
		}
	}

	// バイトでデータを取得.
	public byte getByte(int index) {
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		} else if(index < 0 || index >= length) {
			throw new IllegalArgumentException("範囲外のインデックス値が設定されています(index:" + index
				+ " memoryLength:" + length + ")");
		}
		check(false);
		if(UnsafeMode) {
			return unsafe.getByte(address + index);
		}
		return NativeIO.getByte(address + index);
	}

	// バイナリを設定.
	public int putBinary(int index, byte[] value, int offset, int length) {
		// The order is cleared, null array, buffer range, then array range; for example index 10
		// with length 6 on a 16-byte buffer passes because 10 + 6 is not above 16.
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		} else if(value == null) {
			throw new NullPointerException();
		} else if(index < 0 || index + length > this.length) {
			throw new IllegalArgumentException("範囲外のインデックス値が設定されています(index:" + index
				+ " memoryLength:" + this.length + ")");
		} else if(offset < 0 || offset > value.length || length < 0 ||
			offset + length > value.length || (offset + length) < 0) {
			throw new IndexOutOfBoundsException("範囲外の値が設定されています(index:" + index
				+ " memoryLength:" + this.length + " offset:" + offset + " length:" + length + ")");
		}
		// A zero-length copy returns 0 before the check hook and the native call, so it never
		// touches memory.
		if(length == 0) {
			return 0;
		}
		check(true);
		// Block copies always use NativeIO, whatever UnsafeMode is, and the return value is simply
		// the requested length.
		NativeIO.putBinary(address + index, value, offset, length);
		return length;
	}

	// バイナリを取得.
	public int getBinary(int index, byte[] value, int offset, int length) {
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		} else if(value == null) {
			throw new NullPointerException();
		} else if(index < 0 || index + length > this.length) {
			throw new IllegalArgumentException("範囲外のインデックス値が設定されています(index:" + index
				+ " memoryLength:" + this.length + ")");
		} else if(offset < 0 || offset > value.length || length < 0 ||
			offset + length > value.length || (offset + length) < 0) {
			throw new IndexOutOfBoundsException("範囲外の値が設定されています(index:" + index
				+ " memoryLength:" + this.length + " offset:" + offset + " length:" + length + ")");
		}
		if(length == 0) {
			return 0;
		}
		check(false);
		NativeIO.getBinary(address + index, value, offset, length);
		return length;
	}

	// booleanの設定.
	public void putBoolean(int index, boolean value) {
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		} else if(index < 0 || index >= length) {
			throw new IllegalArgumentException("範囲外のインデックス値が設定されています(index:" + index
				+ " memoryLength:" + length + ")");
		}
		// A boolean is stored as one byte, 1 or 0; getBoolean treats any nonzero byte as true.
		check(true);
		if(UnsafeMode) {
			unsafe.putByte(address + index, value ? (byte)1 : (byte)0);
		} else {
			NativeIO.putByte(address + index, value ? (byte)1 : (byte)0);
		}
	}

	// booleanの取得.
	public boolean getBoolean(int index) {
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		} else if(index < 0 || index >= length) {
			throw new IllegalArgumentException("範囲外のインデックス値が設定されています(index:" + index
				+ " memoryLength:" + length + ")");
		}
		check(false);
		if(UnsafeMode) {
			return unsafe.getByte(address + index) != 0;
		}
		return NativeIO.getByte(address + index) != 0;
	}

	// charの設定.
	public void putChar(int index, char value) {
		// A two-byte value is accepted only when index + 1 is below length; for a 16-byte buffer
		// the largest accepted index is 14.
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		} else if(index < 0 || (index + 1) >= length) {
			throw new IllegalArgumentException("範囲外のインデックス値が設定されています(index:" + index
				+ " memoryLength:" + length + ")");
		}
		check(true);
		// The value is swapped before it is stored, so on such hosts the stored byte order is the
		// reverse of the host's native order.
		if (!BIG_ENDIAN) {
			value = Unsafe.swap(value);
		}
		if(UnsafeMode) {
			unsafe.putChar(address + index, value);
		} else {
			NativeIO.putChar(address + index, value);
		}
	}

	// charの取得.
	public char getChar(int index) {
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		} else if(index < 0 || (index + 1) >= length) {
			throw new IllegalArgumentException("範囲外のインデックス値が設定されています(index:" + index
				+ " memoryLength:" + length + ")");
		}
		check(false);
		if(UnsafeMode) {
			// Reads mirror the write path: the raw value is swapped back when BIG_ENDIAN is false,
			// so getChar returns the char that putChar stored.
			if (BIG_ENDIAN) {
				return unsafe.getChar(address + index);
			}
			return Unsafe.swap(unsafe.getChar(address + index));
		}
		if (BIG_ENDIAN) {
			return NativeIO.getChar(address + index);
		}
		return Unsafe.swap(NativeIO.getChar(address + index));
	}

	// shortの設定.
	public void putShort(int index, short value) {
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		} else if(index < 0 || (index + 1) >= length) {
			throw new IllegalArgumentException("範囲外のインデックス値が設定されています(index:" + index
				+ " memoryLength:" + length + ")");
		}
		check(true);
		if (!BIG_ENDIAN) {
			value = Unsafe.swap(value);
		}
		if(UnsafeMode) {
			unsafe.putShort(address + index, value);
		} else {
			NativeIO.putShort(address + index, value);
		}
	}

	// shortの取得.
	public short getShort(int index) {
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		} else if(index < 0 || (index + 1) >= length) {
			throw new IllegalArgumentException("範囲外のインデックス値が設定されています(index:" + index
				+ " memoryLength:" + length + ")");
		}
		check(false);
		if(UnsafeMode) {
			if (BIG_ENDIAN) {
				return unsafe.getShort(address + index);
			}
			return Unsafe.swap(unsafe.getShort(address + index));
		}
		if (BIG_ENDIAN) {
			return NativeIO.getShort(address + index);
		}
		return Unsafe.swap(NativeIO.getShort(address + index));
	}

	// intの設定.
	public void putInt(int index, int value) {
		// An int needs four bytes, so index + 3 must be below length; on a 16-byte buffer index 12
		// is the largest accepted.
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		} else if(index < 0 || (index + 3) >= length) {
			throw new IllegalArgumentException("範囲外のインデックス値が設定されています(index:" + index
				+ " memoryLength:" + length + ")");
		}
		check(true);
		if (!BIG_ENDIAN) {
			value = Unsafe.swap(value);
		}
		if(UnsafeMode) {
			unsafe.putInt(address + index, value);
		} else {
			NativeIO.putInt(address + index, value);
		}
	}

	// intの取得.
	public int getInt(int index) {
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		} else if(index < 0 || (index + 3) >= length) {
			throw new IllegalArgumentException("範囲外のインデックス値が設定されています(index:" + index
				+ " memoryLength:" + length + ")");
		}
		check(false);
		if(UnsafeMode) {
			if (BIG_ENDIAN) {
				return unsafe.getInt(address + index);
			}
			return Unsafe.swap(unsafe.getInt(address + index));
		}
		if (BIG_ENDIAN) {
			return NativeIO.getInt(address + index);
		}
		return Unsafe.swap(NativeIO.getInt(address + index));
	}

	// longの設定.
	public void putLong(int index, long value) {
		// A long needs eight bytes, so index + 7 must be below length.
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		} else if(index < 0 || (index + 7) >= length) {
			throw new IllegalArgumentException("範囲外のインデックス値が設定されています(index:" + index
				+ " memoryLength:" + length + ")");
		}
		check(true);
		if (!BIG_ENDIAN) {
			value = Unsafe.swap(value);
		}
		if(UnsafeMode) {
			unsafe.putLong(address + index, value);
		} else {
			NativeIO.putLong(address + index, value);
		}
	}

	// longの取得.
	public long getLong(int index) {
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		} else if(index < 0 || (index + 7) >= length) {
			throw new IllegalArgumentException("範囲外のインデックス値が設定されています(index:" + index
				+ " memoryLength:" + length + ")");
		}
		check(false);
		if(UnsafeMode) {
			if (BIG_ENDIAN) {
				return unsafe.getLong(address + index);
			}
			return Unsafe.swap(unsafe.getLong(address + index));
		}
		if (BIG_ENDIAN) {
			return NativeIO.getLong(address + index);
		}
		return Unsafe.swap(NativeIO.getLong(address + index));
	}

	// floatの設定.
	public void putFloat(int index, float value) {
		// A float is stored as its raw int bits, so it gets the same four-byte range check and
		// byte swapping as putInt.
		putInt(index, Float.floatToIntBits(value));
	}

	// floatの取得.
	public float getFloat(int index) {
		return Float.intBitsToFloat(getInt(index));
	}

	// doubleの設定.
	public void putDouble(int index, double value) {
		// A double is stored as its raw long bits through putLong, with the same eight-byte range
		// and swapping rules.
		putLong(index, Double.doubleToLongBits(value));
	}

	// doubleの取得.
	public double getDouble(int index) {
		return Double.longBitsToDouble(getLong(index));
	}

	// バイナリの最初からのインデックスを取得.
	public int indexOf(byte[] binary) {
		return indexOf(binary, 0);
	}

	// バイナリの先頭からのインデックスを取得.
	public int indexOf(byte[] binary, int index) {
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		int len;
		// A null or empty pattern, or a start that leaves no room for the whole pattern, returns
		// -1 rather than throwing; only a cleared buffer throws.
		if(binary == null || (len = binary.length) <= 0) {
			return -1;
		} else if(index < 0 || (index + len) > this.length) {
			return -1;
		}
		check(false);
		// The search covers from index to the end of the buffer, and the native result is relative
		// to that start; for example index 4 with a native result 3 gives 7.
		final int ret = NativeIO.indexOf(address + index, length - index, binary, len);
		if(ret == -1) {
			return -1;
		}
		return (ret + index);
	}

	// バイナリの先頭からのインデックスを取得.
	public int indexOf(byte[] binary, int index, int length) {
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		int len;
		if(binary == null || (len = binary.length) <= 0) {
			return -1;
		} else if(length <= 0 || (index < 0 || (index + len) > (index + length)) ||
			(index + length) > this.length) {
			return -1;
		}
		check(false);
		// Here the window is the caller's length parameter, not the buffer length; a pattern
		// longer than the window, or a window running past the buffer end, has already returned
		// -1.
		final int ret = NativeIO.indexOf(address + index, length, binary, len);
		if(ret == -1) {
			return -1;
		}
		return (ret + index);
	}

	// バイナリの最後からのインデックスを取得.
	public int lastIndexOf(byte[] binary) {
		return lastIndexOf(binary, length - 1);
	}

	// バイナリの末尾からのインデックスを取得.
	public int lastIndexOf(byte[] binary, int index) {
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		int len;
		if(binary == null || (len = binary.length) <= 0) {
			return -1;
		} else if(index >= length) {
			// A start past the end is clamped to the last byte rather than rejected, so
			// lastIndexOf(binary) starts at length - 1.
			index = length - 1;
		} else if(index < 0) {
			return -1;
		}
		check(false);
		// Unlike indexOf, the base address is passed together with the start index and the total
		// length, and the native result is returned without adjustment.
		return NativeIO.lastIndexOf(address, index, length, binary, len);
	}

	// コンパクトメモリ.
	public boolean compact(int index, int length) {
		// Index 0, a non-positive length, or a range reaching the buffer end returns false with
		// memory untouched; otherwise NativeIO.compact gets the base address, the total length and
		// the range.
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		if(length <= 0 || index <= 0 ||
			(index + length) >= this.length) {
			return false;
		}
		check(true);
		NativeIO.compact(address, this.length, index, length);
		return true;
	}

	// バッファデータを全てbyte配列に格納.
	public byte[] toBinary() {
		return toBinary(0);
	}

	// バッファデータを指定サイズ分byte配列に格納.
	public byte[] toBinary(int len) {
		// A cleared buffer yields null instead of an exception, unlike the other accessors here.
		if(address == 0L) {
			return null;
		} else if(len <= 0 || len > this.length) {
			// Any len that is zero, negative or above the buffer length copies the whole buffer;
			// on a 16-byte buffer toBinary(0) and toBinary(100) both return 16 bytes.
			len = this.length;
		}
		final byte[] ret = new byte[len];
		NativeIO.getBinary(address, ret, 0, len);
		return ret;
	}

}
