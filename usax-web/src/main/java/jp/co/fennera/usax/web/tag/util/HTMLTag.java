package jp.co.fennera.usax.web.tag.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds an HTML element as a tree; with auto flash on, every change collapses children and text
 * into one rendered buffer at once.
 */
public class HTMLTag {

  /**
   * 要素からリスト変換
   *
   * @param pmList 要素
   * @return リスト
   */
  @SuppressWarnings("rawtypes")
  public static String conversionJsonValue(List pmList) {

    StringBuilder ret = new StringBuilder();

    for (Object val : pmList) {
      if (ret.length() > 0) {
        ret.append(",");
      }

      appendJsonValue(ret, val);
    }

    return "[" + ret.toString() + "]";
  }

  /**
   * 要素からオブジェクト変換
   *
   * @param pmMap 要素
   * @return オブジェクト
   */
  public static String conversionJsonValue(Map<String, Object> pmMap) {

    StringBuilder ret = new StringBuilder();

    for (String key : pmMap.keySet()) {
      if (ret.length() > 0) {
        ret.append(",");
      }

      ret.append(key).append(" : ");
      appendJsonValue(ret, pmMap.get(key));
    }

    return "{" + ret.toString() + "}";
  }

  /**
   * 要素の値を変換して追加
   *
   * @param pmBuff 追加先
   * @param pmVal 値
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private static void appendJsonValue(StringBuilder pmBuff, Object pmVal) {
    if (pmVal instanceof List) {
      pmBuff.append(conversionJsonValue((List)pmVal));
    } else if (pmVal instanceof Map) {
      pmBuff.append(conversionJsonValue(((Map<String, Object>)pmVal)));
    } else if (pmVal == null) {
      pmBuff.append("null");
    } else {
      pmBuff.append('"');
      pmBuff.append(pmVal.toString().replace("\\", "\\\\").replace("\"", "\\\""));
      pmBuff.append('"');
    }
  }

  /** 改行タグ */
  public static final String TAG_BR = "<br>";

  /** CR */
  public static final String CR = "\r";

  /** LF */
  public static final String LF = "\n";

  /**
   * コードを改行コードを改行タグに変換。
   *
   * @param pmText 文字列
   * @return 変換後文字列
   */
  public static String conversionLineFeed(String pmText) {
    String temp = "";
    if (pmText != null && pmText.length() != 0) {
      // 改行を処理
      temp = pmText;
      // CRLF must be replaced before lone CR and LF, otherwise one line break would become two
      // tags.
      temp = temp.replace("\r\n", TAG_BR);
      temp = temp.replace(CR, TAG_BR);
      temp = temp.replace(LF, TAG_BR);
    }
    return temp;
  }

  /**
   * コードからHTML用テキストに変換。
   *
   * @param pmText 文字列
   * @return 変換後文字列
   */
  public static String conversionFormValue(String pmText) {
    String temp = "";
    if (pmText != null && pmText.length() != 0) {
      // スペースを処理
      temp = pmText;
      // Ampersand goes first so the entities added by later replacements are not escaped again.
      temp = temp.replace("&", "&amp;");
      // Spaces become &nbsp; so runs of spaces survive in the rendered page.
      temp = temp.replace(" ", "&nbsp;");
      temp = temp.replace("<", "&lt;");
      temp = temp.replace(">", "&gt;");
      temp = temp.replace("'", "&#x27;");
      temp = temp.replace("/", "&#x2F;");
      temp = temp.replace("\"", "&quot;");
      // A backslash becomes &yen;.
      temp = temp.replace("\\", "&yen;");
    }
    return temp;
  }

  /**
   * コードからHTML用テキストに変換。
   *
   * @param pmText 文字列
   * @return 変換後文字列
   */
  public static String conversionHTMLText(String pmText) {
    String temp = "";
    if (pmText != null && pmText.length() != 0) {
      // スペースを処理
      temp = conversionFormValue(pmText);
      temp = conversionLineFeed(temp);
    }
    return temp;
  }

  /**
   * コードを特殊文字で登録。
   *
   * @param pmText 文字列
   * @return 変換後文字列
   */
  public static String escapeHTMLValue(String pmText) {
    // Null and empty input are returned as given, unlike the conversion methods, which return an
    // empty string.
    if (pmText == null || pmText.length() == 0) {
      return pmText;
    } else {
      // 引用符と改行を処理
      String temp = pmText;
      temp = temp.replace("\"", "\\\"");
      temp = temp.replace("\r", "\\" + CR);
      temp = temp.replace("\n", "\\" + LF);

      return temp;
    }
  }

  /**
   * コードを特殊文字で登録。
   *
   * @param pmData 文字列
   * @return 変換後文字列
   */
  public static String escapeJSValue(String pmData) {
    if (pmData == null || pmData.length() == 0) {
      return pmData;
    } else {
      // バックスラッシュと引用符を処理
      String temp = pmData;
      // Backslashes are doubled first so the backslashes added for quotes below are not doubled
      // again.
      temp = temp.replace("\\", "\\\\");
      // A single quote becomes a backslash followed by the quote.
      temp = temp.replace("'", "\\'");
      return temp;
    }
  }

  /**
   * コンストラクタ
   *
   * @param pmName タグ名称
   */
  public HTMLTag(String pmName) {
    this(pmName, false);
  }

  /**
   * コンストラクタ
   *
   * @param pmName タグ名称
   * @param pmAuto 即時FLASH有無
   */
  public HTMLTag(String pmName, boolean pmAuto) {
    this._name = pmName;
    this._autoFlash = pmAuto;
  }

  /**
   * タグの属性確認
   *
   * @param pmName 属性名称
   * @return 確認結果
   */
  public boolean hasAttribute(String pmName) {
    return this._attr.containsKey(pmName);
  }

  /**
   * タグの属性を追加
   *
   * @param pmName 属性名称
   * @param pmText 属性値
   */
  public void setAttribute(String pmName, String pmText) {
    this._attr.put(pmName, pmText);
    if (this._autoFlash) {
      flash();
    }
  }

  /**
   * HTMLプレーン文字列をタグ内容に登録
   *
   * @param pmText HTMLプレーン文字列または特殊文字列
   */
  public void setPlainValue(String pmText) {
    this._text = pmText;
    if (this._autoFlash) {
      flash();
    }
  }

  /**
   * HTMLプレーン文字列をタグ内容に追加
   *
   * @param pmText HTMLプレーン文字列または特殊文字列
   */
  public void addPlainValue(String pmText) {
    // Appending to no text is the same as setting it, so a null is never concatenated as "null".
    if (this._text == null) {
      setPlainValue(pmText);
    } else {
      setPlainValue(this._text + pmText);
    }
  }

  /**
   * ユーザ文字列を特殊文字に変換しHTMLテキストとしてセット
   *
   * @param pmText ユーザ文字列
   */
  public void setHTMLValue(String pmText) {
    setPlainValue(conversionHTMLText(pmText));
  }

  /**
   * ユーザ文字列を特殊文字に変換しHTMLテキストとしてセットに追加
   *
   * @param pmText ユーザ文字列
   */
  public void addHTMLValue(String pmText) {
    addPlainValue(conversionHTMLText(pmText));
  }

  /**
   * ユーザ文字列を特殊文字に変換しフォーム用HTMLテキストとしてセット
   *
   * @param pmText ユーザ文字列
   */
  public void setFormValue(String pmText) {
    setPlainValue(conversionFormValue(pmText));
  }

  /**
   * ユーザ文字列を特殊文字に変換しフォーム用HTMLテキストとしてに追加
   *
   * @param pmText ユーザ文字列
   */
  public void addFormValue(String pmText) {
    addPlainValue(conversionFormValue(pmText));
  }

  /**
   * IDを設定
   *
   * @param pmText IDメッセージ
   */
  public void setID(String pmText) {
    // A dollar sign becomes a hyphen; a null argument throws.
    setAttribute("id", pmText.replace("$", "-"));
  }

  /**
   * 下位タグを追加
   *
   * @param pmObje 下位タグ
   */
  public void addChildTag(HTMLTag pmObje) {
    this._sub.add(pmObje);
    if (this._autoFlash) {
      flash();
    }
  }

  /**
   * 下位タグと内容文字列をカレントタグの中にまとめる。
   */
  public void flash() {
    StringBuilder buff = new StringBuilder();

    if (this._buff != null) {
      buff.append(this._buff);
    }

    for (HTMLTag sub : this._sub) {
      buff.append(sub.toString());
    }

    if (this._text != null && this._text.length() > 0) {
      buff.append(this._text);
    }

    // An empty result keeps _buff null, so a tag with nothing in it still renders without a
    // closing tag.
    if (buff.length() > 0) {
      this._buff = buff.toString(); // バッファに移す
    }

    this._text = null; // テキストバッファは空に
    this._sub.clear(); // 配下ツリーは空に
  }

  /*
   * (非 Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    Iterator<Map.Entry<String, String>> arrts = this._attr.entrySet().iterator();
    StringBuilder temp = new StringBuilder("<").append(this._name);

    int len = this._sub.size();
    // Attributes come from a HashMap, so their order in the output is not fixed.
    while (arrts.hasNext()) {
      Map.Entry<String, String> arrt = arrts.next();
      temp.append(createHTMLAttribute(arrt.getKey(), arrt.getValue()));
    }

    // Without any content the tag is closed with ">" only and no end tag, e.g. <input
    // type="hidden">; an empty text string still forces an end tag.
    if (len > 0 || this._text != null || this._buff != null) {

      temp.append(">");

      if (this._buff != null) {
        temp.append(this._buff);
      }

      for (HTMLTag sub : this._sub) {
        temp.append(sub.toString());
      }

      if (this._text != null) {
        temp.append(this._text);
      }

      temp.append("</").append(this._name).append(">");

    } else {
      temp.append(">");
    }

    return temp.toString();

  }

  /**
   * HTMLタグの属性文字列を作成。
   *
   * @param pmKey タグ名
   * @param pmVal 属性値
   * @return HTMLタグ用属性文字列
   */
  public static String createHTMLAttribute(String pmKey, String pmVal) {
    StringBuilder buff = new StringBuilder(" ");
    buff.append(pmKey);
    buff.append("=");
    buff.append("\"");
    // A null or empty value gives name="" rather than omitting the attribute.
    if (pmVal != null && pmVal.length() != 0) {
      buff.append(encodeAttributeValue(pmVal));
    }
    buff.append("\"");
    return buff.toString();
  }

  /**
   * 属性値を文字参照に変換。
   *
   * @param pmVal 属性値
   * @return 変換後文字列
   */
  private static String encodeAttributeValue(String pmVal) {
    StringBuilder buff = new StringBuilder(pmVal.length());
    for (int i = 0; i < pmVal.length(); i++) {
      char c = pmVal.charAt(i);
      switch (c) {
        case '&': buff.append("&amp;"); break;
        case '"': buff.append("&quot;"); break;
        case '\'': buff.append("&#x27;"); break;
        case '<': buff.append("&lt;"); break;
        case '>': buff.append("&gt;"); break;
        default: buff.append(c); break;
      }
    }
    return buff.toString();
  }

  // アトリビュート
  private final Map<String, String> _attr = new HashMap<String, String>();

  // サブタグ配列
  private final List<HTMLTag> _sub = new ArrayList<HTMLTag>();

  // タグ名称
  private final String _name;

  // HTMLタグを含む文字列
  private String _buff;

  // HTMLタグを含まない文字列
  private String _text;

  // 即時フラッシュ有無
  private boolean _autoFlash;

}
