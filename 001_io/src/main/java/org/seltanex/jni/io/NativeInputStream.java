package org.seltanex.jni.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * [JNI]ネイティブインプットストリーム.
 *
 */
public class NativeInputStream extends InputStream {
	/** アクセスモード[シーケンシャル]. **/
	private static final int ACCESS_MODE = NativeIODefine.MODE_SEQ;

	/** open時のオプション[正常オープン]. **/
	private static final int IO_OPT = NativeIODefine.OPEN_ALWAYS;

	/** バッファ長. **/
	private static final int TEMP_LEN = 4096;

	// アドレス.
	private long address = 0L;
	// アドレス内の位置.
	private int position = 0;
	// 取得済み情報サイズ.
	private int length = 0;

	// 開かれた状態のハンドル.
	private long handle = -1L;
	// ファイルサイズ.
	private long fileSize = 0L;

	// オープンして、すべて位置.
	private long allPos = 0L;

	/**
	 * コンストラクタ.
	 */
	private NativeInputStream() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param name
	 *            対象のファイル名を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public NativeInputStream(String name) throws Exception {
		// The name is trimmed before it is validated and resolved.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (NativeIODefine.useFile(name) == false) {
			throw new NotFileException("指定ファイル[" + name + "]は存在しません");
		}
		name = NativeIODefine.fullPath(name);
		// The file is opened read-only in sequential mode, and -1 means the open failed.
		handle = NativeIO.open(ACCESS_MODE, IO_OPT,
				NativeIODefine.OPT_READ, NativeIODefine.nativeString(name));
		if (handle == -1L) {
			throw new IOException("指定ファイル[" + name + "]のオープンに失敗しました");
		}
		fileSize = NativeIO.getLength(handle);
		// This is a 4096-byte native staging buffer that read() and read(byte[],int,int) fill
		// through sRead. close() frees it.
		address = DirectMemoryIO.malloc(TEMP_LEN);
	}

	// ガーベージコレクト.
	@Override
	protected void finalize() throws Exception {
		// If the caller never closes the stream, the native handle and buffer are released here.
		// Any error is swallowed.
		try {
			close();
		} catch (Exception e) {
		}
	}

	/**
	 * クローズ.
	 */
	@Override
	public void close() {
		if (handle > -1L) {
			// ハンドルを破棄.
			NativeIO.close(handle);
			// オープンしていないことを格納.
			handle = -1L;
			// 各種情報を破棄.
			position = 0;
			// After close, handle is -1, so every read method throws before these fields are used
			// again.
			length = -1;
			fileSize = -1L;
			allPos = -1L;
			// バッファを破棄.
			if (address != 0) {
				DirectMemoryIO.free(address);
				address = 0L;
			}
		}
	}

	/**
	 * 読み込み可能なサイズを取得.
	 *
	 * @return int 読み込み可能なデータサイズが返されます.
	 * @exception IOException
	 *                ストリームは、close状態の場合に発生します.
	 */
	@Override
	public int available() throws IOException {
		// The mask keeps the result within 31 bits. For example, 0xC0000000 bytes remaining gives
		// 0x40000000.
		if (handle <= -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		// 読み込みファイルサイズ - 全体のオープンポジション.
		return (int) ((fileSize - allPos) & 0x7fffffff);
	}

	/**
	 * １データ分読み込み.
	 *
	 * @return int 読み込んだデータ(0?255)が返されます. [-1]の場合、最終値を表します.
	 * @exception IOException
	 *                ストリームは、close状態の場合に発生します.
	 */
	@Override
	public int read() throws IOException {
		if (handle <= -1L) {
			throw new IOException("ファイルは既にクローズしています");
		} else if (length <= -1) {
			return -1;
		} else if (position >= length) {
			// When the buffer has been consumed, up to 4096 more bytes are fetched and position
			// restarts at 0.
			length = NativeIO.sRead(handle, address, TEMP_LEN);
			position = 0;
			if (length <= 0) {
				length = -1;
				return -1;
			}
		}
		// The mask turns the signed byte into 0..255, as InputStream requires.
		int ret = ((int) DirectMemoryIO.get(address, position)) & 0x000000ff;
		position++;
		allPos++;
		return ret;
	}

	/**
	 * バッファ長分読み込み.
	 *
	 * @param buffer
	 *            対象のbyteバイナリを設定します.
	 * @return int 読み込んだデータ長が返されます. [-1]の場合、最終値を表します.
	 * @exception IOException
	 *                ストリームは、close状態の場合に発生します.
	 */
	@Override
	public int read(final byte[] buffer) throws IOException {
		if (buffer == null) {
			throw new NullPointerException("バイナリが存在しません");
		}
		return read(buffer, 0, buffer.length);
	}

	/**
	 * 指定バッファ長分読み込み.
	 *
	 * @param buffer
	 *            対象のbyteバイナリを設定します.
	 * @param off
	 *            処理始まりのbyteバイナリの位置を設定します.
	 * @param len
	 *            処理対象のbyteバイナリの終わりの位置を設定します.
	 * @return int 読み込んだデータ長が返されます. [-1]の場合、最終値を表します.
	 * @exception IOException
	 *                ストリームは、close状態の場合に発生します.
	 */
	@Override
	public int read(final byte[] buffer, int off, int len) throws IOException {
		if (handle <= -1L) {
			throw new IOException("ファイルは既にクローズしています");
		} else if (length <= -1) {
			return -1;
		} else if (buffer == null) {
			throw new NullPointerException("バイナリが存在しません");
		} else if (!(off >= 0 && len >= 0 && len + off <= buffer.length)) {
			throw new IndexOutOfBoundsException("指定範囲が不正です");
		}

		// バッファからコピー処理.
		int cnt = 0;
		int plen;
		while (len > 0) {
			// データをコピーするので無い場合.
			if (position >= length) {
				// 次のデータを取得.
				position = 0;
				// A result of 0 or less ends the stream and returns the bytes copied so far, or -1
				// when none were.
				if ((length = NativeIO.sRead(handle, address,
						TEMP_LEN)) <= 0) {
					length = -1;
					return (cnt > 0) ? cnt : -1;
				}
				// 読み込んだ読み込みlenを取得.
				plen = len > length ? length : len;
			} else {
				// 転送可能なデータ長.
				plen = length - position;
				if (len < plen) {
					plen = len;
				}
			}
			// データをコピー.
			DirectMemoryIO.getBinary(address, position, buffer, off, plen);
			// 読み込みポジションを移動.
			position += plen;
			// バッファ位置を移動.
			off += plen;
			// 読み込み停止サイズを移動.
			len -= plen;
			// 実際に読み込んだサイズを移動.
			cnt += plen;
			// 全体の読み込み位置を移動.
			allPos += plen;
		}
		return cnt;
	}

	/**
	 * バッファ長分読み込み.
	 *
	 * @param buf
	 *            対象のNativeBufferを設定します.
	 * @return int 読み込んだデータ長が返されます. [-1]の場合、最終値を表します.
	 * @exception IOException
	 *                ストリームは、close状態の場合に発生します.
	 */
	public int readBuffer(final NativeBuffer buf) throws IOException {
		// This reads from allPos straight into buf's native memory, so bytes already staged come
		// first, and the staging buffer is emptied.
		if (buf == null || buf.isClear() == true) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (handle <= -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		final int ret = NativeIO.read(handle, allPos, buf.getAddress(), 0, buf.getLength());
		position = 0;
		length = 0;
		allPos += (ret <= 0) ? 0 : ret;
		return ret;
	}

	/**
	 * バッファ長分読み込み.
	 *
	 * @param buf
	 *            対象のNativeBufferを設定します.
	 * @param off
	 *            処理開始のバッファ位置を設定します.
	 * @param len
	 *            処理対象のバッファサイズを設定します. [0]の場合は、最後のサイズ.
	 * @return int 読み込んだデータ長が返されます. [-1]の場合、最終値を表します.
	 * @exception IOException
	 *                ストリームは、close状態の場合に発生します.
	 */
	public int readBuffer(final NativeBuffer buf, int off, int len)
			throws IOException {
		int bufLen;
		// A len of 0 or less means "the rest of buf from off". For example, with bufLen 100, off
		// 30 and len 0, it reads 70 bytes at address+30. The long cast keeps len+off from
		// overflowing.
		if (buf == null || buf.isClear() == true || (bufLen = buf.getLength()) <= 0
				|| off < 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// 有効な場合.
		len = len <= 0 ? bufLen - off : len;
		// 書き込み範囲がバッファ長を超えないこと.
		if (len <= 0 || (long) len + off > bufLen) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (handle == -1L) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		final int ret = NativeIO.read(handle, allPos, buf.getAddress(), off, len);
		position = 0;
		length = 0;
		allPos += (ret <= 0) ? 0 : ret;
		return ret;
	}

	/**
	 * マーク使用時.
	 *
	 * @return boolean
	 */
	@Override
	public boolean markSupported() {
		return false;
	}

	/**
	 * length情報を取得.
	 *
	 * @return long ファイル長が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public long length() throws Exception {
		if (handle == -1L) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		// This asks the native side each time rather than using fileSize.
		return NativeIO.getLength(handle);
	}
}
