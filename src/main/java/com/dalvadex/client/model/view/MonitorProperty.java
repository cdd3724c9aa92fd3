/*
 * Backs one row of the monitor table as five JavaFX properties, so a table column bound through a
 * xxxProperty accessor redraws when the matching setter runs. Each getter and setter only reads or
 * writes its property; the class keeps no other state and checks no values.
 */
package com.dalvadex.client.model.view;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One service row of the monitor table. Status 1 means up, any other value down; latestTime is the
 * last time, in epoch milliseconds, the service was seen up, and 0 when unknown.
 */
public class MonitorProperty {

    private StringProperty serviceType = new SimpleStringProperty();

    private StringProperty serverAddress = new SimpleStringProperty();

    private StringProperty service = new SimpleStringProperty();

    private IntegerProperty status = new SimpleIntegerProperty();

    /**
     * A SimpleLongProperty starts at 0, so a row whose setLatestTime was never called already
     * reads as unknown.
     */
    private LongProperty latestTime = new SimpleLongProperty();

    public String getServiceType() {
        return serviceType.get();
    }

    public StringProperty serviceTypeProperty() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType.set(serviceType);
    }

    public String getServerAddress() {
        return serverAddress.get();
    }

    public StringProperty serverAddressProperty() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress.set(serverAddress);
    }

    public String getService() {
        return service.get();
    }

    public StringProperty serviceProperty() {
        return service;
    }

    public void setService(String service) {
        this.service.set(service);
    }

    public int getStatus() {
        return status.get();
    }

    public IntegerProperty statusProperty() {
        return status;
    }

    /**
     * Listeners fire only when the new value differs from the old one, so setting the same status
     * again notifies nothing; a setter throws if its property has been bound.
     */
    public void setStatus(int status) {
        this.status.set(status);
    }

    public long getLatestTime() {
        return latestTime.get();
    }

    public LongProperty latestTimeProperty() {
        return latestTime;
    }

    public void setLatestTime(long latestTime) {
        this.latestTime.set(latestTime);
    }
}
