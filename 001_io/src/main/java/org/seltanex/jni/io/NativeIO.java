/*
 * Loads the platform native library once, when the class is first used, and declares the static
 * native entry points that the stream and buffer classes call. The static block builds a file name
 * from the word size and the OS code. It then extracts the matching library from the class path
 * into a work folder under the user's home, loads it with System.load and calls init(). A failed
 * size query or a nonzero init() ends the process. useInit() reports whether that setup ran, and
 * the native methods pass around the raw addresses and handles returned by malloc, open and
 * createMmap.
 */
package org.seltanex.jni.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ネイティブとのI/F.
 *
 */
class NativeIO {
	// 初期化情報.
	private static final AtomicBoolean initFlag = new AtomicBoolean(false);

	// static初期化.
	static {
		// -1 means the word size is unknown; the process exits with -9 before any library name is
		// built.
		int bit = IsOs.getInstance().getBit();
		if (bit == -1) {
			System.err.println("JavaVM条件の取得に失敗");
			System.exit(-9);
		}

		// The name is LIB_NAME, a dash, the size part, VERSION and the OS suffix; e.g. 64 bits on
		// the first branch gives io-64-1.0.2.so, and a size other than 32 or 64 adds no size part.
		String lib = NativeIODefine.LIB_NAME + "-";
		if (bit == 32) {
			lib += NativeIODefine.LIB_BIT_32;
		} else if (bit == 64) {
			lib += NativeIODefine.LIB_BIT_64;
		}
		lib += NativeIODefine.VERSION;

		// System.load「絶対pathで取得」.
		// System.loadLibrary「java.library.path」に指定された場所を元に検索.
		switch (IsOs.getInstance().getOS()) {
		// POSIX系.
		case 1:
			lib += NativeIODefine.LINUX_LIB_PLUS;
			// Returns the absolute path of the extracted copy, or null when writing it failed.
			System.load(targetDynamicLib(true, lib));
			// This branch sets the flag before init() and the next one after it; a nonzero init()
			// ends the process in both.
			initFlag.set(true);
			if (init() != 0) {
				System.err.println("NativeIO初期化処理失敗");
				System.exit(-1);
			}
			break;
		// Windows系.
		case 33:
			lib += NativeIODefine.WINDOWS_LIB_PLUS;
			System.load(targetDynamicLib(true, lib));
			if (init() != 0) {
				System.err.println("NativeIO初期化処理失敗");
				System.exit(-1);
			}
			initFlag.set(true);
			break;
		// Other OS codes load nothing and leave useInit() false; any native method called then
		// throws UnsatisfiedLinkError.
		default:
			initFlag.set(false);
			break;
		}
	}

	// ライブラリ出力対象.
	private static final String targetDynamicLib(final boolean mode, String lib) {
		final String sp = System.getProperty("file.separator");
		File targetDir = null;
		// 作業フォルダ.
		targetDir = new File(System.getProperty("user.home") + sp + NativeIODefine.DEFAULT_DIR);

		// 作業ディレクトリが存在しない場合は生成します.
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}

		// ライブラリーファイル情報.
		File outFile = new File(targetDir, lib);

		// アウトプットファイルを生成.
		if (mode == true) {
			// native情報パッケージ.
			String ntvDir = NativeIODefine.NATIVE_PACKAGE.trim();
			// ClassLoader resource names take no leading slash, so the path is made to end with
			// one slash and not start with one; e.g. /a/b becomes a/b/.
			if (ntvDir.endsWith("/") == false) {
				ntvDir += "/";
			}
			if (ntvDir.startsWith("/")) {
				ntvDir = ntvDir.substring(1);
			}
			// inputStreamを出力.
			InputStream is = new BufferedInputStream(Thread.currentThread()
					.getContextClassLoader()
					.getResourceAsStream(ntvDir + lib));
			// 出力ファイルが存在しない、またはサイズが違っている場合は生成.
			if (isLibFile(outFile, is)) {
				// The copy is written only when isLibFile reports the file missing, empty or of a
				// different size, so later starts reuse an existing file.
				try {
					OutputStream os = new BufferedOutputStream(
							new FileOutputStream(outFile));
					try {
						try {
							byte[] b = new byte[512];
							int n;
							while ((n = is.read(b)) > 0) {
								os.write(b, 0, n);
							}
							os.flush();
							os.close();
							os = null;
							is.close();
							is = null;
						} finally {
							if (is != null) {
								is.close();
								is = null;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Rethrown so the outer catch sets outFile to null and the caller gets
						// null rather than a path.
						throw e;
					} finally {
						if (os != null) {
							os.close();
							os = null;
						}
					}
				} catch (Exception e) {
					outFile = null;
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
				is = null;
			}
		}
		if (outFile != null) {
			return outFile.getAbsolutePath();
		}
		return null;
	}

	/**
	 * True means the file must be written: it is absent, empty, or its length differs from the
	 * stream's available() count; e.g. 20480 bytes against 20480 available gives false. Any
	 * exception gives false, so nothing is copied.
	 */
	private static final boolean isLibFile(File f, InputStream in) {
		boolean ret = false;
		try {
			if (f.exists() == false) {
				ret = true;
			} else {
				int len = (int) f.length();
				ret = (len <= 0 || len != in.available());
			}
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * 基本処理が有効かチェック.
	 *
	 * @return boolean [true]の場合、有効です.
	 */
	protected static final boolean useInit() {
		return initFlag.get();
	}

	// インスタンス生成不要.
	protected NativeIO() {
	}

	private static native int init();

	protected static native long malloc(int size);

	protected static native long realloc(long address, int new_size);

	protected static native void free(long param);

	protected static native void memset(long address, byte value,
			int length);

	protected static native void memcpy(long destAddress, long srcAddress,
			int length);

	protected static native byte getByte(long address);

	protected static native void putByte(long address, byte value);

	protected static native void getBinary(long address, byte[] buffer,
			int start, int len);

	protected static native void putBinary(long address, final byte[] buffer,
			int start, int len);

	protected static native void putChar(long address, char param);

	protected static native char getChar(long address);

	protected static native void putShort(long address, short param);

	protected static native short getShort(long address);

	protected static native void putInt(long address, int param);

	protected static native int getInt(long address);

	protected static native void putLong(long address, long param);

	protected static native long getLong(long address);

	protected static native int equalsBinary(long address1, long address2,
			int length);

	protected static native long fnv64(long address, int length);

	protected static native int indexOf(long address, int length,
			final byte[] buffer, int len);

	protected static native int lastIndexOf(long address, int length,
			int start, final byte[] buffer, int len);

	protected static native int compact(long address, int length,
			int start, int size);

	protected static native long open(int accessMode, int ioOpt, int openOpt,
			final byte[] path);

	protected static native void close(long handle);

	protected static native int fsync(long handle);

	/**
	 * NativeInputStream treats a result of 0 or less as end of data.
	 */
	protected static native int sRead(long handle, long address, int size);

	protected static native int read(long handle, long address, long seek,
			int offset, int size);

	protected static native int sWrite(long handle, long address, int size);

	protected static native int write(long handle, long address, long seek,
			int offset, int size);

	protected static native long getLength(long handle);

	protected static native int setLength(long handle, long size);

	protected static native long getSeek(long handle);

	/**
	 * On a 0 result, out[0] gets the mapped base address and out[1] the mapping handle, as
	 * NativeMmapInputStream reads them.
	 */
	protected static native int createMmap(long[] out, long handle, int opt,
			long off, int size);

	protected static native int closeMmap(long mmapHandle,
			long baseAddress, int size);

	protected static native int flushMmap(long baseAddress, int size);

	protected static native int pageFileLength();

	protected static native int pageFileShift();

	protected static native int mmapLength(int size);

	/**
	 * 圧縮関連.
	 */

	protected static native int adler32(final int adler,
			final long address, final int size);

	protected static native int lzo1xCompress(final long fromAddress,
			final int fromSize, final long toAddress, int[] toSize,
			final long workAddress);

	protected static native int lzo1xDecompress(final long fromAddress,
			final int fromSize, final long toAddress, int[] toSize,
			final long workAddress);

}
