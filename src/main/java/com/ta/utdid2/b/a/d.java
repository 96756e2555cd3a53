package com.ta.utdid2.b.a;

import java.io.File;

/**
 * 外存上的一个目录，其中每个存储保存为一个同名文件。
 */
public class d {

    private final String dirPath;

    public d(String dirPath) {
        this.dirPath = dirPath;
    }

    /**
     * Opens the store kept as the file name in this directory; a missing file gives an empty
     * store. mode is accepted for symmetry with getSharedPreferences and not used.
     */
    public b open(String name, int mode) {
        // Each call builds a new b that reads the file afresh; the directory is not created here.
        return new b(new File(this.dirPath, name));
    }
}
