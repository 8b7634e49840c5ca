/*
 * Compresses the file named by the first argument into the same name with .lzo added, then
 * decompresses that copy and compares it byte by byte with the source. It prints both file sizes
 * and whether the contents match. The LZO streams wrap the native file streams in both passes.
 */
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.seltanex.jni.io.LzoInputStream;
import org.seltanex.jni.io.LzoOutputStream;
import org.seltanex.jni.io.NativeInputStream;
import org.seltanex.jni.io.NativeOutputStream;

/**
 * FILEをFILE.lzoにLZO圧縮し、読み戻して内容を比較するサンプル.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		String name = args[0];
		String lzo = name + ".lzo";
		byte[] b = new byte[8192];
		int n;
		// 圧縮.
		try(InputStream in = new NativeInputStream(name);
			OutputStream out = new LzoOutputStream(new NativeOutputStream(lzo))) {
			while((n = in.read(b)) != -1) {
				out.write(b, 0, n);
			}
		}
		// 解凍して元のファイルと比較.
		boolean same = true;
		try(InputStream src = new NativeInputStream(name);
			InputStream in = new LzoInputStream(new NativeInputStream(lzo))) {
			int c;
			while((c = src.read()) != -1) {
				same &= c == in.read();
			}
			// Any byte left in the decompressed stream after the source ends counts as a mismatch.
			same &= in.read() == -1;
		}
		System.out.println(name + ": " + new File(name).length() + " bytes");
		System.out.println(lzo + ": " + new File(lzo).length() + " bytes");
		System.out.println(same ? "match" : "differ");
	}
}
