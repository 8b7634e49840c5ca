/*
 * Decompresses a stream in the SnappyOutputStream layout: a MAGIC header, then chunks, each made
 * of a 4-byte compressed length followed by that many Snappy-compressed bytes. Raw bytes from the
 * parent are read through _tmp and appended to the native read buffer at _srcAddr, and _decompress
 * decodes one complete chunk at a time into the native buffer at _destAddr. The read methods copy
 * decoded bytes from _destAddr and call _readSnappy again once _destPos reaches _destLen. Both
 * native buffers are allocated by the constructor and freed by close, and _srcAddr == 0 marks the
 * stream as closed.
 */
package org.seltanex.jni.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Snappy解凍処理.
 */
public class SnappyInputStream extends InputStream {

	// 解凍ファイルフォーマット(SnappyOutputStreamと同じ).
	protected static final byte[] MAGIC = SnappyOutputStream.MAGIC;
	protected static final int MAGIC_LENGTH = SnappyOutputStream.MAGIC_LENGTH;

	// 読み込みデータ長(SnappyOutputStreamの2倍).
	private static final int READ_BUFFER_LENGTH =
		SnappyOutputStream.DEST_BUFFER_LENGTH * 2;

	// 復号後のデータ長(SnappyOutputStreamと同じ).
	private static final int DEST_BUFFER_LENGTH =
		SnappyOutputStream.WRITE_BUFFER_LENGTH;

	/** 親のストリーム. **/
	private InputStream parent = null;

	/** 初回読み込みフラグ. **/
	private boolean _first = true;

	/** 終了フラグ. **/
	private boolean _end = false;

	/** 読み込み用アドレス. **/
	private long _srcAddr = 0L;

	/** Snappy復号アドレス. **/
	private long _destAddr = 0L;

	/** バックアップバイナリ. **/
	private byte[] _tmp = null;

	/** 復号後の長さ(ワーク用). **/
	private final int[] _destWkLen = new int[1];

	/** 復号先の長さ. **/
	private int _destLen = 0;

	/** 復号先の位置. **/
	private int _destPos = 0;

	/**
	 * コンストラクタ.
	 */
	private SnappyInputStream() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param parent
	 */
	public SnappyInputStream(final InputStream parent) {
		if (parent == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.parent = parent;
		// 読み込み用アドレスを確保.
		_srcAddr = DirectMemoryIO.malloc(READ_BUFFER_LENGTH);
		// 復号アドレスを確保.
		_destAddr = DirectMemoryIO.malloc(DEST_BUFFER_LENGTH);
		// 復号後のバイナリを確保.
		_tmp = new byte[DEST_BUFFER_LENGTH];
	}

	/**
	 * ファイナライズ.
	 */
	protected void finalize() throws Exception {
		try {
			close();
		} catch (Exception e) {
		}
	}

	/**
	 * クローズ.
	 */
	public void close() {
		// Closing twice does nothing because _srcAddr is zeroed here. A failure while closing the
		// parent is ignored, so the native memory is still freed.
		if (_srcAddr == 0L) {
			return;
		}
		try {
			parent.close();
		} catch (Exception e) {
		}
		DirectMemoryIO.free(_srcAddr);
		_srcAddr = 0;
		DirectMemoryIO.free(_destAddr);
		_destAddr = 0;
		_tmp = null;
		_first = true;
		parent = null;
	}

	/**
	 * 読み取り件数を取得.
	 *
	 * @exception IOException
	 *                IO例外.
	 */
	public int available() throws IOException {
		// Always 0; the amount already decoded is not reported.
		return 0;
	}

	/**
	 * １文字取得.
	 *
	 * @return int 次のデータが設定されます.
	 * @exception IOException
	 *                IO例外.
	 */
	public int read() throws IOException {
		if (_srcAddr == 0) {
			throw new IOException("既にクローズしています");
		} else if (_end) {
			return -1;
		} else if (_destLen <= _destPos) {
			_readSnappy();
			if (_destLen <= _destPos) {
				if (_end) {
					return -1;
				}
			}
		}
		// The byte is masked to the range 0 to 255, so a stored 0xFF is returned as 255 and is not
		// mistaken for the end-of-stream value -1.
		final int ret = DirectMemoryIO.get(_destAddr, _destPos) & 0x000000ff;
		_destPos++;
		return ret;
	}

	/**
	 * バイナリを取得.
	 *
	 * @param b
	 *            対象のバイナリを設定します.
	 * @return int 取得した件数を設定します.
	 * @exception IOException
	 *                IO例外.
	 */
	public int read(final byte[] b) throws IOException {
		if (b == null) {
			throw new NullPointerException("バイナリが存在しません");
		}
		return read(b, 0, b.length);
	}

	/**
	 * データ取得.
	 *
	 * @param b
	 *            対象のバイナリを設定します.
	 * @param off
	 *            設定するオフセット位置を設定します.
	 * @param len
	 *            取得するレングス値を設定します.
	 * @return int 実際に取得した数が設定されます.
	 * @exception IOException
	 *                IO例外.
	 */
	public int read(final byte[] b, int off, int len) throws IOException {
		if (_srcAddr == 0) {
			throw new IOException("既にクローズしています");
		} else if (_end) {
			return -1;
		} else if (b == null) {
			throw new NullPointerException("バイナリが存在しません");
		} else if (off < 0 || len < 0 || (len + off) > b.length) {
			throw new IndexOutOfBoundsException("指定範囲が不正です");
		}
		// Each pass copies p = min(decoded bytes left, len). For example, with 10 decoded bytes
		// left and len 25, the first pass copies 10 and the next pass refills. At the end, the
		// count copied so far is returned, or -1 if nothing was copied. When len is 0 the loop is
		// skipped and 0 is returned.
		int p, cnt = 0;
		while (len > 0) {
			if (_destLen <= _destPos) {
				_readSnappy();
				if (_destLen <= _destPos) {
					if (_end) {
						if (cnt == 0) {
							return -1;
						}
						return cnt;
					} else if (len > _destLen) {
						p = _destLen;
					} else {
						p = len;
					}
				} else {
					p = _destLen - _destPos;
					if (len < p) {
						p = len;
					}
				}
			} else {
				p = _destLen - _destPos;
				if (len < p) {
					p = len;
				}
			}
			DirectMemoryIO.getBinary(_destAddr, _destPos, b, off, p);
			_destPos += p;
			off += p;
			len -= p;
			cnt += p;
		}
		return cnt;
	}

	/**
	 * マーク処理がサポートされているかチェック.
	 *
	 * @return boolean [true]の場合、サポートされています.
	 */
	public boolean markSupported() {
		return false;
	}

	/**
	 * クローズ状態をチェック.
	 *
	 * @return boolean [true]の場合、クローズしています.
	 */
	public boolean isClose() {
		if (_srcAddr == 0) {
			return true;
		}
		return false;
	}

	// 読み込み位置.
	private int _readPos = 0;
	// 読み込まれた位置.
	private int _readLen = 0;

	// 復号実施.
	private static final int STATE_NOT = -1;
	private static final int STATE_SUCCESS = 0;

	/**
	 * １つの固まり分のデータを解凍.
	 *
	 * @throws IOException
	 *             I/O例外.
	 */
	private void _readSnappy() throws IOException {
		// 既に終了している場合.
		if (_end) {
			return;
		}
		// 余っているデータが存在する場合は、それを解凍.
		else if (_readLen > _readPos && _decompress() != STATE_NOT) {
			return;
		}
		int len;
		do {
			// 読み込み処理.
			if ((len = parent.read(_tmp, 0, _tmp.length)) <= -1) {
				_decompress();
				_end = true;
				return;
			}
			// SnappyOutputStreamが吐き出す塊のデータ長は最大で、約1.2mbytes.
			// 塊長がREAD_BUFFER_LENGTHを超えた場合は、例外を発行します.
			if (_readLen + len > READ_BUFFER_LENGTH) {
				// 復号がまだの塊を先頭に移動.
				_readLen -= _readPos;
				// With WRITE_BUFFER_LENGTH 1048576, READ_BUFFER_LENGTH is 2446748. For example,
				// with _readLen 2000000, _readPos 1900000 and len 1048576, the total would
				// overflow. The 100000 undecoded bytes move to the start, and 1148576 bytes then
				// fit.
				DirectMemoryIO.compact(_srcAddr, _readPos, READ_BUFFER_LENGTH,
						_readLen);
				_readPos = 0;
				// 移動後でも超えた場合は、例外を発行.
				if (_readLen + len > READ_BUFFER_LENGTH) {
					throw new IOException(
							"Snappy解凍処理に失敗:塊長が" + READ_BUFFER_LENGTH +
							"byteを越している可能性がある:" + (_readLen + len) + "byte");
				}
			}
			// 読み込んだ内容を貼り付け.
			DirectMemoryIO.putBinary(_srcAddr, _readLen, _tmp, 0, len);
			_readLen += len;
		} while (_decompress() == STATE_NOT);
	}

	/**
	 * 解凍処理.
	 *
	 * @throws IOException
	 */
	private int _decompress() throws IOException {
		int res, chunkedLen;
		if (_first) {
			// The header check needs at least MAGIC_LENGTH buffered bytes; the chunks begin after
			// it.
			if (_readLen < MAGIC_LENGTH) {
				return STATE_NOT;
			}
			// フォーマットチェック.
			for (int i = 0; i < MAGIC_LENGTH; i++) {
				if (DirectMemoryIO.get(_srcAddr, i) != MAGIC[i]) {
					throw new IOException("Snappy圧縮形式ではありません");
				}
			}
			_readPos += MAGIC_LENGTH;
			_first = false;
		}
		// 塊のデータ長が揃っていない場合.
		if (_readLen - _readPos < 4) {
			return STATE_NOT;
		}
		// 塊のデータ長を取得.
		chunkedLen = DirectMemoryIO.getInt(_srcAddr, _readPos);
		// A chunk plus its prefix must fit in the read buffer, or it could never be buffered
		// completely.
		if (chunkedLen < 0 || chunkedLen > READ_BUFFER_LENGTH - 4) {
			throw new IOException("Snappy解凍処理に失敗:塊長が不正です");
		}
		// 塊を取得.
		if ((chunkedLen + _readPos + 4) <= _readLen) {
			final long outLen = _uncompressedLength(_readPos + 4, chunkedLen);
			// The decoded size is checked against DEST_BUFFER_LENGTH (1048576) before decoding, so
			// the output fits the native buffer at _destAddr.
			if (outLen < 0L || outLen > DEST_BUFFER_LENGTH) {
				throw new IOException("Snappy解凍処理に失敗:解凍後の長さが不正です");
			}
			res = NativeIO.snappyDecompress(_srcAddr + (_readPos + 4),
					chunkedLen, _destAddr, _destWkLen);
			if (res != 0) {
				throw new IOException("Snappy解凍処理に失敗しました");
			}
			// 解凍後を確保.
			_readPos = _readPos + 4 + chunkedLen;
			// データ長と位置を取得.
			_destLen = _destWkLen[0];
			_destPos = 0;
			return STATE_SUCCESS;
		}
		// 塊が途中までの場合.
		return STATE_NOT;
	}

	/**
	 * 塊の先頭(varint)から解凍後のデータ長を取得.
	 *
	 * @param off 塊の開始位置.
	 * @param len 塊の長さ.
	 * @return long 解凍後のデータ長(不正な場合は-1).
	 */
	private long _uncompressedLength(final int off, final int len) {
		// Each byte contributes its low 7 bits, and a set high bit means another byte follows, up
		// to 5 bytes (shift 0 to 28). For example, the bytes 0x80 0x80 0x40 give 64 << 14 =
		// 1048576. The result is -1 if the chunk ends, or 5 bytes pass, with the high bit still
		// set.
		long result = 0L;
		for (int i = 0, shift = 0; i < len && shift <= 28; i++, shift += 7) {
			final int b = DirectMemoryIO.get(_srcAddr, off + i) & 0x000000ff;
			result |= ((long) (b & 0x7f)) << shift;
			if ((b & 0x80) == 0) {
				return result;
			}
		}
		return -1L;
	}

}
