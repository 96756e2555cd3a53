package com.ta.utdid2.a.a;

/**
 * 字符串工具。
 */
public class f {

    /**
     * @return true when str is null or ""
     */
    public static boolean isEmpty(String str) {
        // Whitespace-only strings are not empty; only null and length zero count.
        return str == null || str.length() == 0;
    }
}
