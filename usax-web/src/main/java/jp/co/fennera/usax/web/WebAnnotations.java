/*
 * Groups two runtime-retained type annotations: one carries a scope string, the other a boolean
 * that switches on a check of the previous page's process code against business rules.
 */
package jp.co.fennera.usax.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This interface only holds the nested annotations, and RUNTIME retention keeps both visible to
 * reflection on annotated classes.
 */
public interface WebAnnotations {

    /**
     * PageScopeアノテーション
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface PageScope {

        /**
         * このアノテーションのスコープ（区分け）を定義します。
         * 
         * @return String スコープの値
         */
        String value();
    }

    /**
     * ProcessCheckアノテーション
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface ProcessCheck {

        /**
         * 前に処理されるページの処理コードとビジネスルールによる相関関係チェックを行うか否かを設定します。
         * 
         * @return boolean true=チェックを行う
         */
        boolean value();
    }
}
