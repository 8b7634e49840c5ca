/*
 * Reads a whole file through a read-only memory mapping, taking bytes straight from the mapped
 * address with no staging buffer. The constructor opens the file, records its size, refuses files
 * of Integer.MAX_VALUE bytes or more, and maps it. position is an int offset into the mapping and
 * fileSize marks the end, so read, skip and available only compare the two. getAddress and
 * getLength hand the mapping to callers, who may use it only until close unmaps it and closes the
 * handle.
 */
package org.seltanex.jni.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * MMAPIOを使った入力ストリーム.
 */
public class NativeMmapInputStream extends InputStream {

	// 使用GETFILEOPTSET
	private static final int IO_OPT = NativeIODefine.OPT_READ;

	// アクセスタイプ
	private static final int ACCESS_MODE = NativeIODefine.MODE_SEQ;

	// Mmapアドレスの位置.
	private long address = 0L;

	// Mmapアドレス用のMmapハンドル.
	private long mmapHandle = -1L;

	// Mmap長.
	private int mmapLength = 0;

	// ファイルサイズ範囲内の位置.
	private int position = 0;

	// IOハンドル.
	private long handle = -1L;

	// ファイルサイズ.
	private long fileSize = 0L;

	private NativeMmapInputStream() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param name
	 *            読み込み対象のファイル名を設定します.
	 * @exception Exception
	 */
	public NativeMmapInputStream(String name) throws Exception {
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (!NativeIODefine.useFile(name)) {
			throw new NotFileException("指定ファイル[" + name + "]は存在しません");
		}
		name = NativeIODefine.fullPath(name);
		this.handle = NativeIO.open(ACCESS_MODE, NativeIODefine.OPEN_ALWAYS, IO_OPT, NativeIODefine.nativeString(name));
		if (handle == -1L) {
			throw new IOException("指定ファイル[" + name + "]のオープンに失敗しました");
		}
		this.fileSize = NativeIO.getLength(handle);
		// position and the mapping length are ints, so the size has to fit; close releases the
		// handle before the exception is thrown.
		if (fileSize >= Integer.MAX_VALUE) {
			close();
			throw new IOException("ファイルサイズが大きすぎるので、mmapできません");
		}
		createMmap();
	}

	@Override
	protected void finalize() throws Exception {
		try {
			close();
		} catch (Exception e) {
		}
	}

	@Override
	public void close() {
		if (handle > -1L) {
			// The mapping is released before the file handle is closed, and only while the handle
			// is still open, so a second close does nothing.
			clearMmap();
			NativeIO.close(handle);
			handle = -1L;
			position = 0;
			fileSize = -1L;
		}
	}

	@Override
	public long skip(long off) throws IOException {
		if (handle <= -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		long oldPos = position;
		long pos = position + off;
		// Clamped to [0, fileSize]; with position 10, off -50 gives 0 and returns -10.
		if (pos > fileSize) {
			pos = fileSize;
		} else if (pos <= -1L) {
			pos = 0L;
		}
		position = (int) pos;
		return pos - oldPos;
	}

	@Override
	public int available() throws IOException {
		if (handle <= -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		return (int) (fileSize - position) & 0x7fffffff;
	}

	@Override
	public int read() throws IOException {
		if (handle <= -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		// Bytes past fileSize are never returned, even when mmapLength is larger.
		if (fileSize <= position) {
			return -1;
		}
		int ret = DirectMemoryIO.get(address, position) & 0xff;
		position++;
		return ret;
	}

	/**
	 * バイナリアドレスを取得.
	 *
	 * @return
	 * @throws IOException
	 */
	public long getAddress() throws IOException {
		if (handle <= -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		return address;
	}

	/**
	 * 読み込み長を取得.
	 * <br>
	 * 0x7fffffff以上の読み込み設定はサポートしていません.
	 *
	 * @return
	 * @throws IOException
	 */
	public int getLength() throws IOException {
		if (handle <= -1L) {
			throw new IOException("ファイルは既にクローズしています");
		}
		// The cast keeps the value because the constructor rejected sizes of Integer.MAX_VALUE or
		// more.
		return (int)fileSize;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	protected void createMmap() throws IOException {
		// The mapped length comes from getLengthToPageSize for the file size; out receives the
		// address in [0] and the mapping handle in [1], and a non-zero result means failure.
		int len = MmapBufferImpl.getLengthToPageSize((int) fileSize);
		long[] out = new long[2];
		if (NativeIO.createMmap(out, handle, NativeIODefine.MMAP_OPT_READ, 0L, len) != 0) {
			// 失敗した場合は、ファイルを閉じる.
			close();
			throw new IOException("Mmapの生成に失敗しました");
		}
		address = out[0];
		mmapHandle = out[1];
		mmapLength = len;
	}

	protected void clearMmap() {
		// An address of 0 means nothing is mapped, so repeated calls and the failure path in
		// createMmap are harmless.
		if (address != 0L) {
			NativeIO.closeMmap(mmapHandle, address, mmapLength);
			address = 0L;
			mmapHandle = -1L;
			mmapLength = 0;
		}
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
		return fileSize;
	}

}
