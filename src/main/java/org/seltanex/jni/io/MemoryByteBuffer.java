package org.seltanex.jni.io;

import java.nio.ByteBuffer;

/**
 * [System Unsafe]ByteBuffer wrapper.
 * 
 */
public class MemoryByteBuffer extends AbstractNativeBuffer implements
		NativeByteBuffer {
	/**
	 * Holds the ByteBuffer whose native memory address points into, so that memory stays reachable
	 * while this wrapper uses it.
	 */
	private ByteBuffer buf = null;

	/**
	 * Constructor.
	 */
	public MemoryByteBuffer() {
	}

	/**
	 * Constructor.
	 * 
	 * @param buf
	 *            DirectByteBuffer to price.
	 * @exception Exception
	 *                Exceptions at processing time.
	 */
	public MemoryByteBuffer(ByteBuffer buf) throws Exception {
		create(buf);
	}

	/**
	 * Constructor.
	 * 
	 * @param buf
	 *            DirectByteBuffer to price.
	 * @param offset
	 *            The range in which you want to offset a share is specified.
	 * @param length
	 *            The range of the share you want is specified.
	 * @exception Exception
	 *                Exceptions at processing time.
	 */
	public MemoryByteBuffer(ByteBuffer buf, int offset, int length)
			throws Exception {
		create(buf, offset, length);
	}

	@Override
	protected void finalize() throws Exception {
		clear();
	}

	/**
	 * DirecByteBuffer manufactured.
	 * 
	 * @param buf
	 *            DirectByteBuffer to price.
	 * @exception Exception
	 *                Exceptions at processing time.
	 */
	public void create(ByteBuffer buf) throws Exception {
		// Drops any previous buffer, address and length before taking the new ones.
		clear();
		address = Unsafe.getDirectByteBufferNativeAddress(buf);
		length = buf.capacity();
		this.buf = buf;
	}

	/**
	 * DirecByteBuffer manufactured.
	 * 
	 * @param buf
	 *            The byteBuffer you want to reference is set.
	 * @param offset
	 *            The range in which you want to offset a share is specified.
	 * @param length
	 *            The range of the share you want is specified.
	 * @exception Exception
	 *                Exceptions at processing time.
	 */
	public void create(ByteBuffer buf, int offset, int length) throws Exception {
		clear();
		// The view starts offset bytes into the buffer's memory, and length is taken as given
		// rather than from the capacity. For example, offset 16 and length 32 cover bytes 16 to
		// 47.
		address = Unsafe.getDirectByteBufferNativeAddress(buf) + offset;
		this.length = length;
		this.buf = buf;
	}

	@Override
	public void clear() {
		buf = null;
		address = 0L;
		length = 0;
	}

	@Override
	public ByteBuffer getByteBuffer() {
		return buf;
	}

	/**
	 * Position and limit belong to the wrapped ByteBuffer, so a view made with an offset still
	 * reports the whole buffer's values.
	 */
	@Override
	public int position() {
		return buf.position();
	}

	@Override
	public void position(int pos) {
		buf.position(pos);
	}

	@Override
	public int limit() {
		return buf.limit();
	}

	@Override
	public void limit(int lim) {
		buf.limit(lim);
	}

}
