/*
 * Checks the CalcSet evaluator by comparing expression texts with expected result strings, through
 * a helper that evaluates each text and normalises its BigDecimal. The cases cover precedence,
 * brackets, ^ and %, functions, full-width input, NaN as null and empty list items.
 */
package jp.co.fennera.usax.rule.util.calc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.rule.util.calc.CalcIF;

/**
 * CalcSet の計算式(四則演算と優先度、括弧、^、%、関数)。
 */
class CalcSetTest {

	/** TextCalclation と同じく new CalcSet(式).calc() で計算し、末尾の0を除いた文字列にする */
	private static List<String> calc(String... pmCalc) {
		List<String>	ret	= new ArrayList<String>();
		for (String text : pmCalc) {
			CalcIF	calc	= new CalcSet(text);
			// stripTrailingZeros can turn 120 into 1.2E+2; toPlainString gives "120" again. A null
			// result would fail here, so notANumber checks that case directly.
			ret.add(calc.calc().stripTrailingZeros().toPlainString());
		}
		return ret;
	}

	@Test
	void operatorsParenthesesAndFunctions() {
		// Full-width characters and spaces evaluate like their ASCII forms: "（１＋２）＊３" gives 9.
		assertEquals(List.of("3", "7", "9", "8", "-5", "-6", "3", "9"),
				calc("1+2", "1+2*3", "(1+2)*3", "10-4/2", "-(2+3)", "2*-3", "1 + 2", "（１＋２）＊３"));
		assertEquals(List.of("5", "1", "0"),
				calc("√16+1", "sin(0)+cos(0)+tan(0)", "asin(0)+acos(1)+atan(0)"));
	}

	/** @の次の一字で関数を判断する(丸め、集計) */
	@Test
	void roundingAndRangeFunctions() {
		// Rounding is half-up for round (1.25→1.3), upward for roundup (1.21→1.3), downward for
		// rounddown (1.29→1.2).
		assertEquals(List.of("1.3", "1.3", "1.2", "3"),
				calc("round(1.25,1)", "roundup(1.21,1)", "rounddown(1.29,1)", "int(3.7,0)"));
		assertEquals(List.of("6", "5", "2", "8", "7", "3.3"),
				calc("sum(1,2,3)", "max(1,5,3)", "min(4,2,8)", "range(7,8,9,2)", "1+sum(1,2)*2", "sum(1,max(2,round(2.25,1)))"));
	}

	/** ^ と % は記号のまま parseFunction へ渡される */
	@Test
	void powerAndPercent() {
		// 2^3^2 gives 64, so powers are taken left to right (8^2), not 2^9.
		assertEquals(List.of("1024", "9", "20", "0.5", "64", "0.08"),
				calc("2^10", "1+2^3", "200*10%", "50%", "2^3^2", "2^3%"));
	}

	/** 負の値も丸めてから符号を付ける */
	@Test
	void negativeValueIsRounded() {
		CalcIF	calc	= new CalcObject("1.25", -1, CalcIF.おはじめ);
		calc.setRound(1, CalcIF.四捨五入);
		// 1.25 rounds to 1.3 before the minus sign is applied, giving -1.3.
		assertEquals("-1.3", calc.calc().toPlainString());
	}

	/** 括弧や関数の後の ^ と %(括弧の値は ) で格納済み)、負の整数の指数 */
	@Test
	void bracketBeforePowerOrPercentAndNegativeExponent() {
		assertEquals(List.of("4", "0.1", "0.5"), calc("(1+1)^2", "(10)%", "2^-1"));
		// 関数の括弧の後は関数の結果にかける
		assertEquals(List.of("0.7081", "0.008414709848079", "5.851", "9", "5"),
				calc("round(sin(1)^2,4)", "sin(1)%", "round(1+2*tan(1)^2,4)", "max(3,2)^2", "1+(2)^2"));
	}

	/** 乗除が3つ以上続いても同じ優先度を繰り返し処理する */
	@Test
	void chainedMultiplyAndDivide() {
		// 2*3*4+5*6*7 traces as 24+210 = 234.
		assertEquals(List.of("120", "1", "234"), calc("2*3*4*5", "8/2/2/2", "2*3*4+5*6*7"));
	}

	/** % は直後の項を読み飛ばさず、後ろの + - は演算子 */
	@Test
	void percentFollowedByATerm() {
		// 1+10%-5 is 1+0.1-5 = -3.9.
		assertEquals(List.of("5.1", "0.2", "-3.9"), calc("10%+5", "10%*2", "1+10%-5"));
	}

	/** 計算できない値(NaN)は null、集計では対象外 */
	@Test
	void notANumber() {
		assertNull(new CalcSet("√-4").calc());
		// -8^0.5 yields no number and is left out, so the sum is just 4.
		assertEquals(List.of("4"), calc("sum(-8^0.5,4)"));
	}

	/** TextCalclation がリストの値なしを空で連結した集計 */
	@Test
	void emptyValuesInAList() {
		// Empty items are skipped: sum(4,,3) is 4+3 = 7.
		assertEquals(List.of("7", "2", "3"), calc("sum(4,,3)", "min(,5,2)", "range(4,,3,3)"));
	}

	/** 式の変換は一度だけ(括弧や関数の中の式)、+ は符号を変えない */
	@Test
	void nestedTextAndPlusSign() {
		// A leading + keeps the sign: -1*+2 is -2.
		assertEquals(List.of("14", "4", "1.41", "5", "1.5708", "5", "-2"),
				calc("2*(3+√16)", "(√16)", "round(√2,2)", "sum(√16,1)", "round((asin(1)),4)", "+5", "-1*+2"));
	}
}
