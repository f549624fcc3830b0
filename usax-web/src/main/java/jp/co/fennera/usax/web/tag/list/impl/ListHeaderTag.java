/*
 * Writes its body as the header row of the parent list. The body is buffered on both header and
 * footer lines, but only a header line with headers enabled outputs it, after which the list's
 * header flag is turned off.
 */
package jp.co.fennera.usax.web.tag.list.impl;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;

import jp.co.fennera.usax.web.tag.list.ListTag;

/**
 * <p>
 * 一覧ヘッダタグ.
 * </p>
 *
 */
public class ListHeaderTag extends AbstractColumnTag {
    /** serialVersionUID. */
    private static final long serialVersionUID = -2016L;

    /**
     * コンストラクタ.
     */
    public ListHeaderTag() {
        super();
    }


    @Override
    protected int doStart() {
        ListTag list = super.getParentList();

        // ヘッダー出力時以外は処理しない
        if (!list.isHeaderLine() && !list.isFooterLine()) {
            return SKIP_BODY;
        }

        return BodyTag.EVAL_BODY_BUFFERED;
    }

    @Override
    protected int doClose() throws JspException {
        ListTag list = super.getParentList();
        // On footer lines the body is buffered but nothing is written here.
        if (list.isHeaderLine()) {
            if (!list.hasHeader()) {
                return EVAL_PAGE;
            }

            String tmp = super.bodyContent.getString().trim();

            // The trimmed body is wrapped in <tr> and </tr> only where it lacks them, so a body
            // that already starts with "<tr class=...>" is kept as is.
            if (!tmp.startsWith("<tr>")
                    && !tmp.startsWith("<tr ")) {
                list.write("<tr>");
            }

            list.write(tmp);

            if (!tmp.endsWith("</tr>")) {
                list.write("</tr>");
            }

            try {
                super.bodyContent.clear();
            } catch (IOException ex) {
                throw new JspException(ex);
            }

            list.setHeader(false);
        }

        return EVAL_PAGE;
    }
}
