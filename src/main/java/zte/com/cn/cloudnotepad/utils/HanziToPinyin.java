/*
 * Splits a string into tokens in input order. Each Han character becomes a PINYIN token whose
 * target is its ICU transliteration, trimmed and upper-cased ASCII. Consecutive other characters
 * are grouped into a LATIN token (code below 128) or an UNKNOWN token, with source and target
 * equal. One lazily created shared instance holds the Transliterator.
 */
package zte.com.cn.cloudnotepad.utils;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * 汉字转拼音: 每个汉字成为一个 PINYIN 类型的 Token, 其余连续字符成为一个 LATIN 或 UNKNOWN 类型的 Token
 */
public class HanziToPinyin {
    private static HanziToPinyin sInstance;

    /**
     * The compound ICU ID first romanizes Han into Latin letters, then folds those letters to
     * plain ASCII.
     */
    private final Transliterator mHanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        public String source;
        public String target;

        Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        // Null input gives an empty list rather than an exception.
        if (input == null) {
            return tokens;
        }
        StringBuilder run = new StringBuilder();
        int runType = Token.LATIN;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                // Flushes any pending run first, so tokens keep the input order.
                addRun(tokens, run, runType);
                String source = String.valueOf(c);
                tokens.add(new Token(Token.PINYIN, source, mHanToLatin.transliterate(source).trim().toUpperCase()));
            } else {
                // For "ab1é", the run "ab1" becomes one LATIN token, and then "é" starts an
                // UNKNOWN run.
                int type = c < 128 ? Token.LATIN : Token.UNKNOWN;
                if (type != runType) {
                    addRun(tokens, run, runType);
                    runType = type;
                }
                run.append(c);
            }
        }
        // Emits whatever run is still pending when the input ends.
        addRun(tokens, run, runType);
        return tokens;
    }

    /**
     * An empty run adds nothing, so flushing at every boundary never produces empty tokens. The
     * builder is then cleared for reuse.
     */
    private static void addRun(ArrayList<Token> tokens, StringBuilder run, int type) {
        if (run.length() > 0) {
            tokens.add(new Token(type, run.toString(), run.toString()));
            run.setLength(0);
        }
    }
}
