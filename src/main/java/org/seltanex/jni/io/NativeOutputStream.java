/*
 * Writes a file sequentially through a native handle, collecting bytes in a 4096-byte natively
 * allocated buffer that goes to NativeIO.sWrite when it fills, on flush and on close. The
 * constructor opens the file, with truncation of an existing file when removeFlag is true, and
 * then allocates the buffer. close flushes, closes the handle and frees the buffer, and finalize
 * calls close. writeBuffer sends NativeBuffer contents around the buffer, but flushes first so the
 * bytes reach the file in the order they were written.
 */
package org.seltanex.jni.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 通常IOを使った出力ストリーム.
 */
public class NativeOutputStream extends OutputStream {

	// 使用GETFILEOPTSET
	private static final int IO_OPT = NativeIODefine.OPT_WRITE;

	// アクセスタイプ
	private static final int ACCESS_MODE = NativeIODefine.MODE_SEQ;

	// 一時格納用のバッファ長.
	private static final int TEMP_LEN = 4096;

	// 一時格納用のバッファ位置とアドレス情報.
	private long address = 0L;
	private int position = 0;

	// IOハンドル.
	private long handle = -1L;

	private NativeOutputStream() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param file
	 *            書き込み対象のファイル名を設定します.
	 */
	public NativeOutputStream(String file) throws Exception {
		// removeFlag defaults to true, so an existing file is opened with truncation.
		this(true, file);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param removeFlag
	 *            [true]の場合、既にファイルが存在する場合に削除する場合、
	 *            [false]の場合、既にファイルが存在する場合に新しく作成しない場合。
	 * @param file
	 *            書き込み対象のファイル名を設定します.
	 */
	public NativeOutputStream(boolean removeFlag, String file) throws Exception {
		if (file == null || (file = file.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		file = NativeIODefine.fullPath(file);
		// OPEN_TRUNCATE is used only for an existing readable file when removeFlag is true; a
		// missing file, or removeFlag false, uses OPEN_ALWAYS.
		if (removeFlag) {
			if (NativeIODefine.useFile(file)) {
				this.handle = NativeIO.open(ACCESS_MODE, NativeIODefine.OPEN_TRUNCATE, IO_OPT,
						NativeIODefine.nativeString(file));
			} else {
				this.handle = NativeIO.open(ACCESS_MODE, NativeIODefine.OPEN_ALWAYS, IO_OPT,
						NativeIODefine.nativeString(file));
			}
		} else {
			this.handle = NativeIO.open(ACCESS_MODE, NativeIODefine.OPEN_ALWAYS, IO_OPT,
					NativeIODefine.nativeString(file));
		}
		if (handle == -1L) {
			throw new IOException("指定ファイル[" + file + "]のオープンに失敗しました");
		}
		// Allocated only after a successful open, since a failed open has already thrown.
		address = DirectMemoryIO.malloc(TEMP_LEN);
	}

	@Override
	protected void finalize() throws Exception {
		try {
			close();
		} catch (Exception e) {
		}
	}

	@Override
	public void close() throws IOException {
		if (handle > -1L) {
			// Flush has to run while the handle is still open, or the buffered bytes would never
			// reach the file and flush would throw. A failed flush still closes the handle.
			try {
				flush();
			} finally {
				NativeIO.close(handle);
				handle = -1L;
				position = 0;
				if (address != 0L) {
					DirectMemoryIO.free(address);
					address = 0L;
				}
			}
		}
	}

	@Override
	public void flush() throws IOException {
		if (handle == -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		// An empty buffer makes flush a no-op; position is reset only after a complete write, so a
		// failed write leaves the bytes counted.
		if (position > 0) {
			// 全て書き込めない場合はエラー.
			if (NativeIO.sWrite(handle, address, position) != position) {
				throw new IOException("書込み処理に失敗しました");
			}
			position = 0;
		}
	}

	@Override
	public void write(int b) throws IOException {
		if (handle == -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		// A full buffer is flushed first, so position stays below TEMP_LEN before the byte is
		// stored.
		if (position >= TEMP_LEN) {
			flush();
		}
		DirectMemoryIO.put(address, position, (byte) b);
		position += 1;
	}

	@Override
	public void write(byte[] b) throws IOException {
		if (b == null) {
			throw new NullPointerException("バイナリが存在しません");
		}
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (handle == -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		if (b == null) {
			throw new NullPointerException("バイナリが存在しません");
		}
		// The (off + len) < 0 test catches int overflow when the sum wraps negative.
		if (off < 0 || off > b.length || len < 0 || (off + len) > b.length || (off + len) < 0) {
			throw new IndexOutOfBoundsException("指定範囲が不正です");
		}
		if (len == 0) {
			return;
		} else if (len > (TEMP_LEN - position)) {
			int xLen = TEMP_LEN - position;
			while (true) {
				DirectMemoryIO.putBinary(address, position, b, off, xLen);
				position += xLen;
				if (position == TEMP_LEN) {
					flush();
					off += xLen;
					if ((len -= xLen) < TEMP_LEN) {
						xLen = len;
					} else {
						xLen = TEMP_LEN;
					}
				} else {
					break;
				}
			}
			// xLen holds the bytes placed by the final pass, which is already the value of
			// position.
			position = xLen;
		} else {
			DirectMemoryIO.putBinary(address, position, b, off, len);
			position += len;
		}
	}

	/**
	 * データをNativeBufferから書き込み.
	 *
	 * @param buf
	 * @return
	 * @throws IOException
	 */
	public int writeBuffer(NativeBuffer buf) throws IOException {
		if (buf == null || buf.isClear()) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (handle == -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		// Bytes waiting in the internal buffer go out first, then buf straight to the handle.
		flush();
		// The result is the byte count that NativeIO.sWrite reports for buf.
		return NativeIO.sWrite(handle, buf.getAddress(), buf.getLength());
	}

	/**
	 * データをNativeBufferから書き込み.
	 *
	 * @param buf
	 * @param off
	 * @param len
	 * @throws IOException
	 */
	public int writeBuffer(NativeBuffer buf, int off, int len) throws IOException {
		if (buf == null || buf.isClear()) {
			throw new IllegalArgumentException("引数は不正です");
		}
		int bufLen;
		// A len of 0 or less means "the rest of buf from off", as in the input stream's
		// readBuffer.
		if ((bufLen = buf.getLength()) <= 0 || off < 0 || (len = (len <= 0) ? bufLen - off : len) <= 0
				|| len > bufLen - off) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (handle == -1L) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		flush();
		// off is applied by advancing the native address, since sWrite takes only an address and a
		// length.
		return NativeIO.sWrite(handle, buf.getAddress() + off, len);
	}

	/**
	 * ファイル長を取得.
	 *
	 * @return 長さを取得します.
	 * @throws Exception
	 */
	public long length() throws Exception {
		if (handle == -1L) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		// Bytes still in the internal buffer are not yet in the file, so they are not counted.
		return NativeIO.getLength(handle);
	}
}
