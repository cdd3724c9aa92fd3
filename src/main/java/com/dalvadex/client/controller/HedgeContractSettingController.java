/*
 * Shows a dialog table of hedge contracts for one portfolio, each futures or other instrument row
 * followed by one option row per expiration, and lets the user tick which ones to include. open()
 * collects underlyings from the portfolio's default contract, its positions and user data, expands
 * them to contracts through InstrumentManager and presets each tick from the exclusion sets the
 * caller passes in. Ticks flow from cached check boxes into the row properties, and the list
 * extractor turns those changes into update events that keep the select-all box in step. apply()
 * turns every unticked row back into exclusion keys for HedgeController. start() must run before
 * open(), since it wires the table and listeners that open() fills.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.manager.PositionManager;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.ContractSettingProperty;
import com.dalvadex.client.util.CallBackUtil;
import com.dalvadex.common.constants.SecurityType;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.util.Callback;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class HedgeContractSettingController extends BaseDialogController {

    protected static final Logger logger = LoggerFactory.getLogger(HedgeContractSettingController.class);

    public TableView<ContractSettingProperty> tableTV;
    public CheckBox selectAllCB;
    public TableColumn expirationCol;
    public TableColumn<ContractSettingProperty, Boolean> selectedContract;

    /**
     * The extractor makes the list fire an update change whenever a row's selectedProperty
     * changes, which the listener in initButton relies on to recompute the select-all box.
     */
    private ObservableList<ContractSettingProperty> contractList = FXCollections.observableArrayList(contractSettingProperty -> new Observable[]{contractSettingProperty.selectedProperty()});
    private HedgeController hedgeController;
    /**
     * Futures contracts the user may not untick; open() always lists and preselects them, their
     * cells are disabled, and select-all skips them. Must be non-null once open() has run, as it
     * is read without checks.
     */
    Set<String> disableContract;

    @Resource
    private PositionManager positionManager;

    /**
     * Check boxes keyed by exchange, contract, type and expiration so that recycled table cells
     * reuse the same box for a row; cleared on every open().
     */
    Map<String, CheckBox> selectedCheckBoxes = new HashMap<>();

    @Override
    public void start() {
        super.start();
        initButton();
        initTableView();
    }

    @Override
    public void open(StringBuilder stringBuilder, Object... param) {
        super.open(stringBuilder, param);
        // Expects exactly five arguments: the hedge controller, the portfolio, the disabled
        // futures set, option exclusion keys and futures exclusions. Anything else returns early
        // and leaves the previous list and controller in place.
        if (param == null || param.length != 5) {
            return;
        }

        hedgeController = (HedgeController) param[0];
        contractList.clear();
        selectedCheckBoxes.clear();

        // A set, so a contract reached from several underlyings yields one row.
        Set<String> contractSet = new HashSet<>();
        PortfolioProperty portfolioProperty = (PortfolioProperty) param[1];
        if (portfolioProperty != null) {
            Set<String> underlyingSet = new HashSet<>();
            if (StringUtils.isNotEmpty(portfolioProperty.getDefaultContract())) {
                underlyingSet.add(portfolioProperty.getDefaultContract());
            }
            Set<String> positionUnderlying = positionManager.getPositionUnderlying(portfolioProperty.getId());
            if (!CollectionUtils.isEmpty(positionUnderlying)) {
                underlyingSet.addAll(positionUnderlying);
            }
            underlyingSet.addAll(userDataManager.queryUnderlying(portfolioProperty.getId()));

            for (String underlying : underlyingSet) {
                contractSet.addAll(InstrumentManager.getUnderlying2ByUnderlying(underlying));
                contractSet.addAll(InstrumentManager.getFutrueByUnderlying(underlying));
            }
        }

        disableContract = (Set<String>) param[2];
        // Disabled contracts are listed even when none of the portfolio's underlyings lead to
        // them.
        contractSet.addAll(disableContract);
        Set<String> excludeOptionBaseContract = (Set<String>) param[3];
        Set<String> excludeFutureContract = (Set<String>) param[4];

        boolean isSelectAll = true;
        for (String underlying2 : contractSet) {
            ProductDataDto productDataDto = InstrumentManager.getInstrument(underlying2);
            // Contracts InstrumentManager does not know are dropped together with their option
            // rows.
            if (productDataDto == null) {
                continue;
            }
            ContractSettingProperty contractSettingProperty = new ContractSettingProperty();
            // A disabled contract is always selected; otherwise a contract is unselected only when
            // it is in a non-empty futures exclusion set. With exclusions {C} and no disabled set,
            // row C starts unticked; with C also disabled, it starts ticked.
            if (CollectionUtils.isEmpty(excludeFutureContract) || disableContract.contains(underlying2)) {
                contractSettingProperty.setSelected(true);
            } else if (excludeFutureContract.contains(underlying2)){
                contractSettingProperty.setSelected(false);
            } else {
                contractSettingProperty.setSelected(true);
            }
            isSelectAll = isSelectAll && contractSettingProperty.isSelected();
            contractSettingProperty.setContract(underlying2);
            contractSettingProperty.setExchange(productDataDto.getExchangeNo());
            contractSettingProperty.setContractType(productDataDto.getSecurityType());
            contractSettingProperty.setExpiration(productDataDto.getMaturityDate());
            contractList.add(contractSettingProperty);
            // Adds one option row per expiration of this contract; its exclusion key is the
            // contract, a dash and the expiration, the same form apply() writes.
            Set<Integer> expirationSet = InstrumentManager.getOptionExpirationByUnderlying2(underlying2);
            for (Integer expiration : expirationSet) {
                contractSettingProperty = new ContractSettingProperty();
                if (CollectionUtils.isEmpty(excludeOptionBaseContract)) {
                    contractSettingProperty.setSelected(true);
                } else if (excludeOptionBaseContract.contains(underlying2 + "-" + expiration)) {
                    contractSettingProperty.setSelected(false);
                } else {
                    contractSettingProperty.setSelected(true);
                }
                isSelectAll = isSelectAll && contractSettingProperty.isSelected();
                contractSettingProperty.setContract(underlying2);
                contractSettingProperty.setExchange(productDataDto.getExchangeNo());
                contractSettingProperty.setContractType(SecurityType.OPT.name());
                contractSettingProperty.setExpiration(expiration);
                contractList.add(contractSettingProperty);
            }
            // Set inside the loop, so after the last contract it reflects every row built; when no
            // contract is found the box keeps its earlier state.
            selectAllCB.selectedProperty().set(isSelectAll);
        }
        // Sorts on exchange followed by contract; List.sort is stable, so each contract's options
        // stay after its own row in expiration-set order.
        contractList.sort(Comparator.comparing(p -> p.getExchange() + p.getContract()));
    }

    private void initTableView() {
        tableTV.setItems(contractList);
        tableTV.setEditable(true);
        expirationCol.setCellFactory(CallBackUtil.expirationCallback);
        selectedContract.setCellFactory(new Callback<TableColumn<ContractSettingProperty, Boolean>, TableCell<ContractSettingProperty, Boolean>>() {
            // One cached check box per exchange/contract/type/expiration key
            final CheckBox getCheckBox(String key, ContractSettingProperty csp) {
                if (key == null) {
                    return null;
                } else {
                    // The click handler writes to the row object given when the box was first made
                    // for this key; later cells with the same key get that same box and handler.
                    return selectedCheckBoxes.computeIfAbsent(key, (String _key) -> {
                        CheckBox checkBox = new CheckBox();
                        checkBox.setOnMouseClicked(event -> {
                            csp.setSelected(checkBox.isSelected());
                        });
                        return checkBox;
                    });
                }
            }

            @Override
            public TableCell<ContractSettingProperty, Boolean> call(TableColumn<ContractSettingProperty, Boolean> p) {
                TableCell<ContractSettingProperty, Boolean> tc = new TableCell<ContractSettingProperty, Boolean>() {
                    @Override
                    protected void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            TableRow tr = this.getTableRow();
                            if (tr != null) {
                                ContractSettingProperty csp = (ContractSettingProperty) tr.getItem();
                                if (csp != null) {
                                    CheckBox checkBox = getCheckBox(csp.getExchange() + "-" + csp.getContract() + "-" + csp.getContractType() + "-" + csp.getExpiration(), csp);
                                    // Only futures rows whose contract is in the disabled set are
                                    // locked; option rows of the same contract stay editable.
                                    if (csp.getContractType().equals(SecurityType.FUT.name()) && disableContract.contains(csp.getContract())) {
                                        this.setDisable(true);
                                    } else {
                                        this.setDisable(false);
                                    }
                                    this.setGraphic(checkBox);
                                    // Pushes the cell's value into the shared box so programmatic
                                    // changes, such as select-all, show up on screen.
                                    checkBox.setSelected(item);
                                } else {
                                    this.setGraphic((Node) null);
                                }
                            } else {
                                this.setGraphic((Node) null);
                            }
                        } else {
                            this.setGraphic((Node) null);
                        }

                    }
                };
                tc.setAlignment(Pos.CENTER);
                return tc;
            }
        });
    }

    private void initButton() {
        // Only the first change in a batch is inspected; on an update it recomputes whether every
        // row, disabled ones included, is selected.
        contractList.addListener((ListChangeListener) c -> {
            if (c.next() && c.wasUpdated()) {
                boolean selectAll = true;
                for (ContractSettingProperty contractSettingProperty : contractList) {
                    selectAll = selectAll && contractSettingProperty.isSelected();
                }
                selectAllCB.selectedProperty().set(selectAll);
            }
        });
        // Clicking select-all copies its new state to every row except locked futures, which keep
        // their preselected tick.
        selectAllCB.setOnMouseClicked(event -> {
            boolean isSelect = selectAllCB.isSelected();
            for (ContractSettingProperty contractSettingProperty : contractList) {
                if (contractSettingProperty.getContractType().equals(SecurityType.FUT.name()) && disableContract.contains(contractSettingProperty.getContract())) {
                    continue;
                }
                contractSettingProperty.setSelected(isSelect);
            }
        });
    }

    @FXML
    public void apply() {
        // Rebuilds both exclusion sets from scratch, so rows ticked again since open() are no
        // longer excluded.
        Set<String> excludeOption = new HashSet<>();
        Set<String> excludeFuture = new HashSet<>();
        for (ContractSettingProperty contractSettingProperty : contractList) {
            if (!contractSettingProperty.isSelected()) {
                // Option rows go in by contract and expiration, futures rows by contract alone;
                // rows of any other security type are ignored even when unticked.
                if (contractSettingProperty.getContractType().equals(SecurityType.OPT.name())) {
                    excludeOption.add(contractSettingProperty.getContract() + "-" + contractSettingProperty.getExpiration());
                } else if (contractSettingProperty.getContractType().equals(SecurityType.FUT.name())) {
                    excludeFuture.add(contractSettingProperty.getContract());
                }
            }
        }
        hedgeController.setExcludeContract(excludeOption, excludeFuture);
        // Reports success once the exclusions have been handed to the hedge controller.
        showSystemAlert2(resourceBundle.getString("prompt"), resourceBundle.getString("success"), dialog);
    }
}
