/*
 * Shows a table of monitored services with their type, address, status and last update time.
 * start() runs the base setup and then initTableView, which binds each column to a MonitorProperty
 * property by name. It also installs cell factories that show the service as a ComponentID name,
 * the status as a coloured circle and the time as formatted text. Rows come from
 * monitorManager.getMonitorList(), so monitorManager must be injected before start() runs, and
 * later changes to that observable list show up in the table.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.manager.MonitorManager;
import com.dalvadex.client.model.view.MonitorProperty;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.common.messages.ComponentID;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.shape.Circle;
import javafx.util.Callback;

import javax.annotation.Resource;

/**
 * 监控
 */
public class MonitorController extends BaseDialogController{

    @FXML
    public TableView<MonitorProperty> monitorTable;
    @FXML
    public TableColumn<MonitorProperty, String> service;
    @FXML
    public TableColumn<MonitorProperty, Integer> status;
    @FXML
    public TableColumn<MonitorProperty, Long> latestTime;
    @FXML
    public TableColumn<MonitorProperty,String> serviceType;
    @FXML
    public TableColumn<MonitorProperty,String> address;
    @Resource
    private MonitorManager monitorManager;

    @Override
    public void start() {
        super.start();
        initTableView();
    }

    /**
     * Reopening only delegates to the base class, so the columns and row list set up in start()
     * are kept as they are.
     */
    @Override
    public void reopenInit() {
        super.reopenInit();
    }

    /**
     * Columns are bound by property name, so each name must match a property or getter on
     * MonitorProperty; the address column reads serverAddress.
     */
    private void initTableView(){
        serviceType.setCellValueFactory(new PropertyValueFactory<>("serviceType"));
        address.setCellValueFactory(new PropertyValueFactory<>("serverAddress"));
        service.setCellValueFactory(new PropertyValueFactory<>("service"));
        service.setCellFactory(new Callback<TableColumn<MonitorProperty, String>, TableCell<MonitorProperty, String>>() {
            @Override
            public TableCell<MonitorProperty, String> call(TableColumn<MonitorProperty, String> column) {
                TableCell<MonitorProperty, String> tc = new TableCell<MonitorProperty, String>(){
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Cells are reused while scrolling, so each branch with nothing to show
                        // clears the text rather than keep an earlier row's value.
                        if(!empty){
                            if(null != item && !item.isEmpty()){
                                // The stored string is resolved through ComponentID.valueOf and
                                // its name() is shown, except when the result is NULL_VAL, which
                                // leaves the cell blank.
                                ComponentID componentID = ComponentID.valueOf(item);
                                if(componentID != ComponentID.NULL_VAL){
                                    setText(componentID.name());
                                }else{
                                    setText(null);
                                }
                            }else{
                                setText(null);
                            }
                        }else{
                            setText(null);
                        }
                    }
                };
                tc.setAlignment(Pos.CENTER);
                return tc;
            }
        });
        status.setCellValueFactory(new PropertyValueFactory<>("status"));
        status.setCellFactory(column -> new TableCell<MonitorProperty, Integer>(){
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                if(!empty){
                    // GRAPHIC_ONLY hides any text so only the circle of radius 10 is drawn.
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    Circle circle = new Circle(10);
                    // The colour comes from the row's MonitorProperty, not from the item argument.
                    // A getStatus() of 1 gives green and any other value, such as 0 or 2, gives
                    // red; with no row item the circle gets no style.
                    if(getTableRow() != null){
                        MonitorProperty strategyInfo = (MonitorProperty) getTableRow().getItem();
                        if(strategyInfo != null){
                            if(strategyInfo.getStatus() == 1){
                                circle.setStyle("-fx-fill: green;");
                            }else{
                                circle.setStyle("-fx-fill: red;");
                            }
                        }
                    }
                    setGraphic(circle);
                }else{
                    setGraphic(null);
                }
            }
        });
        latestTime.setCellValueFactory(new PropertyValueFactory<>("latestTime"));
        latestTime.setCellFactory(column -> {
            TableCell<MonitorProperty, Long> tc = new TableCell<MonitorProperty, Long>(){
                @Override
                protected void updateItem(Long item, boolean empty) {
                    super.updateItem(item, empty);
                    if(!empty) {
                        // A null or zero timestamp counts as no time and is shown blank, while any
                        // other value is formatted by FXUtil.getStringTime.
                        if (null != item && item!=0) {
                            setText(FXUtil.getStringTime(item));
                        }else{
                            setText(null);
                        }
                    }else{
                        setText(null);
                        setGraphic(null);
                    }
                }
            };
            tc.setAlignment(Pos.CENTER);
            return tc;
        });
        monitorTable.setItems(monitorManager.getMonitorList());
    }

}
