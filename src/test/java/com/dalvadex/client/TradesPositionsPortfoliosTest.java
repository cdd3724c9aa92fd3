/*
 * Drives the logged-in client as trader1 through trade details, moving trades between portfolios,
 * the position tree, the margin ratio, the position row menu, the portfolio manager and portfolio
 * risk limits. startAndTrade sends four open orders and waits until all four show as trades. The
 * tests then share that state in order: the second moves two trades of portfolio m to hedge, and
 * later tests rely on the positions this leaves (m flat in the option, hedge short one m2709,
 * hedge holding positions). After each test, noClientError fails the test if a "Client Error"
 * alarm was raised, and removes those alarms so the next test starts without them.
 */
package com.dalvadex.client;

import com.dalvadex.client.controller.CommonTradingController;
import com.dalvadex.client.controller.PortfolioRiskController;
import com.dalvadex.client.controller.PositionController;
import com.dalvadex.client.controller.TransactionDetailController;
import com.dalvadex.client.controller.TransactionDetailTVController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.manager.OrderManager;
import com.dalvadex.client.manager.PositionManager;
import com.dalvadex.client.manager.StrategyManager;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.manager.WarnMessageManager;
import com.dalvadex.client.model.transaction.TransactionDetailProperty;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.AlarmProperty;
import com.dalvadex.client.model.view.PortfolioRiskProperty;
import com.dalvadex.client.model.view.PositionProperty;
import com.dalvadex.common.messages.ChineseOrdType;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.PriceSelect;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.StrategyDto;
import com.dalvadex.common.service.product.InstrumentManager;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.MediaPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.dalvadex.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * For trader1, who first buys 2 and sells 1 m2709 and buys 3 m2709-C-3000 in portfolio m, and
 * buys 1 IF2709 in portfolio IF. The tests run in order: the trades moved in the second test leave
 * portfolio m flat in the option and give portfolio hedge its positions.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TradesPositionsPortfoliosTest {
    /**
     * Account id passed to PositionManager lookups; the other three constants are portfolio ids
     * that match the portfolios named m, IF and hedge in the position tree.
     */
    private static final int TRADER = 1001;
    private static final int M = 1;
    private static final int IF = 3;
    private static final int HEDGE = 4;
    private static ResourceBundle bundle;

    @BeforeAll
    static void startAndTrade() throws Exception {
        // Starts the client; the RiskUserTest setup passes true here, while this class and
        // TradingTest pass false.
        start(false);
        loginAndWait("trader1", "trader1");
        // Kept so assertions can compare the UI's text with the same localized strings the client
        // uses.
        bundle = FxmlBeanConfiguration.resourceBundle;
        // The setup waits for four trades, so each order must trade at once. Resulting nets: m2709
        // is +1 in m (buy 2, sell 1), m2709-C-3000 is +3 in m, and IF2709 is +1 in IF.
        order("m2709", Side.BUY, 2, 9999, M);
        order("m2709", Side.SELL, 1, 1, M);
        order("IF2709", Side.BUY, 1, 99999, IF);
        order("m2709-C-3000", Side.BUY, 3, 9999, M);
        // Counts every trade the client holds, not only these four, so the client must start with
        // none.
        waitUntil("four trades", () -> bean(OrderManager.class).getTransactionPropList().size() == 4, 20);
    }

    /** Whatever the client's own code lets escape shows as a "Client Error" alarm. */
    @AfterEach
    void noClientError() {
        List<String> errors = fx(() -> {
            // Read and changed through fx, the same way the client's other observable lists are
            // touched in these tests.
            List<AlarmProperty> alarms = bean(WarnMessageManager.class).getAlarms();
            List<String> found = alarms.stream().map(AlarmProperty::getAlarm).filter(alarm -> alarm.startsWith("Client Error"))
                    .collect(Collectors.toList());
            // Removes the matching alarms so one test's error is not reported again by every later
            // test.
            alarms.removeIf(alarm -> alarm.getAlarm().startsWith("Client Error"));
            return found;
        });
        // Comparing with an empty list makes the failure message show the alarm texts themselves.
        assertEquals(List.of(), errors);
    }

    /** The contract filter, the totals, the sound of the trades and the CSV lines. */
    @Test
    @Order(1)
    void tradeDetailsFilterTotalTheTradesPlayTheSoundAndExportTheVisibleColumns() throws Exception {
        // Opens the trade details window; the second test gets this same window back from dialog,
        // so this test must run first.
        menu("TransactionDetails");
        FXMLDialog window = dialog("TransactionDetailManagerController");
        TransactionDetailController trades = firstTab(window);
        TableView<TransactionDetailProperty> table = fx(() -> node(window, ".table-view"));
        // The contract filter keeps trades whose product starts with m2709, which includes the
        // option. That gives 3 rows (buy 2, sell 1, option buy 3): total 2+1+3 = 6, and net 2-1+3
        // = 4, because a sell counts negative.
        fx(() -> trades.contract.setText("m2709"));
        waitUntil("the totals of the m2709 trades", () -> fx(() -> trades.totalQty.getText().equals("6")), 10);
        assertEquals("4", fx(() -> trades.netQty.getText()));
        assertEquals(3, fx(() -> table.getItems().size()));
        assertTrue(fx(() -> table.getItems().stream().allMatch(t -> t.getProductId().startsWith("m2709"))));

        // mediaPlayer is a static field, so null is passed as the owner.
        MediaPlayer sound = (MediaPlayer) field(OrderManager.class, null, "mediaPlayer");
        assertNotNull(sound);
        // Only the player's status is checked, so the test needs no sound device output of its
        // own.
        waitUntil("the trade sound", () -> sound.getStatus() == MediaPlayer.Status.PLAYING, 10);

        // The table whose controller builds the CSV is held in the private field nowTableView, so
        // it is reached by reflection.
        TransactionDetailTVController tableController = (TransactionDetailTVController)
                ((FXMLDialog) field(TransactionDetailController.class, trades, "nowTableView")).getController();
        List<String> lines = fx(() -> {
            // Hides one column before exporting, so the export has to follow visibility and not
            // the full column set.
            table.getColumns().stream().filter(c -> "accountTypeCol".equals(c.getId())).findFirst().get().setVisible(false);
            return tableController.csv();
        });
        // The expected header is built from the visible columns other than the one with id "id",
        // joined by commas. The export must produce exactly this line.
        String header = fx(() -> table.getColumns().stream().filter(c -> c.isVisible() && !"id".equals(c.getId()))
                .map(TableColumn::getText).collect(Collectors.joining(",")));
        assertEquals(header, lines.get(0));
        assertFalse(lines.get(0).contains(bundle.getString("accountType")));
        // One header line plus the three filtered m2709 trades.
        assertEquals(4, lines.size());
    }

    /** Two trades of portfolio m go to hedge, and their positions go with them. */
    @Test
    @Order(2)
    void movedTradesLeaveTheirPortfolioForTheChosenOne() {
        FXMLDialog window = dialog("TransactionDetailManagerController");
        TransactionDetailController trades = firstTab(window);
        TableView<TransactionDetailProperty> table = fx(() -> node(window, ".table-view"));
        fx(() -> {
            // Clears the contract filter from the first test so that only the portfolio filter
            // applies.
            trades.contract.setText("");
            trades.portfolio.getSelectionModel().select(portfolio(M));
        });
        // The three trades sent in portfolio m: buy 2 and sell 1 m2709, and buy 3 of the option.
        waitUntil("the trades of m", () -> fx(() -> table.getItems().size()) == 3, 10);
        fx(() -> {
            for (int i = 0; i < table.getItems().size(); i++) {
                TransactionDetailProperty trade = table.getItems().get(i);
                // Selects the sell of m2709 and the option buy, 2 of the 3 rows. The buy of 2
                // m2709 stays in m.
                if (trade.getSide() == Side.SELL || trade.getProductId().contains("-C-")) {
                    table.getSelectionModel().select(i);
                }
            }
            // Fired inside fx while the rows are still selected; the move dialog then opens for
            // those selected trades.
            button(window, "TransactionChangePortfolio").fire();
        });
        FXMLDialog move = dialog("ChangeTradePortfolioController");
        fx(() -> ((ComboBox<PortfolioProperty>) node(move, "#portfolio")).getSelectionModel().select(portfolio(HEDGE)));
        // Queued with runLater, not fx, because the result alert waits for an answer; answerAlert
        // answers it from this thread.
        Platform.runLater(() -> ((Button) node(move, "#save")).fire());
        // Two trades moved and none failed.
        assertEquals(MessageFormat.format(bundle.getString("SuccessAndFailedStat"), 2, 0), answerAlert(ButtonBar.ButtonData.OK_DONE));

        fx(() -> trades.portfolio.getSelectionModel().select(portfolio(HEDGE)));
        waitUntil("the moved trades in hedge", () -> fx(() -> table.getItems().size()) == 2, 10);
        assertTrue(fx(() -> table.getItems().stream().allMatch(t -> t.getPortfolioId() == HEDGE)));
        // Positions follow the trades: hedge now holds m2709 at -1 (the moved sell), and m keeps
        // +2 (the buy). The option position likewise moves from m (now 0) to hedge (+3).
        waitUntil("the sold future in hedge", () -> net(HEDGE, "m2709") == -1 && net(M, "m2709") == 2, 10);
    }

    /** The tree by portfolio down to product, its P&L moving with the market, the P&L price. */
    @Test
    @Order(3)
    void positionsShowTheTreeWithLivePnlAtTheChosenPrice() {
        menu("position2");
        FXMLDialog window = dialog("PositionManagerController");
        PositionController positions = firstTab(window);
        TreeTableView<PositionProperty> tree = fx(() -> node(window, ".tree-table-view"));
        // Top-level tree nodes are the portfolios; all three hold positions after the move.
        waitUntil("the portfolios", () -> fx(() -> tree.getRoot().getChildren().stream()
                .map(item -> item.getValue().getSymbol()).collect(Collectors.toSet())).equals(Set.of("IF", "hedge", "m")), 10);
        TreeItem<PositionProperty> future = fx(() -> leaf(tree.getRoot(), "IF2709"));
        // portfolio > exchange-underlying > base contract > maturity > product
        assertEquals("IF", fx(() -> future.getParent().getParent().getParent().getParent().getValue().getSymbol()));
        // Captures one P&L value, then waits for a different one, which shows it is recomputed as
        // market data arrives.
        double pnl = fx(() -> future.getValue().getLastPnl());
        waitUntil("the P&L to follow the market", () -> fx(() -> future.getValue().getLastPnl()) != pnl, 20);

        // After switching the P&L price to the settle price, the pnl column of the future's row
        // must equal its settle P&L.
        fx(() -> positions.calcuPnlPrice.getSelectionModel().select(PriceSelect.SETTLE_PRICE.name()));
        TreeTableColumn<PositionProperty, ?> pnlColumn = fx(() -> tree.getColumns().stream()
                .filter(c -> "pnl".equals(c.getId())).findFirst().get());
        assertTrue(fx(() -> pnlColumn.getCellObservableValue(future).getValue().equals(future.getValue().getSettlePnl())));
    }

    /** Exclude zero drops the flat option of portfolio m and keeps its future. */
    @Test
    @Order(4)
    void excludeZeroHidesFlatProducts() {
        FXMLDialog window = dialog("PositionManagerController");
        PositionController positions = firstTab(window);
        TreeTableView<PositionProperty> tree = fx(() -> node(window, ".tree-table-view"));
        assertNotNull(fx(() -> leaf(portfolioNode(tree, "m"), "m2709-C-3000")));
        // click toggles the box and also fires the mouse click its handler listens for. The m
        // option row (net 0 since the move) should then vanish, while m2709 (+2) in m and the
        // option (+3) in hedge stay.
        click(positions.excludeZero);
        waitUntil("the flat option to go", () -> fx(() -> leaf(portfolioNode(tree, "m"), "m2709-C-3000")) == null, 10);
        assertNotNull(fx(() -> leaf(portfolioNode(tree, "m"), "m2709")));
        assertNotNull(fx(() -> leaf(portfolioNode(tree, "hedge"), "m2709-C-3000")));
    }

    /** A margin ratio typed and entered is saved through REST, and the margins follow. */
    @Test
    @Order(5)
    void marginRatioAdjustmentIsSavedAndScalesTheMargins() {
        FXMLDialog window = dialog("PositionManagerController");
        PositionController positions = firstTab(window);
        // The m2709 position in portfolio m, still +2 after the move, so its margin is positive.
        PositionProperty future = bean(PositionManager.class).getPositionProperty(TRADER, M, "m2709");
        double margin = fx(future::getMargin);
        assertTrue(margin > 0);
        fx(() -> {
            positions.marginRatioAdjustment.getEditor().setText("1.5");
            // The ratio takes effect only on Enter, so the key is fired on the spinner's editor
            // after typing.
            Event.fireEvent(positions.marginRatioAdjustment.getEditor(), enter());
        });
        waitUntil("the saved margin ratio", () -> bean(UserDataManager.class).getMarginRatioAdjustment() == 1.5, 10);
        // A ratio of 1.5 should scale the margin by about 1.5; the 1.4 bound allows for rounding
        // and price moves, e.g. 1000 must rise above 1400.
        waitUntil("the margins at the new ratio", () -> fx(future::getMargin) > margin * 1.4, 10);
    }

    /** The row menu of a trader offers the orders, and closing opens the opposite order. */
    @Test
    @Order(6)
    void rowMenuClosesThePosition() {
        FXMLDialog window = dialog("PositionManagerController");
        TreeTableView<PositionProperty> tree = fx(() -> node(window, ".tree-table-view"));
        // hedge holds m2709 at -1 after the second test.
        fx(() -> tree.getSelectionModel().select(leaf(portfolioNode(tree, "hedge"), "m2709")));
        // lookupAll finds only rows that are laid out, and the selected row is expected among
        // them; its context menu is the one the user would open.
        ContextMenu menu = fx(() -> tree.lookupAll(".tree-table-row-cell").stream().map(row -> (TreeTableRow<?>) row)
                .filter(TreeTableRow::isSelected).findFirst().get().getContextMenu());
        // Eight items in this order for a trader, so index 2 below is ClosePosition.
        assertEquals(List.of("quickOrder", "litumOrder", "ClosePosition", "autoFitColumnSize", "viewPortfolio",
                "viewUnderlying", "viewBaseContract", "viewContract").stream().map(bundle::getString).collect(Collectors.toList()),
                fx(() -> menu.getItems().stream().map(MenuItem::getText).collect(Collectors.toList())));
        fx(() -> menu.getItems().get(2).fire());
        CommonTradingController order = (CommonTradingController) dialog("CommonTradingController").getController();
        assertEquals("m2709", fx(() -> order.product.getText()));
        // Closing -1 in hedge means buying 1 in hedge.
        assertTrue(fx(() -> order.buy.isSelected()));
        assertEquals("1", fx(() -> order.quantity.getText()));
        assertEquals(HEDGE, fx(() -> order.portfolio.getSelectionModel().getSelectedItem().getId()));
    }

    /** Add, a refused duplicate, rename by editing the name, delete after the confirmation. */
    @Test
    @Order(7)
    void portfolioManagerAddsRenamesAndDeletes() {
        menu("portfolioManager");
        FXMLDialog window = dialog("PortfolioController");
        TableView<PortfolioProperty> table = fx(() -> node(window, "#tableView"));
        Label message = fx(() -> node(window, "#message"));
        addPortfolio(window, "Test1");
        waitUntil("Test1", () -> names().contains("Test1"), 10);
        // An empty message means the add raised no error.
        assertEquals("", fx(message::getText));
        // Adding a name that already exists must be refused with a message, leaving one Test1.
        addPortfolio(window, "Test1");
        waitUntil("the refusal", () -> fx(message::getText).equals(bundle.getString("newPortfolioNameFailed")), 10);
        assertEquals(1, names().stream().filter("Test1"::equals).count());

        fx(() -> {
            // Lays out the table so its cells exist before edit; the last row is expected to be
            // the newly added Test1.
            table.layout();
            table.edit(table.getItems().size() - 1, table.getColumns().get(0));
        });
        fx(() -> {
            // The edit creates a text field inside the cell; Enter commits it. The rename is
            // checked right after, without waiting.
            TextField name = (TextField) table.lookup(".text-field");
            name.setText("Test2");
            Event.fireEvent(name, enter());
        });
        assertTrue(names().contains("Test2"));
        assertFalse(names().contains("Test1"));

        pressDelete(table, "Test2");
        // Delete asks for confirmation first; YES confirms it.
        assertEquals(bundle.getString("isDeletePortfolio"), answerAlert(ButtonBar.ButtonData.YES));
        waitUntil("Test2 deleted", () -> !names().contains("Test2"), 10);
    }

    /** A portfolio holding positions, or with a running strategy, stays. */
    @Test
    @Order(8)
    void portfolioWithPositionsOrARunningStrategyIsNotDeleted() {
        FXMLDialog window = dialog("PortfolioController");
        TableView<PortfolioProperty> table = fx(() -> node(window, "#tableView"));
        // hedge holds positions since the second test, so deleting it is refused with a warning.
        pressDelete(table, "hedge");
        assertEquals(bundle.getString("PortfolioDeletByPositionWarn"), answerAlert(ButtonBar.ButtonData.OK_DONE));

        // A new empty portfolio, so the only reason to refuse its deletion is the strategy started
        // on it.
        addPortfolio(window, "Hedging");
        waitUntil("Hedging", () -> names().contains("Hedging"), 10);
        StrategyManager strategies = bean(StrategyManager.class);
        StrategyDto strategy = new StrategyDto();
        strategy.setStrategyType(StrategyType.PORTFOLIO_HEDGE);
        strategy.setPortfolioId(fx(() -> table.getItems().stream().filter(p -> p.getName().equals("Hedging")).findFirst().get().getId()));
        // saveParam's result is passed to start, which must report success.
        assertTrue(strategies.start(strategies.saveParam(strategy)));
        pressDelete(table, "Hedging");
        assertEquals(bundle.getString("PortfolioDeleteByRunningWarn"), answerAlert(ButtonBar.ButtonData.OK_DONE));
        // Both refused portfolios are still listed.
        assertTrue(names().containsAll(List.of("hedge", "Hedging")));
    }

    /** Per-portfolio P&L next to its limits; a saved limit comes back from a new login's load. */
    @Test
    @Order(9)
    void portfolioRiskLimitsAreSavedAndLoadedAgain() {
        menu("portfolioRisk");
        FXMLDialog window = dialog("PortfolioRiskManagerController");
        PortfolioRiskController risk = firstTab(window);
        PortfolioRiskProperty m = fx(() -> risk.portfolioRiskTV.getItems().stream()
                .filter(row -> row.getPortfolio().getId() == M).findFirst().get());
        // The portfolio's P&L must equal the sum of lastPnl over its positions, within 1e-6 for
        // floating-point sums.
        assertTrue(fx(() -> Math.abs(m.pnlProperty().get() - bean(PositionManager.class).getPosition(TRADER, M).values()
                .stream().mapToDouble(PositionProperty::getLastPnl).sum()) < 1e-6));
        fx(() -> {
            risk.portfolioRiskTV.layout();
            // Lays out the table first so the cell exists, then edits the P&L limit cell of m's
            // row.
            risk.portfolioRiskTV.edit(risk.portfolioRiskTV.getItems().indexOf(m), risk.pnlRiskCol);
        });
        fx(() -> {
            TextField limit = (TextField) risk.portfolioRiskTV.lookup(".text-field");
            limit.setText("5000");
            // The ActionEvent on the field commits the edit into the row before save is pressed.
            limit.fireEvent(new ActionEvent());
            button(window, "save").fire();
        });
        waitUntil("the save", () -> fx(risk.message::getText).equals(bundle.getString("save.success")), 10);

        // what a new login loads, into an empty cache, then a new window
        UserDataManager userData = bean(UserDataManager.class);
        fx(() -> {
            // Emptying the cache first means the 5000 seen later can only come from what
            // loadPortfolio fetched.
            userData.getPortfolioRiskMap().clear();
            userData.loadPortfolio(false);
        });
        // Closing and reopening builds a new window, so its rows are read from the reloaded cache.
        fx(window::close);
        menu("portfolioRisk");
        PortfolioRiskController again = firstTab(dialog("PortfolioRiskManagerController"));
        assertEquals(5000, fx(() -> again.portfolioRiskTV.getItems().stream()
                .filter(row -> row.getPortfolio().getId() == M).findFirst().get().getPnlRisk()));
    }

    /**
     * Builds an open order for the given portfolio and sends it as the order window would. The
     * order type is the first one the OrderManager lists for the product's exchange and security
     * type. A null return from onNewOrderSingleSend is taken as accepted.
     */
    private static void order(String productId, Side side, int quantity, double price, int portfolioId) {
        OrderManager orders = bean(OrderManager.class);
        ProductDataDto product = InstrumentManager.getInstrument(productId);
        com.dalvadex.client.model.Order order = new com.dalvadex.client.model.Order();
        order.setProductId(productId);
        order.setSide(side);
        order.setOrderQty(quantity);
        order.setPrice(price);
        order.setPortfolioId(portfolioId);
        order.setPositionEffect(PositionEffect.OPEN);
        order.setChineseOrdType(ChineseOrdType.get(orders.getOrderType(product.getMicCode().name(),
                product.getSecurityType()).get(0).getId()));
        assertNull(orders.onNewOrderSingleSend(order));
    }

    /** The value of the declared field of this name on owner (null for a static field), read by reflection. */
    private static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField finds private fields of this exact class only, not inherited ones;
        // setAccessible allows reading them.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static PortfolioProperty portfolio(int id) {
        return bean(UserDataManager.class).getPortfolioProperty(id);
    }

    private static List<String> names() {
        return fx(() -> bean(UserDataManager.class).getPortfolioPropertyList().stream().map(PortfolioProperty::getName)
                .collect(Collectors.toList()));
    }

    /**
     * Sums net positions with this product id in the portfolio; a portfolio with no position map
     * counts as 0, e.g. net(M, "m2709") is 2 after the move.
     */
    private static int net(int portfolioId, String productId) {
        Map<Integer, PositionProperty> positions = bean(PositionManager.class).getPosition(TRADER, portfolioId);
        return positions == null ? 0 : fx(() -> positions.values().stream().filter(p -> productId.equals(p.getProductId()))
                .mapToInt(PositionProperty::getNetPosition).sum());
    }

    private static TreeItem<PositionProperty> portfolioNode(TreeTableView<PositionProperty> tree, String name) {
        // Throws NoSuchElementException if no portfolio node has this name.
        return tree.getRoot().getChildren().stream().filter(item -> name.equals(item.getValue().getSymbol())).findFirst().get();
    }

    /** The product row under this node, or null. */
    private static TreeItem<PositionProperty> leaf(TreeItem<PositionProperty> node, String productId) {
        // Depth-first: a node matches on its own product id, otherwise the first matching
        // descendant is returned, so the first match in child order wins.
        if (productId.equals(node.getValue().getProductId())) {
            return node;
        }
        return node.getChildren().stream().map(child -> leaf(child, productId)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /** A user's click: the box toggles, then the click handler runs. */
    private static void click(CheckBox box) {
        fx(() -> {
            // fire toggles the box as a click would; the synthetic MOUSE_CLICKED then runs the
            // handler, which listens to mouse clicks only.
            box.fire();
            Event.fireEvent(box, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
        });
    }

    private static KeyEvent enter() {
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false);
    }

    /** Types the name into the add prompt, which waits for the user while it shows. */
    private static void addPortfolio(FXMLDialog window, String name) {
        // runLater because the prompt blocks the handler until answered; the test then waits for
        // the prompt window and fills it.
        Platform.runLater(() -> button(window, "add").fire());
        waitUntil("the name prompt", () -> dialog("AlertTextFieldInputController") != null, 10);
        FXMLDialog prompt = dialog("AlertTextFieldInputController");
        fx(() -> {
            ((TextField) node(prompt, "#inputText")).setText(name);
            ((Button) node(prompt, "#yes")).fire();
        });
    }

    private static void pressDelete(TableView<PortfolioProperty> table, String name) {
        fx(() -> table.lookupAll(".button").stream().filter(button -> {
            // Each delete button sits two levels below its table cell. Cells of empty rows have no
            // item, so they are skipped; the button of the row with this name is fired.
            TableCell<?, ?> cell = (TableCell<?, ?>) button.getParent().getParent();
            return cell.getTableRow().getItem() != null && name.equals(((PortfolioProperty) cell.getTableRow().getItem()).getName());
        }).map(button -> (Button) button).findFirst().get().fire());
    }

    /** The text of the alert that waits for the user, answered with the button of this kind. */
    private static String answerAlert(ButtonBar.ButtonData answer) {
        waitUntil("an alert", () -> messageBox() != null, 10);
        // The text is read before the answer button is fired, since answering closes the alert.
        return fx(() -> {
            DialogPane alert = messageBox();
            String text = alert.getContentText();
            ((Button) alert.lookupButton(alert.getButtonTypes().stream().filter(b -> b.getButtonData() == answer)
                    .findFirst().get())).fire();
            return text;
        });
    }

}
