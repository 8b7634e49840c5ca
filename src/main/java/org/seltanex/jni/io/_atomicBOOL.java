package org.seltanex.jni.io;

/**
 * スレッドセーフなboolean.
 */
final class _atomicBOOL {
	private volatile boolean value;

	/** コンストラクタ. **/
	public _atomicBOOL(boolean value) {
		this.value = value;
	}

	/** 値を取得. **/
	public boolean get() {
		return value;
	}

	/** 値を設定. **/
	public void set(boolean value) {
		this.value = value;
	}
}
