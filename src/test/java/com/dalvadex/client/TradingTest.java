/*
 * Drives the client as trader1 through market data, quick order, order management, the ladder,
 * closing a position, linked order windows, booking and the ladder's call and put toggles, in
 * order. Later tests rely on what earlier ones leave: the quick order window of test 2 places the
 * resting orders of test 3, the filled buy of 2 IF2709 is the position the ladder shows and test 5
 * closes, and the market data, order and position windows are reused in test 6. Windows are found
 * by their controller class through harness helpers, and actions that open a confirmation run with
 * later so the test thread can answer it.
 */
package com.dalvadex.client;

import com.dalvadex.client.controller.CommonTradingController;
import com.dalvadex.client.controller.MainScreenController;
import com.dalvadex.client.controller.MarketDataController;
import com.dalvadex.client.controller.OrderDetailController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.engine.view.MarketDataHelper;
import com.dalvadex.client.manager.OrderManager;
import com.dalvadex.client.model.view.OrderProperty;
import com.dalvadex.client.model.view.PositionProperty;
import com.dalvadex.client.model.view.TopOfBookProperty;
import com.dalvadex.client.module.quickorder.QuickOrderController;
import com.dalvadex.client.module.quickorder.QuickOrderProperty;
import com.dalvadex.common.messages.ChineseOrdType;
import com.dalvadex.common.messages.OrdStatus;

import java.util.List;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.dalvadex.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * For the trader: market data, quick order, order management, ladder, closing a position, link
 * and booking, in this order (later tests use the orders of earlier ones).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TradingTest {
    /**
     * Price of the three resting orders in test 3 and of the ladder row used in test 4. It is a
     * string because it is typed into the price field and compared with the confirmation text.
     */
    private static final String RESTING = "3800.0";

    @BeforeAll
    static void startClient() throws Exception {
        start(false);
        loginAndWait("trader1", "trader1");
    }

    @Test
    @Order(1)
    void marketDataRowsAreLiveAndDeleteUnsubscribes() {
        // Unlike the later tests, this one opens the market data window itself; test 6 looks it up
        // again.
        menu("MarketData");
        FXMLDialog window = await("FuturesMarketDataManagerController");
        MarketDataController tab = firstTab(window);
        TableView<TopOfBookProperty> table = fx(() -> (TableView<TopOfBookProperty>) window.getScene().getRoot().lookup(".table-view"));
        // Waits until the contract field has its key-released handler, which addContract relies
        // on, i.e. the contract list is ready.
        waitUntil("the contract list", () -> fx(() -> tab.contract.getOnKeyReleased() != null), 30);
        addContract(tab, "m2801");
        addContract(tab, "m2709");
        // Rows are kept in insertion order, so row 0 is m2801.
        assertEquals(2, fx(() -> table.getItems().size()));
        TopOfBookProperty row = fx(() -> table.getItems().get(0));
        long firstUpdate = row.getMarketUpdateTime();
        // The row is live once its update time changes from the first value read and it has a bid.
        waitUntil("a live update", () -> row.getMarketUpdateTime() != firstUpdate && row.getBidPrice() > 0, 10);
        assertTrue(row.getOfferPrice() > row.getBidPrice());
        // The window's saved preferences record its subscribed contracts, so m2801 must appear in
        // its parameter.
        assertTrue(fx(() -> bean(MainScreenController.class).getCurrentPreferences()).stream()
                .anyMatch(p -> StageWindow.FUTURES_MARKET_DATA_MANAGER.name().equals(p.getWindowName()) && p.getParam().contains("m2801")));

        fx(() -> table.getSelectionModel().select(0));
        // Deleting row 0 (m2801) leaves m2709 first and stops updates to the old row.
        rowMenu(table, 0, "delete");
        assertEquals("m2709", fx(() -> table.getItems().get(0).getProductId()));
        assertFrozen(row);
        rowMenu(table, 0, "deleteAll");
        assertTrue(fx(() -> table.getItems().isEmpty()));
        // After deleteAll, even the shared top of book of m2709 must stop updating.
        assertFrozen(bean(MarketDataHelper.class).getTopOfBook("m2709"));
    }

    @Test
    @Order(2)
    void quickOrderGoesOutAndIsFilled() {
        menu("quickOrder");
        FXMLDialog window = await("CommonTradingController");
        CommonTradingController order = (CommonTradingController) window.getController();
        complete(order.product, "IF2709");
        TopOfBookProperty book = bean(MarketDataHelper.class).getTopOfBook("IF2709");
        waitUntil("the book of IF2709", () -> book.getOfferPrice() > 0, 10);
        // Selecting sell and then buy makes the buy handler run and fill the price with the ask,
        // which is read next.
        fx(() -> {
            order.sell.fire();
            order.buy.fire();
        });
        double ask = Double.parseDouble(fx(() -> order.price.getText()));
        assertEquals("IF", fx(() -> order.portfolio.getValue().getName()));
        // Three UP and one DOWN is two ticks up; the expected price ask + 0.4 means a tick of 0.2,
        // e.g. 3900.0 becomes 3900.4.
        for (int i = 0; i < 3; i++) {
            fx(() -> order.price.fireEvent(key(KeyEvent.KEY_PRESSED, KeyCode.UP)));
        }
        fx(() -> order.price.fireEvent(key(KeyEvent.KEY_PRESSED, KeyCode.DOWN)));
        fx(() -> order.quantity.setText("2"));
        String price = fx(() -> order.price.getText());
        assertEquals(ask + 0.4, Double.parseDouble(price), 1e-9);

        // later, because the confirmation waits for an answer; answer(true) confirms and returns
        // the confirmation's text.
        later(() -> ((Button) node(window, "#putOrder")).fire());
        assertEquals("IF2709  Buy  2 @ " + price, answer(true));
        waitUntil("the order sent message", () -> fx(() -> order.message.getText()).startsWith(text("order.succeed")), 10);

        menu("orderManagement");
        OrderDetailController orders = firstTab(await("OrderManagerController"));
        // The buy of 2 must appear as fully filled; this becomes the +2 position used in tests 4
        // and 5.
        waitUntil("the filled order in order management", () -> fx(() -> orders.orderTable.getItems().stream()
                .anyMatch(o -> "IF2709".equals(o.getProductId()) && o.getOrdStatus() == OrdStatus.FILLED && o.getCumQty() == 2)), 30);
    }

    @Test
    @Order(3)
    void orderManagementFiltersAndCancels() {
        FXMLDialog window = dialog("CommonTradingController");
        CommonTradingController order = (CommonTradingController) window.getController();
        // With confirmation off, puts go out without a dialog, so fx can fire them directly.
        fx(() -> order.confirmation.setSelected(false));
        // a negative quantity is refused, not sent
        fx(() -> {
            order.quantity.setText("-2");
            ((Button) node(window, "#putOrder")).fire();
        });
        // A quantity of -2 is refused with the mandatory-field message.
        assertEquals(text("mandatory.field"), fx(() -> order.message.getText()));
        fx(() -> order.quantity.setText("2"));
        // Three buys of 2 at RESTING; they are expected to rest as NEW orders, not fill.
        for (int i = 0; i < 3; i++) {
            fx(() -> {
                order.price.setText(RESTING);
                ((Button) node(window, "#putOrder")).fire();
            });
        }
        OrderDetailController orders = firstTab(dialog("OrderManagerController"));
        TableView<OrderProperty> table = orders.orderTable;
        fx(() -> orders.status.getSelectionModel().select(OrdStatus.NEW));
        waitUntil("three acknowledged orders alone", () -> fx(() -> table.getItems().size() == 3
                && table.getItems().stream().allMatch(o -> o.getOrdStatus() == OrdStatus.NEW)), 10);
        // NULL_VAL clears the status filter, so the three resting orders and the filled order of
        // test 2 all show: 4 rows.
        fx(() -> orders.status.getSelectionModel().select(OrdStatus.NULL_VAL));
        // the filter is applied on the order executor; a row selected before it would be dropped
        waitUntil("the filled order shown again", () -> fx(() -> table.getItems().size() == 4), 10);

        // Row 0 is selected only after the filter settles, then it is cancelled from the row menu.
        OrderProperty first = fx(() -> {
            table.getSelectionModel().select(0);
            return table.getItems().get(0);
        });
        rowMenu(table, 0, "CancelOrder");
        waitUntil("the cancelled order", () -> first.getOrdStatus() == OrdStatus.CANCELED, 10);
        // One of the three resting orders cancelled leaves 2 NEW.
        assertEquals(2, fx(() -> table.getItems().stream().filter(o -> o.getOrdStatus() == OrdStatus.NEW).count()));
        rowMenu(table, 0, "CancelAllOrder");
        // PENDING_CANCEL is counted as well, so the wait ends only when every cancel is done.
        waitUntil("every order cancelled", () -> fx(() -> table.getItems().stream()
                .noneMatch(o -> o.getOrdStatus() == OrdStatus.NEW || o.getOrdStatus() == OrdStatus.PENDING_CANCEL)), 10);
    }

    @Test
    @Order(4)
    void ladderSendsAndCancelsAtTheClickedPrice() throws Exception {
        menu("litumOrder");
        QuickOrderController ladder = (QuickOrderController) await("QuickOrderController").getController();
        TableView<QuickOrderProperty> rows = ladder.fastTradingTV;
        // Collects uncaught throwables while the ladder reloads, checked after the loop.
        List<Throwable> uncaught = recordUncaught();
        // Loads IF2709, then the unknown XYZ, then IF2709 again; each pass needs more than 1000
        // price rows and 5 bid levels, and the sleep lets ticks arrive.
        for (String product : new String[] {"IF2709", "XYZ", "IF2709"}) {
            fx(() -> {
                ladder.productId.setText(product);
                ladder.productId.fireEvent(key(KeyEvent.KEY_RELEASED, KeyCode.ENTER));
            });
            waitUntil("the ladder of IF2709", () -> fx(() -> rows.getItems().size()) > 1000, 10);
            waitUntil("the depth", () -> fx(() -> rows.getItems().stream().filter(r -> r.getBidSize() > 0).count()) == 5, 10);
            // an unknown contract leaves the loaded one ticking
            Thread.sleep(1500);
        }
        assertEquals(List.of(), uncaught);
        // The net of +2 IF2709 from test 2 is shown in red.
        assertEquals("2", fx(() -> ladder.netPos.getText()));
        assertEquals(Color.RED, fx(() -> ladder.netPos.getTextFill()));
        click(ladder.bidFind);
        // After bidFind is clicked, its background must differ from askFind's.
        assertNotEquals(fx(() -> ladder.askFind.getBackground()), fx(() -> ladder.bidFind.getBackground()));

        // Index of the ladder row whose price equals RESTING; the bids below are placed at that
        // row.
        int index = fx(() -> rows.getItems().indexOf(rows.getItems().stream()
                .filter(r -> r.getFastPrice() == Double.parseDouble(RESTING)).findFirst().get()));
        // With qty1 selected, a click on the bid size sends a buy of 5, as the confirmation shows.
        click(ladder.qty1);
        clickCell(rows, index, "bidSize");
        assertEquals("IF2709  Buy  5 @ " + RESTING, answer(true));
        QuickOrderProperty row = fx(() -> rows.getItems().get(index));
        waitUntil("my bid of 5", () -> row.getMyOrderBidSize() == 5, 10);
        // Clicking my own bid size at a row cancels my bid there.
        clickCell(rows, index, "myOrderBidSize");
        waitUntil("my bid cancelled", () -> row.getMyOrderBidSize() == 0, 10);

        // With confirmation off, the next two clicks send at once, placing bids at index and index
        // + 1.
        fx(() -> ladder.confirmation.setSelected(false));
        clickCell(rows, index, "bidSize");
        clickCell(rows, index + 1, "bidSize");
        waitUntil("two bids", () -> row.getMyOrderBidSize() == 5 && fx(() -> rows.getItems().get(index + 1)).getMyOrderBidSize() == 5, 10);
        click(ladder.cancelBidOrder);
        waitUntil("every bid cancelled", () -> row.getMyOrderBidSize() == 0 && fx(() -> rows.getItems().get(index + 1)).getMyOrderBidSize() == 0, 10);
    }

    @Test
    @Order(5)
    void closePositionSendsTheOppositeSideFillAndKill() {
        menu("position2");
        FXMLDialog positions = await("PositionManagerController");
        TreeTableView<PositionProperty> tree = fx(() -> (TreeTableView<PositionProperty>) positions.getScene().getRoot().lookup(".tree-table-view"));
        // Rows of collapsed nodes are not counted by treeRow, so this waits until the IF2709 row
        // is reachable.
        waitUntil("the position of IF2709", () -> treeRow(tree, "IF2709") >= 0, 10);
        int index = treeRow(tree, "IF2709");
        PositionProperty position = fx(() -> tree.getTreeItem(index).getValue());
        // The filled buy of 2 from test 2; the resting orders were all cancelled.
        assertEquals(2, position.getNetPosition());
        fx(() -> tree.getSelectionModel().select(index));
        rowMenu(tree, index, "ClosePosition");

        // The close dialog is the showing order window owned by the position window, which tells
        // it apart from the quick order window.
        FXMLDialog close = fx(() -> (FXMLDialog) Window.getWindows().stream().filter(w -> w instanceof FXMLDialog && w.isShowing()
                && ((FXMLDialog) w).getController() instanceof CommonTradingController && ((FXMLDialog) w).getOwner() == positions)
                .findFirst().get());
        CommonTradingController fak = (CommonTradingController) close.getController();
        // Closing +2 means selling 2, with price and quantity locked.
        assertEquals("true 2 true true", fx(() -> fak.sell.isSelected() + " " + fak.quantity.getText() + " " + fak.price.isDisabled() + " " + fak.quantity.isDisabled()));
        // The order type is a fill-and-kill variant.
        assertTrue(ChineseOrdType.get(fx(() -> fak.quoteType.getValue().getId())).name().endsWith("_FAK"));
        later(() -> ((Button) node(close, "#putOrder")).fire());
        answer(true);
        // After sending, the dialog shows a countdown containing 5, then closes itself.
        waitUntil("the closing countdown", () -> fx(() -> fak.message.getText()).contains("5"), 10);
        waitUntil("the dialog closed", () -> !fx(close::isShowing), 10);
        waitUntil("the flat position", () -> position.getNetPosition() == 0, 10);
    }

    @Test
    @Order(6)
    void linkedOrderWindowsTakeTheClickedProduct() {
        FXMLDialog marketData = dialog("FuturesMarketDataManagerController");
        // The quote table was emptied in test 1, so IF2712 becomes row 0.
        addContract(firstTab(marketData), "IF2712");
        TableView<?> quotes = fx(() -> (TableView<?>) marketData.getScene().getRoot().lookup(".table-view"));
        TreeTableView<PositionProperty> positions = fx(() -> (TreeTableView<PositionProperty>) dialog("PositionManagerController").getScene().getRoot().lookup(".tree-table-view"));
        int position = treeRow(positions, "IF2709");
        fx(() -> quotes.getSelectionModel().clearAndSelect(0));
        // Opening a quick order from the quote row and a ladder from the position row creates
        // windows with link ticked, found by linkedWindow.
        rowMenu(quotes, 0, "quickOrder");
        fx(() -> positions.getSelectionModel().clearAndSelect(position));
        rowMenu(positions, position, "litumOrder");
        CommonTradingController order = (CommonTradingController) linkedWindow(CommonTradingController.class).getController();
        QuickOrderController ladder = (QuickOrderController) linkedWindow(QuickOrderController.class).getController();
        assertEquals("IF2712", fx(() -> order.product.getText()));
        assertEquals("IF2709", fx(() -> ladder.productId.getText()));

        Predicate<String> linked = product -> fx(() -> product.equals(order.product.getText()) && product.equals(ladder.productId.getText()));
        TableView<?> orders = ((OrderDetailController) firstTab(dialog("OrderManagerController"))).orderTable;
        menu("TransactionDetails");
        FXMLDialog tradeWindow = await("TransactionDetailManagerController");
        TableView<?> trades = fx(() -> (TableView<?>) tradeWindow.getScene().getRoot().lookup(".table-view"));
        waitUntil("the trades", () -> fx(() -> trades.getItems().size()) > 0, 10);

        // Each pass first clicks IF2712 in the quotes, then a row in orders, positions or trades,
        // which all hold IF2709, so every click must move both linked windows.
        for (Object[] clicked : new Object[][]{{orders, 0}, {positions, position}, {trades, 0}}) {
            selectAndClick(quotes, 0);
            waitUntil("IF2712 in the linked windows", () -> linked.test("IF2712"), 10);
            selectAndClick((Node) clicked[0], (Integer) clicked[1]);
            waitUntil("IF2709 in the linked windows", () -> linked.test("IF2709"), 10);
        }
    }

    @Test
    @Order(7)
    void bookingIsHiddenButBooksATrade() {
        // The booking menu item is hidden, so the window is opened through showBooking.
        assertFalse(fx(() -> bean(MainScreenController.class).booking.isVisible()));
        FXMLDialog booking = fx(() -> bean(MainScreenController.class).showBooking());
        complete(node(booking, "#productId"), "m2801");
        fx(() -> {
            ((RadioButton) node(booking, "#sell")).setSelected(true);
            ((TextField) node(booking, "#price")).setText("3100");
            ((TextField) node(booking, "#quantity")).setText("1.5");
            ((ComboBox<?>) node(booking, "#portfolio")).getSelectionModel().select(0);
            ((Button) node(booking, "#putExecution")).fire();
        });
        // A fractional quantity of 1.5 is refused with the illegal-parameter message.
        assertEquals(text("illegalParam"), fx(() -> ((Label) node(booking, "#message")).getText()));
        fx(() -> {
            ((TextField) node(booking, "#quantity")).setText("1");
            ((Button) node(booking, "#putExecution")).fire();
        });
        waitUntil("booked", () -> text("booking.succeed").equals(fx(() -> ((Label) node(booking, "#message")).getText())), 10);
        // The booked sell must show among the client's trades.
        waitUntil("the booked trade", () -> fx(() -> bean(OrderManager.class).getTransactionPropList().stream()
                .anyMatch(t -> "m2801".equals(t.getProductId()))), 10);
    }

    /** The ladder's call and put toggles switch between the options of a strike with a fraction. */
    @Test
    @Order(8)
    void ladderSwitchesBetweenTheCallAndThePutOfAStrike() {
        // Both options are listed at strike 4000.5, so the toggles must keep the fractional strike
        // when they switch.
        String call = listOptionAtStrike("IO2709-C-4000", 4000.5);
        String put = listOptionAtStrike("IO2709-P-4000", 4000.5);
        menu("litumOrder");
        FXMLDialog window = await("QuickOrderController");
        QuickOrderController ladder = (QuickOrderController) window.getController();
        fx(() -> {
            ladder.productId.setText(put);
            ladder.productId.fireEvent(key(KeyEvent.KEY_RELEASED, KeyCode.ENTER));
        });
        // The window title starting with the put id shows the put is loaded before the toggles are
        // used.
        waitUntil("the put loaded", () -> fx(() -> window.getTitle().startsWith(put + " ")), 10);
        fx(() -> ladder.selectCall.fire());
        assertEquals(call, fx(() -> ladder.productId.getText()));
        fx(() -> ladder.selectPut.fire());
        assertEquals(put, fx(() -> ladder.productId.getText()));
    }

    /** The showing window of this controller class whose link is ticked (opened from a table's row menu). */
    private static FXMLDialog linkedWindow(Class<?> controller) {
        // Matches a showing window of this controller class whose link is ticked. Any controller
        // other than CommonTradingController is cast to QuickOrderController, so only these two
        // classes are passed.
        Predicate<Window> linked = w -> w instanceof FXMLDialog && w.isShowing() && controller.isInstance(((FXMLDialog) w).getController())
                && (((FXMLDialog) w).getController() instanceof CommonTradingController
                ? ((CommonTradingController) ((FXMLDialog) w).getController()).isLink()
                : ((QuickOrderController) ((FXMLDialog) w).getController()).isLink());
        waitUntil("a linked " + controller.getSimpleName(), () -> fx(() -> Window.getWindows().stream().anyMatch(linked)), 10);
        return fx(() -> (FXMLDialog) Window.getWindows().stream().filter(linked).findFirst().get());
    }

    private static void addContract(MarketDataController tab, String contract) {
        fx(() -> {
            tab.contract.setText(contract);
            // The contract is added on the key release of Enter.
            tab.contract.fireEvent(key(KeyEvent.KEY_RELEASED, KeyCode.ENTER));
        });
    }

    /** No update of the row for three steps of the market: nothing subscribes it any more. */
    private static void assertFrozen(TopOfBookProperty row) {
        // The first pause lets any update already under way land; the row must then keep the same
        // update time for 1500 ms.
        pause(700);
        long time = row.getMarketUpdateTime();
        pause(1500);
        assertEquals(time, row.getMarketUpdateTime());
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so pause can be called inside lambdas that declare no checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    private static KeyEvent key(javafx.event.EventType<KeyEvent> type, KeyCode code) {
        return new KeyEvent(type, "", "", code, false, false, false, false);
    }


    /** Clicks the ladder's cell of this row and column; returns at once (the click may ask to confirm). */
    private static void clickCell(TableView<QuickOrderProperty> rows, int index, String column) {
        // The column is found by id; get throws if no column has it.
        TableColumn<QuickOrderProperty, ?> target = fx(() -> rows.getColumns().stream().filter(c -> column.equals(c.getId())).findFirst().get());
        // later, because the click may open a confirmation that waits for an answer. Selecting and
        // focusing the cell first makes the click act on that row and column.
        later(() -> {
            rows.getSelectionModel().clearAndSelect(index, target);
            rows.getFocusModel().focus(index, target);
            click(rows);
        });
    }

    private static void selectAndClick(Node table, int index) {
        fx(() -> {
            // Works on both table kinds; the previous selection is cleared so the click acts on
            // this row alone.
            if (table instanceof TableView) {
                ((TableView<?>) table).getSelectionModel().clearAndSelect(index);
            } else {
                ((TreeTableView<?>) table).getSelectionModel().clearAndSelect(index);
            }
            click(table);
        });
    }

    private static int treeRow(TreeTableView<PositionProperty> tree, String productId) {
        return fx(() -> {
            // Scans only expanded rows, so the index can be used with getTreeItem and select;
            // returns -1 if the product is not visible.
            for (int i = 0; i < tree.getExpandedItemCount(); i++) {
                if (productId.equals(tree.getTreeItem(i).getValue().getProductId())) {
                    return i;
                }
            }
            return -1;
        });
    }
}
