/*
 * Keeps a persistent key-value registry as a serialized map in universal.ini in the working
 * directory. One instance is created when the class loads; its constructor writes the file with an
 * initialization date if it is absent, then loads the map. The static getData and setData lock on
 * that instance and require the file to still exist. Each setData rewrites the whole map to the
 * file.
 */
package jp.co.fennera.usax.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Map;

import jp.co.fennera.usax.util.common.DataMap;

/**
 * ＜目的＞<br>
 * <blockquote>
 *  Universal Adaptorにおけるレジストリ情報(静的)を記録します
 *
 *
 * </blockquote>
 * ＜使用方法・例＞<br>
 * <blockquote>
 *
 * <pre>
 *        <font color="green">// 登録情報の取得</font>
 *        <font color="blue">Object result = SystemRegistry.getData("foo.bar");</font>
 *
 *        <font color="green">// 登録情報のセット- 変数の登録のみ</font>
 *
 *        <font color="green">//- 登録情報の更新</font>
 *        <font color="blue">SystemRegistry.setData("foo.bar", "bar");</font>
 *
 *        <font color="green">//- 登録情報の削除- 変数の削除のみ</font>
 *        <font color="blue">SystemRegistry.setData("foo.bar", null);</font>
 *
 * </pre>
 * </blockquote>
 *
 *
 */
public class SystemRegistry {

    /**
     * Because the instance is built eagerly, a constructor failure surfaces as a class
     * initialization error on first use.
     */
    private static final SystemRegistry my = new SystemRegistry();

    private static final String FILE = "universal.ini";

    /**
     * コンストラクタ
     */
    private SystemRegistry() {
        // The parent of "<cwd>/." is the working directory itself; this yields "/" when the
        // process runs from the filesystem root, which is rejected.
        final String path = new File(".").getAbsoluteFile().getParent();
        if ("/".equals(path)) {
            throw new IllegalStateException("[Java11対応]User directoryが未設定(JVM起動時にオプション-Dにてuser.dirを設定してください)");
        }
        _ini = new File(path.endsWith("/") ? path : path + "/" + FILE);

        try {
            // Field initializers run before the constructor body, so _data is ready here even
            // though it is declared later.
            load();
        } catch (final Exception ex) {
            throw new IllegalStateException("レジストリ情報の初期化に失敗 - " + _ini.getPath(), ex);
        }
    }

    public static Object getData(final String pmCode) {
        synchronized (my) {
            // isActivated only checks that the file exists, so deleting it at runtime makes every
            // later call throw.
            if (!my.isActivated()) {
                throw new IllegalStateException("レジストリ情報が初期されていません - " + my._ini.getPath());
            }
            return (my._data.get(pmCode));
        }
    }

    public static void setData(final String pmCode, final Object pmData) throws IOException {
        synchronized (my) {
            if (!my.isActivated()) {
                throw new IllegalStateException("レジストリ情報が初期されていません - " + my._ini.getPath());
            }
            try {
                // A null value removes the key. The write sits in finally, so the file is
                // rewritten even if put or remove throws.
                if (pmData == null) {
                    my._data.remove(pmCode);
                } else {
                    my._data.put(pmCode, pmData);
                }
            } finally {
                my.write();
            }
        }
    }

    public boolean isActivated() {
        return (_ini.exists());
    }

    private void write() throws IOException {
        try {
            // Passing false opens the file in overwrite mode, so the whole map replaces the
            // previous content.
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(_ini, false))) {
                out.writeObject(_data);
                out.flush();
            }
        } catch (final Exception ex) {
            throw new IOException("レジストリ・ファイルに関する読込み・書込みに失敗(アクセス権等を確認してください) - " + _ini.getPath(), ex);
        }
    }

    private void load() throws IOException {
        // On first run, the map is seeded with INITIALIZE_DATE and written, so the read below
        // finds a file.
        if (!isActivated()) {
            _data.put("INITIALIZE_DATE", new Date());
            write();
        }

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(_ini))) {
            // The file must hold a serialized Map; its entries are merged into the in-memory map.
            _data.putAll((Map<String, Object>) in.readObject());
        } catch (final Exception ex) {
            throw new IOException("レジストリ・ファイルに関する読込み・書込みに失敗(アクセス権等を確認してください) - " + _ini.getPath(), ex);
        }
    }

    /**
     * This in-memory copy is what getData reads; the public methods access it only while holding
     * the singleton's lock.
     */
    private final Map<String, Object> _data = new DataMap.SynchronizeDataMap<String, Object>();

    private final File _ini;
}
