/*
 * Provides special value types. NValue carries a java.sql.Types code for a typed null, while
 * BValue and CValue keep binary or UTF-8 character data in a file instead of in memory. Their
 * constructors either fill a new temp file from bytes, a Blob or a Clob, or adopt a given file,
 * and readers open fresh streams on that file. close() deletes the file, and after that getFile(),
 * and so every read, throws.
 */
package jp.co.fennera.usax.util.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Blob;
import java.sql.Clob;

import jp.co.fennera.usax.USAXException;
import jp.co.fennera.usax.util.io.FileIO;

/**
 * 特殊な値の型<br>
 * <br>
 * NValue : 型を持つnull値<br>
 * BValue : 一時ファイルに保持するバイナリデータ<br>
 * CValue : 一時ファイルに保持する文字データ(UTF-8)<br>
 */
public final class Values {

	private Values() {
	}

	/**
	 * 型(java.sql.Types)を持つnull値
	 */
	public static class NValue implements Serializable {
		private static final long serialVersionUID = 2016L;
		private final int _type;

		public NValue(int pmType) {
			_type = pmType;
		}

		/**
		 * @return java.sql.Typesの値
		 */
		public int getType() {
			return _type;
		}

		@Override
		public String toString() {
			return "NULL";
		}
	}

	/**
	 * 一時ファイルに保持する大容量データの共通部分<br>
	 * 保持するファイルはclose()で削除される。<br>
	 */
	abstract static class LargeValue implements Serializable {
		private static final long serialVersionUID = 2016L;
		/**
		 * Set to null by close(). Serialization carries only the File's path, not the data in the
		 * file.
		 */
		private File _file;

		LargeValue(File pmFile) {
			if (pmFile == null) {
				throw new USAXException("引数のファイル名は必須です");
			}
			_file = pmFile;
		}

		LargeValue() {
			try {
				// Subclass constructors that take bytes or a Blob or Clob run this constructor
				// implicitly, so the file exists before they write to it. deleteOnExit removes the
				// file at JVM exit if close() is never called.
				_file = File.createTempFile("usax", "_BLOB");
				_file.deleteOnExit();
			} catch (IOException ex) {
				throw new USAXException(ex, "大容量データ用の一時ファイルが作成できませんでした(アクセス権を確認してください)");
			}
		}

		/**
		 * @return データを保持するファイル
		 */
		public File getFile() {
			if (_file == null) {
				throw new USAXException("このオブジェクトは既に閉じられています");
			}
			return _file;
		}

		/**
		 * @return データのバイト数
		 */
		public long length() {
			return getFile().length();
		}

		/**
		 * 保持しているバイト列を返す
		 */
		public byte[] getBytes() throws IOException {
			return Files.readAllBytes(getFile().toPath());
		}

		/**
		 * 一時ファイルを削除して閉じる
		 */
		public void close() {
			if (_file != null) {
				_file.delete();
				_file = null;
			}
		}

		void write(byte[] pmData) {
			// FileOutputStream truncates the file, so a second write replaces the content instead
			// of appending to it.
			try (OutputStream out = new FileOutputStream(getFile())) {
				out.write(pmData);
			} catch (IOException ex) {
				throw new USAXException(ex, "大容量データ用の一時ファイルが作成できませんでした(アクセス権を確認してください)");
			}
		}

		InputStream open() {
			try {
				// Each call opens a new stream that the caller must close. The file stays until
				// close().
				return new FileInputStream(getFile());
			} catch (IOException ex) {
				throw new USAXException(ex, "ファイルが見つかりません(ファイルパスおよびアクセス権を確認してください) - " + _file);
			}
		}
	}

	/**
	 * バイナリデータ
	 */
	public static class BValue extends LargeValue {
		private static final long serialVersionUID = 2016L;

		public BValue(byte[] pmData) {
			write(pmData);
		}

		/**
		 * 指定のファイルをそのまま保持する(close()で削除される)
		 */
		public BValue(File pmFile) {
			super(pmFile);
		}

		public BValue(Blob pmData) {
			try (InputStream in = pmData.getBinaryStream(); OutputStream out = new FileOutputStream(getFile())) {
				FileIO.copyStream(out, in);
			} catch (Exception ex) {
				// Deletes the partly filled temp file before rethrowing, so a failed copy leaves
				// nothing on disk.
				close();
				throw new USAXException(ex, "大容量データ用の一時ファイルが作成できませんでした(アクセス権を確認してください)");
			}
		}

		/**
		 * @return データの読込みストリーム
		 */
		public InputStream getInputStream() {
			return open();
		}
	}

	/**
	 * 文字データ
	 */
	public static class CValue extends LargeValue {
		private static final long serialVersionUID = 2016L;

		/**
		 * The bytes are stored as given, and getInputStreamReader decodes them as UTF-8, so they
		 * must already be UTF-8.
		 */
		public CValue(byte[] pmData) {
			write(pmData);
		}

		/**
		 * 指定のファイル(UTF-8)をそのまま保持する(close()で削除される)
		 */
		public CValue(File pmFile) {
			super(pmFile);
		}

		public CValue(Clob pmData) {
			try (Reader in = pmData.getCharacterStream();
					Writer out = new OutputStreamWriter(new FileOutputStream(getFile()), StandardCharsets.UTF_8)) {
				FileIO.copyStream(out, in);
			} catch (Exception ex) {
				close();
				throw new USAXException(ex, "大容量データ用の一時ファイルが作成できませんでした(アクセス権を確認してください)");
			}
		}

		/**
		 * @return データの読込みストリーム
		 */
		public Reader getInputStreamReader() {
			return new InputStreamReader(open(), StandardCharsets.UTF_8);
		}
	}
}
