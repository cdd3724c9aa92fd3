package com.dalvadex.client.model.user;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A user's portfolio as shown in the portfolio lists and tables. Id, name and user name are
 * properties so that views follow a rename; id 0 marks the "ALL" entry or a row not yet saved on
 * the server. action[0] tells the portfolio manager whether the row may be deleted.
 */
public class PortfolioProperty {

    private IntegerProperty id = new SimpleIntegerProperty();

    private StringProperty name = new SimpleStringProperty();

    private int userId;

    private StringProperty userName = new SimpleStringProperty();

    private boolean defaultly;

    private String defaultContract;

    private boolean[] action;

    public PortfolioProperty() {
    }

    public PortfolioProperty(int id, String name, boolean defaultly, boolean[] action) {
        this.id.set(id);
        this.name.set(name);
        this.defaultly = defaultly;
        this.action = action;
    }

    public int getId() {
        return id.get();
    }

    public IntegerProperty idProperty() {
        return id;
    }

    public void setId(int id) {
        this.id.set(id);
    }

    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName.get();
    }

    public StringProperty userNameProperty() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName.set(userName);
    }

    public boolean isDefaultly() {
        return defaultly;
    }

    public void setDefaultly(boolean defaultly) {
        this.defaultly = defaultly;
    }

    public String getDefaultContract() {
        return defaultContract;
    }

    public void setDefaultContract(String defaultContract) {
        this.defaultContract = defaultContract;
    }

    public boolean[] getAction() {
        return action;
    }

    public void setAction(boolean[] action) {
        this.action = action;
    }
}
