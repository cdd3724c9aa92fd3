package com.dalvadex.client.util;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.dalvadex.client.constant.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the service discovery addresses ("host:port") offered at login, one per line, in two text
 * files under the relative "preference" directory: netWorkData.txt holds the given entries and
 * netWorkCustomData.txt the ones the user added in the network dialog.
 */
public class ReadNetWorkData {

    private final static Logger logger = LoggerFactory.getLogger(ReadNetWorkData.class);
    private final Charset charset = Charsets.UTF_8;
    private final File file;
    private final File customFile;

    public ReadNetWorkData() {
        this.file = create(Constants.NETWORK_DATA_FILENAME);
        this.customFile = create(Constants.NETWORK_CUSTOM_DATA_FILENAME);
    }

    private File create(String fileName) {
        File newFile = Paths.get(Constants.DIR_PREFERENCE, fileName).toFile();
        if (!newFile.exists()) {
            try {
                newFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return newFile;
    }

    /**
     * Every address, the given ones first, then the user's own.
     */
    public String[] readData() {
        List<String> lines = read(file);
        lines.addAll(read(customFile));
        return lines.toArray(new String[0]);
    }

    public String[] readCustomData() {
        return read(customFile).toArray(new String[0]);
    }

    /**
     * Replaces the user's own addresses with the given list.
     */
    public void putData(List<String> datas) {
        StringBuilder content = new StringBuilder();
        for (String data : datas) {
            content.append(data).append("\n");
        }
        try {
            Files.write(content.toString(), customFile, charset);
        } catch (IOException e) {
            logger.error("Exception when put network data to disk:", e);
        }
    }

    /**
     * Non-empty lines of the file, trimmed; an unreadable file gives an empty list.
     */
    private List<String> read(File source) {
        List<String> lines = new ArrayList<>();
        try {
            for (String line : Files.readLines(source, charset)) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException e) {
            logger.error("Exception when get network data from disk:", e);
        }
        return lines;
    }
}
