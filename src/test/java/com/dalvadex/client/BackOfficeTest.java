/*
 * Drives the risk user's back-office windows end to end through ClientHarness: startClient logs in
 * once, then five tests run in @Order sequence and share the backend's state, so the t2 user
 * created in the first test shows up in the third test's adjustment rows, and the eod.time
 * property set in the third test stays set for the fourth. The settlement window's tabs are
 * reached by index (CURRENT, PREVIOUS, SETTLE_PRICE) through node, table and press, which find
 * controls by CSS selector or by a button's bundle text. Adjustment tables are compared as one
 * joined string built by rows, so row order and number formatting both matter. Data files are
 * copied from the /backoffice resources into files/ before the platform file dialog picks them.
 */
package com.dalvadex.client;

import com.dalvadex.client.controller.ObligationController;
import com.dalvadex.client.controller.TradeProductManagerController;
import com.dalvadex.client.controller.alert.AlertSettlePriceDateController;
import com.dalvadex.client.controller.manager.ObligationManagerController;
import com.dalvadex.client.controller.settlement.SettlementController;
import com.dalvadex.client.controller.settlement.TradeAdjustmentAddController;
import com.dalvadex.client.controller.settlement.UserPositionConvertController;
import com.dalvadex.client.manager.EodManager;
import com.dalvadex.client.manager.RestManagement;
import com.dalvadex.client.model.eod.TradeAdjustmentProperty;
import com.dalvadex.client.model.user.UserTradeConfigProperty;
import com.dalvadex.client.model.view.PairProperty;
import com.dalvadex.client.model.view.SettlementDataProperty;
import com.dalvadex.common.constants.GlobalConfig;
import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.model.constant.TradeConfigType;
import com.dalvadex.common.model.dto.MarketMarkingObligationDto;
import com.dalvadex.common.model.dto.UserTradeProdDto;
import com.dalvadex.common.service.manager.ObligationManager;
import com.dalvadex.common.service.manager.UserManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Spinner;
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

/** The risk user's back office, against the backend stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackOfficeTest {
    /**
     * ClientHarness.start returns at once when the harness is already up; passing false deletes
     * preference/ first, so the login starts with no saved settings.
     */
    @BeforeAll
    static void startClient() throws Exception {
        start(false);
        // Every test below reuses this single risk1 session; loginAndWait waits up to 60 seconds
        // for the main window.
        loginAndWait("risk1", "risk1");
    }

    /** A new trade user gets an underlying that another user gives up, with manual orders. */
    @Test
    @Order(1)
    void riskUserGivesAnUnderlyingToANewTradeUser() {
        // menu fires its item through Platform.runLater, and dialog's own fx call is queued after
        // it, so the lookup runs only once the item has fired.
        menu("tradeProductManager");
        TradeProductManagerController manager = (TradeProductManagerController) dialog("TradeProductManagerController").getController();
        // Run with later because the first context menu item opens a modal input box; a blocking
        // fx call would wait on the box that input fills next.
        later(() -> manager.userTv.getContextMenu().getItems().get(0).fire());
        input("t2");
        // The new user reaches the tree asynchronously; waitUntil polls every 100 ms for up to 10
        // seconds.
        waitUntil("t2 in the tree", () -> user(manager, "t2") != null, 10);

        // Ticking m for trader1 toggles it off: the later check finds only IF and IO left for
        // trader1.
        select(manager, "trader1");
        tick(manager.tradeProductTv, "m", manager.underlyingCol);
        later(() -> manager.apply.fire());
        assertEquals(text("success"), answer(true));

        // t2 then ticks m, taking up the underlying trader1 gave up.
        select(manager, "t2");
        tick(manager.tradeProductTv, "m", manager.underlyingCol);
        later(() -> manager.apply.fire());
        assertEquals(text("success"), answer(true));

        // The id is read from the tree after both applies, so it is the one the backend assigned
        // to t2.
        int t2 = user(manager, "t2").getValue().getUserId();
        UserManager users = bean(UserManager.class);
        // notTradeAuth is true when the right is missing, so the negation waits until the
        // manual-order right on m arrives.
        waitUntil("t2 may send manual orders on m", () -> !users.notTradeAuth(t2, "m", TradeConfigType.MANUAL_ORDER), 10);
        assertTrue(users.notTradeAuth(1001, "m", TradeConfigType.MANUAL_ORDER));
        select(manager, "trader1");
        // Sorting makes the comparison independent of the table's row order.
        assertEquals("IF,IO", fx(() -> manager.tradeProductTv.getItems().stream().map(UserTradeConfigProperty::getUnderlying)
                .sorted().collect(Collectors.joining(","))));
        // with no user selected, apply leaves the last shown user's underlyings alone
        fx(() -> manager.userTv.getSelectionModel().clearSelection());
        later(() -> manager.apply.fire());
        assertEquals(Set.of("IF", "IO"), fx(() -> user(manager, "trader1").getValue().getTradeProducts()));
    }

    /** An obligation profile is created, edited, saved and removed; the market maker's list follows. */
    @Test
    @Order(2)
    void riskUserKeepsObligationProfiles() {
        // The bundle key names the menu item that opens the obligation manager window.
        menu("ExchangeRequirements");
        ObligationManagerController manager = (ObligationManagerController) dialog("ObligationManagerController").getController();
        // Each tab keeps its ObligationController as user data; the first tab is the one edited
        // here.
        ObligationController obligation = fx(() -> (ObligationController) manager.tabPane.getTabs().get(0).getUserData());
        fx(() -> {
            // The exchange is chosen before the underlying; get() fails the test at once if m is
            // not offered.
            obligation.exchangeCB.getSelectionModel().select("XDCE");
            obligation.underlyingCB.getSelectionModel().select(obligation.underlyingCB.getItems().stream()
                    .filter(underlying -> underlying.getProductId().equals("m")).findFirst().get());
        });
        // createBtn acts on mouse clicks, not on its action, and opens a modal name box, hence
        // click inside later.
        later(() -> click(obligation.createBtn));
        input("P1");
        // setFixed waits until the num_itm row has rendered its spinner, then commits 1 with
        // Enter.
        setFixed(obligation, "num_itm", "1");
        // This single add is what gives the profile the one exchange option asserted below.
        fx(() -> click(obligation.addBtn));
        // Saving asks for confirmation first; answer(true) accepts it and returns the prompt's
        // text.
        later(() -> click(obligation.saveBtn));
        assertEquals(text("saveConfirm"), answer(true));
        // The success text appears in the message label only after the backend replies.
        waitUntil("saved", () -> text("success").equals(fx(() -> obligation.message.getText())), 10);
        // The profile list keeps its two existing entries, default and narrow, beside the new P1.
        assertEquals(Set.of("P1", "default", "narrow"), ObligationManager.getObligationProfile(MicCode.XDCE, "m"));
        MarketMarkingObligationDto saved = savedProfile("P1");
        assertEquals(1, saved.getNumItm());
        assertEquals(1, ObligationManager.getObligation(MicCode.XDCE, "m", "P1").getObligationExchangeOption().size());

        setFixed(obligation, "num_itm", "3");
        later(() -> click(obligation.saveBtn));
        // The confirmation is accepted without checking its text this time; the backend copy is
        // polled until it shows 3.
        answer(true);
        waitUntil("saved again", () -> savedProfile("P1").getNumItm() == 3, 10);

        later(() -> click(obligation.removeBtn));
        assertEquals(text("removeConfirm"), answer(true));
        // Removal is confirmed asynchronously, so the profile set is polled until only default and
        // narrow remain.
        waitUntil("removed", () -> ObligationManager.getObligationProfile(MicCode.XDCE, "m").equals(Set.of("default", "narrow")), 10);
        assertNull(savedProfile("P1"));
        assertFalse(fx(() -> obligation.profileCB.getItems().contains("P1")));
    }

    /**
     * A broker position file is checked and compared with the system; the adjustments
     * are edited, verified, exported, imported again and saved, then a user's positions move to
     * another user.
     */
    @Test
    @Order(3)
    void riskUserAdjustsTheDaysPositions() throws Exception {
        // A window from 000000 to 235959 spans the whole day, so the test's clock falls inside it;
        // test 5 narrows it again.
        System.setProperty("eod.time", "000000-235959");
        menu("Settlement");
        // dayFile writes the client's record date into the file so its rows match the current
        // trading day.
        File position = dayFile("position.csv", "position.csv");
        later(() -> press(CURRENT, "importPosition"));
        chooseFile(text("selectFile"), position);
        // Two rows import; one row each fails on account, trading day and unknown contract, and
        // the unknown contract xx999 is listed.
        assertEquals("Import Success Count : 2\nAccount Error Count : 1\nTrading Day Error Count : 1\n"
                + "Contract Not Exist Count :1\n[xx999]\n", answer(true));
        assertEquals(2, table(CURRENT, "#positionTV").size());

        // press fires through a blocking fx call, so the calculated rows are in the table when it
        // returns.
        press(CURRENT, "calculateTradeAdjustment");
        assertEquals("m2709 3 t2 m, IF2709 -2 trader1 IF", rows(table(CURRENT, "#tradeAdjTV")));
        press(CURRENT, "verify");
        assertTrue(table(CURRENT, "#tradeDiffTV").isEmpty());

        // The add window is opened through later and then awaited, so the FX thread never blocks
        // while it opens.
        later(() -> press(CURRENT, "add"));
        waitUntil("the add window", () -> dialog("TradeAdjustmentAddController") != null, 10);
        TradeAdjustmentAddController add = (TradeAdjustmentAddController) dialog("TradeAdjustmentAddController").getController();
        fx(() -> {
            add.user.getSelectionModel().select(add.user.getItems().stream().filter(u -> u.getUserName().equals("trader1")).findFirst().get());
            add.portfolio.getSelectionModel().select(add.portfolio.getItems().stream().filter(p -> p.getName().equals("IO")).findFirst().get());
            add.contract.setText("IO2709-C-4000");
            // enter commits with an Enter key event so the spinner takes the typed value, not only
            // its editor text.
            enter(add.netPos, "1");
        });
        click(add.apply);
        // The manual row is listed first, ahead of the two calculated rows.
        assertEquals("IO2709-C-4000 1 trader1 IO, m2709 3 t2 m, IF2709 -2 trader1 IF", rows(table(CURRENT, "#tradeAdjTV")));
        press(CURRENT, "verify");
        // Verifying shows the manual row with its sign reversed, 1 becoming -1.
        assertEquals("IO2709-C-4000 -1 trader1 IO", rows(table(CURRENT, "#tradeDiffTV")));
        // Index 0 is the manual row just added; deleting it restores an empty difference.
        fx(() -> ((TableView<?>) node(CURRENT, "#tradeAdjTV")).getSelectionModel().select(0));
        press(CURRENT, "delete");
        press(CURRENT, "verify");
        assertTrue(table(CURRENT, "#tradeDiffTV").isEmpty());

        File exported = new File("files/trade_adjust.csv").getAbsoluteFile();
        // Deleting any older export first makes the length check below pass only on a fresh write.
        Files.deleteIfExists(exported.toPath());
        later(() -> press(CURRENT, "exportAdjustment"));
        // An empty title makes the xdotool pattern match a window with an empty name.
        chooseFile("", exported);
        waitUntil("the exported file", () -> exported.length() > 0, 10);
        List<String> lines = Files.readAllLines(exported.toPath());
        // A header line and one line per adjustment row: 1 + 2.
        assertEquals(3, lines.size());
        // The failure message shows the whole header line.
        assertTrue(lines.get(0).contains("\"用户名\"") && lines.get(0).contains("\"当前交易日\""), lines.get(0));
        // Emptying the table ensures the rows seen next come from the import alone.
        fx(() -> table(CURRENT, "#tradeAdjTV").clear());
        later(() -> press(CURRENT, "importAdjustment"));
        chooseFile(text("selectFile"), exported);
        waitUntil("the imported adjustments", () -> rows(table(CURRENT, "#tradeAdjTV")).equals("m2709 3 t2 m, IF2709 -2 trader1 IF"), 10);

        later(() -> press(CURRENT, "SaveTradeAdjustment"));
        assertEquals(text("SaveTradeAdjustmentSuccess"), answer(true));
        press(CURRENT, "calculateTradeAdjustment");
        // Once the adjustments are saved, recalculating finds no difference left.
        assertTrue(table(CURRENT, "#tradeAdjTV").isEmpty());

        // Opened through later and then awaited, like the add window.
        later(() -> press(CURRENT, "UserPositionConvert"));
        waitUntil("the convert window", () -> dialog("UserPositionConvertController") != null, 10);
        UserPositionConvertController convert = (UserPositionConvertController) dialog("UserPositionConvertController").getController();
        fx(() -> {
            convert.fromUser.getSelectionModel().select(convert.fromUser.getItems().stream().filter(u -> u.getUserName().equals("t2")).findFirst().get());
            convert.toUser.getSelectionModel().select(convert.toUser.getItems().stream().filter(u -> u.getUserName().equals("trader1")).findFirst().get());
            convert.underlying.getSelectionModel().select("m");
        });
        later(() -> click(convert.apply));
        assertEquals(text("success"), answer(true));
        // The move is shown as a pair of rows: -3 taken from t2 and +3 given to trader1.
        assertEquals("m2709 -3 t2 m, m2709 3 trader1 m", rows(table(CURRENT, "#tradeAdjTV")));
        // t2's long 3 less the -3 row leaves nothing of t2 to convert
        fx(() -> {
            // Selecting another user first forces a real selection change back to t2, so the
            // underlying list is rebuilt.
            convert.fromUser.getSelectionModel().select(convert.fromUser.getItems().stream().filter(u -> u.getUserName().equals("trader1")).findFirst().get());
            convert.fromUser.getSelectionModel().select(convert.fromUser.getItems().stream().filter(u -> u.getUserName().equals("t2")).findFirst().get());
        });
        // The items are copied on the FX thread before being compared.
        assertEquals(List.of(), fx(() -> List.copyOf(convert.underlying.getItems())));
    }

    /**
     * Exchange settlement files of one day fill the settle price tab and are saved; the
     * backend then takes the day's settle prices from them.
     */
    @Test
    @Order(4)
    void riskUserImportsTheExchangeSettlePrices() throws Exception {
        menu("Settlement");
        // SETTLE_PRICE is index 2 in the settlement window's tab pane.
        fx(() -> ((SettlementController) dialog("SettlementController").getController()).tabPane.getSelectionModel().select(SETTLE_PRICE));
        // a name that is no calendar day is refused and fixes no trading day
        File noDay = resourceFile("20240611_dce.txt", "20241311_dce.txt");
        later(() -> press(SETTLE_PRICE, "import"));
        chooseFile(text("selectFile"), noDay);
        assertEquals(text("FileTradingDayError"), answer(true));
        File futures = resourceFile("20240611_dce.txt", "20240611_dce.txt");
        later(() -> press(SETTLE_PRICE, "import"));
        chooseFile(text("selectFile"), futures);
        waitUntil("the futures' settle prices", () -> table(SETTLE_PRICE, "#settlePriceTab").size() == 2, 10);
        // The trading day picker is filled from the date in the accepted file's name.
        assertEquals(LocalDate.of(2024, 6, 11), fx(() -> ((DatePicker) node(SETTLE_PRICE, "#dceTradingDayPicker")).getValue()));
        SettlementDataProperty m2709 = (SettlementDataProperty) table(SETTLE_PRICE, "#settlePriceTab").get(0);
        // The first row holds the futures file's figures for m2709 as price, volume and value.
        assertEquals("m2709 3066.0 1200 36792.0", m2709.getProductId() + " " + m2709.getSettlePrice() + " " + m2709.getTotalVolumeTraded()
                + " " + m2709.getTotalValueTraded());

        later(() -> press(SETTLE_PRICE, "import"));
        // Once the tab holds the 11th, a file named for the 12th gets the same trading-day error.
        chooseFile(text("selectFile"), resourceFile("20240611_dce.txt", "20240612_dce.txt"));
        assertEquals(text("FileTradingDayError"), answer(true));

        later(() -> press(SETTLE_PRICE, "import"));
        chooseFile(text("selectFile"), resourceFile("20240611_dce_option.xls", "20240611_dce_option.xls"));
        // The option file adds two rows to the two futures rows, and the list stays ordered by
        // product id.
        waitUntil("the options' settle prices", () -> table(SETTLE_PRICE, "#settlePriceTab").size() == 4, 10);
        assertEquals("m2709, m2709-C-3000, m2709-P-3000, m2801", fx(() -> table(SETTLE_PRICE, "#settlePriceTab").stream()
                .map(row -> ((SettlementDataProperty) row).getProductId()).collect(Collectors.joining(", "))));

        later(() -> press(SETTLE_PRICE, "save"));
        assertEquals(text("save.success"), answer(true));
        // Clear empties both the table and the trading day picker.
        press(SETTLE_PRICE, "clear");
        assertTrue(table(SETTLE_PRICE, "#settlePriceTab").isEmpty());
        assertNull(fx(() -> ((DatePicker) node(SETTLE_PRICE, "#dceTradingDayPicker")).getValue()));

        fx(() -> ((SettlementController) dialog("SettlementController").getController()).tabPane.getSelectionModel().select(CURRENT));
        // GetSettlePrice opens a modal date prompt, so it is pressed through later and the prompt
        // awaited.
        later(() -> press(CURRENT, "GetSettlePrice"));
        waitUntil("the date prompt", () -> dialog("AlertSettlePriceDateController") != null, 10);
        fx(() -> {
            AlertSettlePriceDateController prompt = (AlertSettlePriceDateController) dialog("AlertSettlePriceDateController").getController();
            prompt.datePicker.setValue(LocalDate.of(2024, 6, 11));
            // yes() is called directly on the prompt's controller, on the FX thread.
            prompt.yes();
        });
        // the saved file covers the DCE only
        assertEquals("CFFEX " + text("GetSettlePxFail"), answer(true));
    }

    /** The record date is settled only in settlement time, the previous day only outside it. */
    @Test
    @Order(5)
    void riskUserSettlesInSettlementTime() {
        menu("Settlement");
        // A zero-length window puts the current time outside settlement time: the current day is
        // refused while the previous day settles.
        System.setProperty("eod.time", "000000-000000");
        later(() -> press(CURRENT, "Settlement"));
        assertEquals(text("NowIsNotSettlementTime"), answer(true));
        later(() -> press(PREVIOUS, "Settlement"));
        assertEquals(text("SettleSuccess"), answer(true));

        System.setProperty("eod.time", "000000-235959");
        // The record date is read before settling, because the settlement moves it into the
        // previous trading day that is checked afterwards.
        int recordDate = GlobalConfig.getRecordDate();
        later(() -> press(CURRENT, "Settlement"));
        assertEquals(text("SettleSuccess"), answer(true));
        assertEquals(recordDate, bean(EodManager.class).getPrevTradingDay());
    }

    /**
     * Index of the current-day tab in the settlement window.
     */
    private static final int CURRENT = 0;

    /**
     * Index of the previous-day tab.
     */
    private static final int PREVIOUS = 1;

    /**
     * Index of the settle price tab.
     */
    private static final int SETTLE_PRICE = 2;

    /** A copy of the test data file under files/, named so. */
    private static File resourceFile(String resource, String name) throws Exception {
        // The name can differ from the resource, so one data file can be offered under several
        // dates.
        File file = new File("files", name).getAbsoluteFile();
        file.getParentFile().mkdirs();
        // Files.write overwrites any earlier copy; a missing resource makes getResourceAsStream
        // return null and the read fails.
        Files.write(file.toPath(), BackOfficeTest.class.getResourceAsStream("/backoffice/" + resource).readAllBytes());
        return file;
    }

    /** A test data file with the client's record date in place of TRADING_DAY, under files/. */
    private static File dayFile(String resource, String name) throws Exception {
        // Read as UTF-8 and written back as UTF-8, with every TRADING_DAY replaced by the record
        // date's decimal digits.
        String text = new String(BackOfficeTest.class.getResourceAsStream("/backoffice/" + resource).readAllBytes(), StandardCharsets.UTF_8);
        File file = new File("files", name).getAbsoluteFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.replace("TRADING_DAY", String.valueOf(GlobalConfig.getRecordDate())).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The node of the settlement window's tab. */
    private static <T extends Node> T node(int tab, String selector) {
        SettlementController settlement = (SettlementController) dialog("SettlementController").getController();
        // lookup returns the first match in the tab's content or null; the cast to T is unchecked.
        return fx(() -> (T) settlement.tabPane.getTabs().get(tab).getContent().lookup(selector));
    }

    private static ObservableList<?> table(int tab, String selector) {
        // The node must be a TableView; the returned list is live and can be polled by later
        // checks.
        return fx(() -> ((TableView<?>) node(tab, selector)).getItems());
    }

    /** Presses the button of the settlement window's tab whose text is the bundle's for this key. */
    private static void press(int tab, String key) {
        SettlementController settlement = (SettlementController) dialog("SettlementController").getController();
        // Buttons are matched by their current bundle text; get() fails the test when none
        // matches.
        fx(() -> ((Button) settlement.tabPane.getTabs().get(tab).getContent().lookupAll(".button").stream()
                .filter(n -> text(key).equals(((Button) n).getText())).findFirst().get()).fire());
    }

    /** Adjustment rows as "contract net user portfolio", joined. */
    private static String rows(ObservableList<?> rows) {
        // A row reads like "m2709 3 t2 m"; rows are joined with ", " in table order.
        return fx(() -> rows.stream().map(row -> (TradeAdjustmentProperty) row)
                .map(row -> row.getContract() + " " + row.getNetPosition() + " " + row.getUser() + " " + row.getPortfolio())
                .collect(Collectors.joining(", ")));
    }


    /** The profile as the backend keeps it for the market maker windows that load at login; null when none. */
    private static MarketMarkingObligationDto savedProfile(String profile) {
        // Each call asks the backend over REST, so waitUntil can poll it until a save or removal
        // lands.
        return bean(RestManagement.class).getConfigurationRestClient().getAllMMObligation().stream()
                .filter(o -> o.getUnderlying().equals("m") && o.getProfile().equals(profile)).findFirst().orElse(null);
    }

    /** Types the value into the spinner of the fixed field and presses Enter. */
    private static void setFixed(ObligationController obligation, String field, String value) {
        // The spinner exists only once its row is rendered, hence the wait before typing.
        waitUntil(field + " listed", () -> fixedSpinner(obligation, field) != null, 10);
        fx(() -> {
            enter(fixedSpinner(obligation, field), value);
        });
    }

    private static Spinner<?> fixedSpinner(ObligationController obligation, String field) {
        // Only rendered cells are found; a cell's graphic holds the spinner only when its row
        // carries an item, so cells with no spinner are skipped.
        return fx(() -> obligation.fixedTV.lookupAll(".table-cell").stream().map(node -> (TableCell<?, ?>) node)
                .filter(cell -> cell.getTableColumn() == obligation.valueCol && cell.getTableRow() != null && cell.getTableRow().getItem() != null
                        && field.equals(((PairProperty<?, ?>) cell.getTableRow().getItem()).getKey()))
                .map(cell -> (Spinner<?>) cell.getGraphic()).filter(spinner -> spinner != null).findFirst().orElse(null));
    }


    private static TreeItem<UserTradeProdDto> user(TradeProductManagerController manager, String name) {
        // Only the root's direct children are searched; null when no user has the name.
        return fx(() -> manager.userTv.getRoot().getChildren().stream().filter(item -> name.equals(item.getValue().getUserName()))
                .findFirst().orElse(null));
    }

    private static void select(TradeProductManagerController manager, String name) {
        // The item is looked up before the selection, and each step runs in its own fx call.
        TreeItem<UserTradeProdDto> item = user(manager, name);
        fx(() -> manager.userTv.getSelectionModel().select(item));
    }

    /** Clicks the check box of the row of this underlying in the column, once the table shows it. */
    private static void tick(TableView<UserTradeConfigProperty> table, String underlying, TableColumn<?, ?> column) {
        // The check box appears only after the table renders the row, so the wait comes before the
        // click.
        waitUntil(underlying + " listed", () -> checkBox(table, underlying, column) != null, 10);
        fx(() -> checkBox(table, underlying, column).fire());
    }

    private static CheckBox checkBox(TableView<UserTradeConfigProperty> table, String underlying, TableColumn<?, ?> column) {
        // The contains check skips reused cells whose row still points at an item no longer in the
        // table.
        return fx(() -> table.lookupAll(".table-cell").stream().map(node -> (TableCell<?, ?>) node)
                .filter(cell -> cell.getTableColumn() == column && cell.getTableRow() != null && table.getItems().contains(cell.getTableRow().getItem())
                        && underlying.equals(((UserTradeConfigProperty) cell.getTableRow().getItem()).getUnderlying()))
                .map(cell -> (CheckBox) cell.getGraphic()).filter(box -> box != null).findFirst().orElse(null));
    }
}
