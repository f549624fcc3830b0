/*
 * Adds to screen locking a list of rewrite strings, which can be added to, read and cleared.
 */
package jp.co.fennera.usax.web.event.io;

import java.util.List;

public interface ScreenControllerIF extends ScreenLockIF {
    
    public List<String> getRewriteList();
    
    public void addRewrite(String pmRewrite);
    
    public void clearRewrite();

    public abstract ScreenControllerIF clone() throws CloneNotSupportedException;
}
