/*
 * Resolves a file name, optionally placed under a package, to an open InputStream that the caller
 * must close. The one-argument find delegates with no package. The two-argument find normalizes
 * separators, rejects a blank name, and prefixes the package path unless the name starts with a
 * drive letter. The configured repository directory then picks the lookup: with none set, it tries
 * the class loader, then the class, then the file system, and returns null if all fail. With one
 * set, it joins the repository and the name, falls back to the name alone, and throws
 * USAXException if neither exists.
 */
package jp.co.fennera.usax.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import jp.co.fennera.usax.USAXException;
import jp.co.fennera.usax.configuration.ResourceFactory;
import jp.co.fennera.usax.configuration.ResourceIF;

/**
 *  ファイル検索
 *  (すべての検索においてAbsolute Path の場合はアクセス可能性を検証する)
 */
public final class FileRepository {

    /**
     * <p>概要: ファイルを検索します</p>
     *          <ul>
     *          <li>ターゲットはクラスパスにある場合,または絶対パス指定となります</li>
     *          </ul>
     *
     *
     * @param pmFile ファイル
     * @return InputStream
     * @throws USAXException フアイル名が未指定の場合
     */
    public static InputStream find(final String pmFile) throws USAXException {
        // A null package means the name is resolved with no package prefix.
        return find(null, pmFile);
    }

    /**
     * パッケージを基点にファイルを検索します
     *
     * @param pmPkg パッケージ (NullならPKGは無視される)
     * @param pmFile ファイル
     * @return InputStream
     * @throws USAXException フアイル名が未指定の場合、またはリポジトリ内にファイルが見つからない場合
     */
    public static InputStream find(final String pmPkg, final String pmFile) throws USAXException {
        final ResourceIF conf = ResourceFactory.get();

        // This setting decides the branch below: a null or empty value selects classpath lookup
        // instead of the repository directory.
        String repo = conf.get("settings.directory.repository");

        String pkg = pmPkg == null ? "" : pmPkg;
        // Package dots and backslashes become "/", so "jp.co.fennera" is searched as "jp/co/fennera".
        pkg = pkg.replace("\\", "/").replace(".", "/").trim();

        String file;
        // The blank check runs on the trimmed name, and that trimmed value is used from here on,
        // so "  " throws just as null does.
        if ((pmFile == null)
            || ((file = pmFile.trim()).length() == 0)) {

            throw new USAXException("引数のファイル名は必須です");
        }

        // Backslashes become "/" so Windows-style names pass the ":/" test and the joins below.
        file = file.replace("\\", "/");

        // ドライブ文字付きのパス (例: C:/...) は絶対パスとして扱う
        boolean isAbsPath = false;
        if (file.indexOf(":/") == 1) {
            isAbsPath = true;
        }

        // The join keeps exactly one slash: "jp/co/" with "/a.xml" gives "jp/co/a.xml". With an
        // empty package and a relative name, the result gains a leading slash, e.g. "a.xml"
        // becomes "/a.xml".
        if (!isAbsPath) {
            if (file.startsWith("/")) {
                if (pkg.endsWith("/")) {
                    pkg = pkg.substring(0, pkg.length() - 1);
                }

                file = pkg +file;
            } else {
                if (pkg.endsWith("/")) {
                    file = pkg +file;
                } else {
                    file = pkg + "/" + file;
                }
            }
        }

        if ((repo == null) || (repo.length() == 0)) {
            // ClassLoader lookup resolves from the classpath root. Class lookup treats a leading
            // "/" as the root and otherwise resolves relative to this class's package, so the two
            // calls accept different forms.
            InputStream ret = FileRepository.class.getClassLoader().getResourceAsStream(file);
            if (ret == null) {
                ret = FileRepository.class.getResourceAsStream(file);
            }

            // As the last resort, the name is read from the file system. Any failure, including
            // not found, returns null rather than throwing.
            if (ret == null) {
                final File f = new File(file);
                try {
                    if (f.exists()) {
                        ret = new FileInputStream(f);
                    } else {
                        throw new FileNotFoundException("ファイルが見つかりません(ファイルパスおよびアクセス権を確認してください) - " + file);
                    }
                } catch (Exception ex) {
                    return null;
                }
            }

            return (ret);
        }

        // A drive-letter path replaces the repository entirely. Otherwise one slash joins them,
        // e.g. "/opt/repo/" with "/a.xml" gives "/opt/repo/a.xml".
        if (file.indexOf(":/") == 1) {
            repo = file;
        } else if (file.startsWith("/")) {
            if (repo.endsWith("/")) {
                repo = repo.substring(0, repo.length() - 1);
            }

            repo = repo + file;
        } else {
            if (repo.endsWith("/")) {
                repo = repo + file;
            } else {
                repo = repo + "/" + file;
            }
        }

        try {
            File f = new File(repo);
            if (f.exists()) {
                return (new FileInputStream(f));
            } else {
                // If nothing exists under the repository, the normalized name is tried as is,
                // either absolute or relative to the working directory.
                f = new File(file);
                if (f.exists()) {
                    return (new FileInputStream(f));

                } else {
                    throw new FileNotFoundException("ファイルが見つかりません(ファイルパスおよびアクセス権を確認してください) - " + file);
                }
            }

        } catch (Exception ex) {
            // Every failure, including the FileNotFoundException just above, becomes a
            // USAXException that reports the repository-joined path.
            throw new USAXException("ファイルが見つかりません(ファイルパスおよびアクセス権を確認してください)-" + repo);
        }

    }
}
