/*
 * Loads the platform JNI library once, in the static initializer, and declares the native entry
 * points used by the io classes. These cover raw memory allocation and copying, typed access at an
 * address, search, hashing, compaction, file handles, memory mapping, checksums and compression.
 * The library name is built from the JVM bit width, the version and the OS. The bundled file is
 * extracted from the classpath into a directory under user.home when the copy there is missing or
 * differs in size, then loaded with System.load, and init is run. initFlag records whether the
 * native side is usable; unsupported systems load nothing and leave it false.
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
 * NativeIOのI/Oシステムロード.
 * 
 */
class NativeIO {

	/**
	 * Nativeライブラリの初期化済みフラグ.
	 */
	private static final AtomicBoolean initFlag = new AtomicBoolean(false);
	
	static {
		// A bit width of -1 exits the JVM with status -9, and widths other than 32 or 64 add no
		// bit part to the name.
		int bit = IsOs.getInstance().getBit();
		if(bit == -1) {
			System.err.println("JavaVM条件の取得に失敗");
			System.exit(-9);
		}
		// The name is LIB_NAME, a dash, the bit part and VERSION, followed by the OS suffix added
		// in the switch.
		String lib = NativeIODefine.LIB_NAME + "-";
		if(bit == 32) {
			lib += NativeIODefine.LIB_BIT_32;
		}else if(bit == 64) {
			lib += NativeIODefine.LIB_BIT_64;
		}
		lib += NativeIODefine.VERSION;
		switch(IsOs.getInstance().getOS()) {
			case 1:
				// LINUXの場合.
				lib = lib + NativeIODefine.LINUX_LIB_PLUS;
				// In this branch initFlag is set before init runs; in both branches a non-zero
				// init result exits the JVM with status -1.
				System.load(targetDynamicLib(true, lib));
				initFlag.set(true);
				if(init() != 0) {
					System.err.println("NativeIO初期化処理失敗");
					System.exit(-1);
				}
				break;
			case 33:
				// WINDOWSの場合は、動的ライブラリファイルの移動を行う.
				lib = lib + NativeIODefine.WINDOWS_LIB_PLUS;
				System.load(targetDynamicLib(true, lib));
				if(init() != 0) {
					System.err.println("NativeIO初期化処理失敗");
					System.exit(-1);
				}
				initFlag.set(true);
				break;
			// Any other OS code loads no library, so useInit reports false, and calling a native
			// method here would fail with UnsatisfiedLinkError.
			default:
				initFlag.set(false);
				break;
		}
	}

	// Nativeライブラリを物理ファイルに展開し、そのパスを取得.
	private static final String targetDynamicLib(boolean mode, String lib) {
		String sp = System.getProperty("file.separator");
		// Nativeライブラリファイル配置.
		File targetDir = new File(System.getProperty("user.home") +
			sp + NativeIODefine.DEFAULT_DIR);
		
		// ライブラリファイル配置ディレクトリを生成.
		if(!targetDir.exists()) {
			targetDir.mkdirs();
		}
		
		// Nativeライブラリ名.
		File outFile = new File(targetDir, lib);

		// 物理ファイル配置が可能な場合.
		if(mode) {
			// Native用ライブラリ格納フォルダ.
			String ntvDir = NativeIODefine.NATIVE_PACKAGE.trim();
			// Normalises the resource folder to "dir/" without a leading slash, because
			// ClassLoader resource names are not rooted.
			if (!ntvDir.endsWith("/")) {
				ntvDir = ntvDir + "/";
			}
			if (ntvDir.startsWith("/")) {
				ntvDir = ntvDir.substring(1);
			}
			// The resource is buffered at once; its available() is later compared with the size of
			// the extracted file.
			InputStream is = new BufferedInputStream(Thread.currentThread()
				.getContextClassLoader().getResourceAsStream(ntvDir + lib));
			
			// Native用ライブラリ自体のストアが必要かチェック.
			if(isLibFile(outFile, is)) {
				try {
					// Native用ライブラリを物理ファイルに出力.
					OutputStream os = new BufferedOutputStream(
						new FileOutputStream(outFile));
					try {
						try {
							byte[] b = new byte[512]; int n;
							while((n = is.read(b)) > 0) {
								os.write(b, 0, n);
							}
							os.flush();
							// On success the streams are closed and set to null so the finally
							// blocks skip them; on error they are closed there instead.
							os.close(); os = null;
							is.close(); is = null;
						}finally {
							if(is != null) {
								is.close(); is = null;
							}
						}
					}catch(Exception e) {
						e.printStackTrace();
						throw e;
					}finally {
						if(os != null) {
							os.close(); os = null;
						}
					}
				}catch(Exception e) {
					// Any copy failure, after its stack trace is printed, makes the method return
					// null instead of a path.
					outFile = null;
				}
			}
			// The resource stream is closed here also when no extraction was needed.
			if(is != null) {
				try {
					is.close();
				}catch(Exception e) {}
				is = null;
			}
		}
		// When mode is false nothing is extracted, and only the expected path is returned.
		if(outFile != null) {
			return outFile.getAbsolutePath();
		}
		return null;
	}
	
	/**
	 * ライブラリファイル展開が必要かチェック.
	 * 
	 * @param f
	 *            物理ファイルを設定します.
	 * @param in
	 *            対象のLibraryのInputStreamを設定します.
	 * @return [true]の場合は、物理ファイルの情報更新が必要です.
	 */
	private static final boolean isLibFile(File f, InputStream in) {
		boolean ret = false;
		try {
			// Extraction is needed when the file is missing, is empty, or differs in size from the
			// bytes available from the resource stream. An exception while checking keeps the
			// existing file.
			if(!f.exists()) {
				ret = true;
			}else {
				int len = (int)f.length();
				ret = (len <= 0 || len != in.available());
			}
		}catch(Exception e) {
			ret = false;
		}
		return ret;
	}
	
	/** JNIが使用可能かチェック. **/
	protected static final boolean useInit() {
		return initFlag.get();
	}


	/** 処理なし. **/
	protected NativeIO() {}

	
	
	
	
	////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////
	//
	// 利用するNativeライブラリ関連.
	//
	////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////
	
	// 初期処理.
	private static native int init();
	/** malloc関数. **/
	protected static native long malloc(int size);

	/** realloc関数. **/
	protected static native long realloc(long address, int size);

	/** free関数. **/
	protected static native void free(long address);

	/** memset関数. **/
	protected static native void memset(long address, byte value, int size);

	/** memcpy関数. **/
	protected static native void memcpy(long dest, long src, int size);

	/** get系ByteBuffer.**/
	protected static native byte getByte(long address);	
	/** put系ByteBuffer.**/
	protected static native void putByte(long address, byte value);
	/** get系ByteBufferBinary. **/
	protected static native void getBinary(long address, byte[] buf,
		int offset, int length);
	/** put系ByteBufferBinary. **/
	protected static native void putBinary(long address, byte[] buf,
		int offset, int length);
	
	/**
	 * Each typed accessor takes an absolute native address rather than a base plus an offset.
	 */
	protected static native void putChar(long address, char value);
	protected static native char getChar(long address);
	protected static native void putShort(long address, short value);
	protected static native short getShort(long address);
	protected static native void putInt(long address, int value);
	protected static native int getInt(long address);
	protected static native void putLong(long address, long value);
	protected static native long getLong(long address);
	
	/** バイナリ同士のequals. **/
	protected static native int equalsBinary(long address1, long address2,
		int length);
	
	/** FNV＿1AHash.**/
	protected static native long fnv64(long address, int length);
	
	/** バイナリからバイナリデータ検索. **/
	protected static native int indexOf(long address, int length,
		byte[] target, int targetLength);
	
	/** バイナリからバイナリデータ逆方向検索. **/
	protected static native int lastIndexOf(long address, int start,
			int length, byte[] target, int targetLength);
	
	/** バイナリのコンパクト処理. **/
	protected static native int compact(long address, int length, int start,
			int size);
	
	
	
	
	
	
	/** ファイルオープン. **/
	protected static native long open(int accessMode, int openOption, int ioOption,
		byte[] path);
	/** ファイルクローズ. **/
	protected static native void close(long handle);
	/** ファイル内容のflush処理. **/
	protected static native int fsync(long handle);
	/** 先頭から読み込み. **/
	protected static native int sRead(long handle, long buffer, int length);
	/** バイナリ読み込み. **/
	protected static native int read(long handle, long seek, long address,
		int offset, int length);
	/** 先頭から書き込み. **/
	protected static native int sWrite(long handle, long buffer, int length);
	/** バイナリ書き込み. **/
	protected static native int write(long handle, long seek, long address,
		int offset, int length);
	/** ファイル長を取得. **/
	protected static native long getLength(long handle);
	/** ファイル長を設定. **/
	protected static native int setLength(long handle, long length);
	/** 現在のSeek位置を取得. **/
	protected static native long getSeek(long handle);
	/** Mmap生成.[out]は[0]:address, [1]:handleが返されます. **/
	protected static native int createMmap(long[] out,
		long handle, int openMode, long offset, int length);
	/** Mmapクローズ. **/
	protected static native int closeMmap(long handle, long address, int length);
	/** Mmap強制書き込み. **/
	protected static native int flushMmap(long address, int length);
	/** PAGE単位の長さを取得. **/
	protected static native int pageFileLength();
	/** PAGE単位のシフト値を取得. **/
	protected static native int pageFileShift();
	/** Mmap使用長.**/
	protected static native int mmapLength(int length);
	
	
	
	/** adler32処理. **/
	protected static native int adler32(int adler, long src, int len);
	/** lzo圧縮. **/
	protected static native int lzo1xCompress(long src, int len, long out, int[] outLen, long buf);
	/** lzo解凍. **/
	protected static native int lzo1xDecompress(long src, int len, long out, int[] outLen, long buf);
	/** snappy MaxCompressLength長を取得. **/
	protected static native int snappyMaxCompressedLength(int srcLength);
	/** snappy圧縮. **/
	protected static native int snappyCompress(long src, int srcLength, long out, int[] outLen);
	/** snappy解凍. **/
	protected static native int snappyDecompress(long src, int srcLength, long out, int[] outLen);
	
	

}
