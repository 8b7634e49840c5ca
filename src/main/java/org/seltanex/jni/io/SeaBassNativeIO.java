/*
 * Exposes the library version string through a static accessor; the class cannot be instantiated.
 */
package org.seltanex.jni.io;

/**
 * SeabassNativeIOのバージョン情報を管理するためのクラス.
 */
public class SeaBassNativeIO {

	private SeaBassNativeIO() {
	}

	/**
	 * バージョン名を取得.
	 *
	 * @return String
	 */
	public static final String getVersion() {
		return NativeIODefine.VERSION;
	}

}
