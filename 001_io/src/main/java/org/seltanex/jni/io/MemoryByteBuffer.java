package org.seltanex.jni.io;

import java.nio.ByteBuffer;

/**
 * ダイレクトByteBufferを扱う.
 *
 */
public class MemoryByteBuffer extends AbstractNativeBuffer implements NativeByteBuffer {
	/**
	 * Holding the ByteBuffer keeps it reachable, so its native memory stays valid while address is
	 * in use.
	 */
	private ByteBuffer buf = null;

	/**
	 * コンストラクタ.
	 */
	public MemoryByteBuffer() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param buf
	 *            対象のダイレクトByteBufferを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public MemoryByteBuffer(final ByteBuffer buf) throws Exception {
		create(buf);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param buf
	 *            対象のダイレクトByteBufferを設定します.
	 * @param offset
	 *            対象のダイレクトByteBufferのオフセット値を設定します.
	 * @param length
	 *            対象のダイレクトByteBufferの長さを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public MemoryByteBuffer(final ByteBuffer buf, final int offset, final int length) throws Exception {
		create(buf, offset, length);
	}

	/**
	 * GC Release.
	 */
	@Override
	protected void finalize() throws Exception {
		clear();
	}

	/**
	 * ダイレクトByteBufferの設定.
	 * 
	 * @param buf
	 *            対象のダイレクトByteBufferを設定します.
	 * @exception Exception
	 *                例外.
	 */
	@Override
	public void create(final ByteBuffer buf) throws Exception {
		clear();
		address = Unsafe.getDirectByteBufferNativeAddress(buf);
		// Covers the full capacity, regardless of the buffer's position and limit.
		length = buf.capacity();
		this.buf = buf;
	}

	/**
	 * ダイレクトByteBufferの設定.
	 * 
	 * @param buf
	 *            対象のダイレクトByteBufferを設定します.
	 * @param offset
	 *            対象のダイレクトByteBufferのオフセット値を設定します.
	 * @param length
	 *            対象のダイレクトByteBufferの長さを設定します.
	 * @exception Exception
	 *                例外.
	 */
	@Override
	public void create(final ByteBuffer buf, final int offset, final int length) throws Exception {
		clear();
		// offset and length are not checked here; the caller must keep offset + length within the
		// capacity.
		address = Unsafe.getDirectByteBufferNativeAddress(buf) + offset;
		this.length = length;
		this.buf = buf;
	}

	/**
	 * バッファのクリアー.
	 */
	@Override
	public void clear() {
		// Only drops references; the memory belongs to the ByteBuffer and is not freed here.
		buf = null;
		address = 0L;
		length = 0;
	}

	/**
	 * ダイレクトByteBufferを取得.
	 * 
	 * @return ByteBuffer 対象の ダイレクトByteBufferが返されます.
	 */
	@Override
	public ByteBuffer getByteBuffer() {
		return buf;
	}

	/**
	 * ByteBufferのposition取得.
	 * 
	 * @return int position値が返されます.
	 *
	 */
	@Override
	public int position() {
		// After clear() buf is null, so the position and limit methods throw NullPointerException.
		return buf.position();
	}

	/**
	 * ByteBufferのposition設定.
	 * 
	 * @param pos
	 *            ByteBufferのposition値を設定します.
	 */
	@Override
	public void position(final int pos) {
		buf.position(pos);
	}

	/**
	 * ByteBufferのlimit取得.
	 * 
	 * @return int limit値が返されます.
	 *
	 */
	@Override
	public int limit() {
		return buf.limit();
	}

	/**
	 * ByteBufferのlimit設定.
	 * 
	 * @param lim
	 *            ByteBufferのlimit値を設定します.
	 */
	@Override
	public void limit(final int lim) {
		buf.limit(lim);
	}
}
