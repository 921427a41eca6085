/*
 * Turns text into a pinyin sort key one char at a time through pinyin4j. One shared output format
 * is set up once in the static initializer. Chars the library gives no reading for are copied as
 * they are.
 */
package com.veltevio.spirit.jr;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（小写、不带声调，多音字取第一个读音），其他字符原样保留，用于按名字排序
 */
public class PinyinConverter {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as the letter v, so readings such as lü come out as lv and stay plain
        // ASCII.
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * 不返回 null，null 输入得到 ""
     */
    public static String toPinyin(String text) throws PinyinException {
        if (text == null) {
            return "";
        }
        // The capacity guesses about three output chars per input char; the builder grows when a
        // reading is longer.
        StringBuilder sb = new StringBuilder(text.length() * 3);
        try {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
                // A null or empty array means the char has no Chinese reading, such as 'A' or '1',
                // so it is appended unchanged: "中A" gives "zhongA".
                if (readings != null && readings.length > 0) {
                    sb.append(readings[0]);
                } else {
                    sb.append(c);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // pinyin4j raises this checked exception for a format combination it rejects; it is
            // wrapped together with the whole input text.
            throw new PinyinException("pinyin of \"" + text + "\" failed", e);
        }
        return sb.toString();
    }
}
