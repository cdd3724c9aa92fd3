/*
 * Drives the option chain and market maker windows of one logged-in client through their own
 * controls and checks what the Swing table, the JavaFX panes and the engine-backed settings show
 * afterwards. Each test opens a manager window from the main menu, picks a contract with choose
 * and usually a portfolio with portfolio, acts, and then polls with waitUntil, because every
 * answer arrives asynchronously. Each test closes its windows in finally through close, which
 * first calls settle so that queued background work is done before the window goes. Swing state is
 * read and written only inside onEdt and JavaFX state through fx, while cell, viewColumn and
 * strikes translate between the table's view and model indices. The session from startClient and
 * the user's preference file are shared by all tests, so the column tests show again any group
 * they hide.
 */
package com.dalvadex.client.controller.tgraph;

import com.dalvadex.client.controller.ColumnSettingsController;
import com.dalvadex.client.controller.ColumnTemplateController;
import com.dalvadex.client.controller.CommonTradingController;
import com.dalvadex.client.controller.DeltaSettingController;
import com.dalvadex.client.controller.MainScreenController;
import com.dalvadex.client.controller.ObligationInfoController;
import com.dalvadex.client.controller.SelectionController;
import com.dalvadex.client.controller.StopStrategyController;
import com.dalvadex.client.controller.TimeSettingController;
import com.dalvadex.client.controller.alert.AlertTimeInputController;
import com.dalvadex.client.controller.manager.ManagerController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.engine.ProcessEngine;
import com.dalvadex.client.manager.TimeSettingManager;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.model.view.DeltaSettingProperty;
import com.dalvadex.client.model.view.PairProperty;
import com.dalvadex.client.model.view.SelectionProperty;
import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.client.model.user.TimeSettingProperty;
import com.dalvadex.client.model.view.TopOfBookProperty;
import com.dalvadex.client.swing.EditableHeader;
import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.model.constant.TimeSettingType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dalvadex.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * trader1 works the option chain (a Swing table inside the JavaFX window) and the
 * market maker window against the stand-in's market and trading engine. Every test opens its
 * windows through the main menu and closes them again, so a contract is open in one tab at most.
 */
class OptionChainTest {
    /**
     * Expected strikes of m2709 as the table lists them, top to bottom and high to low; index 2 is
     * 3100, which is why later code reads row 2 as the 3100 strike.
     */
    private static final List<Double> STRIKES = List.of(3300.0, 3200.0, 3100.0, 3000.0, 2900.0);

    /**
     * Runs once for the class, so every test shares one client and one trader1 session and must
     * close what it opens.
     */
    @BeforeAll
    static void startClient() throws Exception {
        start(false);
        loginAndWait("trader1", "trader1");
    }

    /**
     * Strikes high to low in call and put halves with live quotes, theoretical prices and
     * greeks, the ATM strike, the gear, the embedded panes; the contract is refused in a second tab.
     */
    @Test
    void optionChainShowsTheLiveChainAroundTheAtm() throws Exception {
        // open fires the menu item and waits up to 30 for the manager dialog; tab 0 then holds the
        // first chain's controller as its user data.
        FXMLDialog window = open(main().optionChain, "TgraphManagerController");
        try {
            TgraphController chain = tab(window, 0);
            choose(chain, "XDCE", "m", "m2709", null);
            // Once a contract is chosen, the tab takes the contract's name as its title.
            assertEquals("m2709", fx(() -> chain.tab.getText()));
            assertEquals(STRIKES, strikes(chain));
            // Product ids are built as contract, side letter and strike; for row 0 that is
            // "m2709-C-3300" and "m2709-P-3300", and longValue drops the ".0" that the Double
            // 3300.0 would add to the string.
            for (int row = 0; row < STRIKES.size(); row++) {
                long strike = STRIKES.get(row).longValue();
                assertEquals("m2709-C-" + strike, cell(chain, row, TStructureColumn.PRODUCT_ID, PutOrCall.CALL));
                assertEquals("m2709-P-" + strike, cell(chain, row, TStructureColumn.PRODUCT_ID, PutOrCall.PUT));
            }
            // Polls for up to 20: every row on both halves needs a positive bid, an ask above it,
            // a positive theoretical mid and a delta strictly inside (0, 1) for calls or (-1, 0)
            // for puts; the first failing cell returns false, so the whole check runs again on the
            // next poll.
            waitUntil("quotes, theoretical prices and greeks on both halves", () -> {
                for (int row = 0; row < STRIKES.size(); row++) {
                    for (PutOrCall side : new PutOrCall[]{PutOrCall.CALL, PutOrCall.PUT}) {
                        double bid = (double) cell(chain, row, TStructureColumn.BID_PRICE, side);
                        double delta = (double) cell(chain, row, TStructureColumn.DELTA_T, side);
                        if (!(bid > 0 && (double) cell(chain, row, TStructureColumn.ASK_PRICE, side) > bid
                                && (double) cell(chain, row, TStructureColumn.THEO_MID, side) > 0
                                && (side == PutOrCall.CALL ? delta > 0 && delta < 1 : delta < 0 && delta > -1))) {
                            return false;
                        }
                    }
                }
                return true;
            }, 20);
            // Row 2 is the 3100 call; waiting for its bid to differ from this first reading shows
            // that quotes keep arriving rather than being filled once.
            Object firstBid = cell(chain, 2, TStructureColumn.BID_PRICE, PutOrCall.CALL);
            waitUntil("a new bid of the 3100 call", () -> !firstBid.equals(cell(chain, 2, TStructureColumn.BID_PRICE, PutOrCall.CALL)), 20);

            // One strike is yellow, the one nearest the future's last price.
            waitUntil("the ATM strike in yellow", () -> {
                // The future's last price is taken from the first row of the embedded market data
                // pane.
                double future = fx(() -> ((TopOfBookProperty) marketDataPane(chain).getItems().get(0)).getLastPx());
                List<Double> yellow = onEdt(() -> {
                    JTable table = chain.tgraphTV;
                    // The strike's model index is converted to a view index because JTable's view
                    // order can differ from the model's.
                    int column = table.convertColumnIndexToView(chain.tStructureJtableModel.getColumnIndex(TStructureColumn.STRIKE)[0]);
                    List<Double> atm = new ArrayList<>();
                    for (int row = 0; row < table.getRowCount(); row++) {
                        // prepareRenderer applies the renderer exactly as painting would, so its
                        // background is the colour the user sees for that cell.
                        if (Color.YELLOW.equals(table.prepareRenderer(table.getCellRenderer(row, column), row, column).getBackground())) {
                            atm.add((Double) table.getValueAt(row, column));
                        }
                    }
                    return atm;
                });
                // Exactly one strike may be yellow, and it must lie within 100 of the last price;
                // with strikes 100 apart, a price of 3050 accepts either 3000 or 3100.
                return yellow.size() == 1 && Math.abs(yellow.get(0) - future) <= 100;
            }, 10);

            // Gear 1: one strike either side of the ATM of the previous settle (3050, so 3100).
            enter(chain.gear, "1");
            // Gear 1 leaves the ATM and one strike on either side, so after the rebuild the five
            // rows shrink to three.
            waitUntil("three strikes around 3100", () -> strikes(chain).equals(List.of(3200.0, 3100.0, 3000.0)), 10);

            // The pricing contract's market data, then a trade of the chain's portfolio.
            portfolio(chain, "m");
            // After the portfolio is picked, the market data pane's first row is the pricing
            // contract m2709 itself.
            assertEquals("m2709", fx(() -> ((TopOfBookProperty) marketDataPane(chain).getItems().get(0)).getProductId()));
            // After the gear, the rows are 3200, 3100 and 3000, so row 1 with the call ask column
            // selected is the 3100 call that the quick order below must show.
            onEdt(() -> {
                int column = chain.tgraphTV.convertColumnIndexToView(chain.tStructureJtableModel.getColumnIndex(TStructureColumn.ASK_PRICE, PutOrCall.CALL));
                chain.tgraphTV.setRowSelectionInterval(1, 1);
                chain.tgraphTV.setColumnSelectionInterval(column, column);
                return null;
            });
            // The quick order is reached through the table's popup menu item whose text is the
            // localized "quickOrder" text.
            popupMenu(chain, "quickOrder");
            waitUntil("the quick order", () -> dialog("CommonTradingController") != null, 10);
            FXMLDialog order = dialog("CommonTradingController");
            CommonTradingController trading = (CommonTradingController) order.getController();
            fx(() -> {
                // The product and portfolio come from the selected cell and from the chain, so
                // this checks both.
                assertEquals("m2709-C-3100", trading.product.getText());
                assertEquals("m", trading.portfolio.getValue().getName());
                trading.confirmation.setSelected(false);
                // Adds 20 to the price the dialog was filled with; a prefilled 52.0 becomes 72.0.
                trading.price.setText(String.valueOf(Double.parseDouble(trading.price.getText()) + 20));
                ((Button) node(order, "#putOrder")).fire();
            });
            // The trade must show as one row in the traded pane, more than one expanded item in
            // the position tree, and a net position of 1 on the 3100 call at row 1; all three are
            // polled together for up to 20.
            waitUntil("the trade in the chain's panes", () -> fx(() -> ((TableView<?>) chain.traded.lookup(".table-view")).getItems().size() == 1
                    && ((TreeTableView<?>) chain.mPos.lookup(".tree-table-view")).getExpandedItemCount() > 1)
                    && Integer.valueOf(1).equals(cell(chain, 1, TStructureColumn.NET_POSITION, PutOrCall.CALL)), 20);
            close(order);

            // The same contract in a second tab is refused.
            fx(() -> ((ManagerController<?, ?>) window.getController()).tabPane.getSelectionModel().select(1));
            TgraphController second = tab(window, 1);
            // The selection is queued with runLater and not waited for, so the test thread is free
            // to go on and answer the message it raises.
            Platform.runLater(() -> {
                second.exchangeCB.getSelectionModel().select("XDCE");
                second.underlyingCB.getSelectionModel().select(0);
                second.contractCB.getSelectionModel().select("m2709");
            });
            // The refusal must carry the localized "selectedInOtherTab" text.
            assertEquals(text("selectedInOtherTab"), answer(true));
            // A refused contract leaves the second tab without an expiration.
            waitUntil("no expiration in the second tab", () -> fx(() -> second.expirationCB.getValue() == null), 10);
        } finally {
            close(window);
        }
    }

    /** Quote, electronic eye and RFQ start and stop through the engine's answers. */
    @Test
    void strategyButtonsFollowTheEngine() throws Exception {
        FXMLDialog window = open(main().optionChain, "TgraphManagerController");
        try {
            TgraphController chain = tab(window, 0);
            choose(chain, "XDCE", "m", "m2801", null);
            portfolio(chain, "m");
            // Each button is clicked in turn and awaited; a green style is the only sign of a
            // running strategy that this test reads.
            for (Button button : List.of(chain.quoteOnOff, chain.eeOnOff, chain.rfqOnOff)) {
                later(() -> click(button));
                waitUntil(button.getText() + " running", () -> green(button), 10);
            }
            // While all three strategies run, the exchange and expiration choices are locked and
            // the tab itself turns green.
            assertTrue(fx(() -> chain.exchangeCB.isDisabled() && chain.expirationCB.isDisabled() && chain.tab.getStyle().contains("green")));
            for (Button button : List.of(chain.quoteOnOff, chain.eeOnOff, chain.rfqOnOff)) {
                later(() -> click(button));
                waitUntil(button.getText() + " stopped", () -> !green(button), 10);
            }
            // Once all three have stopped, the exchange choice is enabled again and the tab loses
            // its green style.
            assertFalse(fx(() -> chain.exchangeCB.isDisabled() || chain.tab.getStyle().contains("green")));
        } finally {
            close(window);
        }
    }

    /** A strike's cell and a whole column's header save the options the engine keeps. */
    @Test
    void strikeAndColumnEditsAreSavedWithTheEngine() throws Exception {
        FXMLDialog window = open(main().optionChain, "TgraphManagerController");
        try {
            TgraphController chain = tab(window, 0);
            choose(chain, "XDCE", "m", "m2801", null);
            portfolio(chain, "m");
            // All Swing edits run in one onEdt block, so the cell edit, both header edits and the
            // key event happen in order on the event thread.
            onEdt(() -> {
                JTable table = chain.tgraphTV;
                // Starts editing the call bid check at row 2; the later checks expect it on strike
                // 3100 only, so row 2 is taken to show 3100.
                table.editCellAt(2, viewColumn(chain, TStructureColumn.BID_MM_ENABLE, PutOrCall.CALL));
                find(table.getEditorComponent(), JCheckBox.class).doClick();
                // A header editor stands for a whole column, so ticking the put ask check is
                // expected to enable it on every row.
                find(headerEditor(chain, TStructureColumn.ASK_MM_ENABLE, PutOrCall.PUT), JCheckBox.class).doClick();
                // The spinner's text field is found inside the header editor, because the quantity
                // is typed and then confirmed with Enter.
                JFormattedTextField quantity = ((JSpinner.DefaultEditor) find(headerEditor(chain, TStructureColumn.BID_MM_QTY, PutOrCall.CALL), JSpinner.class).getEditor()).getTextField();
                quantity.setText("7");
                // The Enter release is handed straight to the field's key listeners instead of
                // being posted, so those listeners run within this block.
                java.awt.event.KeyEvent enter = new java.awt.event.KeyEvent(quantity, java.awt.event.KeyEvent.KEY_RELEASED,
                        System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_ENTER, '\n');
                for (KeyListener listener : quantity.getKeyListeners()) {
                    listener.keyReleased(enter);
                }
                return null;
            });
            // A copy of the row list, so that later checks read the same TStructure objects even
            // if the list changes.
            List<TStructure> rows = onEdt(() -> new ArrayList<>(chain.tgraphList));
            // Expected: call bid enabled only on strike 3100, put ask enabled everywhere, and call
            // bid quantity 7 on every row.
            waitUntil("the edits in the chain", () -> fx(() -> rows.stream().allMatch(ts -> ts.callBidMMEnableProperty().get() == (ts.getStrike() == 3100)
                    && ts.putAskMMEnableProperty().get() && ts.callBidMMQtyProperty().get() == 7)), 10);

            // Forget them here; the traded-count refresh brings back what the engine keeps.
            settle();
            fx(() -> rows.forEach(ts -> {
                ts.callBidMMEnableProperty().set(false);
                ts.putAskMMEnableProperty().set(false);
                ts.callBidMMQtyProperty().set(0);
            }));
            // Refreshing the traded count reloads the options from the engine, so the same three
            // checks as before must come back.
            later(() -> click(chain.tradedCntRefresh));
            waitUntil("the engine's options", () -> fx(() -> rows.stream().allMatch(ts -> ts.callBidMMEnableProperty().get() == (ts.getStrike() == 3100)
                    && ts.putAskMMEnableProperty().get() && ts.callBidMMQtyProperty().get() == 7)), 10);
            // No message box may be left open after the refresh.
            assertNull(messageBox());
        } finally {
            close(window);
        }
    }

    /** trader1 may quote IO but has no electronic-eye right on it. */
    @Test
    void electronicEyeWithoutTheRightIsRefused() throws Exception {
        FXMLDialog window = open(main().optionChain, "TgraphManagerController");
        try {
            TgraphController chain = tab(window, 0);
            // IO is chosen with an explicit expiration, 20270917; the expiration picker is only
            // filled in when one is given.
            choose(chain, "CCFX", "IO", "IO", 20270917);
            portfolio(chain, "IO");
            later(() -> click(chain.eeOnOff));
            // The click must be refused with the localized "user.unauthorized" text, and the
            // button must not turn green.
            assertEquals(text("user.unauthorized"), answer(true));
            assertFalse(green(chain.eeOnOff));
        } finally {
            close(window);
        }
    }

    /**
     * Profile "narrow" (1 ATM, 1 OTM, no ITM) requires the 3000-3200 calls and the
     * 2900-3100 puts; exchange requirements quote those at the obligation's quantity and leave the
     * others to the responder.
     */
    @Test
    void marketMakerQuotesTheRequiredStrikes() throws Exception {
        FXMLDialog window = open(main().marketMaker, "MarketMakerManagerController");
        try {
            MarketMakerController maker = tab(window, 0);
            choose(maker, "XDCE", "m", "m2709", null);
            portfolio(maker, "m");
            // A positive responder strategy id shows that the responder strategy has been saved
            // for the contract.
            waitUntil("the responder strategy", () -> fx(() -> maker.rspStrategyId > 0), 20);
            waitUntil("the profiles", () -> fx(() -> maker.profileCombox.getItems().contains("narrow")), 10);
            fx(() -> maker.profileCombox.getSelectionModel().select("narrow"));
            // The profile choice may queue engine calls, so they are settled before exchange
            // requirements are applied.
            settle();
            fx(() -> maker.exchangeRequirements.fire());
            List<TStructure> rows = onEdt(() -> new ArrayList<>(maker.tgraphList));
            // Worked case: strike 3000 lies in both ranges, so both call checks are on with
            // quantity 5 and put bid is on with put ask quantity 5; strike 3300 lies in neither
            // range, so all those checks are off and both quantities are 2.
            waitUntil("quotes on the required strikes", () -> fx(() -> rows.stream().allMatch(ts -> {
                boolean call = ts.getStrike() >= 3000 && ts.getStrike() <= 3200;
                boolean put = ts.getStrike() >= 2900 && ts.getStrike() <= 3100;
                return ts.callBidMMEnableProperty().get() == call && ts.callAskMMEnableProperty().get() == call
                        && ts.callBidMMQtyProperty().get() == (call ? 5 : 2)
                        && ts.putBidMMEnableProperty().get() == put && ts.putAskMMQtyProperty().get() == (put ? 5 : 2);
            })), 10);
            // The responder seconds field must read 2.0 after the requirements are applied.
            assertEquals(2.0, fx(() -> maker.rspSec.getValue()));

            // The responder is started and then stopped, with each state awaited through the
            // button's green style.
            later(() -> click(maker.rspOnOff));
            waitUntil("the responder running", () -> green(maker.rspOnOff), 10);
            later(() -> click(maker.rspOnOff));
            waitUntil("the responder stopped", () -> !green(maker.rspOnOff), 10);

            later(() -> click(maker.showObligation));
            waitUntil("the obligation", () -> dialog("ObligationInfoController") != null, 10);
            FXMLDialog obligation = dialog("ObligationInfoController");
            ObligationInfoController info = (ObligationInfoController) obligation.getController();
            // The fixed table's values must read, in order, "0", "1", "1" and "2.0", and the
            // change table must hold exactly one row.
            assertEquals(List.of("0", "1", "1", "2.0"), fx(() -> info.fixedTV.getItems().stream().map(PairProperty::getValue).collect(Collectors.toList())));
            assertEquals(1, fx(() -> info.changeTV.getItems().size()));
            close(obligation);
        } finally {
            close(window);
        }
    }

    /** Bid enabled for |delta| from 0.4 (levels 2-4 of 5), saved, then written onto the chain. */
    @Test
    void deltaSettingsWriteTheirBandsOntoTheChain() throws Exception {
        FXMLDialog window = open(main().optionChain, "TgraphManagerController");
        try {
            TgraphController chain = tab(window, 0);
            choose(chain, "XDCE", "m", "m2709", null);
            portfolio(chain, "m");
            DeltaSettingController settings = deltaSettings(chain);
            fx(() -> {
                List<DeltaSettingProperty> levels = settings.quoteTV.getItems();
                // Levels are indexed 0 to 4, so level >= 2 ticks bid on the third, fourth and
                // fifth of five levels.
                for (int level = 0; level < levels.size(); level++) {
                    levels.get(level).setqBid(level >= 2);
                }
            });
            later(() -> click(settings.quoteApply));
            // The apply is done once the quote message shows the localized "success" text.
            waitUntil("the apply", () -> text("success").equals(fx(() -> settings.quoteMessage.getText())), 10);
            List<TStructure> rows = onEdt(() -> new ArrayList<>(chain.tgraphList));
            // Every row's call and put bid flag must agree with its own delta through
            // bidFollowsDelta.
            waitUntil("bid enabled by |delta|", () -> fx(() -> rows.stream().allMatch(ts ->
                    bidFollowsDelta(ts.callBidMMEnableProperty().get(), ts.callDeltaProperty().get())
                            && bidFollowsDelta(ts.putBidMMEnableProperty().get(), ts.putDeltaProperty().get()))), 10);
            // At least one call bid is on and at least one is off, so the check above is not
            // passed only by all-true or all-false rows.
            assertTrue(fx(() -> rows.stream().anyMatch(ts -> ts.callBidMMEnableProperty().get()) && rows.stream().anyMatch(ts -> !ts.callBidMMEnableProperty().get())));
            close(dialog("DeltaSettingController"));

            // Reopening reads the levels back from what was saved: false, false, true, true, true.
            DeltaSettingController reopened = deltaSettings(chain);
            assertEquals(List.of(false, false, true, true, true), fx(() -> reopened.quoteTV.getItems().stream().map(DeltaSettingProperty::isqBid).collect(Collectors.toList())));
            close(dialog("DeltaSettingController"));
        } finally {
            close(window);
        }
    }

    /** At an added stop time the contract's quote strategy stops; a deleted time is gone. */
    @Test
    void stopTimeStopsTheContractsStrategies() throws Exception {
        FXMLDialog window = open(main().optionChain, "TgraphManagerController");
        try {
            TgraphController chain = tab(window, 0);
            choose(chain, "XDCE", "m", "m2801", null);
            portfolio(chain, "m");
            // Quoting must be running before the stop time is added, or nothing would be seen to
            // stop.
            later(() -> click(chain.quoteOnOff));
            waitUntil("quoting", () -> green(chain.quoteOnOff), 10);

            later(() -> click(chain.timeSettings));
            waitUntil("the time settings", () -> dialog("TimeSettingController") != null, 10);
            FXMLDialog settings = dialog("TimeSettingController");
            TimeSettingController times = (TimeSettingController) settings.getController();
            // The stop time is 4 seconds ahead, in HH:mm:ss; at 10:15:02 it is "10:15:06".
            String time = LocalTime.now().plusSeconds(4).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            // add is queued rather than waited for, because it opens the time input dialog that
            // the test fills in next.
            Platform.runLater(times::add);
            waitUntil("the time input", () -> dialog("AlertTimeInputController") != null, 10);
            AlertTimeInputController input = (AlertTimeInputController) dialog("AlertTimeInputController").getController();
            fx(() -> {
                input.inputTime.getEditor().setText(time);
                input.yes();
            });
            // stopTimes reads the stop times kept for m2801, expiration 20271208, from
            // TimeSettingManager.
            waitUntil("the time saved", () -> stopTimes().contains(time), 10);
            // The 15 allowed covers the 4 second delay plus the time the engine takes to answer.
            waitUntil("the quote stopped at " + time, () -> !green(chain.quoteOnOff), 15);

            // lookupAll also returns empty or hidden row cells, so the filter keeps the visible
            // row whose item has this time and fires the button in it.
            Platform.runLater(() -> ((Button) times.tableView.lookupAll(".table-row-cell").stream()
                    .filter(row -> row.isVisible() && ((TableRow<?>) row).getItem() != null && time.equals(((TimeSettingProperty) ((TableRow<?>) row).getItem()).getTime()))
                    .findFirst().get().lookup(".button")).fire());
            // The delete asks for confirmation, and confirm answers yes.
            confirm();
            waitUntil("the time deleted", () -> !stopTimes().contains(time), 10);
            close(settings);
        } finally {
            close(window);
        }
    }

    /** Hiding the Greeks(t) group takes its columns off the chain. */
    @Test
    void columnSettingsHideAGroup() throws Exception {
        FXMLDialog window = open(main().optionChain, "TgraphManagerController");
        try {
            TgraphController chain = tab(window, 0);
            choose(chain, "CCFX", "IO", "IO", 20271217);
            // DELTA_T starts out visible on the call half.
            assertTrue(viewColumn(chain, TStructureColumn.DELTA_T, PutOrCall.CALL) >= 0);
            showGroup(chain, "Greeks(t)", false);
            // Hiding the group removes DELTA_T from the put half as well, while DELTA_H of the
            // other group stays.
            assertEquals(-1, viewColumn(chain, TStructureColumn.DELTA_T, PutOrCall.PUT));
            assertTrue(viewColumn(chain, TStructureColumn.DELTA_H, PutOrCall.PUT) >= 0);
            // The group is shown again so that later tests find every column.
            showGroup(chain, "Greeks(t)", true);
        } finally {
            close(window);
        }
    }

    /** A saved template brings its columns back, and is kept in the user's preference file. */
    @Test
    void columnTemplatesSaveOpenAndDelete() throws Exception {
        FXMLDialog window = open(main().optionChain, "TgraphManagerController");
        try {
            TgraphController chain = tab(window, 0);
            choose(chain, "CCFX", "IO", "IO", 20271217);
            // Greeks(h) is hidden before saving, so the saved template lacks DELTA_H.
            showGroup(chain, "Greeks(h)", false);

            ColumnTemplateController templates = templates(chain);
            fx(() -> templates.templateName.setText("noHedgeGreeks"));
            later(() -> click(templates.save));
            // Saving a template asks for confirmation before it is written.
            confirm();
            // The template counts as saved once its name appears in the user's template file.
            waitUntil("the template saved", () -> templateFile().contains("noHedgeGreeks"), 10);
            close(dialog("ColumnTemplateController"));

            // With the group visible again, opening the template must hide DELTA_H once more.
            showGroup(chain, "Greeks(h)", true);
            assertTrue(viewColumn(chain, TStructureColumn.DELTA_H, PutOrCall.CALL) >= 0);
            ColumnTemplateController reopened = templates(chain);
            // The first template in the list is the one just saved.
            fx(() -> reopened.templateTV.getSelectionModel().select(0));
            later(() -> click(reopened.open));
            waitUntil("the template's columns", () -> viewColumn(chain, TStructureColumn.DELTA_H, PutOrCall.CALL) == -1, 10);

            later(() -> click(reopened.delete));
            confirm();
            waitUntil("the template deleted", () -> !templateFile().contains("noHedgeGreeks"), 10);
            close(dialog("ColumnTemplateController"));
            // The template's columns leave Greeks(h) hidden, so it is shown again here.
            showGroup(chain, "Greeks(h)", true);
        } finally {
            close(window);
        }
    }

    /** Ticked contracts open as tabs in the selection's order, an unticked one closes. */
    @Test
    void selectionOpensAndClosesTabs() throws Exception {
        FXMLDialog window = open(main().optionChain, "TgraphManagerController");
        try {
            ManagerController<?, ?> manager = (ManagerController<?, ?>) window.getController();
            choose(tab(window, 0), "XDCE", "m", "m2709", null);
            // Keys begin with exchange, underlying and contract joined by "_"; everything is
            // ticked except the IO 20271217 contract, which leaves three tabs.
            select(manager, key -> !key.startsWith("CCFX_IO_IO_20271217"));
            // The tabs open in the selection's order, not in the order they were ticked.
            waitUntil("three tabs in order", () -> tabTitles(manager).equals(List.of("IO-20270917", "m2709", "m2801")), 20);
            // Ticking only m2709 closes the other two tabs.
            select(manager, key -> key.startsWith("XDCE_m_m2709"));
            waitUntil("the other tabs closed", () -> tabTitles(manager).equals(List.of("m2709")), 20);
        } finally {
            close(window);
        }
    }

    /** The stop image stops every running strategy of the user. */
    @Test
    void stopImageStopsEveryStrategy() throws Exception {
        FXMLDialog window = open(main().optionChain, "TgraphManagerController");
        // stop starts as null so that close in finally skips it if opening failed.
        FXMLDialog stop = null;
        try {
            TgraphController chain = tab(window, 0);
            choose(chain, "XDCE", "m", "m2709", null);
            portfolio(chain, "m");
            later(() -> click(chain.quoteOnOff));
            later(() -> click(chain.eeOnOff));
            waitUntil("quote and electronic eye running", () -> green(chain.quoteOnOff) && green(chain.eeOnOff), 10);

            stop = open(main().stopStrategy, "StopStrategyController");
            StopStrategyController stopper = (StopStrategyController) stop.getController();
            // A primary-button release is fired straight at the stop node, the way a click ends on
            // it.
            fx(() -> stopper.stop.fireEvent(new MouseEvent(MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, false, false, false, true, false, true, null)));
            waitUntil("every strategy stopped", () -> !green(chain.quoteOnOff) && !green(chain.eeOnOff), 10);
        } finally {
            // The stop window is closed before the chain window.
            close(stop);
            close(window);
        }
    }

    // ------------------------------------------------------------------ the user's moves

    private static MainScreenController main() {
        // The main screen's controller holds the menu items the tests fire.
        return (MainScreenController) dialog("MainScreenController").getController();
    }

    /**
     * Fires the menu item, waits up to 30 for the named controller's dialog, and returns it.
     */
    private static FXMLDialog open(MenuItem item, String controller) {
        fx(item::fire);
        waitUntil(controller, () -> dialog(controller) != null, 30);
        return dialog(controller);
    }

    /**
     * T is decided by the caller, so a tab holding another controller type fails with a
     * ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T extends TgraphBaseController> T tab(FXMLDialog manager, int index) {
        return fx(() -> (T) ((ManagerController<?, ?>) manager.getController()).tabPane.getTabs().get(index).getUserData());
    }

    /** Picks the contract as a user does; a contract with one expiration gets it by itself. */
    private static void choose(TgraphBaseController chain, String exchange, String underlying, String contract, Integer expiration) {
        // The underlying is matched by product id; findFirst().get() throws NoSuchElementException
        // if none matches.
        fx(() -> {
            chain.exchangeCB.getSelectionModel().select(exchange);
            chain.underlyingCB.getSelectionModel().select(chain.underlyingCB.getItems().stream().filter(u -> u.getProductId().equals(underlying)).findFirst().get());
            chain.contractCB.getSelectionModel().select(contract);
            if (expiration != null) {
                chain.expirationCB.getSelectionModel().select(expiration);
            }
        });
        // The chain counts as loaded only when the table exists and has at least one row.
        waitUntil("the chain of " + contract, () -> onEdt(() -> chain.tgraphTV != null && chain.tgraphTV.getRowCount() > 0), 20);
    }

    /** Picks the portfolio, which saves the strategies of the contract with the engine. */
    private static void portfolio(TgraphBaseController chain, String name) {
        // Picks the portfolio by name, then waits until the quote, electronic-eye and RFQ strategy
        // ids are all positive.
        fx(() -> chain.portfolio.getSelectionModel().select(chain.portfolio.getItems().stream().filter(p -> p.getName().equals(name)).findFirst().get()));
        waitUntil("the contract's strategies", () -> fx(() -> chain.strategyId > 0 && chain.eeStrategyId > 0 && chain.rfqStrategyId > 0), 20);
    }

    /**
     * Waits for the engine calls the client has queued (they read the table when they run), then
     * for the pushes the engine sends after answering.
     */
    private static void settle() throws InterruptedException {
        // An empty task submitted to the background queue counts down when it runs; this relies on
        // the queue running tasks in the order they were submitted.
        CountDownLatch done = new CountDownLatch(1);
        bean(ProcessEngine.class).runAsyncOnBackground(new Task<Void>() {
            @Override
            protected Void call() {
                done.countDown();
                return null;
            }
        });
        // Fails if the background queue does not reach the task within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // A fixed 500 ms wait leaves time for the pushes the engine sends after answering.
        Thread.sleep(500);
        // An empty fx call comes last, after the wait for the engine's pushes.
        fx(() -> null);
    }



    /**
     * Clicks each top-level popup item whose text equals the localized text of key; items inside
     * submenus are not searched.
     */
    private static void popupMenu(TgraphBaseController chain, String key) {
        onEdt(() -> {
            for (Component item : chain.tgraphTV.getComponentPopupMenu().getComponents()) {
                if (item instanceof JMenuItem && text(key).equals(((JMenuItem) item).getText())) {
                    ((JMenuItem) item).doClick();
                }
            }
            return null;
        });
    }

    /**
     * A strategy button counts as running when its style contains "green".
     */
    private static boolean green(Button button) {
        return fx(() -> button.getStyle().contains("green"));
    }

    /**
     * Opens the delta settings, switches to the quote tab and waits until all five quote levels
     * are loaded.
     */
    private static DeltaSettingController deltaSettings(TgraphBaseController chain) {
        later(() -> click(chain.deltaSettings));
        waitUntil("the delta settings", () -> dialog("DeltaSettingController") != null, 10);
        DeltaSettingController settings = (DeltaSettingController) dialog("DeltaSettingController").getController();
        fx(() -> settings.tabPane.getSelectionModel().select(settings.quoteTab));
        waitUntil("the quote levels", () -> fx(() -> settings.quoteTV.getItems().size() == 5), 10);
        return settings;
    }

    /** Ticks or unticks a column group in the column settings and applies it. */
    private static void showGroup(TgraphBaseController chain, String group, boolean visible) throws InterruptedException {
        // Ticks or unticks the root child whose value equals group, applies, waits for "success"
        // and for the columns to change, then closes the dialog.
        popupMenu(chain, "columnSettings");
        waitUntil("the column settings", () -> dialog("ColumnSettingsController") != null, 10);
        FXMLDialog settings = dialog("ColumnSettingsController");
        ColumnSettingsController columns = (ColumnSettingsController) settings.getController();
        fx(() -> {
            for (TreeItem<String> item : ((TreeView<String>) node(settings, "#tv")).getRoot().getChildren()) {
                if (item.getValue().equals(group)) {
                    ((CheckBoxTreeItem<String>) item).setSelected(visible);
                }
            }
        });
        later(() -> click(columns.apply));
        waitUntil("the columns applied", () -> text("success").equals(fx(() -> columns.message.getText())), 10);
        // Greeks(t) is checked through DELTA_T, and any other group name through DELTA_H.
        TStructureColumn column = group.equals("Greeks(t)") ? TStructureColumn.DELTA_T : TStructureColumn.DELTA_H;
        waitUntil("the new columns", () -> (viewColumn(chain, column, PutOrCall.CALL) >= 0) == visible, 10);
        close(settings);
    }

    /**
     * Opens the column templates from the table's popup menu and returns its controller.
     */
    private static ColumnTemplateController templates(TgraphBaseController chain) {
        popupMenu(chain, "ColumnTemplate");
        waitUntil("the column templates", () -> dialog("ColumnTemplateController") != null, 10);
        return (ColumnTemplateController) dialog("ColumnTemplateController").getController();
    }

    /** Ticks exactly the contracts whose selection key passes, in the manager's selection window. */
    private static void select(ManagerController<?, ?> manager, java.util.function.Predicate<String> ticked) {
        // Selecting the manager's last tab is what brings up the SelectionController dialog here.
        fx(() -> manager.tabPane.getSelectionModel().selectLast());
        waitUntil("the selection", () -> dialog("SelectionController") != null, 10);
        SelectionController selection = (SelectionController) dialog("SelectionController").getController();
        // Each exchange tab is selected and its table awaited before ticking, so every row is set,
        // either ticked or unticked, and none keeps an earlier state.
        for (Tab exchange : fx(() -> new ArrayList<>(selection.tabPane.getTabs()))) {
            fx(() -> selection.tabPane.getSelectionModel().select(exchange));
            waitUntil("the contracts of " + exchange.getText(), () -> fx(() -> !((TableView<?>) exchange.getContent().lookup("#selectionTV")).getItems().isEmpty()), 10);
            fx(() -> {
                for (Object row : ((TableView<?>) exchange.getContent().lookup("#selectionTV")).getItems()) {
                    ((SelectionProperty) row).setSelected(ticked.test(((SelectionProperty) row).getKey()));
                }
            });
        }
        // Nothing changes until apply is clicked.
        later(() -> click(selection.apply));
    }

    /**
     * Tabs without user data, such as the last one used for selection, are left out, so only
     * contract tabs are listed.
     */
    private static List<String> tabTitles(ManagerController<?, ?> manager) {
        return fx(() -> manager.tabPane.getTabs().stream().filter(tab -> tab.getUserData() != null).map(Tab::getText).collect(Collectors.toList()));
    }

    /** Closes the window as its close confirmation does, once the engine calls it queued are done. */
    private static void close(FXMLDialog window) throws InterruptedException {
        // A null window is skipped; otherwise settle runs first, so background calls queued by the
        // test finish before the controller's closeWindow.
        if (window != null) {
            settle();
            fx(() -> {
                window.getController().closeWindow();
                window.close();
            });
        }
    }

    // ------------------------------------------------------------------ what the user sees

    private static <T> T onEdt(Callable<T> action) {
        // invokeAndWait throws an Error when called on the event dispatch thread, so the action
        // runs directly there.
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return action.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // Off the event thread the call waits for the EDT; an exception inside it is wrapped and
        // then arrives wrapped again through invokeAndWait.
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(action.call());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return result.get();
    }

    /** The strikes of the rows the table shows, top to bottom. */
    private static List<Double> strikes(TgraphBaseController chain) {
        // Each view row is converted to its model row before the strike is read, so the list
        // follows the order the user sees.
        return onEdt(() -> {
            List<Double> strikes = new ArrayList<>();
            for (int row = 0; row < chain.tgraphTV.getRowCount(); row++) {
                strikes.add(chain.tStructureJtableModel.getRowAt(chain.tgraphTV.convertRowIndexToModel(row)).getStrike());
            }
            return strikes;
        });
    }

    /**
     * Reads by view row and view column; a hidden column gives -1, which getValueAt does not
     * accept.
     */
    private static Object cell(TgraphBaseController chain, int viewRow, TStructureColumn column, PutOrCall side) {
        return onEdt(() -> chain.tgraphTV.getValueAt(viewRow, viewColumn(chain, column, side)));
    }

    /** The view index of a column of one half, -1 when it is hidden. */
    private static int viewColumn(TgraphBaseController chain, TStructureColumn column, PutOrCall side) {
        return onEdt(() -> {
            // A negative model index means the column is not in the model, and that case returns
            // -1 too.
            int model = ((TStructureJtableModel) chain.tgraphTV.getModel()).getColumnIndex(column, side);
            return model < 0 ? -1 : chain.tgraphTV.convertColumnIndexToView(model);
        });
    }

    /**
     * Called from inside onEdt blocks; row -1 stands for the header when the column's header
     * editor component is built.
     */
    private static Component headerEditor(TgraphBaseController chain, TStructureColumn column, PutOrCall side) {
        int index = viewColumn(chain, column, side);
        EditableHeader.EditableHeaderTableColumn header = (EditableHeader.EditableHeaderTableColumn) chain.tgraphTV.getColumnModel().getColumn(index);
        return header.getHeaderEditor().getTableCellEditorComponent(chain.tgraphTV, header.getHeaderValue(), false, -1, index);
    }

    /**
     * Depth-first search that returns the first component of the given type, the root included, or
     * null when none is found.
     */
    private static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The market data pane's table is found by its CSS class inside the embedded node.
     */
    private static TableView<?> marketDataPane(TgraphBaseController chain) {
        return (TableView<?>) chain.marketDataTV.lookup(".table-view");
    }

    /** Level 2 and up of five (|delta| from 0.4) bid; a delta within 0.01 of 0.4 may fall either side. */
    private static boolean bidFollowsDelta(boolean bid, double delta) {
        // == binds after >=, so this reads bid == (|delta| >= 0.4); delta -0.45 needs bid on, 0.2
        // needs it off, and 0.395 passes either way.
        return Math.abs(Math.abs(delta) - 0.4) < 0.01 || bid == Math.abs(delta) >= 0.4;
    }

    private static List<String> stopTimes() {
        // Copies the STOP_ORDER times kept for XDCE m m2801, expiration 20271208.
        return fx(() -> new ArrayList<>(bean(TimeSettingManager.class).getTimes(TimeSettingType.STOP_ORDER, "XDCE", "m", "m2801", 20271208)));
    }

    private static String templateFile() {
        try {
            // The file path is relative to the working directory; an IOException, such as a
            // missing file, is rethrown as IllegalStateException.
            return new String(Files.readAllBytes(Paths.get("preference", "trader1", "template", "tgraphColumnTemplate.txt")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }




    /** Waits for a yes/no question and answers yes. */
    private static void confirm() {
        // Waits up to 20 for a message box that has a YES button, then fires every button whose
        // data is YES.
        waitUntil("a question", () -> fx(() -> messageBox() != null && messageBox().getButtonTypes().stream()
                .anyMatch(type -> type.getButtonData() == ButtonBar.ButtonData.YES)), 20);
        fx(() -> {
            DialogPane pane = messageBox();
            for (ButtonType type : pane.getButtonTypes()) {
                if (type.getButtonData() == ButtonBar.ButtonData.YES) {
                    ((Button) pane.lookupButton(type)).fire();
                }
            }
        });
    }
}
