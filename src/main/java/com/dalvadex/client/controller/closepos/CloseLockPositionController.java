/*
 * JavaFX dialog logic that finds locked positions, meaning contracts held both long and short in
 * one account, and sends paired buy and sell limit orders to close them. `start` wires the tables,
 * filters and listeners. `updatePosition` fills `accountList` from the strategy REST client.
 * `calculatePositionToOrder` turns `accountList` into one row per lockable contract in `orderList`
 * and refills the exchange and underlying filters. `filteredOrder` narrows what `orderTv`,
 * select-all and `sendOrder` see, and `sendOrder` turns each selected visible row into two
 * `RiskOrder`s after checking users, portfolios and auction hours.
 */
package com.dalvadex.client.controller.closepos;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.RestManagement;
import com.dalvadex.client.util.GUIUtils;
import com.dalvadex.common.constants.SecurityType;
import com.dalvadex.common.messages.OrdType;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.model.dto.PortfolioDto;
import com.dalvadex.common.model.dto.PositionAccountDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.RiskOrder;
import com.dalvadex.common.model.dto.UserDto;
import com.dalvadex.common.model.rest.RestResponseObject;
import com.dalvadex.common.rest.TradingEngineRestClient;
import com.dalvadex.common.service.manager.UserManager;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.NumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.CheckComboBox;
import org.springframework.util.CollectionUtils;

public class CloseLockPositionController extends BaseDialogController {
    public Button getPosition;
    public Button calculate;
    public TableView<ClpPositionAccountProperty> positionTv;
    public TableView<ClpOrderProperty> orderTv;
    /**
     * Checkbox column of `positionTv`; `start` makes it editable. The select-all box does not
     * drive this column, since it toggles rows of the order table.
     */
    public TableColumn<ClpPositionAccountProperty, Boolean> selectCol;
    public CheckBox selectAllCB;
    public CheckComboBox<String> exchangeCB;
    public CheckComboBox<String> underlyingCB;
    public CheckComboBox<String> contractType;
    @Resource
    private RestManagement restManagement;
    @Resource
    private UserManager userManager;
    @Resource
    private ConfigManager configManager;
    /**
     * Rows shown in `positionTv`; `updatePosition` refills it and `calculatePositionToOrder` reads
     * it.
     */
    private ObservableList<ClpPositionAccountProperty> accountList = FXCollections.observableArrayList();
    /**
     * Source of the computed closing rows; `orderTv` shows a filtered, then sorted, view of it.
     */
    private ObservableList<ClpOrderProperty> orderList = FXCollections.observableArrayList();

    /**
     * View over `orderList` whose predicate `filteredOrder` replaces. Select-all and `sendOrder`
     * iterate this view, so rows hidden by the filters are neither toggled nor sent.
     */
    private FilteredList<ClpOrderProperty> filteredList;
    /**
     * Maps each exchange to the underlyings that have at least one lockable contract. It is
     * rebuilt by `calculatePositionToOrder` and read when exchange checks change to repopulate
     * `underlyingCB`.
     */
    private Map<String, Set<String>> exchangeList = new HashMap<>();
    /**
     * Assigned in `start`; `updatePosition` and `sendOrder` use it, so they depend on `start`
     * having run.
     */
    private TradingEngineRestClient strategyRestClient;

    @Override
    public void start() {
        super.start();
        positionTv.setItems(accountList);
        GUIUtils.setAutoFitMenu(positionTv);
        // A null predicate shows every row until `filteredOrder` first sets one. Sorting compares
        // the concatenated exchange + underlying + product id strings, so rows with the same
        // exchange and underlying sit together.
        orderTv.setItems(
            (filteredList = orderList.filtered(null)).
                sorted((o1, o2) -> StringUtils.compare(o1.getExchange() + o1.getUnderlying() + o1.getProductId(),
                    o2.getExchange() + o2.getUnderlying() + o2.getProductId())));
        orderTv.setEditable(true);
        GUIUtils.setAutoFitMenu(orderTv);

        selectCol.setEditable(true);
        selectCol.setCellFactory(CheckBoxTableCell.forTableColumn(selectCol));
        // Applies to the rows currently passing the filters only, because it iterates
        // `filteredList` rather than `orderList`.
        selectAllCB.selectedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            for (ClpOrderProperty orderProperty : filteredList) {
                orderProperty.setSelect((Boolean) newValue);
            }
        });
        strategyRestClient = restManagement.getStrategyRestClient();

        exchangeCB.getItems().sort(StringUtils::compare);
        // Any change to the checked exchanges discards the underlying selection. The underlying
        // list is rebuilt from `exchangeList` for the checked exchanges only, and all of it is
        // checked again, so unchecking an exchange also hides its underlyings' rows.
        exchangeCB.getCheckModel().getCheckedItems().addListener((ListChangeListener) c -> {
            underlyingCB.getCheckModel().clearChecks();
            underlyingCB.getItems().clear();
            for (String exchange : exchangeCB.getCheckModel().getCheckedItems()) {
                Set<String> undList = exchangeList.get(exchange);
                if (!CollectionUtils.isEmpty(undList)) {
                    underlyingCB.getItems().addAll(undList);
                }
            }
            underlyingCB.getItems().sort(StringUtils::compare);
            underlyingCB.getCheckModel().checkAll();
            filteredOrder();
        });
        // Underlying and contract-type check changes only re-apply the predicate.
        underlyingCB.getCheckModel().getCheckedItems().addListener((ListChangeListener) c -> filteredOrder());
        contractType.getCheckModel().getCheckedItems().addListener((ListChangeListener) c -> filteredOrder());
        // Only FUT and OPT are offered. A row whose security type matches neither name never
        // passes `filteredOrder`.
        contractType.getItems().addAll(SecurityType.FUT.name(), SecurityType.OPT.name());
        contractType.getCheckModel().checkAll();
    }

    @FXML
    private void closeLockPositionTime() {
        Map<String, int[][]> auctionTradeTime = configManager.getAuctionTradeTime();
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, int[][]> entry : auctionTradeTime.entrySet()) {
            stringBuilder.append(entry.getKey()).append(": ");
            for (int i = 0; i < entry.getValue().length; i++) {
                int start = entry.getValue()[i][0];
                int end = entry.getValue()[i][1];
                stringBuilder.append(String.format("%02d", start / 100)).append(":").
                    append(String.format("%02d", start % 100)).append("-").
                    append(String.format("%02d", end / 100)).append(":").
                    append(String.format("%02d", end % 100));
                if (i != entry.getValue().length - 1) {
                    stringBuilder.append(", ");
                }
            }
            stringBuilder.append("\n");
        }
        showSystemAlert2(resourceBundle.getString("CloseLockPositionTime"), stringBuilder.toString(), dialog);
    }

    @FXML
    private void updatePosition() {
        // The table is cleared before the REST call, so it stays empty if the call returns
        // nothing.
        accountList.clear();
        List<PositionAccountDto> positionAccountDtos = strategyRestClient.getPositionAccount();
        for (PositionAccountDto positionAccountDto : positionAccountDtos) {
            ClpPositionAccountProperty positionAccountProperty = new ClpPositionAccountProperty();
            positionAccountProperty.setAccount(positionAccountDto.getAccount());
            positionAccountProperty.setAccountType(positionAccountDto.getAccountType());
            ProductDataDto productDataDto = InstrumentManager.getInstrument(positionAccountDto.getProduct());
            // Positions whose product `InstrumentManager` does not know are dropped, so every row
            // kept has instrument data for the later calculation.
            if (productDataDto == null) {
                continue;
            }
            positionAccountProperty.setContract(positionAccountDto.getProduct());
            positionAccountProperty.setExchange(productDataDto.getExchangeNo());
            positionAccountProperty.setUnderlying(productDataDto.getUnderlying());
            positionAccountProperty.setLongPos(positionAccountDto.getLongPosition().get());
            positionAccountProperty.setShortPos(positionAccountDto.getShortPosition().get());
            accountList.add(positionAccountProperty);
        }
        // Same concatenated sort key as the order table, using contract in place of product id.
        accountList.sort((o1, o2) -> StringUtils.compare(o1.getExchange() + o1.getUnderlying() + o1.getContract(),
            o2.getExchange() + o2.getUnderlying() + o2.getContract()));
    }

    @FXML
    private void calculatePositionToOrder() {
        // Both the rows and the exchange map are rebuilt from scratch, so earlier row selections
        // are lost.
        orderList.clear();
        exchangeList.clear();
        int i = 0;
        for (ClpPositionAccountProperty positionAccountProperty : accountList) {
            // Only the overlapping quantity is closed. With long 5 and short 3, `closeQty` is 3,
            // which leaves long 2 open. A row with zero on either side yields no order.
            int closeQty = Math.min(positionAccountProperty.getLongPos(), positionAccountProperty.getShortPos());
            if (closeQty <= 0) {
                continue;
            }
            exchangeList.computeIfAbsent(positionAccountProperty.getExchange(), k -> new HashSet<>())
                .add(positionAccountProperty.getUnderlying());
            ProductDataDto productDataDto = InstrumentManager.getInstrument(positionAccountProperty.getContract());
            // The user is resolved from the underlying alone, and an id above 0 counts as found.
            // Without a user, `portfolioId` stays 0 and both names stay blank, and `sendOrder`
            // later refuses such a row if it is selected.
            int userId = userManager.getUserIdByUnderlying(positionAccountProperty.getUnderlying());
            UserDto userDto = null;
            if (userId > 0) {
                userDto = userManager.getUser(userId);
            }
            PortfolioDto portfolioDto = null;
            int portfolioId = 0;
            if (userDto != null) {
                portfolioId = userManager
                    .getPortfolioByUserAndUnderlying(userId, positionAccountProperty.getUnderlying());
                portfolioDto = userManager.getPortfolioDto(portfolioId);
            }
            // buy order
            ClpOrderProperty buyOrder = new ClpOrderProperty();
            // Counts from 1 over created rows only. `sendOrder` copies this index into both orders
            // of the pair and matches it against the failed indexes the server returns.
            buyOrder.setIndex(++i);
            buyOrder.setSelect(true);
            buyOrder.setUserId(userId);
            buyOrder.setUserName(userDto != null ? userDto.getUserName() : "");
            buyOrder.setPortfolioId(portfolioId);
            buyOrder.setPortfolioName(portfolioDto != null ? portfolioDto.getName() : "");
            buyOrder.setOrderQty(closeQty);
            buyOrder.setPositionEffect(PositionEffect.CLOSE);
            buyOrder.setAccount(positionAccountProperty.getAccount());
            buyOrder.setAccountType(positionAccountProperty.getAccountType());
            buyOrder.setExchange(positionAccountProperty.getExchange());
            buyOrder.setUnderlying(positionAccountProperty.getUnderlying());
            // The buy price comes from the product's upper price limit and the sell price from its
            // lower limit, both converted with the product's price scale.
            buyOrder.setBuyPrice(NumberUtil.getDouble(productDataDto.getPriceUpperLimit(),
                productDataDto.getPriceScale()));
            buyOrder.setSellPrice(NumberUtil.getDouble(productDataDto.getPriceLowerLimit(),
                productDataDto.getPriceScale()));
            buyOrder.setProductId(positionAccountProperty.getContract());
            buyOrder.setSecurityType(productDataDto.getSecurityType());
            orderList.add(buyOrder);
        }
        // Checks are cleared before the items are replaced. Afterwards every exchange and every
        // underlying is checked, so the new rows start visible unless the contract-type filter
        // hides them.
        exchangeCB.getCheckModel().clearChecks();
        underlyingCB.getCheckModel().clearChecks();
        exchangeCB.getItems().clear();
        exchangeCB.getItems().addAll(exchangeList.keySet());
        exchangeCB.getItems().sort(StringUtils::compare);
        exchangeCB.getCheckModel().checkAll();
        underlyingCB.getItems().clear();
        for (Set<String> value : exchangeList.values()) {
            underlyingCB.getItems().addAll(value);
        }
        underlyingCB.getItems().sort(StringUtils::compare);
        underlyingCB.getCheckModel().checkAll();
    }

    /**
     * A row is visible only if its exchange, underlying and security type are all checked. An
     * empty check list on any of the three combos hides every row.
     */
    private void filteredOrder() {
        filteredList.setPredicate(
            order -> exchangeCB.getCheckModel().getCheckedItems().contains(order.getExchange())
                && underlyingCB.getCheckModel().getCheckedItems().contains(order.getUnderlying())
                && contractType.getCheckModel().getCheckedItems().contains(order.getSecurityType()));
    }

    @FXML
    public void sendOrder() {
        // `filteredList` is null only before `start` has run.
        if (filteredList == null || filteredList.isEmpty()) {
            showSystemAlert2(resourceBundle.getString("CloseLockPosition"), resourceBundle.getString("OrderEmpty"),
                dialog);
            return;
        }
        // This local list of outgoing orders shadows the `orderList` field.
        List<RiskOrder> orderList = new ArrayList<>();
        Set<String> orderExchangeList = new HashSet<>();
        for (ClpOrderProperty order : filteredList) {
            if (!order.isSelect()) {
                continue;
            }
            // A single selected row lacking a user or portfolio aborts the whole send before
            // anything is submitted.
            if (order.getPortfolioId() == 0 || order.getUserId() == 0) {
                showSystemAlert2(resourceBundle.getString("CloseLockPosition"),
                    resourceBundle.getString("ToUserPortfolioIsEmpty"), dialog);
                return;
            }
            // Each selected row yields a buy and a sell LIMIT order with the same quantity, index,
            // account and position effect, so 3 selected rows produce 6 `RiskOrder`s.
            RiskOrder buyOrder = new RiskOrder();
            buyOrder.setIndex(order.getIndex());
            buyOrder.setUserId(order.getUserId());
            buyOrder.setPortfolioId(order.getPortfolioId());
            buyOrder.setAccount(order.getAccount());
            buyOrder.setAccountType(order.getAccountType());
            buyOrder.setOrderQty(order.getOrderQty());
            buyOrder.setPrice(order.getBuyPrice());
            buyOrder.setSide(Side.BUY);
            buyOrder.setProductId(order.getProductId());
            buyOrder.setPositionEffect(order.getPositionEffect());
            buyOrder.setOrdType(OrdType.LIMIT_ORDER);
            buyOrder.setStrategyType(StrategyType.CLOSE_LOCK_POSITION);
            RiskOrder sellOrder = new RiskOrder();
            sellOrder.setIndex(order.getIndex());
            sellOrder.setUserId(order.getUserId());
            sellOrder.setPortfolioId(order.getPortfolioId());
            sellOrder.setAccount(order.getAccount());
            sellOrder.setAccountType(order.getAccountType());
            sellOrder.setOrderQty(order.getOrderQty());
            sellOrder.setPrice(order.getSellPrice());
            sellOrder.setSide(Side.SELL);
            sellOrder.setProductId(order.getProductId());
            sellOrder.setPositionEffect(order.getPositionEffect());
            sellOrder.setOrdType(OrdType.LIMIT_ORDER);
            sellOrder.setStrategyType(StrategyType.CLOSE_LOCK_POSITION);
            orderList.add(buyOrder);
            orderList.add(sellOrder);
            // The exchanges collected here are the ones checked against the auction-time list
            // below.
            orderExchangeList.add(order.getExchange());
        }
        // Reached when rows are visible but none is selected.
        if (orderList.isEmpty()) {
            showSystemAlert2(resourceBundle.getString("CloseLockPosition"), resourceBundle.getString("OrderEmpty"),
                dialog);
            return;
        }
        // If any exchange of a selected row appears in the returned list, nothing is sent. The
        // alert shows the whole returned list, followed by the `NowIsNotAuctionTime` text.
        List<String> notExchangeList = configManager.checkAuctionTradeTime();
        if (!CollectionUtils.isEmpty(notExchangeList)) {
            for (String exchange : orderExchangeList) {
                if (notExchangeList.contains(exchange)) {
                    showSystemAlert2(resourceBundle.getString("CloseLockPosition"),
                        Arrays.toString(notExchangeList.toArray()) + resourceBundle.getString("NowIsNotAuctionTime"),
                        dialog);
                    return;
                }
            }
        }

        // Orders go out only when `showAlert` returns true after the user answers the confirm
        // prompt.
        if (showAlert(resourceBundle.getString("CloseLockPosition"),
            resourceBundle.getString("confirmSend"), dialog)) {
            RestResponseObject<List<Integer>> restResponse = strategyRestClient
                .sendRiskOrder(orderList, userDataManager.getUserId());
            if (restResponse.isSuccess()) {
                showSystemAlert2(resourceBundle.getString("CloseLockPosition"), resourceBundle.getString("success"),
                    dialog);
                // On success the positions are reloaded, but the order table is not recalculated
                // until `calculatePositionToOrder` runs again.
                updatePosition();
            } else {
                // On failure, `getData` holds the indexes the server reports. Visible rows with
                // those indexes are appended as "[productId(qty)]"; for example, index 2 with
                // quantity 3 adds "[productId(3)]".
                List<Integer> list = restResponse.getData();
                StringBuilder stringBuilder = new StringBuilder();
                if (!CollectionUtils.isEmpty(list)) {
                    for (ClpOrderProperty clpOrderProperty : filteredList) {
                        if (list.contains(clpOrderProperty.getIndex())) {
                            stringBuilder.append("[")
                                .append(clpOrderProperty.getProductId())
                                .append("(")
                                .append(clpOrderProperty.getOrderQty())
                                .append(")")
                                .append("]");
                        }
                    }
                }
                // The server's message is used as a resource-bundle key, not shown as text.
                showSystemAlert2(resourceBundle.getString("CloseLockPosition"),
                    resourceBundle.getString(restResponse.getMessage()) + stringBuilder.toString(), dialog);
            }
        }
    }
}
