/*
 * A JavaFX dialog controller that filters an embedded transaction-detail table by user, portfolio,
 * exchange, underlying, contract and strategy type, and shows the total and net quantity of the
 * rows that pass. start wires each control so that a change records the value in windowParam and,
 * unless loading is set, calls filterData. filterData rebuilds the tab title and passes every
 * current filter to the table controller. open restores a saved TransactionDetailWindowParam
 * through loadParam, which sets loading so the listeners only record values, then filters once.
 * getParamEntity returns the same parameter object, with the table's column sort added, so it can
 * be saved and later restored.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.model.convert.ConverterFactory;
import com.dalvadex.client.model.convert.PortfolioConverter;
import com.dalvadex.client.model.convert.StrategyTypeConverter;
import com.dalvadex.client.model.convert.UserConverter;
import com.dalvadex.client.model.transaction.TransactionDetailProperty;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.window.TransactionDetailWindowParam;
import com.dalvadex.client.model.window.WindowParam;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.client.util.PortfolioChangeListener;
import com.dalvadex.common.constants.GlobalConfig;
import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.model.dto.UserDto;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: tab 详细数据的界面
 */
public class TransactionDetailController extends BaseDialogController implements PortfolioChangeListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginController.class);

    @FXML
    public ComboBox<PortfolioProperty> portfolio;
    @FXML
    public TextField contract;
    @FXML
    public GridPane gridPane;
    @FXML
    public ComboBox<String> exchangeCB;
    @FXML
    public TextField underlying;
    @FXML
    public StackPane changePortfolioPane;   //修改combination的按钮
    public ComboBox<StrategyType> strategyType;
    @FXML
    public ComboBox<UserDto> user;
    @FXML
    public Label totalQty, netQty;

    /**
     * Embedded table dialog; its controller is cast to TransactionDetailTVController for
     * filtering, row selection, CSV lines, column sort and refresh.
     */
    private FXMLDialog nowTableView;

    /**
     * View over the portfolio list that includes the "all" entry; its predicate is replaced
     * whenever the selected user changes.
     */
    private FilteredList<PortfolioProperty> portfolioFiltedList;
    private final ObservableList<String> exchangeList = FXCollections.observableArrayList();

    /**
     * Current filter choices. loadParam swaps in the object it is given, so later listener updates
     * write into that object, and getParamEntity returns it.
     */
    private TransactionDetailWindowParam windowParam = new TransactionDetailWindowParam();

    /**
     * True only while loadParam sets the controls, so the listeners record values without
     * refiltering after every step.
     */
    private AtomicBoolean loading = new AtomicBoolean();

    @Override
    public void start() {
        super.start();

        portfolioFiltedList = new FilteredList<>(userDataManager.getPortfolioPropertyWithAllList());
        portfolio.setItems(portfolioFiltedList);
        portfolio.setConverter(new PortfolioConverter());
        portfolio.getSelectionModel().selectFirst();

        // NULL_VAL comes first and is selected by default; it means no exchange filter, so
        // filterData adds no title part for it.
        exchangeList.addAll(MicCode.NULL_VAL.name(), MicCode.XDCE.name(), MicCode.XZCE.name(), MicCode.XINE.name(),
                MicCode.XSGE.name(), MicCode.CCFX.name());
        exchangeCB.setItems(exchangeList);
        exchangeCB.setConverter(ConverterFactory.getExchangeConverter());
        exchangeCB.getSelectionModel().selectFirst();

        //TableView
        nowTableView = screens.transactionDetailTVDialog();
        ((TransactionDetailTVController) nowTableView.getController()).initData(true);
        // Places the table's root node in row 2 of the grid.
        this.gridPane.addRow(2, new Node[]{nowTableView.getRoot()});

        portfolio.setOnAction(event -> {
            // JavaFX 9 and later clear the selection for a moment when the filtered list is refiltered.
            if (portfolio.getSelectionModel().getSelectedItem() == null) return;
            if (!loading.get()) {
                filterData();
            }
            // The id is recorded even while loading, so the restored portfolio ends up in
            // windowParam.
            windowParam.setPortfolioId(portfolio.getSelectionModel().getSelectedItem().getId());
        });

        //用户选项
        user.setItems(userDataManager.getTradeUsersWithAll());
        user.setConverter(new UserConverter());
        // Narrows the portfolio choices to the chosen user, then selects a portfolio and filters.
        user.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue)
                -> {
            UserDto newUser = (UserDto) newValue;
            if (newUser != null) {
                windowParam.setUserId(newUser.getUserId());
                // User id 0 is the "all users" entry: only portfolios whose user id is 0 remain
                // visible.
                if (newUser.getUserId() == 0) {//select all
                    portfolioFiltedList.setPredicate(item -> {
                        return item.getUserId() == 0;
                    });
                } else {
                    //show all account which belong to selected
                    portfolioFiltedList.setPredicate(item -> {
                        // For a real user, for example id 7, the list keeps the id-0 "all"
                        // portfolio plus every portfolio whose user id is 7.
                        return item.getId() == 0 || item.getUserId() == newUser.getUserId();
                    });
                }

                // Normally the first visible portfolio is selected and the table refiltered. While
                // loading, the saved portfolio is selected again instead, because changing the
                // predicate can drop the selection.
                if (!loading.get()) {
                    portfolio.getSelectionModel().select(0);
                    filterData();
                } else {
                    if (windowParam.getPortfolioId() > 0)
                        portfolio.getSelectionModel().
                                select(userDataManager.getPortfolioProperty(windowParam.getPortfolioId()));
                }
            }
        });

        //策略类型
        strategyType.setItems(FXCollections.observableArrayList(StrategyType.NULL_VAL, StrategyType.BASE_TRADING,
                StrategyType.ELECTRONIC_EYE, StrategyType.RSP, StrategyType.PORTFOLIO_HEDGE, StrategyType.Manual,
                StrategyType.TRADE_ADJUSTMENT, StrategyType.CLOSE_LOCK_POSITION, StrategyType.UNKNOWN_TYPE));
        strategyType.setConverter(new StrategyTypeConverter());
        strategyType.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
        {
            StrategyType newType = (StrategyType) newValue;
            if (newType != null) {
                if (!loading.get()) {
                    filterData();
                }
                windowParam.setStrategyType(newType);
            }
        });
        // Selecting after the listener is attached makes it fire, so windowParam starts with
        // NULL_VAL as its strategy type.
        strategyType.getSelectionModel().selectFirst();

        exchangeCB.setOnAction(event -> {
            if (!loading.get()) {
                filterData();
            }
            windowParam.setExchange(exchangeCB.getSelectionModel().getSelectedItem());
        });

        underlying.textProperty().addListener((observable, oldValue, newValue) -> {
            // The old and new text are compared before anything is recorded or refiltered. Unlike
            // the combo box handlers, these text listeners store the value before filtering.
            if (!oldValue.equals(newValue)) {
                windowParam.setUnderlying(underlying.getText());
                if (!loading.get()) {
                    filterData();
                }
            }
        });

        contract.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!oldValue.equals(newValue)) {
                windowParam.setContract(contract.getText());
                if (!loading.get()) {
                    filterData();
                }
            }
        });

        // Risk users cannot change a trade's portfolio, so the button pane is hidden.
        if (userDataManager.isRisk())
            changePortfolioPane.setVisible(false);

        ((TransactionDetailTVController) nowTableView.getController()).getFilteredList().addListener(new ListChangeListener<TransactionDetailProperty>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends TransactionDetailProperty> c) {
                // Only the first change is used as a trigger. Both totals are summed over the
                // whole filtered list, not just the changed rows. Example: BUY 5 and SELL 3 give
                // total 8 and net 2.
                if (c.next()) {
                    int total = c.getList().stream().mapToInt(TransactionDetailProperty::getLastQty).sum();
                    AtomicInteger net = new AtomicInteger();
                    c.getList().forEach(property -> {
                        // Any side other than BUY is counted as negative.
                        if (property.getSide() == Side.BUY) {
                            net.addAndGet(property.getLastQty());
                        } else {
                            net.addAndGet(-property.getLastQty());
                        }
                    });

                    //update
                    FXUtil.runLaterOnApplicationThread(() -> {
                        totalQty.setText(String.valueOf(total));
                        netQty.setText(String.valueOf(net.get()));
                    });
                }
            }
        });
    }

    /**
     * Builds the tab title from the active filters, each followed by "-", and sends all the
     * filters to the table controller. Example: user "u1", portfolio "P" and contract "c1" produce
     * "u1-P-c1". Nothing is done until a tab is attached.
     */
    private void filterData() {
        if (tab == null)
            return;

        StringBuilder titelBuilder = new StringBuilder();
        int userId = 0;
        UserDto userDto = user.getSelectionModel().getSelectedItem();
        if (userDto != null) {
            titelBuilder.append(userDto.getUserName()).append("-");
            userId = userDto.getUserId();
        }

        int portfolioId = 0;
        // An index below 0 means no portfolio is selected; the id then stays 0.
        if (portfolio.getSelectionModel().getSelectedIndex() >= 0) {
            portfolioId = portfolio.getSelectionModel().getSelectedItem().getId();
            titelBuilder.append(portfolio.getSelectionModel().getSelectedItem().getName()).append("-");
        }

        // Defaults to NULL_VAL so that MicCode.valueOf below always receives a name.
        String exchange = MicCode.NULL_VAL.name();
        if (exchangeCB.getSelectionModel().getSelectedIndex() >= 0) {
            exchange = exchangeCB.getSelectionModel().getSelectedItem();
            if (!exchange.equals(MicCode.NULL_VAL.name())) {
                // The exchange name is used as the resource key for its display text.
                titelBuilder.append(resourceBundle.getString(exchange)).append("-");
            }
        }

        String underlyingFilter = underlying.getText();
        if (!StringUtils.isEmpty(underlyingFilter)) {
            titelBuilder.append(underlyingFilter).append("-");
        }

        String productIdFilter = contract.getText();
        if (!StringUtils.isEmpty(productIdFilter)) {
            titelBuilder.append(productIdFilter).append("-");
        }

        StrategyType strategyTypeSelected = strategyType.getSelectionModel().getSelectedItem();
        // NULL_VAL means no strategy filter, so it adds nothing to the title.
        if (strategyTypeSelected != null && strategyTypeSelected != StrategyType.NULL_VAL) {
            titelBuilder.append(resourceBundle.getString(strategyTypeSelected.name())).append("-");
        }

        // With no parts the title falls back to the "TransactionDetails" text. Otherwise the
        // trailing "-" is removed.
        if (titelBuilder.length() == 0) {
            titelBuilder.append(resourceBundle.getString("TransactionDetails"));
        } else {
            titelBuilder.replace(titelBuilder.length() - 1, titelBuilder.length(), "");
        }

        // The tab text is set only when it differs from the new title.
        if (!tab.getText().equals(titelBuilder.toString())) {
            tab.setText(titelBuilder.toString());
        }

        ((TransactionDetailTVController) nowTableView.getController()).filter(userId,
                portfolioId, null, productIdFilter,
                MicCode.valueOf(exchange), underlyingFilter, strategyTypeSelected);
    }

    @Override
    public WindowParam getParamEntity() {
        // The table's column sort is stored in windowParam under the table controller's name,
        // before windowParam is returned.
        WindowParam childParam = nowTableView.getController().getParamEntity();
        if (childParam != null) {
            windowParam.getChildrenColumnSort().put(nowTableView.getController().name(), childParam.getColumnSortList());
        }

        return windowParam;
    }

    @Override
    public <T> void open(StringBuilder stringBuilder, T... param) {
        // The base open runs first. A saved parameter, if one is passed as the first argument, is
        // applied next.
        super.open(stringBuilder, param);

        if (param != null && param.length > 0) {
            loadParam((TransactionDetailWindowParam) param[0]);
        }

        nowTableView.getController().setParentDialog(parentDialog);

        // With no restored user, the first entry is selected. This fires the user listener, which
        // sets the portfolio filter and refilters.
        if (user.getSelectionModel().getSelectedIndex() == -1)
            user.getSelectionModel().select(0);
    }

    /**
     * Applies a saved parameter to the controls. The user goes first, because its listener resets
     * the portfolio list and reselects the saved portfolio. Empty strings and a null strategy
     * leave their controls unchanged. filterData runs once at the end. finally clears loading even
     * if a step throws.
     */
    private void loadParam(TransactionDetailWindowParam windowParam) {
        if (windowParam == null)
            return;

        this.windowParam = windowParam;

        try {
            loading.set(true);

            // A user id of 0 or less selects the first entry, which is the "all users" choice.
            if (windowParam.getUserId() > 0) {
                user.getSelectionModel().select(userDataManager.getTradeUser(windowParam.getUserId()));
            } else {
                user.getSelectionModel().select(0);
            }

            if (StringUtils.isNotEmpty(windowParam.getExchange())) {
                exchangeCB.getSelectionModel().select(windowParam.getExchange());
            }

            if (StringUtils.isNotEmpty(windowParam.getUnderlying())) {
                underlying.textProperty().set(windowParam.getUnderlying());
            }

            if (StringUtils.isNotEmpty(windowParam.getContract())) {
                contract.textProperty().set(windowParam.getContract());
            }

            if (windowParam.getStrategyType() != null) {
                // The stored type is matched by identity against the combo box items. With no
                // match, null is selected.
                strategyType.getSelectionModel().
                        select(strategyType.getItems().stream().filter(item -> item == windowParam.getStrategyType()).findFirst().orElse(null));
            }

            ((TransactionDetailTVController) nowTableView.getController()).initColumnSort((List) windowParam.getChildrenColumnSort().get(StageWindow.TRANSACTION_TV.name()));

            // A single filter pass using all the restored values.
            filterData();
        } finally {
            loading.set(false);
        }
    }

    //组合修改按钮
    public void changePortfolio(ActionEvent actionEvent) {
        // Opens the portfolio change dialog for the selected rows; nothing happens when no row is
        // selected.
        List<TransactionDetailProperty> selected = ((TransactionDetailTVController) nowTableView.getController()).getSelected();
        if (selected.isEmpty())
            return;

        showChangeTradePortfolio(this.parentDialog, selected);
    }

    //导出
    @FXML
    public void exportCSV() {
        // The CSV lines are taken from the table before the save dialog opens.
        List<String> lines = ((TransactionDetailTVController) nowTableView.getController()).csv();

        FileChooser fileChooser = new FileChooser(); // 文件选择器
        // 设置初始目录
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        // 设置默认文件名
        fileChooser.setInitialFileName("trade_" + GlobalConfig.getRecordDate() + ".csv");
        // 设置文件类型过滤器
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);
        // 显示文件保存对话框
        Stage s = new Stage();
        // A new Stage serves as the dialog owner. A null file means the user cancelled, and
        // nothing is written.
        File file = fileChooser.showSaveDialog(s);
        if (file == null) {
            return;
        }
        String exportFilePath = file.getAbsolutePath();
        LOGGER.info("导出文件的路径 {}", exportFilePath);

        // The file is written in GBK. Errors are logged and shown to the user but not rethrown,
        // so a failed write can leave a partial file.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream, "gbk");
             BufferedWriter bufferedWriter = new BufferedWriter(writer)
        ) {
            for (String line : lines) {
                bufferedWriter.write(line);
                bufferedWriter.newLine();
            }
            bufferedWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("error:", e);
            showSystemAlert2(resourceBundle.getString("exportCsv"), exportFilePath + "\n" + e.getMessage(), parentDialog);
        }
    }

    @Override
    public void onPortfolioAdded(PortfolioProperty portfolioProperty) {
    }

    @Override
    public void onPortfolioRemoved(PortfolioProperty portfolioProperty) {
    }

    @Override
    public void onPortfolioNameChange(PortfolioProperty portfolioProperty) {
        // Compared by reference, so only the same PortfolioProperty instance counts as the
        // selected portfolio.
        PortfolioProperty portfolioSelected = portfolio.getSelectionModel().getSelectedItem();
        // Only a rename of the selected portfolio changes the prompt text and the tab title. The
        // table is refreshed for any rename.
        if (portfolioSelected == portfolioProperty) {
            portfolio.setPromptText(portfolioProperty.getName());
            filterData();
        }
        ((TransactionDetailTVController) nowTableView.getController()).refreshTable();
    }
}
