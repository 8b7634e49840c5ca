/*
 * Base class for a fixed-length view of native memory, given by a start address and a byte length.
 * Every accessor except toBinary follows the same steps: it throws if the buffer is cleared
 * (address 0), validates the index range, calls the check hook (true before writes, false before
 * reads), then reaches memory. Single values go through sun.misc.Unsafe when UnsafeMode is set and
 * through NativeIO otherwise. Bulk copies, searches and compaction always use NativeIO or
 * DirectMemoryIO. Nothing here assigns address or length, so a fresh instance stays cleared until
 * code outside this class sets both fields.
 */
package org.seltanex.jni.io;

/**
 * ネイティブバッファ.
 */
public abstract class AbstractNativeBuffer implements NativeBuffer {
	/** ビッグエンディアン. **/
	protected static final boolean BIG_ENDIAN = Unsafe.BIG_ENDIAN;

	/** unsafeを使用するかどうか. **/
	protected static final boolean UnsafeMode = Unsafe.UNSAFE_MODE;

	/** Unsafeオブジェクト. **/
	protected static final sun.misc.Unsafe unsafe = Unsafe.unsafe;

	/** 開始アドレス. **/
	protected long address = 0L;

	/** 長さ. **/
	protected int length = 0;

	/**
	 * アドレスを取得.
	 * 
	 * @return long アドレスが返されます.
	 */
	public long getAddress() {
		return address;
	}

	/**
	 * サイズを取得.
	 * 
	 * @return int サイズが返されます.
	 */
	public int getLength() {
		return length;
	}

	/**
	 * クリアされているかチェック.
	 * 
	 * @return boolean [true]の場合、クリアされています.
	 */
	public boolean isClear() {
		// Only address is tested; a zero address is the cleared marker that every accessor checks
		// first, whatever length holds.
		if (address == 0L) {
			return true;
		}
		return false;
	}

	/**
	 * 動作チェック.
	 */
	protected void check(boolean mode) {
	}

	/**
	 * byteを設定.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @param value
	 *            設定データ値を設定します.
	 */
	@Override
	public void putByte(int index, byte value) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		// Valid single-byte indexes run from 0 to length-1, so a buffer whose length is 0 rejects
		// every index.
		if (index < 0 || index >= length) {
			throw new IllegalArgumentException(
					"範囲外のインデックス値が設定されています" + "(index:" + index
							+ " memoryLength:" + length + ")");
		}
		// Empty hook here; it runs only after both validations pass and before any memory access,
		// so an override sees valid arguments only.
		check(true);
		// UnsafeMode is a static constant copied from Unsafe, so every instance uses the same
		// access path for its whole lifetime.
		if(UnsafeMode) {
			unsafe.putByte(address + index, value);
		} else {
			NativeIO.putByte(address + index, value);
		}
	}

	/**
	 * byteを取得.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @return byte 対象byte値が返されます.
	 */
	@Override
	public byte getByte(int index) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		if (index < 0 || index >= length) {
			throw new IllegalArgumentException(
					"範囲外のインデックス値が設定されています" + "(index:" + index
							+ " memoryLength:" + length + ")");
		}
		check(false);
		if(UnsafeMode) {
			return unsafe.getByte(address + index);
		}
		return NativeIO.getByte(address + index);
	}

	/**
	 * バイナリを設定.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @param value
	 *            設定データ値を設定します.
	 * @param offset
	 *            対象データ取得offset値を設定します.
	 * @param length
	 *            対象データ取得lengthを設定します.
	 * 
	 * @return int 対象データのgetした長さが返されます.
	 */
	@Override
	public int putBinary(int index, byte[] value, int offset, int length) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		if (value == null) {
			throw new NullPointerException();
		}
		// The parameter length shadows the field, so this.length is the buffer size. With a
		// 16-byte buffer, index 10 and length 6 end exactly at 16 and pass, while length 7 is
		// rejected.
		if (index < 0 || index + length > this.length) {
			throw new IllegalArgumentException(
					"範囲外のインデックス値が設定されています" + "(index:" + index
							+ " memoryLength:" + this.length + ")");
		}
		// offset + length < 0 catches int overflow. With offset 1 and length Integer.MAX_VALUE the
		// sum wraps negative, so the test against value.length alone would not reject it.
		if (offset < 0 || offset > value.length || length < 0
				|| offset + length > value.length || offset + length < 0) {
			throw new IndexOutOfBoundsException("範囲外の値が設定されています(index:"
					+ index + " memoryLength:" + this.length + " offset:"
					+ offset + " length:" + length + ")");
		} else if (length <= 0) {
			// A zero-length request returns 0 without calling the check hook or touching native
			// memory.
			return 0;
		}
		check(true);
		// The bulk copy goes through NativeIO even when UnsafeMode is set.
		NativeIO.putBinary(address + index, value, offset, length);
		return length;
	}

	/**
	 * バイナリを取得.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @param value
	 *            設定データ値を設定します.
	 * @param offset
	 *            対象データ取得offset値を設定します.
	 * @param length
	 *            対象データ取得lengthを設定します.
	 * 
	 * @return int 対象データのgetした長さが返されます.
	 */
	@Override
	public int getBinary(int index, byte[] value, int offset, int length) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		if (value == null) {
			throw new NullPointerException();
		}
		if (index < 0 || index + length > this.length) {
			throw new IllegalArgumentException(
					"範囲外のインデックス値が設定されています" + "(index:" + index
							+ " memoryLength:" + this.length + ")");
		}
		if (offset < 0 || offset > value.length || length < 0
				|| offset + length > value.length || offset + length < 0) {
			throw new IndexOutOfBoundsException("範囲外の値が設定されています(index:"
					+ index + " memoryLength:" + this.length + " offset:"
					+ offset + " length:" + length + ")");
		} else if (length <= 0) {
			// Same as putBinary: a zero length reads nothing and skips the check hook.
			return 0;
		}
		check(false);
		// Fills value from offset onward with length bytes starting at address + index.
		NativeIO.getBinary(address + index, value, offset, length);
		return length;
	}

	/**
	 * ネイティブバッファを設定.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @param buf
	 *            設定するバッファ情報を設定します.
	 */
	@Override
	public void putNariveBuffer(int index, NativeBuffer buf) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		if (buf == null) {
			throw new NullPointerException();
		}
		// index must not be negative, and the source length is compared with the space left after
		// index. The whole source buffer is copied, starting at its own address.
		if (index < 0 || buf.getLength() > (length - index)) {
			throw new IllegalArgumentException(
					"範囲外のインデックス値が設定されています" + "(index:" + index
							+ " memoryLength:" + length + ")");
		}
		check(true);
		// Passes the target position in this buffer, then buf's start address, then buf's full
		// length as the byte count.
		DirectMemoryIO.memcpy(address + index, buf.getAddress(),
				buf.getLength());
	}

	/**
	 * ネイティブバッファを設定.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @param buf
	 *            設定するバッファ情報を設定します.
	 * @param offset
	 *            対象データ取得offset値を設定します.
	 * @param length
	 *            対象データ取得lengthを設定します.
	 */
	@Override
	public void putNariveBuffer(int index, NativeBuffer buf, int offset,
			int length) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		if (buf == null) {
			throw new NullPointerException();
		}
		if (index < 0 || index + length > this.length) {
			throw new IllegalArgumentException(
					"範囲外のインデックス値が設定されています" + "(index:" + index
							+ " memoryLength:" + this.length + ")");
		}
		// Here offset and length are measured against the source buffer, while the index range
		// above was checked against this buffer.
		if (offset < 0 || offset > buf.getLength() || length < 0
				|| offset + length > buf.getLength() || offset + length < 0) {
			throw new IndexOutOfBoundsException("範囲外の値が設定されています(index:"
					+ index + " memoryLength:" + this.length + " offset:"
					+ offset + " length:" + length + ")");
		} else if (length <= 0) {
			return;
		}
		check(true);
		// Unlike the two-argument form, the source position is moved forward by offset.
		DirectMemoryIO.memcpy(address + index, buf.getAddress() + offset,
				length);
	}

	/**
	 * booleanを設定.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @param value
	 *            設定データ値を設定します.
	 */
	@Override
	public void putBoolean(int index, boolean value) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		if (index < 0 || index >= length) {
			throw new IllegalArgumentException(
					"範囲外のインデックス値が設定されています" + "(index:" + index
							+ " memoryLength:" + length + ")");
		}
		check(true);
		if(UnsafeMode) {
			// A boolean occupies one byte, stored as 1 or 0.
			unsafe.putByte(address + index, value ? (byte) 1 : (byte) 0);
		} else {
			NativeIO.putByte(address + index, (value ? (byte) 1 : (byte) 0));
		}
	}

	/**
	 * booleanを取得.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @return boolean 対象boolean値が返されます.
	 */
	@Override
	public boolean getBoolean(int index) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		if (index < 0 || index >= length) {
			throw new IllegalArgumentException(
					"範囲外のインデックス値が設定されています" + "(index:" + index
							+ " memoryLength:" + length + ")");
		}
		check(false);
		if(UnsafeMode) {
			// Any nonzero byte reads as true, so bytes written by other code are accepted too.
			return unsafe.getByte(address + index) == 0 ? false : true;
		}
		return NativeIO.getByte(address + index) == 0 ? false : true;
	}

	/**
	 * charを設定.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @param value
	 *            設定データ値を設定します.
	 */
	@Override
	public void putChar(int index, char value) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		// A two-byte value needs index + 1 < length. For an 8-byte buffer, index 6 covers bytes 6
		// and 7 and passes; index 7 is rejected.
		if (index < 0 || index + 1 >= length) {
			throw new IllegalArgumentException(
					"範囲外のインデックス値が設定されています" + "(index:" + index
							+ " memoryLength:" + length + ")");
		}
		check(true);
		// When the host is not big-endian, the value is passed through Unsafe.swap before the
		// write, and getChar applies the same swap after the read, so the put and get at one index
		// stay paired on either host.
		if (!BIG_ENDIAN) {
			value = Unsafe.swap(value);
		}
		if(UnsafeMode) {
			unsafe.putChar(address + index, value);
		} else {
			NativeIO.putChar(address + index, value);
		}
	}

	/**
	 * charを取得.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @return char 対象char値が返されます.
	 */
	@Override
	public char getChar(int index) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		if (index < 0 || index + 1 >= length) {
			throw new IllegalArgumentException(
					"範囲外のインデックス値が設定されています" + "(index:" + index
							+ " memoryLength:" + length + ")");
		}
		check(false);
		if(UnsafeMode) {
			return BIG_ENDIAN ? unsafe.getChar(address + index) : Unsafe
				.swap(unsafe.getChar(address + index));
		}
		return BIG_ENDIAN ? NativeIO.getChar(address + index) : Unsafe
				.swap(NativeIO.getChar(address + index));
	}

	/**
	 * shortを設定.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @param value
	 *            設定データ値を設定します.
	 */
	@Override
	public void putShort(int index, short value) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		// Same two-byte bound as putChar.
		if (index < 0 || index + 1 >= length) {
			throw new IllegalArgumentException(
					"範囲外のインデックス値が設定されています" + "(index:" + index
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

	/**
	 * shortを取得.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @return short 対象short値が返されます.
	 */
	@Override
	public short getShort(int index) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		if (index < 0 || index + 1 >= length) {
			throw new IllegalArgumentException(
					"範囲外のインデックス値が設定されています" + "(index:" + index
							+ " memoryLength:" + length + ")");
		}
		check(false);
		if(UnsafeMode) {
			return BIG_ENDIAN ? unsafe.getShort(address + index) : Unsafe
				.swap(unsafe.getShort(address + index));
		}
		return BIG_ENDIAN ? NativeIO.getShort(address + index) : Unsafe
				.swap(NativeIO.getShort(address + index));
	}

	/**
	 * intを設定.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @param value
	 *            設定データ値を設定します.
	 */
	@Override
	public void putInt(int index, int value) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		// Four bytes need index + 3 < length. For an 8-byte buffer, the highest accepted index is
		// 4.
		if (index < 0 || index + 3 >= length) {
			throw new IllegalArgumentException(
					"範囲外のインデックス値が設定されています" + "(index:" + index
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

	/**
	 * intを取得.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @return int 対象int値が返されます.
	 */
	@Override
	public int getInt(int index) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		if (index < 0 || index + 3 >= length) {
			throw new IllegalArgumentException(
					"範囲外のインデックス値が設定されています" + "(index:" + index
							+ " memoryLength:" + length + ")");
		}
		check(false);
		if(UnsafeMode) {
			return BIG_ENDIAN ? unsafe.getInt(address + index) : Unsafe
				.swap(unsafe.getInt(address + index));
		}
		return BIG_ENDIAN ? NativeIO.getInt(address + index) : Unsafe
				.swap(NativeIO.getInt(address + index));
	}

	/**
	 * longを設定.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @param value
	 *            設定データ値を設定します.
	 */
	@Override
	public void putLong(int index, long value) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		// Eight bytes need index + 7 < length, so an 8-byte buffer accepts only index 0.
		if (index < 0 || index + 7 >= length) {
			throw new IllegalArgumentException(
					"範囲外のインデックス値が設定されています" + "(index:" + index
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

	/**
	 * longを取得.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @return long 対象long値が返されます.
	 */
	@Override
	public long getLong(int index) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		if (index < 0 || index + 7 >= length) {
			throw new IllegalArgumentException(
					"範囲外のインデックス値が設定されています" + "(index:" + index
							+ " memoryLength:" + length + ")");
		}
		check(false);
		if(UnsafeMode) {
			return BIG_ENDIAN ? unsafe.getLong(address + index) : Unsafe
				.swap(unsafe.getLong(address + index));
		}
		return BIG_ENDIAN ? NativeIO.getLong(address + index) : Unsafe
				.swap(NativeIO.getLong(address + index));
	}

	/**
	 * floatを設定.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @param value
	 *            設定データ値を設定します.
	 */
	@Override
	public void putFloat(int index, float value) {
		// Stores the raw IEEE bits through putInt, so the float takes the same four-byte bounds
		// and byte-order handling. Float.floatToIntBits collapses every NaN to one canonical bit
		// pattern.
		putInt(index, Float.floatToIntBits(value));
	}

	/**
	 * floatを取得.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @return float 対象float値が返されます.
	 */
	@Override
	public float getFloat(int index) {
		return Float.intBitsToFloat(getInt(index));
	}

	/**
	 * doubleを設定.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @param value
	 *            設定データ値を設定します.
	 */
	@Override
	public void putDouble(int index, double value) {
		// Same approach as putFloat, through putLong: eight bytes, canonical NaN bits.
		putLong(index, Double.doubleToLongBits(value));
	}

	/**
	 * doubleを取得.
	 * 
	 * @param index
	 *            設定Index位置を設定します.
	 * @return double 対象double値が返されます.
	 */
	@Override
	public double getDouble(int index) {
		return Double.longBitsToDouble(getLong(index));
	}

	/**
	 * indexof.
	 * 
	 * @param binary
	 *            検索バイナリを設定します.
	 * @return int 検索位置が返されます.
	 */
	@Override
	public int indexOf(byte[] binary) {
		// Searches from the first byte of the buffer.
		return indexOf(binary, 0);
	}

	/**
	 * indexof.
	 * 
	 * @param binary
	 *            検索バイナリを設定します.
	 * @param index
	 *            検索開始位置を設定します.
	 * @return int 検索位置が返されます.
	 */
	@Override
	public int indexOf(byte[] binary, int index) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		int len;
		// A null or empty pattern returns -1 rather than a match at index.
		if (binary == null || (len = binary.length) <= 0) {
			return -1;
		} else if (index < 0 || index + len > length) {
			return -1;
		}
		check(false);
		// The native result counts from address + index. The -1 test comes before the addition
		// because -1 + index could look like a real position. A match 3 bytes into a search from
		// index 10 returns 13.
		int ret = NativeIO.indexOf(address + index, length - index, binary, len);
		if (ret == -1) {
			return -1;
		}
		return ret + index;
	}

	/**
	 * indexof.
	 * 
	 * @param binary
	 *            検索バイナリを設定します.
	 * @param index
	 *            検索開始位置を設定します.
	 * @param length
	 *            対象長さを設定します.
	 * @return int 検索位置が返されます.
	 */
	@Override
	public int indexOf(byte[] binary, int index, int length) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		int len;
		if (binary == null || (len = binary.length) <= 0) {
			return -1;
		} else if (length <= 0 || index < 0 || index + len > index + length
				|| (index + length) > this.length) {
			return -1;
		}
		check(false);
		// Only the window length is searched, not the rest of the buffer as in indexOf(byte[],
		// int).
		int ret = NativeIO.indexOf(address + index, length, binary, len);
		if (ret == -1) {
			return -1;
		}
		return ret + index;
	}

	/**
	 * lastIndexOf.
	 * 
	 * @param binary
	 *            検索バイナリを設定します.
	 * @return int 検索位置が返されます.
	 */
	@Override
	public int lastIndexOf(byte[] binary) {
		// Starts the backward search at the last byte.
		return lastIndexOf(binary, length - 1);
	}

	/**
	 * lastIndexOf.
	 * 
	 * @param binary
	 *            検索バイナリを設定します.
	 * @param index
	 *            検索開始位置を設定します.
	 * @return int 検索位置が返されます.
	 */
	@Override
	public int lastIndexOf(byte[] binary, int index) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		int len;
		if (binary == null || (len = binary.length) <= 0) {
			return -1;
		} else if (index >= length) {
			// An index past the end is clamped to the last byte instead of being rejected; a
			// negative index returns -1.
			index = length - 1;
		} else if (index < 0) {
			return -1;
		}
		check(false);
		// Unlike indexOf, the base address, start index and full length go to NativeIO unchanged,
		// and its result is returned as is, without rebasing.
		return NativeIO.lastIndexOf(address, index, length, binary, len);
	}

	/**
	 * コンパクション.
	 * 
	 * @param index
	 *            除去する[開始]位置を設定します.
	 * @param length
	 *            除去する長さを設定します.
	 */
	@Override
	public boolean compact(int index, int length) {
		if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		// Index 0 is refused along with nonpositive lengths, so a range that starts at the first
		// byte returns false and leaves memory untouched.
		if (length <= 0 || index <= 0) {
			return false;
		} else if (index + length < this.length) {
			check(true);
			// NativeIO receives the full buffer size plus the range. The length field is never
			// changed here, so getLength still reports the old size afterwards.
			NativeIO.compact(address, this.length, index, length);
			return true;
		}
		return false;
	}

	/**
	 * [byte]配列に変換.
	 * 
	 * @return byte[] [byte]配列が返されます.
	 */
	@Override
	public byte[] toBinary() {
		// Passing 0 selects the full buffer length in toBinary(int).
		return toBinary(0);
	}

	/**
	 * [byte]配列に変換.
	 * 
	 * @param len
	 *            戻り値のbyte[]配列の長さを設定します. [0]以下または[length]より大きい場合は、[length]の値を自動設定します。
	 * @return byte[] [byte]配列が返されます.
	 */
	@Override
	public byte[] toBinary(int len) {
		// Unlike the other accessors, a cleared buffer gives null here instead of an exception.
		if (address == 0L) {
			return null;
		}
		// For a 16-byte buffer, len 4 copies the first 4 bytes, while 0, a negative value or 20
		// copies all 16.
		if (len <= 0 || len > length) {
			len = length;
		}
		byte[] ret = new byte[len];
		// Copies from offset 0 without calling the check hook.
		NativeIO.getBinary(address, ret, 0, len);
		return ret;
	}

}
