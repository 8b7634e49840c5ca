package org.seltanex.jni.io;

import java.io.IOException;

/**
 * ランダムIO.
 */
public class FastNativeRandomIO extends NativeRandomIO {

	/**
	 * コンストラクタ.
	 *
	 * @param opt
	 *            open時のオプションを設定します.
	 * @param name
	 *            ファイル名を設定します.
	 * @throws IOException
	 */
	public FastNativeRandomIO(final int opt, String name)
			throws Exception {
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// 0以外のオプションは全て2として扱う.
		int opts = opt == OPT_READ ? OPT_READ : OPT_WRITE;
		String n = NativeIODefine.fullPath(name);
		final long handle = NativeIO.open(ACCESS_MODE, NativeIODefine.OPEN_ALWAYS, opts, NativeIODefine.nativeString(n));
		// A negative handle means the open failed. -1L is also the closed marker that isOpen
		// checks.
		if (handle <= -1L) {
			throw new IOException("ファイルオープンに失敗しました");
		}
		// 有効情報を設定.
		this.handle = handle;
		this.name = n;
		this.opt = opts;
	}

	@Override
	protected void finalize() throws Exception {
		close();
	}

	/**
	 * クローズ.
	 */
	@Override
	public void close() {
		// handle -1L marks a closed file, so the native work runs only once and later calls only
		// reset name.
		if (handle != -1L) {
			// mmapで作成したメモリをクローズ.
			for (final Long key : _mmapManager.keySet()) {
				// Every mapping is cleared before fsync and close, which flushes the writable ones
				// so mapped changes reach the file first.
				_mmapManager.get(key).clear();
			}
			// fsyncを行う.
			NativeIO.fsync(handle);
			NativeIO.close(handle);
		}
		handle = -1L;
		name = null;
	}

	/**
	 * fsync.
	 *
	 * @throws IOException
	 */
	@Override
	public void fsync() throws Exception {
		if (handle != -1L) {
			// mmapで作成したメモリをfsync.
			for (final Long key : _mmapManager.keySet()) {
				// Mappings are flushed before the handle is synced, and a failed mapping flush
				// throws before the file fsync runs.
				_mmapManager.get(key).flush();
			}
			// fsyncを行う.
			if (NativeIO.fsync(handle) != 0) {
				throw new IOException("fsync処理に失敗");
			}
		}
	}

	/**
	 * ファイル内容を読み込み.
	 *
	 * @param buf
	 *            読み込み先のバッファを設定します.
	 * @param off
	 *            読み込み先の開始位置を設定します.
	 * @param len
	 *            読み込むバイナリサイズを設定します.
	 * @return int 読み込み結果が返されます.
	 * @exception IOException
	 *                例外.
	 */
	@Override
	public int read(final NativeBuffer buf, final int off, final int len)
			throws Exception {
		// The overloads without a position pass -1L as the seek argument.
		return read(buf, -1L, off, len);
	}

	/**
	 * ファイル内容を読み込み.
	 *
	 * @param buf
	 *            読み込み先のバッファを設定します.
	 * @param seek
	 *            読み込み位置を設定します.
	 * @param off
	 *            読み込み先の開始位置を設定します.
	 * @param len
	 *            読み込むバイナリサイズを設定します.
	 * @return int 読み込み結果が返されます.
	 * @exception IOException
	 *                例外.
	 */
	@Override
	public int read(final NativeBuffer buf, final long seek, final int off, final int len)
			throws Exception {
		// off is an offset into buf's native memory, not into the file, and the native result is
		// returned unchecked.
		return NativeIO.read(handle, seek, buf.getAddress(), off, len);
	}

	/**
	 * メモリ内容を書き込み.
	 *
	 * @param buf
	 *            書き込み対象のバイナリ情報を設定します.
	 * @param off
	 *            書き込み開始位置を設定します.
	 * @param len
	 *            書き込み有効バイナリサイズを設定します.
	 * @exception IOException
	 *                例外.
	 */
	@Override
	public void write(final NativeBuffer buf, final int off, final int len)
			throws Exception {
		write(buf, -1L, off, len);
	}

	/**
	 * メモリ内容を書き込み.
	 *
	 * @param buf
	 *            書き込み対象のバイナリ情報を設定します.
	 * @param seek
	 *            書き込み位置を設定します.
	 * @param off
	 *            書き込み開始位置を設定します.
	 * @param len
	 *            書き込み有効バイナリサイズを設定します.
	 * @exception IOException
	 *                例外.
	 */
	@Override
	public void write(final NativeBuffer buf, final long seek,
			final int off, final int len) throws Exception {
		// A negative or short native result becomes an IOException.
		if (NativeIO.write(handle, seek, buf.getAddress(), off, len) != len) {
			throw new IOException("書込み処理に失敗しました");
		}
	}

	/**
	 * 順次IOの取得位置を取得.
	 *
	 * @exception IOException
	 *                例外.
	 */
	@Override
	public long getSeek() throws Exception {
		return NativeIO.getSeek(handle);
	}

	/**
	 * 現在のファイルの長さを取得.
	 */
	@Override
	public long length() throws Exception {
		return NativeIO.getLength(handle);
	}

	/**
	 * ファイルの長さを設定.
	 *
	 * @param len
	 *            設定するファイルサイズを設定します.
	 * @exception IOException
	 *                長さの設定に失敗した場合に発生します.
	 */
	@Override
	public void length(final long len) throws Exception {
		NativeIO.setLength(handle, len);
	}

	/**
	 * ファイルの名前を取得.
	 *
	 * @return
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * オプションを取得.
	 *
	 * @return
	 */
	@Override
	public int getOption() {
		return opt;
	}

	/**
	 * オープン情報を取得.
	 */
	@Override
	public boolean isOpen() {
		return handle != -1L;
	}

}
