/*
 * Reads a NativeBuffer as a forward-only InputStream: a private cursor runs from 0 to the length
 * taken at construction, bytes are copied out through getByte and getBinary, and close only drops
 * the buffer reference, after which available and read throw IOException.
 */
package org.seltanex.jni.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Retrieve memory data as InputStream.
 * 
 */
public class MemoryInputStream extends InputStream {
	private NativeBuffer nBuf;
	private int offset;
	private int length;

	@SuppressWarnings("unused")
	private MemoryInputStream() {
	}

	/**
	 * Define a MemoryInputStream.
	 * 
	 * @param buf
	 *            Specify the memory space you want a share of.
	 */
	public MemoryInputStream(NativeBuffer buf) {
		if (buf == null || buf.getLength() <= 0) {
			throw new IllegalArgumentException("バッファ情報が正しくありません");
		}
		nBuf = buf;
		offset = 0;
		length = buf.getLength();
	}

	@Override
	protected void finalize() throws Exception {
		close();
	}

	@Override
	public void close() {
		nBuf = null;
	}

	@Override
	public int available() throws IOException {
		if (nBuf == null) {
			throw new IOException("既にクローズしています");
		}
		return length - offset;
	}

	@Override
	public int read() throws IOException {
		if (nBuf == null) {
			throw new IOException("既にクローズしています");
		}
		if (length <= offset) {
			return -1;
		}
		// Masking gives 0..255, so a stored 0xFF returns 255 rather than -1, which would mean end
		// of stream.
		return ((int) nBuf.getByte(offset++) & 0x000000ff);
	}

	@Override
	public int read(byte[] b) throws IOException {
		if (b == null) {
			throw new NullPointerException("バイナリが存在しません");
		}
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (nBuf == null) {
			throw new IOException("既にクローズしています");
		}
		// End of data is reported as -1 before the array and range are checked.
		if (length <= offset) {
			return -1;
		}
		if (b == null) {
			throw new NullPointerException("バイナリが存在しません");
		} else if (off < 0 || len < 0 || len + off > b.length) {
			throw new IndexOutOfBoundsException("指定範囲が不正です");
		} else if (len <= 0) {
			return 0;
		}
		// Clamps to what remains: with 10 bytes left and len 64, only 10 are copied and 10 is
		// returned.
		if (length - offset < len) {
			len = length - offset;
		}
		nBuf.getBinary(offset, b, off, len);
		offset += len;
		return len;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

}
