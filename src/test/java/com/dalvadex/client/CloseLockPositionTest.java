/*
 * Drives the client as the risk user risk1 through closing a locked position. Two bookings of
 * m2709 at price 3050, a buy of 5 and a sell of 3, make the exchange account hold both sides. The
 * close-lock-position window then fetches that position, calculates one paired close order and
 * sends it. The auction-time list, read before sending, decides which dialogs follow: outside
 * auction time for XDCE the send is refused with a message, otherwise a success message comes and
 * two CLOSE orders of the CLOSE_LOCK_POSITION strategy type must reach the order manager.
 */
package com.dalvadex.client;

import com.dalvadex.client.controller.MainScreenController;
import com.dalvadex.client.controller.closepos.ClpOrderProperty;
import com.dalvadex.client.controller.closepos.CloseLockPositionController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.OrderManager;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.StrategyType;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dalvadex.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

/** The risk user closes a locked position of the exchange account on its owner's portfolio. */
class CloseLockPositionTest {
    @BeforeAll
    static void startClient() throws Exception {
        // Start and login run once for the class, so the test below works in one logged-in
        // session.
        start(false);
        loginAndWait("risk1", "risk1");
    }

    @Test
    void lockedPositionBecomesPairedCloseOrders() {
        book("buy", "5");
        book("sell", "3");
        menu("CloseLockPosition");
        CloseLockPositionController window = (CloseLockPositionController) await("CloseLockPositionController").getController();
        // Positions are fetched first; the first row must read 5 long and 3 short, the totals of
        // the two bookings above.
        fx(() -> window.getPosition.fire());
        assertEquals("m2709 5/3", fx(() -> window.positionTv.getItems().stream()
                .map(p -> p.getContract() + " " + p.getLongPos() + "/" + p.getShortPos()).findFirst().orElse("")));
        fx(() -> window.calculate.fire());
        // One order of quantity 3 is expected, the overlap of 5 long and 3 short that is held on
        // both sides.
        ClpOrderProperty order = fx(() -> window.orderTv.getItems().get(0));
        assertEquals(1, fx(() -> window.orderTv.getItems().size()));
        assertEquals("m2709 3 trader1 m CLOSE", order.getProductId() + " " + order.getOrderQty() + " " + order.getUserName() + " "
                + order.getPortfolioName() + " " + order.getPositionEffect());
        assertTrue(order.getBuyPrice() > order.getSellPrice());

        // Read before sending because it decides which dialogs the send produces; it lists the
        // exchanges now outside auction time.
        List<String> outOfAuction = bean(ConfigManager.class).checkAuctionTradeTime();
        // Queued with later rather than run with fx, so the test thread stays free for answer to
        // read and accept the dialogs that sendOrder opens.
        later(window::sendOrder);
        if (outOfAuction.contains("XDCE")) {
            String refusal = answer(true);
            assertTrue(refusal.contains("XDCE") && refusal.endsWith(FxmlBeanConfiguration.resourceBundle.getString("NowIsNotAuctionTime")));
        } else {
            // The first dialog is a confirmation whose text is not checked; the second must carry
            // the success message.
            answer(true);
            assertEquals(FxmlBeanConfiguration.resourceBundle.getString("success"), answer(true));
            // Two CLOSE orders of this strategy type are expected, one for each side of the pair.
            waitUntil("the paired close orders of trader1", () -> bean(OrderManager.class).getOrderPropList().stream()
                    .filter(o -> o.getStrategyType() == StrategyType.CLOSE_LOCK_POSITION && o.getPositionEffect() == PositionEffect.CLOSE).count() == 2, 10);
        }
    }

    /** The booking window puts a trade of m2709 on the exchange account. */
    private static void book(String side, String quantity) {
        // The booking dialog is opened from the main screen controller on the FX thread.
        FXMLDialog booking = fx(() -> bean(MainScreenController.class).showBooking());
        complete(node(booking, "#productId"), "m2709");
        fx(() -> {
            ((RadioButton) node(booking, "#" + side)).setSelected(true);
            ((TextField) node(booking, "#price")).setText("3050");
            ((TextField) node(booking, "#quantity")).setText(quantity);
            ((ComboBox<?>) node(booking, "#portfolio")).getSelectionModel().select(0);
            ((Button) node(booking, "#putExecution")).fire();
        });
        // Returns only once the dialog's message label shows the booking success text, so the
        // second booking starts after the first is accepted.
        waitUntil("booked", () -> FxmlBeanConfiguration.resourceBundle.getString("booking.succeed")
                .equals(fx(() -> ((Label) node(booking, "#message")).getText())), 10);
    }
}
