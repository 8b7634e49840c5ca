/*
 * Restores data in the format written by CompressMemoryLzo, accepting input split at any point
 * across several decompress calls. Incoming bytes are staged in a 128 KiB native temporary buffer.
 * Once 11 bytes are staged, the header is checked and an output buffer of the declared length is
 * allocated. Each complete chunk in staging is then decompressed to the output at _pos and added
 * into a running adler32, while an incomplete chunk waits for the next call. finish compares the
 * checksum and total length with the header before returning the output; reset clears the state
 * for a new stream.
 */
package org.seltanex.jni.io;

import java.io.IOException;

/**
 * Decompress LZO.
 */
public final class DecompressMemoryLzo {
	
	/**
	 * The format constants are taken from CompressMemoryLzo, so both classes agree on the header
	 * and chunk prefix layout.
	 */
	protected static final byte[] MAGIC = CompressMemoryLzo.MAGIC;
	protected static final int MAGIC_LENGTH = CompressMemoryLzo.MAGIC_LENGTH;
	protected static final int HEAD_LENGTH = CompressMemoryLzo.HEAD_LENGTH;
	protected static final int CHUNKED_HEAD = CompressMemoryLzo.CHUNKED_HEAD;
	
	protected static final int DEFAULT_WRK_BUFFER_LENGTH = 64 * 1024;
	/**
	 * Staging area of 131072 bytes; it holds a partly received chunk together with the newly
	 * copied slice.
	 */
	protected static final int DEFAULT_TMP_BUFFER_LENGTH = 128 * 1024;
	/**
	 * Input is copied into staging in slices of at most 65535 bytes.
	 */
	protected static final int DEFAULT_EXEC_BUFFER_LENGTH = 65535;

	// 解凍バッファ情報.
	private NormalBuffer outBuffer = null;
	
	// 解凍時の一時バッファ.
	private long tmpAddr = 0L;
	
	// 解凍時のワークバッファ.
	private long wrkBuffer = 0L;
	private int wrkBufferLength = 0;
	
	// adler32コード.
	private int adler32Code = 0;
	/**
	 * srcAdler32Code and srcLength come from the header, while adler32Code accumulates over the
	 * output; finish requires the checksums to match.
	 */
	private int srcAdler32Code = 0;
	
	// 解凍したサイズ.
	private int srcLength = 0;
	
	/**
	 * コンストラクタ.
	 * 
	 * @throws Exception
	 */
	public DecompressMemoryLzo() throws Exception {
		// The 64 KiB work memory and the staging buffer are allocated once here and kept across
		// reset.
		_create(-1);
	}
	
	@Override
	protected void finalize() throws Exception {
		close();
	}
	
	/**
	 * 生成.
	 * 
	 * @param wrkBufferLen
	 * @throws Exception
	 */
	private void _create(int wrkBufferLen) throws Exception {
		if(wrkBufferLen < DEFAULT_WRK_BUFFER_LENGTH) {
			wrkBufferLen = DEFAULT_WRK_BUFFER_LENGTH;
		}
		this.wrkBuffer = DirectMemoryIO.malloc(wrkBufferLen);
		DirectMemoryIO.memset(this.wrkBuffer, (byte)0, wrkBufferLen);
		this.wrkBufferLength = wrkBufferLen;
		this.tmpAddr = DirectMemoryIO.malloc(DEFAULT_TMP_BUFFER_LENGTH);
		this.outBuffer = null;
		this.adler32Code = 0;
		this.srcAdler32Code = 0;
		this.srcLength = 0;
		
		// 解凍処理のパラメータ
		// の初期化.
		_clear();
	}

	/**
	 * クローズ.
	 * 
	 */
	public void close() {
		if(this.wrkBuffer != 0L) {
			DirectMemoryIO.free(this.wrkBuffer);
			this.wrkBuffer = 0L;
			this.wrkBufferLength = 0;
		}
		if(this.tmpAddr != 0L) {
			DirectMemoryIO.free(this.tmpAddr);
			this.tmpAddr = 0L;
		}
		// The output buffer is only dropped, not freed.
		this.outBuffer = null;
		this.adler32Code = 0;
		this.srcAdler32Code = 0;
		this.srcLength = 0;
		
		// 解凍処理のパラメータ
		// の初期化.
		_clear();
	}
	
	/**
	 * クローズされているかチェック.
	 * 
	 * @return boolean true の場合、クローズされています.
	 */
	public boolean isClose() {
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
		// Clearing outBuffer makes the next decompress call parse a new header, and _clear sets
		// the staging positions to zero, dropping any staged bytes.
		DirectMemoryIO.memset(this.wrkBuffer, (byte)0, this.wrkBufferLength);
		this.outBuffer = null;
		this.adler32Code = 0;
		this.srcAdler32Code = 0;
		this.srcLength = 0;
		
		// 解凍処理のパラメータ
		// の初期化.
		_clear();
	}
	
	/**
	 * 解凍処理を完了します.
	 * 
	 * @return NormalBuffer 解凍したデータを取得します.
	 */
	public NormalBuffer finish() throws Exception {
		if(this.wrkBuffer == 0L) {
			throw new IOException("既にクローズされています");
		}else if(this.outBuffer == null) {
			throw new IOException("解凍処理が行われていません");
		}else if(this.srcAdler32Code != this.adler32Code) {
			// The checks run in order: closed, no header parsed yet, checksum, then length; a
			// stream that ends before its last chunk fails one of the last two.
			throw new IOException("adler32が一致しません(src:"+this.srcAdler32Code+"dest:"+this.adler32Code+")");
		}else if(this.srcLength != this._pos){
			throw new IOException("長さが一致しません");
		}
		return this.outBuffer;
	}
	
	/**
	 * 解凍サイズを取得します.
	 * 
	 * @return int 解凍サイズが返されます.
	 */
	public int getSize() throws Exception {
		if(this.wrkBuffer == 0L) {
			throw new IOException("既にクローズされています");
		}
		// Number of output bytes produced so far.
		return this._pos;
	}
	
	/**
	 * 解凍前サイズを取得します.
	 * 
	 * @return int 解凍前のサイズが返されます.
	 */
	public int getSrcSize() throws Exception {
		if(this.wrkBuffer == 0L) {
			throw new IOException("既にクローズされています");
		}
		return this.srcLength;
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
	
	// ---------------------------------------------.
	// 解凍処理のパラメータ情報群.
	// ---------------------------------------------.
	private int _useBufPos = 0;
	/**
	 * _useBufPos is the staging offset of the next unread chunk prefix and _useBufLen the number
	 * of bytes staged; _addr and _pos locate the output and the bytes written to it.
	 */
	private int _useBufLen = 0;
	private long _addr = 0L;
	private int _pos = 0;
	/**
	 * Goes in holding the space left in the output and comes back holding the bytes
	 * lzo1xDecompress produced.
	 */
	private final int _wrk[] = new int[1];
	
	/**
	 * 解凍処理に必要なパラメータの初期化.
	 */
	private void _clear() {
		// _pos is left unchanged here; it returns to 0 when the next header is parsed.
		_useBufPos = 0;
		_useBufLen = 0;
		_addr = 0L;
		_wrk[0] = 0;
	}
	
	/**
	 * 解凍処理.
	 * 
	 * @param buf
	 * @param offset
	 * @param length
	 * @throws Exception
	 */
	public void decompress(NativeBuffer buf, int offset, int length) throws Exception {
		// クローズされている場合.
		if(this.wrkBuffer == 0L) {
			throw new IOException("既にクローズされています");
		}else if(buf == null || offset < 0 || length <= 0) {
			throw new IllegalArgumentException("引数が不正です");
		}else if(buf.getLength() < offset + length) {
			throw new IllegalArgumentException(
				"指定引数のオフセット＋長さが第一引数バッファ長を越しています");
		}
		
		// 指定回数分、解凍要求を発行.
		int bufPos = offset;
		int bufLen = 0;
		int allLen = 0;
		int res;
		int chunkedLen = 0;
		// bufPos is the read offset in the input and allLen counts the bytes already staged.
		long bufAddr = buf.getAddress();
		while(length > allLen) {
			// Example: a 200000-byte input is staged as slices of 65535, 65535, 65535 and 3395
			// bytes.
			if(length-allLen >= DEFAULT_EXEC_BUFFER_LENGTH) {
				bufLen = DEFAULT_EXEC_BUFFER_LENGTH;
			}else {
				bufLen = length-allLen;
			}
			// 利用している一時バッファ長を超える場合.
			if(this._useBufLen + bufLen > DEFAULT_TMP_BUFFER_LENGTH) {
				// 一時バッファを圧縮.
				DirectMemoryIO.compact(this.tmpAddr, 
						this._useBufPos, 
						DEFAULT_TMP_BUFFER_LENGTH, 
						this._useBufLen - this._useBufPos);
				// The positions are rebased so the unread tail of _useBufLen - _useBufPos bytes is
				// addressed from offset 0, leaving room to append.
				this._useBufLen -= this._useBufPos;
				this._useBufPos = 0;
				
				// 一時バッファへコピー.
				DirectMemoryIO.memcpy(this.tmpAddr + this._useBufLen, bufAddr + bufPos, bufLen);
				this._useBufLen += bufLen;
			}else {
				// 一時バッファへコピー..
				DirectMemoryIO.memcpy(this.tmpAddr + this._useBufLen, bufAddr + bufPos, bufLen);
				this._useBufLen += bufLen;
			}
			// 解凍処理.
			while(true) {
				// 解凍先バッファが存在しない場合.
				if(this.outBuffer == null) {
					// ヘッダ情報を含めた最低限の情報を保持しているかチェック.
					if(HEAD_LENGTH > this._useBufLen) {
						// With fewer than 11 bytes staged, the header is parsed on a later call
						// once more input arrives.
						break;
					}
					// ヘッダ部監視.
					for(int i = 0; i < MAGIC_LENGTH; i ++) {
						if(DirectMemoryIO.get(this.tmpAddr, i) != MAGIC[i]) {
							throw new IOException("LZO形式ではありません");
						}
					}
					// ヘッダ情報取得.
					this.srcAdler32Code = DirectMemoryIO.getInt(this.tmpAddr, MAGIC_LENGTH);
					this.srcLength = DirectMemoryIO.getInt(this.tmpAddr, MAGIC_LENGTH + 4);
					// A set sign bit means the length is negative as an int, and it is rejected
					// before any output is allocated.
					if((this.srcLength & 0x80000000) != 0) {
						throw new IOException("復元データ長が不正です");
					}
					// チャンク長を取得.
					chunkedLen = DirectMemoryIO.getShort(this.tmpAddr, HEAD_LENGTH) & 0xffff;
					// 解凍先バッファを生成.
					this.outBuffer = new FastMemoryBuffer(this.srcLength);
					this._addr = this.outBuffer.getAddress();
					this._pos = 0;
					// 先頭チャンクはヘッダの直後.
					this._useBufPos = HEAD_LENGTH;
					// 最小限の容量に満たない場合.
					if(chunkedLen + this._useBufPos + CHUNKED_HEAD > this._useBufLen) {
						// The header counts as consumed even if the first chunk is incomplete;
						// with outBuffer set, later passes take the else branch and read the
						// prefix again at _useBufPos.
						break;
					}
				}else {
					// ヘッダ情報取得.
					chunkedLen = DirectMemoryIO.getShort(this.tmpAddr, _useBufPos) & 0xffff;
					// 最小限の容量に満たない場合.
					if(chunkedLen + this._useBufPos + CHUNKED_HEAD > this._useBufLen) {
						// A chunk is used only when fully staged: a prefix of 1000 at _useBufPos
						// 11 needs _useBufLen of at least 1013.
						break;
					}
				}
				// 解凍先の残り容量.
				this._wrk[0] = this.srcLength - this._pos;
				// 解凍.
				if((res = NativeIO.lzo1xDecompress(
						this.tmpAddr + (this._useBufPos + CHUNKED_HEAD), chunkedLen,
						this._addr +this._pos,
						this._wrk, this.wrkBuffer)) != 0) {
					throw new IOException("解凍処理に失敗しました:" + res);
				}
				// The produced count must fit the space left, so _pos never passes srcLength.
				if(this._wrk[0] < 0 || this._wrk[0] > this.srcLength - this._pos) {
					throw new IOException("復元データ長が不正です");
				}
				// adler32取得.
				this.adler32Code = NativeIO.adler32(this.adler32Code,
						this._addr + this._pos, this._wrk[0]);
				// ポジションを移動.
				this._useBufPos += chunkedLen + CHUNKED_HEAD;
				// Consumes the prefix and the chunk; the loop continues until it meets an
				// incomplete chunk or too few bytes.
				this._pos += this._wrk[0];
			}
			// Moves on to the next input slice only after every complete chunk staged so far has
			// been decompressed.
			allLen += bufLen;
			bufPos += bufLen;
			bufLen = 0;
		}
	}
	
	/**
	 * 解凍処理.
	 * 
	 * @param buf
	 * @param offset
	 * @param length
	 * @throws Exception
	 */
	public void decompress(byte[] buf, int offset, int length) throws Exception {
		// クローズされている場合.
		if(this.wrkBuffer == 0L) {
			throw new IOException("既にクローズされています");
		}else if(buf == null || offset < 0 || length <= 0) {
			throw new IllegalArgumentException("引数が不正です");
		}else if(buf.length < offset + length) {
			throw new IllegalArgumentException(
				"指定引数のオフセット＋長さが第一引数バッファ長を越しています");
		}
		
		// 指定回数分、解凍要求を発行.
		int bufPos = offset;
		int bufLen = 0;
		int allLen = 0;
		int res;
		int chunkedLen = 0;
		while(length > allLen) {
			if(length-allLen >= DEFAULT_EXEC_BUFFER_LENGTH) {
				bufLen = DEFAULT_EXEC_BUFFER_LENGTH;
			}else {
				bufLen = length-allLen;
			}
			// 利用している一時バッファ長を超える場合.
			if(this._useBufLen + bufLen > DEFAULT_TMP_BUFFER_LENGTH) {
				// 一時バッファを圧縮.
				DirectMemoryIO.compact(this.tmpAddr, 
						this._useBufPos, 
						DEFAULT_TMP_BUFFER_LENGTH, 
						this._useBufLen - this._useBufPos);
				// The unread tail is again addressed from offset 0 before the slice is appended.
				this._useBufLen -= this._useBufPos;
				this._useBufPos = 0;
				
				// 一時バッファへコピー.
				DirectMemoryIO.putBinary(this.tmpAddr, this._useBufLen, buf, bufPos, bufLen);
				this._useBufLen += bufLen;
			}else {
				// 一時バッファへコピー.
				DirectMemoryIO.putBinary(this.tmpAddr, this._useBufLen, buf, bufPos, bufLen);
				this._useBufLen += bufLen;
			}
			// 解凍処理.
			while(true) {
				// 解凍先バッファが存在しない場合.
				if(this.outBuffer == null) {
					// ヘッダ情報を含めた最低限の情報を保持しているかチェック.
					if(HEAD_LENGTH > this._useBufLen) {
						// Fewer than 11 bytes are staged, so the header waits for more input.
						break;
					}
					// ヘッダ部監視.
					for(int i = 0; i < MAGIC_LENGTH; i ++) {
						if(DirectMemoryIO.get(this.tmpAddr, i) != MAGIC[i]) {
							throw new IOException("LZO形式ではありません");
						}
					}
					// ヘッダ情報取得.
					this.srcAdler32Code = DirectMemoryIO.getInt(this.tmpAddr, MAGIC_LENGTH);
					this.srcLength = DirectMemoryIO.getInt(this.tmpAddr, MAGIC_LENGTH + 4);
					if((this.srcLength & 0x80000000) != 0) {
						// A negative declared length is rejected before the output is allocated.
						throw new IOException("復元データ長が不正です");
					}
					// チャンク長を取得.
					chunkedLen = DirectMemoryIO.getShort(this.tmpAddr, HEAD_LENGTH) & 0xffff;
					// 解凍先バッファを生成.
					this.outBuffer = new FastMemoryBuffer(this.srcLength);
					this._addr = this.outBuffer.getAddress();
					this._pos = 0;
					// 先頭チャンクはヘッダの直後.
					this._useBufPos = HEAD_LENGTH;
					// 最小限の容量に満たない場合.
					if(chunkedLen + this._useBufPos + CHUNKED_HEAD > this._useBufLen) {
						break;
					}
				}else {
					// ヘッダ情報取得.
					chunkedLen = DirectMemoryIO.getShort(this.tmpAddr, _useBufPos) & 0xffff;
					// 最小限の容量に満たない場合.
					if(chunkedLen + this._useBufPos + CHUNKED_HEAD > this._useBufLen) {
						// The chunk is not fully staged yet; it stays in place until a later call
						// supplies the rest.
						break;
					}
				}
				// 解凍先の残り容量.
				this._wrk[0] = this.srcLength - this._pos;
				// 解凍.
				if((res = NativeIO.lzo1xDecompress(
						this.tmpAddr + (this._useBufPos + CHUNKED_HEAD), chunkedLen,
						this._addr + this._pos,
						this._wrk, this.wrkBuffer)) != 0) {
					throw new IOException("解凍処理に失敗しました:" + res);
				}
				// Keeps _pos within the declared length of the output buffer.
				if(this._wrk[0] < 0 || this._wrk[0] > this.srcLength - this._pos) {
					throw new IOException("復元データ長が不正です");
				}
				// adler32取得.
				this.adler32Code = NativeIO.adler32(this.adler32Code,
						this._addr + this._pos, this._wrk[0]);
				// ポジションを移動.
				this._useBufPos += chunkedLen + CHUNKED_HEAD;
				// Moves past the consumed chunk in staging and past its output.
				this._pos += this._wrk[0];
			}
			allLen += bufLen;
			bufPos += bufLen;
			bufLen = 0;
		}
	}
}
