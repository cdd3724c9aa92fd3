/*
 * Shows one market-making obligation in two tables: a name/value table of fixed parameters, and a
 * table whose columns are built at runtime from the exchange's option class. start() binds each
 * table to its backing observable list and sets the cell factories. init() then looks up the
 * obligation by exchange, underlying and profile, reads the fixed fields by reflection and adds
 * rows to the lists, so the bound tables refresh. init must run after start, because the lists are
 * attached to the views only in start.
 */
package com.dalvadex.client.controller;

import com.google.common.base.CaseFormat;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.model.view.PairProperty;
import com.dalvadex.client.util.IDCell;
import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.model.constant.ExchangeConstants;
import com.dalvadex.common.model.dto.MarketMarkingObligationDto;
import com.dalvadex.common.service.manager.ObligationManager;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

public class ObligationInfoController extends BaseDialogController {

    protected static final Logger logger = LoggerFactory.getLogger(ObligationInfoController.class);

    public TableView<PairProperty<String, String>> fixedTV;
    public TableColumn<PairProperty, String> nameCol;
    public TableColumn<PairProperty, String> valueCol;
    public TableColumn idCol;
    public TableView changeTV;

    /**
     * Holds one pair per fixed parameter, keyed by the parameter name in lower_underscore form.
     */
    private ObservableList<PairProperty<String, String>> fixedList = FXCollections.observableArrayList();
    /**
     * Holds the obligation's option objects as they are; each dynamic column reads one named
     * property from them.
     */
    private ObservableList<Object> changeList = FXCollections.observableArrayList();

    @Override
    public void start() {
       super.start();
       initTableView();
    }

    /**
     * 初始化表格
     */
    private void initTableView(){
        fixedTV.setItems(fixedList);
        // PropertyValueFactory finds the "key" and "value" properties of each PairProperty by
        // name.
        nameCol.setCellValueFactory(new PropertyValueFactory<>("key"));
        valueCol.setCellValueFactory(new PropertyValueFactory<>("value"));
        changeTV.setItems(changeList);
        idCol.setCellFactory(new IDCell<>());

    }

    /**
     * 初始化数据
     */
    public void init(String exchange, String underlying, String profile){
        MarketMarkingObligationDto obligation = ObligationManager.getObligation(MicCode.valueOf(exchange),
                underlying, profile);
        // With no obligation found, both tables stay empty.
        if(null == obligation){
            return;
        }
        //固定字段
        for (String name : ObligationManager.FIXED_PARAMS){
            Object val = ReflectionUtils.getField(ObligationManager.FIXED_FIELDS.get(name), obligation);
            // The field name is turned into the label, so "minQuoteSize" is shown as
            // "min_quote_size".
            fixedList.add(new PairProperty(CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, name),
                    val.toString()));
        }
        // The obligation's own exchange code is mapped to a MicCode and then to an option class;
        // if there is no class, only the fixed table is filled.
        MicCode micCode = ExchangeConstants.EXCHANGE_MICCODE_ALL.get(obligation.getExchange());
        Class classKey = ObligationManager.micCode2OptionClass(micCode);
        if(classKey != null) {
            for (String name : ObligationManager.CHANGED_PARAMS.get(classKey)) {
                //获取表格title值
                TableColumn column = new TableColumn<>(CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, name));
                column.setStyle("-fx-alignment: CENTER");
                changeTV.getColumns().add(column);
                //获取表格单元格，对应值
                column.setCellValueFactory(new PropertyValueFactory<>(name));
            }
            // Rows are added only after all columns exist, and each call to init appends to the
            // same lists and columns.
            for (Object ob : obligation.getObligationExchangeOption()) {
                changeList.add(ob);
            }
        }
    }

}
