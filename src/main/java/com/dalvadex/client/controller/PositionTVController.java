/*
 * Shows a user's positions for a portfolio as a tree table of quantities, prices, P&L, margin and
 * greeks, and offers order, close-position and tree-level actions from each row's context menu.
 * start() runs initTableView, which builds the cell-rendering callbacks first and then binds every
 * column to a PositionProperty field, installs listeners and the row factory. buildTV asks
 * PositionHelper for a new tree under a fresh uuid, releasing the previous one, and can apply a
 * visible-and-ordered column list. Column layout is saved under "position_" plus the parent dialog
 * controller's name whenever the column list changes. changePrice re-points the price and P&L
 * columns to another set of properties.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.engine.view.PositionHelper;
import com.dalvadex.client.model.view.PositionProperty;
import com.dalvadex.client.model.window.WindowParam;
import com.dalvadex.client.util.ComponentColumnUtil;
import com.dalvadex.client.util.FormatUtil;
import com.dalvadex.client.util.GUIUtils;
import com.dalvadex.client.util.TableViewUtils;
import com.dalvadex.common.messages.PriceSelect;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.NumberUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.util.Callback;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class PositionTVController extends BaseDialogController {

    /**
     * The tree table whose root buildTV replaces on each call and destroyTV clears; every column
     * below is one of its columns.
     */
    @FXML
    public TreeTableView<PositionProperty> posTV;

    @FXML
    public TreeTableColumn openPosition;

    @FXML
    public TreeTableColumn position;

    @FXML
    public TreeTableColumn DTM;

    /**
     * The five base-greek columns are matched by id inside geeksCallback, which blanks them on
     * rows that have no product description unless the row is a PRODUCT_ID row.
     */
    @FXML
    public TreeTableColumn deltaBase;

    @FXML
    public TreeTableColumn gammaBase;

    @FXML
    public TreeTableColumn vegaBase;

    @FXML
    public TreeTableColumn thetaBase;

    @FXML
    public TreeTableColumn rhoBase;


    public TreeTableColumn deltaHand;

    public TreeTableColumn gamma;

    public TreeTableColumn deltaCNY;

    public TreeTableColumn gammaCNY;

    public TreeTableColumn deltaCashOnePercent;

    public TreeTableColumn gammaCashOnePercent;

    public TreeTableColumn gammaOnePercent;

    public TreeTableColumn vega;

    public TreeTableColumn theta;

    public TreeTableColumn rho;

    public TreeTableColumn preSettle;

    public TreeTableColumn margin;

    public TreeTableColumn symbol;

    public TreeTableColumn positionTotal;

    public TreeTableColumn lastPx;

    public TreeTableColumn positionPnl;

    public TreeTableColumn tradePnl;

    public TreeTableColumn pnl;

    public TreeTableColumn trdAdj;

    /**
     * Reassigned every time the row factory creates a row, so it holds the item of the most
     * recently built row; each row's item is bound to viewPortfolioDisable, so all rows follow
     * that one flag.
     */
    private MenuItem viewPortfolioMenuItem;

    @Resource
    private PositionHelper positionHelper;

    /**
     * Shared by all instances: four decimals for base greeks and gamma, two for deltaHand and
     * gammaOnePercent, zero for the other greek and money columns.
     */
    private static DecimalFormat greeksDecimalFormat4 = FormatUtil.getDecimalFormatter(4);

    private static DecimalFormat greeksDecimalFormat2 = FormatUtil.getDecimalFormatter(2);

    private static DecimalFormat greeksDecimalFormat0 = FormatUtil.getDecimalFormatter(0);

    /**
     * Key of the tree currently registered with PositionHelper; replaced on every buildTV and used
     * to release the previous tree first.
     */
    private String uuid;

    /**
     * The six cell factories are null until initCallback runs, which is why initTableView calls it
     * before assigning any cell factory.
     */
    private Callback<TreeTableColumn<PositionProperty, Double>, TreeTableCell<PositionProperty, Double>> geeksCallback;

    private Callback<TreeTableColumn<PositionProperty, Double>, TreeTableCell<PositionProperty, Integer>> positionQtyCallback;

    private Callback<TreeTableColumn<PositionProperty, Double>, TreeTableCell<PositionProperty, Double>> positionLastPriceCallback;

    private Callback<TreeTableColumn<PositionProperty, Double>, TreeTableCell<PositionProperty, Double>> positionMoneyCallback;

    private Callback<TreeTableColumn<PositionProperty, String>, TreeTableCell<PositionProperty, String>> symbolCallback;

    private Callback<TreeTableColumn<PositionProperty, String>, TreeTableCell<PositionProperty, String>> positionStatStringCallback;

    /**
     * Style class that symbolCallback adds to PRODUCT_ID rows and strips from every other row.
     */
    private static final String STYLE_NO_ARROW = "no-arrow";

    /**
     * Backs the disable state of every row's view-portfolio menu item;
     * disableViewPortfolioMenuItem sets it.
     */
    private BooleanProperty viewPortfolioDisable = new SimpleBooleanProperty();

    /**
     * Ensures the custom table menu is installed only once, even if the table's size drops to zero
     * and grows again.
     */
    private AtomicBoolean customContextMenuInit = new AtomicBoolean();

    /**
     * Holds the last non-empty column list given to buildTV; while it is empty, setParentDialog
     * restores the saved layout instead.
     */
    private List<String> columnSortList;


    @Override
    public void start() {
        // Builds the callbacks, column bindings and listeners; buildTV relies on the cell
        // factories installed here.
        initTableView();
    }

    @Override
    public void setParentDialog(FXMLDialog dialog) {
        super.setParentDialog(dialog);
        // An explicit list from buildTV takes precedence: once columnSortList is set, the saved
        // layout is not applied. If this runs before buildTV, the saved layout is applied first
        // and a later non-empty list from buildTV overrides it.
        if (parentDialog != null
                && CollectionUtils.isEmpty(columnSortList)) {
            ComponentColumnUtil.setColumns(posTV, "position_" + parentDialog.getController().name());
        }
    }

    /**
     * Shorthand with no zero-position exclusion, portfolio not hidden, both underlying filters
     * "ALL" and no exclusion sets.
     */
    public TreeItem<PositionProperty> buildTV(int userId, int portfolioId, List<String> columnSortList) {
        return buildTV(userId, portfolioId, false, false, "ALL", "ALL", columnSortList);
    }

    /**
     * Like the shorthand above, but passes the expiration and future-contract exclusion sets
     * through.
     */
    public TreeItem<PositionProperty> buildTV(int userId, int portfolioId, Set<String> excludeExpiration, Set<String> excludeFutureContract
            , List<String> columnSortList) {
        return buildTV(userId, portfolioId, false, false, "ALL", "ALL", excludeExpiration, excludeFutureContract, columnSortList);
    }

    public TreeItem<PositionProperty> buildTV(int userId, int portfolioId
            , boolean excludeZeroPosition, boolean hidePortfolio, String underlying
            , String underlying2, List<String> columnSortList) {
        // Passes null for both exclusion sets.
        return buildTV(userId, portfolioId, excludeZeroPosition, hidePortfolio, underlying, underlying2, null, null, columnSortList);
    }

    public TreeItem<PositionProperty> buildTV(int userId, int portfolioId
            , boolean excludeZeroPosition, boolean hidePortfolio, String underlying, String underlying2
            , Set<String> excludeOption, Set<String> excludeFuture, List<String> columnSortList) {
        // Releases the tree registered under the previous uuid before a new one is requested, so
        // repeated calls do not leave older trees registered with the helper.
        if (StringUtils.isNotEmpty(uuid)) {
            positionHelper.removePositionsTree(uuid);
        }
        // The new uuid is assigned inside the argument list, so the field already names the
        // requested tree when the call returns.
        TreeItem<PositionProperty> treeItem = positionHelper.getPositionsByPortfolio(userId, PositionHelper.ServiceType.POSITION
                , portfolioId, uuid = UUID.randomUUID().toString(), null, true, true, excludeZeroPosition
                , hidePortfolio, underlying, underlying2, excludeOption, excludeFuture);
        posTV.setRoot(treeItem);
        // A null or empty list leaves column visibility, order and the stored columnSortList
        // unchanged.
        if (!CollectionUtils.isEmpty(columnSortList)) {
            this.columnSortList = columnSortList;
            // A column is shown only if its id is in the list; hiding the symbol column is
            // immediately undone by its visibility listener.
            for (TreeTableColumn<PositionProperty, ?> column : posTV.getColumns()) {
                column.setVisible(columnSortList.contains(column.getId()));
            }
            // Orders columns by their position in the list via ComponentColumnUtil.columnSort;
            // reordering changes the columns list, so the list-change listener in initTableView
            // also saves the layout. For example, ["pnl","symbol"] puts pnl before symbol.
            posTV.getColumns().sort((o1, o2) -> ComponentColumnUtil.columnSort(columnSortList, o1.getId(), o2.getId()));
        }
        return treeItem;
    }

    public void destroyTV() {
        // uuid is not cleared here, so a later buildTV asks the helper to remove the same uuid
        // again before building.
        if (StringUtils.isNotEmpty(uuid)) {
            positionHelper.removePositionsTree(uuid);
        }
        posTV.setRoot(null);
    }

    /**
     * Each factory returns a new centered or left-aligned cell per call; all cells read their
     * row's PositionProperty to decide whether to show text.
     */
    private void initCallback() {
        // Used by every greek column. NaN renders "--"; the decimal count is chosen by comparing
        // the cell's column id with known column ids.
        geeksCallback = column -> {
            TreeTableCell<PositionProperty, Double> tc = new TreeTableCell<PositionProperty, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty) {
                        // The row's item can be null, for example when the cell is not yet
                        // attached to a filled row, and the text is then cleared.
                        PositionProperty positionProperty = getTreeTableRow().getItem();
                        // base greeks are only shown on product rows or rows with a description
                        if (positionProperty == null
                                || (StringUtils.isEmpty(positionProperty.getProductDesc())
                                && (deltaBase.getId().equals(column.getId())
                                || gammaBase.getId().equals(column.getId())
                                || vegaBase.getId().equals(column.getId())
                                || thetaBase.getId().equals(column.getId())
                                || rhoBase.getId().equals(column.getId())
                        ) && positionProperty.getTreeTitleType() != PositionHelper.TreeTitleType.PRODUCT_ID)) {
                            setText(null);
                        } else {
                            if (Double.isNaN(item)) {
                                setText("--");
                            } else if (deltaBase.getId().equals(column.getId())
                                    || gammaBase.getId().equals(column.getId())
                                    || vegaBase.getId().equals(column.getId())
                                    || thetaBase.getId().equals(column.getId())
                                    || rhoBase.getId().equals(column.getId())
                                    || gamma.getId().equals(column.getId())) {
                                // Base greeks and gamma use four decimals.
                                setText(greeksDecimalFormat4.format(BigDecimal.valueOf(item)));
                            } else if (deltaHand.getId().equals(column.getId())
                                    || gammaOnePercent.getId().equals(column.getId())) {
                                // deltaHand and gammaOnePercent use two decimals; any other greek
                                // column falls through to zero decimals.
                                setText(greeksDecimalFormat2.format(BigDecimal.valueOf(item)));
                            } else {
                                setText(greeksDecimalFormat0.format(BigDecimal.valueOf(item)));
                            }
                        }
                    } else {
                        setText(null);
                    }
                }
            };
            tc.setAlignment(Pos.CENTER);
            return tc;
        };
        // Used by positionTotal, trdAdj and DTM. The row filter is checked before the empty flag,
        // so aggregate rows without a description stay blank. A zero or null value shows "0",
        // except in DTM where it shows "--": net position 0 gives "0", dtm 0 gives "--".
        positionQtyCallback = column -> {
            TreeTableCell<PositionProperty, Integer> tc = new TreeTableCell<PositionProperty, Integer>() {
                @Override
                protected void updateItem(Integer item, boolean empty) {
                    super.updateItem(item, empty);
                    PositionProperty positionProperty = getTreeTableRow().getItem();
                    if (positionProperty == null
                            || (StringUtils.isEmpty(positionProperty.getProductDesc())
                            && positionProperty.getTreeTitleType() != PositionHelper.TreeTitleType.PRODUCT_ID)
                    ) {
                        setText(null);
                    } else {
                        if (!empty) {
                            if (item != null && item != 0) {
                                setText(item.toString());
                            } else {
                                if (DTM.getId().equals(column.getId())) {
                                    setText("--");
                                } else {
                                    setText("0");
                                }
                            }
                        } else {
                            setText(null);
                        }
                    }
                }
            };
            tc.setAlignment(Pos.CENTER);
            return tc;
        };
        // Used by lastPx and preSettle. NaN and Double.MAX_VALUE both render "--"; otherwise the
        // number of decimals comes from the instrument's price scale, so a price scale of 2 prints
        // two decimals. An unknown product leaves the cell blank.
        positionLastPriceCallback = new Callback<TreeTableColumn<PositionProperty, Double>, TreeTableCell<PositionProperty, Double>>() {
            @Override
            public TreeTableCell<PositionProperty, Double> call(TreeTableColumn<PositionProperty, Double> column) {
                TreeTableCell<PositionProperty, Double> tc = new TreeTableCell<PositionProperty, Double>() {
                    @Override
                    protected void updateItem(Double item, boolean empty) {
                        super.updateItem(item, empty);
                        PositionProperty positionProperty = getTreeTableRow().getItem();
                        if (positionProperty == null
                                || (StringUtils.isEmpty(positionProperty.getProductDesc())
                                && positionProperty.getTreeTitleType() != PositionHelper.TreeTitleType.PRODUCT_ID)
                        ) {
                            setText(null);
                        } else {
                            if (!empty) {
                                if (Double.isNaN(item) || Double.MAX_VALUE == item) {
                                    setText("--");
                                } else {
                                    // price precision follows the instrument's price scale
                                    ProductDataDto instrument = InstrumentManager.getInstrument(positionProperty.getProductId());
                                    if (instrument != null) {
                                        DecimalFormat decimalFormat = FormatUtil.getDecimalFormatter(instrument.getPriceScale());
                                        setText(decimalFormat.format(BigDecimal.valueOf(item)));
                                    } else {
                                        setText(null);
                                    }
                                }
                            } else {
                                setText(null);
                            }
                        }
                    }
                };
                tc.setAlignment(Pos.CENTER);
                return tc;
            }
        };
        // Used by positionPnl, tradePnl, pnl and margin. Unlike the other factories it has no row
        // filter, so aggregate rows show their values too, always with zero decimals.
        positionMoneyCallback = column -> {
            TreeTableCell<PositionProperty, Double> tc = new TreeTableCell<PositionProperty, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty) {
                        if (Double.isNaN(item)) {
                            setText("--");
                        } else {
                            setText(greeksDecimalFormat0.format(item));
                        }
                    } else {
                        setText(null);
                    }
                }
            };
            tc.setAlignment(Pos.CENTER);
            return tc;
        };

        // Rows are reused across tree items, so the class must be removed when a row later shows a
        // non-product item; otherwise a recycled row would keep its hidden arrow.
        symbolCallback = column -> {
            TreeTableCell<PositionProperty, String> tc = new TreeTableCell<PositionProperty, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty) {
                        if (item == null) {
                            setText(null);
                        } else {
                            PositionProperty positionProperty = getTreeTableRow().getItem();
                            if (positionProperty == null) {
                                setText(null);
                            } else {
                                // product rows are leaves, so hide their disclosure arrow
                                if (positionProperty.getTreeTitleType() == PositionHelper.TreeTitleType.PRODUCT_ID) {
                                    // The contains check keeps the class from being added twice to
                                    // the same row.
                                    if (!getTreeTableRow().getStyleClass().contains(STYLE_NO_ARROW)) {
                                        getTreeTableRow().getStyleClass().add(STYLE_NO_ARROW);
                                    }
                                } else {
                                    getTreeTableRow().getStyleClass().removeAll(STYLE_NO_ARROW);
                                }
                                setText(item);
                            }
                        }
                    } else {
                        setText(null);
                    }
                }
            };
            tc.setAlignment(Pos.CENTER_LEFT);
            return tc;
        };

        // Used by the openPosition and position text columns; it applies the same
        // description-or-product-row filter as the quantity and price factories.
        positionStatStringCallback = column -> {
            TreeTableCell<PositionProperty, String> tc = new TreeTableCell<PositionProperty, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty) {
                        if (item == null) {
                            setText(null);
                        } else {
                            PositionProperty positionProperty = getTreeTableRow().getItem();
                            if (positionProperty == null) {
                                setText(null);
                            } else {
                                if (StringUtils.isEmpty(positionProperty.getProductDesc())
                                        && positionProperty.getTreeTitleType() != PositionHelper.TreeTitleType.PRODUCT_ID) {
                                    setText(null);
                                } else {
                                    setText(item);
                                }
                            }
                        }
                    } else {
                        setText(null);
                    }
                }
            };
            tc.setAlignment(Pos.CENTER);
            return tc;
        };
    }

    private void initTableView() {
        initCallback();
        // install the custom table menu once, when the table first gets a non-zero size
        posTV.layoutBoundsProperty().addListener((ChangeListener<Bounds>) (observable, oldValue, newValue) -> {
            if (NumberUtil.isEq(oldValue.getWidth(), 0D)
                    && NumberUtil.isEq(oldValue.getHeight(), 0D)
                    && (!NumberUtil.isEq(newValue.getWidth(), 0D)
                    || !NumberUtil.isEq(newValue.getHeight(), 0D))) {
                if (customContextMenuInit.compareAndSet(false, true)) {
                    Platform.runLater(() -> {
                        TableViewUtils.addCustomTableMenu(posTV, () ->
                                ComponentColumnUtil.saveColumns(posTV, "position_" + parentDialog.getController().name()));
                    });
                }
            }
        });
        // Any change to the column list, such as a drag reorder or the sort in buildTV, saves the
        // layout; changes before a parent dialog is set are not saved. Visibility toggles do not
        // change the list and do not trigger this listener.
        posTV.getColumns().addListener((ListChangeListener) observable -> {
            if (parentDialog != null) {
                ComponentColumnUtil.saveColumns(posTV, "position_" + parentDialog.getController().name());
            }
        });
        // the symbol column cannot be hidden
        symbol.visibleProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (!newValue) {
                symbol.setVisible(true);
            }
        });
        symbol.setCellValueFactory(new TreeItemPropertyValueFactory("symbol"));
        symbol.setCellFactory(symbolCallback);
        symbol.setUserData(false);

        openPosition.setCellValueFactory(new TreeItemPropertyValueFactory("openPosition"));
        openPosition.setCellFactory(positionStatStringCallback);


        position.setCellValueFactory(new TreeItemPropertyValueFactory("position"));
        position.setCellFactory(positionStatStringCallback);

        // The column named positionTotal reads the netPosition property, the same value
        // closePosition uses.
        positionTotal.setCellValueFactory(new TreeItemPropertyValueFactory("netPosition"));
        positionTotal.setCellFactory(positionQtyCallback);

        trdAdj.setCellValueFactory(new TreeItemPropertyValueFactory("tradeAdjustment"));
        trdAdj.setCellFactory(positionQtyCallback);

        // lastPx starts on "lastPx"; changePrice later replaces this factory, and its default
        // branch uses "lastPx2" instead.
        lastPx.setCellValueFactory(new TreeItemPropertyValueFactory("lastPx"));
        lastPx.setCellFactory(positionLastPriceCallback);

        positionPnl.setCellValueFactory(new TreeItemPropertyValueFactory("positionPnl"));
        positionPnl.setCellFactory(positionMoneyCallback);

        tradePnl.setCellValueFactory(new TreeItemPropertyValueFactory("tradePnl"));
        tradePnl.setCellFactory(positionMoneyCallback);

        pnl.setCellValueFactory(new TreeItemPropertyValueFactory("pnl"));
        pnl.setCellFactory(positionMoneyCallback);

        deltaBase.setCellValueFactory(new TreeItemPropertyValueFactory("deltaBase"));
        deltaBase.setCellFactory(geeksCallback);

        gammaBase.setCellValueFactory(new TreeItemPropertyValueFactory("gammaBase"));
        gammaBase.setCellFactory(geeksCallback);

        vegaBase.setCellValueFactory(new TreeItemPropertyValueFactory("vegaBase"));
        vegaBase.setCellFactory(geeksCallback);

        thetaBase.setCellValueFactory(new TreeItemPropertyValueFactory("thetaBase"));
        thetaBase.setCellFactory(geeksCallback);

        rhoBase.setCellValueFactory(new TreeItemPropertyValueFactory("rhoBase"));
        rhoBase.setCellFactory(geeksCallback);

        deltaHand.setCellValueFactory(new TreeItemPropertyValueFactory("deltaHand"));
        deltaHand.setCellFactory(geeksCallback);

        gamma.setCellValueFactory(new TreeItemPropertyValueFactory("gamma"));
        gamma.setCellFactory(geeksCallback);

        deltaCNY.setCellValueFactory(new TreeItemPropertyValueFactory("deltaCNY"));
        deltaCNY.setCellFactory(geeksCallback);

        gammaCNY.setCellValueFactory(new TreeItemPropertyValueFactory("gammaCNY"));
        gammaCNY.setCellFactory(geeksCallback);

        deltaCashOnePercent.setCellValueFactory(new TreeItemPropertyValueFactory("deltaCashOnePercent"));
        deltaCashOnePercent.setCellFactory(geeksCallback);

        gammaCashOnePercent.setCellValueFactory(new TreeItemPropertyValueFactory("gammaCashOnePercent"));
        gammaCashOnePercent.setCellFactory(geeksCallback);

        gammaOnePercent.setCellValueFactory(new TreeItemPropertyValueFactory("gammaOnePercent"));
        gammaOnePercent.setCellFactory(geeksCallback);

        vega.setCellValueFactory(new TreeItemPropertyValueFactory("vega"));
        vega.setCellFactory(geeksCallback);

        theta.setCellValueFactory(new TreeItemPropertyValueFactory("theta"));
        theta.setCellFactory(geeksCallback);

        rho.setCellValueFactory(new TreeItemPropertyValueFactory("rho"));
        rho.setCellFactory(geeksCallback);

        // DTM uses the quantity factory, which is why that factory shows "--" rather than "0" for
        // this column.
        DTM.setCellValueFactory(new TreeItemPropertyValueFactory("dtm"));
        DTM.setCellFactory(positionQtyCallback);

        preSettle.setCellValueFactory(new TreeItemPropertyValueFactory("prevSettlement"));
        preSettle.setCellFactory(positionLastPriceCallback);

        margin.setCellValueFactory(new TreeItemPropertyValueFactory("margin"));
        margin.setCellFactory(positionMoneyCallback);

        // An empty label replaces the default placeholder text when the tree has no rows.
        posTV.setPlaceholder(new Label(""));
        posTV.setTableMenuButtonVisible(true);

        // Any click in the table, including on the header or empty space, calls the inherited
        // onProductSelect.
        posTV.setOnMouseClicked(event -> onProductSelect());

        // Each row gets its own menu items and context menu; the actions act on the current
        // selection, not on the row that was right-clicked.
        posTV.setRowFactory(tableView -> {
            TreeTableRow<PositionProperty> row = new TreeTableRow<>();
            MenuItem quickOrderMenuItem = new MenuItem(resourceBundle.getString("quickOrder"));
            quickOrderMenuItem.setOnAction((event) -> showingCommonTrading());

            MenuItem litumOrder = new MenuItem(resourceBundle.getString("litumOrder"));
            litumOrder.setOnAction((event) -> showingQuickTrading());

            MenuItem closePositionMenuItem = new MenuItem(resourceBundle.getString("ClosePosition"));
            closePositionMenuItem.setOnAction((event) -> closePosition());

            MenuItem autoFitColumnSizeMenuItem = new MenuItem(resourceBundle.getString("autoFitColumnSize"));
            autoFitColumnSizeMenuItem.setOnAction(event -> GUIUtils.autoFitTreeTable(posTV));

            // Assigned to the field, so each new row overwrites it; the disable binding keeps
            // every row's item in step.
            viewPortfolioMenuItem = new MenuItem(resourceBundle.getString("viewPortfolio"));
            viewPortfolioMenuItem.setOnAction(event -> view(posTV.getRoot(), PositionHelper.TreeTitleType.PORTFOLIO));
            viewPortfolioMenuItem.disableProperty().bind(viewPortfolioDisable);


            MenuItem viewUnderlyingMenuItem = new MenuItem(resourceBundle.getString("viewUnderlying"));
            // The four view items collapse the tree at portfolio, underlying, base-contract or
            // contract level through view().
            viewUnderlyingMenuItem.setOnAction(event -> view(posTV.getRoot(), PositionHelper.TreeTitleType.EXCHANGE_UNDERLYING));

            MenuItem viewBaseContractMenuItem = new MenuItem(resourceBundle.getString("viewBaseContract"));
            viewBaseContractMenuItem.setOnAction(event -> view(posTV.getRoot(), PositionHelper.TreeTitleType.UNDERLYING_2));

            MenuItem viewContractMenuItem = new MenuItem(resourceBundle.getString("viewContract"));
            viewContractMenuItem.setOnAction(event -> view(posTV.getRoot(), PositionHelper.TreeTitleType.PRODUCT_ID));

            ContextMenu contextMenu = new ContextMenu();

            // risk users get no trading actions
            if (userDataManager.isRisk()) {
                contextMenu.getItems().addAll(
                        autoFitColumnSizeMenuItem
                        , viewPortfolioMenuItem
                        , viewUnderlyingMenuItem
                        , viewBaseContractMenuItem
                        , viewContractMenuItem);
            } else {
                // Traders additionally get the quick order, litum order and close-position actions
                // ahead of the view items.
                contextMenu.getItems()
                        .addAll(quickOrderMenuItem
                                , litumOrder
                                , closePositionMenuItem
                                , autoFitColumnSizeMenuItem
                                , viewPortfolioMenuItem
                                , viewUnderlyingMenuItem
                                , viewBaseContractMenuItem
                                , viewContractMenuItem);
            }

            // Empty rows get no context menu; the binding switches as rows are recycled between
            // empty and filled.
            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(contextMenu));

            return row;
        });
    }

    public void disableViewPortfolioMenuItem(boolean disable) {
        viewPortfolioDisable.set(disable);
    }

    // collapses nodes of the given level and expands all others
    private void view(TreeItem<PositionProperty> root, PositionHelper.TreeTitleType treeTitleType) {
        if (root == null) {
            return;
        }
        // Recurses depth-first over every node. With EXCHANGE_UNDERLYING, portfolio nodes expand
        // and underlying nodes collapse, so the tree shows down to underlying level; deeper nodes
        // are set expanded but stay hidden until their parent opens.
        if (((PositionProperty) root.getValue()).getTreeTitleType() == treeTitleType) {
            root.setExpanded(false);
        } else {
            root.setExpanded(true);
        }
        for (TreeItem<PositionProperty> node : root.getChildren()) {
            view(node, treeTitleType);
        }
    }

    @Override
    protected String getSelectProduct() {
        TreeItem<PositionProperty> item = posTV.getSelectionModel().getSelectedItem();
        if (item != null) {
            PositionProperty property = item.getValue();
            if (property != null && StringUtils.isNotEmpty(property.getProductId())) {
                return property.getProductId();
            }
        }
        return super.getSelectProduct();
    }

    private void showingCommonTrading() {
        // Does nothing when no product can be resolved.
        String productId = getSelectProduct();
        if (StringUtils.isNotEmpty(productId)) {
            showCommonTrading(productId, 0, true);
        }
    }

    private void showingQuickTrading() {
        // Same selection rule as showingCommonTrading, but opens the quick-trading dialog.
        String productId = getSelectProduct();
        if (StringUtils.isNotEmpty(productId)) {
            showQuickTrading(productId, 0, true);
        }
    }

    private void closePosition() {
        TreeItem<PositionProperty> item = posTV.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        PositionProperty property = item.getValue();
        // Aggregate rows without a product id cannot be closed.
        if (property == null || StringUtils.isEmpty(property.getProductId())) {
            return;
        }
        int netPosition = property.getNetPosition();
        if (netPosition == 0) {
            return;
        }
        // Opens a FAK order on the opposite side for the absolute net position: net +5 gives SELL
        // 5, net -3 gives BUY 3, and a flat position opens nothing.
        Side side = netPosition > 0 ? Side.SELL : Side.BUY;
        showFakCommonTrading(parentDialog, property.getProductId(), side, Math.abs(netPosition), property.getPortfolioId());
    }

    void changePrice(PriceSelect priceSelect) {
        // Each price mode re-points the same four columns (price, pnl, tradePnl, positionPnl) to
        // that mode's properties. For example, SETTLE_PRICE uses settlePx and the settle P&L
        // fields, while null or any unlisted mode falls back to the last-price set. preSettle and
        // margin are not affected.
        if (PriceSelect.THEO_PRICE_POSITION == priceSelect) {
            lastPx.setCellValueFactory(new TreeItemPropertyValueFactory("theoPx"));
            pnl.setCellValueFactory(new TreeItemPropertyValueFactory("mttPnl"));
            tradePnl.setCellValueFactory(new TreeItemPropertyValueFactory("mttTradePnl"));
            positionPnl.setCellValueFactory(new TreeItemPropertyValueFactory("mttPositionPnl"));
        } else if (PriceSelect.THEO_PRICE_QUOTE == priceSelect) {
            lastPx.setCellValueFactory(new TreeItemPropertyValueFactory("pricingTheoPx"));
            pnl.setCellValueFactory(new TreeItemPropertyValueFactory("pricingTheoPnl"));
            tradePnl.setCellValueFactory(new TreeItemPropertyValueFactory("pricingTheoTradePnl"));
            positionPnl.setCellValueFactory(new TreeItemPropertyValueFactory("pricingTheoPositionPnl"));
        } else if (PriceSelect.OPPONENT_PRICE == priceSelect) {
            lastPx.setCellValueFactory(new TreeItemPropertyValueFactory("opponentPx"));
            pnl.setCellValueFactory(new TreeItemPropertyValueFactory("opponentPnl"));
            tradePnl.setCellValueFactory(new TreeItemPropertyValueFactory("opponentTradePnl"));
            positionPnl.setCellValueFactory(new TreeItemPropertyValueFactory("opponentPositionPnl"));
        } else if (PriceSelect.SETTLE_PRICE == priceSelect) {
            lastPx.setCellValueFactory(new TreeItemPropertyValueFactory("settlePx"));
            pnl.setCellValueFactory(new TreeItemPropertyValueFactory("settlePnl"));
            tradePnl.setCellValueFactory(new TreeItemPropertyValueFactory("settleTradePnl"));
            positionPnl.setCellValueFactory(new TreeItemPropertyValueFactory("settlePositionPnl"));
        } else if (PriceSelect.CLOSE_PRICE == priceSelect) {
            lastPx.setCellValueFactory(new TreeItemPropertyValueFactory("closePx"));
            pnl.setCellValueFactory(new TreeItemPropertyValueFactory("closePnl"));
            tradePnl.setCellValueFactory(new TreeItemPropertyValueFactory("closeTradePnl"));
            positionPnl.setCellValueFactory(new TreeItemPropertyValueFactory("closePositionPnl"));
        } else {
            lastPx.setCellValueFactory(new TreeItemPropertyValueFactory("lastPx2"));
            pnl.setCellValueFactory(new TreeItemPropertyValueFactory("lastPnl"));
            tradePnl.setCellValueFactory(new TreeItemPropertyValueFactory("lastTradePnl"));
            positionPnl.setCellValueFactory(new TreeItemPropertyValueFactory("lastPositionPnl"));
        }
        // Makes the visible cells re-read their values through the new value factories.
        posTV.refresh();
    }

    @Override
    public String name() {
        // Identifies this window type by its StageWindow constant.
        return StageWindow.POSITION_TV.name();
    }

    @Override
    public WindowParam getParamEntity() {
        // Returns the ids of the visible columns in their current display order, the same form
        // buildTV accepts as columnSortList; hidden columns are left out.
        WindowParam windowParam = new WindowParam();
        List<String> columnSortList = new ArrayList<>();
        for (TreeTableColumn<PositionProperty, ?> column : posTV.getColumns()) {
            if (column.isVisible()) {
                columnSortList.add(column.getId());
            }
        }
        windowParam.setColumnSortList(columnSortList);
        return windowParam;
    }
}
