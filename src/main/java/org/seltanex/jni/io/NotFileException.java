/*
 * An IOException type that carries only a message; the native streams throw it when a file is
 * missing.
 */
package org.seltanex.jni.io;

import java.io.IOException;

/**
 * ファイルが存在しない場合の例外.
 */
public class NotFileException extends IOException {
	private static final long serialVersionUID = 1L;

	/** コンストラクタ. **/
	public NotFileException(String message) {
		super(message);
	}
}
