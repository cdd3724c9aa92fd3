package com.dalvadex.client.controller.closepos;

import com.dalvadex.common.messages.PositionEffect;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * One close order row of the close-lock-position dialog. It stands for a buy at buyPrice and a sell
 * at sellPrice of orderQty lots each; index ties both legs back to the row. Only the select flag is
 * a property, so the table's check boxes and the select-all box stay in step.
 */
@Getter
@Setter
public class ClpOrderProperty {

    private int index;

    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private BooleanProperty select = new SimpleBooleanProperty();

    private int userId;

    private String userName;

    private int portfolioId;

    private String portfolioName;

    private int orderQty;

    private String account;

    private String accountType;

    private String exchange;

    private String underlying;

    private String productId;

    private String securityType;

    private PositionEffect positionEffect;

    private double buyPrice;

    private double sellPrice;

    public boolean isSelect() {
        return select.get();
    }

    public BooleanProperty selectProperty() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select.set(select);
    }
}
