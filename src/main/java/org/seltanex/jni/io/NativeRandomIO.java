package org.seltanex.jni.io;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Nativeランダムアクセス処理.
 */
public class NativeRandomIO {

	/**
	 * データ読み込み用.
	 */
	public static final int OPT_READ = 0;
	
	/**
	 * データ書き込み用.
	 */
	public static final int OPT_WRITE = 2;
	
	/**
	 * アクセス権.
	 */
	protected static final int ACCESS_MODE = NativeIODefine.MODE_RAND;
	
	/**
	 * ハンドル.
	 */
	protected long handle = -1;

	/**
	 * ランダムアクセスファイル名.
	 */
	protected String name = null;
	
	/**
	 * ランダムアクセスモード.
	 */
	protected int opt = -1;
	
	/**
	 * MmapManagerを定義.
	 */
	protected final Map<Long, MmapBuffer> _mmapManager =
		new ConcurrentHashMap<Long, MmapBuffer>();

	/**
	 * 連番.
	 */
	protected final AtomicSeq _seq = new AtomicSeq(0L);
	
	/**
	 * デフォルトコンストラクタ.
	 */
	protected NativeRandomIO() {}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param opt
	 *            ランダムアクセスのモードを設定します.
	 *            OPT_READ, OPT_WRITE
	 * @param name
	 *            ファイル名を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public NativeRandomIO(int opt, String name) throws Exception {
		// The name is trimmed before the check, so a blank or whitespace-only name is rejected
		// like null.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Any value other than OPT_READ is treated as OPT_WRITE, so an unknown mode opens the file
		// for writing.
		if (opt != OPT_READ) {
			opt = OPT_WRITE;
		}
		// The full path is both opened and stored, so getName returns the expanded path, not the
		// argument.
		name = NativeIODefine.fullPath(name);
		long handle = NativeIO.open(ACCESS_MODE, NativeIODefine.OPEN_ALWAYS, opt,
			NativeIODefine.nativeString(name));
		// A negative handle from the native open means failure. The fields are set only after this
		// check, so a failed constructor leaves handle at -1 and finalize does nothing.
		if(handle <= -1L) {
			throw new IOException("ファイルオープンに失敗しました");
		}
		this.handle = handle;
		this.name = name;
		this.opt = opt;
	}

	/**
	 * ガベージコレクト処理.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	protected void finalize() throws Exception {
		// Closes the file if the caller forgot to. close is a no-op once handle is -1.
		close();
	}
	
	/**
	 * クローズ処理.
	 */
	public void close() {
		// close can be called repeatedly. Mapped buffers are cleared first, then the handle is
		// synced and closed. The fsync result is ignored here, and name is cleared even when
		// already closed.
		if (this.handle != -1) {
			final Iterator<Long> keys = _mmapManager.keySet().iterator();
			Long key;
			while (keys.hasNext()) {
				key = keys.next();
				_mmapManager.get(key).clear();
			}
			NativeIO.fsync(this.handle);
			NativeIO.close(this.handle);
		}
		this.handle = -1;
		this.name = null;
	}
	
	/**
	 * 強制書き込み処理.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	public void fsync() throws Exception {
		// Each mapped buffer is flushed before the handle is synced. On a closed object this
		// silently does nothing; only a nonzero fsync result raises IOException.
		if (this.handle != -1) {
			final Iterator<Long> keys = _mmapManager.keySet().iterator();
			Long key;
			while (keys.hasNext()) {
				key = keys.next();
				_mmapManager.get(key).flush();
			}
			if (NativeIO.fsync(this.handle) != 0) {
				throw new IOException("fsync処理に失敗");
			}
		}
	}

	/**
	 * native用のメモリを作成.
	 * 
	 * @param fastMode
	 * @param length
	 * @return
	 */
	public static final NativeBuffer createMemory(boolean fastMode, int length) {
		// fastMode selects FastMemoryBuffer; otherwise MemoryBuffer.
		if(fastMode) {
			return new FastMemoryBuffer(length);
		}
		return new MemoryBuffer(length);
	}
	
	/**
	 * native用のメモリを作成.
	 * 
	 * @param length
	 * @return
	 */
	public static final NativeBuffer createMemory(int length) {
		// Reads the factory flag at call time, so later setFastMode calls do not affect buffers
		// already created.
		return createMemory(SeabassNativeIOFactory._fastFlag, length);
	}

	/**
	 * mmap用のメモリ.
	 * 
	 * @param offset
	 * @param length
	 * @return
	 */
	public MmapBuffer createMmap(long offset, int length)
		throws Exception {
		return createMmap(SeabassNativeIOFactory._fastFlag, offset, length);
	}
	
	/**
	 * mmap用のメモリ.
	 * @param fastMode
	 * @param offset
	 * @param length
	 * @return
	 * @throws Exception
	 */
	public MmapBuffer createMmap(boolean fastMode, long offset, int length)
		throws Exception {
		// Mappings are refused once the handle is closed.
		if (this.handle == -1) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		if(fastMode) {
			return new FastMmapBufferImpl(this, offset, length);
		}
		return new MmapBufferImpl(this, offset, length);
	}
	
	/**
	 * データを取得.
	 * 
	 * @param buffer
	 *            データ取得先(移行先)のメモリ情報を設定します.
	 * @param offset
	 *            読み込んだデータを設定するオフセット位置を設定します(0以上).
	 * @param length
	 *            読み込むデータのサイズを設定します.
	 *            (0または負数の場合はバッファの最大サイズ-offset)
	 * @return int 読み込んだデータ数が設定されます.
	 * @throws Exception
	 *             例外.
	 */
	public int read(NativeBuffer buffer, int offset, int length)
		throws Exception {
		// Passes -1 as the seek in place of a position.
		return read(buffer, -1L, offset, length);
	}
	
	/**
	 * データを取得.
	 * 
	 * @param buffer
	 *            データ取得先(移行先)のメモリ情報を設定します.
	 * @param seek
	 *            読み込み開始のシーク位置を設定します(0以上).
	 * @param offset
	 *            読み込んだデータを設定するオフセット位置を設定します(0以上).
	 * @param length
	 *            読み込むデータのサイズを設定します.
	 *            (0または負数の場合はバッファの最大サイズ-offset)
	 * @return int 読み込んだデータ数が設定されます.
	 * @throws Exception
	 *             例外.
	 */
	public int read(NativeBuffer buffer, long seek, int offset, int length)
		throws Exception {
		// The argument checks run before the closed check, so bad arguments give
		// IllegalArgumentException even on a closed object.
		if (buffer == null || buffer.isClear()) {
			throw new IllegalArgumentException("引数は不正です");
		}
		final int bufferLength = buffer.getLength();
		if (bufferLength <= 0 || offset < 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (this.handle == -1) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		// A length of zero or less means "rest of the buffer after offset": buffer 4096, offset 96
		// gives 3904. An offset at or past the buffer end makes this zero or negative, and that is
		// rejected below.
		length = (length <= 0) ? bufferLength - offset : length;
		if (length <= 0 || length > bufferLength - offset) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// The native result is returned as is, so callers see its count or negative value
		// directly.
		return NativeIO.read(this.handle, seek, buffer.getAddress(),
			offset, length);
	}

	/**
	 * データを書き込み.
	 * 
	 * @param buffer
	 *            データ書き込み元のメモリ情報を設定します.
	 * @param offset
	 *            書き込むデータが設定されたメモリのオフセット位置を設定します.
	 * @param length
	 *            書き込むデータのサイズを設定します.
	 *            (0または負数の場合はバッファの最大サイズ-offset)
	 * @throws Exception
	 *             例外.
	 */
	public void write(NativeBuffer buffer, int offset, int length)
		throws Exception {
		write(buffer, -1L, offset, length);
	}

	/**
	 * データを書き込み.
	 * 
	 * @param buffer
	 *            データ書き込み元のメモリ情報を設定します.
	 * @param seek
	 *            書き込み開始のシーク位置を設定します(0以上).
	 * @param offset
	 *            書き込むデータが設定されたメモリのオフセット位置を設定します.
	 * @param length
	 *            書き込むデータのサイズを設定します.
	 *            (0または負数の場合はバッファの最大サイズ-offset)
	 * @throws Exception
	 *             例外.
	 */
	public void write(NativeBuffer buffer, long seek, int offset, int length)
		throws Exception {
		if (buffer == null || buffer.isClear()) {
			throw new IllegalArgumentException("引数は不正です");
		}
		final int bufferLength = buffer.getLength();
		if (bufferLength <= 0 || offset < 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (this.handle == -1) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		length = (length <= 0) ? bufferLength - offset : length;
		if (length <= 0 || length > bufferLength - offset) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// A negative or short native result is treated as a write failure.
		if (NativeIO.write(this.handle, seek, buffer.getAddress(), offset,
			length) != length) {
			throw new IOException("書込み処理に失敗しました");
		}
	}
	
	/**
	 * 現在のシーク位置を取得.
	 * 
	 * @return
	 * @throws Exception
	 */
	public long getSeek()
		throws Exception {
		if (this.handle == -1) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		return NativeIO.getSeek(this.handle);
	}
	
	/**
	 * データの長さを取得.
	 * 
	 * @return
	 * @throws Exception
	 */
	public long length()
		throws Exception {
		if (this.handle == -1) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		return NativeIO.getLength(this.handle);
	}

	/**
	 * データの長さを設定.
	 * 
	 * @param length
	 * @throws Exception
	 */
	public void length(long length)
		throws Exception {
		// A negative length is rejected before the closed check. Zero is allowed.
		if (length <= -1L) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (this.handle == -1) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		NativeIO.setLength(this.handle, length);
	}
	
	/**
	 * ファイル名を取得.
	 * 
	 * @return String ファイル名が設定されます.
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * ランダムモードを取得.
	 * 
	 * @return int ランダムモードが設定されます.
	 */
	public int getOption() {
		return this.opt;
	}
		
	/**
	 * オープンしているか判別.
	 * 
	 * @return boolean [true]の場合、オープンしています.
	 */
	public boolean isOpen() {
		// Open state depends only on the handle not being -1.
		if (this.handle != -1) {
			return true;
		}
		return false;
	}
	
	/**
	 * 1ページのファイル長を取得.
	 * 
	 * @return int
	 */
	public static final int getPageFileLength() {
		return NativeIO.pageFileLength();
	}

	/**
	 * 1ページのファイルシフトを取得.
	 * 
	 * @return int
	 */
	public static final int getPageFileShift() {
		return NativeIO.pageFileShift();
	}
}
