/*
 * Walks one trader1 session in fixed order, each test relying on what the one before left: the
 * empty login files made at start, the login window reopened per language, network entries
 * checked, stored and offered as gateways, login refusals then a real login, the trader's menus,
 * inactivity handling, and exit. startClient sets the inactivity limit to one minute through a
 * system property before the client starts. startStrategy and placeRestingOrder create the work
 * that both inactivity and exit must stop: a running strategy and an acknowledged resting order.
 * The exit test installs a security manager for its duration, so that a System.exit on the FX
 * thread throws instead of ending the test run.
 */
package com.dalvadex.client;

import com.dalvadex.client.engine.view.StrategyHelper;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.manager.OrderManager;
import com.dalvadex.client.manager.StrategyManager;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.manager.WarnMessageManager;
import com.dalvadex.client.model.Order;
import com.dalvadex.client.model.view.OrderProperty;
import com.dalvadex.common.messages.ChineseOrdType;
import com.dalvadex.common.messages.OrdStatus;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.model.dto.StrategyDto;
import com.dalvadex.stubserver.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.dalvadex.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * As the trader trader1, in the order a session runs: start, language, network entries,
 * login refusals, login, the menus, inactivity (the stand-in's client config set to one minute),
 * then exit.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginTest {
    @BeforeAll
    static void startClient() throws Exception {
        // Set before start, so it is in place when the client reads its configuration.
        System.setProperty("client.monitorUserOperationMinute", "1");
        start(false);
    }


    @Test
    @org.junit.jupiter.api.Order(1)
    void startCreatesTheEmptyLoginFiles() {
        // Each file must exist and be empty right after start, before any login writes to it.
        for (String name : new String[]{"userLoginData.txt", "userLoginCustomData.txt", "lastLoginUser.txt"}) {
            File file = new File("preference", name);
            assertTrue(file.isFile(), name);
            assertEquals(0, file.length(), name);
        }
    }

    @Test
    @org.junit.jupiter.api.Order(2)
    void languageButtonsReopenTheLoginWindow() {
        for (String language : new String[]{"中文", "English"}) {
            Window login = dialog("LoginController");
            fx(() -> login.getScene().getRoot().lookupAll(".button").stream()
                    .filter(n -> language.equals(((Button) n).getText())).map(Button.class::cast).findFirst().orElseThrow().fire());
            // Both locales are compared exactly with the client's bundle locale below, so their
            // codes must match it as written.
            Locale locale = language.equals("English") ? new Locale("en", "US") : new Locale("zn", "CN");
            String expected = ResourceBundle.getBundle("trading", locale).getString("login");
            waitUntil("the login window in " + language, () -> fx(() -> {
                Window shown = dialog("LoginController");
                // A new window must replace the old one and show the login label from the chosen
                // language's bundle.
                return shown != null && shown != login && expected.equals(((Button) node(shown, "#login")).getText());
            }), 10);
            assertEquals(locale, FxmlBeanConfiguration.resourceBundle.getLocale());
        }
    }

    @Test
    @org.junit.jupiter.api.Order(3)
    void networkDialogAddsRejectsAndDeletesEntries() throws Exception {
        Window login = dialog("LoginController");
        fx(() -> button(login, "networkSettings").fire());
        Window network = dialog("NetworkController");
        TextField address = node(network, "#IP");
        ListView<String> entries = node(network, "#networkView");
        Label message = node(network, "#message");
        fx(() -> {
            // A value not in the accepted form is refused with a message and not listed.
            address.setText("abc");
            button(network, "add").fire();
        });
        assertEquals(text("static.ip.message"), fx(message::getText));
        assertEquals(List.of(), fx(() -> new ArrayList<>(entries.getItems())));
        // Two entries are added and the first deleted, leaving only zooKeeper, which is also all
        // the custom network file holds.
        fx(() -> {
            address.setText("10.1.1.1:2181");
            button(network, "add").fire();
            address.setText(zooKeeper);
            button(network, "add").fire();
            entries.getSelectionModel().select("10.1.1.1:2181");
            button(network, "delete").fire();
        });
        assertEquals(List.of(zooKeeper), fx(() -> new ArrayList<>(entries.getItems())));
        assertEquals(zooKeeper, FileUtils.readFileToString(new File("preference/netWorkCustomData.txt"), StandardCharsets.UTF_8).trim());
        fx(() -> button(network, "close").fire());
        // Closing the network dialog passes its entries on to the login window's gateway list.
        ComboBox<String> gateway = node(login, "#gateway");
        assertEquals(List.of(zooKeeper), fx(() -> new ArrayList<>(gateway.getItems())));
    }

    @Test
    @org.junit.jupiter.api.Order(4)
    void loginRefusesMissingFieldsAndAWrongPassword() {
        Window login = dialog("LoginController");
        ComboBox<String> user = node(login, "#username");
        TextField password = node(login, "#password");
        ComboBox<String> gateway = node(login, "#gateway");
        Label header = node(login, "#header");
        Label message = node(login, "#message");
        Button loginButton = node(login, "#login");
        // Each row holds the user text, the password and the expected message key: empty user,
        // then empty password, then a full login with no gateway selected.
        String[][] cases = {{"", "trader1", "vailUser"}, {"trader1", "", "static.pwd.null"}, {"trader1", "trader1", "vailNewWork"}};
        for (String[] refused : cases) {
            fx(() -> {
                user.getEditor().setText(refused[0]);
                password.setText(refused[1]);
                // Selection is cleared every round and restored for all but the third case, so
                // only that case lacks a gateway.
                gateway.getSelectionModel().clearSelection();
                if (!refused[2].equals("vailNewWork")) {
                    gateway.getSelectionModel().selectFirst();
                }
                loginButton.fire();
            });
            assertEquals(text(refused[2]), fx(message::getText));
            assertEquals(text("login.failed"), fx(header::getText));
        }
        // A wrong password needs a reply from the server, so this case is awaited rather than
        // checked at once, and the login button must be enabled again.
        fx(() -> {
            password.setText("wrong");
            gateway.getSelectionModel().selectFirst();
            loginButton.fire();
        });
        waitUntil("the wrong password message", () -> fx(() -> text("login.user.invalid").equals(message.getText())
                && text("login.failed").equals(header.getText()) && !loginButton.isDisabled()), 30);
        // The login window stays open after a refusal.
        assertNotNull(dialog("LoginController"));
    }

    @Test
    @org.junit.jupiter.api.Order(5)
    void traderLogsInAndSeesTheMainWindow() {
        Window login = dialog("LoginController");
        loginAndWait("trader1", "trader1");
        assertFalse(bean(UserDataManager.class).isRisk());
        // Read through the old login window reference; its progress bar must be full after a
        // successful login.
        assertEquals(1.0, fx(() -> ((ProgressBar) node(login, "#loginProgress")).getProgress()));
        waitUntil("the environment alarm", () -> fx(() -> bean(WarnMessageManager.class).getAlarms().stream()
                .anyMatch(alarm -> alarm.getAlarm().startsWith("System Environment: /dalvadex"))), 10);
    }

    @Test
    @org.junit.jupiter.api.Order(6)
    void traderMenusHideTheRiskItemsAndOpenTheirWindows() throws InterruptedException {
        List<MenuItem> items = visibleMenuItems();
        List<String> ids = items.stream().map(MenuItem::getId).collect(Collectors.toList());
        assertTrue(ids.containsAll(List.of("optionChain", "marketMaker", "stopStrategy", "quickOrder", "litumOrder",
                "portfolioManager", "hedgeManager")), ids.toString());
        // Items meant for risk users must be absent from a trader's menus.
        for (String riskOnly : new String[]{"tradeAdjustment", "closePosition", "obligationManage", "booking"}) {
            assertFalse(ids.contains(riskOnly), riskOnly);
        }
        // Firing every item but exit opens their windows; the order and position windows stay
        // open, and the exit test expects both saved.
        fireAllButExit(items);
        assertNotNull(dialog("OrderManagerController"));
        assertNotNull(dialog("PositionManagerController"));
    }

    @Test
    @org.junit.jupiter.api.Order(7)
    void idleTraderGetsTheAlarmAndStrategiesAndOrdersStop() {
        int strategyId = startStrategy();
        OrderProperty order = placeRestingOrder();
        // Nothing is done after the order is placed, so the one-minute limit from startClient runs
        // out and raises this alarm; the strategy and the order must then stop.
        waitUntil("the inactivity alarm", () -> fx(() -> bean(WarnMessageManager.class).getAlarms().stream()
                .anyMatch(alarm -> text("NoOperateStopAllStrategy").equals(alarm.getAlarm()))), 150);
        waitUntil("the strategy stops", () -> fx(() -> !bean(StrategyHelper.class).getStrategyInfo(strategyId).isIsRunning()), 10);
        waitUntil("the order is canceled", () -> order.getOrdStatus() == OrdStatus.CANCELED, 10);
    }

    @Test
    @org.junit.jupiter.api.Order(8)
    @SuppressWarnings("removal")
    void exitAsksThenStopsStrategiesCancelsOrdersAndSavesTheWindows() throws Exception {
        int strategyId = startStrategy();
        OrderProperty order = placeRestingOrder();
        MenuItem exit = visibleMenuItems().stream().filter(item -> text("exit").equals(item.getText())).findFirst().orElseThrow();
        File windows = new File("preference/trader1/GuiPreference.txt");
        // Queued so the test thread stays free to find and answer the blocking question.
        Platform.runLater(exit::fire);
        waitUntil("the exit question", () -> dialog("AlertController") != null, 10);
        fx(() -> ((Button) node(dialog("AlertController"), "#No")).fire());
        waitUntil("the question closes", () -> dialog("AlertController") == null, 10);
        // A one-second pause before checking that declining exit left the main window, the
        // strategy, the order and the window file unchanged.
        Thread.sleep(1000);
        assertNotNull(dialog("MainScreenController"));
        assertTrue(StubServer.store.isRunning(strategyId));
        assertEquals(OrdStatus.NEW, order.getOrdStatus());
        // The window file is still empty after exit was declined.
        assertEquals(0, windows.length());

        // Every permission is allowed; only an exit from the FX application thread is turned into
        // a SecurityException, so such an exit does not end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                if (Platform.isFxApplicationThread()) {
                    throw new SecurityException("exit " + status);
                }
            }
        });
        try {
            Platform.runLater(exit::fire);
            waitUntil("the exit question", () -> dialog("AlertController") != null, 10);
            fx(() -> ((Button) node(dialog("AlertController"), "#Yes")).fire());
            // After Yes, the strategy stop, the order cancel and the window file are each awaited
            // in turn.
            waitUntil("the strategy stops", () -> !StubServer.store.isRunning(strategyId), 30);
            waitUntil("the order is canceled", () -> order.getOrdStatus() == OrdStatus.CANCELED, 30);
            waitUntil("the open windows are saved", () -> {
                try {
                    String saved = FileUtils.readFileToString(windows, StandardCharsets.UTF_8);
                    return saved.contains("\"ORDER_MANAGER\"") && saved.contains("\"POSITION_MANAGER\"");
                } catch (Exception e) {
                    return false;
                }
            }, 30);
            // The alarm file must also be written by the confirmed exit.
            assertTrue(new File("preference/trader1/notification.txt").length() > 0);
        } finally {
            // Removed in finally so that later tests run without it even when an assertion fails.
            System.setSecurityManager(null);
        }
    }

    /** A portfolio hedge strategy of the portfolio m, saved and started; its id once it runs. */
    private static int startStrategy() {
        StrategyDto strategy = new StrategyDto();
        strategy.setStrategyType(StrategyType.PORTFOLIO_HEDGE);
        strategy.setPortfolioId(1);
        StrategyManager strategyManager = bean(StrategyManager.class);
        // saveParam returns the new strategy's id, which both start and the running check use.
        int strategyId = strategyManager.saveParam(strategy);
        assertTrue(strategyManager.start(strategyId));
        waitUntil("the strategy runs", () -> fx(() -> bean(StrategyHelper.class).getStrategyInfo(strategyId).isIsRunning()), 10);
        return strategyId;
    }

    /** A buy of m2709 under the market with the exchange's first order type, acknowledged by the gateway. */
    private static OrderProperty placeRestingOrder() {
        Order order = new Order();
        order.setProductId("m2709");
        order.setSide(Side.BUY);
        order.setPositionEffect(PositionEffect.OPEN);
        order.setPrice(2900);
        order.setOrderQty(1);
        order.setPortfolioId(1);
        OrderManager orderManager = bean(OrderManager.class);
        // The order type is the first one the order manager lists for XDCE, passed on by its id.
        order.setChineseOrdType(ChineseOrdType.get(orderManager.getOrderType("XDCE", null).get(0).getId()));
        // The send must return null, otherwise the test fails before waiting for the
        // acknowledgement.
        assertNull(orderManager.onNewOrderSingleSend(order));
        // The order is matched by its own UUID; the returned property is the object the callers
        // then watch for CANCELED.
        waitUntil("the order is acknowledged", () -> new ArrayList<>(orderManager.getOrderPropList()).stream()
                .anyMatch(property -> order.getOrderUuid().equals(property.getOrderUuid()) && property.getOrdStatus() == OrdStatus.NEW), 10);
        return new ArrayList<>(orderManager.getOrderPropList()).stream()
                .filter(property -> order.getOrderUuid().equals(property.getOrderUuid())).findFirst().orElseThrow();
    }
}
