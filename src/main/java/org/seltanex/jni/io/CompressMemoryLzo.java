/*
 * Builds an LZO1X-compressed image in native memory. The image starts with an 11-byte header:
 * three magic bytes, an adler32 slot and an uncompressed-length slot. Chunks follow, each a 2-byte
 * compressed length and then the compressed output for at most 32767 input bytes. The compress
 * overloads append chunks, advance _pos and keep a running adler32 and _srcLen, calling addBuffer
 * to grow the output by realloc when the worst case for the next chunk would not fit. finish
 * writes the checksum and length into the header; reset rewinds to just past the header, and close
 * frees the native memory.
 */
package org.seltanex.jni.io;

import java.io.IOException;

/**
 * Compress LZO.
 */
public final class CompressMemoryLzo {
	/**
	 * Opening bytes of every image; DecompressMemoryLzo compares its input against these before
	 * accepting it.
	 */
	protected static final byte[] MAGIC = new byte[]{'L', 'Z', 'O'};
	protected static final int MAGIC_LENGTH = MAGIC.length;
	/**
	 * 3 + 8 = 11: the magic bytes, then a 4-byte adler32 at offset 3 and a 4-byte uncompressed
	 * length at offset 7.
	 */
	protected static final int HEAD_LENGTH = MAGIC_LENGTH + 8;
	/**
	 * Each chunk is prefixed by its compressed length as a 2-byte value, which the decompressor
	 * reads back masked with 0xffff.
	 */
	protected static final int CHUNKED_HEAD = 2;
	
	protected static final int DEFAULT_WRK_BUFFER_LENGTH = 64 * 1024;
	protected static final int DEFAULT_BUFFER_LENGTH = 512 * 1024;
	/**
	 * Largest input slice per chunk; at 32767 the worst case used in compress, 32767 + 2047 + 64 +
	 * 3 = 34881, stays below 65535, the most the 2-byte prefix can hold.
	 */
	protected static final int DEFAULT_TMP_BUFFER_LENGTH = 32767;
	
	// 出力バッファ情報.
	private NormalBuffer outBuffer = null;
	
	// 圧縮時の一時バッファ.
	private long tmpAddress = 0L;
	
	// 圧縮時のワークバッファ.
	private long wrkBuffer = 0L;
	/**
	 * Size of wrkBuffer, kept so reset can zero the whole block again.
	 */
	private int wrkBufferLength = 0;
	
	// adler32コード.
	private int adler32Code = 0;
	
	/**
	 * コンストラクタ.
	 * 
	 * @throws Exception
	 */
	public CompressMemoryLzo() throws Exception {
		// The -1 arguments fall below the minimums in _create, so a 512 KiB output buffer and 64
		// KiB of work memory are used.
		_create(-1, null, -1);
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param len
	 * @throws Exception
	 */
	public CompressMemoryLzo(int len) throws Exception {
		_create(len, null, -1);
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param buf
	 * @throws Exception
	 */
	public CompressMemoryLzo(NormalBuffer buf) throws Exception {
		// A supplied buffer shorter than 512 KiB gets its native block freed and replaced by a new
		// 512 KiB one in _create, so its earlier content is not kept.
		_create(-1, buf, -1);
	}
	
	@Override
	protected void finalize() throws Exception {
		// Releases native memory through close if the caller never did; close zeroes each pointer
		// it frees, so calling it twice frees nothing twice.
		close();
	}
	
	/**
	 * 生成.
	 * 
	 * @param len
	 * @param buf
	 * @param wrkBufferLen
	 * @throws Exception
	 */
	private void _create(int len, NormalBuffer buf, int wrkBufferLen) throws Exception {
		
		// Example: new CompressMemoryLzo(100000) still gets a 524288-byte buffer, because any
		// length below DEFAULT_BUFFER_LENGTH is raised to it.
		if(len < DEFAULT_BUFFER_LENGTH) {
			len = DEFAULT_BUFFER_LENGTH;
		}
		if(buf == null) {
			buf = new FastMemoryBuffer(len);
		}else if(buf.getLength() < DEFAULT_BUFFER_LENGTH){
			len = DEFAULT_BUFFER_LENGTH;
			_defaultBuffer(buf);
		}
		if(wrkBufferLen < DEFAULT_WRK_BUFFER_LENGTH) {
			wrkBufferLen = DEFAULT_WRK_BUFFER_LENGTH;
		}
		this.wrkBuffer = DirectMemoryIO.malloc(wrkBufferLen);
		// The LZO compressor's work memory starts zeroed; reset zeroes it again.
		DirectMemoryIO.memset(this.wrkBuffer, (byte)0, wrkBufferLen);
		this.wrkBufferLength = wrkBufferLen;
		this.outBuffer = buf;
		this.tmpAddress = 0L;
		this.adler32Code = 0;
		
		// Output starts right after the 11-byte header; _pos is the byte offset of the next chunk
		// prefix and is also the compressed size getSize reports.
		this._pos = HEAD_LENGTH;
		// _bufLen and _addr mirror outBuffer's length and address so addBuffer can realloc them
		// and write the new values back into the buffer.
		this._bufLen = buf.getLength();
		this._srcLen = 0;
		this._addr = buf.getAddress();
		this._wrk[0] = 0;
		
		// The magic and a zero checksum slot are written now; finish fills both ints of the
		// header.
		_putHeader(buf);
	}

	/**
	 * クローズ.
	 * 
	 */
	public void close() {
		if(this.wrkBuffer != 0L) {
			DirectMemoryIO.free(this.wrkBuffer);
			this.wrkBuffer = 0L;
		}
		if(this.tmpAddress != 0L) {
			DirectMemoryIO.free(this.tmpAddress);
			this.tmpAddress = 0L;
		}
		this.wrkBufferLength = 0;
		// close drops the reference to outBuffer without freeing its memory.
		this.outBuffer = null;
		this.adler32Code = 0;
		
		this._pos = 0L;
		this._bufLen = 0;
		this._srcLen = 0;
		this._addr = 0L;
		this._wrk[0] = 0;
	}
	
	/**
	 * クローズされているかチェック.
	 * 
	 * @return boolean true の場合、クローズされています.
	 */
	public boolean isClose() {
		// A zero wrkBuffer marks the closed state that compress, reset, finish and the getters
		// test.
		return this.wrkBuffer == 0L;
	}

	/**
	 * リセット.
	 * 
	 */
	public void reset() throws Exception {
		if(this.wrkBuffer == 0L) {
			throw new IOException("既にクローズされています");
		}
		// The temporary copy buffer is released here; the next byte[] compress call allocates it
		// again.
		if(this.tmpAddress != 0L) {
			DirectMemoryIO.free(this.tmpAddress);
			this.tmpAddress = 0L;
		}
		this.adler32Code = 0;
		DirectMemoryIO.memset(this.wrkBuffer, (byte)0, this.wrkBufferLength);
		
		this._pos = HEAD_LENGTH;
		this._srcLen = 0;
		this._wrk[0] = 0;
		// A buffer that addBuffer grew past 512 KiB gets a fresh 512 KiB block without copying;
		// output restarts at HEAD_LENGTH either way.
		if(this.outBuffer.getLength() > DEFAULT_BUFFER_LENGTH) {
			_defaultBuffer(this.outBuffer);
			this._bufLen = DEFAULT_BUFFER_LENGTH;
			this._addr = this.outBuffer.getAddress();
		}
		_putHeader(this.outBuffer);
	}
	
	/**
	 * 圧縮処理を完了します.
	 * 
	 * @return NormalBuffer 圧縮したデータを取得します.
	 */
	public NormalBuffer finish() throws Exception {
		if(this.wrkBuffer == 0L) {
			throw new IOException("既にクローズされています");
		}
		// The checksum goes to offset 3 and the total input length to offset 7; this changes no
		// state, so finish can be called again after more compress calls to refresh the header.
		outBuffer.putInt(MAGIC_LENGTH, adler32Code);
		outBuffer.putInt(MAGIC_LENGTH + 4, _srcLen);
		return outBuffer;
	}
	
	/**
	 * 圧縮サイズを取得します.
	 * 
	 * @return int 圧縮サイズが返されます.
	 */
	public int getSize() throws Exception {
		if(this.wrkBuffer == 0L) {
			throw new IOException("既にクローズされています");
		}
		// Covers the header, every prefix and every chunk: one 100-byte input that compresses to
		// 60 bytes reports 11 + 2 + 60 = 73.
		return (int)_pos;
	}
	
	/**
	 * 圧縮前サイズを取得します.
	 * 
	 * @return int 圧縮前のサイズが返されます.
	 */
	public int getSrcSize() throws Exception {
		if(this.wrkBuffer == 0L) {
			throw new IOException("既にクローズされています");
		}
		return this._srcLen;
	}
	
	/**
	 * Adler32コードを取得します.
	 * 
	 * @return int Adler32コードが返されます.
	 */
	public int getAdler32() throws Exception {
		if(this.wrkBuffer == 0L) {
			throw new IOException("既にクローズされています");
		}
		return this.adler32Code;
	}
	
	// -----------------------------------------------------.
	// 圧縮処理の内容パラメータ.
	// -----------------------------------------------------.
	private long _pos;
	private int _bufLen;
	private int _srcLen;
	private long _addr;
	/**
	 * One-element array through which lzo1xCompress returns the compressed length of the chunk it
	 * just wrote.
	 */
	private int _wrk[] = new int[1];
	
	/**
	 * 圧縮処理.
	 * 
	 * @param buf
	 * @param offset
	 * @param length
	 * @throws Exception
	 */
	public void compress(NativeBuffer buf, int offset, int length) throws Exception {
		// クローズされている場合.
		if(this.wrkBuffer == 0L) {
			throw new IOException("既にクローズされています");
		}else if(buf == null || offset < 0 || length <= 0) {
			throw new IllegalArgumentException("引数が不正です");
		}else if(buf.getLength() < offset + length) {
			throw new IllegalArgumentException(
				"指定引数のオフセット＋長さが第一引数バッファ長を越しています");
		}

		// 指定回数分、圧縮要求を発行.
		int tmpLen = 0;
		// tmpPos is the read offset in the source and tmpLen counts the bytes already consumed.
		int tmpPos = offset;
		int res;
		// The source is read in place through its native address, with no copy, unlike the byte[]
		// overload.
		long addr = buf.getAddress();
		while(length > tmpLen) {
			// 圧縮を行う長さ.
			int oneLen;
			// Example: a length of 70000 is split into chunks of 32767, 32767 and 4466 bytes.
			if(length-tmpLen >= DEFAULT_TMP_BUFFER_LENGTH) {
				// 最大長で分割.
				oneLen = DEFAULT_TMP_BUFFER_LENGTH;
			}else {
				oneLen = length-tmpLen;
			}
			// 次の圧縮領域が存在しない場合.
			if(_bufLen < _pos + oneLen + oneLen / 16 + 64 + 3 + CHUNKED_HEAD) {
				// The worst-case output for oneLen bytes is taken as oneLen + oneLen/16 + 67, plus
				// the 2-byte prefix; for 32767 that is 34883 bytes past _pos, and a growth step of
				// 524290 bytes always covers it.
				addBuffer();
			}
			// 圧縮処理.
			if((res = NativeIO.lzo1xCompress(
					addr + tmpPos, oneLen,
					this._addr + (this._pos + CHUNKED_HEAD),
					this._wrk, this.wrkBuffer)) != 0) {
				throw new IOException("圧縮処理に失敗しました:" + res);
			}
			// adler32取得.
			this.adler32Code = NativeIO.adler32(this.adler32Code, 
					addr + tmpPos, oneLen);
			
			// 圧縮後情報を書き込み.
			DirectMemoryIO.putShort(this._addr, (int)this._pos, (short)(this._wrk[0] & 0xffff));
			// Skips the prefix and the chunk, so the next chunk starts directly after this one.
			_pos += this._wrk[0] + CHUNKED_HEAD;
			tmpLen += oneLen;
			tmpPos += oneLen;
		}
		
		// 圧縮前のデータ量を加算.
		_srcLen += length;
	}
	
	/**
	 * 圧縮処理.
	 * 
	 * @param buf
	 * @param offset
	 * @param length
	 * @throws Exception
	 */
	public void compress(byte[] buf, int offset, int length) throws Exception {
		// クローズされている場合.
		if(this.wrkBuffer == 0L) {
			throw new IOException("既にクローズされています");
		}else if(buf == null || offset < 0 || length <= 0) {
			throw new IllegalArgumentException("引数が不正です");
		}else if(buf.length < offset + length) {
			throw new IllegalArgumentException(
				"指定引数のオフセット＋長さが第一引数バッファ長を越しています");
		}

		// 一時バッファが存在しない場合.
		if(this.tmpAddress == 0L) {
			// Allocated lazily on the first byte[] call and sized for one chunk; it is kept until
			// reset or close.
			this.tmpAddress = DirectMemoryIO.malloc(DEFAULT_TMP_BUFFER_LENGTH);
		}
		
		// 指定回数分、圧縮要求を発行.
		int tmpLen = 0;
		int tmpPos = offset;
		int res;
		while(length > tmpLen) {
			// 圧縮を行う長さ.
			int oneLen;
			if(length-tmpLen >= DEFAULT_TMP_BUFFER_LENGTH) {
				// 最大長で分割.
				oneLen = DEFAULT_TMP_BUFFER_LENGTH;
			}else {
				oneLen = length-tmpLen;
			}
			// 次の圧縮領域が存在しない場合.
			if(_bufLen < _pos + oneLen + oneLen / 16 + 64 + 3 + CHUNKED_HEAD) {
				addBuffer();
			}
			
			// 対象のデータを一時バッファへコピー.
			DirectMemoryIO.putBinary(this.tmpAddress, 0, buf, tmpPos, oneLen);
			// 圧縮処理.
			if((res = NativeIO.lzo1xCompress(
					this.tmpAddress, oneLen,
					this._addr + (this._pos + CHUNKED_HEAD),
					this._wrk, this.wrkBuffer)) != 0) {
				throw new IOException("圧縮処理に失敗しました:" + res);
			}
			// adler32取得.
			this.adler32Code = NativeIO.adler32(adler32Code, 
					this.tmpAddress, oneLen);
			
			// 圧縮後情報を書き込み.
			DirectMemoryIO.putShort(this._addr, (int)this._pos, (short)(this._wrk[0] & 0xffff));
			_pos += this._wrk[0] + CHUNKED_HEAD;
			tmpLen += oneLen;
			tmpPos += oneLen;
		}
		
		// 圧縮前のデータ量を加算.
		_srcLen += length;
	}
	
	/**
	 * ヘッダを追加.
	 * 
	 * @param buf
	 */
	private static final void _putHeader(NormalBuffer buf) {
		// Writes the magic and a zero int at offset 3; the length slot at offset 7 is left as it
		// is until finish.
		buf.putBinary(0, MAGIC, 0, MAGIC_LENGTH);
		buf.putInt(MAGIC_LENGTH, 0);
	}
	
	/**
	 * DefaultBufferLengthにリサイズ.
	 * 
	 * @param buf
	 */
	private static final void _defaultBuffer(NormalBuffer buf) {
		// Frees the buffer's native block and installs a new 512 KiB one by writing the buffer's
		// fields directly; the old content is not copied.
		if(buf instanceof AbstractFastNativeBuffer) {
			DirectMemoryIO.free(((AbstractFastNativeBuffer)buf).address);
			((AbstractFastNativeBuffer)buf).address = DirectMemoryIO.malloc(
				DEFAULT_BUFFER_LENGTH);
			((AbstractFastNativeBuffer)buf).length = DEFAULT_BUFFER_LENGTH;
		}else {
			DirectMemoryIO.free(((AbstractNativeBuffer)buf).address);
			((AbstractNativeBuffer)buf).address = DirectMemoryIO.malloc(
				DEFAULT_BUFFER_LENGTH);
			((AbstractNativeBuffer)buf).length = DEFAULT_BUFFER_LENGTH;
		}
	}
	
	/**
	 * バッファを追加.
	 * 
	 */
	private void addBuffer() {
		// リサイズ可能なバッファ.
		if(this.outBuffer instanceof AbstractFastNativeBuffer) {
			// Grows by DEFAULT_BUFFER_LENGTH + CHUNKED_HEAD = 524290 bytes. realloc may move the
			// block, so _addr and the buffer's own address field are both updated before the next
			// write.
			this._addr = DirectMemoryIO.realloc(this._addr, this._bufLen, this._bufLen + DEFAULT_BUFFER_LENGTH + CHUNKED_HEAD);
			this._bufLen = this._bufLen + DEFAULT_BUFFER_LENGTH + CHUNKED_HEAD;
			((AbstractFastNativeBuffer)this.outBuffer).address = this._addr;
			((AbstractFastNativeBuffer)this.outBuffer).length = this._bufLen;
		}else {
			this._addr = DirectMemoryIO.realloc(this._addr, this._bufLen, this._bufLen + DEFAULT_BUFFER_LENGTH + CHUNKED_HEAD);
			this._bufLen = this._bufLen + DEFAULT_BUFFER_LENGTH + CHUNKED_HEAD;
			((AbstractNativeBuffer)this.outBuffer).address = this._addr;
			((AbstractNativeBuffer)this.outBuffer).length = this._bufLen;
		}
	}

}
