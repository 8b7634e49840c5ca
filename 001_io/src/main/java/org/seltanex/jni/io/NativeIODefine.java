/*
 * Holds the library naming and work-folder constants and the mode and option codes passed to
 * NativeIO.open and createMmap. It also has helpers that check a file, resolve its path and turn
 * that path into a zero-terminated byte string for native calls.
 */
package org.seltanex.jni.io;

import java.io.File;
import java.io.IOException;

/**
 * NativeIOで使用する定義.
 *
 */
abstract class NativeIODefine {

	/** バージョン.  **/
	public static final String VERSION = "1.0.2";

	/** ライブラリ名. **/
	protected static final String LIB_NAME = "io";

	/** 32bit環境用の差分名. **/
	protected static final String LIB_BIT_32 = "32-";

	/** 64bit環境用の差分名. **/
	protected static final String LIB_BIT_64 = "64-";

	/** windows環境のライブラリ保存形式. **/
	protected static final String WINDOWS_LIB_PLUS = ".dll";

	/** linux環境のライブラリ保存形式. **/
	protected static final String LINUX_LIB_PLUS = ".so";

	/** nativePackage名. **/
	protected static final String NATIVE_PACKAGE = "org/seltanex/jni/io/native/";

	/** ワークディレクトリ. **/
	protected static final String DEFAULT_DIR = ".lib_work";

	/** アクセスモード[ランダム]. **/
	protected static final int MODE_RAND = 0;

	/** アクセスモード[シーケンシャル]. **/
	protected static final int MODE_SEQ = 1;

	/** 入出力オプション[read]. **/
	protected static final int OPT_READ = 0;

	/** 入出力オプション[write]. **/
	protected static final int OPT_WRITE = 1;

	/** 入出力オプション[read&write]. **/
	protected static final int OPT_RW = 2;

	/** Mmapオプション[read]. **/
	protected static final int MMAP_OPT_READ = OPT_WRITE;

	/** Mmapオプション[write]. **/
	protected static final int MMAP_OPT_WRITE = OPT_RW;

	/** open時のオプション[常にオープン]. **/
	protected static final int OPEN_ALWAYS = 0;

	/** open時のオプション[ファイル切り詰め]. **/
	protected static final int OPEN_TRUNCATE = 1;

	/**
	 * ファイルが有効かのチェック.
	 *
	 * @param name
	 *            チェック対象のファイル名を設定します.
	 * @return boolean [true]の場合、有効なファイルです.
	 */
	protected static final boolean useFile(final String name) {
		boolean ret;
		// A null or empty name, a missing path, a directory, an unreadable file, or any exception
		// during the checks all give false.
		if (name == null || name.length() <= 0)
			return false;
		else {
			try {
				File file = new File(name);
				if (file.exists() == false || file.isDirectory() == true) {
					ret = false;
				} else if (file.canRead() == false) {
					ret = false;
				} else {
					ret = true;
				}
			} catch (Exception e) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * フルパス[絶対path]を取得.
	 *
	 * @param path
	 *            対象のファイル名を設定します.
	 * @return String フルPathが返されます.
	 * @exception IOException
	 *                IO例外.
	 */
	protected static final String fullPath(final String path)
			throws IOException {
		// getCanonicalPath resolves relative parts such as . and .. against the current directory,
		// so native code gets an absolute path.
		return (new File(path)).getCanonicalPath();
	}

	/**
	 * Javaの文字列をnative向け情報に変換.
	 *
	 * @param str
	 *            対象の文字列を設定します.
	 * @return byte[] 文字列バイナリが返されます.
	 */
	protected static final byte[] nativeString(String str) {
		// Trims first, so a blank name and null both become a one-byte array holding only the
		// terminator.
		if (str == null || (str = str.trim()).length() <= 0) {
			return new byte[1];
		} else {
			// Encodes with the platform default charset and appends a 0 byte for native string
			// handling; e.g. "a.txt" gives 5 bytes plus the terminator, 6 in all.
			final byte[] b = str.getBytes();
			final int len = b.length;
			final byte[] ret = new byte[len + 1];
			System.arraycopy(b, 0, ret, 0, len);
			ret[len] = 0;
			return ret;
		}
	}

}
