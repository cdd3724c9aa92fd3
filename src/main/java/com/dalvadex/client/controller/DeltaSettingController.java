/*
 * Edits per-level strategy settings in five tabbed tables (quote, EE, trade, responder, exchange),
 * where each row covers an equal slice of the range from 0 to 1. init stores the parent controller
 * and contract keys, resets state through clear and brings up the trade tab; selecting a tab
 * fetches that tab's saved rows and column list once over REST, falling back to blank rows sized
 * by its level spinner. Header spinners and checkboxes copy one value into every row of a table.
 * Each Apply button saves the rows as JSON and, on success, hands the index-to-row map, level
 * width and visible-column option fields to the parent controller.
 */
package com.dalvadex.client.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.util.concurrent.AtomicDouble;
import com.dalvadex.client.controller.tgraph.MarketMakerController;
import com.dalvadex.client.controller.tgraph.TgraphController;
import com.dalvadex.client.controller.tgraph.TgraphInit;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.RestManagement;
import com.dalvadex.client.model.view.DeltaSettingProperty;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.SpinnerUtil;
import com.dalvadex.client.util.TableViewUtils;
import com.dalvadex.common.constants.StrategyOptionField;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.constant.DeltaSettingType;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.DeltaSettingDto;
import com.dalvadex.common.model.dto.DeltaSettingElectronicEyeItem;
import com.dalvadex.common.model.dto.DeltaSettingExchangeItem;
import com.dalvadex.common.model.dto.DeltaSettingItem;
import com.dalvadex.common.model.dto.DeltaSettingQuoteItem;
import com.dalvadex.common.model.dto.DeltaSettingResponderItem;
import com.dalvadex.common.model.dto.DeltaSettingTradeItem;
import com.dalvadex.common.model.rest.RestResponse;
import com.dalvadex.common.util.NumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Dialog controller for the delta settings tables. start must run before init, because init relies
 * on the tab selection listener installed by initTab to load the trade tab when it selects it, and
 * every tab's rows depend on the spinners and cell factories that start sets up.
 */
public class DeltaSettingController extends BaseDialogController {

    protected static final Logger logger = LoggerFactory.getLogger(DeltaSettingController.class);

    /**
     * Source of the min, max, initial value, step and digits used to configure every spinner here,
     * looked up by ConfigField alone for the level spinners and by ConfigField plus exchange and
     * underlying for the header value spinners.
     */
    @Resource
    ConfigManager configManager;
    /**
     * Supplies the transaction REST client used both by the tab loaders to fetch saved settings
     * and by the Apply handlers to save them.
     */
    @Resource
    private RestManagement restManagement;

    // 报价
    public Spinner<Double> qTickAll;
    /**
     * Header spinners for the quote rows; once initTableViewHeaderSpinners has set them up,
     * changing one writes its value into the matching property of every row currently in
     * quoteList.
     */
    public Spinner<Double> qSprTickAll;
    public Spinner<Double> qFdQtyAll;

    // EE
    public Spinner<Double> eSprTickAll;
    /**
     * Header spinners for the EE rows; their callbacks iterate eeList and use the EE-specific
     * ConfigField limits rather than the quote ones.
     */
    public Spinner<Double> eFdQtyAll;

    /**
     * Tab fields are compared by reference in the selection listener to choose the loader, and
     * init removes or disables some of them depending on the parent controller type.
     */
    public Tab quoteTab;
    public Tab eeTab;
    public Tab tradeTab;
    public Tab responderTab;
    public Tab exchangeTab;

    /**
     * Its selected-item listener is what starts lazy loading, so any code that changes the
     * selected tab also triggers a fetch for tabs not yet loaded.
     */
    public TabPane tabPane;

    /**
     * Header checkboxes for the quote rows; each acts on mouse click and copies its own selected
     * state into every quote row.
     */
    public CheckBox qBidAll;
    public CheckBox qAskAll;
    public Spinner<Double> qBidQtyAll;
    public Spinner<Double> qAskQtyAll;

    /**
     * Header checkboxes and quantity spinners for the EE rows, wired in the same way as the quote
     * ones but iterating eeList.
     */
    public CheckBox eBidAll;
    public CheckBox eAskAll;
    public Spinner<Double> eBidQtyAll;
    public Spinner<Double> eAskQtyAll;

    // 其他
    public Spinner<Double> exchangeSprTkAll;

    /**
     * Header checkboxes for the trade, responder, exchange and quote tables; qProtectAll differs
     * from the rest in that rows with pegEnable on are forced to stay protected whatever its
     * state.
     */
    public CheckBox rfqAll;
    public CheckBox trdCloseAll;
    public CheckBox rspAll;
    public CheckBox exQtAll;
    public CheckBox qProtectAll;

    /**
     * Header spinner whose value is copied, truncated to an int, into trdCntLimit of every trade
     * row.
     */
    public Spinner<Double> trdCntLimitAll;

    /** ------------------------------------------报价 Tab - ------------------------------------------- */
    public CheckBox qOpBidAll;
    /**
     * Header controls for the qOp columns, which quoteInit strips from the quote table unless the
     * parent is a MarketMakerController; the callbacks still write to the row properties in either
     * case.
     */
    public CheckBox qOpAskAll;
    public Spinner<Double> qOpTickAll;

    /**
     * Column fields are bound in initTableView to DeltaSettingProperty properties by name; their
     * ids are what Apply saves in the column list and what the rebuild methods match on reload to
     * restore visibility.
     */
    public TableColumn<DeltaSettingProperty, Double> quoteLower;

    public TableColumn<DeltaSettingProperty, Double> quoteUpper;

    /**
     * Boolean columns render through actionCallback as cached CheckBoxes, and the field references
     * themselves are compared against the visible columns in the quote Apply handler to pick
     * StrategyOptionField values.
     */
    public TableColumn<DeltaSettingProperty, Boolean> qBid;
    public TableColumn<DeltaSettingProperty, Boolean> qAsk;
    public TableColumn<DeltaSettingProperty, Integer> qBidQty;
    public TableColumn<DeltaSettingProperty, Integer> qAskQty;

    /**
     * Typed Double, unlike the Integer quantity columns, so it renders through spreadCallback and
     * keeps fractional values.
     */
    public TableColumn<DeltaSettingProperty, Double> qSprTick;
    public TableColumn<DeltaSettingProperty, Integer> qFdQty;
    public TableColumn<DeltaSettingProperty, Integer> qTick;

    public TableColumn<DeltaSettingProperty, Boolean> qProtect;
    /**
     * Removed by quoteInit for any parent that is not a MarketMakerController; removal is
     * permanent for this table instance.
     */
    public TableColumn<DeltaSettingProperty, Boolean> qOpBid;
    public TableColumn<DeltaSettingProperty, Boolean> qOpAsk;
    public TableColumn<DeltaSettingProperty, Integer> qOpTick;

    /**
     * EE level bounds, bound to the same lower and upper properties as the other tables and
     * rendered through limitCallback.
     */
    public TableColumn<DeltaSettingProperty, Double> eeLower;

    public TableColumn<DeltaSettingProperty, Double> eeUpper;

    public TableColumn<DeltaSettingProperty, Boolean> eBid;
    public TableColumn<DeltaSettingProperty, Boolean> eAsk;
    public TableColumn<DeltaSettingProperty, Integer> eBidQty;
    public TableColumn<DeltaSettingProperty, Integer> eAskQty;
    /**
     * Bound to the exSprTk row property in initTableView and mapped to EX_SPR_TICK by the exchange
     * Apply handler; its header spinner writes to exchange rows.
     */
    public TableColumn<DeltaSettingProperty, Integer> exchangeSprTk;
    public TableColumn<DeltaSettingProperty, Double> eSprTick;
    public TableColumn<DeltaSettingProperty, Integer> eFdQty;

    /**
     * Trade level bounds, shown with the same four-digit formatting as every other table's bounds.
     */
    public TableColumn<DeltaSettingProperty, Double> tradeLower;

    public TableColumn<DeltaSettingProperty, Double> tradeUpper;

    /**
     * Trade columns; the exchange identities of these three fields map to RFQ_ENABLE,
     * CLOSE_POSITION and TRADED_CNT when the trade settings are applied.
     */
    public TableColumn<DeltaSettingProperty, Boolean> rfq;
    public TableColumn<DeltaSettingProperty, Boolean> trdClose;
    public TableColumn<DeltaSettingProperty, Integer> trdCntLimit;

    /**
     * Responder level bounds; the responder table has only these and the rsp checkbox column.
     */
    public TableColumn<DeltaSettingProperty, Double> responderLower;

    public TableColumn<DeltaSettingProperty, Double> responderUpper;

    public TableColumn<DeltaSettingProperty, Boolean> rsp;

    /**
     * Exchange level bounds; the exchange table pairs them with the exQt checkbox and the exSprTk
     * value.
     */
    public TableColumn<DeltaSettingProperty, Double> exchangeLower;

    public TableColumn<DeltaSettingProperty, Double> exchangeUpper;

    public TableColumn<DeltaSettingProperty, Boolean> exQt;

    /**
     * Level count for the quote tab; changing it rebuilds the quote rows as blanks, and a
     * successful load sets it to the number of saved rows.
     */
    public Spinner<Double> quoteLevel;
    /**
     * Quote table, its Apply button and the label that shows the localized success or fail text
     * after a save.
     */
    public TableView<DeltaSettingProperty> quoteTV;
    public Button quoteApply;
    public Label quoteMessage;

    /**
     * EE table controls, handled by eeInit, rebuildEE and the EE Apply handler in the same pattern
     * as the quote controls.
     */
    public Spinner<Double> eeLevel;
    public TableView<DeltaSettingProperty> eeTV;
    public Button eeApply;
    public Label eeMessage;

    /**
     * Trade table controls; the trade tab is the one init makes sure gets loaded first.
     */
    public Spinner<Double> tradeLevel;
    public TableView<DeltaSettingProperty> tradeTV;
    public Button tradeApply;
    public Label tradeMessage;

    /**
     * Responder and exchange level spinners, tables, Apply buttons and message labels; init
     * removes both tabs for a TgraphController parent.
     */
    public Spinner<Double> responderLevel;
    public Spinner<Double> exchangeLevel;
    public TableView<DeltaSettingProperty> responderTV;
    public TableView<DeltaSettingProperty> exchangeTV;
    public Button responderApply;
    public Label responderMessage;
    public Button exchangeApply;
    public Label exchangeMessage;

    // 合成
    // 合成pegEnable
    public CheckBox pegEnableAll;
    // 合成Ratio
    public Spinner<Double> pegRatioAll;

    // 合成range
    public Spinner<Double> pegRangeTkAll;

    // 合成offset
    public Spinner<Double> pegOffsetTkAll;
    /**
     * Peg columns, kept only for a MarketMakerController parent; enabling pegEnable in a row
     * through the header also turns on qProtect for that row.
     */
    public TableColumn<DeltaSettingProperty, Boolean> pegEnable;

    public TableColumn<DeltaSettingProperty, Double> pegRatio;
    public TableColumn<DeltaSettingProperty, Integer> pegRangeTk;
    public TableColumn<DeltaSettingProperty, Integer> pegOffsetTk;

    /**
     * Cell factories built once in initCallback and shared by all five tables: integers as plain
     * text, spreads and ratios through NumberUtil.roundDown, level bounds through
     * NumberUtil.floor, booleans as cached CheckBoxes.
     */
    private Callback<TableColumn<DeltaSettingProperty, Integer>, TableCell<DeltaSettingProperty, Integer>> intCallback;
    private Callback<TableColumn<DeltaSettingProperty, Double>, TableCell<DeltaSettingProperty, Double>> spreadCallback;
    private Callback<TableColumn<DeltaSettingProperty, Double>, TableCell<DeltaSettingProperty, Double>> limitCallback;

    private Callback<TableColumn<DeltaSettingProperty, Boolean>, TableCell<DeltaSettingProperty, Boolean>> actionCallback;

    /**
     * Last committed value per spinner, keyed by the Spinner instance; SpinnerUtil.initSpinner
     * receives this map, resetSpinnerValue writes to it, and the rebuild methods read the level
     * count from here rather than from the spinner itself.
     */
    Map<Spinner, AtomicDouble> spinnerSavedValue = new ConcurrentHashMap<>();


    /**
     * Per-table caches of cell controls, keyed first by the TableView id and then by column id,
     * '#', row index, e.g. column id X on row 3 gives 'X#3'; rebuilding a table drops its whole
     * inner map.
     */
    Map<String, Map<String, Spinner<Double>>> qtySpinners = new HashMap<>();
    Map<String, Map<String, CheckBox>> actionCheckboxes = new HashMap<>();

    /**
     * Row lists installed into the tables by initTableView, so clearing or refilling them updates
     * what each table shows without resetting its items.
     */
    private ObservableList<DeltaSettingProperty> quoteList = FXCollections.observableArrayList();
    private ObservableList<DeltaSettingProperty> eeList = FXCollections.observableArrayList();
    private ObservableList<DeltaSettingProperty> tradeList = FXCollections.observableArrayList();
    private ObservableList<DeltaSettingProperty> responderList = FXCollections.observableArrayList();
    private ObservableList<DeltaSettingProperty> exchangeList = FXCollections.observableArrayList();

    // tgraph controller
    private TgraphInit parentController;

    // index -> property
    private Map<Integer, DeltaSettingProperty> quoteMap = new HashMap<>();
    /**
     * Same row objects as the lists, keyed by level index; Apply passes the map, not the list, to
     * the parent controller.
     */
    private Map<Integer, DeltaSettingProperty> eeMap = new HashMap<>();
    private Map<Integer, DeltaSettingProperty> tradeMap = new HashMap<>();
    private Map<Integer, DeltaSettingProperty> responderMap = new HashMap<>();
    private Map<Integer, DeltaSettingProperty> exchangeMap = new HashMap<>();

    // 每个level的区间宽度
    private double quoteInterval;
    /**
     * Width of one level, 1.0 divided by the row count, e.g. 0.25 for 4 rows; stays 0.0 whenever a
     * rebuild produces no rows.
     */
    private double eeInterval;
    private double tradeInterval;
    private double responderInterval;
    private double exchangeInterval;

    /**
     * Shared JSON mapper for reading saved content in the loaders and writing it in the Apply
     * handlers.
     */
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Contract lookup keys stored by init and read by every fetch and save task, so they must be
     * set before any tab loads.
     */
    String exchange;
    String underlying;
    private String contract;
    private int expiration;

    // tab 是否已初始化
    private AtomicBoolean quoteInited;
    /**
     * Claimed with compareAndSet by each loader so a tab fetches at most once until clear sets the
     * flag back to false.
     */
    private AtomicBoolean eeInited;
    private AtomicBoolean tradeInited;
    private AtomicBoolean responderInited;
    private AtomicBoolean exchangeInited;

    // Tab loads started since the last clear. clear cancels them so their callbacks never run.
    private final List<Task<?>> loadTasks = new ArrayList<>();

    /**
     * Configures the mapper to ignore unknown JSON properties, so saved content carrying fields
     * the item classes lack still parses instead of dropping to the blank-row fallback.
     */
    public DeltaSettingController() {
        super();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        quoteInited = new AtomicBoolean();
        eeInited = new AtomicBoolean();
        tradeInited = new AtomicBoolean();
        responderInited = new AtomicBoolean();
        exchangeInited = new AtomicBoolean();
    }

    /**
     * Wiring order matters: initCallback must build the cell factories before initTableView
     * assigns them to columns, and initTab installs the listener that the later init call depends
     * on to load the trade tab.
     */
    @Override
    public void start() {
        super.start();
        initTab();
        initSpinner();
        initButton();
        initCallback();
        initTableViewHeaderSpinners();
        initTableViewHeaderCheckBox();
        initTableView();
    }

    /**
     * Maps the newly selected tab to its loader; each loader guards itself with its inited flag,
     * so switching tabs back and forth does not refetch.
     */
    private void initTab() {
        tabPane.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) -> {
            // The selected item becomes null when the selection is cleared; there is nothing to
            // load then.
            if (newValue == null) {
                return;
            }
            if (newValue == quoteTab) {
                quoteInit();
            } else if (newValue == eeTab) {
                eeInit();
            } else if (newValue == tradeTab) {
                tradeInit();
            } else if (newValue == responderTab) {
                responderInit();
            } else if (newValue == exchangeTab) {
                exchangeInit();
            }
        });
    }

    /**
     * Loads the quote tab once per init cycle: strips market-maker-only columns, attaches the
     * table menu, then fetches saved QUOTE settings in a task whose callbacks rebuild the rows.
     */
    private void quoteInit() {
        // read client config at initial page loading
        if (quoteInited.compareAndSet(false, true)) {
            // 外挂与合成列仅在 market maker 中显示
            if (!(parentController instanceof MarketMakerController)) {
                quoteTV.getColumns().remove(qOpBid);
                quoteTV.getColumns().remove(qOpAsk);
                quoteTV.getColumns().remove(qOpTick);

                quoteTV.getColumns().remove(pegEnable);
                quoteTV.getColumns().remove(pegRatio);
                quoteTV.getColumns().remove(pegRangeTk);
                quoteTV.getColumns().remove(pegOffsetTk);
            }
            // Attached before the fetch so the table has its menu even when loading fails.
            TableViewUtils.addCustomTableMenu(quoteTV, null);
            Task<DeltaSettingDto> task = new FRTask<DeltaSettingDto>() {
                @Override
                protected void failed() {
                    super.failed();
                    rebuildQuote(null);
                }

                @Override
                protected void succeeded() {
                    // JavaFX runs Task callbacks on the application thread, so this code may
                    // modify the table and spinners directly.
                    super.succeeded();
                    DeltaSettingDto deltaSettingsDto = getValue();
                    boolean loadFromServer = false;
                    // A null DTO or empty content skips parsing and goes straight to the blank-row
                    // fallback below.
                    if (deltaSettingsDto != null && StringUtils.isNotEmpty(deltaSettingsDto.getContent())) {
                        try {
                            List<DeltaSettingQuoteItem> deltaSettingsItems =
                                    mapper.readValue(deltaSettingsDto.getContent(),
                                            new TypeReference<List<DeltaSettingQuoteItem>>() {
                                            });
                            if (!CollectionUtils.isEmpty(deltaSettingsItems)) {
                                // The spinner is set to the loaded row count before rebuilding, so
                                // its saved value matches the table; e.g. 6 saved items make it
                                // show 6 and give a width of 1/6.
                                resetSpinnerValue(quoteLevel, deltaSettingsItems.size());
                                // Passing the saved column list restores which columns were
                                // visible at the last Apply.
                                rebuildQuote(deltaSettingsDto.getColumns(), deltaSettingsItems);
                                loadFromServer = true;
                            }
                        } catch (JsonProcessingException e) {
                            // A parse error leaves loadFromServer false, so the fallback below
                            // still builds blank rows.
                            e.printStackTrace();
                        }
                    }
                    // Reached for a null DTO, empty content, unparsable content or an empty list
                    // alike.
                    if (!loadFromServer) {
                        rebuildQuote(null);
                    }
                }

                @Override
                protected DeltaSettingDto call() {
                    return restManagement.getTransactionRestClient().getDeltaSettings(userDataManager.getUserId(),
                            DeltaSettingType.QUOTE,
                            exchange,
                            underlying,
                            contract,
                            expiration);
                }
            };
            // Recorded so that a later clear can cancel it before its callbacks touch rows for a
            // new contract.
            loadTasks.add(task);
            processEngine.runAsyncOnBackground(task);
        }
    }

    /**
     * Same lazy-load flow as quoteInit for ELECTRONIC_EYE settings, except that the EE table keeps
     * all of its columns whatever the parent type.
     */
    private void eeInit() {
        if (eeInited.compareAndSet(false, true)) {
            TableViewUtils.addCustomTableMenu(eeTV, null);
            Task<DeltaSettingDto> task = new FRTask<DeltaSettingDto>() {
                @Override
                protected void failed() {
                    super.failed();
                    // Falls back to blank EE rows sized by the EE level spinner.
                    rebuildEE(null);
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    // The DTO carries both the JSON rows and the comma-separated column list saved
                    // by the EE Apply handler.
                    DeltaSettingDto deltaSettingsDto = getValue();
                    boolean loadFromServer = false;
                    if (deltaSettingsDto != null && StringUtils.isNotEmpty(deltaSettingsDto.getContent())) {
                        try {
                            List<DeltaSettingElectronicEyeItem> deltaSettingsItems =
                                    mapper.readValue(deltaSettingsDto.getContent(),
                                            new TypeReference<List<DeltaSettingElectronicEyeItem>>() {
                                            });
                            if (!CollectionUtils.isEmpty(deltaSettingsItems)) {
                                // The EE level spinner follows the loaded row count so a later
                                // change to it starts from that number.
                                resetSpinnerValue(eeLevel, deltaSettingsItems.size());
                                rebuildEE(deltaSettingsDto.getColumns(), deltaSettingsItems);
                                loadFromServer = true;
                            }
                        } catch (JsonProcessingException e) {
                            // On a parse error the EE table is rebuilt blank by the check that
                            // follows.
                            e.printStackTrace();
                        }
                    }
                    if (!loadFromServer) {
                        rebuildEE(null);
                    }
                }

                @Override
                protected DeltaSettingDto call() {
                    return restManagement.getTransactionRestClient().getDeltaSettings(userDataManager.getUserId(),
                            DeltaSettingType.ELECTRONIC_EYE,
                            exchange,
                            underlying,
                            contract,
                            expiration);
                }
            };
            // Tracked for cancellation by clear, like the other tab loads.
            loadTasks.add(task);
            processEngine.runAsyncOnBackground(task);
        }
    }

    /**
     * Trade tab loader; init either selects the trade tab or calls this directly, so it is the tab
     * loaded right after every init.
     */
    private void tradeInit() {
        if (tradeInited.compareAndSet(false, true)) {
            TableViewUtils.addCustomTableMenu(tradeTV, null);
            Task<DeltaSettingDto> task = new FRTask<DeltaSettingDto>() {
                @Override
                protected void failed() {
                    super.failed();
                    // A failed trade fetch yields blank trade rows from the trade level spinner.
                    rebuildTrade(null);
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    DeltaSettingDto deltaSettingsDto = getValue();
                    boolean loadFromServer = false;
                    // Content must be non-empty before it is parsed into trade items.
                    if (deltaSettingsDto != null && StringUtils.isNotEmpty(deltaSettingsDto.getContent())) {
                        try {
                            List<DeltaSettingTradeItem> deltaSettingsItems =
                                    mapper.readValue(deltaSettingsDto.getContent(),
                                            new TypeReference<List<DeltaSettingTradeItem>>() {
                                            });
                            if (!CollectionUtils.isEmpty(deltaSettingsItems)) {
                                // Sets the trade level spinner to the number of saved trade rows
                                // before rebuilding.
                                resetSpinnerValue(tradeLevel, deltaSettingsItems.size());
                                rebuildTrade(deltaSettingsDto.getColumns(), deltaSettingsItems);
                                loadFromServer = true;
                            }
                        } catch (JsonProcessingException e) {
                            // The fallback below then rebuilds the trade table blank.
                            e.printStackTrace();
                        }
                    }
                    if (!loadFromServer) {
                        rebuildTrade(null);
                    }
                }

                @Override
                protected DeltaSettingDto call() {
                    // Fetches TRADE settings for the current user and contract keys.
                    return restManagement.getTransactionRestClient().getDeltaSettings(userDataManager.getUserId(),
                            DeltaSettingType.TRADE,
                            exchange,
                            underlying,
                            contract,
                            expiration);
                }
            };
            loadTasks.add(task);
            processEngine.runAsyncOnBackground(task);
        }
    }

    /**
     * Responder tab loader; init removes the responder tab for a TgraphController parent, so this
     * fetch happens only while the tab is present.
     */
    private void responderInit() {
        if (responderInited.compareAndSet(false, true)) {
            TableViewUtils.addCustomTableMenu(responderTV, null);
            Task<DeltaSettingDto> task = new FRTask<DeltaSettingDto>() {
                @Override
                protected void failed() {
                    super.failed();
                    // Blank responder rows from the responder level spinner on failure.
                    rebuildResponder(null);
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    DeltaSettingDto deltaSettingsDto = getValue();
                    boolean loadFromServer = false;
                    if (deltaSettingsDto != null && StringUtils.isNotEmpty(deltaSettingsDto.getContent())) {
                        try {
                            List<DeltaSettingResponderItem> deltaSettingsItems =
                                    mapper.readValue(deltaSettingsDto.getContent(),
                                            new TypeReference<List<DeltaSettingResponderItem>>() {
                                            });
                            if (!CollectionUtils.isEmpty(deltaSettingsItems)) {
                                // The responder level spinner is synced to the loaded count before
                                // rebuilding.
                                resetSpinnerValue(responderLevel, deltaSettingsItems.size());
                                rebuildResponder(deltaSettingsDto.getColumns(), deltaSettingsItems);
                                loadFromServer = true;
                            }
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!loadFromServer) {
                        rebuildResponder(null);
                    }
                }

                @Override
                protected DeltaSettingDto call() {
                    // Fetches RESPONDER settings for the current user and contract keys.
                    return restManagement.getTransactionRestClient().getDeltaSettings(userDataManager.getUserId(),
                            DeltaSettingType.RESPONDER,
                            exchange,
                            underlying,
                            contract,
                            expiration);
                }
            };
            loadTasks.add(task);
            processEngine.runAsyncOnBackground(task);
        }
    }

    /**
     * Exchange tab loader; for a MarketMakerController parent with a profile combo index of 0 or
     * below, init disables this tab so the user cannot select it and start this fetch.
     */
    private void exchangeInit() {
        if (exchangeInited.compareAndSet(false, true)) {
            TableViewUtils.addCustomTableMenu(exchangeTV, null);
            Task<DeltaSettingDto> task = new FRTask<DeltaSettingDto>() {
                @Override
                protected void failed() {
                    super.failed();
                    // Blank exchange rows from the exchange level spinner on failure.
                    rebuildExchange(null);
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    DeltaSettingDto deltaSettingsDto = getValue();
                    boolean loadFromServer = false;
                    if (deltaSettingsDto != null && StringUtils.isNotEmpty(deltaSettingsDto.getContent())) {
                        try {
                            List<DeltaSettingExchangeItem> deltaSettingsItems =
                                    mapper.readValue(deltaSettingsDto.getContent(),
                                            new TypeReference<List<DeltaSettingExchangeItem>>() {
                                            });
                            if (!CollectionUtils.isEmpty(deltaSettingsItems)) {
                                // The exchange level spinner is synced to the loaded count before
                                // rebuilding.
                                resetSpinnerValue(exchangeLevel, deltaSettingsItems.size());
                                rebuildExchange(deltaSettingsDto.getColumns(), deltaSettingsItems);
                                loadFromServer = true;
                            }
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!loadFromServer) {
                        rebuildExchange(null);
                    }
                }

                @Override
                protected DeltaSettingDto call() {
                    // Fetches EXCHANGE settings for the current user and contract keys.
                    return restManagement.getTransactionRestClient().getDeltaSettings(userDataManager.getUserId(),
                            DeltaSettingType.EXCHANGE,
                            exchange,
                            underlying,
                            contract,
                            expiration);
                }
            };
            loadTasks.add(task);
            processEngine.runAsyncOnBackground(task);
        }
    }

    /**
     * Entry point for each contract: stores the parent and lookup keys, resets all per-tab state,
     * adjusts tabs for the parent type and makes sure the trade tab loads.
     */
    public void init(final TgraphInit control,
                     final String exchange,
                     final String underlying,
                     final String contract,
                     final int expiration) {
        this.parentController = control;
        this.exchange = exchange;
        this.underlying = underlying;
        this.contract = contract;
        this.expiration = expiration;
        // clear runs after the new keys are stored and before any tab is selected, so pending
        // loads for the previous contract are cancelled and every loader's flag is back to false
        // when the trade tab loads.
        clear();

        // tgraphController 并没有responder和exchange tab
        if (control instanceof TgraphController) {
            tabPane.getTabs().remove(responderTab);
            tabPane.getTabs().remove(exchangeTab);
        } else if(control instanceof MarketMakerController) {
            MarketMakerController mkCon = (MarketMakerController)control;

            // Index 0 or below disables the exchange tab and any positive index, e.g. 2, enables
            // it again, so this is re-evaluated on each init.
            if(mkCon.getProfileComboxIndex() <= 0) {
                exchangeTab.setDisable(true);
            }
            else {
                exchangeTab.setDisable(false);
            }

        }

        // 选中trade tab时由tab监听器触发加载，已选中时直接加载
        if (tabPane.getSelectionModel().getSelectedItem() != tradeTab) {
            tabPane.getSelectionModel().select(tradeTab);
        } else {
            tradeInit();
        }
    }

    /**
     * Resets per-contract state. cancel(false) does not interrupt a call that is already running,
     * it only marks the task cancelled; then cached controls, row lists and inited flags are reset
     * and each level spinner returns to the LEVELS initial value.
     */
    private void clear() {
        loadTasks.forEach(t -> t.cancel(false));
        loadTasks.clear();
        qtySpinners.clear();
        actionCheckboxes.clear();
        quoteList.clear();
        eeList.clear();
        tradeList.clear();
        responderList.clear();
        exchangeList.clear();
        quoteInited.set(false);
        eeInited.set(false);
        tradeInited.set(false);
        responderInited.set(false);
        exchangeInited.set(false);
        // Level spinners are reset through resetSpinnerValue so the saved value the rebuilders
        // read matches what each spinner shows.
        ConfigFieldLimitDto cfl = configManager.getConfigFieldLimit(ConfigField.LEVELS);
        resetSpinnerValue(quoteLevel, cfl.getInitialValue());
        resetSpinnerValue(eeLevel, cfl.getInitialValue());
        resetSpinnerValue(tradeLevel, cfl.getInitialValue());
        resetSpinnerValue(responderLevel, cfl.getInitialValue());
        resetSpinnerValue(exchangeLevel, cfl.getInitialValue());
    }

    /**
     * Builds the four shared cell factories; each cell is centered, clears itself when empty, and
     * returns early through nullCheck when it has no row or no row item.
     */
    private void initCallback() {
        intCallback = new Callback<TableColumn<DeltaSettingProperty, Integer>, TableCell<DeltaSettingProperty, Integer>>() {
            @Override
            public TableCell<DeltaSettingProperty, Integer> call(TableColumn<DeltaSettingProperty, Integer> param) {
                TableCell<DeltaSettingProperty, Integer> tc = new TableCell<DeltaSettingProperty, Integer>() {
                    @Override
                    protected void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            // When nullCheck returns true it has already blanked the text and
                            // graphic.
                            if (nullCheck(this)) {
                                return;
                            }
                            setText(item.toString());
                        } else {
                            setText(null);
                        }
                    }
                };
                tc.setAlignment(Pos.CENTER);
                return tc;
            }
        };

        spreadCallback = new Callback<TableColumn<DeltaSettingProperty, Double>, TableCell<DeltaSettingProperty, Double>>() {
            @Override
            public TableCell<DeltaSettingProperty, Double> call(TableColumn<DeltaSettingProperty, Double> param) {
                TableCell<DeltaSettingProperty, Double> tc = new TableCell<DeltaSettingProperty, Double>() {
                    @Override
                    protected void updateItem(Double item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            if (nullCheck(this)) {
                                return;
                            }
                            // Only the displayed text is rounded through NumberUtil.roundDown with
                            // precision 2; the row keeps the full value, which is what Apply
                            // serializes.
                            setText(NumberUtil.roundDown(item, 2) + "");
                        } else {
                            setText(null);
                        }
                    }
                };
                tc.setAlignment(Pos.CENTER);
                return tc;
            }
        };

        limitCallback = new Callback<TableColumn<DeltaSettingProperty, Double>, TableCell<DeltaSettingProperty, Double>>() {
            @Override
            public TableCell<DeltaSettingProperty, Double> call(TableColumn<DeltaSettingProperty, Double> param) {
                TableCell<DeltaSettingProperty, Double> tc = new TableCell<DeltaSettingProperty, Double>() {
                    @Override
                    protected void updateItem(Double item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            if (nullCheck(this)) {
                                return;
                            }
                            // Bounds such as 1/3 are displayed through NumberUtil.floor with
                            // precision 4, while the unrounded double stays in the row and goes
                            // into the saved item.
                            setText(NumberUtil.floor(item.doubleValue(), 4) + "");
                        } else {
                            setText(null);
                        }
                    }
                };
                tc.setAlignment(Pos.CENTER);
                return tc;
            }
        };

        // Renders booleans as CheckBoxes that write back into the row, so row edits and header
        // clicks change the same property.
        actionCallback = new Callback<TableColumn<DeltaSettingProperty, Boolean>, TableCell<DeltaSettingProperty, Boolean>>() {
            @Override
            public TableCell<DeltaSettingProperty, Boolean> call(TableColumn<DeltaSettingProperty, Boolean> param) {
                TableCell<DeltaSettingProperty, Boolean> tc = new TableCell<DeltaSettingProperty, Boolean>() {
                    @Override
                    protected void updateItem(final Boolean item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            if (nullCheck(this)) {
                                return;
                            }
                            // The table id and column-id#row-index key give each row and column
                            // its own cached box, so a cell reused for another row picks up that
                            // row's box instead of sharing one.
                            String id = getTableView().getId();
                            String key = getTableColumn().getId() + "#" + getTableRow().getIndex();

                            Map<String, CheckBox> idToCb =
                                    actionCheckboxes.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
                            CheckBox cb = idToCb.computeIfAbsent(key, k -> {
                                CheckBox box = new CheckBox();
                                box.setAlignment(Pos.CENTER);
                                return box;
                            });

                            // JavaFX throws when set is called on a bound property, so the box is
                            // unbound before it is made to show the row's current value.
                            cb.selectedProperty().unbind();
                            cb.selectedProperty().set(item);
                            // 勾选结果写回该行的属性
                            cb.setOnAction(event -> {
                                ObservableValue<Boolean> value = getTableColumn().getCellObservableValue(getIndex());
                                if (value instanceof WritableValue) {
                                    ((WritableValue<Boolean>) value).setValue(cb.isSelected());
                                }
                            });
                            // The box is the cell's only content; its text stays unset.
                            setGraphic(cb);
                        } else {
                            // Empty cells show no box, though the cached box remains in
                            // actionCheckboxes until the table is rebuilt or cleared.
                            setGraphic(null);
                        }
                    }
                };
                tc.setAlignment(Pos.CENTER);
                return tc;
            }
        };
    }

    /**
     * Writes the saved value first and then the spinner's value factory, keeping both in step
     * because the rebuilders size a table from the saved value; e.g. resetting the quote level to
     * 5 makes a later rebuildQuote(null) create 5 rows.
     */
    final void resetSpinnerValue(Spinner<Double> spinner, double val) {
        spinnerSavedValue.computeIfAbsent(spinner, k -> new AtomicDouble()).set(val);
        spinner.getValueFactory().setValue(val);
    }

    /**
     * Configures all five level spinners from the LEVELS limit; each change callback rebuilds its
     * table as blank rows with every column visible, discarding loaded and edited values.
     */
    private void initSpinner() {
        ConfigFieldLimitDto cfl = configManager.getConfigFieldLimit(ConfigField.LEVELS);
        // 每个Controller层级数量
        SpinnerUtil.initSpinner(spinnerSavedValue, quoteLevel, cfl.getMin(), cfl.getMax(), cfl.getInitialValue(), cfl.getStep(), cfl.getDigits(),
                (oldValue, newValue) -> rebuildQuote(null));
        SpinnerUtil.initSpinner(spinnerSavedValue, eeLevel, cfl.getMin(), cfl.getMax(), cfl.getInitialValue(), cfl.getStep(), cfl.getDigits(),
                (oldValue, newValue) -> rebuildEE(null));
        SpinnerUtil.initSpinner(spinnerSavedValue, tradeLevel, cfl.getMin(), cfl.getMax(), cfl.getInitialValue(), cfl.getStep(), cfl.getDigits(),
                (oldValue, newValue) -> rebuildTrade(null));
        SpinnerUtil.initSpinner(spinnerSavedValue, responderLevel, cfl.getMin(), cfl.getMax(), cfl.getInitialValue(), cfl.getStep(), cfl.getDigits(),
                (oldValue, newValue) -> rebuildResponder(null));
        SpinnerUtil.initSpinner(spinnerSavedValue, exchangeLevel, cfl.getMin(), cfl.getMax(), cfl.getInitialValue(), cfl.getStep(), cfl.getDigits(),
                (oldValue, newValue) -> rebuildExchange(null));
    }

    /**
     * Replaces the quote rows in place. With a saved list one row is built per item; without one
     * the count comes from the saved quote level value. Row i spans i/n to (i+1)/n, e.g. with n =
     * 4 row 2 gets lower 0.5 and upper 0.75.
     */
    private void rebuildQuote(String columns, final List<DeltaSettingQuoteItem>... deltaSettingsItems) {
        quoteList.clear();
        quoteMap.clear();
        quoteInterval = 0.0;
        // Dropping this table's cached cell controls makes the cells create fresh boxes for the
        // new rows instead of reusing those of the old ones.
        qtySpinners.remove(quoteTV.getId());
        actionCheckboxes.remove(quoteTV.getId());

        // A saved comma-separated list shows exactly the columns whose id it contains and hides
        // the rest; e.g. 'a,b' leaves only columns with ids a and b visible. Columns quoteInit
        // removed are not in getColumns and are unaffected.
        if (StringUtils.isNotEmpty(columns)) {
            Set<String> shows =
                    Splitter.on(",").splitToStream(columns).collect(Collectors.toSet());
            for (TableColumn column : quoteTV.getColumns()) {
                column.setVisible(shows.contains(column.getId()));
            }
        } else {
            // Without a saved list every column becomes visible again, undoing hiding from an
            // earlier load or from the table menu.
            for (TableColumn column : quoteTV.getColumns()) {
                column.setVisible(true);
            }
        }

        // Varargs serves as an optional argument: callers pass either nothing or one list, and
        // only the first element is read.
        if (deltaSettingsItems.length > 0) {
            List<DeltaSettingQuoteItem> deltaSettings = deltaSettingsItems[0];
            // An empty list builds no rows and leaves the width at 0.0.
            if (deltaSettings.size() > 0) {
                quoteInterval = 1.0 / deltaSettings.size();
                for (int i = 0; i < deltaSettings.size(); i++) {
                    DeltaSettingQuoteItem item = deltaSettings.get(i);
                    DeltaSettingProperty property = new DeltaSettingProperty();
                    property.setIndex(i);
                    property.setLower(i * quoteInterval);
                    property.setUpper((i + 1) * quoteInterval);
                    property.setqBid(item.isQBid());
                    property.setqAsk(item.isQAsk());
                    property.setqBidQty(item.getQBidQty());
                    property.setqAskQty(item.getQAskQty());
                    property.setqSprTick(item.getQSprTick());
                    property.setqFdQty(item.getQFdQty());
                    property.setqTick(item.getQTick());
                    property.setqProtect(item.isQProtect());
                    property.setqOpBid(item.isQOpBid());
                    property.setqOpAsk(item.isQOpAsk());
                    property.setqOpTick(item.getQOpTick());

                    // Peg values are copied even when the peg columns were removed for a
                    // non-market-maker parent, so they survive into the next save.
                    property.setPegEnable(item.isPegEnable());
                    property.setPegRatio(item.getPegRatio());
                    property.setPegOffsetTk(item.getPegOffsetTk());
                    property.setPegRangeTk(item.getPegRangeTk());

                    quoteList.add(property);
                    quoteMap.put(property.getIndex(), property);
                }
            }
        } else {
            // The saved level double is truncated, e.g. 4.0 gives 4; zero or a negative count
            // leaves the table empty with width 0.0.
            int levels = (int) spinnerSavedValue.get(quoteLevel).doubleValue();
            if (levels <= 0) {
                return;
            }
            quoteInterval = 1.0 / levels;
            for (int i = 0; i < levels; i++) {
                DeltaSettingProperty property = new DeltaSettingProperty();
                property.setIndex(i);
                property.setLower(i * quoteInterval);
                property.setUpper((i + 1) * quoteInterval);
                quoteList.add(property);
                quoteMap.put(property.getIndex(), property);
            }
        }
    }

    /**
     * EE counterpart of rebuildQuote with the same row spans, column-visibility rules and
     * fallback, copying eBid, eAsk, eBidQty, eAskQty, eSprTick and eFdQty from each saved item.
     */
    private void rebuildEE(String columns, final List<DeltaSettingElectronicEyeItem>... deltaSettingsItems) {
        eeList.clear();
        eeMap.clear();
        eeInterval = 0.0;
        qtySpinners.remove(eeTV.getId());
        actionCheckboxes.remove(eeTV.getId());

        if (StringUtils.isNotEmpty(columns)) {
            Set<String> shows =
                    Splitter.on(",").splitToStream(columns).collect(Collectors.toSet());
            for (TableColumn column : eeTV.getColumns()) {
                column.setVisible(shows.contains(column.getId()));
            }
        } else {
            for (TableColumn column : eeTV.getColumns()) {
                column.setVisible(true);
            }
        }

        // Only the first list passed is used; its size sets the EE level width.
        if (deltaSettingsItems.length > 0) {
            List<DeltaSettingElectronicEyeItem> deltaSettings = deltaSettingsItems[0];
            if (deltaSettings.size() > 0) {
                eeInterval = 1.0 / deltaSettings.size();
                for (int i = 0; i < deltaSettings.size(); i++) {
                    DeltaSettingElectronicEyeItem item = deltaSettings.get(i);
                    DeltaSettingProperty property = new DeltaSettingProperty();
                    property.setIndex(i);
                    property.setLower(i * eeInterval);
                    property.setUpper((i + 1) * eeInterval);
                    property.seteBid(item.isEBid());
                    property.seteAsk(item.isEAsk());
                    property.seteBidQty(item.getEBidQty());
                    property.seteAskQty(item.getEAskQty());
                    property.seteSprTick(item.getESprTick());
                    property.seteFdQty(item.getEFdQty());

                    eeList.add(property);
                    eeMap.put(property.getIndex(), property);
                }
            }
        } else {
            // Truncated EE level count; nothing is built for zero or below.
            int levels = (int) spinnerSavedValue.get(eeLevel).doubleValue();
            if (levels <= 0) {
                return;
            }
            eeInterval = 1.0 / levels;
            for (int i = 0; i < levels; i++) {
                DeltaSettingProperty property = new DeltaSettingProperty();
                property.setIndex(i);
                property.setLower(i * eeInterval);
                property.setUpper((i + 1) * eeInterval);
                eeList.add(property);
                eeMap.put(property.getIndex(), property);
            }
        }
    }

    /**
     * Trade counterpart of rebuildQuote, copying rfq, trdClose and trdCntLimit from each saved
     * item into the rows.
     */
    private void rebuildTrade(String columns, final List<DeltaSettingTradeItem>... deltaSettingsItems) {
        tradeList.clear();
        tradeMap.clear();
        tradeInterval = 0.0;
        qtySpinners.remove(tradeTV.getId());
        actionCheckboxes.remove(tradeTV.getId());

        if (StringUtils.isNotEmpty(columns)) {
            Set<String> shows =
                    Splitter.on(",").splitToStream(columns).collect(Collectors.toSet());
            for (TableColumn column : tradeTV.getColumns()) {
                column.setVisible(shows.contains(column.getId()));
            }
        } else {
            for (TableColumn column : tradeTV.getColumns()) {
                column.setVisible(true);
            }
        }

        // With saved trade items the row count is the list size, otherwise the trade level
        // spinner's saved value.
        if (deltaSettingsItems.length > 0) {
            List<DeltaSettingTradeItem> deltaSettings = deltaSettingsItems[0];
            if (deltaSettings.size() > 0) {
                tradeInterval = 1.0 / deltaSettings.size();
                for (int i = 0; i < deltaSettings.size(); i++) {
                    DeltaSettingTradeItem item = deltaSettings.get(i);
                    DeltaSettingProperty property = new DeltaSettingProperty();
                    property.setIndex(i);
                    property.setLower(i * tradeInterval);
                    property.setUpper((i + 1) * tradeInterval);
                    property.setRfq(item.isRfq());
                    property.setTrdClose(item.isTrdClose());
                    property.setTrdCntLimit(item.getTrdCntLimit());

                    tradeList.add(property);
                    tradeMap.put(property.getIndex(), property);
                }
            }
        } else {
            // Truncated trade level count; nothing is built for zero or below.
            int levels = (int) spinnerSavedValue.get(tradeLevel).doubleValue();
            if (levels <= 0) {
                return;
            }
            tradeInterval = 1.0 / levels;
            for (int i = 0; i < levels; i++) {
                DeltaSettingProperty property = new DeltaSettingProperty();
                property.setIndex(i);
                property.setLower(i * tradeInterval);
                property.setUpper((i + 1) * tradeInterval);
                tradeList.add(property);
                tradeMap.put(property.getIndex(), property);
            }
        }
    }

    /**
     * Responder counterpart of rebuildQuote; each row carries only its bounds and the rsp flag.
     */
    private void rebuildResponder(String columns,
                                  final List<DeltaSettingResponderItem>... deltaSettingsItems) {
        responderList.clear();
        responderMap.clear();
        responderInterval = 0.0;
        qtySpinners.remove(responderTV.getId());
        actionCheckboxes.remove(responderTV.getId());

        if (StringUtils.isNotEmpty(columns)) {
            Set<String> shows =
                    Splitter.on(",").splitToStream(columns).collect(Collectors.toSet());
            for (TableColumn column : responderTV.getColumns()) {
                column.setVisible(shows.contains(column.getId()));
            }
        } else {
            for (TableColumn column : responderTV.getColumns()) {
                column.setVisible(true);
            }
        }

        // With saved responder items the row count is the list size, otherwise the responder level
        // spinner's saved value.
        if (deltaSettingsItems.length > 0) {
            List<DeltaSettingResponderItem> deltaSettings = deltaSettingsItems[0];
            if (deltaSettings.size() > 0) {
                responderInterval = 1.0 / deltaSettings.size();
                for (int i = 0; i < deltaSettings.size(); i++) {
                    DeltaSettingResponderItem item = deltaSettings.get(i);
                    DeltaSettingProperty property = new DeltaSettingProperty();
                    property.setIndex(i);
                    property.setLower(i * responderInterval);
                    property.setUpper((i + 1) * responderInterval);
                    property.setRsp(item.isRsp());

                    responderList.add(property);
                    responderMap.put(property.getIndex(), property);
                }
            }
        } else {
            int levels = (int) spinnerSavedValue.get(responderLevel).doubleValue();
            if (levels <= 0) {
                return;
            }
            responderInterval = 1.0 / levels;
            for (int i = 0; i < levels; i++) {
                DeltaSettingProperty property = new DeltaSettingProperty();
                property.setIndex(i);
                property.setLower(i * responderInterval);
                property.setUpper((i + 1) * responderInterval);
                responderList.add(property);
                responderMap.put(property.getIndex(), property);
            }
        }
    }

    /**
     * Exchange counterpart of rebuildQuote, copying exQt and exSprTk from each saved item.
     */
    private void rebuildExchange(String columns, final List<DeltaSettingExchangeItem>... deltaSettingsItems) {
        exchangeList.clear();
        exchangeMap.clear();
        exchangeInterval = 0.0;
        qtySpinners.remove(exchangeTV.getId());
        actionCheckboxes.remove(exchangeTV.getId());

        if (StringUtils.isNotEmpty(columns)) {
            Set<String> shows =
                    Splitter.on(",").splitToStream(columns).collect(Collectors.toSet());
            for (TableColumn column : exchangeTV.getColumns()) {
                column.setVisible(shows.contains(column.getId()));
            }
        } else {
            for (TableColumn column : exchangeTV.getColumns()) {
                column.setVisible(true);
            }
        }

        // With saved exchange items the row count is the list size, otherwise the exchange level
        // spinner's saved value.
        if (deltaSettingsItems.length > 0) {
            List<DeltaSettingExchangeItem> deltaSettings = deltaSettingsItems[0];
            if (deltaSettings.size() > 0) {
                exchangeInterval = 1.0 / deltaSettings.size();
                for (int i = 0; i < deltaSettings.size(); i++) {
                    DeltaSettingExchangeItem item = deltaSettings.get(i);
                    DeltaSettingProperty property = new DeltaSettingProperty();
                    property.setIndex(i);
                    property.setLower(i * exchangeInterval);
                    property.setUpper((i + 1) * exchangeInterval);
                    property.setExQt(item.isExQt());
                    property.setExSprTk(item.getExSprTk());

                    exchangeList.add(property);
                    exchangeMap.put(property.getIndex(), property);
                }
            }
        } else {
            int levels = (int) spinnerSavedValue.get(exchangeLevel).doubleValue();
            if (levels <= 0) {
                return;
            }
            exchangeInterval = 1.0 / levels;
            for (int i = 0; i < levels; i++) {
                DeltaSettingProperty property = new DeltaSettingProperty();
                property.setIndex(i);
                property.setLower(i * exchangeInterval);
                property.setUpper((i + 1) * exchangeInterval);
                exchangeList.add(property);
                exchangeMap.put(property.getIndex(), property);
            }
        }
    }

    /**
     * Installs the five Apply handlers. Each snapshots its rows into item DTOs, serializes them to
     * JSON, records the visible column ids, saves in a background task, and only after the server
     * reports success forwards the row map to the parent controller.
     */
    private void initButton() {
        quoteApply.setOnMouseClicked(e -> {
            // Clearing the label first keeps a stale success or fail text from showing while this
            // save is pending.
            quoteMessage.setText(null);
            // 序列化
            List<DeltaSettingItem> items = new ArrayList<>();
            // Every row and every field is saved, including those in hidden columns; visibility
            // only limits which fields the parent applies.
            for (DeltaSettingProperty property : quoteList) {
                DeltaSettingQuoteItem item = new DeltaSettingQuoteItem();
                item.setLower(property.getLower());
                item.setUpper(property.getUpper());
                item.setQBid(property.isqBid());
                item.setQAsk(property.isqAsk());
                item.setQBidQty(property.getqBidQty());
                item.setQAskQty(property.getqAskQty());
                item.setQSprTick(property.getqSprTick());
                item.setQFdQty(property.getqFdQty());
                item.setQTick(property.getqTick());
                item.setQProtect(property.isqProtect());
                item.setQOpBid(property.isqOpBid());
                item.setQOpAsk(property.isqOpAsk());
                item.setQOpTick(property.getqOpTick());

                item.setPegEnable(property.isPegEnable());
                item.setPegRatio(property.getPegRatio());
                item.setPegOffsetTk(property.getPegOffsetTk());
                item.setPegRangeTk(property.getPegRangeTk());
                items.add(item);
            }
            DeltaSettingDto deltaSettingsDto = new DeltaSettingDto();
            deltaSettingsDto.setUserId(userDataManager.getUserId());
            deltaSettingsDto.setType(DeltaSettingType.QUOTE);
            deltaSettingsDto.setExchange(exchange);
            deltaSettingsDto.setUnderlying(underlying);
            deltaSettingsDto.setContract(contract);
            deltaSettingsDto.setExpiration(expiration);
            try {
                // This JSON is what quoteInit later reads back as a list of DeltaSettingQuoteItem.
                String content = mapper.writeValueAsString(items);
                deltaSettingsDto.setContent(content);
            } catch (JsonProcessingException ex) {
                ex.printStackTrace();
            }
            // quoteTV显示的列
            deltaSettingsDto.setColumns(Joiner.on(",").join(quoteTV.getVisibleLeafColumns()
                    .stream().map(k -> k.getId()).collect(Collectors.toList())));
            // The column list stored above is what rebuildQuote restores on load; succeeded reads
            // the visible columns again, so columns toggled while the save is pending change what
            // is applied but not what was saved.
            Task<Boolean> task = new FRTask<Boolean>() {
                @Override
                protected void failed() {
                    super.failed();
                    quoteMessage.setText(resourceBundle.getString("fail"));
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    // getValue is the success flag returned by call; false shows the fail text and
                    // applies nothing.
                    if (getValue()) {
                        List<TableColumn<DeltaSettingProperty, ?>> columns = quoteTV.getVisibleLeafColumns();
                        // 显示的列对应要应用的参数
                        Set<StrategyOptionField> fields = new HashSet<>();
                        // Each visible column is matched by reference to its StrategyOptionField,
                        // and visible columns without a mapping, such as the bounds, add nothing;
                        // e.g. with only qBid and qSprTick visible the set is BID_ENABLE and
                        // SPREAD.
                        for (TableColumn<DeltaSettingProperty, ?> col : columns) {
                            if (qBid == col) {
                                fields.add(StrategyOptionField.BID_ENABLE);
                            } else if (qAsk == col) {
                                fields.add(StrategyOptionField.ASK_ENABLE);
                            } else if (qBidQty == col) {
                                fields.add(StrategyOptionField.BID_QTY);
                            } else if (qAskQty == col) {
                                fields.add(StrategyOptionField.ASK_QTY);
                            } else if (qSprTick == col) {
                                fields.add(StrategyOptionField.SPREAD);
                            } else if (qFdQty == col) {
                                fields.add(StrategyOptionField.FD_QTY);
                            } else if (qTick == col) {
                                fields.add(StrategyOptionField.TICK);
                            } else if (qProtect == col) {
                                fields.add(StrategyOptionField.HUNG_PROTECT);
                            } else if (qOpBid == col) {
                                fields.add(StrategyOptionField.Q_OP_BID_ENABLE);
                            } else if (qOpAsk == col) {
                                fields.add(StrategyOptionField.Q_OP_ASK_ENABLE);
                            } else if (qOpTick == col) {
                                fields.add(StrategyOptionField.Q_OP_TICK);
                            } else if (pegEnable == col) {
                                fields.add(StrategyOptionField.PEG);
                            } else if (pegOffsetTk == col) {
                                fields.add(StrategyOptionField.PEG_OFFSET_TK);
                            } else if (pegRangeTk == col) {
                                fields.add(StrategyOptionField.PEG_RANGE_TK);
                            } else if (pegRatio == col) {
                                fields.add(StrategyOptionField.PEG_RATIO);
                            }
                        }
                        // The controller's own map and width are passed, so the parent receives
                        // the row objects as they are at this moment.
                        parentController.onDeltaSettingsApply(quoteMap,
                                quoteInterval, DeltaSettingType.QUOTE, fields);
                        quoteMessage.setText(resourceBundle.getString("success"));
                    } else {
                        quoteMessage.setText(resourceBundle.getString("fail"));
                    }
                }

                @Override
                protected Boolean call() {
                    // Any exception thrown here marks the task failed, which shows the fail text
                    // instead of applying.
                    RestResponse restResponse = restManagement.getTransactionRestClient().saveDeltaSettings(deltaSettingsDto);
                    return restResponse.isSuccess();
                }
            };
            processEngine.runAsyncOnBackground(task);
        });
        // EE Apply follows the same save-then-apply sequence with ELECTRONIC_EYE; it maps its
        // columns to the same BID_ENABLE, ASK_ENABLE, BID_QTY, ASK_QTY, SPREAD and FD_QTY fields
        // as the quote tab, differing in the DeltaSettingType passed.
        eeApply.setOnMouseClicked(e -> {
            eeMessage.setText(null);
            List<DeltaSettingItem> items = new ArrayList<>();
            for (DeltaSettingProperty property : eeList) {
                DeltaSettingElectronicEyeItem item = new DeltaSettingElectronicEyeItem();
                item.setLower(property.getLower());
                item.setUpper(property.getUpper());
                item.setEBid(property.iseBid());
                item.setEAsk(property.iseAsk());
                item.setEBidQty(property.geteBidQty());
                item.setEAskQty(property.geteAskQty());
                item.setESprTick(property.geteSprTick());
                item.setEFdQty(property.geteFdQty());
                items.add(item);
            }
            DeltaSettingDto deltaSettingsDto = new DeltaSettingDto();
            deltaSettingsDto.setUserId(userDataManager.getUserId());
            deltaSettingsDto.setType(DeltaSettingType.ELECTRONIC_EYE);
            deltaSettingsDto.setExchange(exchange);
            deltaSettingsDto.setUnderlying(underlying);
            deltaSettingsDto.setContract(contract);
            deltaSettingsDto.setExpiration(expiration);
            try {
                String content = mapper.writeValueAsString(items);
                deltaSettingsDto.setContent(content);
            } catch (JsonProcessingException ex) {
                ex.printStackTrace();
            }
            // The saved EE column list is restored by rebuildEE on the next load.
            deltaSettingsDto.setColumns(Joiner.on(",").join(eeTV.getVisibleLeafColumns()
                    .stream().map(k -> k.getId()).collect(Collectors.toList())));
            Task<Boolean> task = new FRTask<Boolean>() {
                @Override
                protected void failed() {
                    super.failed();
                    eeMessage.setText(resourceBundle.getString("fail"));
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    if (getValue()) {
                        // The EE visible columns are re-read after the save succeeds, just as in
                        // the quote handler.
                        List<TableColumn<DeltaSettingProperty, ?>> columns = eeTV.getVisibleLeafColumns();
                        Set<StrategyOptionField> fields = new HashSet<>();
                        for (TableColumn<DeltaSettingProperty, ?> col : columns) {
                            if (eBid == col) {
                                fields.add(StrategyOptionField.BID_ENABLE);
                            } else if (eAsk == col) {
                                fields.add(StrategyOptionField.ASK_ENABLE);
                            } else if (eBidQty == col) {
                                fields.add(StrategyOptionField.BID_QTY);
                            } else if (eAskQty == col) {
                                fields.add(StrategyOptionField.ASK_QTY);
                            } else if (eSprTick == col) {
                                fields.add(StrategyOptionField.SPREAD);
                            } else if (eFdQty == col) {
                                fields.add(StrategyOptionField.FD_QTY);
                            }
                        }
                        // Hands the EE map and width to the parent only after a successful save.
                        parentController.onDeltaSettingsApply(eeMap, eeInterval, DeltaSettingType.ELECTRONIC_EYE, fields);
                        eeMessage.setText(resourceBundle.getString("success"));
                    } else {
                        eeMessage.setText(resourceBundle.getString("fail"));
                    }
                }

                @Override
                protected Boolean call() {
                    RestResponse restResponse = restManagement.getTransactionRestClient().saveDeltaSettings(deltaSettingsDto);
                    return restResponse.isSuccess();
                }
            };
            processEngine.runAsyncOnBackground(task);
        });
        // Trade Apply saves rfq, trdClose and trdCntLimit per row as TRADE settings.
        tradeApply.setOnMouseClicked(e -> {
            tradeMessage.setText(null);
            List<DeltaSettingItem> items = new ArrayList<>();
            for (DeltaSettingProperty property : tradeList) {
                DeltaSettingTradeItem item = new DeltaSettingTradeItem();
                item.setLower(property.getLower());
                item.setUpper(property.getUpper());
                item.setRfq(property.isRfq());
                item.setTrdClose(property.isTrdClose());
                item.setTrdCntLimit(property.getTrdCntLimit());
                items.add(item);
            }
            DeltaSettingDto deltaSettingsDto = new DeltaSettingDto();
            deltaSettingsDto.setUserId(userDataManager.getUserId());
            deltaSettingsDto.setType(DeltaSettingType.TRADE);
            deltaSettingsDto.setExchange(exchange);
            deltaSettingsDto.setUnderlying(underlying);
            deltaSettingsDto.setContract(contract);
            deltaSettingsDto.setExpiration(expiration);
            try {
                String content = mapper.writeValueAsString(items);
                deltaSettingsDto.setContent(content);
            } catch (JsonProcessingException ex) {
                ex.printStackTrace();
            }
            // tradeTV显示的列
            deltaSettingsDto.setColumns(Joiner.on(",").join(tradeTV.getVisibleLeafColumns()
                    .stream().map(k -> k.getId()).collect(Collectors.toList())));
            Task<Boolean> task = new FRTask<Boolean>() {
                @Override
                protected void failed() {
                    super.failed();
                    tradeMessage.setText(resourceBundle.getString("fail"));
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    // A false success flag from the server shows the fail text and skips the
                    // parent call.
                    if (getValue()) {
                        List<TableColumn<DeltaSettingProperty, ?>> columns = tradeTV.getVisibleLeafColumns();
                        // 显示的列对应要应用的参数
                        Set<StrategyOptionField> fields = new HashSet<>();
                        // Only visible trade columns contribute fields; with trdClose hidden,
                        // CLOSE_POSITION is left out of the applied set.
                        for (TableColumn<DeltaSettingProperty, ?> col : columns) {
                            if (rfq == col) {
                                fields.add(StrategyOptionField.RFQ_ENABLE);
                            } else if (trdClose == col) {
                                fields.add(StrategyOptionField.CLOSE_POSITION);
                            } else if (trdCntLimit == col) {
                                fields.add(StrategyOptionField.TRADED_CNT);
                            }
                        }
                        parentController.onDeltaSettingsApply(tradeMap, tradeInterval, DeltaSettingType.TRADE, fields);
                        tradeMessage.setText(resourceBundle.getString("success"));
                    } else {
                        tradeMessage.setText(resourceBundle.getString("fail"));
                    }
                }

                @Override
                protected Boolean call() {
                    RestResponse restResponse = restManagement.getTransactionRestClient().saveDeltaSettings(deltaSettingsDto);
                    return restResponse.isSuccess();
                }
            };
            processEngine.runAsyncOnBackground(task);
        });
        // Responder Apply saves only the rsp flag per row as RESPONDER settings.
        responderApply.setOnMouseClicked(e -> {
            responderMessage.setText(null);
            List<DeltaSettingItem> items = new ArrayList<>();
            for (DeltaSettingProperty property : responderList) {
                DeltaSettingResponderItem item = new DeltaSettingResponderItem();
                item.setLower(property.getLower());
                item.setUpper(property.getUpper());
                item.setRsp(property.isRsp());
                items.add(item);
            }
            DeltaSettingDto deltaSettingsDto = new DeltaSettingDto();
            deltaSettingsDto.setUserId(userDataManager.getUserId());
            deltaSettingsDto.setType(DeltaSettingType.RESPONDER);
            deltaSettingsDto.setExchange(exchange);
            deltaSettingsDto.setUnderlying(underlying);
            deltaSettingsDto.setContract(contract);
            deltaSettingsDto.setExpiration(expiration);
            try {
                String content = mapper.writeValueAsString(items);
                deltaSettingsDto.setContent(content);
            } catch (JsonProcessingException ex) {
                ex.printStackTrace();
            }
            deltaSettingsDto.setColumns(Joiner.on(",").join(responderTV.getVisibleLeafColumns()
                    .stream().map(k -> k.getId()).collect(Collectors.toList())));
            Task<Boolean> task = new FRTask<Boolean>() {
                @Override
                protected void failed() {
                    super.failed();
                    responderMessage.setText(resourceBundle.getString("fail"));
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    if (getValue()) {
                        List<TableColumn<DeltaSettingProperty, ?>> columns = responderTV.getVisibleLeafColumns();
                        Set<StrategyOptionField> fields = new HashSet<>();
                        // The set is either empty or holds RSP_RFQ_ENABLE alone, depending on
                        // whether rsp is visible.
                        for (TableColumn<DeltaSettingProperty, ?> col : columns) {
                            if (rsp == col) {
                                fields.add(StrategyOptionField.RSP_RFQ_ENABLE);
                            }
                        }
                        parentController.onDeltaSettingsApply(responderMap, responderInterval, DeltaSettingType.RESPONDER, fields);
                        responderMessage.setText(resourceBundle.getString("success"));
                    } else {
                        responderMessage.setText(resourceBundle.getString("fail"));
                    }
                }

                @Override
                protected Boolean call() {
                    RestResponse restResponse = restManagement.getTransactionRestClient().saveDeltaSettings(deltaSettingsDto);
                    return restResponse.isSuccess();
                }
            };
            processEngine.runAsyncOnBackground(task);
        });
        // Exchange Apply saves exQt and exSprTk per row as EXCHANGE settings.
        exchangeApply.setOnMouseClicked(e -> {
            exchangeMessage.setText(null);
            List<DeltaSettingItem> items = new ArrayList<>();
            for (DeltaSettingProperty property : exchangeList) {
                DeltaSettingExchangeItem item = new DeltaSettingExchangeItem();
                item.setLower(property.getLower());
                item.setUpper(property.getUpper());
                item.setExQt(property.isExQt());
                item.setExSprTk(property.getExSprTk());
                items.add(item);
            }
            DeltaSettingDto deltaSettingsDto = new DeltaSettingDto();
            deltaSettingsDto.setUserId(userDataManager.getUserId());
            deltaSettingsDto.setType(DeltaSettingType.EXCHANGE);
            deltaSettingsDto.setExchange(exchange);
            deltaSettingsDto.setUnderlying(underlying);
            deltaSettingsDto.setContract(contract);
            deltaSettingsDto.setExpiration(expiration);
            try {
                String content = mapper.writeValueAsString(items);
                deltaSettingsDto.setContent(content);
            } catch (JsonProcessingException ex) {
                ex.printStackTrace();
            }
            deltaSettingsDto.setColumns(Joiner.on(",").join(exchangeTV.getVisibleLeafColumns()
                    .stream().map(k -> k.getId()).collect(Collectors.toList())));
            Task<Boolean> task = new FRTask<Boolean>() {
                @Override
                protected void failed() {
                    super.failed();
                    exchangeMessage.setText(resourceBundle.getString("fail"));
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    if (getValue()) {
                        List<TableColumn<DeltaSettingProperty, ?>> columns = exchangeTV.getVisibleLeafColumns();
                        Set<StrategyOptionField> fields = new HashSet<>();
                        // exQt maps to EX_QT and exchangeSprTk to EX_SPR_TICK; other visible
                        // columns add nothing.
                        for (TableColumn<DeltaSettingProperty, ?> col : columns) {
                            if (exQt == col) {
                                fields.add(StrategyOptionField.EX_QT);
                            } else if (exchangeSprTk == col) {
                                fields.add(StrategyOptionField.EX_SPR_TICK);
                            }
                        }
                        parentController.onDeltaSettingsApply(exchangeMap, exchangeInterval, DeltaSettingType.EXCHANGE, fields);
                        exchangeMessage.setText(resourceBundle.getString("success"));
                    } else {
                        exchangeMessage.setText(resourceBundle.getString("fail"));
                    }
                }

                @Override
                protected Boolean call() {
                    RestResponse restResponse = restManagement.getTransactionRestClient().saveDeltaSettings(deltaSettingsDto);
                    return restResponse.isSuccess();
                }
            };
            processEngine.runAsyncOnBackground(task);
        });
    }

    /**
     * Binds each table to its row list and each column to a DeltaSettingProperty property by name;
     * PropertyValueFactory uses the matching xxxProperty() method when present, which is what lets
     * the checkbox cells write back into rows.
     */
    private void initTableView() {
        quoteTV.setItems(quoteList);
        // Enables the built-in column menu; columns shown or hidden there become the column list
        // saved on Apply.
        quoteTV.setTableMenuButtonVisible(true);

        eeTV.setItems(eeList);
        eeTV.setTableMenuButtonVisible(true);

        tradeTV.setItems(tradeList);
        tradeTV.setTableMenuButtonVisible(true);

        responderTV.setItems(responderList);
        responderTV.setTableMenuButtonVisible(true);

        exchangeTV.setItems(exchangeList);
        exchangeTV.setTableMenuButtonVisible(true);

        //   报价
        quoteLower.setCellValueFactory(new PropertyValueFactory<>("lower"));
        quoteLower.setCellFactory(limitCallback);
        // Only the bound columns get false user data; the value columns leave it unset.
        quoteLower.setUserData(false);
        quoteUpper.setCellValueFactory(new PropertyValueFactory<>("upper"));
        quoteUpper.setCellFactory(limitCallback);
        quoteUpper.setUserData(false);

        // Boolean quote flags use actionCallback so they are editable checkboxes, while quantities
        // and ticks use intCallback as read-only text.
        qBid.setCellValueFactory(new PropertyValueFactory<>("qBid"));
        qBid.setCellFactory(actionCallback);
        qAsk.setCellValueFactory(new PropertyValueFactory<>("qAsk"));
        qAsk.setCellFactory(actionCallback);
        qBidQty.setCellValueFactory(new PropertyValueFactory<>("qBidQty"));
        qBidQty.setCellFactory(intCallback);
        qAskQty.setCellValueFactory(new PropertyValueFactory<>("qAskQty"));
        qAskQty.setCellFactory(intCallback);

        qSprTick.setCellValueFactory(new PropertyValueFactory<>("qSprTick"));
        qSprTick.setCellFactory(spreadCallback);
        qFdQty.setCellValueFactory(new PropertyValueFactory<>("qFdQty"));
        qFdQty.setCellFactory(intCallback);
        qTick.setCellValueFactory(new PropertyValueFactory<>("qTick"));
        qTick.setCellFactory(intCallback);

        qProtect.setCellValueFactory(new PropertyValueFactory<>("qProtect"));
        qProtect.setCellFactory(actionCallback);
        qOpBid.setCellValueFactory(new PropertyValueFactory<>("qOpBid"));
        qOpBid.setCellFactory(actionCallback);
        qOpAsk.setCellValueFactory(new PropertyValueFactory<>("qOpAsk"));
        qOpAsk.setCellFactory(actionCallback);
        qOpTick.setCellValueFactory(new PropertyValueFactory<>("qOpTick"));
        qOpTick.setCellFactory(intCallback);


        //  合成
        pegEnable.setCellValueFactory(new PropertyValueFactory<>("pegEnable"));
        // Peg columns bind to the peg properties copied by rebuildQuote and saved by the quote
        // Apply handler.
        pegRatio.setCellValueFactory(new PropertyValueFactory<>("pegRatio"));
        pegRangeTk.setCellValueFactory(new PropertyValueFactory<>("pegRangeTk"));
        pegOffsetTk.setCellValueFactory(new PropertyValueFactory<>("pegOffsetTk"));
        pegEnable.setCellFactory(actionCallback);
        pegRatio.setCellFactory(spreadCallback);
        pegRangeTk.setCellFactory(intCallback);
        pegOffsetTk.setCellFactory(intCallback);

        //   EE
        eeLower.setCellValueFactory(new PropertyValueFactory<>("lower"));
        // EE bounds share the four-digit bound formatting of every other table.
        eeLower.setCellFactory(limitCallback);
        eeLower.setUserData(false);
        eeUpper.setCellValueFactory(new PropertyValueFactory<>("upper"));
        eeUpper.setCellFactory(limitCallback);
        eeUpper.setUserData(false);

        eBid.setCellValueFactory(new PropertyValueFactory<>("eBid"));
        eBid.setCellFactory(actionCallback);
        eAsk.setCellValueFactory(new PropertyValueFactory<>("eAsk"));
        eAsk.setCellFactory(actionCallback);
        eBidQty.setCellValueFactory(new PropertyValueFactory<>("eBidQty"));
        eBidQty.setCellFactory(intCallback);
        eAskQty.setCellValueFactory(new PropertyValueFactory<>("eAskQty"));
        eAskQty.setCellFactory(intCallback);
        eSprTick.setCellValueFactory(new PropertyValueFactory<>("eSprTick"));
        eSprTick.setCellFactory(spreadCallback);
        eFdQty.setCellValueFactory(new PropertyValueFactory<>("eFdQty"));
        eFdQty.setCellFactory(intCallback);

        //  交易
        tradeLower.setCellValueFactory(new PropertyValueFactory<>("lower"));
        tradeLower.setCellFactory(limitCallback);
        tradeLower.setUserData(false);
        tradeUpper.setCellValueFactory(new PropertyValueFactory<>("upper"));
        tradeUpper.setCellFactory(limitCallback);
        tradeUpper.setUserData(false);

        // Trade flags render as checkboxes and the count as integer text.
        rfq.setCellValueFactory(new PropertyValueFactory<>("rfq"));
        rfq.setCellFactory(actionCallback);
        trdClose.setCellValueFactory(new PropertyValueFactory<>("trdClose"));
        trdClose.setCellFactory(actionCallback);
        trdCntLimit.setCellValueFactory(new PropertyValueFactory<>("trdCntLimit"));
        trdCntLimit.setCellFactory(intCallback);

        //  响应者
        responderLower.setCellValueFactory(new PropertyValueFactory<>("lower"));
        responderLower.setCellFactory(limitCallback);
        responderLower.setUserData(false);
        responderUpper.setCellValueFactory(new PropertyValueFactory<>("upper"));
        responderUpper.setCellFactory(limitCallback);
        responderUpper.setUserData(false);

        // rsp is the responder table's only editable column.
        rsp.setCellValueFactory(new PropertyValueFactory<>("rsp"));
        rsp.setCellFactory(actionCallback);

        //    交易所
        exchangeLower.setCellValueFactory(new PropertyValueFactory<>("lower"));
        exchangeLower.setCellFactory(limitCallback);
        exchangeLower.setUserData(false);
        exchangeUpper.setCellValueFactory(new PropertyValueFactory<>("upper"));
        exchangeUpper.setCellFactory(limitCallback);
        exchangeUpper.setUserData(false);

        exQt.setCellValueFactory(new PropertyValueFactory<>("exQt"));
        exQt.setCellFactory(actionCallback);
        // The column field name differs from the property name it binds, exSprTk.
        exchangeSprTk.setCellValueFactory(new PropertyValueFactory<>("exSprTk"));
        exchangeSprTk.setCellFactory(intCallback);
    }

    /**
     * Sets each header value spinner from its ConfigField limit for the current exchange and
     * underlying, with a callback pushing the new value into every row of one table. Integer
     * properties take intValue, which truncates, e.g. 2.9 becomes 2; spread and ratio keep the
     * double.
     */
    private void initTableViewHeaderSpinners() {

        // 报价
        ConfigFieldLimitDto bidQtyCFL = configManager.getConfigFieldLimit(ConfigField.BID_QTY, exchange, underlying);
        // The EE quantity, fee and spread spinners use their own EE limits rather than the quote
        // ones.
        ConfigFieldLimitDto askQtyCFL = configManager.getConfigFieldLimit(ConfigField.ASK_QTY, exchange, underlying);
        ConfigFieldLimitDto fdQtyCFL = configManager.getConfigFieldLimit(ConfigField.FD_QTY, exchange, underlying);
        ConfigFieldLimitDto eeBidQtyCFL = configManager.getConfigFieldLimit(ConfigField.EE_BID_QTY, exchange, underlying);
        ConfigFieldLimitDto eeAskQtyCFL = configManager.getConfigFieldLimit(ConfigField.EE_ASK_QTY, exchange, underlying);
        ConfigFieldLimitDto exSprTickCFL = configManager.getConfigFieldLimit(ConfigField.EX_SPR_TICK, exchange, underlying);
        ConfigFieldLimitDto eeFdQtyCFL = configManager.getConfigFieldLimit(ConfigField.EE_FD_QTY, exchange, underlying);
        ConfigFieldLimitDto quoteTickCFL = configManager.getConfigFieldLimit(ConfigField.QUOTE_TICK, exchange, underlying);
        ConfigFieldLimitDto spreadCFL = configManager.getConfigFieldLimit(ConfigField.SPREAD, exchange, underlying);
        ConfigFieldLimitDto eeSpreadCFL = configManager.getConfigFieldLimit(ConfigField.EE_SPREAD, exchange, underlying);
        ConfigFieldLimitDto trdCntLimitCFL = configManager.getConfigFieldLimit(ConfigField.TRADED_CNT, exchange, underlying);
        ConfigFieldLimitDto qOpTickCFL = configManager.getConfigFieldLimit(ConfigField.Q_OP_TICK, exchange, underlying);

        ConfigFieldLimitDto pegRatioCFL = configManager.getConfigFieldLimit(ConfigField.PEG_RATIO, exchange, underlying);
        ConfigFieldLimitDto pegOffsetTkCFL = configManager.getConfigFieldLimit(ConfigField.PEG_OFFSET_TK, exchange, underlying);
        ConfigFieldLimitDto pegRangeTkCFL = configManager.getConfigFieldLimit(ConfigField.PEG_RANGE_TK, exchange, underlying);
        // Writing through the row properties updates visible cells at once, since the columns are
        // bound to those properties.
        SpinnerUtil.initSpinner(spinnerSavedValue, qBidQtyAll, bidQtyCFL.getMin(), bidQtyCFL.getMax(),
                bidQtyCFL.getInitialValue(), bidQtyCFL.getStep(), bidQtyCFL.getDigits(), (oldVal, newVal) -> {
                    // Rows created by a later rebuild start blank and pick up the header value
                    // only when the header spinner changes again.
                    for (DeltaSettingProperty property : quoteList) {
                        property.qBidQtyProperty().set(newVal.intValue());
                    }
                });

        SpinnerUtil.initSpinner(spinnerSavedValue, qAskQtyAll, askQtyCFL.getMin(), askQtyCFL.getMax(),
                askQtyCFL.getInitialValue(), askQtyCFL.getStep(), askQtyCFL.getDigits(), (oldVal, newVal) -> {
                    for (DeltaSettingProperty property : quoteList) {
                        property.qAskQtyProperty().set(newVal.intValue());
                    }
                });

        // Spread values go in as doubles, keeping fractions that the spread cells display rounded.
        SpinnerUtil.initSpinner(spinnerSavedValue, qSprTickAll, spreadCFL.getMin(), spreadCFL.getMax(),
                spreadCFL.getInitialValue(), spreadCFL.getStep(), spreadCFL.getDigits(), (oldVal, newVal) -> {
                    for (DeltaSettingProperty property : quoteList) {
                        property.qSprTickProperty().set(newVal.doubleValue());
                    }
                });
        SpinnerUtil.initSpinner(spinnerSavedValue, qFdQtyAll, fdQtyCFL.getMin(), fdQtyCFL.getMax(),
                fdQtyCFL.getInitialValue(), fdQtyCFL.getStep(), fdQtyCFL.getDigits(), (oldVal, newVal) -> {
                    for (DeltaSettingProperty property : quoteList) {
                        property.qFdQtyProperty().set(newVal.intValue());
                    }
                });
        // The tick header writes qTick as an int, so a fractional spinner value is truncated.
        SpinnerUtil.initSpinner(spinnerSavedValue, qTickAll, quoteTickCFL.getMin(), quoteTickCFL.getMax(),
                quoteTickCFL.getInitialValue(), quoteTickCFL.getStep(), quoteTickCFL.getDigits(), (oldVal, newVal) -> {
                    for (DeltaSettingProperty property : quoteList) {
                        property.qTickProperty().set(newVal.intValue());
                    }
                });
        //   EE
        SpinnerUtil.initSpinner(spinnerSavedValue, eBidQtyAll, eeBidQtyCFL.getMin(), eeBidQtyCFL.getMax(),
                eeBidQtyCFL.getInitialValue(), eeBidQtyCFL.getStep(), eeBidQtyCFL.getDigits(), (oldVal, newVal) -> {
                    // EE header callbacks iterate eeList, so they only reach EE rows already
                    // built.
                    for (DeltaSettingProperty property : eeList) {
                        property.eBidQtyProperty().set(newVal.intValue());
                    }
                });

        SpinnerUtil.initSpinner(spinnerSavedValue, eAskQtyAll, eeAskQtyCFL.getMin(), eeAskQtyCFL.getMax(),
                eeAskQtyCFL.getInitialValue(), eeAskQtyCFL.getStep(), eeAskQtyCFL.getDigits(), (oldVal, newVal) -> {
                    for (DeltaSettingProperty property : eeList) {
                        property.eAskQtyProperty().set(newVal.intValue());
                    }
                });

        SpinnerUtil.initSpinner(spinnerSavedValue, eSprTickAll, eeSpreadCFL.getMin(), eeSpreadCFL.getMax(),
                eeSpreadCFL.getInitialValue(), eeSpreadCFL.getStep(), eeSpreadCFL.getDigits(), (oldVal, newVal) -> {
                    for (DeltaSettingProperty property : eeList) {
                        property.eSprTickProperty().set(newVal.doubleValue());
                    }
                });
        SpinnerUtil.initSpinner(spinnerSavedValue, eFdQtyAll, eeFdQtyCFL.getMin(), eeFdQtyCFL.getMax(),
                eeFdQtyCFL.getInitialValue(), eeFdQtyCFL.getStep(), eeFdQtyCFL.getDigits(), (oldVal, newVal) -> {
                    for (DeltaSettingProperty property : eeList) {
                        property.eFdQtyProperty().set(newVal.intValue());
                    }
                });
        //   交易
        SpinnerUtil.initSpinner(spinnerSavedValue, trdCntLimitAll, trdCntLimitCFL.getMin(), trdCntLimitCFL.getMax(),
                trdCntLimitCFL.getInitialValue(), trdCntLimitCFL.getStep(), trdCntLimitCFL.getDigits(), (oldVal, newVal) -> {
                    // Truncated to an int before it reaches each trade row.
                    for (DeltaSettingProperty property : tradeList) {
                        property.trdCntLimitProperty().set(newVal.intValue());
                    }
                });
        SpinnerUtil.initSpinner(spinnerSavedValue, exchangeSprTkAll, exSprTickCFL.getMin(), exSprTickCFL.getMax(),
                exSprTickCFL.getInitialValue(), exSprTickCFL.getStep(), exSprTickCFL.getDigits(), (oldVal, newVal) -> {
                    // Although declared among the EE header spinners, this one writes to exchange
                    // rows.
                    for (DeltaSettingProperty property : exchangeList) {
                        property.exSprTkProperty().set(newVal.intValue());
                    }
                });
        // Quote的Tab中，外挂
        SpinnerUtil.initSpinner(spinnerSavedValue, qOpTickAll, qOpTickCFL.getMin(), qOpTickCFL.getMax(),
                qOpTickCFL.getInitialValue(), qOpTickCFL.getStep(), qOpTickCFL.getDigits(), (oldVal, newVal) -> {
                    // Writes to quote rows even when the qOp columns were removed for a
                    // non-market-maker parent.
                    for (DeltaSettingProperty property : quoteList) {
                        property.qOpTickProperty().set(newVal.intValue());
                    }
                });

        // 合成
        // ratio
        SpinnerUtil.initSpinner(spinnerSavedValue, pegRatioAll, pegRatioCFL.getMin(), pegRatioCFL.getMax(),
                pegRatioCFL.getInitialValue(), pegRatioCFL.getStep(), pegRatioCFL.getDigits(), (oldVal, newVal) -> {
                    // The ratio is kept as a double and shown through spreadCallback.
                    for (DeltaSettingProperty property : quoteList) {
                        property.pegRatioProperty().set(newVal.doubleValue());
                    }
                });

        // offset
        SpinnerUtil.initSpinner(spinnerSavedValue, pegOffsetTkAll, pegOffsetTkCFL.getMin(), pegOffsetTkCFL.getMax(),
                pegOffsetTkCFL.getInitialValue(), pegOffsetTkCFL.getStep(), pegOffsetTkCFL.getDigits(), (oldVal, newVal) -> {
                    // Offset and range ticks are truncated to ints like the other tick values.
                    for (DeltaSettingProperty property : quoteList) {
                        property.pegOffsetTkProperty().set(newVal.intValue());
                    }
                });

        // range
        SpinnerUtil.initSpinner(spinnerSavedValue, pegRangeTkAll, pegRangeTkCFL.getMin(), pegRangeTkCFL.getMax(),
                pegRangeTkCFL.getInitialValue(), pegRangeTkCFL.getStep(), pegRangeTkCFL.getDigits(), (oldVal, newVal) -> {
                    for (DeltaSettingProperty property : quoteList) {
                        property.pegRangeTkProperty().set(newVal.intValue());
                    }
                });
    }

    /**
     * Wires header checkboxes on mouse click; each reads its own state after the click and copies
     * it into one boolean of every row in one table, which the row checkboxes pick up through
     * updateItem.
     */
    private void initTableViewHeaderCheckBox() {
        // 报价
        qBidAll.setOnMouseClicked(e -> {
            // The state is read inside the handler, after the click has toggled the box.
            boolean selected = qBidAll.isSelected();
            for (DeltaSettingProperty property : quoteList) {
                property.qBidProperty().set(selected);
            }
        });
        qAskAll.setOnMouseClicked(e -> {
            boolean selected = qAskAll.isSelected();
            for (DeltaSettingProperty property : quoteList) {
                property.qAskProperty().set(selected);
            }
        });
        qProtectAll.setOnMouseClicked(e -> {
            // E.g. unticking the header with row A (pegEnable on) and row B (off) leaves A
            // protected and clears B.
            boolean selected = qProtectAll.isSelected();
            for (DeltaSettingProperty property : quoteList) {
                // pegEnable 开启的行始终保持 protect
                if (property.pegEnableProperty().get()) {
                    property.qProtectProperty().set(true);
                }
                // 其他行跟随表头
                else {
                    property.qProtectProperty().set(selected);
                }
            }
        });
        // Quote的Tab中，外挂,line上的Bid，Ask
        qOpBidAll.setOnMouseClicked(e -> {
            boolean selected = qOpBidAll.isSelected();
            for (DeltaSettingProperty property : quoteList) {
                property.qOpBidProperty().set(selected);
            }
        });
        qOpAskAll.setOnMouseClicked(e -> {
            boolean selected = qOpAskAll.isSelected();
            for (DeltaSettingProperty property : quoteList) {
                property.qOpAskProperty().set(selected);
            }
        });

        // 合成
        pegEnableAll.setOnMouseClicked(e -> {
            // Unticking only clears pegEnable in each row and leaves qProtect as it was.
            boolean selected = pegEnableAll.isSelected();
            for (DeltaSettingProperty property : quoteList) {
                property.pegEnableProperty().set(selected);
                // 如果这个合成所在level能开，那么这个level的兜底就必须开
                if (selected) {
                    property.qProtectProperty().set(selected);
                }
            }
        });

        // EE
        eBidAll.setOnMouseClicked(e -> {
            // EE header checkboxes follow the same copy-to-every-row pattern over eeList.
            boolean selected = eBidAll.isSelected();
            for (DeltaSettingProperty property : eeList) {
                property.eBidProperty().set(selected);
            }
        });
        eAskAll.setOnMouseClicked(e -> {
            boolean selected = eAskAll.isSelected();
            for (DeltaSettingProperty property : eeList) {
                property.eAskProperty().set(selected);
            }
        });

        // 交易
        rfqAll.setOnMouseClicked(e -> {
            // Trade header checkboxes copy their state into every trade row.
            boolean selected = rfqAll.isSelected();
            for (DeltaSettingProperty property : tradeList) {
                property.rfqProperty().set(selected);
            }
        });
        trdCloseAll.setOnMouseClicked(e -> {
            boolean selected = trdCloseAll.isSelected();
            for (DeltaSettingProperty property : tradeList) {
                property.trdCloseProperty().set(selected);
            }
        });

        // 响应者
        rspAll.setOnMouseClicked(e -> {
            // Copies the responder header state into rsp of every responder row.
            boolean selected = rspAll.isSelected();
            for (DeltaSettingProperty property : responderList) {
                property.rspProperty().set(selected);
            }
        });

        // 交易所
        exQtAll.setOnMouseClicked(e -> {
            // Copies the exchange header state into exQt of every exchange row.
            boolean selected = exQtAll.isSelected();
            for (DeltaSettingProperty property : exchangeList) {
                property.exQtProperty().set(selected);
            }
        });
    }


    /**
     * Shared guard for all cell factories: a cell not attached to a row, or whose row holds no
     * item, is blanked and reported as true so updateItem stops. Static, as it uses only the
     * passed cell.
     */
    static boolean nullCheck(TableCell tableCell) {
        if (tableCell.getTableRow() == null) {
            tableCell.setText(null);
            tableCell.setGraphic(null);
            return true;
        }
        // The cast holds for every table here, since all of them are typed on
        // DeltaSettingProperty.
        DeltaSettingProperty ts =
                (DeltaSettingProperty) tableCell.getTableRow().getItem();
        if (ts == null) {
            tableCell.setText(null);
            tableCell.setGraphic(null);
            return true;
        }
        return false;
    }
}
