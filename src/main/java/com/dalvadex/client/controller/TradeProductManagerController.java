/*
 * Lets a risk-role user assign underlyings to trade users and set per-underlying trade flags in a
 * dialog. On start, initTreeView fills a hidden-root tree of trade users and binds the config
 * table to tradeConfigList. Selecting a user stores its id in userId and calls filter, which
 * rebuilds the table rows from the candidate underlyings in treeItemMap, the server config and the
 * other users' holdings. apply sends the checked rows for userId and, on success, updates that
 * user's tree value and schedules a portfolio reload. onUserTradeProductChange pushes outside
 * changes into the same tree values and re-filters when the changed user is the one shown.
 */
package com.dalvadex.client.controller;

import com.google.common.base.Splitter;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.model.user.UserTradeConfigProperty;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.UserDto;
import com.dalvadex.common.model.dto.UserTradeConfigDto;
import com.dalvadex.common.model.dto.UserTradeProdDto;
import com.dalvadex.common.model.rest.RestResponse;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.RegExpUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TradeProductManagerController extends BaseDialogController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TradeProductManagerController.class);

    @FXML
    public TreeView<UserTradeProdDto> userTv;

    @FXML
    public Button apply;

    @FXML
    public TableView<UserTradeConfigProperty> tradeProductTv;
    /**
     * Holds the whole row object rather than one field, so its cell can draw an
     * "exchange.underlying" label beside the checkbox bound to underlyingCheckProperty.
     */
    public TableColumn<UserTradeConfigProperty, UserTradeConfigProperty> underlyingCol;
    public TableColumn<UserTradeConfigProperty, Boolean> baseTradingQuoteCol;
    public TableColumn<UserTradeConfigProperty, Boolean> baseTradingEeCol;
    public TableColumn<UserTradeConfigProperty, Boolean> marketMakerQuoteCol;
    public TableColumn<UserTradeConfigProperty, Boolean> marketMakerEeCol;
    public TableColumn<UserTradeConfigProperty, Boolean> marketMakerRspCol;
    public TableColumn<UserTradeConfigProperty, Boolean> manualOrderCol;

    /**
     * Hidden root; only its children are read by filter, apply and onUserTradeProductChange when
     * they match users by id.
     */
    private TreeItem<UserTradeProdDto> userRoot = new TreeItem<UserTradeProdDto>(new UserTradeProdDto() {{
        setUserName("user");
    }});

    @Resource
    private UserDataManager userDataManager;

    @Resource
    private ConfigManager configManager;

    /**
     * Id of the selected user; 0 means none, and filter and apply both return at once for any
     * value of 0 or below.
     */
    private int userId;

    /**
     * Keyed by underlying in insertion order; computeIfAbsent keeps one entry per underlying, and
     * filter walks its values as the list of candidate underlyings.
     */
    private Map<String, CheckBoxTreeItem<String>> treeItemMap = new LinkedHashMap<>();

    /**
     * Rows of the config table: rebuilt by filter, cleared when the selection is lost, read by
     * apply.
     */
    private ObservableList<UserTradeConfigProperty> tradeConfigList = FXCollections.observableArrayList();

    @Override
    public void start() {
        // The superclass start runs first, so the FXML and injected fields that initTreeView reads
        // are already set.
        super.start();

        initTreeView();
    }


    /**
     * Builds one row per candidate underlying that resolves to an instrument and is not held by
     * another user. For example, if user 1 holds {X} and user 2 holds {Y}, selecting user 1 hides
     * Y and lists X, checked only if the server config for user 1 has an X entry.
     */
    private void filter(Set<String> selfCheckedUnderlying) {
        if (userId <= 0) {
            return;
        }

        // Underlyings already assigned to other users are not listed
        Set<String> checkedUnderlyingExcudeSelf = new HashSet<>();
        for (TreeItem<UserTradeProdDto> userTreeItem : userRoot.getChildren()) {
            UserTradeProdDto user = userTreeItem.getValue();
            if (user.getUserId() == userId) {
                // The selected user's own underlyings must stay listed, so only the other users
                // feed the exclusion set.
                continue;
            }

            checkedUnderlyingExcudeSelf.addAll(user.getTradeProducts());
        }

        // Cleared only after the exclusion set is built; the rows are recreated, so edits not yet
        // applied are lost.
        tradeConfigList.clear();

        List<UserTradeConfigDto> configDtos = userDataManager.queryTradeProduct(userId);
        // If the server returns two entries for one underlying, the later one wins.
        Map<String, UserTradeConfigDto> configMap = new HashMap<>(configDtos.size());
        for (UserTradeConfigDto configDto : configDtos) {
            configMap.put(configDto.getUnderlying(), configDto);
        }

        for (CheckBoxTreeItem<String> item : treeItemMap.values()) {
            String underlying = item.getValue();

            ProductDataDto udyProductDataDto = InstrumentManager.getInstrument(underlying);
            if (udyProductDataDto == null) {
                // An underlying with no instrument of its own is resolved through the
                // future-to-option mapping; if the mapping is null or empty, or its target is also
                // unknown, the row is skipped.
                String baseUnderlying = configManager.getFuture2OptionMapping().get(underlying);
                if (!StringUtils.isNotEmpty(baseUnderlying)) {
                    continue;
                }

                udyProductDataDto = InstrumentManager.getInstrument(baseUnderlying);
                if (udyProductDataDto == null) {
                    continue;
                }
            }

            if (checkedUnderlyingExcudeSelf.contains(underlying)) {
                continue;
            }

            UserTradeConfigProperty userTradeConfigProperty = new UserTradeConfigProperty();
            userTradeConfigProperty.setUnderlying(underlying);
            userTradeConfigProperty.setExchangeNo(udyProductDataDto.getExchangeNo());
            // The checkbox state comes from whether the server has a config for this underlying,
            // not from the user's tradeProducts set.
            if (configMap.containsKey(underlying)) {
                userTradeConfigProperty.setUnderlyingCheck(true);
            }

            UserTradeConfigDto userTradeConfigDto = configMap.get(underlying);
            if (userTradeConfigDto != null) {
                userTradeConfigProperty.setBaseTradingEe(userTradeConfigDto.isBaseTradingEe());
                userTradeConfigProperty.setBaseTradingQuote(userTradeConfigDto.isBaseTradingQuote());
                userTradeConfigProperty.setMarketMakerQuote(userTradeConfigDto.isMarketMakerQuote());
                userTradeConfigProperty.setMarketMakerEe(userTradeConfigDto.isMarketMakerEe());
                userTradeConfigProperty.setMarketMakerRsp(userTradeConfigDto.isMarketMakerRsp());
                userTradeConfigProperty.setManualOrder(userTradeConfigDto.isManualOrder());
            }

            // The listener is attached only after the initial values are set, so loading a row
            // does not call batchUpdate; only later toggles of the underlying checkbox do.
            BooleanProperty underlyingCheckProperty = userTradeConfigProperty.underlyingCheckProperty();
            underlyingCheckProperty.addListener((observable, oldValue, newValue) -> {
                userTradeConfigProperty.batchUpdate(newValue);
            });

            tradeConfigList.add(userTradeConfigProperty);
        }

        // Sorts on exchangeNo and underlying joined with no separator, so ordering is plain string
        // order of the joined text, for example "AX1" before "BX0".
        tradeConfigList.sort(Comparator.comparing(o -> o.getExchangeNo() + o.getUnderlying()));
    }

    private void initTreeView() {
        // The set merges option underlyings with the option-to-future mapping values and drops
        // duplicates; its order is arbitrary, which is why filter sorts the rows afterwards.
        Set<String> optionUnderlyings = new HashSet<>(InstrumentManager.getAllOptionUnderlyings());
        optionUnderlyings.addAll(configManager.getOption2FutureMapping().values());
        for (String underlying : optionUnderlyings) {
            treeItemMap.computeIfAbsent(underlying, k -> new CheckBoxTreeItem<String>(underlying));
        }

        tradeProductTv.setItems(tradeConfigList);

        // With a null selection model no row can be selected; only the checkboxes respond.
        tradeProductTv.setSelectionModel(null);

        // Only the risk role may edit cells or see the apply button, and the same check gates the
        // create menu below.
        if (userDataManager.isRisk()) {
            tradeProductTv.setEditable(true);
            apply.setVisible(true);
        } else {
            tradeProductTv.setEditable(false);
            apply.setVisible(false);
        }

        underlyingCol.setCellFactory(CheckBoxTableCell.forTableColumn(index -> {
            // The index is looked up in tradeConfigList directly, which holds only because that
            // list is the table's item list.
            return tradeConfigList.get(index).underlyingCheckProperty();
        }, new StringConverter<UserTradeConfigProperty>() {
            @Override
            public String toString(UserTradeConfigProperty object) {
                return object.getExchangeNo() + "." + object.getUnderlying();
            }

            @Override
            public UserTradeConfigProperty fromString(String string) {
                // The converter is used only for display; nothing parses labels back into rows.
                return null;
            }
        }));

        underlyingCol.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue()));

        baseTradingQuoteCol.setCellFactory(CheckBoxTableCell.forTableColumn(baseTradingQuoteCol));
        baseTradingEeCol.setCellFactory(CheckBoxTableCell.forTableColumn(baseTradingEeCol));
        marketMakerQuoteCol.setCellFactory(CheckBoxTableCell.forTableColumn(marketMakerQuoteCol));
        marketMakerEeCol.setCellFactory(CheckBoxTableCell.forTableColumn(marketMakerEeCol));
        marketMakerRspCol.setCellFactory(CheckBoxTableCell.forTableColumn(marketMakerRspCol));
        manualOrderCol.setCellFactory(CheckBoxTableCell.forTableColumn(manualOrderCol));

        List<UserDto> users = userDataManager.getTradeUsers();
        for (UserDto userDto : users) {
            UserTradeProdDto userTradeProdDto = new UserTradeProdDto();
            userTradeProdDto.setUserId(userDto.getUserId());
            userTradeProdDto.setUserName(userDto.getUserName());
            // A null or empty product string leaves the set empty; otherwise "a,b" becomes [a, b],
            // with empty pieces and spaces kept as Splitter.on(",") returns them.
            if (StringUtils.isNotEmpty(userDto.getTradeProduct())) {
                userTradeProdDto.getTradeProducts().addAll(Splitter.on(",").splitToList(userDto.getTradeProduct()));
            }

            TreeItem<UserTradeProdDto> leaf = new TreeItem<UserTradeProdDto>(userTradeProdDto);
            userRoot.getChildren().add(leaf);
        }

        userRoot.setExpanded(true);

        userTv.setRoot(userRoot);
        // The placeholder root is hidden, so the users appear as top-level rows.
        userTv.setShowRoot(false);
        userTv.setCellFactory(new Callback<TreeView<UserTradeProdDto>, TreeCell<UserTradeProdDto>>() {
            @Override
            public TreeCell<UserTradeProdDto> call(TreeView<UserTradeProdDto> treeView) {
                TreeCell<UserTradeProdDto> treeCell = new TreeCell<UserTradeProdDto>() {
                    @Override
                    protected void updateItem(UserTradeProdDto item, boolean empty) {
                        super.updateItem(item, empty);

                        // Cells are reused, so empty cells must drop their text and graphic or
                        // they would still show a former user's name.
                        if (!empty && item != null) {
                            setText(item.getUserName());
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                };

                return treeCell;
            }
        });

        userTv.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                UserTradeProdDto userDto = ((TreeItem<UserTradeProdDto>) newValue).getValue();
                // An entry with id 0 counts as no user: the table is emptied and filter is not
                // called.
                if (userDto.getUserId() == 0) {
                    userId = 0;
                    tradeConfigList.clear();
                    return;
                }
                userId = userDto.getUserId();
                filter(userDto.getTradeProducts());
            } else {
                userId = 0;
                tradeConfigList.clear();
            }
        });

        if (userDataManager.isRisk()) {
            // Only the risk role gets the create menu on the user tree.
            MenuItem createMenuItem = new MenuItem(resourceBundle.getString("create"));
            createMenuItem.setOnAction(event -> {
                createUser();
            });

            ContextMenu contextMenu = new ContextMenu();
            contextMenu.getItems().addAll(createMenuItem);
            userTv.setContextMenu(contextMenu);
        }
    }

    /**
     * showInputAlert returns the confirm flag in slot 0 and the typed text in slot 1; a cancel or
     * a blank name after trimming ends without any message.
     */
    private void createUser() {
        Object[] result = showInputAlert(resourceBundle.getString("create"), resourceBundle.getString("username"), dialog);
        if ((boolean) result[0]) {
            String userName = result[1].toString().trim();
            if (StringUtils.isNotEmpty(userName)) {

                if (!RegExpUtils.matchUserName(userName)) {
                    showAlert(resourceBundle.getString("userManager"), resourceBundle.getString("userNameMatches"), dialog);
                    return;
                }

                RestResponse response = userDataManager.createTradeUser(userName);
                if (response.isSuccess()) {
                    // The new id comes back as text in the response; Integer.parseInt throws if it
                    // is not a number. This local variable shadows the field, so the current
                    // selection is unchanged.
                    int userId = Integer.parseInt(response.getResult());
                    UserTradeProdDto user = new UserTradeProdDto();
                    user.setUserId(userId);
                    user.setUserName(userName);
                    TreeItem<UserTradeProdDto> item = new TreeItem<>();
                    item.setValue(user);
                    // The new user is added to the tree with no underlyings, so it excludes
                    // nothing in filter until its products are set.
                    userRoot.getChildren().add(item);

                    userDataManager.updateUser(user);
                } else {
                    showAlert(resourceBundle.getString("userManager"), response.getResult(), dialog);
                }
            }
        }
    }

    @Override
    public void closeWindow() {
        super.closeWindow();
    }

    @Override
    public String name() {
        return StageWindow.TRADE_PRODUCT_MANAGER.name();
    }

    @FXML
    public void apply() {
        if (userId <= 0) {
            return;
        }

        Set<String> newTradeProducts = new HashSet<>();
        try {
            List<UserTradeConfigDto> userTradeConfigDtos = new ArrayList<>();

            for (UserTradeConfigProperty property : tradeConfigList) {
                if (property.isUnderlyingCheck()) {
                    newTradeProducts.add(property.getUnderlying());

                    UserTradeConfigDto userTradeConfigDto = new UserTradeConfigDto();
                    userTradeConfigDto.setUnderlying(property.getUnderlying());
                    userTradeConfigDto.setUserId(userId);
                    userTradeConfigDto.setBaseTradingEe(property.isBaseTradingEe());
                    userTradeConfigDto.setBaseTradingQuote(property.isBaseTradingQuote());
                    userTradeConfigDto.setMarketMakerQuote(property.isMarketMakerQuote());
                    userTradeConfigDto.setMarketMakerEe(property.isMarketMakerEe());
                    userTradeConfigDto.setMarketMakerRsp(property.isMarketMakerRsp());
                    userTradeConfigDto.setManualOrder(property.isManualOrder());
                    userTradeConfigDtos.add(userTradeConfigDto);
                }
            }

            boolean success = userDataManager.saveTradeProduct(userId, userTradeConfigDtos);
            if (success) {
                // On success the user's tree value gets the new set, so filtering for any other
                // user now hides these underlyings.
                for (TreeItem<UserTradeProdDto> userTreeItem : userRoot.getChildren()) {
                    UserTradeProdDto user = userTreeItem.getValue();

                    if (user.getUserId() == userId) {
                        user.setTradeProducts(newTradeProducts);
                    }
                }

                showSystemAlert2(resourceBundle.getString("userManager"), resourceBundle.getString("success"), dialog);

                // The reload runs one second later on the executor and is then handed to the FX
                // thread with Platform.runLater.
                executorService.schedule(() -> {
                    Platform.runLater(() -> {
                        userDataManager.loadPortfolio(false);
                    });

                }, 1, TimeUnit.SECONDS);
            } else {
                showSystemAlert2(resourceBundle.getString("userManager"), resourceBundle.getString("fail"), dialog);
            }
        } catch (Exception e) {
            showSystemAlert2(resourceBundle.getString("userManager"), resourceBundle.getString("fail"), dialog);
        }
    }

    /**
     * Replaces a user's underlyings from a comma-separated string; unlike initTreeView there is no
     * empty check, so an empty string adds one empty element.
     */
    public void onUserTradeProductChange(int userId, String tradeProduct) {
        for (TreeItem<UserTradeProdDto> userTreeItem : userRoot.getChildren()) {
            UserTradeProdDto user = userTreeItem.getValue();

            if (user.getUserId() == userId) {
                user.getTradeProducts().clear();
                user.getTradeProducts().addAll(Splitter.on(",").splitToList(tradeProduct));


                // The table is rebuilt only when the changed user is the one selected; that
                // rebuild drops unapplied edits in the table.
                if (this.userId == userId) {
                    filter(user.getTradeProducts());
                }
            }
        }
    }
}
