/*
 * Base controller for the tgraph dialog: it holds the selectors, strategy spinners and buttons
 * bound from FXML, the Swing JTable with its TStructureJtableModel, the column visibility and
 * order maps, and the injected managers, while subclasses build the table and handle columns.
 * start runs initData. open restores a saved TgraphWindowParam into the selectors, wires the
 * position, traded and market data child dialogs to the parent dialog with their saved column
 * sorts, and then calls initTabBackground. getParamEntity saves column order and gathers the child
 * dialogs' sort lists into the param it returns, and closeWindow stops running strategies, saves
 * column order and resets controls, bindings and subscriptions.
 */
package com.dalvadex.client.controller.tgraph;

import com.google.common.util.concurrent.AtomicDouble;
import com.dalvadex.client.controller.MarketDataTVController;
import com.dalvadex.client.controller.PositionTVController;
import com.dalvadex.client.controller.TransactionDetailTVController;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.engine.view.ControllerDispatcher;
import com.dalvadex.client.engine.view.MarketDataHelper;
import com.dalvadex.client.engine.view.StrategyHelper;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.GreeksManager;
import com.dalvadex.client.manager.MarketDataManager;
import com.dalvadex.client.manager.PositionManager;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.manager.StrategyManager;
import com.dalvadex.client.manager.TimeSettingManager;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.client.model.window.TgraphWindowParam;
import com.dalvadex.client.model.window.WindowParam;
import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.StackPane;

import javax.annotation.Resource;
import javax.swing.JTable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public abstract class TgraphControl extends BaseDialogController {
    protected static final String BG_RED = "red";
    protected static final String BG_CNT_NOT_ZERO = "lightgray";
    protected static final String FONT_WHITE = "white";
    //@formatter:off
    protected static final Logger logger = LoggerFactory.getLogger(TgraphControl.class);
    //@formatter:on

    @Resource
    protected ControllerDispatcher controllerDispatcher;
    @Resource
    protected MarketDataHelper marketDataHelper;
    @Resource
    protected GreeksManager greeksManager;
    @Resource
    protected StrategyHelper strategyHelper;
    @Resource
    protected ConfigManager baseManager;
    @Resource
    protected PricingManager pricingManager;
    @Resource
    protected StrategyManager strategyManager;
    @Resource
    protected PositionManager positionManager;
    @Resource
    protected TimeSettingManager timeSettingManager;

    @Resource
    protected MarketDataManager marketDataManager;

    //@formatter:off
    @FXML
    public ComboBox<String> exchangeCB;
    @FXML
    public ComboBox<ProductDataDto> underlyingCB;
    @FXML
    public ComboBox<String> contractCB;
    @FXML
    public ComboBox<Integer> expirationCB;

    @FXML
    public ComboBox<String> pmPCExchangeCB;
    @FXML
    public ComboBox<ProductDataDto> pmPCUnderlyingCB;
    @FXML
    public ComboBox<String> pmPCContractCB;
    @FXML
    public Spinner<Double> pmWeight;

    @FXML
    public Spinner<Double> pmSpread;
    @FXML
    public Spinner<Double> pmInterestRateTF;
    @FXML
    public Spinner<Double> pmOffset;
    @FXML
    public Spinner<Double> pmTick;
    @FXML
    public Button quoteOnOff;
    @FXML
    public Button eeOnOff;
    @FXML
    public Button rfqOnOff;
    @FXML
    public Spinner<Double> gear;
    @FXML
    public Spinner<Double> hungDepth;
    @FXML
    public Spinner<Double> tradedCntTotal;
    @FXML
    public Spinner<Double> rfqQuantity;
    @FXML
    public Spinner<Double> rfqIntervalSec;
    @FXML
    public Spinner<Double> rfqRandomSec;
    @FXML
    public CheckBox rfqAuto;
    @FXML
    public ComboBox<PortfolioProperty> portfolio;

    @FXML
    public AnchorPane tgraphTable;
    /**
     * Stays null until a subclass builds the table; reorderColumn and saveColumnOrder return early
     * while it is null.
     */
    protected JTable tgraphTV;
    protected TStructureJtableModel tStructureJtableModel;

    @FXML
    public Button tradedCntRefresh;
    @FXML
    public AnchorPane mPos;

    public Button deltaSettings;
    public Button timeSettings;
    FXMLDialog deltaSettingsDialog;
    FXMLDialog timeSettingsDialog;

    public StackPane onOffStackPane;
    public ColumnConstraints onOffColumnConstraints;

    @FXML
    public Label tradedCntTotalLabel;
    //@formatter:on

    IntegerProperty tradedBidCntTotal = new SimpleIntegerProperty();
    IntegerProperty tradedAskCntTotal = new SimpleIntegerProperty();

    List<BooleanProperty> runningGroup = new ArrayList<>();
    BooleanProperty strategyRunning = new SimpleBooleanProperty();
    BooleanProperty eeStrategyRunning = new SimpleBooleanProperty();
    BooleanProperty rfqStrategyRunning = new SimpleBooleanProperty();

    final Map<Spinner, ConfigField> fieldBinding = new HashMap<>();

    final List<TStructureColumn> columnVisibleList = new ArrayList<>();
    /**
     * A LinkedHashMap keeps insertion order, which follows columnGroupConfig's iteration order
     * when initColumnVisibleConfig fills it.
     */
    Map<TStructureColumn, Boolean> columnVisibleConfig = new LinkedHashMap<>();
    /**
     * For each column and put/call leg, a two-element array of position among grouped columns in
     * view order and width in pixels, as written by saveColumnOrder and read by reorderColumn.
     */
    Map<TStructureColumn, Map<PutOrCall, int[]>> columnOrderConfig = new LinkedHashMap<>();

    /**
     * Never assigned here, yet initColumnVisibleConfig iterates its values, so it must be set
     * before initColumns runs with a saved config.
     */
    Map<String, List<TStructureColumn>> columnGroupConfig;
    protected Map<Spinner, AtomicDouble> spinnerSavedValue = new ConcurrentHashMap<>();

    final ObservableList<String> exchangeList = FXCollections.observableArrayList();

    /**
     * 0 means no strategy; closeWindow stops only ids above 0 whose running flag is true, and
     * clear sets all three back to 0.
     */
    protected int strategyId = 0;
    int eeStrategyId = 0;
    int rfqStrategyId = 0;

    AtomicBoolean tableLoading = new AtomicBoolean(false);

    protected TgraphWindowParam param = new TgraphWindowParam();

    /**
     * clear releases each row's bindings and top-of-book subscriptions but does not empty the list
     * itself.
     */
    List<TStructure> tgraphList = new LinkedList<>();

    FXMLDialog positionTVDialog;
    FXMLDialog columnSettingsDialog;
    FXMLDialog columnTemplateDialog;

    @FXML
    public AnchorPane marketDataTV;
    @FXML
    public AnchorPane traded;
    @FXML
    FXMLDialog tradedDialog;
    FXMLDialog marketDataTVDialog;
    MarketDataTVController marketDataTVController;

    protected static final long PRICE_MULTIPLE = 1000000L;

    protected abstract void initColumns();

    protected abstract void clearTable();

    protected abstract void reloadColumn(Map<TStructureColumn, Boolean> visibleColumnGroups);

    protected abstract void resetSpinnerValue(Spinner<Double> spinner, double value);

    protected abstract void saveColumnOrder();

    @Override
    public void setDialog(FXMLDialog dialog) {
        // Stores the dialog without calling the superclass method.
        this.dialog = dialog;
    }

    protected abstract void initData();

    @Override
    public void start() {
        initData();
    }

    @Override
    public void open(StringBuilder stringBuilder, Object... param) {
        // super.open runs first. A first argument is cast to TgraphWindowParam, so another type
        // there throws ClassCastException, while null or no arguments keep the current param.
        super.open(stringBuilder, param);
        if (param != null && param.length > 0) {
            this.reloadParam((TgraphWindowParam)param[0]);
        }
        // positionTVDialog, tradedDialog and marketDataTVDialog must already be set, since each is
        // dereferenced here without a null check.
        positionTVDialog.getController().setParentDialog(this.parentDialog);
        // The position table is built only for a selected portfolio whose id is above 0, queued
        // with Platform.runLater and given the sort saved under the POSITION_TV name.
        if (portfolio.getSelectionModel() != null && portfolio.getSelectionModel().getSelectedItem() != null) {
            int portfolioId = portfolio.getSelectionModel().getSelectedItem().getId();
            if (portfolioId > 0) {
                Platform.runLater(()->((PositionTVController)positionTVDialog.getController()).buildTV(userDataManager.getUserId(), portfolioId, this.param.getChildrenColumnSort().get(StageWindow.POSITION_TV.name())));
            }
        }
        tradedDialog.getController().setParentDialog(this.parentDialog);
        ((TransactionDetailTVController)tradedDialog.getController()).initColumnSort(this.param.getChildrenColumnSort().get(StageWindow.TRANSACTION_TV.name()));
        marketDataTVDialog.getController().setParentDialog(this.parentDialog);
        ((MarketDataTVController)marketDataTVDialog.getController()).initColumnSort(this.param.getChildrenColumnSort().get(StageWindow.MARKET_DATA_TV.name()));

        // Called last, after the selectors and child dialogs are set up.
        initTabBackground();
    }

    protected abstract void initTabBackground();

    @Override
    public WindowParam getParamEntity() {
        // Column order is saved first so PersonalityConfig.TGRAPH_COLUMNS matches the current
        // table. Each child's sort list is stored under its controller name, and a child returning
        // null keeps whatever entry param already held.
        saveColumnOrder();
        WindowParam windowParam = this.positionTVDialog.getController().getParamEntity();
        if (windowParam != null) {
            this.param.getChildrenColumnSort().put(this.positionTVDialog.getController().name(), windowParam.getColumnSortList());
        }
        WindowParam windowParam2 = this.marketDataTVDialog.getController().getParamEntity();
        if (windowParam2 != null) {
            this.param.getChildrenColumnSort().put(this.marketDataTVDialog.getController().name(), windowParam2.getColumnSortList());
        }
        WindowParam windowParam3 = this.tradedDialog.getController().getParamEntity();
        if (windowParam3 != null) {
            this.param.getChildrenColumnSort().put(this.tradedDialog.getController().name(), windowParam3.getColumnSortList());
        }
        return param;
    }

    private void reloadParam(TgraphWindowParam param) {
        // A null param keeps the current one; otherwise it replaces this.param before any selector
        // changes. The selection cascades: underlying only with an exchange, and contract and
        // expiration only with an underlying.
        if (param == null) return;
        this.param = param;
        if (StringUtils.isNotEmpty(param.getExchange())) {
            exchangeCB.getSelectionModel().select(param.getExchange());
            if (StringUtils.isNotEmpty(param.getUnderlying())) {
                // Matches the underlying by product id; with no match, null is selected.
                underlyingCB.getSelectionModel().select(underlyingCB.getItems().stream().filter(k -> k.getProductId().equals(param.getUnderlying())).findFirst().orElse(null));
                // Contract and expiration are selected only when the expiration is above 0, the
                // contract is a known instrument and InstrumentManager lists instruments for its
                // underlying and that month; otherwise both keep their current selection.
                if (StringUtils.isNotEmpty(param.getContract()) && param.getExpiration() > 0) {
                    ProductDataDto productDataDto = InstrumentManager.getInstrument(param.getContract());
                    if (productDataDto != null) {
                        List<ProductDataDto> productDataDtos = InstrumentManager.getInstrumentByUnderlyingAndMonth(productDataDto.getUnderlying(), param.getExpiration());
                        if (CollectionUtils.isEmpty(productDataDtos)) {
                            return;
                        }
                        contractCB.getSelectionModel().select(param.getContract());
                        // Boxing matters here: select(int) would pick by list index, while
                        // select(Integer) picks the item equal to the expiration.
                        expirationCB.getSelectionModel().select(Integer.valueOf(param.getExpiration()));
                    }
                }
            }
        }
    }

    @Override
    public void closeWindow() {
        super.closeWindow();

        // Each strategy is stopped only if it has an id and its flag shows it running.
        if (strategyId > 0 && strategyRunning.get()) {
            strategyManager.stop(strategyId);
        }
        if (eeStrategyId > 0 && eeStrategyRunning.get()) {
            strategyManager.stop(eeStrategyId);
        }
        if (rfqStrategyId > 0 && rfqStrategyRunning.get()) {
            strategyManager.stop(rfqStrategyId);
        }
        // Column order is saved before clear(), which goes on to call clearTable.
        saveColumnOrder();
        clear();
    }

    protected void clear() {
        // select(-1) clears the selection, here and for the portfolio box below.
        pmPCExchangeCB.getSelectionModel().select(-1);
        // Each spinner goes back to its ConfigField's initial value from ConfigManager through the
        // subclass's resetSpinnerValue.
        resetSpinnerValue(pmWeight, baseManager.getConfigFieldLimit(ConfigField.PM_WEIGHT).getInitialValue());
        resetSpinnerValue(pmSpread, baseManager.getConfigFieldLimit(ConfigField.PM_SPREAD).getInitialValue());
        resetSpinnerValue(pmInterestRateTF, baseManager.getConfigFieldLimit(ConfigField.PM_INTEREST_RATE).getInitialValue());
        resetSpinnerValue(pmOffset, baseManager.getConfigFieldLimit(ConfigField.PM_OFFSET).getInitialValue());
        resetSpinnerValue(pmTick, baseManager.getConfigFieldLimit(ConfigField.PM_TICK).getInitialValue());
        strategyId = 0;
        eeStrategyId = 0;
        rfqStrategyId = 0;
        portfolio.getSelectionModel().select(-1);
        resetSpinnerValue(gear, baseManager.getConfigFieldLimit(ConfigField.GEAR).getInitialValue());
        resetSpinnerValue(hungDepth, baseManager.getConfigFieldLimit(ConfigField.HUNG_DEPTH).getInitialValue());
        ((TransactionDetailTVController)tradedDialog.getController()).clear();

        // Both legs of each row are unsubscribed from top of book after the row's bindings are
        // dropped.
        for (TStructure ts:tgraphList) {
            ts.unbind();
            marketDataHelper.unSubscribeTopOfBook(ts.getCallProductId());
            marketDataHelper.unSubscribeTopOfBook(ts.getPutProductId());
        }
        // Each property is unbound before it is set, since JavaFX throws when a bound property is
        // set.
        tradedBidCntTotal.unbind();
        tradedBidCntTotal.set(0);
        tradedAskCntTotal.unbind();
        tradedAskCntTotal.set(0);
        strategyRunning.unbind();
        strategyRunning.set(false);
        eeStrategyRunning.unbind();
        eeStrategyRunning.set(false);
        rfqStrategyRunning.unbind();
        rfqStrategyRunning.set(false);
        // The table contents and the market data and position child tables are cleared last.
        clearTable();
        marketDataTVController.clean();
        ((PositionTVController)positionTVDialog.getController()).destroyTV();
    }

    protected void alert(String msg) {
        // Uses the resource bundle's prompt text as the title, shown over parentDialog.
        showSystemAlert2(resourceBundle.getString("prompt"), msg, parentDialog);
    }

    /**
     * Returns false for null, NaN, exactly 0.0 and Double.MAX_VALUE; any other value, negative
     * ones included, counts as valid, so -2.5 gives true.
     */
    public static boolean validPrice(Double item) {
        return item != null && !Double.isNaN(item) && item != 0.0 && Double.MAX_VALUE != item;
    }
}
