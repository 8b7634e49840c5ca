package org.seltanex.jni.io;

import java.nio.ByteBuffer;

/**
 * SeabassNativeIOクラスの生成管理(ファクトリ).
 */
public abstract class SeabassNativeIOFactory {
	/**
	 * Private constructor on an abstract class: only the static factory methods are usable.
	 */
	private SeabassNativeIOFactory() {}

	/**
	 * 高速モードかチェック.
	 */
	protected static boolean _fastFlag = false;
	
	/**
	 * ネイティブ用のメモリを作成.
	 * 
	 * @param length
	 * @return
	 */
	public static final NativeBuffer newInstanceMemory(int length) {
		// Every factory method reads _fastFlag at call time and returns the Fast variant when it
		// is set.
		if (_fastFlag) {
			return new FastMemoryBuffer(length);
		}
		return new MemoryBuffer(length);
	}

	/**
	 * nioのByteBufferをNative用のByteBufferに変換.
	 * 
	 * @param buf
	 * @return
	 * @throws Exception
	 */
	public static final NativeByteBuffer newInstanceByteBuffer(ByteBuffer buf)
		throws Exception {
		if (_fastFlag) {
			return new FastMemoryByteBuffer(buf);
		}
		return new MemoryByteBuffer(buf);
	}

	/**
	 * nioのByteBufferをNative用のByteBufferに変換.
	 * 
	 * @param buf
	 * @param offset
	 * @param length
	 * @return
	 * @throws Exception
	 */
	public static final NativeByteBuffer newInstanceByteBuffer(ByteBuffer buf,
		int offset, int length) throws Exception {
		if (_fastFlag) {
			return new FastMemoryByteBuffer(buf, offset, length);
		}
		return new MemoryByteBuffer(buf, offset, length);
	}
	
	/**
	 * nativeのランダムI/Oを作成.
	 * 
	 * @param opt
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static final NativeRandomIO newInstanceRandomIO(int opt, String name)
		throws Exception {
		if (_fastFlag) {
			return new FastNativeRandomIO(opt, name);
		}
		return new NativeRandomIO(opt, name);
	}

	/**
	 * 現在の設定状態を取得.
	 * 
	 * @return
	 */
	public static final boolean isFastMode() {
		return _fastFlag;
	}
	
	/**
	 * 実行モードを設定.
	 * 
	 * @param mode
	 * @return
	 */
	public static final boolean setFastMode(boolean mode) {
		// Returns the previous mode so a caller can restore it. Only objects created afterwards
		// are affected.
		boolean ret = _fastFlag;
		_fastFlag = mode;
		return ret;
	}
	
}
