package org.seltanex.jni.io;

/**
 * NativeのMemoryBufferを扱う基本IO.
 * 
 */

public interface NativeBuffer {
	/**
	 * クリア.
	 */
	public void clear();

	/**
	 * バイトバッファの先頭アドレスを取得.
	 * 
	 * @return long バイトバッファの先頭アドレスが返されます.
	 */
	public long getAddress();

	/**
	 * バイトバッファの長さを取得.
	 * 
	 * @return int バイトバッファの長さが返されます.
	 */
	public int getLength();

	/**
	 * 破棄されているかチェック.
	 * 
	 * @return [true]の場合は、クリア済みです.
	 */
	public boolean isClear();

	/**
	 * put系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @param value
	 *            対象byte情報を設定します.
	 */
	public void putByte(int offset, byte value);

	/**
	 * get系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @return byte 結果のバイナリ情報を設定します.
	 */
	public byte getByte(int offset);

	/**
	 * put系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @param buf
	 *            コピーするバイナリ情報を設定します.
	 * @param bufOffset
	 *            コピーするバイナリoffsetを設定します.
	 * @param length
	 *            コピーするバイナリ長を設定します.
	 * @return int 結果の次のput位置を返します.
	 */
	public int putBinary(int offset, byte[] buf, int bufOffset, int length);

	/**
	 * get系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @param buf
	 *            コピー対象のバイナリ情報を設定します.
	 * @param bufOffset
	 *            コピー対象のバイナリoffsetを設定します.
	 * @param length
	 *            コピー対象のバイナリ長を設定します.
	 * @return int 結果の次のget位置を返します.
	 */
	public int getBinary(int offset, byte[] buf, int bufOffset, int length);

	/**
	 * put系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @param buf
	 *            コピーするバイナリ情報を設定します.
	 */
	public void putNariveBuffer(int offset, NativeBuffer buf);

	/**
	 * put系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @param buf
	 *            コピーするバイナリ情報を設定します.
	 * @param bufOffset
	 *            コピーするバイナリoffsetを設定します.
	 * @param length
	 *            コピーするバイナリ長を設定します.
	 */
	public void putNariveBuffer(int offset, NativeBuffer buf, int bufOffset,
			int length);

	/**
	 * put系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @param value
	 *            対象boolean情報を設定します.
	 */
	public void putBoolean(int offset, boolean value);

	/**
	 * get系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @return boolean 対象のバイナリ情報を設定します.
	 */
	public boolean getBoolean(int offset);

	/**
	 * put系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @param value
	 *            対象char情報を設定します.
	 */
	public void putChar(int offset, char value);

	/**
	 * get系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @return char 対象のchar情報を設定します.
	 */
	public char getChar(int offset);

	/**
	 * put系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @param value
	 *            対象short情報を設定します.
	 */
	public void putShort(int offset, short value);

	/**
	 * get系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @return short 対象のshort情報を設定します.
	 */
	public short getShort(int offset);

	/**
	 * put系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @param value
	 *            対象int情報を設定します.
	 */
	public void putInt(int offset, int value);

	/**
	 * get系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @return int 対象のintバイナリ情報を設定します.
	 */
	public int getInt(int offset);

	/**
	 * put系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @param value
	 *            対象のlong情報を設定します.
	 */
	public void putLong(int offset, long value);

	/**
	 * get系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @return long 対象のlong情報を返します.
	 */
	public long getLong(int offset);

	/**
	 * put系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @param value
	 *            対象情報を設定します.
	 */
	public void putFloat(int offset, float value);

	/**
	 * get系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @return float 対象の結果のfloatを返します.
	 */
	public float getFloat(int offset);

	/**
	 * put系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @param value
	 *            対象double情報を設定します.
	 */
	public void putDouble(int offset, double value);

	/**
	 * get系操作.
	 * 
	 * @param offset
	 *            処理開始のoffset位置を設定します.
	 * @return double 対象のdoubleバイナリ情報と返します.
	 */
	public double getDouble(int offset);

	/**
	 * バイナリ情報から指定バイナリ位置を検索します.
	 * 
	 * @param target
	 *            検索対象のバイナリ情報を設定します.
	 * @return int -1の場合、対象バイナリが見つかりませんでした. 0less:対象バイナリを見つけた位置が返されます.
	 */
	public int indexOf(byte[] target);

	/**
	 * バイナリ情報から指定バイナリ位置を検索します.
	 * 
	 * @param target
	 *            検索対象のバイナリ情報を設定します.
	 * @param offset
	 *            検索開始のoffset位置を設定します.
	 * @return int -1の場合、対象バイナリが見つかりませんでした. 0less:対象バイナリを見つけた位置が返されます.
	 */
	public int indexOf(byte[] target, int offset);

	/**
	 * バイナリ情報から指定バイナリ位置を検索します.
	 * 
	 * @param target
	 *            検索対象のバイナリ情報を設定します.
	 * @param offset
	 *            検索開始のoffset位置を設定します.
	 * @param length
	 *            検索するデータ長を設定します.
	 * @return int -1の場合、対象バイナリが見つかりませんでした. 0less:対象バイナリを見つけた位置が返されます.
	 */
	public int indexOf(byte[] target, int offset, int length);

	/**
	 * バイナリ情報から逆方向で指定バイナリ位置を検索します.
	 * 
	 * @param target
	 *            検索対象のバイナリ情報を設定します.
	 * @return int -1の場合、対象バイナリが見つかりませんでした. 0less:対象バイナリを見つけた位置が返されます.
	 */
	public int lastIndexOf(byte[] target);

	/**
	 * バイナリ情報から逆方向で指定バイナリ位置を検索します.
	 * 
	 * @param target
	 *            検索対象のバイナリ情報を設定します.
	 * @param offset
	 *            検索開始のoffset位置を設定します.
	 * @return int -1の場合、対象バイナリが見つかりませんでした. 0less:対象バイナリを見つけた位置が返されます.
	 */
	public int lastIndexOf(byte[] target, int offset);

	/**
	 * バイナリのデータをコンパクトします.
	 * 
	 * @param offset
	 *            コンパクト範囲の指定位置を設定します.
	 * @param length
	 *            コンパクト範囲のデータ長を設定します.
	 * @return このバイナリがコンパクトされた場合は、実行後[true]が返されます.
	 */
	public boolean compact(int offset, int length);

	/**
	 * 現在のNativeバッファの[offset == 0]から、[length]の長さ文、バイナリとして返します.
	 * 
	 * @param length
	 *            コピーするバイト長
	 * @return byte[] NativeBufferからbyteに変換された情報が返されます.
	 */
	public byte[] toBinary(int length);

	/**
	 * 現在のNativeバッファから、全ての情報を[byte]のバイナリ変換します.
	 * 
	 * @return byte[] NativeBufferからbyteに変換された情報が返されます.
	 */
	public byte[] toBinary();

}
