package jp.co.fennera.usax.web;

/**
 * WEB層の例外文字列<br>
 * （日本語メッセージ）
 */
public final class _ExceptionMessageConstants_ja {

    /** 切断時にエラーを検出 */
    public static final String WARNING_DISCONNECT_ERROR = "切断時にエラーを検出";

    /** エラー画面への遷移処理に失敗 */
    public static final String WARNING_MOVE_ERRORSCREEN = "エラー表示用画面への遷移処理に失敗";

    /** リクエスト・タイプの設定が正しくありません */
    public static final String WARNING_ILLEGAL_REQUEST_TYPE = "security.request-type"
            + "の設定が正しくありません(common.propertiesを確認してください)";

    /** 指定のリクエスト・タイプは許可されていません */
    public static final String WARNING_UNSUPPORTED_REQUEST_TYPE = "指定のリクエスト・タイプは許可されていません"
            + "(common.propertiesを確認してください)";
}
