/*
 * Holds the Japanese text of exception messages as string constants. Each name is a group prefix
 * (RESOURCE, CONTEXT, DEBUG, VALUE, UTIL_CSVR and others) plus a four-digit code, and in most
 * groups the 9999 entry is the group's generic failure. The class has no behaviour: callers read
 * the fields directly.
 */
package jp.co.fennera.usax;

/**
 * Final, with only a private constructor, so it can be neither subclassed nor instantiated. Every
 * field is a compile-time constant, so javac copies the text into each class that refers to it,
 * and editing a message takes effect only after those classes are recompiled.
 */
public final class _ExceptionMessageConstants_ja {
  /**
   * Declaration order is free, since each constant is looked up by name, so RESOURCE9999 may sit
   * above RESOURCE0000.
   */
  public static final String RESOURCE9999 =                "指定されたプロパティの読込みに失敗";
  public static final String RESOURCE0000 =                "未確認のエラーが発生しました";
  public static final String RESOURCE0001 =                "指定されたファイルが見つかりません(ファイルの存在有無ならびにアクセス権を確認してください)";
  public static final String RESOURCE0002 =                "指定されたファイルの読込みに失敗しました(ファイルのアクセス権ならびに文字コード等を確認してください)";
  public static final String RESOURCE0003 =                "プロパティ中にリソース管理クラスの設定がありません(リソース定義の書き方を確認してください)";
  public static final String RESOURCE0004 =                "プロパティに設定されたリソース管理クラスの生成に失敗しました(リソース定義ならびにリソース管理クラスのアクセス権等を確認してください)";
  public static final String MESSAGE9999 =                 "メッセージ定義の読込みに失敗";
  public static final String CONTEXT0001 =                 "[仕様]所属情報に組織情報は必須です";
  public static final String CONTEXT0002 =                 "組織が選択されていないためカレントの所属情報は取得できません";
  public static final String CONTEXT0003 =                 "引数の組織3コードは必須です";
  public static final String CONTEXT0004 =                 "現在の組織において指定のコード/インデックスの組織3は存在しません";
  /**
   * The text states the expected role format: department and position joined by a colon.
   */
  public static final String CONTEXT0005 =                 "職責の設定が正しくありません(様式 部門:職位)";
  public static final String CONTEXT9000 =                 "引数のコマンドは必須です";
  /**
   * Reports use of a context from a thread other than its owning thread.
   */
  public static final String CONTEXT9999 =                 "Threadオーナー以外は使用できません";
  public static final String DEBUG0001 =                   "ログの出力先パスが正しくありません";
  public static final String DEBUG0002 =                   "ログ出力クラスが設定されていません";
  public static final String CLONE9999 =                   "クローン処理に対応していません";
  /**
   * VALUE0000 covers failure to create the temporary file used for large data, and VALUE9999
   * covers use of an object that is already closed.
   */
  public static final String VALUE0000 =                   "大容量データ用の一時ファイルが作成できませんでした(アクセス権を確認してください)";
  public static final String VALUE9999 =                   "このオブジェクトは既に閉じられています";
  public static final String UTIL_MAIL9999 =               "メール送信に失敗";
  public static final String UTIL_FILE0000 =               "引数のファイル名は必須です";
  public static final String UTIL_FILE0001 =               "ファイルが見つかりません(ファイルパスおよびアクセス権を確認してください)";
  public static final String UTIL_CSVR0000 =               "読込みデータの列数が項目数と異なります";
  public static final String UTIL_CSVR0001 =               "次行データの読込みに失敗";
  public static final String UTIL_CSVR0002 =               "CSVファイルの読込みに失敗";
  public static final String UTIL_CSVR0003 =               "読込まれた行データはありません";
  public static final String UTIL_CSVR0004 =               "指定された項目名のデータはありません";
  /**
   * The same text as UTIL_CSVW9999. Both are identical literals and so the same interned String,
   * so a message compared by content or by == cannot tell the reader from the writer.
   */
  public static final String UTIL_CSVR9999 =               "ファイルを閉じる際にエラーが発生しました";
  public static final String UTIL_CSVW0000 =               "CSV出力データの編集に失敗";
  public static final String UTIL_CSVW0001 =               "CSVファイルの出力先及び項目名は必須です";
  public static final String UTIL_CSVW0002 =               "CSVファイルの書込みに失敗";
  public static final String UTIL_CSVW9999 =               "ファイルを閉じる際にエラーが発生しました";
  public static final String UTIL_REGI9999 =               "レジストリ・ファイルに関する読込み・書込みに失敗(アクセス権等を確認してください)";
  /**
   * UTIL_REGI codes are declared out of numeric order; only the names matter.
   */
  public static final String UTIL_REGI0001 =               "レジストリ情報が初期されていません";
  public static final String UTIL_REGI0000 =               "レジストリ情報の初期化に失敗";
  public static final String UTIL_CONV1000 =               "数字様式クラスが取得できません";
  public static final String UTIL_CONV1001 =               "数字様式クラスの生成に失敗";
  public static final String UTIL_CONV1100 =               "数値フォーマットが正しくありません";
  public static final String UTIL_CONV1999 =               "文字列からの数値変換に失敗";
  public static final String UTIL_CONV2000 =               "日時様式クラスが取得できません";
  public static final String UTIL_CONV2001 =               "日時様式クラスの生成に失敗";
  public static final String UTIL_CONV2010 =               "祝日管理クラスが取得できません";
  public static final String UTIL_CONV2011 =               "祝日管理クラスの生成に失敗";
  public static final String UTIL_CONV2021 =               "祝日判定クラスの生成に失敗";
  public static final String UTIL_CONV2100 =               "日時フォーマットが正しくありません";
  public static final String UTIL_CONV2990 =               "この言語様式クラスでは祝日情報をサポートしていません";
  public static final String UTIL_CONV2998 =               "日付からの文字列変換に失敗";
  public static final String UTIL_CONV2999 =               "文字列からの日時変換に失敗";
  /**
   * The range 1 for Sunday to 7 for Saturday matches the numbering of java.util.Calendar's
   * day-of-week fields.
   */
  public static final String UTIL_CONV9000 =               "曜日は1(日曜日)-7(土曜日)で指定してください";
  /**
   * The bracketed text shows the holiday-file entry format: start date, end date, month and day,
   * separated by colons. The two entries below show the boolean keys, where the braces and bar are
   * literal parts of the message.
   */
  public static final String UTIL_CONV9100 =               "祝日設定ファイルの設定が正しくありません(festival.***.extent=施行開始日:施行終了日:対象月:対象日)";
  public static final String UTIL_CONV9101 =               "祝日設定ファイルの設定が正しくありません(festival.***.move.holiday={true|false})";
  public static final String UTIL_CONV9102 =               "祝日設定ファイルの設定が正しくありません(festival.***.move.sat={true|false})";
  public static final String UTIL_CONV9199 =               "祝日設定ファイルの設定が正しくありません";
  public static final String UTIL_CONV9910 =               "国民の休日の判定に失敗しました";
  public static final String UTIL_CONV9920 =               "祝日の判定に失敗しました";
  public static final String UTIL_CONV9999 =               "データ型の変換でサポートしないデータ型です";
  public static final String UTIL_PASS1000 =               "乱数の生成に失敗";
  public static final String UTIL_PASS1001 =               "ハッシュ変換に失敗";
  public static final String UTIL_PASS1002 =               "Hash(SHA-1)の生成に失敗";
  public static final String UTIL_TEXT9999 =               "変換に失敗しました";
  /**
   * Names universal.ini as the registry file and tells the user to delete it and repeat licence
   * authentication.
   */
  public static final String LICENSE9999 =                 "レジストリファイルが壊れています(universal.iniを削除して再度ライセンス認証を行ってください)";
  public static final String UNSUPPORTED =                 "[未サポート]対応するためにはFrameworkの拡張が必要です";
  /**
   * Tells the user to set user.dir at JVM start with a -D option.
   */
  public static final String JDK11_USERDIR =               "[Java11対応]User directoryが未設定(JVM起動時にオプション-Dにてuser.dirを設定してください)";
  
  /**
   * Blocks instantiation, since the class only carries constants.
   */
  private _ExceptionMessageConstants_ja() { }
}
