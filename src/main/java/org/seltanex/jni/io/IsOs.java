/*
 * Reports the JVM word size and the OS family through one shared instance. Both checks read system
 * properties on every call and return -1 when the value is not recognized.
 */
package org.seltanex.jni.io;

import java.io.File;

/**
 * OS・JavaVM条件の判別.
 */
final class IsOs {
	private static final IsOs SNGL = new IsOs();

	private IsOs() {}

	/** オブジェクトを取得. **/
	public static final IsOs getInstance() {
		return SNGL;
	}

	/** JavaVMのビット数を取得(判別不能の場合は-1). **/
	public int getBit() {
		String m = System.getProperty("sun.arch.data.model");
		if("64".equals(m)) {
			return 64;
		} else if("32".equals(m)) {
			return 32;
		}
		return -1;
	}

	/** OSを取得(1:POSIX系, 33:WINDOWS, -1:判別不能). **/
	public int getOS() {
		if(System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
			return 33;
		} else if("/".equals(File.separator)) {
			return 1;
		}
		return -1;
	}
}
