/*
 * Reads a multipart request body straight from the servlet input stream, one part at a time,
 * through one 4096-byte buffer that every read path shares. The constructor builds the search
 * pattern from the Content-Type boundary. skip() consumes everything before the first boundary,
 * and readHeaders() then collects a part's header block. readBodyData() or discardBodyData() drain
 * the body through a SubStream that stops just before the next boundary, and readBoundary() then
 * steps over that boundary and reports whether another part follows. The steps rely on this order,
 * because each leaves _head, _read and _length where the next one expects them. ParameterParser
 * splits Content-Type and Content-Disposition values into parameters with lowercase keys, and
 * turns header text into FileItemHeaders.
 */
package jp.co.fennera.usax.web.event.io.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fennera.usax.configuration.ResourceFactory;
import jp.co.fennera.usax.util.io.FileIO;
import jp.co.fennera.usax.web.WebException;

//###########################################################################
//クラス : MultipartStream
//解説 : 共通の受信データをMultiPartsと同じボディーフォーマットのデータ
//　　　 用に変換するクラス。
//			変換の結果はMultiPartsとほぼ同様に扱う事が出来る。
//			ただし、ほぼ同様に扱うだけでありMimeMessageは解釈しない、
//			また扱えるのはItem毎の入出力だけである。InputStream系のIOで
//			なければ参照出来ない。
//構成  : static class MultipartStream.ParameterParser;
//			static class MultipartStream.ParameterParser.Parser;
//###########################################################################
public class MultipartStream {
	//#######################################################################
	//定数定義
	//#######################################################################
	static final int		BUFFER_SIZE = 4096;
	/**
	 * Put in front of the Content-Type boundary to form the pattern that is searched for. Its
	 * first two bytes equal SEPARATOR_PART, which skip() relies on when it drops them for the
	 * first boundary.
	 */
	static final byte[]	PREFIX_BOUNDARY	= {0x0D,0x0A,0x2D,0x2D};
	static final byte[]	SEPARATOR_PART	= {0x0D,0x0A};
	/**
	 * readHeaders() stops once these four bytes arrive in a row, so its text ends with an empty
	 * line, which is where parseHeader() stops.
	 */
	static final byte[]	SEPARATOR_HEAD	= {0x0D,0x0A,0x0D,0x0A};
	/**
	 * When these two bytes follow a boundary, it is the last one, and readBoundary() answers
	 * false.
	 */
	static final byte[]	TERMINATOR			= {0x2D,0x2D};

	/**
	 * Shared by readByte(), findSeparator() and every SubStream; the unread bytes are always the
	 * range [_head, _read).
	 */
	private final byte[] _buff = new byte[BUFFER_SIZE];

	private InputStream	inputStream;
	private byte[]			_boundary;
	/**
	 * Number of leading _boundary bytes that are matched and stepped over; equals _boundary.length
	 * except while skip() runs.
	 */
	private int				_length;
	private int				_head;
	private int				_read;

	//#########################################################################
	//staticメソッド :
	//#########################################################################
	//===============================================================
	//解説 : byte配列比較メソッド
	//返値 : boolean 同風かどうか true ; 同じ false ; 異なる
	//引数 : byte[] pmDat1 : 対象の配列1
	//引数 : byte[] pmDat2 : 対象の配列2
	//===============================================================
	public static boolean compareTo(byte[] pmDat1,byte[] pmDat2){
		// Two nulls count as equal and one null as different; otherwise the lengths must match,
		// then every byte.
		if(pmDat1 == null && pmDat2 == null)	return true;
		if(pmDat1 == null)							return false;
		if(pmDat2 == null)							return false;
		if(pmDat1.length != pmDat2.length) 		return false;
		for(int i=0;i<pmDat1.length;i++)
			if(pmDat1[i] != pmDat2[i]) 			return false;
		return true;
	}
	//===============================================================
	//解説 :  byte配列内の一致箇所を見つける
	//返値 : int 境界を発見した場所の引数である、pmDatの配列のインデックス
	//引数 : byte[] pmDat  　　　：検索対象の配列
	//引数 : byte   pmByte　　　：条件の1byte
	//引数 : int		pmBeg　　　：検索開始位置
	//引数 : int		pmEnd　　　：検索終了位置
	//===============================================================
	public static int findByte(byte[] pmData,byte pmByte,int pmBeg,int pmEnd){
		// Scans the half-open range [pmBeg, pmEnd) and returns the first index holding pmByte, or
		// -1; e.g. searching {5,7,7} for 7 from 0 to 3 gives 1.
		for(int i=pmBeg;i<pmEnd;i++) if(pmData[i] == pmByte) return i;
		return -1;
	}

	//#########################################################################
	//公開:
	//#########################################################################
	//===============================================================
	//解説 : 境界の直後を読み、続きのパートがあればtrue、
	//			 終端(--)であればfalseを返す
	//===============================================================
	public boolean readBoundary() throws WebException{
		byte[]	marker = new byte[2];
				// close() leaves _head on the first byte of the boundary, so adding _length lands
				// just past it.
				_head += _length;
		marker[0]=readByte();
		// A first byte equal to the last byte of SEPARATOR_PART counts on its own as the start of
		// a next part; otherwise a second byte is read, and the pair must equal TERMINATOR or
		// SEPARATOR_PART.
		if(marker[0] == 0x0A) return true;
		marker[1]=readByte();
			if(compareTo(marker,TERMINATOR))		return false;
		if(compareTo(marker,SEPARATOR_PART))	return true;

		throw new WebException("[予期しないエラー]規格に適合していないデータ");
	}
	//===============================================================
	//解説 : 1行単位にHeader情報を(今のところ)必ず文字列として抜き出す
	//===============================================================
	public String readHeaders() throws WebException{
		ByteArrayOutputStream out  = new ByteArrayOutputStream();
		byte		 					buff = 0x00;
		int				 			indx = 0;
		int		 					size = 0;

		// indx counts how many SEPARATOR_HEAD bytes have matched in a row; a mismatch resets it to
		// 0, so the loop ends only after all four arrive one after another, and they are kept in
		// the text.
		while(indx < SEPARATOR_HEAD.length){
			buff = readByte();
			// The count includes the separator bytes, so a header block over 10240 bytes fails
			// before it is decoded.
			if(10*1024 < ++size) throw new WebException("[仕様]ヘッダーのサイズが10240Bytesを超えています");
			if(buff == SEPARATOR_HEAD[indx]) ++indx;
			else										 indx = 0;
			out.write(buff);
		}
		// Decoded with the charset named by servlet.character.code; an unknown name or any lookup
		// failure becomes a WebException.
		try{		return out.toString(ResourceFactory.get().get("servlet.character.code"));
		}catch(Exception ex){
			String	eTxt = "[実装の問題]エンコーディングに失敗しました";
			String	help = "(common.propertiesのservlet.character.codeを見直してください)";
			throw new WebException(eTxt + help);
		}
	}

	/**
	 * データ入出力<br>
	 *
	 * @param pmOut 出力先のポインター
	 * @return long サイズ
	 */
	public long readBodyData(OutputStream pmOut) throws WebException {
		try {
			// The SubStream ends just before the next boundary, so the copy covers only this
			// part's body; any failure, including the stream ending early, is wrapped in
			// WebException.
			return FileIO.copyStream(pmOut, getSubStream());

		} catch(Exception ex) {
			throw new WebException(ex, "Body部分の読込みに失敗");
		}
	}

	/**
	* データ未出力<br>
	*
	* @return long 何バイト読み込まれましたか
	*/
	public long discardBodyData() throws WebException {
	   return readBodyData(null);
	}
	//===============================================================
	//解説 : MultiPartを見立てているが外と内の最大を取得することは無い
	//			 ので,データの終端を知るメソッドを呼び
	//			 ストリーム系のAPIで処理する
	//===============================================================
	public SubStream getSubStream(){
		// The SubStream searches the buffer from the current _head when it is built, so each part
		// needs a new one, created after readHeaders().
		return new SubStream();
	}

	/**
	 * skip<br>
	 */
	public boolean skip(){
		// The first boundary has no SEPARATOR_PART in front of it, so the pattern is shifted two
		// bytes left and _length is shortened; e.g. a 10-byte boundary gives a 14-byte pattern,
		// searched and stepped over as its last 12 bytes.
		System.arraycopy(_boundary,2,_boundary,0,_boundary.length-2);
		_length=_boundary.length-2;
		// Discards everything up to that first boundary, then steps over it; any failure, such as
		// a body with no boundary, gives false.
		try{	discardBodyData();
				return readBoundary();
		}catch(Exception ex){ return false;
		}finally{
			// Restores the full pattern on every outcome; System.arraycopy copies overlapping
			// ranges as if through a temporary array, so this two-byte right shift keeps the bytes
			// intact, and the two freed bytes are set back to the first two PREFIX_BOUNDARY bytes.
			System.arraycopy(_boundary,0,_boundary,2,_boundary.length-2);

			_boundary[0]=0x0D; // Boudaryの分更新
			_boundary[1]=0x0A; // Boudaryの分更新
			_length=_boundary.length;
		}

	}
	//#######################################################################
	//Constractor:
	//#######################################################################
	public MultipartStream(HttpServletRequest pmReq) throws WebException{
		byte[] boundary = null;
		String contType = pmReq.getContentType();
				 boundary = ParameterParser.getBoundary(contType);
		// Without a boundary parameter in Content-Type there is nothing to split the body on, so
		// construction fails.
		if(boundary == null) throw new WebException("[想定外の問題]バウンダリの取得に失敗");
		// PREFIX_BOUNDARY followed by the boundary bytes; e.g. a 10-byte boundary gives a 14-byte
		// _boundary and a _length of 14.
		_boundary = new byte[boundary.length + PREFIX_BOUNDARY.length];
		_length	 = _boundary.length;
		// _head equal to _read means the buffer is empty, so the first readByte() or SubStream
		// refill loads from the stream.
		_head		 = 0;
		_read		 = 0;

		System.arraycopy(PREFIX_BOUNDARY,0,_boundary,0,PREFIX_BOUNDARY.length);
		System.arraycopy(boundary,0,_boundary,PREFIX_BOUNDARY.length,boundary.length);
		try{		inputStream = pmReq.getInputStream();
		}catch(Exception ex){
			throw new WebException(ex,"Requestの入力ストリームの取得に失敗");
		}
	}
	//#######################################################################
	//private:
	//#######################################################################
	//===============================================================
	//解説 : バッファを経由して1byteずつ読み込む
	//			 バッファが空の時だけ入力ストリームからまとめて読み込む
	//===============================================================
	private byte readByte() throws WebException{
		// Refills only once every buffered byte is used, starting again at index 0; end of stream
		// throws WebException instead of returning a marker.
		if(_head == _read){
			_head	= 0;
			try{	_read = inputStream.read(_buff,_head,BUFFER_SIZE);
					if(_read == -1) throw new WebException("これ以上読込める" +
																				 "データはありません");
			}catch(Exception ex){ throw new WebException(ex,"データの読込みに失敗");
			}
		}
		return _buff[_head++];
	}
	//===============================================================
	//解説 : バッファ内の境界を見つける(かも知れないヶ所を見つけ出す)
	//===============================================================
	private int findSeparator(){
		int		 pos	= -1;
		int		 indx = 0;
		// Last index at which a full _length-byte match still fits; e.g. _read 100 and _length 14
		// give 86, so a boundary starting at 90 is only found after SubStream refills the buffer.
		int	 boyCea = _read - _length;

		pos = _head;
		while(pos <= boyCea && indx != _length){
			// Jumps to the next copy of the pattern's first byte, then compares the rest; after a
			// partial match the search goes on one byte past that start.
			pos = findByte(_buff,_boundary[0],pos,_read);
			if(pos == -1 || boyCea < pos) return -1;

			indx = 1;
			while(indx < _length && _buff[pos+indx] == _boundary[indx]) ++indx;
			++pos;
		}
		// pos was moved one past the start of the match, hence pos-1.
		return (indx == _length) ? pos-1 : -1;
	}

	//###########################################################################
	//内部クラス : SubStream
	//解説 : 通常のインターフェースと同じ読込方法を実現させるために
	//　　　 使用する
	//###########################################################################
	class SubStream extends InputStream{
		private int		 pos;
		private int		 pad;
		private boolean closed;
		//===============================================================
		//解説 : 境界を探す(かも知れない場所を見つけ出す):
		//===============================================================
		private void findSeparator(){
			pos = MultipartStream.this.findSeparator();
			// With no boundary in view, pad holds back up to _boundary.length tail bytes, since
			// they may be a boundary cut off by the buffer end; e.g. 3 bytes left give pad 3, and
			// 500 left give pad _boundary.length.
			if(pos == -1){
				int region = _boundary.length;
				int limit  = _read - _head;
				pad = region < limit?region:limit;
			}
		}
		//===============================================================
		//解説 : 境界もしくはバッファ内のデータを動かして境界でない所を
		//				使用可能にする(データをバッファ途中まで進める)
		//===============================================================
		private int makeAvailable() throws IOException{
			int size	= 0;
			int read	= 0;
			// A boundary already in the buffer means this part's data ends there, so 0 signals the
			// end of the part.
			if(pos != -1) return 0;
			// Moves the held-back tail to the front, so that a boundary split across two reads can
			// still be matched once more bytes arrive.
			System.arraycopy(_buff,_read-pad,_buff,0,pad);
			_head = 0;
			_read = pad;
			do{
				// Fills the space after the kept bytes; a stream that ends before the next
				// boundary is an error here.
				if((read = inputStream.read(_buff,_read,BUFFER_SIZE-_read)) == -1)
					throw new IOException("InputStreamが終了している");
				_read += read;
				// Rescans after each read; the loop repeats while nothing is readable and no
				// boundary is found, e.g. when the buffer holds only pad bytes.
				findSeparator();

			}while((size = available()) <= 0 && pos == -1);
			return size;
		}
		//===============================================================
		//解説 : バッファ内に境界は存在せず読み込めるデータがあるか？
		//===============================================================
		public int available() throws IOException{
			// With no boundary, the pad tail is not offered; with one, data runs only up to its
			// first byte.
			if(pos == -1) return _read-_head-pad;
			return pos-_head;
		}
		//===============================================================
		//解説 : 1byte単位で読込むstream用のメソッド。
		//　　　 最上位ビットが1のbyteも0～255の値に変換して返す
		//===============================================================
		public int read() throws IOException{
			if(closed) throw new IOException("既に閉じられている");
			if(available() == 0){
				if(makeAvailable() == 0) return -1;
			}
			int buf = _buff[_head++];
			// Example: a stored byte of -56 comes back as 200, which leaves -1 free to mean end of
			// part.
			return (-1 < buf) ? buf : buf + 256;
		}
		//===============================================================
		//解説 : 指定配列数分の配列に読込むメソッド。"InputStream.read"
		//				とほぼ同等の作用と入力値で残りのデータがpmLen以下の
		//				場合すべてを配列に書き込みpmLen以上の場合はpmLen分を
		//				配列に書き込む。データが全く無い時はpmLenに関係なく-1を
		//				返す。
		//
		//返値 : int -1	 ; 暗黙的にstreamの終了を報告する
		//			int	 詰め込まれたデータ数
		//引数 : byte[] pmOut ; 出力先
		//引数 : int		pmOff ; 出力先のオフセット
		//引数 : int		pmLen ; 読み込む最大のデータ数
		//===============================================================
		public int read(byte[] pmOut,int pmOff,int pmLen) throws IOException{
			int size = 0;
			if(closed) throw new IOException("既に閉じられている");
			// A zero or negative length reads nothing and does not signal the end.
			if(pmLen < 1) return 0;

			if((size = available()) == 0){
				// A 0 from makeAvailable() means the boundary comes next, which is reported as -1.
				if((size = makeAvailable()) == 0) return -1;
			}
			size = Math.min(size,pmLen);
			System.arraycopy(_buff,_head,pmOut,pmOff,size);
			_head += size;
			return size;
		}
		//===============================================================
		//解説 : バッファ内のすべてのデータを読取るまで境界位置を
		//				変えつつ読み込むloop処理
		//===============================================================
		public void close() throws IOException{
			if(closed) return;
			// The loop stops only when _head sits on the boundary, since both calls give 0 only
			// then; readBoundary() depends on that position.
			for(long s; (s = available()) != 0 || (s = makeAvailable()) != 0; )
				skip(s);
			closed = true;
		}
		//===============================================================
		//解説 : 残りのデータを指定分読み飛ばす
		//===============================================================
		public long skip(long pmSize) throws IOException{
			if(closed) throw new IOException("[例外]このStreamは既に閉じられています");
			long size = 0;
			if((size = available()) == 0 && (size = makeAvailable()) == 0)
					return 0;
			// Never moves past the boundary or past the bytes now readable, so a caller may get
			// less than it asked for.
			size = Math.min(size,pmSize);
			_head += size;
			return size;
		}
		//=============================================================
		//解説 : バッファ内に別データが混ざっていないかの調整
		//=============================================================
		SubStream(){
			// Finds a boundary already in the buffer from _head, so bytes left over from earlier
			// reads are served before any refill.
			findSeparator();
		}
	}

	//################################################################
	//クラス : ParameterParser
	//解説	 : 字句解析用クラス
	//################################################################
	static class ParameterParser {
		//=========================================================
		//定数定義 :
		//=========================================================
		static final String FORM_DATA	 = "form-data";
		static final String ATTACHMENT = "attachment";
		//===============================================================
		//解説 : boundaryにあたり境界部分(なのか保証は無い)を見つけトークン化
		//返値 : 境界(ではないかも知れない頭1行目にあるbyte列)
		//引数 : String pmContentType 共通の受信データの型
		//===============================================================
		static byte[] getBoundary(String pmContentType) throws WebException {
			Parser				parser	 = new Parser();
			// Content-Type parameters may be split by ';' or ','; whichever of them comes first in
			// the text is used.
			Map<String,String> params	 = parser.parse(pmContentType,new char[] {';' , ','});
			String					boundary	 = params.get("boundary");
			String					charCode	 = null;
			// Null when Content-Type is missing, has no boundary parameter, or has one without
			// '='.
			if(boundary == null)	return null;
			// The configured charset turns the boundary into bytes; an unsupported charset name
			// falls back to the platform default, and other failures become WebException.
			try{	charCode = ResourceFactory.get().get("servlet.character.code");
					return boundary.getBytes(charCode);
			}catch(UnsupportedEncodingException wr){ return boundary.getBytes();
			}catch(Exception ex){ throw new WebException(ex,"Boundaryの取得に失敗");}
		}
		//===============================================================
		//解説 : Content-Dispositonの情報からフィールド名を抜き出す
		//			 form-dataなのでほぼ name="パラメータ名" の属性を見つける
		//返値 : name属性の値(form-dataでなければnull)
		//引数 : String pmDisposition Content-Dispositionの値
		//===============================================================
		static String getFieldName(String pmDisposition){
			Parser				parser = new Parser();
			Map<String,String> params = null;
			String					name	 = null;
			if(pmDisposition != null){
				// Lowercased only for the type check; parameters come from the original text, and
				// the parser lowercases their keys.
				name = pmDisposition.toLowerCase();
				if(name.startsWith(FORM_DATA)){
					params = parser.parse(pmDisposition,new char[]{';'});
					name	 = params.get("name");
					// A form-data value without a name gives an empty string; any other
					// disposition gives null.
					return (name == null) ? "" : name.trim();
				}
			}
			return null;
		}
		//===============================================================
		//解説 : Content-Dispositonの情報からfilename情報を抜き出す
		//			 form-dataの形式なのでfilenameを見つける
		//返値 : filename属性の値からディレクトリ部分を除いたファイル名
		//引数 : String pmDisposition Content-Dispositionの値
		//===============================================================
		static String getFileName(String pmDisposition){
			Parser				parser = new Parser();
			Map<String,String> params = null;
			String					name	 = null;
			if(pmDisposition != null){
				name = pmDisposition.toLowerCase();
				if(	   name.startsWith(FORM_DATA)
						|| name.startsWith(ATTACHMENT)){
					params = parser.parse(pmDisposition,new char[] {';'});
					name	 = params.get("filename");
					// An empty string, not null, when filename is missing or has no value.
					if(name == null) return "";
					name = name.replace("\\","/").trim();
					return name.substring(name.lastIndexOf('/') + 1);
				}
			}
			return null;
		}
		//#############################################################
		//解説 : ヘッダー文字列を行単位で解析し、継続行を連結して
		//			 FileItemHeadersにまとめる
		//#############################################################
		static MultiPartParser.FileItemHeaders parseHeader(String pmText){
			int end = 0;
			int tmp = 0;
			int top	= 0;
			MultiPartParser.FileItemHeaders headers
				= new MultiPartParser.FileItemHeaders();
			int						len		= pmText.length();
			StringBuilder	header;
			for(;;){
				 // end is the CR of the line's CRLF; an empty line, as at the end of readHeaders()
				 // text, stops the loop.
				 end = findEndOfLine(pmText,top);
				if(top == end) break;
				header = new StringBuilder(pmText.substring(top,end));
				// Steps over the CRLF; the lines after it that begin with a space or tab are
				// folded into this header with one space, e.g. "A: x" and "  y" become "A: x y".
				top		 = end + 2;
				while(top < len){
					tmp = top;
					while(tmp < len){
						char ch = pmText.charAt(tmp);
						if(ch != ' ' && ch != '\t')
							break;
						++tmp;
					}
					// A line with no leading whitespace starts the next header.
					if(tmp == top) break;
					//ヘッダーの続きを再びチェック
					end = findEndOfLine(pmText,tmp);
					header.append(" ").append(pmText,tmp,end);
					top = end + 2;
				}
				parseHeader(headers,header.toString());
			}
			return headers;
		}
		//#############################################################
		//解説 : 1行分のヘッダーを名前と値に分けて追加する
		//#############################################################
		static void parseHeader(MultiPartParser.FileItemHeaders pmHeader,String pmText){
			// Splits at the first colon, so values may hold colons; lines without a colon are
			// dropped.
			int indx = pmText.indexOf(':');
			if(indx == -1) return;
			pmHeader.addHeader(pmText.substring(0,indx).trim(),
												 pmText.substring(indx + 1).trim());
		}
		//#############################################################
		//解説 : ^M^J(つまり\r\nの場所)を求める
		//#############################################################
		static int findEndOfLine(String pmText,int pmPos){
			int indx = pmPos;
			for(;;){
				// A CR with no LF after it is stepped over; text with no CRLF, or ending in a lone
				// CR, throws IllegalStateException.
				indx = pmText.indexOf('\r',indx);
				if(indx == -1 || indx + 1	>= pmText.length())
					throw new IllegalStateException("行端文字が見つからない");
				if(pmText.charAt(indx + 1) == '\n')	break;
				++indx;
			}
			return indx;
		}
		//###############################################################
		//内部クラス : Parser
		//解説 : トークンを細かく取ってくる
		//###############################################################
		public static class Parser {
			//===========================================================
			//プロパティ :
			//===========================================================
			private char[] chars = null;
			/**
			 * Parse state that each call overwrites: chars, pos and len are the text and cursor,
			 * and start and end bound the current token.
			 */
			private int		pos	 = 0;
			private int		len	 = 0;
			private int		start= 0;
			private int		end	 = 0;
			//===========================================================
			//引数 : char[] 		pmText 　　トークン化前
			//引数 : char	  		pmChar 　　トークン化に利用する文字
			//引数 : int				pmPos　　　Textのどの位置からか
			//引数 : int	 		pmLen　　　解析する終端位置
			//===========================================================
			private Map<String,String> parse(
				char[]  pmText,
				char	  pmChar,
				int			pmPos,
				int			pmLen){
				// Reads name[=value] pairs split by pmChar: a name without '=' maps to null, empty
				// names are skipped, keys are lowercased, and a later duplicate replaces the
				// earlier one; e.g. form-data; name="f" gives form-data→null and name→f.
				Map<String,String> params = new HashMap<String,String>();
				chars = pmText;
				pos		= pmPos;
				len		= pmLen;
				if(pmText == null) return params;
				char[] terminators;
				while(this.hasChar()){
					terminators = new char[]{'=',pmChar};
					String paramName = this.parseQuotedToken(terminators);
					String paramValue = null;
					if(this.hasChar()){
						if(pmText[this.pos] == '='){
							this.pos++;
							terminators = new char[] {pmChar};
							paramValue = this.parseQuotedToken(terminators);
						}
					}
					// Steps over the separator, so the next pair starts after it.
					if(this.hasChar() && pmText[this.pos] == pmChar) this.pos++;
					if(paramName != null && paramName.length() > 0){
						params.put(paramName.toLowerCase(),paramValue);
					}
				}
				return params;
			}
			//============================================================
			//解説 : 先頭からトークンを取得
			//============================================================
			public Map<String,String> parse(String pmText,char[] pmChar){
				char			separator;
				Map<String,String> result = new HashMap<String,String>();
				if(pmText == null || pmText.length() == 0 || pmChar == null || pmChar.length == 0)
					return result;

				// Picks whichever candidate comes first in the text; e.g. for multipart/form-data;
				// boundary=x with ';' and ',', the ';' at index 19 wins. If no candidate occurs,
				// the first one is used. len only guides this choice; the whole text is still
				// parsed.
				separator = pmChar[0];
				int len = pmText.length();
				for(char c:pmChar){
					int terminator = pmText.indexOf(c);
					if(terminator != -1 && terminator < len){
						separator = c;
						len = terminator;
					}
				}
				char[] list = pmText.toCharArray();
				return this.parse(list, separator, 0, list.length);
			}
			private boolean hasChar(){
				return this.pos < this.len ? true : false;
			}
			//===========================================================
			//解説 : pmList内にpmCharが含まれているか
			//===========================================================
			private boolean isInner(char[] pmList,char pmChar) {
				for (char tmp : pmList)
					if (pmChar == tmp) return true;
				return false;
			}
			private String parseQuotedToken(char[] pmTerm) {
				boolean quoted = false;
				boolean escape = false;
				this.start = this.pos;
				this.end = this.pos;

				// Terminators inside double quotes are ignored; a quote after an unescaped
				// backslash does not toggle quoting, and the backslash stays in the token.
				while(this.hasChar() && (quoted || !isInner(pmTerm,chars[pos]))){
					char s = chars[this.pos];
					if(!escape && s == '"') quoted = !quoted;
					escape	= !escape && s == '\\';
					++end;
					pos	+= 1;
				}
				return this.getToken(true);
			}
			private String getToken(boolean pmQuot){
				// Trims whitespace, then strips one enclosing pair of quotes; e.g. a padded "a;b"
				// in quotes gives a;b, and an empty result gives null.
				while(this.start < this.end && Character.isWhitespace(this.chars[this.start]))
					++this.start;
				while(this.start < this.end && Character.isWhitespace(this.chars[this.end-1]))
					--this.end;
				if(pmQuot){
					if((end - start >= 2) && chars[start] == '"' && chars[end - 1] == '"'){
						++this.start;
						--this.end;
					}
				}
				if(this.start < this.end)
					return new String(this.chars,this.start,this.end-this.start);
				return null;
			}
		}//Classのend
	}
}//クラスのend
