package com.dalvadex.client;

import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.common.util.Encryptor;
import com.dalvadex.stubserver.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.dalvadex.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * As the risk user risk1: the windows saved at the last exit reopen at login, the
 * menus follow the role, then the password change decides what the next login needs;
 * the login choices changed at this login replace the saved ones.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RiskUserTest {
    @BeforeAll
    static void startClient() throws Exception {
        FileUtils.deleteDirectory(new File("preference"));
        // what the exit of an earlier session wrote (CoreDispatchController.saveStagePreference)
        FileUtils.writeStringToFile(new File("preference/risk1/GuiPreference.txt"),
                "{\"windowName\":\"ORDER_MANAGER\",\"x\":40.0,\"y\":150.0,\"with\":900.0,\"height\":500.0,\"iconified\":false}\n"
                        + "{\"windowName\":\"POSITION_MANAGER\",\"x\":60.0,\"y\":200.0,\"with\":800.0,\"height\":450.0,\"iconified\":false}\n",
                StandardCharsets.UTF_8);
        // what an earlier login with the password remembered wrote (LoginUserReadWriter)
        FileUtils.writeStringToFile(new File("preference/userLoginCustomData.txt"),
                "risk1," + Encryptor.encrypt("risk1") + ",true,false,127.0.0.1:2181\n", StandardCharsets.UTF_8);
        start(true);
        fx(() -> ((CheckBox) node(dialog("LoginController"), "#rememberPass")).setSelected(false));
        loginAndWait("risk1", "risk1");
    }


    @Test
    @Order(1)
    void windowsOpenAtTheLastExitReopenWhereTheyWere() {
        assertTrue(bean(UserDataManager.class).isRisk());
        waitUntil("the saved windows", () -> dialog("OrderManagerController") != null && dialog("PositionManagerController") != null, 20);
        Window orders = dialog("OrderManagerController");
        assertEquals(List.of(40.0, 150.0, 900.0, 500.0), fx(() -> List.of(orders.getX(), orders.getY(), orders.getWidth(), orders.getHeight())));
    }

    @Test
    @Order(2)
    void riskMenusHideTheTradingItemsAndOpenTheirWindows() throws InterruptedException {
        List<MenuItem> items = visibleMenuItems();
        List<String> ids = items.stream().map(MenuItem::getId).collect(Collectors.toList());
        assertTrue(ids.containsAll(List.of("tradeAdjustment", "closePosition", "obligationManage")), ids.toString());
        for (String traderOnly : new String[]{"optionChain", "marketMaker", "stopStrategy", "quickOrder", "litumOrder",
                "portfolioManager", "hedgeManager", "booking"}) {
            assertFalse(ids.contains(traderOnly), traderOnly);
        }
        fireAllButExit(items);
        assertNotNull(dialog("ObligationManagerController"));
    }

    @Test
    @Order(3)
    void passwordChangeChecksTheConfirmationThenTheNewPasswordLogsIn() {
        MenuItem changePassword = visibleMenuItems().stream().filter(item -> text("ChangePassword").equals(item.getText()))
                .findFirst().orElseThrow();
        fx(changePassword::fire);
        Window dialog = dialog("ChangePasswordController");
        Label message = node(dialog, "#message");
        save(dialog, "risk1", "abc123", "abc124");
        assertEquals(text("NewAndConfirmPasswordNotSame"), fx(message::getText));
        assertTrue(StubServer.store.checkPassword("risk1", Encryptor.encrypt("risk1")));
        save(dialog, "risk1", "abc123", "abc123");
        assertEquals(text("success"), fx(message::getText));

        // the check the gateway's login makes (one login per process: the client logs in once at start)
        assertTrue(StubServer.store.checkPassword("risk1", Encryptor.encrypt("abc123")));
        assertFalse(StubServer.store.checkPassword("risk1", Encryptor.encrypt("risk1")));
    }

    /** The remember box, unticked at this login, replaces the saved choice: the password is no longer kept. */
    @Test
    @Order(4)
    void changedLoginChoicesReplaceTheSavedOnes() throws Exception {
        assertEquals(List.of("risk1,,false,false," + zooKeeper),
                FileUtils.readLines(new File("preference/userLoginCustomData.txt"), StandardCharsets.UTF_8));
    }

    /** Fills the three fields and clicks save, as its only handler listens to mouse clicks. */
    private static void save(Window dialog, String oldPassword, String newPassword, String confirmPassword) {
        fx(() -> {
            ((TextField) node(dialog, "#oldPassword")).setText(oldPassword);
            ((TextField) node(dialog, "#newPassword")).setText(newPassword);
            ((TextField) node(dialog, "#confirmPassword")).setText(confirmPassword);
            node(dialog, "#save").fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
        });
    }
}
