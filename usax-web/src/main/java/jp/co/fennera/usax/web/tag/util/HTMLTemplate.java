/*
 * Loads HTML templates from local files or over HTTP(S) and caches them by name, country and
 * language in one shared instance. It also offers helpers that edit template text. get builds the
 * cache key and calls load only for a key not yet cached; load picks the most specific locale
 * file, or appends locale parameters to a URL. conversion fills a "<!--@key-->" marker, and
 * conversionCommandText passes the text to CommandUtil, wrapping any failure in WebException.
 */
package jp.co.fennera.usax.web.tag.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.jsp.JspException;

import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.util.common.DataMap;
import jp.co.fennera.usax.web.WebException;

/**
 * HTMLテンプレートの読み込み
 */
public class HTMLTemplate {

  /**
   * 命令用HTML構造情報のJSP用文字列リソースを修正
   *
   * @param pmHTML HTML構造情報テキスト
   * @param pmBean フォームデータ
   * @return 命令用HTML構造情報のJSP用文字列リソース
   * @throws WebException 画面系例外
   */
  public static StringBuilder conversionCommandText(StringBuilder pmHTML,
      DataBeanIF pmBean) throws WebException {

    if (pmHTML == null) {
      return null;
    }

    String html = pmHTML.toString();
    // The caller's builder is emptied and refilled in place, so the returned object is the same
    // one that was passed in.
    pmHTML.delete(0, pmHTML.length());
    return pmHTML.append(conversionCommandText(html, pmBean));
  }

  /**
   * 命令用HTML構造情報のJSP用文字列リソースを修正
   *
   * @param pmHTML HTML構造情報テキスト
   * @param pmBean フォームデータ
   * @return 命令用HTML構造情報のJSP用文字列リソース
   * @throws WebException 画面系例外
   */
  public static String conversionCommandText(String pmHTML, DataBeanIF pmBean)
      throws WebException {

    if (pmHTML == null) {
      return null;
    }

    try {
      return CommandUtil.conversionCommandText(pmBean, pmHTML);

    } catch (Exception ex) {
      throw new WebException(ex, "HTMLテンプレート内のコマンド・テキストの変換に失敗");
    }
  }

  /**
   * テンプレートの文字列を置き換え。
   *
   * @param pmHTML テンプレート文字列
   * @param pmPart 置き換え文字列
   * @param pmKey テンプレートのキー部
   * @return 置き換え後文字列
   */
  public static StringBuilder conversion(StringBuilder pmHTML, String pmPart,
      String pmKey) {

    // A null replacement removes the marker. Only the first match is replaced: for key "body", the
    // first "<!--@body-->" becomes part and any later copies stay.
    String part = pmPart == null ? "" : pmPart;

    // キー部を構成
    String code = "<!--@" + pmKey + "-->";

    if (pmHTML == null) {
      return null;
    }

    int top = pmHTML.indexOf(code, 0);
    int end = top + code.length();

    if (-1 < top) {
      // 加工
      return pmHTML.replace(top, end, part);
    }

    return pmHTML;
  }

  /**
   * テンプレートを取得する（読み込み済みのものはキャッシュから返す）
   * @param pmName テンプレートのパスまたはURL
   * @param pmCountry 国コード
   * @param pmLanguage 言語コード
   * @return テンプレートの文字列
   * @throws JspException 画面系例外
   */
  public static String get(
      String pmName, String pmCountry, String pmLanguage) throws JspException {
    String code = pmName;
    if (pmCountry != null && pmCountry.length() != 0) {
      code += ("_" + pmCountry);
    }
    if (pmLanguage != null && pmLanguage.length() != 0) {
      code += ("_" + pmLanguage);
    }

    // The key is checked once without the lock and again inside it, so concurrent first requests
    // for one key load the template once. For "menu.html", "JP", "ja" the key is
    // "menu.html_JP_ja".
    if (!my._template.containsKey(code)) {
      synchronized (my) {
        if (!my._template.containsKey(code)) {
          my._template.put(code, my.load(pmName, pmCountry, pmLanguage));
        }
      }
    }
    return my._template.get(code);
  }

  /**
   * コンストラクタ
   */
  private HTMLTemplate() {
    // empty method
  }

  /**
   * テンプレートを読み込む
   *
   * @param pmPath テンプレートのパスまたはURL
   * @param pmCountry 国コード
   * @param pmLanguage 言語コード
   * @return テンプレートの文字列
   * @throws JspException 画面系例外
   */
  private String load(String pmPath, String pmCountry, String pmLanguage)
      throws JspException {

    StringBuilder ret = new StringBuilder();
    InputStreamReader iso = null;

    try {
      String path = pmPath;

      if (!pmPath.startsWith("http://") && !pmPath.startsWith("https://")) {
        File file = null;
        String exts = "";

        // The extension is split off at the last dot so that locale suffixes go before it.
        if (path.contains(".")){
          int tmp = path.lastIndexOf(".");
          exts = path.substring(tmp);
          path = path.substring(0, tmp);
        }

        // The fallback order for "tpl/menu.html", "JP", "ja" is tpl/menu_JP_ja.html, then
        // tpl/menu_ja.html, then tpl/menu.html; FileNotFoundException is thrown only when the last
        // one is absent too.
        if (pmCountry != null && pmCountry.length() != 0 && pmLanguage != null && pmLanguage.length() != 0) {
          file = new File(path + "_" + pmCountry + "_" + pmLanguage + exts);
          if (!file.exists()) {
            file = null;
          }
        }

        if (file == null && pmLanguage != null && pmLanguage.length() != 0) {
          file = new File(path + "_" + pmLanguage + exts);
          if (!file.exists()) {
            file = null;
          }
        }

        if (file == null) {
          file = new File(path + exts);
          if (!file.exists()) {
            throw new FileNotFoundException(path + exts);
          }
        }

        DebuggerFactory.get().debug("Get HTML template", file.getPath());
        iso = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);

      } else {

        // The language parameter is joined with "&" if the URL already has a query string, or
        // starts one with "?"; country always follows with "&".
        if (pmPath.contains("?")) {
          path += ("&language=" + pmLanguage);
        } else {
          path += ("?language=" + pmLanguage);
        }
        path += ("&country=" + pmCountry);

        DebuggerFactory.get().debug("Get HTML template", path);
        iso = new InputStreamReader(new URL(path).openConnection().getInputStream(),
            StandardCharsets.UTF_8);
      }

      int b;
      // Reads one char at a time from the UTF-8 reader, and the result is trimmed before it is
      // returned and cached.
      while ((b = iso.read()) != -1) {
        ret.append((char)b);
      }

    } catch (Exception ex) {
      // Any failure in locating, opening or reading becomes a JspException whose message carries
      // the requested path.
      throw new JspException("[実装の問題/環境の問題]指定されたテンプレート・ファイルを参照できませんでした(パスやFirewallの設定等を確認してください) - " + pmPath);
    } finally {
      try {
        if (iso != null) {
          iso.close();
        }
      } catch (Exception wr) {
        // A failure while closing is only logged, so it never replaces the result or an exception
        // already thrown.
        DebuggerFactory.get().warning("切断時にエラーを検出");
      }
    }

    return ret.toString().trim();
  }

  // テンプレートHTML
  private final Map<String, String> _template = new DataMap.SynchronizeDataMap();

  /**
   * The single instance whose _template map holds every cached template.
   */
  private static final HTMLTemplate my = new HTMLTemplate();

}
