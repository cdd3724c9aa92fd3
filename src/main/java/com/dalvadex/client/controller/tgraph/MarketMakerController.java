/*
 * Adds option market-making controls to the T-graph view: an obligation profile selector, per-side
 * quoting and peg columns, an exchange-requirements action and a second strategy of type RSP that
 * is started and stopped on its own. Choosing a profile loads an obligation, turns it into sets of
 * required product ids per side, flags each row and publishes the sets to ExchangeReqRenderer.
 * Header and cell edits write row properties and then call saveStrategyOption. The
 * OPTION_MARKET_MAKING strategy is queried and saved on background tasks, and the RSP strategy is
 * saved with that strategy's id as its parent, so saveRspStrategyParam does nothing until
 * strategyId is positive.
 */
package com.dalvadex.client.controller.tgraph;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Joiner;
import com.dalvadex.client.controller.ObligationInfoController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.model.TStructureColumnGroup;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.model.view.DeltaSettingProperty;
import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.client.swing.EditableHeader;
import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.client.swing.renderer.ExchangeReqRenderer;
import com.dalvadex.client.swing.renderer.LabelHeaderRenderer;
import com.dalvadex.client.swing.renderer.QuoteWidthRenderer;
import com.dalvadex.client.swing.renderer.RspCntRenderer;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.client.util.SpinnerUtil;
import com.dalvadex.common.constants.StrategyOptionField;
import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.constant.DeltaSettingType;
import com.dalvadex.common.model.constant.TradeConfigType;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.MarketMarkingObligationDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.StrategyDto;
import com.dalvadex.common.model.dto.StrategyOptionDto;
import com.dalvadex.common.model.strategy.TemplateBaseTrading;
import com.dalvadex.common.model.strategy.TemplateOptionMarketMaking;
import com.dalvadex.common.service.manager.ObligationManager;
import com.dalvadex.common.service.product.InstrumentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.layout.StackPane;

import javax.swing.SpinnerNumberModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * Most overrides call the base version first and then add to it. getStrategyParam,
 * saveStrategyParam, initCloumnGroupConfig and genColumnKey replace the base version outright, and
 * onDeltaSettingsApply falls back to it only for setting types it does not handle. Base fields
 * such as tgraphList, tgraphTV, strategyId, tableLoading and the selector combo boxes are read
 * throughout, and the underlying selection must be non-null wherever getProductId is called on it.
 */
public class MarketMakerController extends TgraphBaseController {
    @FXML
    public Spinner<Double> rspSec;
    @FXML
    public ComboBox<String> profileCombox;
    @FXML
    public Button exchangeRequirements;
    @FXML
    public Button rspOnOff;
    @FXML
    public Button showObligation;

    /**
     * Per side, the product ids the obligation requires from rows whose getItmOrOtm is 0. Both
     * maps are rebuilt in place by initMarketMakerOblia, and the same map objects are registered
     * in ExchangeReqRenderer, so clearing them here also changes what the renderer holds.
     */
    private Map<PutOrCall, Set<String>> itmRequiredMap = new HashMap<>();
    /**
     * Same as itmRequiredMap, for rows whose getItmOrOtm is 1.
     */
    private Map<PutOrCall, Set<String>> otmRequiredMap = new HashMap<>();

    /**
     * Obligation from the most recent initMarketMakerOblia call, which only runs for a real
     * profile; exchangeRequirements branches on it being null and takes the rsp seconds from its
     * rfq minimum time.
     */
    private MarketMarkingObligationDto obligation;
    /**
     * Id of the RSP child strategy; zero or less means none is known, which blocks the on/off
     * button and status updates. It is set from the query in getRspStrategyParam or from saveParam
     * in saveRspStrategyParam.
     */
    protected int rspStrategyId=0;
    /**
     * True while the RSP strategy runs; in this class it is set only by onStrategyStatusChange and
     * clear, and the listener in initButton locks or unlocks the selectors from it.
     */
    protected BooleanProperty rspStrategyRunning = new SimpleBooleanProperty();
    /**
     * Backing list of profileCombox, refilled on the JavaFX thread in buildTgraph.
     */
    protected ObservableList<String> profileComboxList = FXCollections.observableArrayList();
    /**
     * Dialog from the latest showObligation click; each click replaces it.
     */
    protected FXMLDialog obligationDialog;

    /**
     * Returns -1 when the combo has no selection model or nothing is selected, 0 for the none
     * entry, and above 0 for a real profile.
     */
    public int getProfileComboxIndex() {
        if(profileCombox.getSelectionModel() == null){
            return -1;
        }
        return profileCombox.getSelectionModel().getSelectedIndex();
    }

    @Override
    protected void buildTgraph(boolean underlyingChange) {
        // The base rebuild runs first; the profile list is refilled only when the underlying
        // changed, because the profiles are looked up by exchange and underlying.
        super.buildTgraph(underlyingChange);

        if(underlyingChange) {
            // Runs on the JavaFX thread because the list backs a ComboBox; the exchange and
            // underlying are read when the runnable executes, not when it is queued.
            FXUtil.runLaterOnApplicationThread(()-> {
                profileComboxList.clear();
                // Added first on every rebuild so index 0 stays the none entry whatever the lookup
                // returns; a null or empty set leaves it as the only item.
                profileComboxList.add(resourceBundle.getString("none"));

                Set<String> profileSet = ObligationManager.getObligationProfile(MicCode.valueOf(exchangeCB.getSelectionModel().getSelectedItem()), underlyingCB.getSelectionModel().getSelectedItem().getProductId());
                if (!CollectionUtils.isEmpty(profileSet)) {
                    List<String> profileList = new ArrayList<>(profileSet);
                    // Sorted in natural String order so the profiles appear in a fixed order
                    // (upper case before lower case for ASCII) no matter how the set iterates.
                    profileList.sort(Comparator.naturalOrder());
                    profileComboxList.addAll(profileList);
                }
            });
        }

    }

    @Override
    protected void initByJtableCreate(boolean underlyingChange) {
        super.initByJtableCreate(underlyingChange);
        // When only the table was rebuilt, the current profile is reapplied so the rows' ex-quote
        // flags and profile name match the selection. The none text is non-empty, so it also goes
        // through doProfileComboxChange and clears the flags; an empty or absent selection skips
        // both the reapply and the refresh.
        if(!underlyingChange) {
            String profile = profileCombox.getSelectionModel().getSelectedItem();
            if (StringUtils.isNotEmpty(profile)) {
                doProfileComboxChange(profile);  //这里会重新计算一下isCall等标志位。
                refreshTable();
            }
        }

    }
    @Override
    protected void initRunningGroup() {
        super.initRunningGroup();
        // Registering the RSP flag lets any check that scans runningGroup, including the listener
        // in initButton, treat a running RSP strategy like the other running strategies.
        runningGroup.add(rspStrategyRunning);
    }
    @Override
    protected void initComboBox() {
        super.initComboBox();
        profileCombox.setItems(profileComboxList);
        // Listens on the selected index, so it also fires for clearSelection (index -1) and for
        // selectFirst during reloads; the row flags are always updated, but saving happens only
        // outside table loading.
        profileCombox.getSelectionModel().selectedIndexProperty().addListener(observable -> {
            String newValue = profileCombox.getSelectionModel().getSelectedItem();
            doProfileComboxChange(newValue);

            // tableLoading is true while getStrategyParam reloads saved parameters, so the
            // selection made by reloadStrategyParam updates rows without saving back what was just
            // loaded; index -1 from clear also skips saving.
            if(profileCombox.getSelectionModel().getSelectedIndex() != -1    && !tableLoading.get() ) {
                // The argument is true here, as the enclosing condition has just read tableLoading
                // as false.
                if(this.tradeParamCheck(!tableLoading.get())) {
                    //profile为none时，EX_QT更新为false
                    if(profileCombox.getSelectionModel().getSelectedIndex() <= 0) {
                        // The condition reduces to index 0 here, since -1 is excluded above; this
                        // matches saveStrategyOptionParamCheck, which refuses EX_QT edits while no
                        // profile is chosen.
                        for (TStructure tStructure : tgraphList) {
                            tStructure.callExQtProperty().set(false);
                            tStructure.putExQtProperty().set(false);
                        }
                    }

                    //更新表格
                    refreshTable();
                    //保存入库StrategyOption
                    saveStrategyOption(null, true);
                    // Both sides are saved without a field list, then saveStrategyParam stores the
                    // profile name, or null for the none entry, in the strategy's parameter
                    // string.
                    saveStrategyOption(null, false);
                    //保存入库
                    saveStrategyParam();
                }
            }

        });

    }

    /**
     * For a real profile, rebuilds the required-id maps, stamps each row with the profile name and
     * sets its row and side ex-quote flags; for null, empty or the none text it only clears the
     * three flags and leaves each row's profile name as it was.
     */
    private void doProfileComboxChange(String newValue)
    {
        if(StringUtils.isNotEmpty(newValue)  && !newValue.equals(resourceBundle.getString("none")))
        {
            initMarketMakerOblia(newValue);

            // computeIfAbsent guarantees non-null sets even when no obligation was found or a side
            // got no products, so contains simply returns false; it also leaves empty sets in the
            // maps the renderer holds.
            Set<String> callItmSet = itmRequiredMap.computeIfAbsent(PutOrCall.CALL, k -> new HashSet<>());
            Set<String> callOtmSet = otmRequiredMap.computeIfAbsent(PutOrCall.CALL, k -> new HashSet<>());
            Set<String> putItmSet = itmRequiredMap.computeIfAbsent(PutOrCall.PUT, k -> new HashSet<>());
            Set<String> putOtmSet = otmRequiredMap.computeIfAbsent(PutOrCall.PUT, k -> new HashSet<>());

            // Example: if a row's call product id is in the call itm set and its put id is in
            // neither put set, the row ends with exQuote true, callExQuote true and putExQuote
            // false.
            for (TStructure ts : tgraphList) {
                ts.setMarketMakerProfile(newValue);
                // Every row is marked for the profile regardless of the sets; exchangeRequirements
                // uses this flag to choose between side-specific settings and switching both sides
                // off.
                ts.setExQuote(true);

                if( callItmSet.contains(ts.getCallProductId())
                        || callOtmSet.contains(ts.getCallProductId()))
                {
                    ts.setCallExQuote(true);
                }
                else
                {
                    ts.setCallExQuote(false);
                }

                if(putItmSet.contains(ts.getPutProductId())
                        || putOtmSet.contains(ts.getPutProductId()))
                {
                    ts.setPutExQuote(true);
                }
                else
                {
                    ts.setPutExQuote(false);
                }
            }

        }
        else //重置ExQuote标志为false
        {
            for (TStructure ts : tgraphList) {
                ts.setExQuote(false);
                ts.setCallExQuote(false);
                ts.setPutExQuote(false);
            }
        }
    }
    @Override
    protected void columnRender(TableRowSorter<TableModel> sorter) {
        // The base renderers are installed first and then replaced for the market-maker columns;
        // columns not matched below keep the base setup.
        super.columnRender(sorter);
        TStructureJtableModel model = (TStructureJtableModel) tgraphTV.getModel();

        for (int i=0; i<tgraphTV.getColumnCount(); i++) {
            EditableHeader.EditableHeaderTableColumn tableColumn = (EditableHeader.EditableHeaderTableColumn) tgraphTV.getColumnModel().getColumn(i);
            TStructureColumn column = ((TStructureJtableModel) tgraphTV.getModel()).getColumn(i);
            // The table shows a call side and a put side with the same column types, so each
            // column index also tells which side its header and cells belong to.
            boolean isCall = ((TStructureJtableModel) tgraphTV.getModel()).isCall(i);

            // These five boolean columns get checkbox header and cell editors through
            // initCheckBoxColumn.
            if(TStructureColumn.RSP == column ||
                    TStructureColumn.EX_QT == column ||
            		TStructureColumn.Q_OP_BID_ENABLE == column ||
                    TStructureColumn.Q_OP_ASK_ENABLE == column ||
                    TStructureColumn.PEG == column) {
                initCheckBoxColumn(tableColumn, model, column, isCall);
            } else if (TStructureColumn.RSP_CNT == column) {
                // RSP_CNT, EX_REQ_Q, EX_REQ_R and QUOTE_W_TK are shown with a label header and a
                // custom renderer on the same model; ExchangeReqRenderer owns the static maps into
                // which initMarketMakerOblia registers this table's required-id sets.
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, isCall));
                tableColumn.setCellRenderer(new RspCntRenderer(model));
            } else if (TStructureColumn.EX_REQ_Q == column || TStructureColumn.EX_REQ_R == column) {
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, isCall));
                tableColumn.setCellRenderer(new ExchangeReqRenderer(model));
            } else if (TStructureColumn.QUOTE_W_TK == column) {
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, isCall));
                tableColumn.setCellRenderer(new QuoteWidthRenderer(model));
            } else if (TStructureColumn.EX_SPR_TICK == column) {
                // Bounds, step, start value and digits come from the EX_SPR_TICK config limit. The
                // header and the cell each get their own SpinnerNumberModel, because two spinners
                // sharing one model would always show the same value. The same pattern repeats for
                // Q_OP_TICK and the three peg columns.
                ConfigFieldLimitDto targetCFL = baseManager.getConfigFieldLimit(ConfigField.EX_SPR_TICK);
                SpinnerNumberModel spinnerHeadModel = new SpinnerNumberModel(targetCFL.getInitialValue(), targetCFL.getMin(), targetCFL.getMax(), targetCFL.getStep());
                SpinnerNumberModel spinnerCellModel = new SpinnerNumberModel(targetCFL.getInitialValue(), targetCFL.getMin(), targetCFL.getMax(), targetCFL.getStep());

                initSpinnerColumn(tableColumn, model, column, isCall, spinnerHeadModel, spinnerCellModel, targetCFL.getDigits());
            }else if (TStructureColumn.Q_OP_TICK == column) {
                ConfigFieldLimitDto targetCFL = baseManager.getConfigFieldLimit(ConfigField.Q_OP_TICK);
                SpinnerNumberModel spinnerHeadModel = new SpinnerNumberModel(targetCFL.getInitialValue(), targetCFL.getMin(), targetCFL.getMax(), targetCFL.getStep());
                SpinnerNumberModel spinnerCellModel = new SpinnerNumberModel(targetCFL.getInitialValue(), targetCFL.getMin(), targetCFL.getMax(), targetCFL.getStep());

                initSpinnerColumn(tableColumn, model, column, isCall, spinnerHeadModel, spinnerCellModel, targetCFL.getDigits());
            }else if (TStructureColumn.PEG_RATIO == column) {
                ConfigFieldLimitDto targetCFL = baseManager.getConfigFieldLimit(ConfigField.PEG_RATIO);
                SpinnerNumberModel spinnerHeadModel = new SpinnerNumberModel(targetCFL.getInitialValue(), targetCFL.getMin(), targetCFL.getMax(), targetCFL.getStep());
                SpinnerNumberModel spinnerCellModel = new SpinnerNumberModel(targetCFL.getInitialValue(), targetCFL.getMin(), targetCFL.getMax(), targetCFL.getStep());

                initSpinnerColumn(tableColumn, model, column, isCall, spinnerHeadModel, spinnerCellModel, targetCFL.getDigits());
            }else if (TStructureColumn.PEG_RANGE_TK == column) {
                ConfigFieldLimitDto targetCFL = baseManager.getConfigFieldLimit(ConfigField.PEG_RANGE_TK);
                SpinnerNumberModel spinnerHeadModel = new SpinnerNumberModel(targetCFL.getInitialValue(), targetCFL.getMin(), targetCFL.getMax(), targetCFL.getStep());
                SpinnerNumberModel spinnerCellModel = new SpinnerNumberModel(targetCFL.getInitialValue(), targetCFL.getMin(), targetCFL.getMax(), targetCFL.getStep());

                initSpinnerColumn(tableColumn, model, column, isCall, spinnerHeadModel, spinnerCellModel, targetCFL.getDigits());
            }else if (TStructureColumn.PEG_OFFSET_TK == column) {
                ConfigFieldLimitDto targetCFL = baseManager.getConfigFieldLimit(ConfigField.PEG_OFFSET_TK);
                SpinnerNumberModel spinnerHeadModel = new SpinnerNumberModel(targetCFL.getInitialValue(), targetCFL.getMin(), targetCFL.getMax(), targetCFL.getStep());
                SpinnerNumberModel spinnerCellModel = new SpinnerNumberModel(targetCFL.getInitialValue(), targetCFL.getMin(), targetCFL.getMax(), targetCFL.getStep());

                initSpinnerColumn(tableColumn, model, column, isCall, spinnerHeadModel, spinnerCellModel, targetCFL.getDigits());
            }
        }
    }

    @Override
    protected void headValueChangeHandler(TStructureColumn column, Object newValue, boolean isCall) {
        // A header edit sets the value on every row visible in the view, converting each view
        // index to a model index, so rows filtered out by the sorter are not touched;
        // saveStrategyOption is then called with no single row, the side and the edited field.
        super.headValueChangeHandler(column, newValue, isCall);

        if(TStructureColumn.RSP == column) {
            StrategyOptionField strategyOptionField = StrategyOptionField.RSP_RFQ_ENABLE;
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure1 = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if(isCall) {
                    tStructure1.callRspRfqEnableProperty().set((Boolean) newValue);
                    // Turning RSP on clears bid and ask market-making enable for that side on each
                    // row; turning it off leaves them unchanged. Boolean.valueOf on the text is
                    // true only for the string true, in any letter case.
                    if(Boolean.valueOf(newValue.toString())) {
                        tStructure1.callBidMMEnableProperty().set(false);
                        tStructure1.callAskMMEnableProperty().set(false);
                    }
                } else {
                    tStructure1.putRspRfqEnableProperty().set((Boolean) newValue);
                    if(Boolean.valueOf(newValue.toString())) {
                        tStructure1.putBidMMEnableProperty().set(false);
                        tStructure1.putAskMMEnableProperty().set(false);
                    }
                }
            }
            saveStrategyOption(null, isCall, strategyOptionField);
        }
        else if(TStructureColumn.EX_QT == column) {
            StrategyOptionField strategyOptionField = StrategyOptionField.EX_QT;
            // Checked before any row changes; for EX_QT without a real profile the override below
            // shows an alert and the header edit is dropped.
            if(!saveStrategyOptionParamCheck(strategyOptionField)) return;

            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure1 = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if(isCall) {
                    tStructure1.callExQtProperty().set((Boolean) newValue);
                } else {
                    tStructure1.putExQtProperty().set((Boolean) newValue);
                }
            }
            saveStrategyOption(null, isCall, strategyOptionField);
        }
        else if(TStructureColumn.EX_SPR_TICK == column) {
            if(!saveStrategyOptionParamCheck(StrategyOptionField.EX_SPR_TICK)) return;

            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure1 = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if(isCall) {
                    // Spinner values arrive as Double and are truncated to int, so 3.0 becomes 3
                    // and 3.9 would also become 3.
                    tStructure1.callExSprTkProperty().set(((Double) newValue).intValue());
                } else {
                    tStructure1.putExSprTkProperty().set(((Double) newValue).intValue());
                }
            }
            saveStrategyOption(null, isCall, StrategyOptionField.EX_SPR_TICK);
        }
        else if(TStructureColumn.Q_OP_BID_ENABLE == column) {
            StrategyOptionField strategyOptionField = StrategyOptionField.Q_OP_BID_ENABLE;
            if(!saveStrategyOptionParamCheck(strategyOptionField)) return;

            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure1 = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if(isCall) {
                    tStructure1.callOpBidEnableProperty().set((Boolean) newValue);
                } else {
                    tStructure1.putOpBidEnableProperty().set((Boolean) newValue);
                }
            }
            saveStrategyOption(null, isCall, strategyOptionField);
        }
        else if(TStructureColumn.Q_OP_ASK_ENABLE == column) {
            StrategyOptionField strategyOptionField = StrategyOptionField.Q_OP_ASK_ENABLE;
            if(!saveStrategyOptionParamCheck(strategyOptionField)) return;

            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure1 = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if(isCall) {
                    tStructure1.callOpAskEnableProperty().set((Boolean) newValue);
                } else {
                    tStructure1.putOpAskEnableProperty().set((Boolean) newValue);
                }
            }
            saveStrategyOption(null, isCall, strategyOptionField);
        }
        else if(TStructureColumn.Q_OP_TICK == column) {
            if(!saveStrategyOptionParamCheck(StrategyOptionField.Q_OP_TICK)) return;

            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure1 = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if(isCall) {
                    tStructure1.callOpTkProperty().set(((Double) newValue).intValue());
                } else {
                    tStructure1.putOpTkProperty().set(((Double) newValue).intValue());
                }
            }
            saveStrategyOption(null, isCall, StrategyOptionField.Q_OP_TICK);
        }
        else if(TStructureColumn.PEG == column) {
            if(!saveStrategyOptionParamCheck(StrategyOptionField.PEG)) return;

            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure1 = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if(isCall) {
                    tStructure1.callPegEnableProperty().set((Boolean) newValue);
                    // Turning peg on forces hung protect on for that side; turning peg off leaves
                    // hung protect as it was.
                    if(Boolean.valueOf(newValue.toString())) {
                        tStructure1.callHungProtectProperty().set(true);
                    }
                } else {
                    tStructure1.putPegEnableProperty().set((Boolean) newValue);
                    if(Boolean.valueOf(newValue.toString())) {
                        tStructure1.putHungProtectProperty().set(true);
                    }
                }
            }
            saveStrategyOption(null, isCall, StrategyOptionField.PEG);
        }
        else if(TStructureColumn.PEG_RATIO == column) {
            if(!saveStrategyOptionParamCheck(StrategyOptionField.PEG_RATIO)) return;

            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure1 = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if(isCall) {
                    // Peg ratio is the one spinner field kept as a Double rather than truncated to
                    // int.
                    tStructure1.callPegRatioProperty().set((Double) newValue);
                } else {
                    tStructure1.putPegRatioProperty().set((Double) newValue);
                }
            }
            saveStrategyOption(null, isCall, StrategyOptionField.PEG_RATIO);
        }
        else if(TStructureColumn.PEG_RANGE_TK == column) {
            if(!saveStrategyOptionParamCheck(StrategyOptionField.PEG_RANGE_TK)) return;

            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure1 = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if(isCall) {
                    tStructure1.callPegRangeTkProperty().set(((Double) newValue).intValue());
                } else {
                    tStructure1.putPegRangeTkProperty().set(((Double) newValue).intValue());
                }
            }
            saveStrategyOption(null, isCall, StrategyOptionField.PEG_RANGE_TK);
        }
        else if(TStructureColumn.PEG_OFFSET_TK == column) {
            if(!saveStrategyOptionParamCheck(StrategyOptionField.PEG_OFFSET_TK)) return;

            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure1 = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if(isCall) {
                    tStructure1.callPegOffsetTkProperty().set(((Double) newValue).intValue());
                } else {
                    tStructure1.putPegOffsetTkProperty().set(((Double) newValue).intValue());
                }
            }
            saveStrategyOption(null, isCall, StrategyOptionField.PEG_OFFSET_TK);
        }
    }

    @Override
    protected void cellValueChangeHandler(TStructureColumn column, TStructure tStructure, Object newVal, boolean isCall)
    {
        // Single-cell counterpart of the header handler: the column is first mapped to a
        // StrategyOptionField so the check can run before any value is written, then only this row
        // and side are updated and saved.
        super.cellValueChangeHandler(column, tStructure, newVal, isCall);

        // Stays null for columns this class does not handle; the check then receives one null
        // element, which the override here does not reject, and isBase stays false, so nothing
        // more is done.
        StrategyOptionField updateField = null;
        boolean isBase = false;
        if(TStructureColumn.RSP == column) {
            updateField = StrategyOptionField.RSP_RFQ_ENABLE;
        }
        else if(TStructureColumn.EX_QT == column) {
            updateField = StrategyOptionField.EX_QT;
        }
        else if(TStructureColumn.EX_SPR_TICK == column) {
            updateField = StrategyOptionField.EX_SPR_TICK;
        }
        else if(TStructureColumn.Q_OP_BID_ENABLE == column) {
            updateField = StrategyOptionField.Q_OP_BID_ENABLE;
        }
        else if(TStructureColumn.Q_OP_ASK_ENABLE == column) {
            updateField = StrategyOptionField.Q_OP_ASK_ENABLE;
        }
        else if(TStructureColumn.Q_OP_TICK == column) {
            updateField = StrategyOptionField.Q_OP_TICK;
        }
        else if(TStructureColumn.PEG == column) {
            updateField = StrategyOptionField.PEG;
        }
        else if(TStructureColumn.PEG_OFFSET_TK == column) {
            updateField = StrategyOptionField.PEG_OFFSET_TK;
        }
        else if(TStructureColumn.PEG_RANGE_TK == column) {
            updateField = StrategyOptionField.PEG_RANGE_TK;
        }
        else if(TStructureColumn.PEG_RATIO == column) {
            updateField = StrategyOptionField.PEG_RATIO;
        }

        //参数检查
        if(!saveStrategyOptionParamCheck(updateField)) return;

        //赋值
        if(TStructureColumn.RSP == column) {
            if(isCall) {
                tStructure.callRspRfqEnableProperty().set((Boolean) newVal);
                // Same side rule as the header: enabling RSP on this row clears its bid and ask
                // market-making enable for the side.
                if((Boolean) newVal) {
                    tStructure.callBidMMEnableProperty().set(false);
                    tStructure.callAskMMEnableProperty().set(false);
                }
            }
            else {
                tStructure.putRspRfqEnableProperty().set((Boolean) newVal);
                if((Boolean) newVal) {
                    tStructure.putBidMMEnableProperty().set(false);
                    tStructure.putAskMMEnableProperty().set(false);
                }
            }
            isBase = true;
        }
        else if(TStructureColumn.EX_QT == column) {
            if(isCall) {
                tStructure.callExQtProperty().set((Boolean) newVal);
            } else {
                tStructure.putExQtProperty().set((Boolean) newVal);
            }
            isBase = true;
        }
        else if(TStructureColumn.EX_SPR_TICK == column) {
            if(isCall) {
                tStructure.callExSprTkProperty().set(((Double) newVal).intValue());
            } else {
                tStructure.putExSprTkProperty().set(((Double) newVal).intValue());
            }
            isBase = true;
        }
        else if(TStructureColumn.Q_OP_BID_ENABLE == column) {
            if(isCall) {
                tStructure.callOpBidEnableProperty().set((Boolean) newVal);
            } else {
                tStructure.putOpBidEnableProperty().set((Boolean) newVal);
            }
            isBase = true;
        }
        else if(TStructureColumn.Q_OP_ASK_ENABLE == column) {
            if(isCall) {
                tStructure.callOpAskEnableProperty().set((Boolean) newVal);
            } else {
                tStructure.putOpAskEnableProperty().set((Boolean) newVal);
            }
            isBase = true;
        }
        else if(TStructureColumn.Q_OP_TICK == column) {
            if(isCall) {
                tStructure.callOpTkProperty().set(((Double) newVal).intValue());
            } else {
                tStructure.putOpTkProperty().set(((Double) newVal).intValue());
            }
            isBase = true;
        }
        else if(TStructureColumn.PEG == column) {
            if(isCall) {
                tStructure.callPegEnableProperty().set((Boolean) newVal);
                // Enabling peg also forces hung protect on for this row's side.
                if(Boolean.valueOf(newVal.toString())) {
                    tStructure.callHungProtectProperty().set(true);
                }
            } else {
                tStructure.putPegEnableProperty().set((Boolean) newVal);
                if(Boolean.valueOf(newVal.toString())) {
                    tStructure.putHungProtectProperty().set(true);
                }
            }
            isBase = true;
        }
        else if(TStructureColumn.PEG_RATIO == column) {
            if(isCall) {
                tStructure.callPegRatioProperty().set((Double) newVal);
            } else {
                tStructure.putPegRatioProperty().set((Double) newVal);
            }
            isBase = true;
        }
        else if(TStructureColumn.PEG_RANGE_TK == column) {
            if(isCall) {
                tStructure.callPegRangeTkProperty().set(((Double) newVal).intValue());
            } else {
                tStructure.putPegRangeTkProperty().set(((Double) newVal).intValue());
            }
            isBase = true;
        }
        else if(TStructureColumn.PEG_OFFSET_TK == column) {
            if(isCall) {
                tStructure.callPegOffsetTkProperty().set(((Double) newVal).intValue());
            } else {
                tStructure.putPegOffsetTkProperty().set(((Double) newVal).intValue());
            }
            isBase = true;
        }

        // Only the columns handled above save, and they save just this row with the one changed
        // field.
        if(isBase)  //update StrategyOption
        {
            saveStrategyOption(tStructure, isCall, updateField);
        }

    }

    /**
     * Rebuilds the required-id maps for the given profile from the rows now in tgraphList; the
     * maps are emptied first so ids from a previous profile or underlying never remain.
     */
    private void initMarketMakerOblia(String profile) {
        itmRequiredMap.clear();
        otmRequiredMap.clear();

        //针对指定exchange和underlying维度的获取obligation
        obligation = ObligationManager.getObligation(MicCode.valueOf(exchangeCB.getSelectionModel().getSelectedItem()), underlyingCB.getSelectionModel().getSelectedItem().getProductId(), profile);
        // MicCode.valueOf throws IllegalArgumentException if the selected exchange text is not a
        // constant name; when no obligation is found, both maps stay empty but are still
        // registered below.
        if (obligation != null) {
            List<ProductDataDto> callItm = new ArrayList<>();
            List<ProductDataDto> callOtm = new ArrayList<>();
            List<ProductDataDto> putItm = new ArrayList<>();
            List<ProductDataDto> putOtm = new ArrayList<>();

            for (TStructure ts : tgraphList) {

                // Each row's call and put are looked up by product id and sorted into lists by
                // getItmOrOtm: value 0 goes to the itm list, value 1 to the otm list, and any
                // other value is left out of both.
                ProductDataDto call = InstrumentManager.getInstrument(ts.getCallProductId());
                ProductDataDto put = InstrumentManager.getInstrument(ts.getPutProductId());

                if (call.getItmOrOtm() == 0) {
                    callItm.add(call);
                } else if (call.getItmOrOtm() == 1) {
                    callOtm.add(call);
                }

                if (put.getItmOrOtm() == 0) {
                    putItm.add(put);
                } else if (put.getItmOrOtm() == 1) {
                    putOtm.add(put);
                }
            }

            //按行权价离平值由近到远排序
            callItm.sort(Comparator.comparingDouble(ProductDataDto::getStrikePrice).reversed());
            // Call itm runs from the highest strike down, call otm from the lowest up, put itm
            // from the lowest up and put otm from the highest down, so index 0 of each list is the
            // first product taken.
            callOtm.sort(Comparator.comparingDouble(ProductDataDto::getStrikePrice));
            putItm.sort(Comparator.comparingDouble(ProductDataDto::getStrikePrice));
            putOtm.sort(Comparator.comparingDouble(ProductDataDto::getStrikePrice).reversed());

            // numAtm is added to both counts. Example: numItm 2, numAtm 1 and numOtm 3 give counts
            // 3 and 4; with call itm strikes 90, 95, 100 and call otm strikes 105 to 125 in steps
            // of 5, the calls at 100, 95, 90 and at 105, 110, 115, 120 are required, and 125 is
            // not.
            int numItm = obligation.getNumItm() + obligation.getNumAtm();
            int numOtm = obligation.getNumOtm() + obligation.getNumAtm();

            int i;
            // Each loop stops at the smaller of the count and the list size, so a short list
            // yields all its products and a count of zero or less yields none; computeIfAbsent
            // creates a side's set only when at least one id is added.
            for (i = 0; i < numItm && i < callItm.size(); i++) {
                itmRequiredMap.computeIfAbsent(PutOrCall.CALL, k -> new HashSet<>()).add(callItm.get(i).getProductId());
            }
            for (i = 0; i < numItm && i < putItm.size(); i++) {
                itmRequiredMap.computeIfAbsent(PutOrCall.PUT, k -> new HashSet<>()).add(putItm.get(i).getProductId());
            }

            for (i = 0; i < numOtm && i < callOtm.size(); i++) {
                otmRequiredMap.computeIfAbsent(PutOrCall.CALL, k -> new HashSet<>()).add(callOtm.get(i).getProductId());
            }

            for (i = 0; i < numOtm && i < putOtm.size(); i++) {
                otmRequiredMap.computeIfAbsent(PutOrCall.PUT, k -> new HashSet<>()).add(putOtm.get(i).getProductId());
            }

        }

        // The maps are published under the table's identity hash code into static maps of
        // ExchangeReqRenderer, even when no obligation was found; the same objects are reused, so
        // later clears and adds show there too.
        int tableKey = System.identityHashCode(tgraphTV);
        ExchangeReqRenderer.itmRequiredMaps.put(tableKey, this.itmRequiredMap);
        ExchangeReqRenderer.otmRequiredMaps.put(tableKey, this.otmRequiredMap);
    }

    @Override
    protected void initButton() {
        super.initButton();

        // When the RSP strategy stops, the selectors are unlocked only if no property in
        // runningGroup is still true, while the button style is reset either way; when it starts,
        // the selectors are locked and the button turns green.
        rspStrategyRunning.addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                boolean unDisable = true;
                // runningGroup includes rspStrategyRunning itself, which is already false here,
                // plus whatever the base registered.
                for (BooleanProperty bp : runningGroup) {
                    if (bp.get()) {
                        unDisable = false;
                        break;
                    }
                }
                if (unDisable) {
                    portfolio.setDisable(false);
                    exchangeCB.setDisable(false);
                    underlyingCB.setDisable(false);
                    contractCB.setDisable(false);
                    expirationCB.setDisable(false);
                }
                rspOnOff.setStyle("");
            } else {
                portfolio.setDisable(true);
                exchangeCB.setDisable(true);
                underlyingCB.setDisable(true);
                contractCB.setDisable(true);
                expirationCB.setDisable(true);
                rspOnOff.setStyle("-fx-background-color: green;-fx-text-fill:white;-fx-text-base-color: white;");
            }
        });

        // The click decides between start and stop from the strategy info held by strategyHelper
        // rather than from rspStrategyRunning; an unknown RSP strategy id shows the generic fail
        // alert.
        rspOnOff.setOnMouseClicked(event -> {
            if(!tradeParamCheck(true)) {
                return;
            }

            if (rspStrategyId <= 0) {
                alert(resourceBundle.getString("fail"));
                return;
            }

            //停止
            if (strategyHelper.getStrategyInfo(rspStrategyId).isIsRunning()) {
                stopRspStrategy();
            }
            //启动
            else {
                startRspStrategy();
            }
        });

        // The on/off column is fixed at 160 wide, and the RSP button is added to the same stack
        // pane as eeOnOff, with eeOnOff aligned bottom-centre and the RSP button bottom-right.
        onOffColumnConstraints.setMinWidth(160);
        onOffColumnConstraints.setMaxWidth(160);
        onOffColumnConstraints.setPrefWidth(160);
        onOffStackPane.getChildren().add(rspOnOff);
        StackPane.setAlignment(eeOnOff, Pos.BOTTOM_CENTER);
        StackPane.setAlignment(rspOnOff, Pos.BOTTOM_RIGHT);

        showObligation.setOnMouseClicked(event->{
            if(!tradeParamCheck(true)) {
                return;
            }

            // Both no selection (-1) and the none entry (0) are refused before the dialog opens.
            if(profileCombox.getSelectionModel().getSelectedIndex() <= 0 ) {
                alert(resourceBundle.getString("PleaseSelectProfile"));
                return;
            }

            // After the dialog is created, its controller is initialized with the exchange text,
            // the underlying product id and the profile name.
            obligationDialog = showObligationInfo(parentDialog);
            ((ObligationInfoController)obligationDialog.getController()).init(exchangeCB.getSelectionModel().getSelectedItem(), underlyingCB.getSelectionModel().getSelectedItem().getProductId(), profileCombox.getSelectionModel().getSelectedItem());
        });
    }


    @Override
    protected void initSpinner(Spinner<Double>... spinners) {
        super.initSpinner(spinners);

        // rspSec takes its range, step, start value and digits from the RSP_SEC config limit; the
        // change callback saves parameters only when the old and new values differ, so setting the
        // same value again does not save.
        ConfigFieldLimitDto fieldLimit = baseManager.getConfigFieldLimit(ConfigField.RSP_SEC);
        SpinnerUtil.initSpinner(spinnerSavedValue, rspSec, fieldLimit.getMin(), fieldLimit.getMax(), fieldLimit.getInitialValue(), fieldLimit.getStep(), fieldLimit.getDigits(), (oldVal, newVal) -> {
            if(!oldVal.equals(newVal)) {
                saveStrategyParam();
            }
        });
    }

    @Override
    protected void clear() {
        super.clear();

        // unbind must come before set, because JavaFX throws when a bound property is set;
        // clearing the profile selection then moves the index to -1, which resets the row flags
        // without saving.
        rspStrategyRunning.unbind();
        rspStrategyRunning.set(false);
        profileCombox.getSelectionModel().clearSelection();
    }

    @Override
    protected void getStrategyOnLoad() {
        // After the base load, the RSP child strategy is fetched, or saved anew through
        // saveRspStrategyParam when none matches the current parent.
        super.getStrategyOnLoad();
        getRspStrategyParam();
    }

    @Override
    protected void saveStrategyOnPortfolioChange() {
        super.saveStrategyOnPortfolioChange();
        // The RSP child is saved again too, since its DTO carries the selected portfolio id.
        saveRspStrategyParam();
    }

    @Override
    protected void getStrategyParam() {

        // Loading happens only when isRisk is false and the user trades the selected underlying;
        // otherwise nothing is queried.
        ProductDataDto underlyingPD = underlyingCB.getSelectionModel().getSelectedItem();
        String underlying = (underlyingPD != null ? underlyingPD.getProductId() : null);

        if (!userDataManager.isRisk() && userDataManager.isTradeUnderlying(underlying)) {
            Task<StrategyDto> task = new FRTask<StrategyDto>() {
                @Override
                protected void failed() {
                    super.failed();
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    StrategyDto sd = getValue();
                    try {
                        // succeeded runs on the JavaFX thread; tableLoading stays true while
                        // parameters are reloaded, so the profile listener does not save them
                        // back, and the finally block clears it even if reloading throws.
                        tableLoading.compareAndSet(false, true);
                        if (sd != null) {
                            strategyId = sd.getStrategyId();
                            // Pushes the current running state through onStrategyStatusChange
                            // before the portfolio and parameters are rebound.
                            onStrategyStatusChange(strategyId, strategyHelper.getStrategyInfo(strategyId).isIsRunning());
                            //bind portfolio
                            portfolio.getSelectionModel().select(-1);
                            if (sd.getPortfolioId() != 0) {
                                portfolio.getSelectionModel().select(portfolio.getItems().stream().filter(k -> k.getId() == sd.getPortfolioId()).findFirst().orElse(null));
                            } else {
                                selectDefaultPortfolio();
                            }
                            //bind parameters
                            TemplateOptionMarketMaking tbt = null;
                            try {
                                // A parameter string that cannot be parsed is printed and treated
                                // like a missing one, so defaults are loaded instead.
                                tbt = mapper.readValue(sd.getParamStr(), new TypeReference<TemplateOptionMarketMaking>() {
                                });
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }
                            if (tbt != null) {
                                reloadStrategyParam(tbt);
                            } else {
                                reloadStrategyParam();
                            }

                            bindStrategy();
                            // After binding, the loaded market-making strategy is stopped through
                            // strategyManager.
                            strategyManager.stop(strategyId);

                            initTransactionDetails();
                        } else {
                            // No saved strategy: the id is reset, defaults are loaded and saved at
                            // once; when that save succeeds, the EE and RSP strategies are fetched
                            // if their ids are not yet known.
                            strategyId = 0;
                            reloadStrategyParam();
                            saveStrategyParam();

                            initTransactionDetails();
                        }
                    } finally {
                        tableLoading.set(false);
                    }

                }

                @Override
                protected StrategyDto call() {
                    // Runs on the background thread and reads the four selectors there; the
                    // expiration item is cast to int.
                    return strategyManager.queryStrategy(StrategyType.OPTION_MARKET_MAKING, exchangeCB.getSelectionModel().getSelectedItem(),
                            underlyingCB.getSelectionModel().getSelectedItem().getProductId(), contractCB.getSelectionModel().getSelectedItem(), (int) expirationCB.getSelectionModel().getSelectedItem());
                }
            };
            processEngine.runAsyncOnBackground(task);
        }
    }

    @Override
    protected void initCloumnGroupConfig(boolean isTrade) {
        // Replaces the base version: visibility settings are cleared and the column group is
        // chosen by whether the user trades.
        columnVisibleConfig.clear();
        if (isTrade) {
            columnGroupConfig = TStructureColumnGroup.MARKER_GROUP;
        } else {
            columnGroupConfig = TStructureColumnGroup.UNTRADE_MARKER_GROUP;
        }
    }

    @Override
    protected void reloadStrategyParam(TemplateBaseTrading... tbts) {
        // With no template, rspSec gets its configured start value and the first profile entry,
        // normally none, is selected; each selection change goes through the profile listener.
        super.reloadStrategyParam(tbts);
        if (tbts.length == 0) {
            resetSpinnerValue(rspSec, baseManager.getConfigFieldLimit(ConfigField.RSP_SEC).getInitialValue());
            profileCombox.getSelectionModel().selectFirst();
        } else {
            // Callers passing a template must pass a TemplateOptionMarketMaking, or the cast
            // throws ClassCastException; an empty saved profile falls back to the first entry.
            TemplateOptionMarketMaking tbt = (TemplateOptionMarketMaking) tbts[0];
            if(StringUtils.isEmpty(tbt.getProfile())) {
                profileCombox.getSelectionModel().selectFirst();
            } else {
                profileCombox.getSelectionModel().select(tbt.getProfile());
            }

            resetSpinnerValue(rspSec, tbt.getRspSec());
        }
    }

    /**
     * Looks up the RSP strategy for the same exchange, underlying, contract and expiration, under
     * the same user checks as getStrategyParam.
     */
    protected void getRspStrategyParam() {
        ProductDataDto underlyingPD = underlyingCB.getSelectionModel().getSelectedItem();
        String underlying = (underlyingPD != null ? underlyingPD.getProductId() : null);

        if (!userDataManager.isRisk() && userDataManager.isTradeUnderlying(underlying)) {
            Task<StrategyDto> task = new FRTask<StrategyDto>() {
                @Override
                protected void failed() {
                    super.failed();
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    StrategyDto sd = getValue();
                    if (sd != null) {
                        // A found RSP strategy whose parent is not the current strategyId is saved
                        // again with the current parent instead of being adopted; rspStrategyId is
                        // then set from saveParam inside saveRspStrategyParam.
                        if (sd.getParentId() != strategyId) {
                            saveRspStrategyParam();
                        } else {
                            // Matching parent: the id is adopted, its running state pushed and the
                            // strategy stopped, the same way getStrategyParam stops the
                            // market-making strategy it loads.
                            rspStrategyId = sd.getStrategyId();
                            onStrategyStatusChange(rspStrategyId, strategyHelper.getStrategyInfo(rspStrategyId).isIsRunning());
                            strategyManager.stop(rspStrategyId);
                        }
                    } else {
                        // Nothing found: the id is reset and a new RSP strategy is saved, which
                        // saveRspStrategyParam skips while strategyId is not positive.
                        rspStrategyId = 0;
                        saveRspStrategyParam();
                    }
                }

                @Override
                protected StrategyDto call() {
                    return strategyManager.queryStrategy(StrategyType.RSP, exchangeCB.getSelectionModel().getSelectedItem(), underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
                            contractCB.getSelectionModel().getSelectedItem(), (int) expirationCB.getSelectionModel().getSelectedItem());
                }
            };
            processEngine.runAsyncOnBackground(task);
        }
    }

    @Override
    protected void saveStrategyParam() {

        ProductDataDto underlyingPD = underlyingCB.getSelectionModel().getSelectedItem();
        String underlying = (underlyingPD != null ? underlyingPD.getProductId() : null);

        if (!userDataManager.isRisk() && userDataManager.isTradeUnderlying(underlying)) {
            // A failing tradeParamCheck ends the save before any task is created.
            if(!tradeParamCheck(false)) return;

            Task<Boolean> task = new FRTask<Boolean>() {
                @Override
                protected void failed() {
                    super.failed();
                    alert(resourceBundle.getString("OperationFailed"));
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    if (getValue()) {
                        onStrategyStatusChange(strategyId, strategyHelper.getStrategyInfo(strategyId).isIsRunning());
                        bindStrategy();

                        // The EE and RSP strategies are fetched only after the parent save
                        // succeeds, and only while their ids are not yet known.
                        if(eeStrategyId <= 0) {
                            getEEStrategyParam();
                        }
                        if(rspStrategyId <= 0) {
                            getRspStrategyParam();
                        }
                     } else {
                        alert(resourceBundle.getString("user.unauthorized"));
                    }
                }

                @Override
                protected Boolean call() {
                    // Built on the background thread from the current selections; strategyId is
                    // written here and read back in succeeded.
                    StrategyDto strategyDto = new StrategyDto();
                    strategyDto.setContract(contractCB.getSelectionModel().getSelectedItem());
                    strategyDto.setExchange(exchangeCB.getSelectionModel().getSelectedItem());
                    strategyDto.setUnderlying(underlyingCB.getSelectionModel().getSelectedItem().getProductId());
                    strategyDto.setExpiration((int) expirationCB.getSelectionModel().getSelectedItem());
                    strategyDto.setStrategyType(StrategyType.OPTION_MARKET_MAKING);
                    strategyDto.setPortfolioId(portfolio.getSelectionModel().getSelectedItem().getId());

                    TemplateOptionMarketMaking tbt = new TemplateOptionMarketMaking();

                    // The three spinner values are taken from spinnerSavedValue and truncated with
                    // intValue.
                    tbt.setHungDepth(spinnerSavedValue.get(hungDepth).intValue());
                    tbt.setTradedCntTotal(spinnerSavedValue.get(tradedCntTotal).intValue());
                    tbt.setRspSec(spinnerSavedValue.get(rspSec).intValue());
                    // Only a real profile is stored; the none entry and no selection both save a
                    // null profile, which reloadStrategyParam turns back into the first entry.
                    if(profileCombox.getSelectionModel().getSelectedIndex() > 0) {
                        tbt.setProfile(profileCombox.getSelectionModel().getSelectedItem());
                    } else {
                        tbt.setProfile(null);
                    }

                    String paramStr = null;
                    try {
                        paramStr = mapper.writeValueAsString(tbt);
                    } catch (JsonProcessingException e) {
                        // A serialization failure is logged and the strategy is still saved with a
                        // null parameter string.
                        logger.error("", e);
                    }
                    strategyDto.setParamStr(paramStr);

                    strategyId = strategyManager.saveParam(strategyDto);
                    // A positive id from saveParam counts as success; anything else shows the
                    // unauthorized alert in succeeded.
                    return strategyId > 0;
                }
            };
            processEngine.runAsyncOnBackground(task);
        }
    }

    @Override
    protected boolean saveStrategyOptionParamCheck(StrategyOptionField... updateField) {
        // The base check runs first and its refusal wins; after that, EX_QT and EX_SPR_TICK are
        // refused unless a real profile (index above 0) is selected. Example: with the none entry
        // selected, a check for EX_SPR_TICK alerts and returns false, while one for PEG returns
        // true. A call with no fields or a null array gets only the base check.
        boolean result = super.saveStrategyOptionParamCheck(updateField);
        if(!result) return false;

        if(updateField != null){
            for(StrategyOptionField field : updateField){
                if((profileCombox.getSelectionModel() == null || profileCombox.getSelectionModel().getSelectedIndex() <= 0)
                        && (field == StrategyOptionField.EX_QT || field == StrategyOptionField.EX_SPR_TICK)){
                    // The alert is queued with Platform.runLater, so it is shown on the JavaFX
                    // thread whichever thread runs the check.
                    Platform.runLater(()->alert(resourceBundle.getString("PleaseSelectProfile")));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Saves the RSP child strategy with the current strategyId as its parent and the same
     * exchange, underlying, contract, expiration and portfolio; no parameter string is set.
     */
    protected void saveRspStrategyParam() {

        ProductDataDto underlyingPD = underlyingCB.getSelectionModel().getSelectedItem();
        String underlying = (underlyingPD != null ? underlyingPD.getProductId() : null);

        if (!userDataManager.isRisk() && userDataManager.isTradeUnderlying(underlying)) {

            if(!tradeParamCheck(false)) return;
            // Without a saved parent there is nothing to link the child to, so nothing is saved.
            if (strategyId <= 0) {
                return;
            }
            Task<Boolean> task = new FRTask<Boolean>() {
                @Override
                protected void failed() {
                    super.failed();
                    alert(resourceBundle.getString("OperationFailed"));
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    if (!getValue()) {
                        alert(resourceBundle.getString("user.unauthorized"));
                    } else {
                        // On success the RSP running state is pushed, so rspStrategyRunning and
                        // the button follow it.
                        onStrategyStatusChange(rspStrategyId, strategyHelper.getStrategyInfo(rspStrategyId).isIsRunning());
                    }
                }

                @Override
                protected Boolean call() {
                    StrategyDto strategyDto = new StrategyDto();
                    strategyDto.setParentId(strategyId);
                    strategyDto.setContract(contractCB.getSelectionModel().getSelectedItem());
                    strategyDto.setExchange(exchangeCB.getSelectionModel().getSelectedItem());
                    strategyDto.setUnderlying(underlyingCB.getSelectionModel().getSelectedItem().getProductId());
                    strategyDto.setExpiration((int) expirationCB.getSelectionModel().getSelectedItem());
                    strategyDto.setStrategyType(StrategyType.RSP);
                    strategyDto.setPortfolioId(portfolio.getSelectionModel().getSelectedItem().getId());

                    // rspStrategyId is written on the background thread; a positive id counts as
                    // success.
                    rspStrategyId = strategyManager.saveParam(strategyDto);
                    return rspStrategyId > 0;
                }
            };
            processEngine.runAsyncOnBackground(task);
        }
    }

    protected void startRspStrategy() {
        // Authorization for MARKET_MAKER_RSP is checked only when an underlying is selected; with
        // no underlying selected the check is skipped.
        if (underlyingCB.getSelectionModel().getSelectedIndex() > -1 && !userDataManager.isTradeAuth(underlyingCB.getSelectionModel().getSelectedItem().getProductId(), TradeConfigType.MARKET_MAKER_RSP)) {
            alert(resourceBundle.getString("user.unauthorized"));
            return;
        }

        Task<Boolean> task = new FRTask<Boolean>() {
            @Override
            protected void failed() {
                super.failed();
                alert(resourceBundle.getString("fail"));
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                if (!getValue()) {
                    alert(resourceBundle.getString("fail"));
                }
            }

            @Override
            protected Boolean call() {
                // Only the returned flag is checked here; in this class rspStrategyRunning is set
                // by onStrategyStatusChange, not by this task.
                return strategyManager.start(rspStrategyId);
            }
        };
        processEngine.runAsyncOnBackground(task);

    }

    protected void stopRspStrategy() {
        // Stopping has no authorization check; a false result or a failed task shows the fail
        // alert.
        Task<Boolean> task = new FRTask<Boolean>() {
            @Override
            protected void failed() {
                super.failed();
                alert(resourceBundle.getString("fail"));
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                if (!getValue()) {
                    alert(resourceBundle.getString("fail"));
                }
            }

            @Override
            protected Boolean call() {
                return strategyManager.stop(rspStrategyId);
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    @Override
    protected StrategyOptionDto createStrategyOptionDto(TStructure tStructure, boolean isCall, StrategyOptionField...updateField) {
        // The base DTO is filled first, then all ten market-maker values are copied from the
        // chosen side of the row, whatever updateField lists.
        StrategyOptionDto sod = super.createStrategyOptionDto(tStructure, isCall, updateField);

        sod.setRspRfqEnable(isCall ? tStructure.callRspRfqEnableProperty().get() : tStructure.putRspRfqEnableProperty().get());
        sod.setExQt(isCall ? tStructure.callExQtProperty().get() : tStructure.putExQtProperty().get());
        sod.setExSprTk(isCall ? tStructure.callExSprTkProperty().get() : tStructure.putExSprTkProperty().get());
        sod.setOpBidEnable(isCall ? tStructure.callOpBidEnableProperty().get() : tStructure.putOpBidEnableProperty().get());
        sod.setOpAskEnable(isCall ? tStructure.callOpAskEnableProperty().get() : tStructure.putOpAskEnableProperty().get());
        sod.setOpTk(isCall ? tStructure.callOpTkProperty().get() : tStructure.putOpTkProperty().get());
        sod.setPegEnable(isCall ? tStructure.callPegEnableProperty().get() : tStructure.putPegEnableProperty().get());
        sod.setPegRatio(isCall ? tStructure.callPegRatioProperty().get() : tStructure.putPegRatioProperty().get());
        sod.setPegRangeTk(isCall ? tStructure.callPegRangeTkProperty().get() : tStructure.putPegRangeTkProperty().get());
        sod.setPegOffsetTk(isCall ? tStructure.callPegOffsetTkProperty().get() : tStructure.putPegOffsetTkProperty().get());

        return sod;
    }

    @FXML
    public void exchangeRequirements() {
        // Both checks run first; saveStrategyOptionParamCheck is given no fields, so only the base
        // check applies, not the profile rule.
        if(!tradeParamCheck(true)) return;
        if(!saveStrategyOptionParamCheck()) return;

        if (obligation != null) {
            for (TStructure ts : tgraphList) {
                // For a row marked by the profile, a side flagged as required gets bid and ask
                // market making on, RSP off and both quantities set to its quote exchange
                // quantity; an unflagged side gets market making off, RSP on and the quantities
                // set to its RSP exchange quantity. Example: a flagged call side with quote
                // exchange quantity 10 ends with bid and ask quantity 10.
                if (ts.isExQuote()) {

                    if(ts.isCallExQuote()) {
                        ts.callBidMMEnableProperty().set(true);
                        ts.callAskMMEnableProperty().set(true);
                        ts.callRspRfqEnableProperty().set(false);
                        ts.callBidMMQtyProperty().set(ts.callQuoteExchangeQtyProperty().get());
                        ts.callAskMMQtyProperty().set(ts.callQuoteExchangeQtyProperty().get());
                    }
                    else {
                        ts.callBidMMEnableProperty().set(false);
                        ts.callAskMMEnableProperty().set(false);
                        ts.callRspRfqEnableProperty().set(true);
                        ts.callBidMMQtyProperty().set(ts.getCallRspExchangeQty());
                        ts.callAskMMQtyProperty().set(ts.getCallRspExchangeQty());
                    }

                    if(ts.isPutExQuote()) {
                        ts.putBidMMEnableProperty().set(true);
                        ts.putAskMMEnableProperty().set(true);
                        ts.putRspRfqEnableProperty().set(false);
                        ts.putBidMMQtyProperty().set(ts.putQuoteExchangeQtyProperty().get());
                        ts.putAskMMQtyProperty().set(ts.putQuoteExchangeQtyProperty().get());
                    }
                    else {
                        ts.putBidMMEnableProperty().set(false);
                        ts.putAskMMEnableProperty().set(false);
                        ts.putRspRfqEnableProperty().set(true);
                        ts.putBidMMQtyProperty().set(ts.getPutRspExchangeQty());
                        ts.putAskMMQtyProperty().set(ts.getPutRspExchangeQty());
                    }

                } else {
                    // Rows not marked for the profile have both sides switched off with zero
                    // quantities.
                    ts.callBidMMEnableProperty().set(false);
                    ts.callAskMMEnableProperty().set(false);
                    ts.callRspRfqEnableProperty().set(false);
                    ts.callBidMMQtyProperty().set(0);
                    ts.callAskMMQtyProperty().set(0);
                    ts.putBidMMEnableProperty().set(false);
                    ts.putAskMMEnableProperty().set(false);
                    ts.putRspRfqEnableProperty().set(false);
                    ts.putBidMMQtyProperty().set(0);
                    ts.putAskMMQtyProperty().set(0);
                }
            }
        } else {
            // Without an obligation, every row is switched off in the same way.
            for (TStructure ts : tgraphList) {
                ts.callBidMMEnableProperty().set(false);
                ts.callAskMMEnableProperty().set(false);
                ts.callRspRfqEnableProperty().set(false);
                ts.callBidMMQtyProperty().set(0);
                ts.callAskMMQtyProperty().set(0);
                ts.putBidMMEnableProperty().set(false);
                ts.putAskMMEnableProperty().set(false);
                ts.putRspRfqEnableProperty().set(false);
                ts.putBidMMQtyProperty().set(0);
                ts.putAskMMQtyProperty().set(0);
            }
        }
        //保存入库StrategyOption
        saveStrategyOption(null, true,StrategyOptionField.BID_ENABLE,StrategyOptionField.ASK_ENABLE,StrategyOptionField.BID_QTY,StrategyOptionField.ASK_QTY);
        // Only the bid/ask enable and quantity fields are passed for each side.
        saveStrategyOption(null, false,StrategyOptionField.BID_ENABLE,StrategyOptionField.ASK_ENABLE,StrategyOptionField.BID_QTY,StrategyOptionField.ASK_QTY);

        // With an obligation, rspSec is reset to its rfq minimum time before the parameters are
        // saved; the table is refreshed in either case.
        if (obligation != null) {
            resetSpinnerValue(rspSec, obligation.getRfqTimeMin());
            //保存入库其它参数
            saveStrategyParam();
        }
        refreshTable();
    }

    private void deltaSetting(TStructure ts, Map<Integer, DeltaSettingProperty> deltaSettingsMap,
                              double interval, Set<StrategyOptionField> fields, boolean isCall)
    {
        // findDeltaSetting picks the setting for this row and side from the map and interval; when
        // it returns null, the row is left unchanged.
        DeltaSettingProperty deltaSettings = findDeltaSetting(ts, deltaSettingsMap, interval, isCall);
        if(deltaSettings == null) return;

        // Only fields in the set are copied. The side rules match manual edits: RSP on clears bid
        // and ask market making, and peg on forces hung protect.
        if(fields.contains(StrategyOptionField.RSP_RFQ_ENABLE)) {
            if(isCall) {
                ts.callRspRfqEnableProperty().set(deltaSettings.isRsp());
                if(deltaSettings.isRsp()) {
                    ts.callBidMMEnableProperty().set(false);
                    ts.callAskMMEnableProperty().set(false);
                }
            }
            else {
                ts.putRspRfqEnableProperty().set(deltaSettings.isRsp());
                if(deltaSettings.isRsp()) {
                    ts.putBidMMEnableProperty().set(false);
                    ts.putAskMMEnableProperty().set(false);
                }
            }
        }
        if(fields.contains(StrategyOptionField.EX_QT)) {
            if(isCall) {
                ts.callExQtProperty().set(deltaSettings.isExQt());
            }
            else {
                ts.putExQtProperty().set(deltaSettings.isExQt());
            }
        }
        if(fields.contains(StrategyOptionField.EX_SPR_TICK)) {
            if(isCall) {
                ts.callExSprTkProperty().set(deltaSettings.getExSprTk());
            }
            else {
                ts.putExSprTkProperty().set(deltaSettings.getExSprTk());
            }
        }
        if(fields.contains(StrategyOptionField.Q_OP_BID_ENABLE)) {
            if(isCall) {
                ts.callOpBidEnableProperty().set(deltaSettings.isqOpBid());
            }
            else {
                ts.putOpBidEnableProperty().set(deltaSettings.isqOpBid());
            }
        }
        if(fields.contains(StrategyOptionField.Q_OP_ASK_ENABLE)) {
            if(isCall) {
                ts.callOpAskEnableProperty().set(deltaSettings.isqOpAsk());
            }
            else {
                ts.putOpAskEnableProperty().set(deltaSettings.isqOpAsk());
            }
        }
        if(fields.contains(StrategyOptionField.Q_OP_TICK)) {
            if(isCall) {
                ts.callOpTkProperty().set(deltaSettings.getqOpTick());
            }
            else {
                ts.putOpTkProperty().set(deltaSettings.getqOpTick());
            }
        }
        if(fields.contains(StrategyOptionField.PEG)) {
            if(isCall) {
                ts.callPegEnableProperty().set(deltaSettings.isPegEnable());
                if(deltaSettings.isPegEnable()) {
                    ts.callHungProtectProperty().set(true);
                }
            }
            else {
                ts.putPegEnableProperty().set(deltaSettings.isPegEnable());
                if(deltaSettings.isPegEnable()) {
                    ts.putHungProtectProperty().set(true);
                }
            }
        }
        if(fields.contains(StrategyOptionField.PEG_RATIO)) {
            if(isCall) {
                ts.callPegRatioProperty().set(deltaSettings.getPegRatio());
            }
            else {
                ts.putPegRatioProperty().set(deltaSettings.getPegRatio());
            }
        }
        if(fields.contains(StrategyOptionField.PEG_OFFSET_TK)) {
            if(isCall) {
                ts.callPegOffsetTkProperty().set(deltaSettings.getPegOffsetTk());
            }
            else {
                ts.putPegOffsetTkProperty().set(deltaSettings.getPegOffsetTk());
            }
        }
        if(fields.contains(StrategyOptionField.PEG_RANGE_TK)) {
            if(isCall) {
                ts.callPegRangeTkProperty().set(deltaSettings.getPegRangeTk());
            }
            else {
                ts.putPegRangeTkProperty().set(deltaSettings.getPegRangeTk());
            }
        }
    }

    @Override
    public void onDeltaSettingsApply(Map<Integer, DeltaSettingProperty> deltaSettingsMap, double interval, DeltaSettingType type,
                                     Set<StrategyOptionField> fields) {
        // A null or empty field set does nothing; otherwise the set is also turned into an array
        // for the checks and saves.
        if(fields == null || fields.isEmpty()) return;

        StrategyOptionField[] optionFields = fields.toArray(new StrategyOptionField[0]);
        // RESPONDER: every visible row gets both sides updated first, then the check runs with the
        // chosen fields, so EX_QT or EX_SPR_TICK without a profile stops the save and the refresh.
        if (type == DeltaSettingType.RESPONDER) {
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure ts = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                this.deltaSetting(ts, deltaSettingsMap, interval, fields, true);
                this.deltaSetting(ts, deltaSettingsMap, interval, fields, false);
            }
            if(!saveStrategyOptionParamCheck(optionFields)) return;
            //保存入库StrategyOption
            saveStrategyOption(null, true, optionFields);
            saveStrategyOption(null, false, optionFields);
            refreshTable();
        }
        else if (type == DeltaSettingType.EXCHANGE) {
            // EXCHANGE: the check runs before any row changes and gets no fields, so the profile
            // rule does not apply here.
            if(!saveStrategyOptionParamCheck()) return;

            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure ts = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                this.deltaSetting(ts, deltaSettingsMap, interval, fields, true);
                this.deltaSetting(ts, deltaSettingsMap, interval, fields, false);
            }
            //保存入库StrategyOption
            if(optionFields.length > 0) {
                saveStrategyOption(null, true, optionFields);
                saveStrategyOption(null, false, optionFields);
            }
        }
        else if (type == DeltaSettingType.QUOTE
                && (fields.contains(StrategyOptionField.Q_OP_BID_ENABLE)
                    || fields.contains(StrategyOptionField.Q_OP_ASK_ENABLE)
                    || fields.contains(StrategyOptionField.Q_OP_TICK)
                    || fields.contains(StrategyOptionField.PEG)
                    || fields.contains(StrategyOptionField.PEG_RANGE_TK)
                    || fields.contains(StrategyOptionField.PEG_OFFSET_TK)
                    || fields.contains(StrategyOptionField.PEG_RATIO)))
        {
            // QUOTE with a quote or peg field: after the same updates, each row also goes through
            // the base deltaSettingQuote for both sides; this branch does not refresh the table.
            if(!saveStrategyOptionParamCheck()) return;

            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure ts = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                this.deltaSetting(ts, deltaSettingsMap, interval, fields, true);
                this.deltaSetting(ts, deltaSettingsMap, interval, fields, false);

                super.deltaSettingQuote(ts, deltaSettingsMap, interval, fields, true);
                super.deltaSettingQuote(ts, deltaSettingsMap, interval, fields, false);
            }
            //保存入库StrategyOption
            if(optionFields.length > 0) {
                saveStrategyOption(null, true, optionFields);
                saveStrategyOption(null, false, optionFields);
            }
        }
        else {
            // Any other type, and QUOTE without one of the listed fields, is handled entirely by
            // the base.
            super.onDeltaSettingsApply(deltaSettingsMap, interval, type,fields);
        }
    }

    @Override
    protected void changeTradeView() {
        super.changeTradeView();
        // The four market-maker controls follow the trade view: enabled here, disabled in
        // changeNoTradeView.
        rspOnOff.setDisable(false);
        rspSec.setDisable(false);
        profileCombox.setDisable(false);
        exchangeRequirements.setDisable(false);
    }

    @Override
    protected void changeNoTradeView() {
        super.changeNoTradeView();
        rspOnOff.setDisable(true);
        rspSec.setDisable(true);
        profileCombox.setDisable(true);
        exchangeRequirements.setDisable(true);
    }

    @Override
    public boolean onStopStrategy(String exchange, String underlying, String contract, int expiration) {
        // When the base stop succeeds, a running RSP child is stopped as well; the result is the
        // base result.
        if(super.onStopStrategy(exchange, underlying, contract, expiration)) {
            if(rspStrategyId > 0 && strategyHelper.getStrategyInfo(rspStrategyId).isIsRunning()) {
                stopRspStrategy();
            }
            return true;
        }

        return false;
    }

    @Override
    public void onStrategyStatusChange(int strategyId, boolean running) {
        super.onStrategyStatusChange(strategyId, running);

        // Only a positive RSP id can match, so a status change for id 0 never reaches
        // rspStrategyRunning; the property change drives the listener set up in initButton.
        if (rspStrategyId > 0 && rspStrategyId == strategyId) {
            rspStrategyRunning.set(running);
        }
    }

    @Override
    protected String genColumnKey() {
        // Joins exchange, underlying product id, contract, expiration and the strategy type value
        // with underscores, so parts A, B, C, 5 and v give A_B_C_5_v; Guava's Joiner throws
        // NullPointerException on a null part, so each selection must be present.
        return   Joiner.on("_")
                .join(Arrays.asList(
                        exchangeCB.getSelectionModel().getSelectedItem(),
                        underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
                        contractCB.getSelectionModel().getSelectedItem(),
                        (int) expirationCB.getSelectionModel().getSelectedItem(),
                        StrategyType.OPTION_MARKET_MAKING.value()));
    }
}
