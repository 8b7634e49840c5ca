package org.seltanex.jni.io;

import java.io.IOException;
import java.util.Iterator;

/**
 * FastNativeRandomIO.
 *
 */
public class NativeFastRandomIO extends NativeRandomIO {
	/**
	 * コンストラクタ.
	 *
	 * @param opt
	 *            ファイルアクセス属性を設定します. [0]を設定した場合は、READ属性、それ以外はWRITE属性となります.
	 * @param name
	 *            ファイルネームを設定します.
	 * @throws Exception
	 */
	public NativeFastRandomIO(int opt, String name)
			throws Exception {
		// The name is trimmed; null or blank names are rejected.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Any nonzero opt becomes 2, so getOption only returns 0 or 2, and MmapBufferImpl treats
		// anything other than 0 as write.
		opt = (opt == OPT_READ ? OPT_READ : OPT_WRITE);
		name = NativeIODefine.fullPath(name);

		// ファイルオープン.
		long handle = NativeIO.open(ACCESS_MODE, NativeIODefine.OPEN_ALWAYS, opt, NativeIODefine.nativeString(name));
		// A negative handle means the open failed; -1 is also the closed marker used by isOpen.
		if (handle <= -1L) {
			throw new IOException("ファイルオープンに失敗しました");
		}

		this.handle = handle;
		this.name = name;
		this.opt = opt;
	}

	/**
	 * 開放処理.
	 *
	 * @throws Exception
	 */
	protected void finalize() throws Exception {
		close();
	}

	/**
	 * クローズ.
	 *
	 */
	public void close() {
		if (handle != -1L) {
			// Every mapping is released before the handle is synced and closed, so none outlives
			// it.
			Iterator<Long> it = _mmapManager.keySet().iterator();
			while(it.hasNext()) {
				Long key = it.next();
				_mmapManager.get(key).clear();
			}
			// The return value of fsync is ignored during close, unlike in fsync().
			NativeIO.fsync(handle);
			NativeIO.close(handle);
		}
		// These reset even when already closed, so close can be called again.
		handle = -1L;
		name = null;
	}

	/**
	 * フラッシュ.
	 *
	 * @throws Exception
	 */
	public void fsync()
			throws Exception {
		if (handle != -1L) {
			// Mapped changes are flushed before the file fsync so they are part of the sync;
			// read-only mappings skip the flush.
			Iterator<Long> it = _mmapManager.keySet().iterator();
			while(it.hasNext()) {
				Long key = it.next();
				_mmapManager.get(key).flush();
			}
			// A closed file is skipped without error; only a failing fsync throws.
			if (NativeIO.fsync(handle) != 0) {
				throw new IOException("fsync処理に失敗");
			}
		}
	}

	/**
	 * データ読み込み.
	 *
	 * @param buffer
	 *            読み込み先のバッファを設定します.
	 * @param offset
	 *            バッファの先頭位置を設定します.
	 * @param length
	 *            読み込み先のバッファ長を設定します.
	 * @return int 読み込み結果の長さが返されます.
	 * @throws Exception
	 */
	public int read(NativeBuffer buffer, int offset, int length)
			throws Exception {
		return read(buffer, -1L, offset, length);
	}

	/**
	 * データ読み込み.
	 *
	 * @param buffer
	 *            読み込み先のバッファを設定します.
	 * @param seek
	 *            読み込み先の先頭位置を設定します.
	 * @param offset
	 *            バッファの先頭位置を設定します.
	 * @param length
	 *            読み込み先のバッファ長を設定します.
	 * @return int 読み込み結果が返されます.
	 * @throws Exception
	 */
	public int read(NativeBuffer buffer, long seek, int offset, int length)
			throws Exception {
		// offset and length index into buffer's native memory and are not checked against
		// buffer.getLength() here.
		return NativeIO.read(handle, seek, buffer.getAddress(), offset, length);
	}

	/**
	 * データ書き込み.
	 *
	 * @param buffer
	 *            書き込み元のバッファを設定します.
	 * @param offset
	 *            バッファの先頭位置を設定します.
	 * @param length
	 *            書き込むバッファ長を設定します.
	 * @throws Exception
	 */
	public void write(NativeBuffer buffer, int offset, int length)
			throws Exception {
		write(buffer, -1L, offset, length);
	}

	/**
	 * データ書き込み処理.
	 *
	 * @param buffer
	 * @param seek
	 * @param offset
	 * @param length
	 * @throws Exception
	 */
	public void write(NativeBuffer buffer, long seek, int offset, int length)
			throws Exception {
		// Any negative or short result from the native write is reported as a failure.
		if (NativeIO.write(handle, seek, buffer.getAddress(), offset,
				length) != length) {
			throw new IOException("書込み処理に失敗しました");
		}
	}

	/**
	 * 現在のシーク位置を取得.
	 *
	 * @return long シーク位置が返されます.
	 * @throws Exception
	 */
	public long getSeek()
			throws Exception {
		return NativeIO.getSeek(handle);
	}

	/**
	 * リソースの長さを取得.
	 *
	 * @return long 長さが返されます.
	 * @throws Exception
	 */
	public long length()
			throws Exception {
		return NativeIO.getLength(handle);
	}

	/**
	 * リソースの長さを設定.
	 *
	 * @param length
	 * @throws Exception
	 */
	public void length(long length)
			throws Exception {
		NativeIO.setLength(handle, length);
	}

	/**
	 * リソースの本当のパスを取得.
	 *
	 * @return String パスが返されます.
	 */
	public String getName() {
		return name;
	}

	/**
	 * オプションを取得.
	 *
	 * @return int [0]の場合は、READ属性、 [2]の場合は、WRITE属性となります.
	 */
	public int getOption() {
		return opt;
	}

	/**
	 * FileIOがオープンされているかチェック.
	 *
	 * @return boolean [true]の場合、オープンされています.
	 */
	public boolean isOpen() {
		return handle != -1L;
	}

}
