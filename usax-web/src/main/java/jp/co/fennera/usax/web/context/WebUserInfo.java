/*
 * Extends the user context with the client IP address and exposes it through the command lookup
 * under the key CLIENT_IP, passing every other key to the parent. Loading the class also replaces
 * the registered user-info class name while it still names the base class.
 */
package jp.co.fennera.usax.web.context;

import jp.co.fennera.usax.context.UserInfo;

/**
 * クライアントPCの情報を保持します．<br>
 */
public class WebUserInfo extends UserInfo {

    private static final long serialVersionUID = -2020L;

    private String _client;

    /**
     * クライアントIP情報のキーワード
     */
    public static final String CLIENT_IP = "CLIENT_IP";

    static {
        // The swap happens only when the base class is still registered, so a different subclass
        // registered earlier is left in place.
        if (UserInfo.class.getName().equals(UserInfo.USING)) {
            UserInfo.USING = WebUserInfo.class.getName();
        }
    }

    /**
     * クライアントIPアドレスを取得します。
     *
     * @return 取得した値
     */
    public String getClientIP() {
        return _client;
    }

    /**
     * クライアントIPアドレスを設定します。
     *
     * @param pmIP
     *            クライアントIPアドレス
     */
    public void setClientIP(String pmIP) {
        _client = pmIP;
    }

    @Override
    public Object getCommandValue(String pmCmd) {
        if (pmCmd == null || pmCmd.length() == 0) {
            throw new IllegalArgumentException("[実装の問題]コマンドが指定されていません");
        }

        // Matching ignores case, so "client_ip" is upper-cased to "CLIENT_IP" and returns the
        // stored address.
        switch (pmCmd.toUpperCase()) {
        case CLIENT_IP:
            return getClientIP();
        default:
            return super.getCommandValue(pmCmd);
        }
    }

    /**
     * コンストラクタ
     */
    public WebUserInfo() {
        super();
        clear();
    }
}
