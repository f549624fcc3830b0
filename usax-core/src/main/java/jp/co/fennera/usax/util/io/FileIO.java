package jp.co.fennera.usax.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * ストリームの入出力ユーティリティ<br>
 * <br>
 * 入力を終端まで読込み、出力先へ書き出す。ストリームは閉じない。<br>
 */
public final class FileIO {

	private FileIO() {
	}

	/**
	 * バイナリの複写(出力先がnullの場合は読み捨てる)
	 *
	 * @param pmOut 出力先
	 * @param pmIn 入力元
	 * @return 複写したバイト数
	 * @throws IOException 入出力に失敗
	 */
	public static long copyStream(OutputStream pmOut, InputStream pmIn) throws IOException {
		if (pmOut == null) {
			// With no output the input is still read to its end, and the number of bytes read is
			// returned.
			return pmIn.transferTo(OutputStream.nullOutputStream());
		}
		long size = pmIn.transferTo(pmOut);
		// Flushes but never closes; the caller still owns both streams.
		pmOut.flush();
		return size;
	}

	/**
	 * 文字データの複写(出力先がnullの場合は読み捨てる)
	 *
	 * @param pmOut 出力先
	 * @param pmIn 入力元
	 * @return 複写した文字数
	 * @throws IOException 入出力に失敗
	 */
	public static long copyStream(Writer pmOut, Reader pmIn) throws IOException {
		if (pmOut == null) {
			return pmIn.transferTo(Writer.nullWriter());
		}
		long size = pmIn.transferTo(pmOut);
		pmOut.flush();
		return size;
	}
}
