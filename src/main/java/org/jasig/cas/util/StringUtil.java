package org.jasig.cas.util;

/**
 * Plain substring replacement without regular expressions.
 */
public class StringUtil
{
    /**
     * 將字符串中的所有"old"替换為"new"
     * @param origString 原字符串
     * @param oldSubString 老字串
     * @param newSubString 新字串
     * @return 替换后的字符串
     */
    public static String substituteAll(String origString, String oldSubString, String newSubString)
    {
        String result = origString;
        if (result == null)
        {
            return null;
        }
        // 从左到右逐个替换old为new，替换进来的new不再查找；old为空时不替换
        int pos = result.indexOf(oldSubString);
        // indexOf throws NullPointerException on a null old.
        while (oldSubString.length() > 0 && pos != -1)
        {
            // The tail starts at the match, so substituteOne replaces exactly this occurrence.
            result = result.substring(0, pos) + substituteOne(result.substring(pos), oldSubString, newSubString);
            // The search resumes after the inserted text, so "aa" with "a"→"ab" gives "abab" and
            // does not loop.
            pos = result.indexOf(oldSubString, pos + newSubString.length());
        }
        return result;
    }

    /**
     * 
     * 將原字符串中的某一個字符串更新为新的字符串
     * @param origString 原字符串
     * @param oldSubString 老字串
     * @param newSubString 新字串
     * @return 更新字符串
     */
    public static String substituteOne(String origString, String oldSubString, String newSubString)
    {
        String result = origString;

        if (origString == null)
        {
            return null;
        }
        // 當前的位置
        int pos = result.indexOf(oldSubString);
        if (pos == -1)
        {
            return result;
        }
        // 原串的尾
        int oldTail = pos + oldSubString.length();
        // 重写該字符串
        result = new StringBuffer(result).replace(pos, oldTail, newSubString).toString();

        return result;
    }
}
