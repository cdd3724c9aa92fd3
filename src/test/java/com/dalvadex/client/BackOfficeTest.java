package com.dalvadex.client;

import com.dalvadex.client.controller.TradeProductManagerController;
import com.dalvadex.client.model.user.UserTradeConfigProperty;
import com.dalvadex.common.model.constant.TradeConfigType;
import com.dalvadex.common.model.dto.UserTradeProdDto;
import com.dalvadex.common.service.manager.UserManager;

import java.util.stream.Collectors;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.dalvadex.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 39-43: the risk user's back office, against the backend stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackOfficeTest {
    @BeforeAll
    static void startClient() throws Exception {
        start(false);
        loginAndWait("risk1", "risk1");
    }

    /** Job 39: a new trade user gets an underlying that another user gives up, with manual orders. */
    @Test
    @Order(1)
    void riskUserGivesAnUnderlyingToANewTradeUser() {
        menu("tradeProductManager");
        TradeProductManagerController manager = (TradeProductManagerController) dialog("TradeProductManagerController").getController();
        later(() -> manager.userTv.getContextMenu().getItems().get(0).fire());
        input("t2");
        waitUntil("t2 in the tree", () -> user(manager, "t2") != null, 10);

        select(manager, "trader1");
        tick(manager.tradeProductTv, "m", manager.underlyingCol);
        later(manager::apply);
        assertEquals(text("success"), answer(true));

        select(manager, "t2");
        tick(manager.tradeProductTv, "m", manager.underlyingCol);
        later(manager::apply);
        assertEquals(text("success"), answer(true));

        int t2 = user(manager, "t2").getValue().getUserId();
        UserManager users = bean(UserManager.class);
        waitUntil("t2 may send manual orders on m", () -> !users.notTradeAuth(t2, "m", TradeConfigType.MANUAL_ORDER), 10);
        assertTrue(users.notTradeAuth(1001, "m", TradeConfigType.MANUAL_ORDER));
        select(manager, "trader1");
        assertEquals("IF,IO", fx(() -> manager.tradeProductTv.getItems().stream().map(UserTradeConfigProperty::getUnderlying)
                .sorted().collect(Collectors.joining(","))));
    }

    private static String text(String key) {
        return com.dalvadex.client.fxml.FxmlBeanConfiguration.resourceBundle.getString(key);
    }

    private static TreeItem<UserTradeProdDto> user(TradeProductManagerController manager, String name) {
        return fx(() -> manager.userTv.getRoot().getChildren().stream().filter(item -> name.equals(item.getValue().getUserName()))
                .findFirst().orElse(null));
    }

    private static void select(TradeProductManagerController manager, String name) {
        TreeItem<UserTradeProdDto> item = user(manager, name);
        fx(() -> manager.userTv.getSelectionModel().select(item));
    }

    /** Clicks the check box of the row of this underlying in the column, once the table shows it. */
    private static void tick(TableView<UserTradeConfigProperty> table, String underlying, TableColumn<?, ?> column) {
        waitUntil(underlying + " listed", () -> checkBox(table, underlying, column) != null, 10);
        fx(() -> checkBox(table, underlying, column).fire());
    }

    private static CheckBox checkBox(TableView<UserTradeConfigProperty> table, String underlying, TableColumn<?, ?> column) {
        return fx(() -> table.lookupAll(".table-cell").stream().map(node -> (TableCell<?, ?>) node)
                .filter(cell -> cell.getTableColumn() == column && cell.getTableRow() != null && cell.getTableRow().getItem() != null
                        && underlying.equals(((UserTradeConfigProperty) cell.getTableRow().getItem()).getUnderlying()))
                .map(cell -> (CheckBox) cell.getGraphic()).filter(box -> box != null).findFirst().orElse(null));
    }
}
