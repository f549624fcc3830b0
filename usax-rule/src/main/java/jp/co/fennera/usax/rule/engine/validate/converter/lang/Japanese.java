/*
 * Converts one bean field between half-width katakana, full-width katakana and hiragana, as set by
 * the "format" entry of the "japanese" configuration. execute reads the field, passes it to
 * convert and writes the result back. convert first rewrites voiced and semi-voiced syllables over
 * the whole string using mixPatterns. It then maps each remaining character through convertLang,
 * which looks it up in charPatterns. Both tables are static and only read, and the per-character
 * step depends on the string pass running first, because charPatterns holds no voiced syllables.
 */
package jp.co.fennera.usax.rule.engine.validate.converter.lang;

import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.engine.validate.converter.AbstractConverter;

public class Japanese extends AbstractConverter {


    /** 濁音・半濁音の対応表 {半角2字, 全角カタカナ, ひらがな} */
    private static final String[][] mixPatterns = {
            {"ｶﾞ", "ガ", "が"}, {"ｷﾞ", "ギ", "ぎ"}, {"ｸﾞ", "グ", "ぐ"}, {"ｹﾞ", "ゲ", "げ"}, {"ｺﾞ", "ゴ", "ご"},
            {"ｻﾞ", "ザ", "ざ"}, {"ｼﾞ", "ジ", "じ"}, {"ｽﾞ", "ズ", "ず"}, {"ｾﾞ", "ゼ", "ぜ"}, {"ｿﾞ", "ゾ", "ぞ"},
            {"ﾀﾞ", "ダ", "だ"}, {"ﾁﾞ", "ヂ", "ぢ"}, {"ﾂﾞ", "ヅ", "づ"}, {"ﾃﾞ", "デ", "で"}, {"ﾄﾞ", "ド", "ど"},
            {"ﾊﾞ", "バ", "ば"}, {"ﾋﾞ", "ビ", "び"}, {"ﾌﾞ", "ブ", "ぶ"}, {"ﾍﾞ", "ベ", "べ"}, {"ﾎﾞ", "ボ", "ぼ"},
            {"ﾊﾟ", "パ", "ぱ"}, {"ﾋﾟ", "ピ", "ぴ"}, {"ﾌﾟ", "プ", "ぷ"}, {"ﾍﾟ", "ペ", "ぺ"}, {"ﾎﾟ", "ポ", "ぽ"},
            {"ｳﾞ", "ヴ", "う゛"}
    };

    /** 1字単位の対応表 {半角, 全角カタカナ, ひらがな[, 大文字の半角, 全角カタカナ, ひらがな]} */
    private static final char[][] charPatterns = {
        {'ｱ', 'ア', 'あ'}, {'ｲ', 'イ', 'い'}, {'ｳ', 'ウ', 'う'}, {'ｴ', 'エ', 'え'}, {'ｵ', 'オ', 'お'},
        {'ｶ', 'カ', 'か'}, {'ｷ', 'キ', 'き'}, {'ｸ', 'ク', 'く'}, {'ｹ', 'ケ', 'け'}, {'ｺ', 'コ', 'こ'},
        {'ｻ', 'サ', 'さ'}, {'ｼ', 'シ', 'し'}, {'ｽ', 'ス', 'す'}, {'ｾ', 'セ', 'せ'}, {'ｿ', 'ソ', 'そ'},
        {'ﾀ', 'タ', 'た'}, {'ﾁ', 'チ', 'ち'}, {'ﾂ', 'ツ', 'つ'}, {'ﾃ', 'テ', 'て'}, {'ﾄ', 'ト', 'と'},
        {'ﾅ', 'ナ', 'な'}, {'ﾆ', 'ニ', 'に'}, {'ﾇ', 'ヌ', 'ぬ'}, {'ﾈ', 'ネ', 'ね'}, {'ﾉ', 'ノ', 'の'},
        {'ﾊ', 'ハ', 'は'}, {'ﾋ', 'ヒ', 'ひ'}, {'ﾌ', 'フ', 'ふ'}, {'ﾍ', 'ヘ', 'へ'}, {'ﾎ', 'ホ', 'ほ'},
        {'ﾏ', 'マ', 'ま'}, {'ﾐ', 'ミ', 'み'}, {'ﾑ', 'ム', 'む'}, {'ﾒ', 'メ', 'め'}, {'ﾓ', 'モ', 'も'},
        {'ﾗ', 'ラ', 'ら'}, {'ﾘ', 'リ', 'り'}, {'ﾙ', 'ル', 'る'}, {'ﾚ', 'レ', 'れ'}, {'ﾛ', 'ロ', 'ろ'},
        {'ﾔ', 'ヤ', 'や'}, {'ﾕ', 'ユ', 'ゆ'}, {'ﾖ', 'ヨ', 'よ'}, {'ﾜ', 'ワ', 'わ'}, {'ｲ', 'ヰ', 'い'},
        {'ｴ', 'ヱ', 'え'}, {'ｦ', 'ヲ', 'を'}, {'ﾝ', 'ン', 'ん'},
        // 小文字と対応する大文字
        {'ｧ', 'ァ', 'ぁ', 'ｱ', 'ア', 'あ'}, {'ｨ', 'ィ', 'ぃ', 'ｲ', 'イ', 'い'}, {'ｩ', 'ゥ', 'ぅ', 'ｳ', 'ウ', 'う'}, {'ｪ', 'ェ', 'ぇ', 'ｴ', 'エ', 'え'}, {'ｫ', 'ォ', 'ぉ', 'ｵ', 'オ', 'お'},
        {'ｯ', 'ッ', 'っ', 'ﾂ', 'ツ', 'つ'},
        {'ﾜ', 'ヮ', 'ゎ', 'ﾜ', 'ワ', 'わ'}, {'ｶ', 'ヵ', 'ヵ', 'ｶ', 'カ', 'か'},
        {'ｹ', 'ヶ', 'ヶ', 'ｹ', 'ケ', 'け'},
        {'ｬ', 'ャ', 'ゃ', 'ﾔ', 'ヤ', 'や'}, {'ｭ', 'ュ', 'ゅ', 'ﾕ', 'ユ', 'ゆ'}, {'ｮ', 'ョ', 'ょ', 'ﾖ', 'ヨ', 'よ'},
        {'ﾟ', '゜', '゜'}, {'ﾞ', '゛', '゛'},
        {'ｰ', 'ー', 'ー'}
    };

    /**
     * サポートされる文字か判定する
     *
     * @param pmChar
     * @return
     */
    private static boolean hasChar(char pmChar) {
        //注：　U+ff66の'ｦ'は半角の範囲に含まれない
        if (('ｧ' <= pmChar && pmChar <= 'ﾝ') || pmChar == 'ﾞ' || pmChar == 'ﾟ' || pmChar == 'ｰ') {
            return true;

        } else if (('ァ' <= pmChar && pmChar <= 'ヶ') || pmChar == 'ー') {
            return true;

        } else if ('ぁ' <= pmChar && pmChar <= 'ん') {
            return true;

        }
        // A false result makes convertLang return the character untouched, so Latin letters,
        // digits, kanji and the full-width marks '゛' and '゜' pass through every conversion.
        return false;
    }

    /**
     * 半角字か判定する
     *
     * @param pmChar
     * @return
     */
    private static boolean is1Byte(char pmChar) {
        // 'ｰ' (U+FF70) needs no separate test because it lies inside U+FF67 to U+FF9D, while ﾞ and
        // ﾟ sit just past ﾝ and are listed explicitly.
        if (('ｧ' <= pmChar && pmChar <= 'ﾝ') || pmChar == 'ﾞ' || pmChar == 'ﾟ') {
            return true;
        }
        return false;
    }

    /**
     * 1字単位の変換
     *
     * @param pmChar 引数
     * @param pmType {0:半角、1:半角->全角カタカナ、2:全角カタカナ、3:ひらがな、90:半角・大文字、92:全角カタカナ・大文字、93:ひらがな・大文字}
     * @return 返り値
     *
     */
    private static char convertLang(char pmChar, int pmType) {
        // Because of this gate, every case below sees only kana, the prolonged sound mark or the
        // half-width sound marks.
        if (!hasChar(pmChar)) {
            return pmChar;
        }
        switch (pmType){
            // 0:半角
            case 0:
                // Half-width input stays as it is. Otherwise the first row whose katakana or
                // hiragana matches supplies the half-width form, and small forms stay small, e.g.
                // 'ょ' gives 'ｮ'.
                if (is1Byte(pmChar)) {
                    break;
                }
                for (char[] charPattern : charPatterns) {
                    if (pmChar == charPattern[1] || pmChar == charPattern[2]) {
                        return charPattern[0];
                    }
                }
                break;
            // 1:半角->全角カタカナ
            case 1:
                // Only half-width characters are converted, and everything else falls through the
                // break unchanged, e.g. 'ｶ' becomes 'カ' while 'か' stays 'か'.
                if (!is1Byte(pmChar)) {
                    break;
                }
                for (char[] element : charPatterns) {
                    if (pmChar == element[0]) {
                        return element[1];
                    }
                }
                break;
            // 2:全角カタカナ
            case 2:
                // Any of the three columns may match, so every form ends up as the katakana of the
                // first matching row, and small forms stay small, e.g. 'ぁ' becomes 'ァ'.
                for (char[] element : charPatterns) {
                    if (pmChar == element[0] || pmChar == element[1] || pmChar == element[2]) {
                        return element[1];
                    }
                }
                break;
            // 3:ひらがな
            case 3:
                // Same lookup as case 2 but returns the hiragana column, e.g. 'ｷ' and 'キ' both
                // give 'き'.
                for (char[] element : charPatterns) {
                    if (pmChar == element[0] || pmChar == element[1] || pmChar == element[2]) {
                        return element[2];
                    }
                }
                break;
            // 90:半角・小文字->大文字
            case 90:
                // The first pass brings full-width input to half width. The second looks only at
                // six-element rows and swaps a small half-width form for its large one. For
                // example, 'ょ' becomes 'ｮ' and then 'ﾖ'. 'カ' becomes 'ｶ' and stays 'ｶ', since the
                // 'ｶ' row maps to itself.
                char resultChar = pmChar;

                // 半角に直す
                for (char[] element : charPatterns) {
                    if (resultChar == element[1] || resultChar == element[2]) {
                        resultChar = element[0];
                        break;
                    }
                }

                // 小文字を大文字に直す
                for (char[] element : charPatterns) {
                    if (element.length != 6) {
                        // 小文字ではない
                        continue;
                    }

                    if (resultChar == element[0]) {
                        return element[3];
                    }
                }
                return resultChar;

            // 92:全角カタカナ・小文字->大文字
            case 92:
                // Same two-pass scheme on the katakana column. Katakana input matches neither
                // column in the first pass and is kept. Then a small katakana is replaced by
                // column 4, e.g. 'ｬ' becomes 'ャ' and then 'ヤ'.
                resultChar = pmChar;

                for (char[] element : charPatterns) {
                    if (resultChar == element[0] || resultChar == element[2]) {
                        resultChar = element[1];
                        break;
                    }
                }

                for (char[] element : charPatterns) {
                    if (element.length != 6) {
                        // 小文字ではない
                        continue;
                    }

                    if (resultChar == element[1]) {
                        return element[4];
                    }
                }
                return resultChar;

            // 93:ひらがな・小文字->大文字
            case 93:
                // Mirrors case 92 on the hiragana column, e.g. 'ｯ' becomes 'っ' and then 'つ'.
                resultChar = pmChar;

                for (char[] element : charPatterns) {
                    if (resultChar == element[0] || resultChar == element[1]) {
                        resultChar = element[2];
                        break;
                    }
                }

                for (char[] element : charPatterns) {
                    if (element.length != 6) {
                        // 小文字ではない
                        continue;
                    }

                    if (resultChar == element[2]) {
                        return element[5];
                    }
                }
                return resultChar;

            default:
                break;
        }
        // Every break ends here, including an unknown pmType, so those paths return the input
        // character unchanged.
        return pmChar;
    }

   /**
    * データセット型変換
    *
    * <p>半角カナ⇔全角カナ⇔ひらがな
    * @param pmCode 引数
    * @throws IllegalStateException 実装バグ
    */
   @Override
   protected void execute(String pmCode, String pmText) throws RuleException {

       Map<String, String> data = super.getConf("japanese");

       // 設定が無い場合は何もしない
       if (data != null) {

           // convert returns null for an empty string, so an empty field is written back as null.
           // A missing or unrecognised "format" value makes convert throw IllegalStateException.
           DataBeanIF bean = super.getBean();

           // 変換後の値を設定する
           bean.setString(pmCode, this.convert(bean.getString(pmCode), data.get("format")));

       }

   }

   /**
    * データセット型変換
    *
    * @param pmText 引数
    * @param pmType {1byte-bankkana:半角カナ（小文字は大文字）、1byte-kana:半角カナ、2byte-kana:半角カナを全角カタカナ、2byte-katakana:全角カタカナ、2byte-hirakana:全角ひらがな}
    * 備考：　1byte-bankkanaでは小文字が大文字に変換されます。
    */
   private String convert(String pmText, String pmType) {
       // Null and empty input both yield null, not an empty string.
       if (pmText == null || pmText.length() == 0) {
           return null;
       }

       // Each branch below fills this buffer once and returns, so no branch runs into the next.
       StringBuilder buff = new StringBuilder();
       String text = pmText;

       // 半角カナ（大文字）
       if ("1byte-bankkana".equals(pmType)) {
           // 全角の濁音を半角2字に直す
           for (String[] mix : mixPatterns) {
               // Both full-width forms are split before the per-character pass, because type 90
               // has no voiced entries and would leave 'ガ' unchanged. For example, "ガぎ" becomes
               // "ｶﾞｷﾞ".
               text =  text.replace(mix[1], mix[0]);
               text =  text.replace(mix[2], mix[0]);
           }

           // 半角の大文字に直す
           char[] temp = text.toCharArray();
           for (char element : temp) {
               // Type 90 also enlarges small kana, so "ぁッ" comes out as "ｱﾂ".
               buff.append(convertLang(element, 90));
           }
           return buff.toString();
       }

       // 半角カナ
       if ("1byte-kana".equals(pmType)) {

           // 全角の濁音を半角2字に直す
           for (String[] mix : mixPatterns) {
               text =  text.replace(mix[1], mix[0]);
               text =  text.replace(mix[2], mix[0]);
           }

           char[] temp = text.toCharArray();
           for (char element : temp) {
               // Type 0 keeps small forms and leaves half-width characters alone, so "ぁッ" becomes
               // "ｧｯ".
               buff.append(convertLang(element, 0));
           }
           return buff.toString();
       }

       // 全角カナ
       if ("2byte-kana".equals(pmType)) {

           // 半角2字の濁音を全角カタカナ1字に直す
           for (String[] mix : mixPatterns) {
               // Only half-width pairs are joined here, and type 1 also leaves full-width
               // characters alone, so "ｶﾞあ" becomes "ガあ". Without this step 'ｶﾞ' would become the
               // two characters 'カ' and '゛'.
               text =  text.replace(mix[0], mix[1]);
           }

           // 直す
           char[] temp = text.toCharArray();
           for (char element : temp) {
               buff.append(convertLang(element, 1));
           }
           return buff.toString();
       }

       // 全角カタカナ
       if ("2byte-katakana".equals(pmType)) {

           // 濁音を全角カタカナ1字に直す
           for (String[] mix : mixPatterns) {
               // Hiragana voiced syllables are joined into katakana as well, so "ｶﾞぎ" becomes "ガギ"
               // before type 2 maps the rest.
               text =  text.replace(mix[0], mix[1]);
               text =  text.replace(mix[2], mix[1]);
           }

           // 直す
           char[] temp = text.toCharArray();
           for (char element : temp) {
               buff.append(convertLang(element, 2));
           }
           return buff.toString();
       }

       // 全角平仮名
       if ("2byte-hirakana".equals(pmType)) {

           // 濁音を平仮名に直す
           for (String[] mix : mixPatterns) {
               // Half-width pairs and katakana voiced syllables both become hiragana, e.g. "ｶﾞギ"
               // gives "がぎ", before type 3 maps the rest.
               text =  text.replace(mix[0], mix[2]);
               text =  text.replace(mix[1], mix[2]);
           }

           // 直す
           char[] temp = text.toCharArray();
           for (char element : temp) {
               buff.append(convertLang(element, 3));
           }
           return buff.toString();
       }

       // サポートされないタイプ
       throw new IllegalStateException("[実装バグ]サポートしない変換型 - " + pmType);
   }

}
