package com.dalvadex.client.model;

/**
 * An order type an exchange accepts, as offered in the order entry boxes: the ChineseOrdType id
 * sent with the order and the label shown for it in the current language.
 */
public class OrderType {

    private final short id;

    private final String key;

    public OrderType(short id, String key) {
        this.id = id;
        this.key = key;
    }

    public short getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
