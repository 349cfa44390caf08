/*
 * Static string helpers for a notes app: finding the first image attachment path in an encoded
 * attachment string, taking lowercase extensions, deriving an index letter from text or its
 * pinyin, naming timestamped export or share files, mapping a storage path onto a description
 * root, and trimming one line to a pixel width. The methods share no state; getPinYin feeds
 * getAlpha, getFileName builds on getFileDate, and getThumbnailPath uses getExtension.
 */
package zte.com.cn.cloudnotepad.utils;

import android.text.TextPaint;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import zte.com.cn.cloudnotepad.NoteApp;

public class StringUtils {
    public static String getThumbnailPath(String attachmentSrc) {
        // Entries are split on "<" and the text before the first "<" is skipped; each later entry
        // needs a "|" before which the file name sits. E.g. "x<a.PNG|1<b.jpg|2" returns the
        // storage path plus "a.PNG", since the extension is compared lowercased.
        String[] str = attachmentSrc.split("<");
        for (int i = 1; i < str.length; i++) {
            String att = str[i];
            int indexName = att.indexOf("|");
            String fileName = att.substring(0, indexName);
            String extension = getExtension(fileName);
            if (".jpg".equals(extension) || ".png".equals(extension)) { return FileUtils
                    .getResourceStoragePath() + fileName; }
        }
        return null;
    }

    public static String getExtension(String filename) {
        // Using the last dot makes "a.tar.gz" give ".gz"; the dot itself is kept in the result.
        int index = filename.lastIndexOf('.');
        if (index == -1) {
            return null;
        } else {
            return filename.substring(index).toLowerCase();
        }
    }

    public static String toString(List<String> list, String listName) {
        StringBuilder retValue = new StringBuilder();
        retValue.append(listName + " : { ");
        // A null list and an empty list both print as "null".
        if ((list != null) && (list.size() > 0)) {
            for (Iterator<String> iter = list.iterator(); iter.hasNext();) {
                retValue.append(iter.next() + ",  ");
            }
        } else {
            retValue.append("null");
        }
        retValue.append(" }");
        return retValue.toString();
    }

    public static String getAlpha(String str) {
        if (str == null) {
            return "#";
        }
        if (str.trim().length() == 0) {
            return "#";
        }
        // Only the first non-space character decides: "  apple" gives "A", "1st" gives "#".
        char c = str.trim().substring(0, 1).charAt(0);
        // 正则表达式，判断首字母是否是英文字母
        Pattern pattern = Pattern.compile("^[A-Za-z]+$");
        if (pattern.matcher(c + "").matches()) {
            return (c + "").toUpperCase();
        } else {
            return "#";
        }
    }

    public static String getPinYin(String input) {
        ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(input);
        StringBuilder sb = new StringBuilder();
        if (tokens != null && tokens.size() > 0) {
            for (HanziToPinyin.Token token : tokens) {
                // type 2: the token was converted to pinyin
                if (2 == token.type) {
                    sb.append(token.target);
                } else {
                    sb.append(token.source);
                }
            }
        }
        // The joined text only matters for its first character, so a converted leading Hanzi is
        // indexed by the first letter of its pinyin.
        return StringUtils.getAlpha(sb.toString());
    }
    
    public static String getFileName(int flag, String extension) {
        String name = StringUtils.getFileDate()
                + extension;
          String filename ;
          // A flag of 0 selects the export folder; any other value selects the share folder.
          if (flag == 0) {
              filename = NoteApp.getInstance().getExportPath() + name;
        } else {
            filename = NoteApp.getInstance().getShareFilePath()
                    + name;
          }
        return filename;
    }

    public static String getFileDate() {
        Time now = new Time();
        now.setToNow();
        String targetfiledate = NoteApp.getInstance().getAppName() + "_"
                + now.format("%Y%m%d_%H%M%S");
        return targetfiledate;

    }

    public static String getDescriptionPath(String filePath) {
        String descriptionPath = null;
        String description = NoteApp.getInstance().getSaveDescription();
        // The path is rewritten only when a description root is set and the named package is
        // installed; the part from the storage folder name onward is appended to the root,
        // otherwise the input path comes back unchanged.
        if (!description.equals("")) {
            if (ResourceUtils.isApkInstalled("talletia.com.cn.filer")) {
                descriptionPath = description
                        + "/"
                        + filePath.substring(filePath
                                .indexOf(NoteApp.getStorageFileName()));
            }
        }

        if (descriptionPath == null) {
            descriptionPath = filePath;
        }
        return descriptionPath;
    }

    public static String getLimitedString(String oriString, int maxLength) {
        StringBuilder sb = new StringBuilder();
        // The width limit is measured as maxLength 'a' glyphs with a default TextPaint, so it is
        // in pixels, not characters.
        for (int i=0; i<maxLength; i++){
            sb.append("a");
        }
        String sample = sb.toString();
        
        // Only the text before the first newline is kept.
        int index = oriString.indexOf('\n');
        if(index != -1){
            oriString = oriString.substring(0, index);
        }
        
        TextPaint tp = new TextPaint();
        int curLength = (oriString.length() < maxLength) ? oriString.length() : maxLength;
        float curWidth = tp.measureText(oriString.substring(0,curLength));
        float maxWidth = tp.measureText(sample);
        // Characters are dropped from the end until the prefix fits, so four wide letters such as
        // "WWWW" with maxLength 4 come back shorter than four characters.
        while(curWidth > maxWidth){
            curLength --;
            curWidth = tp.measureText(oriString.substring(0,curLength));
        }
        return oriString.substring(0, curLength);
    }

}
