/*
 * Reads a file through a read-only memory mapping of the whole file. The constructor opens the
 * file through NativeIO, records its size, rejects files of Integer.MAX_VALUE bytes or more and
 * maps the file with createMmap. read() then returns bytes straight from the mapped address at
 * position, and getAddress and getLength let callers use the mapping directly. close unmaps before
 * closing the handle, and the read and query methods throw once handle is -1.
 */
package org.seltanex.jni.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * ネイティブMmapInputStream.
 *
 */
public class NativeMmapInputStream extends InputStream {

	/** アクセスモード[シーケンシャル]. **/
	private static final int ACCESS_MODE = NativeIODefine.MODE_SEQ;

	/** open時のオプション[正常オープン]. **/
	private static final int IO_OPT = NativeIODefine.OPEN_ALWAYS;

	// アドレス.
	private long address = 0L;

	// mmapハンドル.
	private long mmapHandle = -1L;

	// mmap番地サイズ.
	private int mmapLength = 0;

	// アドレス内の位置.
	private int position = 0;

	// 開かれた状態のハンドル.
	private long handle = -1L;

	// ファイルサイズ.
	private long fileSize = 0L;

	/**
	 * コンストラクタ.
	 */
	private NativeMmapInputStream() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param name
	 *            対象のファイル名を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public NativeMmapInputStream(String name) throws Exception {
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (NativeIODefine.useFile(name) == false) {
			throw new NotFileException("指定ファイル[" + name + "]は存在しません");
		}
		name = NativeIODefine.fullPath(name);
		handle = NativeIO.open(ACCESS_MODE, IO_OPT,
				NativeIODefine.OPT_READ, NativeIODefine.nativeString(name));
		if (handle == -1L) {
			throw new IOException("指定ファイル[" + name + "]のオープンに失敗しました");
		}
		fileSize = NativeIO.getLength(handle);
		// position and the mapping length are ints, so sizes from Integer.MAX_VALUE up are
		// refused; close() here only releases the handle, since nothing is mapped yet.
		if (fileSize >= Integer.MAX_VALUE) {
			close();
			throw new IOException(
					"ファイルサイズが大きすぎるので、mmapできません");
		}

		// 作業領域のサイズを構築.
		createMmap();
	}

	// ガーベージコレクト.
	@Override
	protected void finalize() throws Exception {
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
		// Acts only while open, so a repeated close, or the finalize call after close, does
		// nothing.
		if (handle > -1L) {
			// mmapを開放.
			clearMmap();
			// ハンドルを破棄.
			NativeIO.close(handle);
			// オープンしていないことを格納.
			handle = -1L;
			// 各種情報を破棄.
			position = 0;
			fileSize = -1L;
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
		// Remaining bytes are fileSize minus position; e.g. a 100-byte file after 40 reads reports
		// 60.
		if (handle <= -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		// 読み込みファイルサイズ - 全体のオープンポジション.
		return (int) ((fileSize - position) & 0x7fffffff);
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
		// アドレスが存在しない場合.
		if (handle <= -1L) {
			throw new IOException("ファイルは既にクローズしています");
		} else if (fileSize <= position) {
			// Reads stop at fileSize even when the mapped length differs from it.
			return -1;
		}
		// データを取得.
		int ret = ((int) DirectMemoryIO.get(address, position)) & 0x000000ff;
		position++;
		return ret;
	}

	/**
	 * アドレス情報を取得.
	 *
	 * @return long アドレスが返されます.
	 * @exception IOException
	 *                例外.
	 */
	public long getAddress() throws IOException {
		if (handle <= -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		return address;
	}

	/**
	 * アドレス情報lengthを取得.
	 *
	 * @return int アドレスlengthが返されます.
	 * @exception IOException
	 *                例外.
	 */
	public int getLength() throws IOException {
		if (handle <= -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		return (int) fileSize;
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
	 * mmap構築.
	 *
	 * @exception IOException
	 *                例外.
	 */
	protected void createMmap() throws IOException {

		// The mapping length comes from fileSize via MmapBufferImpl and is kept in mmapLength,
		// because closeMmap needs the same size back.
		int len = MmapBufferImpl.getLengthToPageSize((int) fileSize);
		long[] out = new long[2];
		if (NativeIO.createMmap(out, handle,
				NativeIODefine.MMAP_OPT_READ, 0L, len) != 0) {
			// 失敗した場合は、ファイルを閉じる.
			close();
			throw new IOException("Mmapの生成に失敗しました");
		}

		// out[0] holds the base address and out[1] the mapping handle.
		address = out[0];
		mmapHandle = out[1];
		mmapLength = len;
	}

	/**
	 * mmap開放.
	 */
	protected void clearMmap() {
		// address 0 means nothing is mapped, so this runs at most once per mapping.
		if (address != 0L) {
			NativeIO.closeMmap(mmapHandle, address, mmapLength);
			address = 0;
			mmapHandle = -1L;
			mmapLength = 0;
		}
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
		// The size is cached at open; later growth of the file is not seen here.
		return fileSize;
	}
}
