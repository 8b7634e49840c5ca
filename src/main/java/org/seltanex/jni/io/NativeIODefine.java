/*
 * Holds the shared constants and small helpers that the stream classes in this package use to open
 * files through NativeIO. These cover access modes, open options, separate read/write codes for
 * memory mapping, and library naming parts. Before opening, a stream calls useFile to reject
 * missing or unreadable paths, fullPath to canonicalise the name, and nativeString to build the
 * zero-terminated bytes that NativeIO.open receives.
 */
package org.seltanex.jni.io;

import java.io.File;
import java.io.IOException;

/**
 * Native-IO定義.
 */
abstract class NativeIODefine {

	/** バージョン. **/
	public static final String VERSION = "1.0.3";

	/** ライブラリ名. **/
	public static final String LIB_NAME = "io";

	/** windowsの場合のライブラリ名(32bit). **/
	public static final String LIB_BIT_32 = "32-";

	/** windowsの場合のライブラリ名(64bit). **/
	public static final String LIB_BIT_64 = "64-";

	/** windows用のライブラリの後ろに付けるの文字列を定義. **/
	public static final String WINDOWS_LIB_PLUS = ".dll";

	/** linux用のライブラリの後ろに付けるの文字列を定義. **/
	public static final String LINUX_LIB_PLUS = ".so";

	/** ネイティブパッケージパスを設定. **/
	public static final String NATIVE_PACKAGE = "org/seltanex/jni/io/native/";

	/** デフォルトのワークディレクトリ. **/
	public static final String DEFAULT_DIR = ".lib_work";

	/** アクセスモード(ランダムアクセス). **/
	public static final int MODE_RAND = 0;

	/** アクセスモード(シーケンシャルアクセス). **/
	public static final int MODE_SEQ = 1;

	/** IO-OPEN(読み込み). **/
	public static final int OPT_READ = 0;

	/** IO-OPEN(書き込み). **/
	public static final int OPT_WRITE = 1;

	/** IO-OPEN(読み書き). **/
	public static final int OPT_RW = 2;

	/** Mmap-OPEN(読み込み). **/
	public static final int MMAP_OPT_READ = 1;

	/** Mmap-OPEN(書き込み). **/
	public static final int MMAP_OPT_WRITE = 2;

	/** 常に作成可能にします. **/
	public static final int OPEN_ALWAYS = 0;

	/** 常に新規ファイルを生成します. **/
	public static final int OPEN_TRUNCATE = 1;

	/**
	 * ファイルが存在しているかチェック.
	 *
	 * @param name
	 * @return
	 */
	public static final boolean useFile(final String name) {
		// Null or empty names are rejected without touching the file system.
		if (name == null || name.length() <= 0) {
			return false;
		}
		try {
			File f = new File(name);
			if (!f.exists()) {
				return false;
			}
			if (f.isDirectory()) {
				return false;
			}
			// True only for an existing, readable, non-directory path.
			return f.canRead();
		} catch (Exception e) {
		}
		// Reached when a File call throws, so any such failure also counts as "not usable".
		return false;
	}

	/**
	 * ファイルのフルパス取得.
	 *
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public static final String fullPath(final String path) throws IOException {
		// A null path makes the File constructor throw NullPointerException, and resolution
		// failures surface as IOException.
		return new File(path).getCanonicalPath();
	}

	/**
	 * C用文字列(NULLを含む文字列)を生成.
	 *
	 * @param str
	 * @return
	 */
	public static final byte[] nativeString(String str) {
		// Null or blank input still yields a valid C string: one zero byte.
		if (str == null || (str = str.trim()).length() <= 0) {
			return new byte[1];
		}
		// getBytes uses the platform default charset, so the native side sees that encoding.
		byte[] b = str.getBytes();
		final int len = b.length;
		byte[] ret = new byte[len + 1];
		System.arraycopy(b, 0, ret, 0, len);
		// Example: " ab " is trimmed to "ab", giving {'a', 'b', 0}.
		ret[len] = 0;
		return ret;
	}
}
