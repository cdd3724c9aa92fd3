// Stand-in for the maker's library com.dalvadex.common: loads the Chinese order-type table
// shipped beside this class (chinese-ord-type.json).
package com.dalvadex.common.constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

public class OrderTypeConfig {

    private static final String CONFIG = "chinese-ord-type.json";

    public ChineseOrdType loadConfig() {
        try (InputStream in = OrderTypeConfig.class.getResourceAsStream(CONFIG)) {
            // The file opens with a comment saying what it is.
            return new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS)
                    .readValue(in, ChineseOrdType.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
