package org.seltanex.jni.io;

import java.nio.ByteBuffer;

/**
 * ネイティブByteBufferオブジェクト定義.
 *
 */
public interface NativeByteBuffer extends NativeBuffer {
	/**
	 * ByteBufferを構築.
	 *
	 * @param b
	 *            ByteBufferを設定します.
	 * @throws Exception
	 *             例外.
	 */
	public void create(final ByteBuffer b) throws Exception;

	/**
	 * ByteBufferを構築.
	 *
	 * @param b
	 *            ByteBufferを設定します.
	 * @param off
	 *            ByteBuffer開始位置を設定します.
	 * @param len
	 *            ByteBuffer長を設定します.
	 * @throws Exception
	 *             例外.
	 */
	public void create(final ByteBuffer b, final int off, final int len)
			throws Exception;

	/**
	 * ByteBufferの取得.
	 *
	 * @return ByteBuffer ByteBufferが返されます.
	 */
	public ByteBuffer getByteBuffer();

	/**
	 * 読み込み先のCursor位置を取得.
	 *
	 * @return int Cursor位置が返されます.
	 */
	public int position();

	/**
	 * 読み込み先のCursor位置を指定.
	 *
	 * @param p
	 *            対象のCursor位置を設定します.
	 */
	public void position(int p);

	/**
	 * Cursor位置の極限を取得します.
	 *
	 * @return int Cursor位置の極限が返されます.
	 */
	public int limit();

	/**
	 * Cursor位置の極限を設定します.
	 *
	 * @param p
	 *            対象のCursor位置の極限を設定します.
	 */
	public void limit(int p);
}
