/*
 * Runs four tests in a fixed order as risk1, each driving a backend push and waiting for its alarm
 * text in the warning manager's list, whose first entry is taken as the newest. The first test
 * takes two services down and up through an HTTP admin endpoint at the data center's address. It
 * then checks the monitor's status circles and that a kept quote updates again. The second saves a
 * trade adjustment and asks for the position difference. The third and fourth press buttons in the
 * settlement window that the second one opened, so the order annotation is required.
 */
package com.dalvadex.client;

import com.dalvadex.client.controller.MarketDataController;
import com.dalvadex.client.controller.MonitorController;
import com.dalvadex.client.controller.alert.AlertSettlePriceDateController;
import com.dalvadex.client.controller.settlement.SettlementController;
import com.dalvadex.client.controller.settlement.TradeAdjustmentAddController;
import com.dalvadex.client.manager.RestManagement;
import com.dalvadex.client.manager.WarnMessageManager;
import com.dalvadex.client.model.view.AlarmProperty;
import com.dalvadex.client.model.view.MonitorProperty;
import com.dalvadex.client.model.view.TopOfBookProperty;
import com.dalvadex.common.constants.GlobalConfig;
import com.dalvadex.common.util.RecordDateUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.shape.Circle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.dalvadex.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The pushed flows as risk1: the service monitor follows services that go down and come back,
 * the client logs in again on the gateway and subscribes its market data again, and the
 * backend's notices reach the alarm window.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PushedFlowsTest {
    @BeforeAll
    static void startClient() throws Exception {
        start(false);
        loginAndWait("risk1", "risk1");
        // A whole-day eod.time range, set after login, for the settlement steps in the later
        // tests.
        System.setProperty("eod.time", "000000-235959");
    }

    /** The gateway and market data go down and come back up. */
    @Test
    @Order(1)
    void monitorFollowsServicesDownAndUpAndTheClientConnectsAgain() throws Exception {
        menu("MarketData");
        MarketDataController marketData = firstTab(await("FuturesMarketDataManagerController"));
        // The contract field's key handler appears only once the contract list has arrived, so
        // pressing Enter before that would do nothing.
        waitUntil("the contract list", () -> fx(() -> marketData.contract.getOnKeyReleased() != null), 30);
        fx(() -> {
            marketData.contract.setText("m2709");
            marketData.contract.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        // The first row's property object is kept so its update time can be read again after the
        // services come back.
        TopOfBookProperty quote = fx(() -> ((TableView<TopOfBookProperty>) marketData.contract.getScene().getRoot().lookup(".table-view")).getItems().get(0));

        menu("Monitor");
        MonitorController monitor = (MonitorController) await("MonitorController").getController();
        // The monitor table fills asynchronously; all four service rows must be present before the
        // colours are compared.
        waitUntil("the four services", () -> fx(() -> monitor.monitorTable.getItems().size()) == 4, 20);
        assertEquals("green green green green", circles(monitor));
        // The admin endpoint lives at the server address shown in the DATA_CENTER row.
        String dataCenter = fx(() -> monitor.monitorTable.getItems().stream().filter(s -> s.getService().equals("DATA_CENTER"))
                .map(MonitorProperty::getServerAddress).findFirst().get());

        operator(dataCenter, "GATEWAY", 0);
        operator(dataCenter, "MARKET_DATA", 0);
        // Both services taken down are reported together in one alarm, which must be the newest
        // entry.
        waitUntil("the alarm of the services down", () -> alarms().get(0).equals("Service: [GATEWAY,MARKET_DATA] is down."), 25);
        // Circles are listed in row order, so the two middle rows turn red while the first and
        // last stay green.
        assertEquals("green red red green", circles(monitor));

        operator(dataCenter, "GATEWAY", 1);
        operator(dataCenter, "MARKET_DATA", 1);
        waitUntil("the alarm of the services up", () -> alarms().get(0).equals("Service all up."), 25);
        assertEquals("green green green green", circles(monitor));
        // The time is sampled after the all-up alarm, so a later change shows the client has
        // subscribed to market data again.
        long update = quote.getMarketUpdateTime();
        waitUntil("the quote live again", () -> quote.getMarketUpdateTime() != update, 10);
    }

    /** After a trade adjustment the system position differs from the exchange's. */
    @Test
    @Order(2)
    void positionDifferenceIsAnAlarm() {
        menu("Settlement");
        // Queued with later, so the add dialog it opens can be picked up by await on this thread.
        later(() -> press("add"));
        TradeAdjustmentAddController add = (TradeAdjustmentAddController) await("TradeAdjustmentAddController").getController();
        fx(() -> {
            add.user.getSelectionModel().select(add.user.getItems().stream().filter(u -> u.getUserName().equals("trader1")).findFirst().get());
            add.portfolio.getSelectionModel().select(0);
        });
        complete(add.contract, "m2709");
        enter(add.netPos, "2");
        enter(add.price, "3050");
        click(add.apply);
        later(() -> press("SaveTradeAdjustment"));
        // The save prompt must carry the bundle's success text for trade adjustments.
        assertEquals(text("SaveTradeAdjustmentSuccess"), answer(true));

        // what the client asks the backend at each login
        bean(RestManagement.class).getMonitorRestClient().queryPositionDiff();
        // The 2 lots adjusted in for trader1 appear as system position 2/0 against an exchange
        // position of 0/0.
        waitUntil("the position difference", () -> alarms().get(0).equals(
                "Position Difference, Product[m2709],ExchangePosition[0/0],SystemPosition[2/0]"), 10);
        // The warning window must also be open once this alarm has arrived.
        assertNotNull(dialog("WarnMessageManagerController"));
    }

    /** The day's settlement is announced to every client. */
    @Test
    @Order(3)
    void endOfDayIsAnAlarm() {
        // Read before settling, because the expected alarm names the record date that was current
        // when settlement ran.
        int recordDate = GlobalConfig.getRecordDate();
        later(() -> press("Settlement"));
        assertEquals(text("SettleSuccess"), answer(true));
        // Expected text: the TradingDay2 label, the record date as RecordDateUtil formats it, two
        // spaces, then the success text.
        waitUntil("the end of day alarm", () -> alarms().get(0).equals(
                text("TradingDay2") + RecordDateUtil.verseDate(recordDate) + "  " + text("SettleSuccess")), 10);
    }

    /** The exchanges whose settle prices could not be had are named in the alarm. */
    @Test
    @Order(4)
    void settlePricesAreAnAlarm() {
        later(() -> press("GetSettlePrice"));
        // The button first opens a date prompt, which is looked up by its controller name once it
        // is shown.
        waitUntil("the date prompt", () -> dialog("AlertSettlePriceDateController") != null, 10);
        fx(() -> {
            AlertSettlePriceDateController prompt = (AlertSettlePriceDateController) dialog("AlertSettlePriceDateController").getController();
            // The chosen date must reappear in the alarm below, written with dashes.
            prompt.datePicker.setValue(LocalDate.of(2024, 6, 11));
            prompt.yes();
        });
        // The prompt that follows the date is answered yes before waiting for the alarm.
        answer(true);
        // Only the ends are fixed: after the date comes the first exchange's text, and the failure
        // text comes last; what lies between is not checked.
        waitUntil("the settle price alarm", () -> alarms().get(0).startsWith(text("TradingDay2") + "2024-06-11  " + text("exchange0"))
                && alarms().get(0).endsWith(text("GetSettlePxFail")), 10);
    }

    /** The operator's switch of the backend stand-in: takes a service down (0) or up (1). */
    private static void operator(String address, String service, int status) throws Exception {
        // The body is a two-element JSON array, service name then status, such as ["GATEWAY",0];
        // the endpoint must answer with the text true.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + address + "/admin/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("[\"" + service + "\"," + status + "]"))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("true", response.body());
    }

    /** The colours of the status circles, in the table's order. */
    private static String circles(MonitorController monitor) {
        // Only non-empty cells holding a Circle count, and lookupAll gives no row order, so cells
        // are sorted by index. The colour is taken from the inline style by stripping the fill
        // prefix and the semicolon: a style of "-fx-fill: red;" yields red.
        return fx(() -> monitor.monitorTable.lookupAll(".table-cell").stream()
                .filter(n -> n instanceof TableCell && ((TableCell<?, ?>) n).getGraphic() instanceof Circle && !((TableCell<?, ?>) n).isEmpty())
                .map(n -> (TableCell<?, ?>) n).sorted((a, b) -> Integer.compare(a.getIndex(), b.getIndex()))
                .map(cell -> cell.getGraphic().getStyle().replace("-fx-fill: ", "").replace(";", "")).collect(Collectors.joining(" ")));
    }

    /**
     * Alarm texts of the client's warning list, read on the FX thread; the waits above treat entry
     * 0 as the newest.
     */
    private static List<String> alarms() {
        return fx(() -> bean(WarnMessageManager.class).getAlarms().stream().map(AlarmProperty::getAlarm).collect(Collectors.toList()));
    }


    /** Presses the button of the settlement window's day tab whose text is the bundle's for this key. */
    private static void press(String key) {
        // Needs the settlement window already open; only the first tab is searched, and get()
        // throws if no button there carries the text.
        SettlementController settlement = (SettlementController) dialog("SettlementController").getController();
        fx(() -> ((Button) settlement.tabPane.getTabs().get(0).getContent().lookupAll(".button").stream()
                .filter(n -> text(key).equals(((Button) n).getText())).findFirst().get()).fire());
    }

}
