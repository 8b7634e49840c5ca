/*
 * Decompresses a stream of LZO1X chunks read from a parent InputStream. The expected layout is a
 * fixed magic header, then chunks each made of a 2-byte compressed length and the compressed data,
 * ending with a zero length and a 4-byte adler32 of all decompressed bytes. Parent bytes pass
 * through the heap array _tmp into the native buffer at _srcAddr; _decompress decodes one complete
 * chunk at a time into the native buffer at _addr, and read copies bytes out of it. The three
 * native blocks come from DirectMemoryIO and are freed by close.
 */
package org.seltanex.jni.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lzo inputStream.
 *
 */
public class LzoInputStream extends InputStream {
	/**
	 * The magic is taken from LzoOutputStream so that the reader checks exactly the header the
	 * writer emits.
	 */
	protected static final byte[] MAGIC = LzoOutputStream.MAGIC;
	protected static final int MAGIC_LENGTH = LzoOutputStream.MAGIC_LENGTH;
	protected static final int WRK_BUFFER_LENGTH = 64 * 1024;

	// 獲得バッファ長.
	private static final int NBUFFER_LENGTH = 256 * 1024;
	// 圧縮されたバッファ最大長.
	private static final int SRC_BUFFER_LENGTH = 128 * 1024 - 2;
	// 処理バッファ長.
	private static final int TMP_BUFFER_LENGTH = 32767;

	/**
	 * The parent is only read from; close frees native memory but leaves the parent open.
	 */
	private InputStream parent = null;

	/**
	 * firstFlag stays true until the magic header has been found and skipped, and endFlag becomes
	 * true once the terminator and checksum have been accepted.
	 */
	private boolean firstFlag = true;
	private boolean endFlag = false;

	// output解凍先バッファアドレス.
	private long _addr = 0L;
	// output解凍先バッファサイズ.
	private int _len = 0;
	// outputバッファ読み込み位置を設定.
	private int _pos = 0;

	// 圧縮バッファアドレス.
	private long _srcAddr = 0L;
	// 圧縮状態の獲得位置.
	private int _srcPos = 0;
	// 圧縮データ長.
	private int _srcLen = 0;

	// 処理用バッファ.
	private byte[] _tmp = null;

	// LZOワークメモリ.
	private long _workMem = 0L;
	// LZO解凍用ワークバッファ.
	private int[] _wrk = new int[1];

	// adler32チェックサム用.コード.
	private int _adler32 = 0;

	// private [state]STATE_NOT.
	private static final int STATE_NOT = 0;

	// private [state]success.
	private static final int STATE_SUCCESS = 1;

	// private [state]end.
	private static final int STATE_END = 9;

	// コンストラクタ.
	@SuppressWarnings("unused")
	private LzoInputStream() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param parent
	 *            対象のinputStreamを設定します.
	 */
	public LzoInputStream(final InputStream parent) {
		// A null parent is rejected before any native memory is allocated.
		if (parent == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.parent = parent;
		// The output buffer is 256 KB, large enough for a chunk built from the writer's 32767-byte
		// source buffer; the source buffer holds undecoded input that can span several parent
		// reads.
		_addr = DirectMemoryIO.malloc(NBUFFER_LENGTH);
		_srcAddr = DirectMemoryIO.malloc(SRC_BUFFER_LENGTH);
		_workMem = DirectMemoryIO.malloc(WRK_BUFFER_LENGTH);
		_tmp = new byte[TMP_BUFFER_LENGTH];
	}

	/**
	 * Gc release.
	 *
	 */
	@Override
	protected void finalize() throws Exception {
		try {
			// Exceptions from close are swallowed so finalization never fails.
			close();
		} catch (Exception e) {
		}
	}

	/**
	 * 閉じる.
	 *
	 */
	@Override
	public void close() {
		// Each address is zeroed after being freed, and the zero work-memory address is what the
		// read methods and isClose use to detect a closed stream.
		DirectMemoryIO.free(_addr);
		_addr = 0L;
		DirectMemoryIO.free(_srcAddr);
		_srcAddr = 0L;
		DirectMemoryIO.free(_workMem);
		_workMem = 0L;
		_tmp = null;
	}

	@Override
	public int available() throws IOException {
		// Always reports zero bytes available, as decompressed data is only produced while
		// reading.
		return 0;
	}

	/**
	 * １バイト読み込み.
	 * 
	 * @return int 読み込みバイナリが返されます.
	 * @exception IOException
	 *                IO例外.
	 */
	@Override
	public int read() throws IOException {
		// Closed state is checked first, then end of data, then whether the current decompressed
		// chunk is used up.
		if (_workMem == 0L) {
			throw new IOException("既にクローズしています");
		} else if (endFlag) {
			return -1;
		} else if (_len <= _pos) {
			// A refill either decodes a new chunk, sets endFlag at the terminator, or throws.
			_readLzo();
			if (_len <= _pos) {
				if (endFlag) {
					return -1;
				}
			}
		}
		// Masking to 0..255 keeps a byte of 0xFF from being returned as -1, which would signal end
		// of stream.
		final int ret = (DirectMemoryIO.get(_addr, _pos) & 0x000000ff);
		_pos++;
		return ret;
	}

	/**
	 * バイナリ読み込み.
	 * 
	 * @param b
	 *            読み込み先のバイナリー情報を設定します.
	 * @return int 読み込みデータ長が設定されます.
	 * @exception IOException
	 *                IO例外.
	 */
	@Override
	public int read(final byte[] b) throws IOException {
		if (b == null) {
			throw new NullPointerException("バイナリが存在しません");
		}
		// The whole array is filled as far as data allows.
		return read(b, 0, b.length);
	}

	/**
	 * バイナリ読み込み.
	 * 
	 * @param b
	 *            読み込み先のバイナリー情報を設定します.
	 * @param off
	 *            読み込み位置を設定します.
	 * @param len
	 *            読み込み長を設定します.
	 * @return int 読み込みデータ長が設定されます.
	 * @exception IOException
	 *                IO例外.
	 */
	@Override
	public int read(final byte[] b, int off, int len) throws IOException {
		if (_workMem == 0L) {
			throw new IOException("既にクローズしています");
		} else if (endFlag) {
			return -1;
		} else if (b == null) {
			throw new NullPointerException("バイナリが存在しません");
		} else if (off < 0 || len < 0 || len + off > b.length) {
			// The range check covers off and len separately and their sum against the array
			// length.
			throw new IndexOutOfBoundsException("指定範囲が不正です");
		}

		// cnt accumulates bytes copied across chunk boundaries; when len is 0 the loop is skipped
		// and 0 is returned.
		int cnt = 0;
		int plen;
		while (len > 0) {
			if (_len <= _pos) {
				_readLzo();
				if (_len <= _pos) {
					// On end of data the bytes copied so far are returned, or -1 when none were.
					if (endFlag) {
						if (cnt == 0) {
							return -1;
						}
						return cnt;
					}
				}
				// After a refill _pos is 0, so the whole new chunk is available; for example with
				// 300 bytes requested and a 100-byte chunk, 100 are copied and the loop reads
				// another chunk for the rest.
				if (len > _len) {
					plen = _len;
				} else {
					plen = len;
				}
			} else {
				// Otherwise the copy is limited to what remains of the current chunk.
				plen = _len - _pos;
				if (len < plen) {
					plen = len;
				}
			}
			DirectMemoryIO.getBinary(_addr, _pos, b, off, plen);
			_pos += plen;
			off += plen;
			len -= plen;
			cnt += plen;
		}

		return cnt;
	}

	// 圧縮データの獲得処理.
	private void _readLzo() throws IOException {
		if (endFlag) {
			return;
		} else if (_srcLen > _srcPos) {
			if (_decompress() != STATE_NOT) {
				return;
			}
		}
		int len;
		do {
			// The parent is read in pieces of at most 32767 bytes through the heap array.
			len = parent.read(_tmp, 0, TMP_BUFFER_LENGTH);
			// At parent end of stream one last decode is tried; if nothing can be decoded, the
			// data ended inside a chunk or before the terminator.
			if (len <= -1) {
				if (_decompress() == STATE_NOT) {
					throw new IOException("LZO解凍処理に失敗:終端まで読み込んだが、解凍対象の塊長よりデータ長が短い");
				}
				return;
			} else if (_srcLen + len > SRC_BUFFER_LENGTH) {
				// メモリコンパクト.
				_srcLen -= _srcPos;
				// Compaction moves the unconsumed bytes to the front; for example with _srcLen
				// 130000, _srcPos 120000 and 5000 new bytes, 10000 bytes move to offset 0 and the
				// new bytes then fit.
				DirectMemoryIO.compact(_srcAddr, _srcPos, SRC_BUFFER_LENGTH, _srcLen);
				_srcPos = 0;
				// コンパクト後も収まらない場合はエラー.
				if (_srcLen + len > SRC_BUFFER_LENGTH) {
					throw new IOException("LZO解凍処理に失敗:塊長が64Kを越している可能性がある");
				}
			}
			// New bytes are appended after existing unread input, and the loop keeps reading until
			// one chunk or the terminator can be decoded.
			DirectMemoryIO.putBinary(_srcAddr, _srcLen, _tmp, 0, len);
			_srcLen += len;
		} while (_decompress() == STATE_NOT);
	}

	// 解凍処理.
	private int _decompress() throws IOException {
		// 初回の場合.
		if (firstFlag) {
			// 先頭MAGIC_LENGTHを越えるデータがない場合は処理しない.
			if (_srcLen < MAGIC_LENGTH) {
				// Until the whole magic has arrived nothing can be checked, so the caller is told
				// to read more.
				return STATE_NOT;
			}
			// 指定されたマジックと違っている場合.
			for (int i = 0; i < MAGIC_LENGTH; i++) {
				if (DirectMemoryIO.get(_srcAddr, i) != MAGIC[i]) {
					throw new IOException("LZO形式ではありません");
				}
			}
			// The header is consumed once; later calls start directly at a chunk length.
			_srcPos += MAGIC_LENGTH;
			firstFlag = false;
		}

		// ２バイトの「次の圧縮データ(LZO)の圧縮後の塊長」を取得.
		int chunkedLen = DirectMemoryIO.getShort(_srcAddr, _srcPos) & 0x0000ffff;
		// A zero length is the terminator, which needs 6 bytes in total: the 2-byte zero and the
		// 4-byte checksum.
		if (chunkedLen == 0) {
			// ここに来る場合、終了処理.
			if (_srcPos + 6 <= _srcLen) {
				// adler32が一致しているかチェック.
				final int srcAdler32 = DirectMemoryIO.getInt(_srcAddr, _srcPos + 2);
				// The stored checksum is compared with the running adler32 over every decompressed
				// chunk.
				if (_adler32 != srcAdler32) {
					throw new IOException("解凍結果のチェックサムが一致しません");
				}
				_srcPos += 6;
				endFlag = true;
				return STATE_END;
			}
			// A terminator whose checksum has not fully arrived yet is treated as needing more
			// input.
			return STATE_NOT;
		} else if (chunkedLen + _srcPos + 2 <= _srcLen) {
			// 解凍処理(解凍先バッファ長を設定).
			_wrk[0] = NBUFFER_LENGTH;
			// The chunk data starts 2 bytes past _srcPos; _wrk[0] carries the output capacity in
			// and the decompressed length out.
			int res = NativeIO.lzo1xDecompress(_srcAddr + (_srcPos + 2), chunkedLen, _addr, _wrk, _workMem);
			if (res != 0) {
				throw new IOException("解凍処理に失敗しました:" + res);
			} else if (_wrk[0] < 0 || _wrk[0] > NBUFFER_LENGTH) {
				throw new IOException("解凍処理に失敗しました:解凍後のデータ長が不正です(" + _wrk[0] + ")");
			}
			// _srcPos moves past the length field and the chunk so the next call finds the
			// following chunk length.
			_srcPos = _srcPos + 2 + chunkedLen;
			// adler32内容を設定.
			_adler32 = NativeIO.adler32(_adler32, _addr, _wrk[0]);
			// The new chunk replaces the output buffer contents, which is only reached once the
			// previous chunk has been fully read.
			_len = _wrk[0];
			_pos = 0;
			return STATE_SUCCESS;
		}
		return STATE_NOT;
	}

	/**
	 * Mark and reset not implemented.
	 * 
	 * @return boolean When returning true, this method could be used on
	 *         InputStream class.
	 */
	@Override
	public boolean markSupported() {
		// mark and reset are not supported.
		return false;
	}

	/**
	 * Closed check.
	 * 
	 * @return boolean When returning true, it is closed state.
	 */
	public boolean isClose() {
		// The work memory address is zero only after close.
		return _workMem == 0L;
	}

}
