/*
 * Declares annotation types kept at run time, so code can read them by reflection. One marks a
 * class. One lists the rule names that open a transaction for a class. Two mark a method or field
 * with the ID a value is sent to or taken from.
 */
package jp.co.fennera.usax;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Serves only as a namespace: annotation types nested in an interface are implicitly public and
 * static.
 */
public interface USAXAnnotations {

	/**
	 * URDBのアノテーション。<p>
	 * 対象：Class 
	 */
	@Target({ElementType.TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface UnSupportedAttribute {}

	/**
	 * URDBのアノテーション。<p>
	 * トランザクションアノテーション
	 * 対象：Class
	 */
	@Target({ElementType.TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Transaction {
		/**
		 * トランザクションを開始するRuleName一覧<br>
		 */	
		String[] value();

	}

	/**
	 * URDBのアノテーション。<p>
	 * Setterアノテーション
	 * 対象：Method, Field
	 */
	@Target({ElementType.METHOD,ElementType.FIELD})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface MappingSetter {
		/**
		 * 値の移送先を設定します(TerminusIDかRuleIDのどちらかです)。<br>
		 */
		String value();
	}

	/**
	 * URDBのアノテーション。<p>
	 * Getterアノテーション<br>
	 * 対象：Method, Field
	 */
	@Target({ElementType.METHOD,ElementType.FIELD})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface MappingGetter {
		/**
		 * 値の移送元を設定します(TerminusIDかRuleIDのどちらかです)。<br>
		 */
		String value();
	}

}
