package org.seltanex.jni.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Snappy圧縮処理.
 */
public class SnappyOutputStream extends OutputStream {

	// 圧縮ファイルフォーマット(SnappyInputStreamと同じ).
	protected static final byte[] MAGIC = new byte[]{
		'@','G','S','N','P'
	};
	/**
	 * This header is written once before the first chunk, and SnappyInputStream checks the same
	 * bytes.
	 */
	protected static final int MAGIC_LENGTH = MAGIC.length;

	// 書き込みの処理量
	protected static final int WRITE_BUFFER_LENGTH = 1024 * 1024;

	// 圧縮後のデータ長(SnappyInputStreamと同じ).
	// 先頭のデータ長(4バイト)付の圧縮後のデータ長を算出.
	protected static final int DEST_BUFFER_LENGTH =
		Snappy.calcMaxCompressLength(WRITE_BUFFER_LENGTH) + 4;

	/** 親のストリーム. **/
	private OutputStream parent = null;

	/** 書き込みフラグ. **/
	private boolean _first = true;

	/** 書き込みアドレス. **/
	private long _srcAddr = 0L;

	/** 書き込み位置. **/
	private int _srcPos = 0;

	/** Snappy圧縮用のデータアドレス. **/
	private long _destAddr = 0L;

	/** バックアップバイナリ. **/
	private byte[] _tmp = null;

	/** 圧縮後の長さ. **/
	private final int[] _destLen = new int[1];

	/**
	 * コンストラクタ.
	 */
	private SnappyOutputStream() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param parent
	 *            親のStreamを設定します.
	 */
	public SnappyOutputStream(final OutputStream parent) {
		if (parent == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Allocates 1,048,576 bytes for input and 1,223,374 bytes for one compressed chunk with
		// its 4-byte prefix.
		this.parent = parent;
		// 書き込み用のアドレスを確保.
		_srcAddr = DirectMemoryIO.malloc(WRITE_BUFFER_LENGTH);
		// 圧縮後の最大アドレスを確保.
		_destAddr = DirectMemoryIO.malloc(DEST_BUFFER_LENGTH);
		// 圧縮後のバイナリを確保.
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
	public void close() throws IOException {
		// Idempotent. Buffered data is flushed before the native memory is freed and parent is
		// closed; a failed flush still frees the memory and closes parent.
		if (_srcAddr == 0L) {
			return;
		}
		// データを書き込む.
		try {
			flush();
		} finally {
			DirectMemoryIO.free(_srcAddr);
			_srcAddr = 0;
			DirectMemoryIO.free(_destAddr);
			_destAddr = 0;
			_tmp = null;
			_first = true;
			parent.close();
		}
	}

	/**
	 * バッファ中のデータ書き込み.
	 *
	 * @exception IOException
	 *                IO例外.
	 */
	public void flush() throws IOException {
		// Unlike close, flush on a closed stream throws. With nothing buffered it writes nothing,
		// not even the header.
		if (_srcAddr == 0L) {
			throw new IOException("既にクローズしています");
		} else if (_srcPos <= 0) {
			return;
		}
		// 圧縮処理.
		// 圧縮先は、DEST_BUFFER_LENGTHなので、一度で、圧縮可能.
		NativeIO.snappyCompress(_srcAddr, _srcPos, _destAddr + 4, _destLen);
		// 圧縮後のデータ長を取得.
		final int destLen = _destLen[0];
		// 塊の先頭に圧縮後のデータ長をセット.
		DirectMemoryIO.putInt(_destAddr, 0, destLen);
		// Compressing at _destAddr + 4 leaves room for the length prefix, so prefix and data are
		// copied out in one piece.
		DirectMemoryIO.getBinary(_destAddr, 0, _tmp, 0, destLen + 4);
		// The header goes out only before the first chunk, so an empty stream produces no bytes.
		if (_first) {
			parent.write(MAGIC, 0, MAGIC_LENGTH);
			_first = false;
		}
		parent.write(_tmp, 0, destLen + 4);
		parent.flush();
		_srcPos = 0;
	}

	/**
	 * 1文字セット.
	 *
	 * @param b
	 *            対象の文字を設定します.
	 * @exception IOException
	 *                IO例外.
	 */
	public void write(int b) throws IOException {
		if (_srcAddr == 0L) {
			throw new IOException("既にクローズしています");
		} else if (_srcPos >= WRITE_BUFFER_LENGTH) {
			flush();
		}
		DirectMemoryIO.put(_srcAddr, _srcPos, (byte) b);
		_srcPos++;
	}

	/**
	 * バイナリを設定.
	 *
	 * @param b
	 *            設定対象のバイナリを設定します.
	 * @exception IOException
	 *                IO例外.
	 */
	public void write(byte[] b) throws IOException {
		if (b == null) {
			throw new NullPointerException("バイナリが存在しません");
		}
		write(b, 0, b.length);
	}

	/**
	 * データセット.
	 *
	 * @param b
	 *            設定対象のバイナリを設定します.
	 * @param off
	 *            設定元のオフセット値を設定します.
	 * @param len
	 *            設定元のレングス値を設定します.
	 * @exception IOException
	 *                IO例外.
	 */
	public void write(final byte[] b, int off, int len) throws IOException {
		if (_srcAddr == 0L) {
			throw new IOException("既にクローズしています");
		} else if (b == null) {
			throw new NullPointerException("バイナリが存在しません");
		} else if (off < 0 || off > b.length || len < 0 ||
			(off + len) > b.length || (off + len) < 0) {
			// The (off + len) < 0 test catches int overflow of the sum.
			throw new IndexOutOfBoundsException("指定範囲が不正です");
		} else if (len == 0) {
			return;
		}
		// 現在ストックされている格納場所の残りデータ長.
		int p = WRITE_BUFFER_LENGTH - _srcPos;
		// Fills the buffer, flushes, then continues in pieces of at most 1,048,576. With _srcPos
		// 1,000,000 and len 100,000: 48,576 bytes fill the buffer and flush, then 51,424 remain
		// buffered.
		if (len > p) {
			while (true) {
				// 指定データ位置分を移動.
				DirectMemoryIO.putBinary(_srcAddr, _srcPos, b, off, p);
				_srcPos += p;
				// off => 書き込み開始位置を移動.
				// len => 残りの長さを減らす.
				// p => 次に書き込む長さ.
				if (_srcPos == WRITE_BUFFER_LENGTH) {
					flush();
				} else {
					break;
				}
				off += p;
				len -= p;
				p = (len < WRITE_BUFFER_LENGTH) ? len : WRITE_BUFFER_LENGTH;
			}
			// After the loop's last pass the buffer started empty, so p is exactly the number of
			// bytes now held.
			_srcPos = p;
		} else {
			// 指定データ位置分を移動.
			DirectMemoryIO.putBinary(_srcAddr, _srcPos, b, off, len);
			_srcPos += len;
		}
	}

	/**
	 * クローズ状態をチェック.
	 *
	 * @return boolean [true]の場合、クローズしています.
	 */
	public boolean isClose() {
		if (_srcAddr == 0L) {
			return true;
		}
		return false;
	}

}
