package com.dalvadex.client;

import com.dalvadex.client.controller.ObligationController;
import com.dalvadex.client.controller.TradeProductManagerController;
import com.dalvadex.client.controller.manager.ObligationManagerController;
import com.dalvadex.client.manager.RestManagement;
import com.dalvadex.client.model.user.UserTradeConfigProperty;
import com.dalvadex.client.model.view.PairProperty;
import com.dalvadex.common.model.constant.TradeConfigType;
import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.model.dto.MarketMarkingObligationDto;
import com.dalvadex.common.model.dto.UserTradeProdDto;
import com.dalvadex.common.service.manager.ObligationManager;
import com.dalvadex.common.service.manager.UserManager;

import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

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

    /** Job 40: an obligation profile is created, edited, saved and removed; the market maker's list follows. */
    @Test
    @Order(2)
    void riskUserKeepsObligationProfiles() {
        menu("ExchangeRequirements");
        ObligationManagerController manager = (ObligationManagerController) dialog("ObligationManagerController").getController();
        ObligationController obligation = fx(() -> (ObligationController) manager.tabPane.getTabs().get(0).getUserData());
        fx(() -> {
            obligation.exchangeCB.getSelectionModel().select("XDCE");
            obligation.underlyingCB.getSelectionModel().select(obligation.underlyingCB.getItems().stream()
                    .filter(underlying -> underlying.getProductId().equals("m")).findFirst().get());
        });
        later(() -> click(obligation.createBtn));
        input("P1");
        setFixed(obligation, "num_itm", "1");
        fx(() -> click(obligation.addBtn));
        later(() -> click(obligation.saveBtn));
        assertEquals(text("saveConfirm"), answer(true));
        waitUntil("saved", () -> text("success").equals(fx(() -> obligation.message.getText())), 10);
        assertEquals(Set.of("P1", "default"), ObligationManager.getObligationProfile(MicCode.XDCE, "m"));
        MarketMarkingObligationDto saved = savedProfile("P1");
        assertEquals(1, saved.getNumItm());
        assertEquals(1, ObligationManager.getObligation(MicCode.XDCE, "m", "P1").getObligationExchangeOption().size());

        setFixed(obligation, "num_itm", "3");
        later(() -> click(obligation.saveBtn));
        answer(true);
        waitUntil("saved again", () -> savedProfile("P1").getNumItm() == 3, 10);

        later(() -> click(obligation.removeBtn));
        assertEquals(text("removeConfirm"), answer(true));
        waitUntil("removed", () -> ObligationManager.getObligationProfile(MicCode.XDCE, "m").equals(Set.of("default")), 10);
        assertNull(savedProfile("P1"));
        assertFalse(fx(() -> obligation.profileCB.getItems().contains("P1")));
    }

    /** The profile as the backend keeps it for the market maker windows that load at login; null when none. */
    private static MarketMarkingObligationDto savedProfile(String profile) {
        return bean(RestManagement.class).getConfigurationRestClient().getAllMMObligation().stream()
                .filter(o -> o.getUnderlying().equals("m") && o.getProfile().equals(profile)).findFirst().orElse(null);
    }

    /** Types the value into the spinner of the fixed field and presses Enter. */
    private static void setFixed(ObligationController obligation, String field, String value) {
        waitUntil(field + " listed", () -> fixedSpinner(obligation, field) != null, 10);
        fx(() -> {
            Spinner<?> spinner = fixedSpinner(obligation, field);
            spinner.getEditor().setText(value);
            spinner.getEditor().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
    }

    private static Spinner<?> fixedSpinner(ObligationController obligation, String field) {
        return fx(() -> obligation.fixedTV.lookupAll(".table-cell").stream().map(node -> (TableCell<?, ?>) node)
                .filter(cell -> cell.getTableColumn() == obligation.valueCol && cell.getTableRow() != null && cell.getTableRow().getItem() != null
                        && field.equals(((PairProperty<?, ?>) cell.getTableRow().getItem()).getKey()))
                .map(cell -> (Spinner<?>) cell.getGraphic()).filter(spinner -> spinner != null).findFirst().orElse(null));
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
