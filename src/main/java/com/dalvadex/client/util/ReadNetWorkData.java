package com.dalvadex.client.util;

import com.dalvadex.client.constant.Constants;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stores the service discovery addresses ("host:port") offered at login, one per line, in two text
 * files under the relative "preference" directory: netWorkData.txt holds the given entries and
 * netWorkCustomData.txt the ones the user added in the network dialog.
 */
public class ReadNetWorkData {

    private final PreferenceReaderWriter data =
            new PreferenceReaderWriter(Paths.get(Constants.DIR_PREFERENCE, Constants.NETWORK_DATA_FILENAME));
    private final PreferenceReaderWriter customData =
            new PreferenceReaderWriter(Paths.get(Constants.DIR_PREFERENCE, Constants.NETWORK_CUSTOM_DATA_FILENAME));

    /**
     * Every address, the given ones first, then the user's own.
     */
    public String[] readData() {
        return Stream.concat(entries(data), entries(customData)).toArray(String[]::new);
    }

    public String[] readCustomData() {
        return entries(customData).toArray(String[]::new);
    }

    /**
     * Replaces the user's own addresses with the given list.
     */
    public void putData(List<String> datas) {
        customData.putData(datas);
    }

    /**
     * Non-empty lines of the file, trimmed; an unreadable file gives none.
     */
    private Stream<String> entries(PreferenceReaderWriter file) {
        return Arrays.stream(file.readData()).map(String::trim).filter(line -> !line.isEmpty());
    }
}
