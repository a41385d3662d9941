/*
 * Lists a directory with all subdirectories first and then all other entries, each group in
 * case-insensitive name order through FileNameKey.
 */
package com.gartatra.androidphone.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * sort file list by directory ascend and name ascend
 *
 */
public class FileSorter {

    /**
     *
     * @param dir file
     * @return file array
     */
    public static File[] sortFiles(File dir) {
        assert dir.isDirectory();
        File[] fileList = dir.listFiles();
        // a folder that cannot be read lists nothing
        if (fileList == null) {
            fileList = new File[0];
        }
        // result has exactly one slot per listed entry, and offset keeps counting across both
        // groups, so the first file lands right after the last directory.
        File[] result = new File[fileList.length];
        ArrayList<File> sortedDirectories = new ArrayList<File>();
        ArrayList<File> sortedFiles = new ArrayList<File>();
        for (File current : fileList) {
            if (current.isDirectory()) {
                sortedDirectories.add(current);
            }
            else {
                sortedFiles.add(current);
            }
        }
        ArrayList<ArrayList<File>> fileShortPart = new ArrayList<ArrayList<File>>();
        fileShortPart.add(sortedDirectories);
        fileShortPart.add(sortedFiles);
        int offset = 0;
        for (ArrayList<File> list : fileShortPart) {
            FileNameKey[] keys = new FileNameKey[list.size()];
            for (int i = 0; i < keys.length; ++i) {
                File current = list.get(i);
                keys[i] = new FileNameKey(current);
            }
            Arrays.sort(keys);
            // Example: directories Docs and apps plus files b.txt and A.txt come out as apps,
            // Docs, A.txt, b.txt.
            for (int i = 0; i < list.size() && offset < fileList.length; ++i, ++offset) {
                result[offset] = keys[i].getFile();
            }
        }
        return result;
    }
}
