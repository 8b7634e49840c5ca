/*
 * Gives the same native-memory accessors as the checked buffer, over a base address and byte
 * length set by subclasses, but without the cleared-address and index checks before memory is
 * accessed. Single values go through sun.misc.Unsafe or NativeIO, depending on UnsafeMode, with
 * the same byte swapping when BIG_ENDIAN is false. Block copies use NativeIO, and copies from
 * another NativeBuffer use DirectMemoryIO.memcpy. The search, compact and toBinary helpers keep
 * their argument checks and return -1, false or null. Callers must make sure the buffer is not
 * cleared and every index and length fits.
 */
package org.seltanex.jni.io;

/**
 * ネイティブバッファ制御(高速モード)
 * 
 * エラーチェック系は全て無効化されています..
 * 正確な処理を必ず行う必要があります..
 * 
 */
public abstract class AbstractFastNativeBuffer implements NativeBuffer {
	protected static final boolean BIG_ENDIAN = Unsafe.BIG_ENDIAN;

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

	// バイトでデータを設定.
	public void putByte(int index, byte value) {
		// No cleared or range test is made, so address + index is accessed as given; the caller
		// must keep index within 0 to length - 1 and the buffer must not be cleared.
		if(UnsafeMode) {
			unsafe.putByte(address + index, value);
		} else {
			NativeIO.putByte(address + index, value);
		}
	}

	// バイトでデータを取得.
	public byte getByte(int index) {
		if(UnsafeMode) {
			return unsafe.getByte(address + index);
		}
		return NativeIO.getByte(address + index);
	}

	// バイナリを設定.
	public int putBinary(int index, byte[] value, int offset, int length) {
		// The copy is made exactly as requested, with no null, range or zero-length handling, and
		// the requested length is returned.
		NativeIO.putBinary(address + index, value, offset, length);
		return length;
	}

	// バイナリを取得.
	public int getBinary(int index, byte[] value, int offset, int length) {
		NativeIO.getBinary(address + index, value, offset, length);
		return length;
	}

	// ネイティブバッファを設定.
	public void putNariveBuffer(int index, NativeBuffer buf) {
		// The whole source buffer, by its own length, is copied to address + index; the caller
		// must make sure index plus that length fits in this buffer.
		DirectMemoryIO.memcpy(address + index, buf.getAddress(), buf.getLength());
	}

	// ネイティブバッファを指定範囲で設定.
	public void putNariveBuffer(int index, NativeBuffer buf, int offset, int length) {
		// Copies length bytes starting offset bytes into the source; both the source range and the
		// destination range are the caller's responsibility.
		DirectMemoryIO.memcpy(address + index, buf.getAddress() + offset, length);
	}

	// booleanの設定.
	public void putBoolean(int index, boolean value) {
		if(UnsafeMode) {
			unsafe.putByte(address + index, value ? (byte)1 : (byte)0);
		} else {
			NativeIO.putByte(address + index, value ? (byte)1 : (byte)0);
		}
	}

	// booleanの取得.
	public boolean getBoolean(int index) {
		if(UnsafeMode) {
			return unsafe.getByte(address + index) != 0;
		}
		return NativeIO.getByte(address + index) != 0;
	}

	// charの設定.
	public void putChar(int index, char value) {
		// Swapping happens before the store exactly as in the checked buffer, so data written by
		// either class reads back the same through the other.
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
		if(UnsafeMode) {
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
		putInt(index, Float.floatToIntBits(value));
	}

	// floatの取得.
	public float getFloat(int index) {
		return Float.intBitsToFloat(getInt(index));
	}

	// doubleの設定.
	public void putDouble(int index, double value) {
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
		int len;
		// Unlike the plain accessors, searching still rejects a null or empty pattern and a start
		// that leaves no room for it, returning -1.
		if(binary == null || (len = binary.length) <= 0) {
			return -1;
		} else if(index < 0 || (index + len) > this.length) {
			return -1;
		}
		// The window runs from index to the buffer end, and the native result is shifted by index;
		// for example index 4 and native 3 gives 7.
		final int ret = NativeIO.indexOf(address + index, length - index, binary, len);
		if(ret == -1) {
			return -1;
		}
		return (ret + index);
	}

	// バイナリの先頭からのインデックスを取得.
	public int indexOf(byte[] binary, int index, int length) {
		int len;
		if(binary == null || (len = binary.length) <= 0) {
			return -1;
		} else if(length <= 0 || (index < 0 || (index + len) > (index + length)) ||
			(index + length) > this.length) {
			return -1;
		}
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
		int len;
		if(binary == null || (len = binary.length) <= 0) {
			return -1;
		} else if(index >= length) {
			// As in the checked buffer, a start past the end is clamped to length - 1 and a
			// negative start returns -1.
			index = length - 1;
		} else if(index < 0) {
			return -1;
		}
		return NativeIO.lastIndexOf(address, index, length, binary, len);
	}

	// コンパクトメモリ.
	public boolean compact(int index, int length) {
		// The range test is kept here, so invalid ranges return false without calling
		// NativeIO.compact.
		if(length <= 0 || index <= 0 ||
			(index + length) >= this.length) {
			return false;
		}
		NativeIO.compact(address, this.length, index, length);
		return true;
	}

	// バッファデータを全てbyte配列に格納.
	public byte[] toBinary() {
		return toBinary(0);
	}

	// バッファデータを指定サイズ分byte配列に格納.
	public byte[] toBinary(int len) {
		// Only the cleared test is kept: a zero address returns null, and an out-of-range len
		// copies the whole buffer.
		if(address == 0L) {
			return null;
		} else if(len <= 0 || len > this.length) {
			len = this.length;
		}
		final byte[] ret = new byte[len];
		NativeIO.getBinary(address, ret, 0, len);
		return ret;
	}

}
