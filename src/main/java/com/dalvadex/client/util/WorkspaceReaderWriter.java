/*
 * Reads and writes one UTF-8 text file, given as a Path, through Guava's Files helpers, with a
 * create-if-missing constructor. Every method catches IOException and prints it. On failure,
 * readData returns an empty array and readDataList returns null.
 */
package com.dalvadex.client.util;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WorkspaceReaderWriter {
    private final File file;

    /**
     * A failed create is only printed, so later reads return their failure values.
     */
    public WorkspaceReaderWriter(Path filePath) {
        file = filePath.toFile();
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String[] readData() {
        try {
            List<String> lines = com.google.common.io.Files.readLines(file, Charsets.UTF_8);
            return lines.toArray(new String[lines.size()]);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String[0];
    }

    /**
     * Writes one line per element, each followed by "\n". The first write overwrites the file and
     * the rest append, so ["x","y"] leaves "x\ny\n". A null or empty list empties the file.
     */
    public void putData(List<String> datas) {
        try {
            if (datas == null || datas.size() == 0) {
                com.google.common.io.Files.write("", file, Charsets.UTF_8);
                return;
            }
            for (int i = 0; i < datas.size(); i++) {
                if (i == 0) {
                    com.google.common.io.Files.write(datas.get(i) + "\n", file, Charsets.UTF_8);
                } else {
                    com.google.common.io.Files.append(datas.get(i) + "\n", file, Charsets.UTF_8);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null and "" truncate the file; any other text replaces it exactly.
     */
    public void putDataString(String data) {
        try {
            if (StringUtils.isEmpty(data)) {
                com.google.common.io.Files.write("", file, Charsets.UTF_8);
                return;
            }
            com.google.common.io.Files.write(data, file, Charsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the lines without terminators, or null on an IOException.
     */
    public List<String> readDataList() {
        try {
            return com.google.common.io.Files.readLines(file, Charsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
