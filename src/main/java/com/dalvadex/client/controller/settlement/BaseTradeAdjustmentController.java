/*
 * Reconciles broker positions against the system's own positions during settlement, across three
 * tabs: imported positions, trade adjustments and remaining differences. A position CSV is
 * filtered by contract, account, record date and allowed underlying into importPositionList.
 * Adjustments are built by comparing those rows with the position map the subclass supplies, or
 * are added, edited, imported and deleted by hand. verify adds the adjustments to the current
 * positions and runs the same comparison again, so an empty difference list means they reconcile;
 * saveAdjust refuses to save while differences remain and hands TRANSFER_IN transactions to the
 * subclass on a background task. open must run first, because it sets recordDate, which every
 * import, adjustment and export uses.
 */
package com.dalvadex.client.controller.settlement;

import com.opencsv.bean.CsvToBean;
import com.opencsv.bean.CsvToBeanBuilder;
import com.opencsv.bean.HeaderColumnNameMappingStrategy;
import com.opencsv.bean.HeaderColumnNameMappingStrategyBuilder;
import com.opencsv.bean.StatefulBeanToCsv;
import com.opencsv.bean.StatefulBeanToCsvBuilder;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.EodManager;
import com.dalvadex.client.manager.OrderManager;
import com.dalvadex.client.manager.PositionManager;
import com.dalvadex.client.model.csv.TradeAdjustModel;
import com.dalvadex.client.model.csv.WukuangPositionModel;
import com.dalvadex.client.model.eod.ImportPositionProperty;
import com.dalvadex.client.model.eod.TradeAdjustmentProperty;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.IDCell;
import com.dalvadex.common.messages.AccountType;
import com.dalvadex.common.messages.ExecType;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.model.dto.PortfolioDto;
import com.dalvadex.common.model.dto.PositionDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.TransactionDetailDto;
import com.dalvadex.common.model.dto.UserDto;
import com.dalvadex.common.service.manager.UserManager;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.DateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.annotation.Resource;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Subclasses supply where transactions, positions, settle prices and the record date come from,
 * and how saving and settling are done; this class holds the dialog state and the reconciliation
 * logic.
 */
public abstract class BaseTradeAdjustmentController extends BaseDialogController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TradeAdjustmentController.class);
    @Resource
    EodManager eodManager;
    @Resource
    PositionManager positionManager;
    @Resource
    OrderManager orderManager;

    @Resource
    private FileChooser fileChooser;

    @Resource
    UserManager userManager;
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab position;
    @FXML
    private Tab tradeAdj;
    @FXML
    private Tab difference;
    @FXML
    private Button settlement;
    @FXML
    private Button saveAdjustAndSettle;
    @FXML
    public TableColumn<TradeAdjustmentProperty, String> tradeAdjContract;
    @FXML
    public TableColumn<TradeAdjustmentProperty, String> tradeAdjContractD;
    @FXML
    public TableColumn<ImportPositionProperty, String> positionContract;
    @FXML
    private TableView<ImportPositionProperty> positionTV;
    @FXML
    private TableView<TradeAdjustmentProperty> tradeAdjTV;
    @FXML
    private TableView<TradeAdjustmentProperty> tradeDiffTV;
    @FXML
    public TableColumn tradeDiffId;
    @FXML
    public TableColumn tradeAdjId;
    @FXML
    public TableColumn positionId;

    @FXML
    public Label tips;

    /**
     * Holds the child dialog most recently opened by add, by a double-click edit or by
     * userPositionConvert; each of them overwrites it.
     */
    protected FXMLDialog tradeAdjustmentAddDialog;

    /**
     * Backs positionTV once initTableView has bound it, so adding to or clearing this list updates
     * the table directly.
     */
    private ObservableList<ImportPositionProperty> importPositionList = FXCollections.observableArrayList();
    /**
     * Backs tradeAdjTV; it is the source for verify, exportAdjust and saveAdjust.
     */
    ObservableList<TradeAdjustmentProperty> tradeAdjustmentList = FXCollections.observableArrayList();
    /**
     * Backs tradeDiffTV and is filled only by verify; saveAdjust treats a non-empty list as
     * unreconciled.
     */
    ObservableList<TradeAdjustmentProperty> tradeADiffList = FXCollections.observableArrayList();

    /**
     * Cleared together with the adjustment lists by clearTradeAdj; nothing in this class puts
     * entries into it.
     */
    protected Map<String, Spinner<Double>> tvSpinners = new HashMap<>();
    /**
     * Set in open from getRecordDate. Imported position rows must match it, every new adjustment
     * is stamped with it, and it forms the export file name.
     */
    protected int recordDate;

    protected BaseTradeAdjustmentController() {
    }

    /**
     * open keeps only the TRANSFER_IN entries of this list and shows them as already existing
     * adjustments.
     */
    abstract List<TransactionDetailDto> getTransaction();

    /**
     * Gates both onSettle and saveAdjust; when it returns false neither action starts.
     */
    abstract boolean settlementCheck();

    abstract int getRecordDate();

    abstract boolean saveTradeAdjustment(List<TransactionDetailDto> list);

    /**
     * Called once per generated adjustment when a diff is calculated.
     */
    abstract double getSettlPrice(ProductDataDto instrument);

    /**
     * Maps contract to current net position. verify writes the adjusted values back into the
     * returned map.
     */
    abstract Map<String, Integer> getPositionMap();

    /**
     * Runs inside the background task of onSettle; true means success and false shows the failure
     * alert.
     */
    abstract boolean settle();

    abstract List<PositionDto> getPosition();

    /**
     * Called only after saveTradeAdjustment has returned true.
     */
    abstract void saveAdjSuccess();

    @Override
    public void start() {
        // The position and adjustment tabs are made non-closable here; the difference tab is left
        // as the FXML defines it.
        super.start();
        position.setClosable(false);
        tradeAdj.setClosable(false);
        initTableView();
        tips.setTextFill(Color.RED);
        // Shows the settlement time and trading day in red, using the text from eodManager.
        tips.setText(resourceBundle.getString("SettlementTime") + resourceBundle.getString("TradingDay") + "  " + eodManager.getEodTimeStr());
    }

    @Override
    public void closeWindow() {
        // Clearing the lists on close means a reopened dialog starts from what open loads, not
        // from the last session's rows.
        super.closeWindow();
        importPositionList.clear();
        tradeAdjustmentList.clear();
        tradeADiffList.clear();
    }

    @Override
    public <T> void open(StringBuilder stringBuilder, T... params) {
        // Rebuilds the adjustment list from saved transactions, so adjustments saved earlier for
        // this record date show again when the dialog is reopened.
        super.open(stringBuilder, params);
        importPositionList.clear();
        tradeAdjustmentList.clear();
        tradeADiffList.clear();
        settlement.setDisable(false);
        // recordDate is fetched before the transactions so that subclasses reading it in
        // getTransaction see the new value.
        recordDate = getRecordDate();
        List<TransactionDetailDto> detailDtos = getTransaction();
        for (TransactionDetailDto detailDto : detailDtos) {
            // Only TRANSFER_IN entries are shown, which is the exec type saveAdjust writes for
            // adjustments.
            if (detailDto.getExecType() != ExecType.TRANSFER_IN) {
                continue;
            }
            TradeAdjustmentProperty tradeAdjustmentProperty = new TradeAdjustmentProperty();
            tradeAdjustmentProperty.setContract(detailDto.getProductId());
            // Turns quantity and side back into a signed net position, the reverse of saveAdjust:
            // BUY qty 5 gives +5, SELL qty 5 gives -5.
            tradeAdjustmentProperty.setNetPosition(detailDto.getSide() == Side.BUY ? detailDto.getTradeQty() : -detailDto.getTradeQty());
            // A zero or negative id leaves the user fields unset; the portfolio below follows the
            // same rule.
            if (detailDto.getUserId() > 0) {
                UserDto userDto = userManager.getUser(detailDto.getUserId());
                tradeAdjustmentProperty.setUserId(userDto.getUserId());
                tradeAdjustmentProperty.setUser(userDto.getUserName());
            }
            if (detailDto.getPortfolioId() > 0) {
                PortfolioDto portfolioDto = userManager.getPortfolioDto(detailDto.getPortfolioId());
                tradeAdjustmentProperty.setPortfolioId(portfolioDto.getId());
                tradeAdjustmentProperty.setPortfolio(portfolioDto.getName());
            }
            tradeAdjustmentProperty.setRecordDate(detailDto.getRecordDate());
            tradeAdjustmentProperty.setSettlePrice(detailDto.getTradePrice());
            tradeAdjustmentList.add(tradeAdjustmentProperty);
        }
    }

    /**
     * Binds the three tables to their backing lists and sets sorting and row-number cells; it is
     * called once from start.
     */
    private void initTableView() {
        positionTV.setItems(importPositionList);
        tradeAdjTV.setItems(tradeAdjustmentList);
        tradeDiffTV.setItems(tradeADiffList);
        // Multiple selection lets delete remove several adjustments in one call.
        tradeAdjTV.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        positionContract.setComparator(Comparator.naturalOrder());
        tradeAdjContract.setComparator(Comparator.naturalOrder());
        tradeAdjContractD.setComparator(Comparator.naturalOrder());
        tradeDiffId.setCellFactory(new IDCell<>());
        tradeAdjId.setCellFactory(new IDCell<>());
        positionId.setCellFactory(new IDCell<>());
        // A double-click opens the add dialog with the selected row, so the child controller edits
        // that property; a single click only selects.
        tradeAdjTV.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                TradeAdjustmentProperty property = tradeAdjTV.getSelectionModel().getSelectedItem();
                if (property != null) {
                    tradeAdjustmentAddDialog = showTradeAdjustmentAdd(parentDialog);
                    ((TradeAdjustmentAddController) tradeAdjustmentAddDialog.getController()).init(this, property);
                }
            }
        });
    }

    @FXML
    public void onSettle() {
        // The settlement-time check runs on the calling thread, before any background work starts.
        if (!settlementCheck()) {
            // 现在不是结算时间，不给结算
            showSystemAlert2(resourceBundle.getString("Settlement"), resourceBundle.getString("NowIsNotSettlementTime"), parentDialog);
            return;
        }
        // Disabling the button stops a second settle while the first task is still running; both
        // failed and succeeded enable it again.
        settlement.setDisable(true);
        processEngine.runAsyncOnBackground(new FRTask<Boolean>() {
            @Override
            protected void failed() {
                super.failed();
                showSystemAlert2(resourceBundle.getString("Settlement"), resourceBundle.getString("SettleFail"), parentDialog);
                settlement.setDisable(false);
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                if (!getValue()) {
                    showSystemAlert2(resourceBundle.getString("Settlement"), resourceBundle.getString("SettleFail"), parentDialog);
                } else {
                    showSystemAlert2(resourceBundle.getString("Settlement"), resourceBundle.getString("SettleSuccess"), parentDialog);
                }
                settlement.setDisable(false);
            }

            @Override
            protected Boolean call() throws Exception {
                return settle();
            }
        });
    }

    /**
     * Reads a position CSV, keeps the rows that pass every filter and reports per-category counts
     * in one alert.
     */
    @FXML
    public void importPosition() {
        File file = fileChooser.showOpenDialog(parentDialog);
        if (file == null) {
            return;
        }
        // The field chooser is shared with importAdjust, so the next open dialog of either kind
        // starts in this folder.
        fileChooser.setInitialDirectory(file.getParentFile());
        tabPane.getSelectionModel().select(position);
        int successCount = 0;
        int actErrCount = 0;
        int tradingDayErrCnt = 0;
        int notExistContractCount = 0;
        int notTradeUnderlyingCount = 0;
        List<String> notExistContract = new ArrayList<>();
        List<String> notTradeUnderlying = new ArrayList<>();
        // BOMInputStream removes a UTF-8 byte order mark, which would otherwise become part of the
        // first header name and stop that column from mapping.
        try (FileInputStream fileInputStream = new FileInputStream(file);
             InputStreamReader inputStreamReader = new InputStreamReader(
                     new BOMInputStream(fileInputStream), "UTF-8");) {
            HeaderColumnNameMappingStrategy<WukuangPositionModel> strategy = new HeaderColumnNameMappingStrategy<>();
            strategy.setType(WukuangPositionModel.class);
            CsvToBean<WukuangPositionModel> csvToBean = new CsvToBeanBuilder(inputStreamReader)
                    .withMappingStrategy(strategy)
                    .withIgnoreEmptyLine(true)
                    .withIgnoreLeadingWhiteSpace(true)
                    .build();
            if (csvToBean != null) {
                List<WukuangPositionModel> positionData = csvToBean.parse();
                // Old data is cleared only after parse returns, so a file that fails to parse
                // leaves the tables as they were.
                clearAll();
                // A null set means no instruments are configured and the underlying filter below
                // is skipped; entries are split on commas with no trimming.
                Set<String> tradeConfig = StringUtils
                        .isNotEmpty(ConfigManager.TRADE_CONFIG.getInstruments())
                        ? new HashSet<>(Arrays.asList(ConfigManager.TRADE_CONFIG.getInstruments().split(",")))
                        : null;
                for (WukuangPositionModel positionDatum : positionData) {
                    // Rows missing an account or a contract are skipped without being counted in
                    // any category.
                    if (StringUtils.isNotEmpty(positionDatum.getAccountId()) && StringUtils.isNotEmpty(positionDatum.getContract())) {
                        ProductDataDto productDataDto = InstrumentManager.getInstrument(positionDatum.getContract());
                        // Checks run in order (unknown contract, account, record date,
                        // underlying), so each rejected row lands in exactly one count. Counts are
                        // per row and the name lists are distinct: two rows for one unknown
                        // contract give count 2 and one listed name.
                        if (productDataDto == null) {
                            if (!notExistContract.contains(positionDatum.getContract())) {
                                notExistContract.add(positionDatum.getContract());
                            }
                            notExistContractCount++;
                            continue;
                        }
                        if (!positionDatum.getAccountId().equals(ConfigManager.TRADE_CONFIG.getAccount())) {
                            actErrCount++;
                            continue;
                        }
                        if (positionDatum.getRecordDate() != recordDate) {
                            tradingDayErrCnt++;
                            continue;
                        }
                        if (!CollectionUtils.isEmpty(tradeConfig)) {
                            if (!tradeConfig.contains(productDataDto.getUnderlying())) {
                                if (!notTradeUnderlying.contains(productDataDto.getUnderlying())) {
                                    notTradeUnderlying.add(productDataDto.getUnderlying());
                                }
                                notTradeUnderlyingCount++;
                                continue;
                            }
                        }
                        importPositionList.add(new ImportPositionProperty(positionDatum));
                        successCount++;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("importPosition", e);
            showSystemAlert2(resourceBundle.getString("import"), resourceBundle.getString("importFail"), parentDialog);
            return;
        }
        // The success count is always reported; the other categories appear only when they are
        // non-zero.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Import Success Count : ")
                .append(successCount).append("\n");
        if (actErrCount > 0) {
            stringBuilder
                    .append("Account Error Count : ").append(actErrCount)
                    .append("\n");
        }
        if (tradingDayErrCnt > 0) {
            stringBuilder
                    .append("Trading Day Error Count : ").append(tradingDayErrCnt)
                    .append("\n");
        }
        if (!notExistContract.isEmpty()) {
            stringBuilder
                    .append("Contract Not Exist Count :")
                    .append(notExistContractCount).append("\n[");

            // Joins the names with commas and no trailing separator, for example [X,Y].
            for (int i = 0; i < notExistContract.size(); i++) {
                stringBuilder.append(notExistContract.get(i));
                if (i != notExistContract.size() - 1) {
                    stringBuilder.append(",");
                }
            }
            stringBuilder.append("]").append("\n");
        }
        if (!notTradeUnderlying.isEmpty()) {
            stringBuilder
                    .append("Underlying No transaction Authority Count :")
                    .append(notTradeUnderlyingCount).append("\n[");
            for (int i = 0; i < notTradeUnderlying.size(); i++) {
                stringBuilder.append(notTradeUnderlying.get(i));
                if (i != notTradeUnderlying.size() - 1) {
                    stringBuilder.append(",");
                }
            }
            stringBuilder.append("]");
        }
        showSystemAlert2(resourceBundle.getString("import"), stringBuilder.toString(),parentDialog);
    }

    /**
     * Adjustments and differences are derived from the imported positions, so new imports drop
     * them as well.
     */
    private void clearAll() {
        importPositionList.clear();
        clearTradeAdj();
    }

    private void clearTradeAdj() {
        tradeAdjustmentList.clear();
        tradeADiffList.clear();
        tvSpinners.clear();
    }

    /**
     * Replaces the adjustment list with the adjustments needed to move the current positions to
     * the imported ones.
     */
    @FXML
    public void calculatePositionTradeAdjust() {
        clearTradeAdj();
        tabPane.getSelectionModel().select(tradeAdj);
        tradeAdjustmentList.addAll(calPositionDiffByImportPos(getPositionMap()));
    }

    /**
     * Returns, per contract, imported minus current. Example: imported A=10 against current A=7
     * and B=3 gives A +3 and B -3. Each imported row is compared on its own, so two rows for one
     * contract each produce an adjustment against the same current value.
     */
    private List<TradeAdjustmentProperty> calPositionDiffByImportPos(
            Map<String, Integer> checkPosition
    ) {
        List<TradeAdjustmentProperty> result = new ArrayList<>();
        // Records which contracts the import covers, so the second loop can find current positions
        // that the import lacks.
        Map<String, Integer> adjPosition = new HashMap<>();
        for (ImportPositionProperty positionProperty : importPositionList) {
            adjPosition.put(
                    positionProperty.getContract(),
                    positionProperty.getNetPosition());
            int nowNetPosition =
                    checkPosition.getOrDefault(positionProperty.getContract(), 0);
            if (nowNetPosition != positionProperty.getNetPosition()) {
                ProductDataDto productDataDto = InstrumentManager
                        .getInstrument(positionProperty.getContract());
                result.add(
                        newTradeAdjustment(
                                positionProperty.getContract(),
                                positionProperty.getNetPosition() - nowNetPosition,
                                getSettlPrice(productDataDto)));
            }
        }
        // Contracts held now but absent from the import get an adjustment of minus their current
        // value, which brings them to zero.
        for (Map.Entry<String, Integer> entry : checkPosition.entrySet()) {
            if (!adjPosition.containsKey(entry.getKey())) {
                // Zero positions need no adjustment, and contracts unknown to InstrumentManager
                // are skipped in this pass.
                if (entry.getValue() == 0) continue;
                ProductDataDto productDataDto = InstrumentManager
                        .getInstrument(entry.getKey());
                if (productDataDto == null) continue;
                result.add(
                        newTradeAdjustment(
                                entry.getKey(), -entry.getValue(),
                                getSettlPrice(productDataDto)));
            }
        }
        return result;

    }

    /**
     * Finds the owner from the contract's underlying: the user mapped to that underlying, then
     * that user's portfolio for it. With no user, the adjustment carries no user and no portfolio.
     */
    private TradeAdjustmentProperty newTradeAdjustment(String contract, int netPosition, double settlePrice) {
        ProductDataDto productDataDto = InstrumentManager.getInstrument(contract);
        int userId = userManager.getUserIdByUnderlying(productDataDto.getUnderlying());
        UserDto userDto = null;
        if (userId > 0) {
            userDto = userManager.getUser(userId);
        }
        int portfolioId = 0;
        if (userDto != null) {
            portfolioId = userManager.getPortfolioByUserAndUnderlying(userId, productDataDto.getUnderlying());
        }
        return newTradeAdjustment(userDto, portfolioId, contract, netPosition, settlePrice);
    }

    /**
     * A portfolio id of zero or below, or one that cannot be resolved, leaves the portfolio fields
     * unset. The record date always comes from recordDate, never from the caller.
     */
    private TradeAdjustmentProperty newTradeAdjustment(
            UserDto userDto,
            int portfolioId,
            String contract,
            int netPosition,
            double settlePrice) {
        TradeAdjustmentProperty tradeAdjustmentProperty = new TradeAdjustmentProperty();
        tradeAdjustmentProperty.setContract(contract);
        tradeAdjustmentProperty.setNetPosition(netPosition);
        if (userDto != null) {
            tradeAdjustmentProperty.setUserId(userDto.getUserId());
            tradeAdjustmentProperty.setUser(userDto.getUserName());
        }
        if (portfolioId > 0) {
            PortfolioDto portfolioDto = userManager.getPortfolioDto(portfolioId);
            if (portfolioDto != null) {
                tradeAdjustmentProperty.setPortfolioId(portfolioDto.getId());
                tradeAdjustmentProperty.setPortfolio(portfolioDto.getName());
            }
        }
        tradeAdjustmentProperty.setRecordDate(recordDate);
        tradeAdjustmentProperty.setSettlePrice(settlePrice);
        return tradeAdjustmentProperty;
    }

    @FXML
    public void add() {
        // Passing null makes the child controller start a new entry, which comes back through
        // onAdd.
        tradeAdjustmentAddDialog = showTradeAdjustmentAdd(parentDialog);
        ((TradeAdjustmentAddController) tradeAdjustmentAddDialog.getController()).init(this, null);
    }

    @FXML
    public void userPositionConvert() {
        tradeAdjustmentAddDialog = showUserPositionConvert(parentDialog);
        ((UserPositionConvertController) tradeAdjustmentAddDialog.getController()).init(this);
    }

    @FXML
    public void delete() {
        // The selected items are removed first and the selection is cleared after, so no selection
        // is left pointing at removed rows.
        ObservableList<TradeAdjustmentProperty> properties = tradeAdjTV.getSelectionModel().getSelectedItems();
        if (CollectionUtils.isEmpty(properties)) {
            showSystemAlert2(resourceBundle.getString("TradeAdj"), resourceBundle.getString("noItemSelected"), parentDialog);
            return;
        }
        tradeAdjustmentList.removeAll(properties);
        tradeAdjTV.getSelectionModel().clearSelection();
    }

    /**
     * Merges into an existing row that has the same user id, portfolio id and contract: quantities
     * add and the new settle price replaces the old. Example: an existing +5 at 100 plus an
     * incoming -2 at 101 becomes +3 at 101.
     */
    public void onAdd(TradeAdjustmentProperty property) {
        TradeAdjustmentProperty exists = null;
        for (TradeAdjustmentProperty check : tradeAdjustmentList) {
            if (check.getUserId() == property.getUserId() &&
                    check.getPortfolioId() == property.getPortfolioId()
                    && check.getContract().equals(property.getContract())) {
                exists = check;
                break;
            }
        }
        if (exists != null) {
            exists.setNetPosition(exists.getNetPosition() + property.getNetPosition());
            exists.setSettlePrice(property.getSettlePrice());
        } else {
            property.setRecordDate(recordDate);
            // New rows go to the top of the table and are stamped with the current recordDate.
            tradeAdjustmentList.add(0, property);
        }
    }

    /**
     * Inserts at the top with no merging and no record date stamping, unlike onAdd.
     */
    public void addAll(List<TradeAdjustmentProperty> addList) {
        tradeAdjustmentList.addAll(0, addList);
    }

    /**
     * Writes the adjustments to a CSV with user and portfolio names rather than ids, which
     * importAdjust resolves back by name.
     */
    @FXML
    public void exportAdjust() {
        List<TradeAdjustModel> data = new ArrayList<>();
        for (TradeAdjustmentProperty property : tradeAdjustmentList) {
            TradeAdjustModel model = new TradeAdjustModel();
            model.setUser(property.getUser());
            model.setPortfolio(property.getPortfolio());
            model.setContract(property.getContract());
            model.setNetPosition(property.getNetPosition());
            model.setSettlePrice(property.getSettlePrice());
            model.setRecordDate(recordDate);
            data.add(model);
        }

        // A local chooser shadows the field, so exporting does not change the folder remembered
        // for imports.
        FileChooser fileChooser = new FileChooser();

        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.setInitialFileName("trade_adjust_" + recordDate + ".csv");
        FileChooser.ExtensionFilter extFilter =
                new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);

        Stage s = new Stage();
        File file = fileChooser.showSaveDialog(s);
        if (file == null) {
            return;
        }
        String exportFilePath = file.getAbsolutePath();
        LOGGER.info("导出文件的路径 {}", exportFilePath);

        // A failed write reports the chosen path and the exception message; the file may already
        // exist in part.
        try (Writer writer = new FileWriter(file)) {
            HeaderColumnNameMappingStrategy<TradeAdjustModel> strategy = new HeaderColumnNameMappingStrategyBuilder<TradeAdjustModel>().build();
            strategy.setType(TradeAdjustModel.class);
            StatefulBeanToCsvBuilder<TradeAdjustModel> builder = new StatefulBeanToCsvBuilder(writer);
            StatefulBeanToCsv beanWriter = builder.withMappingStrategy(strategy).build();
            beanWriter.write(data);
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("error:", e);
            showSystemAlert2(resourceBundle.getString("exportAdjustment"), exportFilePath + "\n" + e.getMessage(), parentDialog);
        }
    }

    /**
     * Replaces the adjustment list with rows from a CSV in the export layout. The file is read
     * with the platform default charset and without BOM handling, unlike importPosition.
     */
    @FXML
    public void importAdjust() {
        File file = fileChooser.showOpenDialog(parentDialog);
        if (file == null) {
            return;
        }
        fileChooser.setInitialDirectory(file.getParentFile());
        tabPane.getSelectionModel().select(tradeAdj);
        try (FileReader fileReader = new FileReader(file)) {
            HeaderColumnNameMappingStrategy<TradeAdjustModel> strategy = new HeaderColumnNameMappingStrategy<>();
            strategy.setType(TradeAdjustModel.class);
            CsvToBean<TradeAdjustModel> csvToBean = new CsvToBeanBuilder(fileReader)
                    .withMappingStrategy(strategy)
                    .withIgnoreEmptyLine(true)
                    .withIgnoreLeadingWhiteSpace(true)
                    .build();
            if (csvToBean == null) {
                return;
            }
            List<TradeAdjustModel> data = csvToBean.parse();
            // Cleared only after parse succeeds, so a failing file keeps the current adjustments.
            clearTradeAdj();
            for (TradeAdjustModel model : data) {
                // The user is looked up by name and the portfolio by user and portfolio name.
                UserDto userDto = userManager.getUser(model.getUser());
                int portfolioId = 0;
                if (userDto != null) {
                    portfolioId = userManager.getPortfolioByUserAndPortfolioName(userDto.getUserId(), model.getPortfolio());
                }
                // Rows whose user or portfolio does not resolve get id 0 and are dropped without a
                // message. The record date in the file is ignored, because newTradeAdjustment
                // stamps recordDate.
                if (portfolioId != 0) {
                    tradeAdjustmentList
                            .add(newTradeAdjustment(
                                    userDto,
                                    portfolioId,
                                    model.getContract(),
                                    model.getNetPosition(),
                                    model.getSettlePrice()));
                }
            }
        } catch (Exception e) {
            LOGGER.error("importAdjust", e);
            showSystemAlert2(resourceBundle.getString("import"), resourceBundle.getString("importFail"), parentDialog);
        }
    }

    @FXML
    public void saveAdjust() {
        if (!settlementCheck()) {
            // 现在不是结算时间，不给结算
            showSystemAlert2(resourceBundle.getString("Settlement"), resourceBundle.getString("NowIsNotSettlementTime"), parentDialog);
            return;
        }
        // The difference list holds whatever verify left there last; clearTradeAdj also empties
        // it.
        if (!tradeADiffList.isEmpty()) {
            showSystemAlert2(resourceBundle.getString("SaveTradeAdjustment"), resourceBundle.getString("TradeDifferenceExist"), parentDialog);
            return;
        }

        // The counter keeps execIds unique within one save even when every row gets the same
        // second-level timestamp.
        int i = 1;
        List<TransactionDetailDto> detailDtos = new ArrayList<>();
        for (TradeAdjustmentProperty adjustmentProperty : tradeAdjustmentList) {
            TransactionDetailDto detailDto = new TransactionDetailDto();
            // The id has the form ADJ-<yyyyMMddHHmmss>-0003 for the third row.
            detailDto.setExecId("ADJ" + '-' + DateUtil.getNowTimestampStr("yyyyMMddHHmmss") + '-' + String.format("%04d", i++));
            detailDto.setExecType(ExecType.TRANSFER_IN);
            // Sign selects the side and the absolute value the quantity: +4 becomes BUY 4 and -4
            // becomes SELL 4; zero falls into the else branch as SELL 0.
            detailDto.setTradeQty(Math.abs(adjustmentProperty.getNetPosition()));
            if (adjustmentProperty.getNetPosition() > 0) {
                detailDto.setSide(Side.BUY);
            } else {
                detailDto.setSide(Side.SELL);
            }
            detailDto.setTradePrice(adjustmentProperty.getSettlePrice());
            detailDto.setProductId(adjustmentProperty.getContract());
            // 入账记录开仓
            detailDto.setPositionEffect(PositionEffect.OPEN);
            detailDto.setUserId(adjustmentProperty.getUserId());
            detailDto.setPortfolioId(adjustmentProperty.getPortfolioId());
            detailDto.setRecordDate(recordDate);
            detailDto.setStrategyType(StrategyType.TRADE_ADJUSTMENT);
            detailDto.setTransactionTime(System.currentTimeMillis());
            detailDto.setAccount(ConfigManager.TRADE_CONFIG.getAccount());
            // The configured account type must be the exact name of an AccountType constant, or
            // valueOf throws here, before any task starts.
            detailDto.setAccountType(AccountType.valueOf(ConfigManager.TRADE_CONFIG.getAccountType()));
            detailDtos.add(detailDto);
        }
        // Both buttons stay disabled until the task ends, so a settle cannot start while the save
        // is in progress.
        settlement.setDisable(true);
        saveAdjustAndSettle.setDisable(true);
        processEngine.runAsyncOnBackground(new FRTask<Boolean>() {
            @Override
            protected void failed() {
                super.failed();
                showSystemAlert2(resourceBundle.getString("SaveTradeAdjustment"),
                        resourceBundle.getString("SaveTradeAdjustmentFail"), parentDialog);
                settlement.setDisable(false);
                saveAdjustAndSettle.setDisable(false);
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                if (!getValue()) {
                    showSystemAlert2(resourceBundle.getString("SaveTradeAdjustment"),
                            resourceBundle.getString("SaveTradeAdjustmentFail"), parentDialog);
                } else {
                    showSystemAlert2(resourceBundle.getString("SaveTradeAdjustment"),
                            resourceBundle.getString("SaveTradeAdjustmentSuccess"), parentDialog);
                    saveAdjSuccess();
                }
                saveAdjustAndSettle.setDisable(false);
                settlement.setDisable(false);
            }

            @Override
            protected Boolean call() throws Exception {
                // The DTO list is built beforehand on the calling thread; only the subclass save
                // runs in the background.
                return saveTradeAdjustment(detailDtos);
            }
        });
    }

    /**
     * Applies every adjustment to the current positions and compares the result with the imports.
     * Example: import A=10, current A=7 and an adjustment of +3 give 10, so no difference is
     * listed.
     */
    @FXML
    public void verify() {
        tradeADiffList.clear();
        tabPane.getSelectionModel().select(difference);
        Map<String, Integer> nowPosition = getPositionMap();
        // Adjustments are summed per contract across users and portfolios, because the position
        // map is keyed only by contract.
        for (TradeAdjustmentProperty adjustmentProperty : tradeAdjustmentList) {
            nowPosition.put(adjustmentProperty.getContract(),
                    nowPosition.getOrDefault(adjustmentProperty.getContract(), 0) + adjustmentProperty.getNetPosition());
        }
        tradeADiffList.addAll(calPositionDiffByImportPos(nowPosition));
    }
}
