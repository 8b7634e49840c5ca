/*
 * Reads a file sequentially through a native handle, staging up to 4096 bytes at a time in
 * natively allocated memory so that single-byte and array reads need not call native code per
 * byte. The constructor checks the file, opens it, records its size and allocates the buffer, and
 * close releases both, also when finalize runs. The buffer state is position (next byte), length
 * (bytes held, or -1 once the end is reached or the stream is closed) and allPos (absolute offset
 * in the file), and read, skip and readBuffer must keep all three in step.
 */
package org.seltanex.jni.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * 通常IOによる入力ストリーム.
 */
public class NativeInputStream extends InputStream {

	// 使用GETFILEOPTSET
	private static final int IO_OPT = NativeIODefine.OPT_READ;

	// アクセスタイプ
	private static final int ACCESS_MODE = NativeIODefine.MODE_SEQ;

	// 一時バッファの長さ.
	private static final int TEMP_LEN = 4096;

	// 一時バッファのアドレス情報.
	private long address = 0L;
	/**
	 * position indexes the native buffer and length counts its valid bytes; both start at 0, so
	 * the first read finds the buffer used up and refills it.
	 */
	private int position = 0;
	private int length = 0;

	// IOハンドル.
	private long handle = -1L;

	// ファイルサイズ.
	private long fileSize = 0L;

	// 現在の位置情報.
	private long allPos = 0L;

	private NativeInputStream() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param name
	 *            読み込み対象のファイル名を設定します.
	 * @exception Exception
	 */
	public NativeInputStream(String name) throws Exception {
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (!NativeIODefine.useFile(name)) {
			throw new NotFileException("指定ファイル[" + name + "]は存在しません");
		}
		// The canonical path is what native open receives and what the error message shows.
		name = NativeIODefine.fullPath(name);

		// オープン.
		handle = NativeIO.open(ACCESS_MODE, NativeIODefine.OPEN_ALWAYS, IO_OPT, NativeIODefine.nativeString(name));
		if (handle == -1L) {
			throw new IOException("指定ファイル[" + name + "]のオープンに失敗しました");
		}
		fileSize = NativeIO.getLength(handle);

		// アドレスを生成.
		address = DirectMemoryIO.malloc(TEMP_LEN);
	}

	@Override
	protected void finalize() throws Exception {
		close();
	}

	@Override
	public void close() {
		// The handle check makes close idempotent: a second call does nothing and nothing is freed
		// twice.
		if (handle > -1L) {
			NativeIO.close(handle);
			handle = -1L;
			position = 0;
			length = -1;
			fileSize = -1L;
			allPos = -1L;
			if (address != 0L) {
				DirectMemoryIO.free(address);
				address = 0L;
			}
		}
	}

	@Override
	public long skip(long off) throws IOException {
		if (handle <= -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		final long oldPos = allPos;
		long pos = oldPos + off;
		// Clamped to the file range; with allPos 100 and fileSize 150, off 80 gives pos 150 and
		// returns 50, and off -200 gives pos 0 and returns -100.
		if (pos > fileSize) {
			pos = fileSize;
		} else if (pos <= -1L) {
			pos = 0L;
		}

		allPos = pos;
		position = 0;
		if (pos != fileSize) {
			// Refills the buffer from the new absolute offset; a result of 0 or less becomes -1,
			// so the next read reports end of file.
			if ((length = NativeIO.read(handle, pos, address, 0, TEMP_LEN)) <= 0) {
				length = -1;
			}
		} else {
			length = -1;
		}
		return pos - oldPos;
	}

	@Override
	public int available() throws IOException {
		if (handle == -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		// The long difference is cast to int and the sign bit is masked off, so the result is
		// never negative.
		return (int) (fileSize - allPos) & 0x7fffffff;
	}

	@Override
	public int read() throws IOException {
		if (handle == -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		// The -1 sentinel set at end of file stops further native reads.
		if (length <= -1) {
			return -1;
		}
		// Buffer used up: the next chunk comes from sRead and reading restarts at index 0.
		if (position >= length) {
			length = NativeIO.sRead(handle, address, TEMP_LEN);
			position = 0;
			if (length <= 0) {
				length = -1;
				return -1;
			}
		}
		// Masking turns the signed byte into 0..255, leaving -1 free to mean end of file.
		final int ret = DirectMemoryIO.get(address, position) & 0xff;
		position++;
		allPos++;
		return ret;
	}

	@Override
	public int read(byte[] b) throws IOException {
		if (b == null) {
			throw new NullPointerException("バイナリが存在しません");
		}
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (handle == -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		if (length <= -1) {
			return -1;
		}
		if (b == null) {
			throw new NullPointerException("バイナリが存在しません");
		}
		if (off < 0 || len < 0 || len + off > b.length) {
			throw new IndexOutOfBoundsException("指定範囲が不正です");
		}
		int xLen;
		int oLen = 0;
		// Copies in chunks, refilling the buffer whenever it runs dry, until len bytes are copied
		// or the file ends. At end of file the short count is returned, or -1 when it is 0.
		while (len > 0) {
			if (position >= length) {
				position = 0;
				if ((length = NativeIO.sRead(handle, address, TEMP_LEN)) <= 0) {
					length = -1;
					return (oLen > 0) ? oLen : -1;
				}
				// After a refill, at most what the new chunk holds is copied.
				xLen = (len > length) ? length : len;
			} else {
				// Otherwise copy what is left, capped by len; with length 4096, position 4000 and
				// len 500, 96 bytes are copied and the next pass refills.
				xLen = length - position;
				xLen = (len < xLen) ? len : xLen;
			}
			DirectMemoryIO.getBinary(address, position, b, off, xLen);
			position += xLen;
			allPos += xLen;
			off += xLen;
			len -= xLen;
			oLen += xLen;
		}
		return oLen;
	}

	/**
	 * データをNativeBufferに読み込み.
	 *
	 * @param buf
	 * @return
	 * @throws IOException
	 */
	public int readBuffer(NativeBuffer buf) throws IOException {
		if (buf == null || buf.isClear()) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (handle == -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		// Reads from the stream position allPos straight into buf, so bytes still in the internal
		// buffer come first, and empties that buffer. A result of 0 or less becomes -1.
		final int ret = NativeIO.read(handle, allPos, buf.getAddress(), 0, buf.getLength());
		position = 0;
		length = 0;
		allPos += (ret <= 0) ? 0 : ret;
		return ret <= 0 ? -1 : ret;
	}

	/**
	 * データをNativeBufferに読み込み.
	 *
	 * @param buf
	 * @param off
	 * @param len
	 * @return
	 * @throws IOException
	 */
	public int readBuffer(NativeBuffer buf, int off, int len) throws IOException {
		if (buf == null || buf.isClear()) {
			throw new IllegalArgumentException("引数は不正です");
		}
		int bufLen;
		// A len of 0 or less means "the rest of buf from off": bufLen 100 and off 30 give len 70,
		// while len 80 is rejected because it exceeds 70.
		if ((bufLen = buf.getLength()) <= 0 || off < 0 || (len = (len <= 0) ? bufLen - off : len) <= 0
				|| len > bufLen - off) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (handle == -1L) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		final int ret = NativeIO.read(handle, allPos, buf.getAddress(), off, len);
		position = 0;
		length = 0;
		allPos += (ret <= 0) ? 0 : ret;
		return ret <= 0 ? -1 : ret;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	/**
	 * ファイル長を取得.
	 *
	 * @return
	 * @throws Exception
	 */
	public long length() throws Exception {
		// Asks the native handle each time, not the fileSize recorded when the stream was opened.
		if (handle == -1L) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		return NativeIO.getLength(handle);
	}

}
