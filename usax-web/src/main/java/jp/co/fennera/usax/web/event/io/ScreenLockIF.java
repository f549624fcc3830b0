/*
 * Contract for read-only settings on screen items. A mode can be set per key or for all keys, read
 * back, resolved through checkReadOnly, or cleared. SubLockIF describes a lock that refers to a
 * parent controller.
 */
package jp.co.fennera.usax.web.event.io;

public interface ScreenLockIF {
    
    public static enum READONLY {
        READONLY_LABEL, READONLY, NONE
    };

    /**
     * すべての項目に同じ読み取り専用属性を設定する
     */
    public void setReadOnlyModeAll(READONLY pmMode);
    
    public READONLY getReadOnlyModeAll();

    public String[] getKeyAll();
    
    /**
     * 読み取り専用属性を設定する
     */
    public void setReadOnlyMode(READONLY pmMode, String pmKey);
    
    /**
     * 読み取り専用属性を取得する
     */
    public READONLY getReadOnlyMode(String pmKey);
        
    /**
     * 読み取り専用属性を判定して返す
     */
    public READONLY checkReadOnly(READONLY pmMode, String pmKey);
    
    /**
     * 読み取り専用属性の設定をクリアする
     */
    public void clearReadOnly();

    /**
     * 自分と同じインスタンスを生成します。
     */
    public abstract ScreenLockIF clone() throws CloneNotSupportedException;
    
    
    /**
     * A lock nested under another controller, reachable through getParentController. Its clone
     * keeps the SubLockIF type.
     */
    public interface SubLockIF extends ScreenLockIF {
        
        public ScreenLockIF getParentController();
        
        public SubLockIF clone() throws CloneNotSupportedException;
    }
}
