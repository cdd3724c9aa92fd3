/*
 * Lets the user pick option series, one row per exchange, underlying, base contract and
 * expiration, with one tab per option exchange. start builds every tab through init. Each
 * SelectionTab loads its tab from FXML, fills an unfiltered row list from InstrumentManager and
 * adds one check box per underlying that filters the table. open, called after start, takes a
 * listener plus sets of selected and disabled keys and marks each row to match. The apply button
 * gathers the selected rows from all tabs, closes the dialog and passes the rows to the listener.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.model.view.SelectionProperty;
import com.dalvadex.client.util.CallBackUtil;
import com.dalvadex.client.util.SelectionListener;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class SelectionController extends BaseDialogController {

    @FXML
    public TabPane tabPane;

    @FXML
    public Button apply;

    @Override
    public void start() {
        // Builds the tabs once, when the dialog starts, so open only has to update row state and
        // not rebuild it.
        init();
    }

    /**
     * Set only by open. The apply handler reports the chosen rows to it.
     */
    private SelectionListener selectionListener;

    /**
     * Holds keys in the format of genSelectionKey. A row is selected when its key is in this set.
     */
    private Set<String> selectedKeys;

    /**
     * Rows whose keys are in this set are drawn with a disabled check box, and select-all leaves
     * them as they are.
     */
    private Set<String> disabledKeys;

    @Override
    public <T> void open(StringBuilder stringBuilder, T ... param) {
        super.open(stringBuilder, param);
        // Expects exactly three arguments: the listener, the selected keys and the disabled keys.
        // Any other count leaves the fields as they were.
        if (param == null || param.length != 3) {
            return;
        }
        selectionListener = (SelectionListener) param[0];
        selectedKeys = (Set<String>) param[1];
        disabledKeys = (Set<String>) param[2];
        // Null sets become empty ones, so the contains checks below always run against a set.
        if (selectedKeys == null) {
            selectedKeys = new HashSet<>();
        }
        if (disabledKeys == null) {
            disabledKeys = new HashSet<>();
        }

        // The state is written onto the SelectionProperty rows rather than onto the check boxes.
        // The cells read selected and disabled back from each row the next time they update.
        for (Tab tab : tabPane.getTabs()) {
            SelectionTab st = (SelectionTab) tab.getUserData();
            for (SelectionProperty sp : st.getSelectionList()) {
                sp.setDisabled(disabledKeys.contains(sp.getKey()));
                boolean selected = selectedKeys.contains(sp.getKey());
                sp.setSelected(selected);
            }
        }

        // Only an owner that is an FXMLDialog adds to the title. For example, "Select" with owner
        // "Orders" becomes "Select - Orders". An empty owner title adds nothing.
        if(dialog.getOwner() != null && dialog.getOwner() instanceof FXMLDialog){
            String ownerTitle = ((FXMLDialog) dialog.getOwner()).getTitle();
            if(StringUtils.isNotEmpty(ownerTitle))
                dialog.setTitle(dialog.getTitle() + " - " + ownerTitle);
        }
    }

    public void init() {
        // Clearing first means a second call to init replaces the tabs and does not append
        // duplicates.
        tabPane.getTabs().clear();
        // The exchange names are copied into a list so they can be sorted, which gives the tabs a
        // stable alphabetical order.
        List<String> exchanges = InstrumentManager.getOptionExchanges().stream().collect(Collectors.toList());
        exchanges.sort(Comparator.naturalOrder());
        for (String exchange : exchanges) {
            SelectionTab selectionTab = new SelectionTab(exchange);
            tabPane.getTabs().add(selectionTab.getTab());
        }

        apply.setOnMouseClicked(e->{
            List<SelectionProperty> selected = new ArrayList<>();
            // Reads each tab's source list, not its filtered view. Rows hidden by an unchecked
            // underlying are still returned if they are selected.
            for (Tab tab : tabPane.getTabs()) {
                SelectionTab st = (SelectionTab) tab.getUserData();
                for (SelectionProperty sp : st.getSelectionList()) {
                    if (sp.isSelected()) {
                        selected.add(sp);
                    }
                }
            }
            // The window is closed before the listener runs, so the listener sees the dialog
            // already dismissed.
            closeWindow();
            dialog.close();
            selectionListener.selectionApply(selected);
        });
    }

    /**
     * 生成key: exchange_underlying_contract_expiration
     */
    public static String genSelectionKey(String exchange, String underlying, String contract, Integer expiration) {
        // Example: ("EX", "AB", "AB1", 5) gives "EX_AB_AB1_5". A null expiration becomes the text
        // "null" through string concatenation.
        return exchange + "_" + underlying + "_" + contract + "_" + expiration;
    }

    /**
     * Holds one exchange's tab. It is an inner class so that it can use the enclosing
     * resourceBundle and genSelectionKey. Its table is wired lazily by initTableView.
     */
    @Setter
    @Getter
    @EqualsAndHashCode
    @ToString
    class SelectionTab {
        private Tab tab;

        private HBox underlyingBox;

        private TableView<SelectionProperty> selectionTV;

        private CheckBox selectAllCB;

        private TableColumn<SelectionProperty, Boolean> selectedCol;

        private TableColumn<SelectionProperty, String> underlyingCol;

        private TableColumn<SelectionProperty, String> contractCol;

        private TableColumn<SelectionProperty, Integer> expirationCol;
        private String exchange;

        /**
         * Maps each underlying's product id to its filter check box.
         */
        private Map<String, CheckBox> underlyings = new HashMap<>();

        /**
         * Holds every row for this exchange, whatever the filter. Both the table views and the
         * apply handler read from it.
         */
        private ObservableList<SelectionProperty> selectionList = FXCollections.observableArrayList();

        /**
         * Stays null until initTableView runs, which is why filterList checks it first.
         */
        private FilteredList<SelectionProperty> filteredList;

        /**
         * Keeps one check box per row key. Cells are recycled as the table scrolls, so reusing the
         * box keeps its click handler tied to the same row.
         */
        Map<String, CheckBox> selectedCheckBoxes = new HashMap<>();

        /**
         * Layout bounds change many times, and this flag makes sure initTableView runs only on the
         * first change.
         */
        private AtomicBoolean tableViewInited = new AtomicBoolean();

        private void initTableView() {
            selectAllCB = (CheckBox) selectionTV.lookup("#selectAllCB");
            // Select-all acts only on the rows the filter currently shows, and it skips disabled
            // ones. The later resync may therefore uncheck the box again, for example when a
            // visible disabled row stays unselected.
            selectAllCB.setOnMouseClicked(e -> {
                boolean isSelect = selectAllCB.isSelected();
                for (SelectionProperty selectionProperty : filteredList) {
                    if (!selectionProperty.isDisabled())
                        selectionProperty.setSelected(isSelect);
                }
                Platform.runLater(this::syncSelectAll);
            });
            ObservableList<TableColumn<SelectionProperty, ?>> columns = selectionTV.getColumns();
            // Columns are found by their position in the FXML: 0 selected, 1 underlying, 2
            // contract, 3 expiration. Reordering them there breaks these casts.
            selectedCol = (TableColumn) columns.get(0);
            underlyingCol = (TableColumn<SelectionProperty, String>) columns.get(1);
            underlyingCol.setText(resourceBundle.getString("underlying"));
            contractCol = (TableColumn<SelectionProperty, String>) columns.get(2);
            contractCol.setText(resourceBundle.getString("BaseContract2"));
            expirationCol = (TableColumn<SelectionProperty, Integer>) columns.get(3);
            expirationCol.setText(resourceBundle.getString("Expiration"));


            // The filter wraps the source list and the sort wraps the filter. Binding the
            // comparator lets clicks on a column header sort the view without reordering
            // selectionList.
            filteredList = new FilteredList<>(selectionList);
            SortedList<SelectionProperty> sortedList = new SortedList<>(filteredList);
            selectionTV.setItems(sortedList);

            sortedList.comparatorProperty().bind(selectionTV.comparatorProperty());

            initCallback();
            // Brings select-all in line with any selection that open applied before the table was
            // first laid out.
            syncSelectAll();
        }

        /**
         * Checks the box only if every visible row is selected, disabled rows included. An empty
         * filtered list leaves it checked, because allSelected starts as true.
         */
        final void syncSelectAll(){
            boolean allSelected = true;
            for (SelectionProperty selectionProperty : filteredList) {
                if(!selectionProperty.isSelected()){
                    allSelected = false;
                }
            }
            selectAllCB.setSelected(allSelected);
        }

        public SelectionTab(String exchange) {
            try {
                // The tab comes from SelectionTab.fxml, found next to FxmlBeanConfiguration. On
                // IOException only the stack trace is printed.
                this.tab = FXMLLoader.load(FxmlBeanConfiguration.class.getResource("SelectionTab.fxml"));
                underlyingBox = (HBox) this.tab.getContent().lookup("#underlyingBox");
                selectionTV = (TableView) this.tab.getContent().lookup("#selectionTV");
                // the table's inner nodes only exist once it has been laid out
                selectionTV.layoutBoundsProperty().addListener((ChangeListener<Bounds>) (observable, oldValue, newValue) -> {
                    if (tableViewInited.compareAndSet(false, true)) {
                        initTableView();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

            underlyingBox.getChildren().clear();
            selectionList.clear();
            selectedCheckBoxes.clear();
            List<ProductDataDto> underlyings = InstrumentManager.getUnderlyingByExchange(exchange);
            for (ProductDataDto underlying : underlyings) {
                StackPane underlyingSP = new StackPane();
                final CheckBox underlyingCB = new CheckBox();
                underlyingCB.setText(underlying.getProductId());
                // Every underlying starts checked, so at first no predicate is set and all rows
                // are shown.
                underlyingCB.setSelected(true);
                // Any toggle re-applies the filter, then rechecks select-all against the newly
                // visible rows.
                underlyingCB.selectedProperty().addListener((InvalidationListener) e -> {
                    filterList();
                    Platform.runLater(this::syncSelectAll);
                });
                this.underlyings.put(underlying.getProductId(), underlyingCB);
                underlyingSP.getChildren().add(underlyingCB);

                underlyingBox.getChildren().add(underlyingSP);

                // Contracts are added in natural order, and expirations in the iteration order of
                // the returned set. After that, only column sorting reorders the rows.
                List<String> contracts = InstrumentManager.getUnderlying2ByUnderlying(underlying.getProductId()).stream().collect(Collectors.toList());
                contracts.sort(Comparator.naturalOrder());
                for (String baseContract : contracts) {
                    Set<Integer> expirations = InstrumentManager.getOptionExpirationByUnderlying2(baseContract);
                    for (Integer expiration : expirations) {
                        String key = genSelectionKey(exchange, underlying.getProductId(), baseContract, expiration);
                        SelectionProperty selectionProperty = new SelectionProperty();
                        selectionProperty.setKey(key);
                        selectionProperty.setExchange(exchange);
                        selectionProperty.setUnderlying(underlying.getProductId());
                        selectionProperty.setContract(baseContract);
                        selectionProperty.setExpiration(expiration);
                        selectionList.add(selectionProperty);
                    }
                }
            }
            // The tab title is the localized exchange name. userData lets the controller get from
            // a Tab back to its SelectionTab.
            this.tab.setText(resourceBundle.getString(exchange));
            this.tab.setUserData(this);
        }

        private void filterList() {
            // Gathers the text of each checked underlying box. That text is the product id, so it
            // can be compared directly with SelectionProperty.getUnderlying.
            Set<String> underlyingList = new HashSet<>();
            for (Node underlyingBoxChild : underlyingBox.getChildren()) {
                StackPane underlyingSP = (StackPane) underlyingBoxChild;
                for (Node child : underlyingSP.getChildren()) {
                    if (child instanceof CheckBox && ((CheckBox) child).isSelected()) {
                        underlyingList.add(((CheckBox) child).getText());
                    }
                }
            }
            // No predicate is set while there are no rows or while the table has not been wired
            // yet.
            if (!CollectionUtils.isEmpty(selectionList) && filteredList != null) {
                filteredList.setPredicate(selectionProperty -> underlyingList.contains(selectionProperty.getUnderlying()));
            }
        }

        private void initCallback() {
            selectedCol.setCellValueFactory(new PropertyValueFactory<SelectionProperty, Boolean>("selected"));
            selectedCol.setCellFactory(new Callback<TableColumn<SelectionProperty, Boolean>, TableCell<SelectionProperty, Boolean>>() {
                // Returns null for a null key. Otherwise it creates the key's box once, and its
                // click handler captures the row object passed on that first call.
                final CheckBox getCheckBox(String key, SelectionProperty csp) {
                    if (key == null) {
                        return null;
                    }
                    return selectedCheckBoxes.computeIfAbsent(key, k -> {
                        CheckBox checkBox = new CheckBox();
                        checkBox.setOnMouseClicked(e -> {
                            // Writes the click back into the row's selected property, which is the
                            // value the apply handler and select-all read.
                            csp.setSelected(checkBox.isSelected());
                            Platform.runLater(SelectionTab.this::syncSelectAll);
                        });
                        return checkBox;
                    });
                }

                public TableCell<SelectionProperty, Boolean> call(TableColumn<SelectionProperty, Boolean> p) {
                    TableCell<SelectionProperty, Boolean> tc = new TableCell<SelectionProperty, Boolean>() {
                        protected void updateItem(Boolean item, boolean empty) {
                            super.updateItem(item, empty);
                            if (!empty) {
                                // The cell's item is only a Boolean, so the row object is fetched
                                // through the TableRow to get its key and disabled flag.
                                TableRow tr = getTableRow();
                                if (tr != null) {
                                    SelectionProperty csp = (SelectionProperty) tr.getItem();
                                    if (csp != null) {
                                        CheckBox checkBox = getCheckBox(csp.getKey(), csp);
                                        // The disabled state is re-applied on every update, so a
                                        // reused cell always shows its current row's state.
                                        checkBox.setDisable(csp.isDisabled());
                                        setGraphic(checkBox);
                                        // The item comes from the row's "selected" property
                                        // through PropertyValueFactory.
                                        checkBox.setSelected(item);
                                    } else {
                                        setGraphic(null);
                                    }
                                } else {
                                    setGraphic(null);
                                }
                            } else {
                                setGraphic(null);
                            }
                        }
                    };
                    tc.setAlignment(Pos.CENTER);
                    return tc;
                }
            });

            underlyingCol.setCellValueFactory(new PropertyValueFactory<SelectionProperty, String>("underlying"));
            underlyingCol.setCellFactory(new Callback<TableColumn<SelectionProperty, String>, TableCell<SelectionProperty, String>>() {
                public TableCell<SelectionProperty, String> call(TableColumn<SelectionProperty, String> p) {
                    TableCell<SelectionProperty, String> tc = new TableCell<SelectionProperty, String>() {
                        protected void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if (!empty) {
                                TableRow tr = getTableRow();
                                if (tr != null) {
                                    SelectionProperty csp = (SelectionProperty) tr.getItem();
                                    if (csp != null) {

                                        // Shows the localized exchange name, a dot, then the
                                        // underlying, for example "<exchange name>.AB".
                                        setText(resourceBundle.getString(csp.getExchange()) + "." + item);
                                    } else {
                                        setText(null);
                                    }
                                } else {
                                    setText(null);
                                }
                            } else {
                                setText(null);
                            }
                        }
                    };
                    tc.setAlignment(Pos.CENTER);
                    return tc;
                }
            });

            // The contract column keeps the default cell, which shows the raw contract text.
            contractCol.setCellValueFactory(new PropertyValueFactory<SelectionProperty, String>("contract"));

            expirationCol.setCellValueFactory(new PropertyValueFactory<SelectionProperty, Integer>("expiration"));
            // The expiration column takes its cell factory from the shared
            // CallBackUtil.expirationCallback.
            expirationCol.setCellFactory(CallBackUtil.expirationCallback);
        }
    }
}
