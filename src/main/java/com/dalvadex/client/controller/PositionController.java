/*
 * Drives a positions window: users pick a user, portfolio, underlying and second-level contract,
 * and the embedded position table controller redraws for that selection, while the choices are
 * kept in a PositionWindowParam for saving and restoring. Selections cascade through listeners: a
 * user choice filters and selects a portfolio, which rebuilds and selects an underlying, which
 * rebuilds and selects a contract, whose listener refreshes the table. The shared flag loading
 * makes each listener restore the value stored in the param instead of defaulting to index 0, and
 * showLoading holds back refreshes while the combos are reset. open relies on start having created
 * the table dialog, and the margin ratio spinner sends each change to the server in the background
 * and rolls back on failure.
 */
package com.dalvadex.client.controller;

import com.google.common.base.Joiner;
import com.google.common.util.concurrent.AtomicDouble;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.PositionManager;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.model.convert.PortfolioConverter;
import com.dalvadex.client.model.convert.ProductDataStringConverter;
import com.dalvadex.client.model.convert.StringConverter;
import com.dalvadex.client.model.convert.UserConverter;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.PositionProperty;
import com.dalvadex.client.model.window.PositionWindowParam;
import com.dalvadex.client.model.window.WindowParam;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.PortfolioChangeListener;
import com.dalvadex.client.util.SpinnerUtil;
import com.dalvadex.common.messages.PriceSelect;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.UserDto;
import com.dalvadex.common.model.rest.RestResponse;
import com.dalvadex.common.service.product.InstrumentManager;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.layout.AnchorPane;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;

/**
 * Also registered for portfolio changes, so removed or renamed portfolios update the current
 * selection and the table.
 */
public class PositionController extends BaseDialogController implements PortfolioChangeListener {

    @FXML
    public ComboBox<UserDto> user;
    @FXML
    public ComboBox<PortfolioProperty> portfolio;

    @FXML
    public ComboBox<String> calcuPnlPrice;

    @FXML
    public ComboBox<String> underlyingCB;
    @FXML
    public ComboBox<String> underlying2;

    /**
     * Host pane into which start inserts the root of the embedded position table dialog.
     */
    public AnchorPane positionTV;
    /**
     * When checked, positions with zero net position are left out of the table and of live
     * additions.
     */
    public CheckBox     excludeZero;
    /**
     * When unchecked, user and portfolio are forced to their index 0 "All" entries and locked, and
     * the table is built without portfolio detail.
     */
    public CheckBox     portfolioShow;
    @FXML
    public Spinner<Double> marginRatioAdjustment;

    private FXMLDialog positionTVDialog;

    @Resource
    private UserDataManager userDataManager;
    @Resource
    private PositionManager positionManager;
    @Resource
    private ConfigManager   configManager;

    /**
     * Current window state; every listener writes its selection here, open replaces it with the
     * saved param, and getParamEntity returns it.
     */
    private PositionWindowParam               param            = new PositionWindowParam();
    /**
     * View over all portfolios plus an "All" entry; the user listener sets its predicate so only
     * portfolios of the chosen user show.
     */
    private FilteredList<PortfolioProperty>   portfolioFiltedList;
    /**
     * Contracts for the selected underlying; after each rebuild index 0 holds the localized "ALL"
     * label, which refresh maps back to the literal "ALL".
     */
    private ObservableList<String>            underlying2List  = FXCollections.observableArrayList();
    /**
     * Underlyings for the selected user and portfolio; after each rebuild index 0 holds the
     * literal "ALL".
     */
    private ObservableList<String>            underlyingList   = FXCollections.observableArrayList();
    /**
     * True only while open restores saved selections; listeners then choose the entry matching the
     * param, and the contract listener skips its refresh.
     */
    private AtomicBoolean                     loading          = new AtomicBoolean();
    /**
     * True while the portfolioShow handler resets the combos, so the contract listener skips
     * refreshing and the handler refreshes once at the end.
     */
    private AtomicBoolean                     showLoading      = new AtomicBoolean();

    /**
     * Last accepted value for each spinner, shared with SpinnerUtil and updated by
     * resetSpinnerValue.
     */
    private Map<Spinner, AtomicDouble> spinnerSavedValue= new ConcurrentHashMap<>();


    public PositionController() {
    }

    @Override
    public void start() {
        // initComboBox runs before initTableView, and the portfolio listener checks the table
        // dialog for null, so underlying lists are only rebuilt once the table exists.
        initSpinner();
        initComboBox();
        initTableView();
        initCheckBox();
    }

    /**
     * Bounds, step and digits come from the MARGIN_RATIO_ADJUSTMENT config limit; the spinner then
     * shows the user's stored adjustment.
     */
    private void initSpinner() {
        //margin ratio adjustment
        ConfigFieldLimitDto marginConf = configManager.getConfigFieldLimit(ConfigField.MARGIN_RATIO_ADJUSTMENT);
        // For each accepted change, the callback receives the old and new value and sends the new
        // one to the server on a background task; an exception, a null response or an unsuccessful
        // response puts the old value back.
        SpinnerUtil.initSpinner(spinnerSavedValue, marginRatioAdjustment, marginConf.getMin(), marginConf.getMax(), marginConf.getInitialValue(), marginConf.getStep(), marginConf.getDigits(),
            ((oldValue, newValue) -> processEngine.runAsyncOnBackground(new FRTask<RestResponse>() {
                @Override
                protected void failed() {
                    super.failed();
                    resetSpinnerValue(marginRatioAdjustment, oldValue);

                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    final RestResponse restResponse = getValue();
                    if (restResponse == null || !restResponse.isSuccess()) {
                        resetSpinnerValue(marginRatioAdjustment, oldValue);
                    }
                }

                @Override
                protected RestResponse call() {
                    return userDataManager.updateMarginRatioAdjustment(newValue);
                }
            })));
        //set initial value
        resetSpinnerValue(marginRatioAdjustment, userDataManager.getMarginRatioAdjustment());
    }

    /**
     * Records the value as the saved value before putting it in the value factory; used for the
     * initial value, for rollbacks and for values pushed from outside.
     */
    private void resetSpinnerValue(Spinner<Double> spinner, double value) {
        spinnerSavedValue.computeIfAbsent(spinner, k -> new AtomicDouble()).set(value);
        spinner.getValueFactory().setValue(value);
    }

    private void initCheckBox() {
        // Rebuilding the underlyings may drop the selected one; it is kept if still present,
        // otherwise "ALL" at index 0 is chosen, and that selection in turn rebuilds the contract
        // list.
        excludeZero.setOnMouseClicked(e -> {
            String oldUnderlying = underlyingCB.getSelectionModel().getSelectedItem();
            selectAllUnderlying();
            if (underlyingList.contains(oldUnderlying)) {
                underlyingCB.getSelectionModel().select(oldUnderlying);
            } else {
                underlyingCB.getSelectionModel().select(0);
            }

            refresh();
            param.setExcludeZeroPosition(excludeZero.isSelected());
        });
        portfolioShow.setOnMouseClicked(e -> {
            if (portfolioShow.isSelected()) {
                // Checking only unlocks the combos; the current selections stay as they are.
                user.setDisable(false);
                portfolio.setDisable(false);
            } else {
                try {
                    // Selecting index 0 in user fires the user, portfolio, underlying and contract
                    // listeners in turn; with showLoading set the contract listener does not
                    // refresh, and finally clears the flag even if a step throws.
                    showLoading.set(true);

                    String oldUnderlying = underlyingCB.getSelectionModel().getSelectedItem();
                    //tricky 0 is All
                    user.getSelectionModel().select(0);
                    portfolio.getSelectionModel().select(0);
                    //for user/portfolio ChangeListener
                    if (underlyingList.contains(oldUnderlying)) {
                        // The portfolio listener has just reset the underlying to "ALL", so the
                        // previous one is selected again when the new list still holds it.
                        underlyingCB.getSelectionModel().select(oldUnderlying);
                    }
                    user.setDisable(true);
                    portfolio.setDisable(true);

                    // Records the index 0 "All" ids so a restored window opens in the same state.
                    param.setUserId(user.getSelectionModel().getSelectedItem().getUserId());
                    param.setPortfolioId(portfolio.getSelectionModel().getSelectedItem().getId());
                } finally {
                    showLoading.set(false);
                }
            }
            // A single refresh after the cascade; the next step disables the table's
            // view-portfolio menu item whenever portfolios are hidden.
            refresh();
            ((PositionTVController)positionTVDialog.getController()).disableViewPortfolioMenuItem(!portfolioShow.isSelected());

            param.setPortfolioShow(portfolioShow.isSelected());
        });
    }

    private void initTableView() {
        // Creates the child table dialog and embeds its root, so later calls can reach its
        // controller.
        positionTVDialog = screens.positionTVDialog();
        positionTV.getChildren().add(positionTVDialog.getRoot());
    }

    private void initComboBox() {
        underlyingCB.setItems(underlyingList);
        underlyingCB.setConverter(new ProductDataStringConverter(resourceBundle));
        // Rebuilds the contract list for the new underlying; outside open it keeps the previous
        // contract if still present, otherwise index 0, and during open it restores the param's
        // contract or falls back to index 0.
        underlyingCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                String oldUnderlying2 = underlying2.getSelectionModel().getSelectedItem();
                selectAllUnderlying2();
                if (!loading.get()) {
                    if (underlying2List.contains(oldUnderlying2)) {
                        underlying2.getSelectionModel().select(oldUnderlying2);
                    } else {
                        underlying2.getSelectionModel().select(0);
                    }
                } else {
                    String selected = underlying2List.stream().filter(k -> k.equals(param.getContract())).findFirst().orElse(null);
                    if (StringUtils.isNotEmpty(selected)) {
                        underlying2.getSelectionModel().select(selected);
                    } else {
                        underlying2.getSelectionModel().select(0);
                    }
                }
                param.setUnderlying(newValue);
            }
        });

        // Starts with only the localized "ALL" entry until a selection rebuilds the list.
        underlying2List.add(resourceBundle.getString("ALL"));
        underlying2.setItems(underlying2List);
        // Ignores empty values and the time before any portfolio is selected; during open the
        // param already holds the contract being restored, so nothing is written.
        underlying2.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (StringUtils.isNotEmpty(newValue) && portfolio.getSelectionModel().getSelectedItem() != null) {
                if (loading.get() || showLoading.get()) return;
                refresh();
                param.setContract(newValue);
            }
        });

        portfolioFiltedList = new FilteredList<>(userDataManager.getPortfolioPropertyWithAllList());
        portfolio.setItems(portfolioFiltedList);
        portfolio.setConverter(new PortfolioConverter());
        // Makes sure a user is selected before rebuilding underlyings, then selects "ALL" or,
        // during open, the param's underlying when the new list has it.
        portfolio.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                if (positionTVDialog != null) {
                    if (user.getSelectionModel().getSelectedItem() == null) {
                        user.getSelectionModel().select(0);
                    }

                    selectAllUnderlying();
                    if (!loading.get()) {
                        underlyingCB.getSelectionModel().select(0);

                    } else {
                        String selected = underlyingList.stream().filter(k -> k.equals(param.getUnderlying())).findFirst().orElse(null);
                        if (StringUtils.isNotEmpty(selected)) {
                            underlyingCB.getSelectionModel().select(selected);
                        } else {
                            underlyingCB.getSelectionModel().select(0);
                        }
                    }
                }
                param.setPortfolioId(newValue.getId());
            }
        });

        user.setItems(userDataManager.getTradeUsersWithAll());
        user.setConverter(new UserConverter());
        // For the user with id 0 only entries whose userId is 0 stay visible; for another user,
        // say 7, entries with id 0 or userId 7 stay.
        user.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                //tricky 0 is All
                if (newValue.getUserId() == 0) {
                    portfolioFiltedList.setPredicate(k -> k.getUserId() == 0);
                } else {
                    //ID==0 is All
                    portfolioFiltedList.setPredicate(k -> k.getId() == 0 || k.getUserId() == newValue.getUserId());
                }
                // Outside open the index 0 entry is chosen; during open the portfolio with the
                // param's id is looked up among the filtered items, with index 0 as fallback.
                if (!loading.get()) {
                    //tricky 0 is All
                    portfolio.getSelectionModel().select(0);
                } else {
                    PortfolioProperty port = portfolio.getItems().stream().filter(k -> k.getId() == param.getPortfolioId()).findFirst().orElse(null);
                    if (port != null) {
                        portfolio.getSelectionModel().select(port);
                    } else {
                        portfolio.getSelectionModel().select(0);
                    }
                }
                param.setUserId(newValue.getUserId());
            }
        });

        // The first price is selected before the listener is added, so startup does not notify the
        // table; PriceSelect.valueOf throws IllegalArgumentException for a name that matches no
        // constant.
        calcuPnlPrice.setItems(positionManager.getPositionCalPriceList());
        calcuPnlPrice.setConverter(new StringConverter(resourceBundle));
        calcuPnlPrice.getSelectionModel().selectFirst();
        calcuPnlPrice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            param.setPnlPrice(newValue);
            ((PositionTVController)positionTVDialog.getController()).changePrice(PriceSelect.valueOf(newValue));
        });
    }
    /**
     * Reads PositionManager.LEVELS as user id to portfolio id to underlying keys: id 0 for user
     * gathers keys from every user, id 0 for portfolio gathers them from all of that user's
     * portfolios. computeIfAbsent adds empty maps to LEVELS for ids not yet present. Keys "B" and
     * "A" give ["ALL", "A", "B"].
     */
    private void selectAllUnderlying() {
        if (user.getSelectionModel().getSelectedIndex() < 0 || portfolio.getSelectionModel().getSelectedIndex() < 0) {
           return;
        }
        int userId = user.getSelectionModel().getSelectedItem().getUserId();
        int portfolioId = portfolio.getSelectionModel().getSelectedItem().getId();
        Set<String> underlying = null;
        if (userId == 0) {
            underlying =
                PositionManager.LEVELS.values().stream().flatMap(k -> k.values().stream())
                                      .flatMap(k -> k.keySet().stream()).collect(Collectors.toSet());
        } else if (portfolioId == 0) {
            underlying = PositionManager.LEVELS.computeIfAbsent(userId, k -> new ConcurrentHashMap<>())
                .values().stream()
                .flatMap(k -> k.keySet().stream())
                .collect(Collectors.toSet());
        } else {
            underlying = PositionManager.LEVELS.computeIfAbsent(userId, k -> new ConcurrentHashMap<>())
                                               .computeIfAbsent(portfolioId, k -> new ConcurrentHashMap<>()).keySet();
        }

        underlyingList.clear();
        if (underlying != null) {
            underlyingList.addAll(underlying);
        }
        underlyingList.sort(Comparator.naturalOrder());
        underlyingList.add(0, "ALL");
    }

    /**
     * Collects the contract collections stored under the underlying keys of LEVELS, merging all
     * keys when "ALL" is selected; returns without change while any of the three combos has no
     * selection.
     */
    private void selectAllUnderlying2() {
        if (user.getSelectionModel().getSelectedIndex() < 0
            || portfolio.getSelectionModel().getSelectedIndex() < 0
            || underlyingCB.getSelectionModel().getSelectedIndex() < 0) {
            return;
        }
        int userId = user.getSelectionModel().getSelectedItem().getUserId();
        int portfolioId = portfolio.getSelectionModel().getSelectedItem().getId();
        String underlying = underlyingCB.getSelectionModel().getSelectedItem();
        Set<String> underlying2 = null;
        if (userId == 0) {
            underlying2 = PositionManager.LEVELS.values().stream()
                                                .flatMap(k -> k.values().stream())
                                                .flatMap(k -> k.values().stream())
                                                .flatMap(Collection::stream)
                                                .collect(Collectors.toSet());
        } else if (portfolioId == 0) {
            if ("ALL".equals(underlying)) {
                underlying2 =
                    PositionManager.LEVELS.computeIfAbsent(userId, k -> new ConcurrentHashMap<>())
                                          .values().stream()
                                          .flatMap(k -> k.values().stream())
                                          .flatMap(Collection::stream)
                                          .collect(Collectors.toSet());
            } else {
                underlying2 =
                    PositionManager.LEVELS.computeIfAbsent(userId, k -> new ConcurrentHashMap<>())
                                          .values().stream()
                                          .map(k -> k.get(underlying))
                                          .filter(Objects::nonNull)
                                          .flatMap(Collection::stream)
                                          .collect(Collectors.toSet());
            }
        } else if ("ALL".equals(underlying)) {
            underlying2 = PositionManager.LEVELS.computeIfAbsent(userId, k -> new ConcurrentHashMap<>())
                                                .computeIfAbsent(portfolioId, k -> new ConcurrentHashMap<>())
                                                .values()
                                                .stream()
                                                .flatMap(Collection::stream)
                                                .collect(Collectors.toSet());
        } else {
            // A specific underlying in a specific portfolio may be absent, so get can return null,
            // which leaves only the "ALL" entry.
            underlying2 = PositionManager.LEVELS.computeIfAbsent(userId, k -> new ConcurrentHashMap<>())
                                                .computeIfAbsent(portfolioId, k -> new ConcurrentHashMap<>())
                                                .get(underlying);
        }

        underlying2List.clear();
        if (underlying2 != null) {
            underlying2List.addAll(underlying2);
        }
        underlying2List.sort(Comparator.naturalOrder());
        // The localized label is inserted after sorting so it always stays first.
        underlying2List.add(0, resourceBundle.getString("ALL"));
    }

    @Override
    @SafeVarargs
    public final <T> void open(StringBuilder stringBuilder, T... param) {
        super.open(stringBuilder, param);
        // Without a param, selecting user index 0 runs the listener cascade and fills every combo
        // with defaults.
        if (param == null || param.length == 0) {
            user.getSelectionModel().select(0);
        } else {
            this.param = (PositionWindowParam)param[0];
            try {
                loading.set(true);

                //restore the saved selections while listeners are in loading mode
                excludeZero.setSelected(this.param.isExcludeZeroPosition());
                // Setting the check boxes in code fires no mouse click handler, so the menu item
                // state here and the combo lock below are applied by hand.
                portfolioShow.setSelected(this.param.isPortfolioShow());
                ((PositionTVController)positionTVDialog.getController()).disableViewPortfolioMenuItem(!portfolioShow.isSelected());
                if (StringUtils.isNotEmpty(this.param.getPnlPrice())) {
                    String selected = calcuPnlPrice.getItems().stream().filter(k -> k.equals(this.param.getPnlPrice())).findFirst().orElse(null);
                    if (selected != null) {
                        calcuPnlPrice.getSelectionModel().select(selected);
                    }
                }

                // A positive id selects that trade user; the selection cascade then restores
                // portfolio, underlying and contract from the param.
                if (this.param.getUserId() > 0) {
                    user.getSelectionModel().select(userDataManager.getTradeUser(this.param.getUserId()));
                } else {
                    user.getSelectionModel().select(0);
                }

                if (!this.param.isPortfolioShow()) {
                    user.setDisable(true);
                    portfolio.setDisable(true);
                }

                // Needed because the contract listener skipped refreshing while loading; passes
                // the column sort saved under the POSITION_TV window name.
                refresh(this.param.getChildrenColumnSort().get(StageWindow.POSITION_TV.name()));

            } finally {
                loading.set(false);
            }
        }

        // Runs with or without a param, so the child table always knows the parent dialog.
        positionTVDialog.getController().setParentDialog(parentDialog);
    }

    @Override
    public WindowParam getParamEntity() {
        // Stores the child table's column sort in the param under the child controller's name
        // before returning the param.
        WindowParam windowParam = positionTVDialog.getController().getParamEntity();
        if (windowParam != null) {
            param.getChildrenColumnSort().put(positionTVDialog.getController().name(), windowParam.getColumnSortList());
        }

        return param;
    }

    @Override
    public void onPortfolioAdded(PortfolioProperty portfolioProperty) {

    }

    @Override
    public void onPortfolioRemoved(PortfolioProperty portfolioProperty) {
        // Compares by identity; falling back to index 0 fires the portfolio listener, which
        // rebuilds the underlyings.
        PortfolioProperty portfolioSelected = portfolio.getSelectionModel().getSelectedItem();
        if (portfolioSelected == portfolioProperty) {
            portfolio.getSelectionModel().select(0);
        }
    }

    @Override
    public void onPortfolioNameChange(PortfolioProperty portfolioProperty) {
        PortfolioProperty portfolioSelected = portfolio.getSelectionModel().getSelectedItem();
        // Updates the prompt for the selected portfolio, and the refresh rebuilds the table and
        // tab title with the new name.
        if (portfolioSelected == portfolioProperty) {
            portfolio.setPromptText(portfolioProperty.getName());
        }
        refresh();

    }

    @Override
    public void closeWindow() {
        // Also destroys the embedded table after the base class closes the window.
        super.closeWindow();
        ((PositionTVController)positionTVDialog.getController()).destroyTV();
    }

    @FXML
    public void exportCSV() {
        // The flag tells the export whether portfolio detail is hidden, matching the table build.
        positionManager.exportPositionToCsv(((PositionTVController)positionTVDialog.getController()).posTV, !portfolioShow.isSelected());
    }
    public void refresh() {
        refresh(null);
    }
    /**
     * Returns early unless all four combos have a selection; the tab title joins the four display
     * values with "-", such as userName-portfolioName-underlying-contract.
     */
    public void refresh(List<String> posColumnSort) {
        if(user.getSelectionModel().getSelectedIndex() < 0 || portfolio.getSelectionModel().getSelectedIndex() < 0
            || underlyingCB.getSelectionModel().getSelectedIndex() < 0 || underlying2.getSelectionModel().getSelectedIndex() < 0){
            return;
        }

        if (tab != null) {
            tab.setText(Joiner.on("-").join(user.getSelectionModel().getSelectedItem().getUserName(),
                portfolio.getSelectionModel().getSelectedItem().getName(),
                underlyingCB.getSelectionModel().getSelectedItem(),
                underlying2.getSelectionModel().getSelectedItem()));
        }
        int userId = user.getSelectionModel().getSelectedItem().getUserId();
        int portfolioId = portfolio.getSelectionModel().getSelectedItem().getId();
        String underlying = underlyingCB.getSelectionModel().getSelectedItem();
        String underlying_2 = underlying2.getSelectionModel().getSelectedItem();
        // The table expects the literal "ALL" for contracts, while the combo shows the localized
        // label.
        if (underlying_2.equals(resourceBundle.getString("ALL"))) {
            underlying_2 = "ALL";
        }

        boolean excludeZeroPosition =  excludeZero.isSelected();
        ((PositionTVController)positionTVDialog.getController()).buildTV(userId, portfolioId, excludeZeroPosition, !portfolioShow.isSelected(), underlying, underlying_2, posColumnSort);
    }

    /**
     * Adds a new position's underlying and contract to the open lists without a rebuild, and only
     * when the position passes the current filters; new entries are appended unsorted.
     */
    public void onNewPositionAdded(PositionProperty pp) {
        if(user.getSelectionModel().getSelectedIndex() < 0 || portfolio.getSelectionModel().getSelectedIndex() < 0
            || underlyingCB.getSelectionModel().getSelectedIndex() < 0 || this.underlying2.getSelectionModel().getSelectedIndex() < 0){
            return;
        }

        if (excludeZero.isSelected() && pp.getNetPosition() == 0) {
            return;
        }
        int selectedUserId = user.getSelectionModel().getSelectedItem().getUserId();
        int selectedPortfolioId = portfolio.getSelectionModel().getSelectedItem().getId();
        String selectedUnderlying = underlyingCB.getSelectionModel().getSelectedItem();
        int userId = pp.getUserId();
        int portfolioId = pp.getPortfolioId();
        ProductDataDto instrument = InstrumentManager.getInstrument(pp.getProductId());

        String underlying = instrument.getUnderlying();
        String underlying2 = null;
        // Options contribute their second underlying, futures their own product id, and other
        // instrument types no contract.
        if (instrument.isOption()) {
            underlying2 = instrument.getUnderlying2();
        } else if (instrument.isFuture()) {
            underlying2 = instrument.getProductId();
        }

        // A selected user or portfolio id of 0 means "All", so only positive ids filter; selected
        // user 5 and a position of user 6 return here.
        if (selectedUserId > 0 && selectedUserId != userId) {
            return;
        }

        if (selectedPortfolioId > 0 && selectedPortfolioId != portfolioId) {
            return;
        }

        // The underlying is added once the user and portfolio match, even when another underlying
        // is selected; the contract is added only under "ALL" or the matching underlying.
        if (!underlyingList.contains(underlying)) {
            underlyingList.add(underlying);
        }
        if (!"ALL".equals(selectedUnderlying) && !selectedUnderlying.equals(underlying)) {
            return;
        }

        if (underlying2 != null && !underlying2List.contains(underlying2)) {
            underlying2List.add(underlying2);
        }
    }

    public void onOncePositionChange(PositionProperty position) {
        // Refreshes only when zero positions are hidden and portfolios are shown, so a position's
        // net reaching zero takes it out of the table.
        if (excludeZero.isSelected() && portfolioShow.isSelected()) {
            refresh();
        }
    }

    public void onMarginRatioAdjustment(double val) {
        // Applies a value set elsewhere and records it as the saved value.
        resetSpinnerValue(marginRatioAdjustment, val);
    }

}
