/*
 * Builds one row per portfolio of the chosen user and portfolio, with live P&L and greeks beside
 * editable risk limits that can be saved in one batch. start wires the table and the three combo
 * boxes. open then picks a user, which refilters the portfolios and selects one. That selection
 * calls refresh, which drops the old position trees, registers a new tree per portfolio and fills
 * rows. param holds the current choices and is what getParamEntity returns. viewUuids holds the
 * tree keys that refresh, closeWindow and the next rebuild must release.
 */
package com.dalvadex.client.controller;

import com.google.common.base.Joiner;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.engine.view.PositionHelper;
import com.dalvadex.client.manager.PositionManager;
import com.dalvadex.client.model.convert.PortfolioConverter;
import com.dalvadex.client.model.convert.StringConverter;
import com.dalvadex.client.model.convert.UserConverter;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.PortfolioRiskProperty;
import com.dalvadex.client.model.view.PositionProperty;
import com.dalvadex.client.model.window.PortfolioRiskWindowParam;
import com.dalvadex.client.model.window.WindowParam;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.PortfolioChangeListener;
import com.dalvadex.common.messages.PriceSelect;
import com.dalvadex.common.model.dto.PortfolioRiskDto;
import com.dalvadex.common.model.dto.UserDto;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;

import javax.annotation.Resource;

/**
 * One tab of the portfolio risk window: a row per portfolio of the chosen user (or of every user)
 * showing its P&L, for the chosen price source, and its greeks next to the portfolio's risk limits.
 * The limit columns are edited in place and sent to the server with save; the limits loaded at
 * login come from UserDataManager. The row figures follow the positions live, through the same
 * position trees the position window uses.
 */
public class PortfolioRiskController extends BaseDialogController implements PortfolioChangeListener {

    /**
     * The FXML loader injects these controls by field name, so each name must match an fx:id in
     * the window's FXML.
     */
    @FXML
    public ComboBox<UserDto> user;
    @FXML
    public ComboBox<PortfolioProperty> portfolio;
    @FXML
    public ComboBox<String> calcuPnlPrice;
    @FXML
    public TableView<PortfolioRiskProperty> portfolioRiskTV;
    @FXML
    public TableColumn<PortfolioRiskProperty, Number> idCol;
    @FXML
    public TableColumn<PortfolioRiskProperty, String> userNameCol;
    @FXML
    public TableColumn<PortfolioRiskProperty, String> nameCol;
    @FXML
    public TableColumn<PortfolioRiskProperty, Number> pnlCol;
    @FXML
    public TableColumn<PortfolioRiskProperty, Number> pnlRiskCol;
    @FXML
    public TableColumn<PortfolioRiskProperty, Number> tradePnlCol;
    @FXML
    public TableColumn<PortfolioRiskProperty, Number> tradePnlRiskCol;
    @FXML
    public TableColumn<PortfolioRiskProperty, Number> positionPnlCol;
    @FXML
    public TableColumn<PortfolioRiskProperty, Number> positionPnlRiskCol;
    @FXML
    public TableColumn<PortfolioRiskProperty, Number> deltaCashOnePercentCol;
    @FXML
    public TableColumn<PortfolioRiskProperty, Number> deltaCashOnePercentRiskCol;
    @FXML
    public TableColumn<PortfolioRiskProperty, Number> vegaCol;
    @FXML
    public TableColumn<PortfolioRiskProperty, Number> vegaCashOnePercentRiskCol;
    @FXML
    public TableColumn<PortfolioRiskProperty, Number> thetaCol;
    @FXML
    public TableColumn<PortfolioRiskProperty, Number> thetaCashOneDayRiskCol;
    @FXML
    public Label message;

    @Resource
    private PositionManager positionManager;
    @Resource
    private PositionHelper positionHelper;

    /**
     * Two decimals with grouping, so 1234.5 shows as "1,234.50"; the limit editor strips the
     * commas again, so its own output parses back.
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("#,##0.00");

    /**
     * Replaced by the saved parameters in open. It is updated by the combo box listeners, and
     * getParamEntity returns this object.
     */
    private PortfolioRiskWindowParam param = new PortfolioRiskWindowParam();

    private final ObservableList<PortfolioRiskProperty> rows = FXCollections.observableArrayList();

    /**
     * Keys of the position trees registered for the current rows, dropped on each rebuild.
     */
    private final List<String> viewUuids = new ArrayList<>();

    /**
     * The user listener changes its predicate, so the portfolio combo only offers the portfolios
     * allowed for the chosen user.
     */
    private FilteredList<PortfolioProperty> portfolioFiltedList;

    @Override
    public void start() {
        // The table is bound to rows before any combo box listener exists, so every later refresh
        // fills a table that is already set up.
        initTableView();
        initComboBox();
    }

    private void initTableView() {
        portfolioRiskTV.setItems(rows);
        portfolioRiskTV.setEditable(true);
        // PropertyValueFactory finds the property on PortfolioRiskProperty by this name; if the
        // name does not match, the column stays blank.
        idCol.setCellValueFactory(new PropertyValueFactory<>("id"));
        userNameCol.setCellValueFactory(new PropertyValueFactory<>("userName"));
        nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
        initValueColumn(pnlCol, "pnl");
        initValueColumn(tradePnlCol, "tradePnl");
        initValueColumn(positionPnlCol, "positionPnl");
        initValueColumn(deltaCashOnePercentCol, "deltaCashOnePercent");
        initValueColumn(vegaCol, "vega");
        initValueColumn(thetaCol, "theta");
        // The setter is passed in because the commit handler in initRiskColumn writes the parsed
        // limit into the row itself.
        initRiskColumn(pnlRiskCol, "pnlRisk", PortfolioRiskProperty::setPnlRisk);
        initRiskColumn(tradePnlRiskCol, "tradePnlRisk", PortfolioRiskProperty::setTradePnlRisk);
        initRiskColumn(positionPnlRiskCol, "positionPnlRisk", PortfolioRiskProperty::setPositionPnlRisk);
        initRiskColumn(deltaCashOnePercentRiskCol, "deltaCashOnePercentRisk", PortfolioRiskProperty::setDeltaCashOnePercentRisk);
        initRiskColumn(vegaCashOnePercentRiskCol, "vegaCashOnePercentRisk", PortfolioRiskProperty::setVegaCashOnePercentRisk);
        initRiskColumn(thetaCashOneDayRiskCol, "thetaCashOneDayRisk", PortfolioRiskProperty::setThetaCashOneDayRisk);
    }

    private void initValueColumn(TableColumn<PortfolioRiskProperty, Number> column, String property) {
        column.setCellValueFactory(new PropertyValueFactory<>(property));
        column.setCellFactory(c -> new TableCell<PortfolioRiskProperty, Number>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or null cells get null text, so a recycled cell does not keep another
                // row's number.
                setText(empty || item == null ? null : FORMAT.format(item.doubleValue()));
            }
        });
    }

    /**
     * A limit cell edits as plain text. Text that is not a number leaves the limit as it was.
     */
    private void initRiskColumn(TableColumn<PortfolioRiskProperty, Number> column, String property,
                                BiConsumer<PortfolioRiskProperty, Double> setter) {
        column.setCellValueFactory(new PropertyValueFactory<>(property));
        column.setCellFactory(c -> new TextFieldTableCell<>(new javafx.util.StringConverter<Number>() {
            @Override
            public String toString(Number value) {
                return value == null ? "" : FORMAT.format(value.doubleValue());
            }

            @Override
            public Number fromString(String text) {
                try {
                    // Grouping commas are dropped and spaces trimmed, so "1,234.50 " becomes
                    // 1234.5; text that will not parse gives null instead of an exception.
                    return Double.valueOf(text.trim().replace(",", ""));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }));
        column.setOnEditCommit(event -> {
            // A null value means the text did not parse, so the row keeps its previous limit.
            if (event.getNewValue() != null) {
                setter.accept(event.getRowValue(), event.getNewValue().doubleValue());
                // Clears any earlier save message, which no longer matches the edited limits.
                message.setText("");
            }
            // Redraws the table, so after a rejected entry the cell shows the stored limit again
            // and not the blank that the null value would leave.
            portfolioRiskTV.refresh();
        });
    }

    private void initComboBox() {
        calcuPnlPrice.setItems(positionManager.getPositionCalPriceList());
        calcuPnlPrice.setConverter(new StringConverter(resourceBundle));
        // Selected before the listener is added, so this first choice does not write into param or
        // touch rows.
        calcuPnlPrice.getSelectionModel().selectFirst();
        calcuPnlPrice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                param.setPnlPrice(newValue);
                // Changing the price source only switches the price that existing rows use; the
                // rows and their position trees are kept.
                for (PortfolioRiskProperty row : rows) {
                    row.changePrice(PriceSelect.valueOf(newValue));
                }
            }
        });

        // As in the position window, the All user (id 0) offers only the All portfolio, and any
        // other user offers the All portfolio (id 0) plus their own.
        portfolioFiltedList = new FilteredList<>(userDataManager.getPortfolioPropertyWithAllList());
        portfolio.setItems(portfolioFiltedList);
        portfolio.setConverter(new PortfolioConverter());
        portfolio.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                // Stores the choice so it can be restored, then rebuilds the rows for it.
                param.setPortfolioId(newValue.getId());
                refresh();
            }
        });

        user.setItems(userDataManager.getTradeUsersWithAll());
        user.setConverter(new UserConverter());
        user.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                // User id 0 is the All user.
                if (newValue.getUserId() == 0) {
                    portfolioFiltedList.setPredicate(k -> k.getUserId() == 0);
                } else {
                    portfolioFiltedList.setPredicate(k -> k.getId() == 0 || k.getUserId() == newValue.getUserId());
                }
                param.setUserId(newValue.getUserId());
                // Looks among the newly filtered items for the portfolio id kept in param, so a
                // portfolio choice survives a change of user when it is still offered.
                PortfolioProperty saved = portfolio.getItems().stream()
                        .filter(k -> k.getId() == param.getPortfolioId()).findFirst().orElse(null);
                // Selecting a different item fires the portfolio listener, which calls refresh. If
                // the item is already selected, no event fires, so the else branch calls refresh
                // directly. For example, going from user 5 to user 7 with the All portfolio (id 0)
                // selected keeps All selected and takes the else branch.
                if (saved != null && saved != portfolio.getSelectionModel().getSelectedItem()) {
                    portfolio.getSelectionModel().select(saved);
                } else if (saved == null) {
                    // The kept portfolio is not offered for this user, so the first visible item
                    // is selected; its listener then rebuilds the rows.
                    portfolio.getSelectionModel().select(0);
                } else {
                    refresh();
                }
            }
        });
    }

    /**
     * Restores the saved user, portfolio and price source; without saved parameters the All user
     * is shown.
     */
    @Override
    @SafeVarargs
    public final <T> void open(StringBuilder stringBuilder, T... param) {
        super.open(stringBuilder, param);
        if (param != null && param.length > 0 && param[0] instanceof PortfolioRiskWindowParam) {
            // Assigned before the combo boxes are changed, so the user listener finds the saved
            // portfolio id in this.param.
            this.param = (PortfolioRiskWindowParam) param[0];
            // The saved price source is restored only if it is still offered; selecting it runs
            // the price listener.
            if (this.param.getPnlPrice() != null && calcuPnlPrice.getItems().contains(this.param.getPnlPrice())) {
                calcuPnlPrice.getSelectionModel().select(this.param.getPnlPrice());
            }
            UserDto savedUser = userDataManager.getTradeUser(this.param.getUserId());
            // A saved id of 0 or an id unknown to userDataManager falls through to the default
            // user. Selecting a valid user runs the user listener, which restores the portfolio
            // and refreshes.
            if (this.param.getUserId() > 0 && savedUser != null) {
                user.getSelectionModel().select(savedUser);
                return;
            }
        }
        user.getSelectionModel().select(0);
    }

    /**
     * Rebuilds the rows for the selected user and portfolio. The All portfolio stands for every
     * portfolio of the user, and the All user for every portfolio of every user.
     */
    public void refresh() {
        // Filtering the portfolio list can leave a combo box briefly without a selection while the
        // listeners run; nothing is rebuilt until both have one.
        if (user.getSelectionModel().getSelectedItem() == null || portfolio.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        UserDto selectedUser = user.getSelectionModel().getSelectedItem();
        PortfolioProperty selectedPortfolio = portfolio.getSelectionModel().getSelectedItem();
        if (tab != null) {
            // The tab title reads "<portfolioRisk text>-<user name>-<portfolio name>".
            tab.setText(Joiner.on("-").join(resourceBundle.getString("portfolioRisk"),
                    selectedUser.getUserName(), selectedPortfolio.getName()));
        }
        List<PortfolioProperty> portfolios = new ArrayList<>();
        // A real portfolio gives a single row. The All portfolio gives every portfolio when the
        // All user is chosen, otherwise only that user's portfolios.
        if (selectedPortfolio.getId() != 0) {
            portfolios.add(selectedPortfolio);
        } else if (selectedUser.getUserId() == 0) {
            portfolios.addAll(userDataManager.getPortfolioPropertyList());
        } else {
            portfolios.addAll(userDataManager.getPortfolioPropertyListByUserId(selectedUser.getUserId()));
        }

        // The previous trees are released before new ones are registered, so positions stop
        // feeding rows that are about to be dropped.
        removePositionTrees();
        PriceSelect priceSelect = PriceSelect.valueOf(calcuPnlPrice.getSelectionModel().getSelectedItem());
        List<PortfolioRiskProperty> newRows = new ArrayList<>();
        for (PortfolioProperty portfolioProperty : portfolios) {
            PortfolioRiskProperty row = new PortfolioRiskProperty();
            row.setPortfolio(portfolioProperty);
            // The root of a bound position tree sums the portfolio's positions and stays live.
            String uuid = UUID.randomUUID().toString();
            viewUuids.add(uuid);
            TreeItem<PositionProperty> root = positionHelper.getPositionsByPortfolio(portfolioProperty.getUserId(),
                    PositionHelper.ServiceType.POSITION, portfolioProperty.getId(), uuid, this, true, false, false);
            // The row reads its P&L and greeks from the root's value.
            row.setPosition(root.getValue());
            // New rows take the price source chosen now, just as the price listener sets it on
            // existing rows.
            row.changePrice(priceSelect);
            // Limits are looked up by portfolio id; a portfolio with no entry keeps whatever
            // limits a new PortfolioRiskProperty starts with.
            PortfolioRiskDto limits = userDataManager.getPortfolioRiskMap().get(portfolioProperty.getId());
            if (limits != null) {
                row.setPnlRisk(limits.getPnlRisk());
                row.setTradePnlRisk(limits.getTradePnlRisk());
                row.setPositionPnlRisk(limits.getPositionPnlRisk());
                row.setDeltaCashOnePercentRisk(limits.getDeltaCashOnePercentRisk());
                row.setVegaCashOnePercentRisk(limits.getVegaCashOnePercentRisk());
                row.setThetaCashOneDayRisk(limits.getThetaCashOneDayRisk());
            }
            newRows.add(row);
        }
        // Replaces the table content with a single list change, not one change per row.
        rows.setAll(newRows);
    }

    private void removePositionTrees() {
        for (String uuid : viewUuids) {
            positionHelper.removePositionsTree(uuid);
        }
        // Cleared so the same keys are never released twice, for example by closeWindow after a
        // refresh.
        viewUuids.clear();
    }

    /**
     * Sends the limits of every shown row in one batch. The message tells whether the server took
     * them.
     */
    @FXML
    public void save() {
        List<PortfolioRiskDto> portfolioRiskDtoList = new ArrayList<>();
        // Every shown row is sent, including rows whose limits were not edited.
        for (PortfolioRiskProperty row : rows) {
            PortfolioRiskDto portfolioRiskDto = new PortfolioRiskDto();
            portfolioRiskDto.setPortfolioId(row.getPortfolio().getId());
            portfolioRiskDto.setPnlRisk(row.getPnlRisk());
            portfolioRiskDto.setTradePnlRisk(row.getTradePnlRisk());
            portfolioRiskDto.setPositionPnlRisk(row.getPositionPnlRisk());
            portfolioRiskDto.setDeltaCashOnePercentRisk(row.getDeltaCashOnePercentRisk());
            portfolioRiskDto.setVegaCashOnePercentRisk(row.getVegaCashOnePercentRisk());
            portfolioRiskDto.setThetaCashOneDayRisk(row.getThetaCashOneDayRisk());
            portfolioRiskDtoList.add(portfolioRiskDto);
        }
        // With no rows there is nothing to send, and the message is left unchanged.
        if (portfolioRiskDtoList.isEmpty()) {
            return;
        }
        // The save runs as a background task; the label is set only in succeeded and failed.
        processEngine.runAsyncOnBackground(new FRTask<Boolean>() {
            @Override
            protected Boolean call() {
                return userDataManager.saveBatchPortfolioRisk(portfolioRiskDtoList);
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                // A null result counts as a failure, the same as false.
                message.setText(resourceBundle.getString(Boolean.TRUE.equals(getValue()) ? "save.success" : "save.failed"));
            }

            @Override
            protected void failed() {
                super.failed();
                message.setText(resourceBundle.getString("save.failed"));
            }
        });
    }

    @Override
    public WindowParam getParamEntity() {
        return param;
    }

    @Override
    public void closeWindow() {
        super.closeWindow();
        // Releases this window's position trees after the base class has closed the window.
        removePositionTrees();
    }

    @Override
    public void onPortfolioAdded(PortfolioProperty portfolioProperty) {
        // The new portfolio may fall into the set shown, so the rows are rebuilt.
        refresh();
    }

    @Override
    public void onPortfolioRemoved(PortfolioProperty portfolioProperty) {
        // If the removed portfolio is the selected one, the first visible item is selected
        // instead, and its listener rebuilds the rows; otherwise only the rows are rebuilt.
        if (portfolio.getSelectionModel().getSelectedItem() == portfolioProperty) {
            portfolio.getSelectionModel().select(0);
        } else {
            refresh();
        }
    }

    /**
     * Names are shown through the portfolio's own name property, so a rename needs no rebuild;
     * only the tab title of the selected portfolio is set again.
     */
    @Override
    public void onPortfolioNameChange(PortfolioProperty portfolioProperty) {
        UserDto selectedUser = user.getSelectionModel().getSelectedItem();
        PortfolioProperty selectedPortfolio = portfolio.getSelectionModel().getSelectedItem();
        // Only a rename of the selected portfolio changes the tab title; other renames need
        // nothing here.
        if (tab != null && selectedUser != null && selectedPortfolio != null
                && selectedPortfolio.getId() == portfolioProperty.getId()) {
            tab.setText(Joiner.on("-").join(resourceBundle.getString("portfolioRisk"),
                    selectedUser.getUserName(), selectedPortfolio.getName()));
        }
    }
}
