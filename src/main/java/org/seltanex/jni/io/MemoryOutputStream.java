/*
 * Collects written bytes in a growable native memory block instead of a heap array. offset counts
 * the bytes written and length is the current capacity; a write that would pass length grows the
 * block through addBuffer first. The result can be copied to a byte array, streamed to another
 * OutputStream in chunks, or handed over as the trimmed NativeBuffer itself. After close drops the
 * buffer, the other operations throw IOException.
 */
package org.seltanex.jni.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * メモリーバッファをOutputStreamとして利用.
 *  
 * 
 */
public class MemoryOutputStream extends OutputStream {
	
	/**
	 * デフォルトメモリサイズ.
	 */
	private static final int DEFAULT_MEMORY = 1024 * 4;
	
	/**
	 * 出力情報が大きい場合の書き出し単位.
	 */
	private static final int OUTPUT_INSERT_LENGTH = 512;
	
	/**
	 * 管理対象のメモリバッファ
	 */
	private FastMemoryBuffer nBuf;
	
	/**
	 * 現在のオフセット位置.
	 */
	private int offset;
	
	/**
	 * 現在のデータ長.
	 */
	private int length;
	
	/**
	 * コンストラクタ.
	 */
	public MemoryOutputStream() {
		nBuf = new FastMemoryBuffer(DEFAULT_MEMORY);
		offset = 0;
		length = DEFAULT_MEMORY;
	}
	
	/**
	 * コンストラクタ.
	 * @param size
	 */
	public MemoryOutputStream(int size) {
		// Sizes of 16 or less fall back to the 4 KB default.
		if(size <= 16) {
			size = DEFAULT_MEMORY;
		}
		nBuf = new FastMemoryBuffer(size);
		offset = 0;
		length = size;
	}
	
	@Override
	protected void finalize() throws Exception {
		try {
			close();
		}catch(Exception e) {}
	}

	@Override
	public void close() throws IOException {
		nBuf = null;
	}
	
	@Override
	public void flush() throws IOException {
		if(nBuf == null) {
			throw new IOException("既にクローズしています");
		}
	}
	
	/**
	 * メモリバッファを拡張する.
	 * 
	 * @param n 追加するデータ量を設定します.
	 */
	private void addBuffer(int n) {
		// New capacity is 1.5 times length + n, truncated: with length 4096 and n 1, 4097 * 1.5 =
		// 6145.5 becomes 6145. Because offset never exceeds length, length + n always covers
		// offset + n. The buffer's length and the stream's length are updated together.
		int len = (int)((length + n) * 1.5d);
		nBuf.address = DirectMemoryIO.realloc(nBuf.address, length, len);
		nBuf.length = len;
		length = len;
	}

	@Override
	public void write(int b) throws IOException {
		if(nBuf == null) {
			throw new IOException("既にクローズしています");
		}
		if(length <= offset) {
			addBuffer(1);
		}
		nBuf.putByte(offset++, (byte)b);
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		if(b == null) {
			throw new NullPointerException("バイナリが存在しません");
		}
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if(nBuf == null) {
			throw new IOException("既にクローズしています");
		}
		if(b == null) {
			throw new NullPointerException("バイナリが存在しません");
			
		}else if(off < 0 || off > b.length || len < 0
			|| off + len > b.length || off + len < 0) {
			throw new IndexOutOfBoundsException("指定範囲が不正です");
		}else if(len == 0) {
			return;
		}
		// A single growth by len is enough, since the new capacity is at least length + len, which
		// is at least offset + len.
		if(length < offset + len) {
			addBuffer(len);
		}
		nBuf.putBinary(offset, b, off, len);
		offset += len;
	}
	
	/**
	 * 出力対象OutputStreamに出力.
	 * @param out
	 * @throws IOException
	 */
	public void writeTo(OutputStream out) throws IOException {
		if(nBuf == null) {
			throw new IOException("既にクローズしています");
		}
		if(out == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Copies the offset written bytes through a 512-byte heap array: 1200 bytes go out as 512,
		// 512 and 176.
		byte[] b = new byte[OUTPUT_INSERT_LENGTH];
		int one;
		int off = 0;
		int len = offset;
		while(len > 0) {
			if(len > OUTPUT_INSERT_LENGTH) {
				one = OUTPUT_INSERT_LENGTH;
			} else {
				one = len;
			}
			nBuf.getBinary(off, b, 0, one);
			out.write(b, 0, one);
			off += one;
			len -= one;
		}
	}
	
	/**
	 * 内容を取得.
	 * 
	 * @return byte[] 内容の情報を取得します.
	 * @throws IOException [close]時に例外.
	 */
	public byte[] toByteArray() throws IOException {
		if(nBuf == null) {
			throw new IOException("既にクローズしています");
		}
		byte[] ret = new byte[offset];
		nBuf.getBinary(0, ret, 0, offset);
		return ret;
	}
	
	/**
	 * 内容を取得.
	 * 
	 * @return NativeBuffer 内容の情報を取得します.
	 * @throws IOException [close]時に例外.
	 */
	public NativeBuffer toNativeBuffer() throws IOException {
		if(nBuf == null) {
			throw new IOException("既にクローズしています");
		}
		// Shrinks the block to exactly the written bytes and returns the stream's own buffer, so
		// caller and stream share it. With length now equal to offset, a later write grows it
		// again.
		nBuf.address = DirectMemoryIO.realloc(nBuf.address, nBuf.length, offset);
		nBuf.length = offset;
		length = offset;
		return nBuf;
	}
	
}
