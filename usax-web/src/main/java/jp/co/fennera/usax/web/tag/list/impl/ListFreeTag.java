/*
 * Passes its body straight to the page as a column of a parent list tag, but only on detail rows
 * of a visible column, and skips it on header and footer rows.
 */
package jp.co.fennera.usax.web.tag.list.impl;

import javax.servlet.jsp.JspException;

import jp.co.fennera.usax.web.tag.list.ListTag;

/**
 * <p>
 * 一覧フリータグ.
 * </p>
 *
 *
 */
public class ListFreeTag extends AbstractColumnTag {
    /** serialVersionUID. */
    private static final long serialVersionUID = -2016L;

    /**
     * コンストラクタ.
     */
    public ListFreeTag() {
        this.clear();
    }

    @Override
    protected int doStart() throws JspException {
        // The column counter advances even when the body is skipped, which keeps the positions of
        // later columns aligned.
        super.getParentList().nextCol();

        // ★基本フラグ確認
        if (!super.isVisibility()) {
            // 非表示の場合は処理しない
            return SKIP_BODY;
        }

        ListTag list = super.getParentList();
        // 一覧のフリーの場合は、明細行専用で利用可能
        if (list.isHeaderLine() || list.isFooterLine()) {
            return SKIP_BODY;
        }

        // ★通常の出力（本体をそのまま出力）
        return EVAL_BODY_INCLUDE;
    }

    @Override
    protected int doClose() {
        return EVAL_PAGE;
    }
}
