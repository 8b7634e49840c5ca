/*
 * Compresses written bytes with LZO1X into the chunked layout read by LzoInputStream. Bytes
 * collect in a 32767-byte native source buffer; flush compresses them into the native buffer at
 * _addr after two reserved bytes, stores the compressed length there, copies the chunk to the heap
 * array _tmp and writes it to the parent, preceded by the magic header before the first chunk.
 * finish flushes, emits a zero length plus the adler32 of all source bytes, and blocks further
 * writes; close calls finish, frees the native memory and closes the parent.
 */
package org.seltanex.jni.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Lzo outputStream.
 *
 */
public class LzoOutputStream extends OutputStream {
	// 一番先頭に追加するMAGICの情報(@LZOF).
	protected static final byte[] MAGIC =
		new byte[] { 64, 76, 90, 79, 70 };
	/**
	 * The reader shares these constants, so header length and work memory size match on both
	 * sides.
	 */
	protected static final int MAGIC_LENGTH = MAGIC.length;
	protected static final int WRK_BUFFER_LENGTH = 64 * 1024;

	/**
	 * The output buffer and _tmp hold a 2-byte length plus one compressed chunk, which must fit in
	 * the unsigned 16-bit length field.
	 */
	private static final int NBUFFER_LENGTH = 65535;
	/**
	 * At most 32767 source bytes are compressed into one chunk.
	 */
	private static final int SRC_BUFFER_LENGTH = 32767;

	private OutputStream parent = null;
	/**
	 * Once finishFlag is set, writes throw and flush writes nothing, so no data can follow the
	 * terminator.
	 */
	private boolean finishFlag = false;
	/**
	 * The header is written together with the first non-empty chunk, or by finish() when there is none.
	 */
	private boolean firstFlag = true;

	// 圧縮先バッファアドレス.
	// [出力されるデータの説明.]
	// 2 : 次の圧縮データ(LZO)の圧縮後の塊長 (0の場合、LZO圧縮処理は終了).
	// unknown : 圧縮データ.
	// 上記が複数データとして出力され、finish()時に0の塊長とadler32(4バイト)が出力されます.

	private long _addr = 0L;

	// ソース格納バッファアドレス.
	private long _srcAddr = 0L;
	// ソース格納位置を設定.
	private int _srcPos = 0;

	// 処理用バッファ.
	private byte[] _tmp = null;

	// LZOワークメモリ.
	private long _workMem = 0L;
	// LZO圧縮用ワークバッファ.
	private int[] _wrk = new int[1];

	// adler32チェックサム用.コード.
	private int _adler32 = 0;

	// コンストラクタ.
	@SuppressWarnings("unused")
	private LzoOutputStream() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param parent
	 *            対象のoutputStreamを設定します.
	 */
	public LzoOutputStream(final OutputStream parent) {
		// A null parent is rejected before any native memory is allocated.
		if (parent == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.parent = parent;
		_addr = DirectMemoryIO.malloc(NBUFFER_LENGTH);
		_srcAddr = DirectMemoryIO.malloc(SRC_BUFFER_LENGTH);
		_workMem = DirectMemoryIO.malloc(WRK_BUFFER_LENGTH);
		_tmp = new byte[NBUFFER_LENGTH];
	}

	/**
	 * Gc release.
	 *
	 */
	@Override
	protected void finalize() throws Exception {
		// Exceptions from close are swallowed so finalization never fails.
		try {
			close();
		} catch (Exception e) {
		}
	}

	/**
	 * 閉じる.
	 *
	 */
	@Override
	public void close() throws IOException {
		// A second close returns at once, so the native blocks are not freed twice.
		if (_workMem == 0L) {
			return;
		}
		// OutputStreamクローズ.
		// 出力に失敗した場合も、メモリ解放と親のクローズを行う.
		try {
			// finish runs while the buffers are still allocated, since it uses _addr and _tmp; the
			// finally block frees them and closes the parent even when finish throws.
			finish();
		} finally {
			DirectMemoryIO.free(_addr);
			_addr = 0L;
			DirectMemoryIO.free(_srcAddr);
			_srcAddr = 0L;
			DirectMemoryIO.free(_workMem);
			_workMem = 0L;
			_tmp = null;
			parent.close();
		}
	}

	/**
	 * 終了処理.
	 *
	 */
	public void finish() throws IOException {
		// finish処理.
		if (finishFlag == true) {
			// finish is done only once, so repeated calls write no second terminator.
			return;
		}
		// Pending source bytes become a last chunk before the terminator.
		flush();
		// データが無い場合も、LZOのFormat情報を設定.
		if (firstFlag == true) {
			// With no data written at all the output is still valid: the magic followed by the
			// 6-byte terminator.
			parent.write(MAGIC, 0, MAGIC_LENGTH);
			firstFlag = false;
		}
		// 終端情報(塊長0 + adler32)を出力.
		DirectMemoryIO.putShort(_addr, 0, (short) 0);
		// The checksum goes right after the 2-byte zero length, giving the 6 bytes that the reader
		// expects at the end.
		DirectMemoryIO.putInt(_addr + 2, 0, _adler32);

		// The native bytes are copied to the heap array because the parent stream writes from a
		// byte array.
		DirectMemoryIO.getBinary(_addr, 0, _tmp, 0, 2 + 4);
		parent.write(_tmp, 0, 2 + 4);
		// The parent is flushed so the terminator reaches it before finish returns.
		parent.flush();
		finishFlag = true;
	}

	/**
	 * out出力.
	 * 
	 * @exception IOException
	 *                IO例外.
	 */
	@Override
	public void flush() throws IOException {
		// A closed stream is reported as an error, while an empty buffer or a finished stream is
		// not.
		if (_workMem == 0L) {
			throw new IOException("既にクローズしています");
		} else if (_srcPos <= 0 || finishFlag == true) {
			// Returning here means no chunk is written for an empty buffer, and a zero length is
			// left to mean the end.
			return;
		}
		// 圧縮.
		final int res = NativeIO.lzo1xCompress(_srcAddr, _srcPos, _addr + 2, _wrk, _workMem);
		// A non-zero result from the native compressor aborts the flush before anything is
		// written.
		if (res != 0) {
			throw new IOException("LZO圧縮処理に失敗:" + res);
		}
		// adler32を作成.
		_adler32 = NativeIO.adler32(_adler32, _srcAddr, _srcPos);

		// 圧縮後サイズを設定.
		DirectMemoryIO.putShort(_addr, 0, (short) _wrk[0]);
		// The length is stored as a short; the reader masks it with 0xffff, so lengths up to 65535
		// round-trip.
		DirectMemoryIO.getBinary(_addr, 0, _tmp, 0, _wrk[0] + 2);
		// 未出力の場合は、LZOのFormat情報を設定.
		if (firstFlag == true) {
			// The magic is written only immediately before the first chunk.
			parent.write(MAGIC, 0, MAGIC_LENGTH);
			firstFlag = false;
		}
		// データ出力.
		parent.write(_tmp, 0, _wrk[0] + 2);

		// The source buffer is reset only after the chunk was fully handed to the parent.
		_srcPos = 0;
	}

	/**
	 * １バイト出力.
	 * 
	 * @param b
	 *            出力なバイナリを設定します.
	 * @exception IOException
	 *                IO例外.
	 */
	@Override
	public void write(final int b) throws IOException {
		if (_workMem == 0L) {
			throw new IOException("既にクローズしています");
		} else if (finishFlag == true) {
			throw new IOException("既に終了しています");
		}
		// [1]encode処理.
		if (_srcPos >= SRC_BUFFER_LENGTH) {
			// A full buffer is compressed before the new byte is stored, so the buffer never
			// exceeds 32767 bytes.
			flush();
		}
		// Only the low 8 bits of the int are stored.
		DirectMemoryIO.put(_srcAddr, _srcPos, (byte) b);
		_srcPos += 1;
	}

	/**
	 * バイナリ出力.
	 * 
	 * @param b
	 *            出力なバイナリを設定します.
	 * @exception IOException
	 *                IO例外.
	 */
	@Override
	public void write(final byte[] b) throws IOException {
		if (_workMem == 0L) {
			throw new IOException("既にクローズしています");
		} else if (finishFlag == true) {
			throw new IOException("既に終了しています");
		} else if (b == null) {
			throw new NullPointerException("バイナリが存在しません");
		}
		// The checks are repeated by the three-argument write.
		write(b, 0, b.length);
	}

	/**
	 * バイナリ出力.
	 * 
	 * @param b
	 *            出力なバイナリを設定します.
	 * @param off
	 *            出力先開始位置を設定します.
	 * @param len
	 *            出力バイナリ長さを設定します.
	 * @exception IOException
	 *                IO例外.
	 */
	@Override
	public void write(final byte[] b, int off, int len) throws IOException {
		if (_workMem == 0L) {
			throw new IOException("既にクローズしています");
		} else if (finishFlag == true) {
			throw new IOException("既に終了しています");
		} else if (b == null) {
			throw new NullPointerException("バイナリが存在しません");
		} else if (off < 0 || off > b.length ||
			len < 0 || off + len > b.length || off + len < 0) {
			// The off + len < 0 test catches integer overflow of the sum.
			throw new IndexOutOfBoundsException("指定範囲が不正です");
		}

		// A zero length writes nothing and does not flush.
		if (len == 0) {
			return;
		} else if (len > SRC_BUFFER_LENGTH - _srcPos) {
			// The first piece fills the remaining space; for example with _srcPos 30000 and len
			// 70000, 2767 bytes fill the buffer, two full 32767-byte pieces follow, each flushed,
			// and the last 1699 bytes stay buffered.
			int plen = SRC_BUFFER_LENGTH - _srcPos;
			while (true) {
				DirectMemoryIO.putBinary(_srcAddr, _srcPos, b, off, plen);
				_srcPos += plen;
				if (_srcPos == SRC_BUFFER_LENGTH) {
					// Each full buffer is flushed, which resets _srcPos to 0, before the next
					// piece is copied.
					flush();
					off += plen;
					len -= plen;
					if (len < SRC_BUFFER_LENGTH) {
						plen = len;
					} else {
						plen = SRC_BUFFER_LENGTH;
					}
				} else {
					// A piece that does not fill the buffer ends the loop and stays buffered.
					break;
				}
			}
			// plen is the size of the last piece, which after the last flush is exactly the number
			// of bytes now buffered.
			_srcPos = plen;
			return;
		}
		// When the data fits in the remaining space, it is appended without compressing.
		DirectMemoryIO.putBinary(_srcAddr, _srcPos, b, off, len);
		_srcPos += len;
	}

	/**
	 * Finish check.
	 * 
	 * @return boolean When 'true' is returned, it is finished.
	 */
	public boolean isFinish() {
		return finishFlag;
	}

	/**
	 * Closed check.
	 * 
	 * @return boolean When returning true, it is closed state.
	 */
	public boolean isClose() {
		return _workMem == 0L;
	}

}
