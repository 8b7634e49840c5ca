package org.seltanex.jni.io;

/**
 * ネイティブバッファ.
 *
 */
public interface NativeBuffer {
	/**
	 * バッファの破棄.
	 */
	public void clear();

	/**
	 * バッファが破棄された状態か.
	 *
	 * @return boolean [true]の場合、破棄されています.
	 */
	public boolean isClear();

	/**
	 * バッファlengthを取得.
	 *
	 * @return int バッファlengthを取得.
	 */
	public int getLength();

	/**
	 * アドレスを取得.
	 *
	 * @return long アドレスが返されます.
	 */
	public long getAddress();

	/**
	 * byteを格納.
	 *
	 * @param pos
	 *            格納先のバッファポジションを設定します.
	 * @param value
	 *            格納対象のbyte値を設定します.
	 */
	public void putByte(int pos, byte value);

	/**
	 * byteを取得.
	 *
	 * @param pos
	 *            格納先のバッファポジションを設定します.
	 * @return byte byte値が返されます.
	 */
	public byte getByte(int pos);

	/**
	 * バイナリを格納.
	 *
	 * @param pos
	 *            格納先のバッファポジションを設定します.
	 * @param buf
	 *            対象のbyteをバイナリ情報を設定します.
	 * @param off
	 *            バイナリの何処からの情報を使用するかを設定します.
	 * @param len
	 *            バイナリの情報について、何処までの情報を使用するかを設定します.
	 * @return int 実際に転送したサイズが返されます.
	 */
	public int putBinary(int pos, final byte[] buf, int off, int len);

	/**
	 * バイナリを取得.
	 *
	 * @param pos
	 *            取得先のバッファポジションを設定します.
	 * @param buf
	 *            対象のbyteをバイナリ情報を設定します.
	 * @param off
	 *            バイナリの何処からの情報で取得するかを設定します.
	 * @param len
	 *            バイナリの情報について、何処までの情報を取得するかを設定します.
	 * @return int 実際に転送したサイズが返されます.
	 */
	public int getBinary(int pos, final byte[] buf, int off, int len);

	/**
	 * booleanを格納.
	 *
	 * @param pos
	 *            格納先のバッファポジションを設定します.
	 * @param value
	 *            格納対象のboolean値を設定します.
	 */
	public void putBoolean(int pos, boolean value);

	/**
	 * booleanを取得.
	 *
	 * @param pos
	 *            取得先のバッファポジションを設定します.
	 * @return boolean boolean値が返されます.
	 */
	public boolean getBoolean(int pos);

	/**
	 * charを格納.
	 *
	 * @param pos
	 *            格納先バッファポジションを設定します.
	 * @param value
	 *            格納対象のchar値を設定します.
	 */
	public void putChar(int pos, char value);

	/**
	 * charを取得.
	 *
	 * @param pos
	 *            取得先のバッファポジションを設定します.
	 * @return char char値が返されます.
	 */
	public char getChar(int pos);

	/**
	 * shortを格納.
	 *
	 * @param pos
	 *            格納先バッファポジションを設定します.
	 * @param value
	 *            格納対象のshort値を設定します.
	 */
	public void putShort(int pos, short value);

	/**
	 * shortを取得.
	 *
	 * @param pos
	 *            取得対象バッファポジションを設定します.
	 * @return short short値が返されます.
	 */
	public short getShort(int pos);

	/**
	 * intを格納.
	 *
	 * @param pos
	 *            格納先バッファポジションを設定します.
	 * @param value
	 *            格納対象のint値を設定します.
	 */
	public void putInt(int pos, int value);

	/**
	 * intを取得.
	 *
	 * @param pos
	 *            取得先バッファポジションを設定します.
	 * @return int int値が返されます.
	 */
	public int getInt(int pos);

	/**
	 * longを格納.
	 *
	 * @param pos
	 *            格納先バッファポジションを設定します.
	 * @param value
	 *            格納対象のlong値を設定します.
	 */
	public void putLong(int pos, long value);

	/**
	 * longを取得.
	 *
	 * @param pos
	 *            取得先バッファポジションを設定します.
	 * @return long long値が返されます.
	 */
	public long getLong(int pos);

	/**
	 * floatを格納.
	 *
	 * @param pos
	 *            格納先ポジションを設定します.
	 * @param value
	 *            格納対象のfloat値を設定します.
	 */
	public void putFloat(int pos, float value);

	/**
	 * floatを取得.
	 *
	 * @param pos
	 *            取得先ポジションを設定します.
	 * @return float float値が返されます.
	 */
	public float getFloat(int pos);

	/**
	 * doubleを格納.
	 *
	 * @param pos
	 *            格納先ポジションを設定します.
	 * @param value
	 *            格納対象のdouble値を設定します.
	 */
	public void putDouble(int pos, double value);

	/**
	 * doubleを取得.
	 *
	 * @param pos
	 *            格納先ポジションを設定します.
	 * @return double double値が返されます.
	 */
	public double getDouble(int pos);

	/**
	 * 指定バイナリが存在する位置を取得.
	 *
	 * @param buf
	 *            該当するバイナリｂｙつｅ情報を設定します.
	 * @return int [0..n]の場合:見つけた位置を示します. [-1]の場合は、見つかりません.
	 */
	public int indexOf(final byte[] buf);

	/**
	 * 指定バイナリが存在する位置を取得.
	 *
	 * @param buf
	 *            該当するバイナリｂｙつｅ情報を設定します.
	 * @param off
	 *            検索開始ポジションを設定します.
	 * @return int [0..n]の場合:見つけた位置を示します. [-1]の場合は、見つかりません.
	 */
	public int indexOf(final byte[] buf, int off);

	/**
	 * 指定バイナリが存在する位置を取得.
	 *
	 * @param buf
	 *            該当するバイナリｂｙつｅ情報を設定します.
	 * @param off
	 *            検索開始ポジションを設定します.
	 * @param length
	 *            検索したいバイナリの長さを設定します.
	 * @return int [0..n]の場合:見つけた位置を示します. [-1]の場合は、見つかりません.
	 */
	public int indexOf(final byte[] buf, int off, int length);

	/**
	 * 指定バイナリが存在する位置を取得.
	 *
	 * @param buf
	 *            該当するバイナリｂｙつｅ情報を設定します.
	 * @return int [0..n]の場合:見つけた位置を示します. [-1]の場合は、見つかりません.
	 */
	public int lastIndexOf(final byte[] buf);

	/**
	 * 指定バイナリが存在する位置を取得.
	 *
	 * @param buf
	 *            該当するバイナリｂｙつｅ情報を設定します.
	 * @param off
	 *            バッファの検索開始ポジションを設定します.
	 * @return int [0..n]の場合:見つけた位置を示します. [-1]の場合は、見つかりません.
	 */
	public int lastIndexOf(final byte[] buf, int off);

	/**
	 * バッファをコンパクト.
	 *
	 * @param off
	 *            バッファの位置を設定します.
	 * @param size
	 *            バイナリサイズを設定します.
	 * @return boolean [true]の場合、コンパクトが実行されました.
	 */
	public boolean compact(int off, int size);

	/**
	 * バイナリで返す.
	 *
	 * @return byte[] バイナリが返されます.
	 */
	public byte[] toBinary();

	/**
	 * バイナリで返す.
	 *
	 * @param len
	 *            バイナリ長を設定します.
	 * @return byte[] バイナリが返されます.
	 */
	public byte[] toBinary(final int len);
}
