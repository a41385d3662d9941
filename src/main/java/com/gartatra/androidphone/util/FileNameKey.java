/*
 * Wraps a File so that arrays of keys sort by file name without regard to case, for use by
 * FileSorter.
 */
package com.gartatra.androidphone.util;

import java.io.File;

/**
 *
 * write to ease file sorting with ignore case
 *
 */
class FileNameKey implements Comparable{

    private File file;

    public FileNameKey(File file) {
        this.file = file;
    }

    /**
     * Both names are lower-cased and compared char by char, and the first differing pair decides
     * by its char difference. If one name is a prefix of the other, the shorter sorts first, so
     * "ab" precedes "ABC".
     */
    private static int compareNames(String name1, String name2) {
        name1 = name1.toLowerCase();
        name2 = name2.toLowerCase();
        int len1 = name1.length();
        int len2 = name2.length();
        int len = Math.min(len1, len2);
        char[] charName1 = name1.toCharArray();
        char[] charName2 = name2.toCharArray();
        for (int i = 0; i < len; ++i) {
            char char1 = charName1[i];
            char char2 = charName2[i];
            if (char1 != char2) {
                return char1 - char2;
            }
        }
        return len1 - len2;
    }

    public final File getFile() {
        return file;
    }

    @Override
    public int compareTo(Object arg0) {
        assert arg0 instanceof FileNameKey;
        FileNameKey key = (FileNameKey) arg0;
        return compareNames(this.file.getName(), key.file.getName())
                > 0 ? 1 : compareNames(this.file.getName(), key.file.getName())
                < 0 ? -1 : 0;
    }
}
