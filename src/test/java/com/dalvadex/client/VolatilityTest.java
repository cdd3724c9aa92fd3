/*
 * Drives the volatility features of the running client through its JavaFX controls and checks the
 * effect both on screen and through the REST clients. startClient logs in, opens the volatility
 * manager, selects m2709 and waits for its curves. It keeps the first tab's controller in
 * volatility, which every test reuses, so each test starts from the tab state the previous one
 * left. Chart state is read by series, which turns each XYChart series into a TreeMap from x to y
 * keyed by series name. Shortcuts go through control, and the confirmation dialogs they open are
 * accepted with answer.
 */
package com.dalvadex.client;

import com.dalvadex.client.controller.AdminTimeSettingController;
import com.dalvadex.client.controller.VolatilityAnalysisController;
import com.dalvadex.client.controller.VolatilityController;
import com.dalvadex.client.controller.alert.AlertTimeInputController;
import com.dalvadex.client.engine.view.MarketDataHelper;
import com.dalvadex.client.manager.GreeksManager;
import com.dalvadex.client.manager.MarketDataManager;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.manager.RestManagement;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.manager.WarnMessageManager;
import com.dalvadex.client.model.enums.VolatilityCurve;
import com.dalvadex.client.model.view.Greeks;
import com.dalvadex.client.model.view.TopOfBookProperty;
import com.dalvadex.client.model.view.VolatilityAutoFittingProperty;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.messages.VolatilityType;
import com.dalvadex.common.model.constant.PricingType;
import com.dalvadex.common.model.dto.MarkDto;
import com.dalvadex.common.model.dto.PricingDto;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.dalvadex.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * As trader1 on m2709 (one expiration, strikes 2900 to 3300): the volatility window
 * and its fitting, the volatility analysis, auto-fitting and time settings. The tests run in order
 * on the same volatility tab.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VolatilityTest {
    /**
     * The m2709 expiration in the integer form that the vol REST query takes.
     */
    private static final int EXPIRATION = 20270809;
    /**
     * Controller of the first volatility tab; it is set once in startClient and shared by all
     * tests.
     */
    private static VolatilityController volatility;

    @BeforeAll
    static void startClient() throws Exception {
        start(false);
        loginAndWait("trader1", "trader1");
        menu("VolatilityManager");
        volatility = firstTab(await("VolatilityManagerController"));
        select(volatility, "m2709");
        // Four series are required: call mids (c.M), put mids (p.M), theo (t.M) and the editable
        // temp theo (temp_t.M). Five points match the five strikes from 2900 to 3300 in steps of
        // 100, so the wait ends only once the curves are fully drawn.
        waitUntil("market and theo curves", () -> curves(volatility).keySet().containsAll(List.of("c.M", "p.M", "t.M", "temp_t.M"))
                && curves(volatility).get("c.M").size() == 5 && curves(volatility).get("t.M").size() == 5, 30);
    }

    /** Market mid vols and the theo curve of the VM pricing; a wing spinner moves the temp curve only. */
    @Test
    @Order(1)
    void volatilityWindowDrawsMarketAndTheoCurvesAndAWingSpinnerMovesOnlyTheTempCurve() {
        Map<Double, Double> theo = curves(volatility).get("t.M");
        // Every call mid vol must lie between 0.17 and 0.23.
        curves(volatility).get("c.M").values().forEach(vol -> assertEquals(0.2, vol, 0.03));
        // Before any edit, the temp curve coincides with the theo curve.
        assertNear(theo, curves(volatility).get("temp_t.M"));

        enter(volatility.volatilityReferenceTF, "0.25");
        // Entering 0.25 must lift the temp curve 0.05 above theo at strike 3000, within 0.002,
        // while the saved theo curve stays exactly as it was.
        waitUntil("the temp curve 5 points higher", () -> Math.abs(curves(volatility).get("temp_t.M").get(3000.0) - theo.get(3000.0) - 0.05) < 0.002, 10);
        assertEquals(theo, curves(volatility).get("t.M"));

        fx(() -> volatility.xAxisCB.getSelectionModel().select(1));
        // Log-moneyness values are small for strikes this close together, for example
        // ln(2900/3300) ≈ -0.13, so |x| < 0.3 tells them apart from raw strikes.
        waitUntil("log-moneyness x axis", () -> curves(volatility).get("t.M").keySet().stream().allMatch(x -> Math.abs(x) < 0.3), 10);
        fx(() -> volatility.xAxisCB.getSelectionModel().select(0));
        // Switching back must restore raw strikes such as 3000 as x keys.
        waitUntil("strike x axis", () -> curves(volatility).get("t.M").containsKey(3000.0), 10);
    }

    /** Ctrl+K fits the mid vols, Ctrl+U saves, Ctrl+1 marks, Ctrl+R reverts an edit. */
    @Test
    @Order(2)
    void fittingSavesTheFitMarksItAndDiscardsEdits() throws Exception {
        // Copied before the fit, so the comparison uses the mids that the fit saw.
        Map<Double, Double> mids = new TreeMap<>(fx(() -> marketMids()));
        control(KeyCode.K);
        // The shortcut opens a confirmation whose text comes from the bundle; accepting it starts
        // the fit.
        assertEquals(text("AutoFittingWingModel"), answer(true));
        // The fit counts as finished once the reference moves away from the 0.25 entered in test
        // 1.
        waitUntil("the fit", () -> Math.abs(fx(() -> volatility.volatilityReferenceTF.getValue()) - 0.25) > 1e-4, 10);
        Map<Double, Double> fitted = curves(volatility).get("temp_t.M");
        // Mean absolute gap over the mid strikes; fitted must contain every one of those strikes,
        // or get returns null and unboxing fails.
        double deviation = mids.keySet().stream().mapToDouble(strike -> Math.abs(fitted.get(strike) - mids.get(strike))).average().orElseThrow();
        assertTrue(deviation < 0.01, "the fitted curve is off the mid vols by " + deviation + ": " + fitted + " " + mids);

        control(KeyCode.U);
        assertEquals(text("SaveReference"), answer(true));
        // After the save, the theo curve takes the fitted shape.
        waitUntil("the theo curve on the fit", () -> near(fitted, curves(volatility).get("t.M")), 10);
        RestManagement rest = bean(RestManagement.class);
        int userId = bean(UserDataManager.class).getUserId();
        // The saved quote comes back as JSON with MID keyed by the strike written as a double,
        // hence the key "3000.0".
        JsonNode saved = new ObjectMapper().readTree(rest.getVolatilityRestClient().volQuery(VolatilityType.QUOTE, userId, "m", EXPIRATION, PutOrCall.PUT.value()));
        assertEquals(fitted.get(3000.0), saved.path("MID").path("3000.0").asDouble(), 1e-4);
        PricingDto vm = rest.getPricingRestClient().pricingQuery(userId).stream()
                .filter(p -> p.getType() == PricingType.VM && "m2709".equals(p.getContract())).findFirst().orElseThrow();
        // The VM pricing stores its vol settings as JSON text, so the check is a substring match
        // on the field name and the current reference.
        assertTrue(vm.getVolSettingAndOffset().contains("\"volatilityReference\":" + volatility.volatilityReferenceTF.getValue()), vm.getVolSettingAndOffset());

        control(KeyCode.DIGIT1);
        assertEquals(java.text.MessageFormat.format(text("isMark"), 1), answer(true));
        // Once mark 1 is stored, the label shows a timestamp in the form yyyy-MM-dd HH:mm:ss.
        waitUntil("the mark time", () -> fx(() -> volatility.labelMark1.getText()).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), 10);
        MarkDto mark = rest.getPricingRestClient().markQuery(userId).stream().filter(m -> m.getSeq() == 1).findFirst().orElseThrow();
        assertTrue(mark.getVolatility().contains("3000.0"), mark.getVolatility());
        // Ticking the box draws mark 1 as a series named Mark1.
        check(volatility.chkMark1);
        waitUntil("the marked curve", () -> curves(volatility).containsKey("Mark1"), 10);
        assertNear(fitted, curves(volatility).get("Mark1"));

        // The saved reference is captured so that the revert can be compared exactly.
        double reference = volatility.volatilityReferenceTF.getValue();
        enter(volatility.volatilityReferenceTF, "0.3");
        control(KeyCode.R);
        assertEquals(text("RevertReference"), answer(true));
        // Ctrl+R restores the saved value itself, so the comparison uses equality rather than a
        // tolerance.
        waitUntil("the saved reference back", () -> fx(() -> volatility.volatilityReferenceTF.getValue()) == reference, 10);
    }

    /** Ctrl+J fits the rate to put-call parity; the saved IVM's vols come back with its publish result. */
    @Test
    @Order(3)
    void interestRateFitFindsTheMarketRateAndTheIvmPublishRedraws() throws InterruptedException {
        // Update time of the IVM pricing before the fit; a later time shows that the fit was
        // saved.
        java.util.Date saved = ivm().getUpdateTime();
        control(KeyCode.J);
        assertEquals(text("AutoFittingIVMInterestRate"), answer(true));
        waitUntil("the IVM saved", () -> ivm().getUpdateTime().after(saved), 10);
        // the stand-in's market prices its options at 2%
        assertEquals(0.02, ivm().getInterestRate(), 0.006);
        // The field must show exactly the rate that was saved.
        assertEquals(ivm().getInterestRate(), fx(() -> volatility.ivmInterestRateTF.getValue()));

        // A long refresh interval holds off periodic redraws, so a change in c.M after the new
        // rate comes from the IVM publish; the interval goes back to 5 at the end.
        enter(volatility.refreshIntervalTF, "600");
        Thread.sleep(1000);
        Map<Double, Double> before = curves(volatility).get("c.M");
        enter(volatility.ivmInterestRateTF, "0.1");
        waitUntil("the redraw after the IVM publish", () -> !curves(volatility).get("c.M").equals(before), 10);
        assertEquals(0.1, ivm().getInterestRate());
        enter(volatility.refreshIntervalTF, "5");
    }

    /** The same contract and expiration cannot be open in two volatility tabs. */
    @Test
    @Order(4)
    void aSecondTabOnTheSameExpirationIsRefused() {
        // The manager window offers a second tab at index 1.
        TabPane tabs = node(dialog("VolatilityManagerController"), "#tabPane");
        fx(() -> tabs.getSelectionModel().select(1));
        VolatilityController second = fx(() -> (VolatilityController) tabs.getTabs().get(1).getUserData());
        select(second, "m2709");
        // Choosing m2709 again is refused with a message, after which the second tab's expiration
        // is cleared.
        assertEquals(text("selectedInOtherTab"), answer(true));
        waitUntil("the expiration cleared", () -> fx(() -> second.expirationCB.getValue()) == null, 10);
        // Returns to the first tab, the one later tests read through volatility.
        fx(() -> tabs.getSelectionModel().select(0));
    }

    /** Curves of two expirations in one chart, each labelled with its contract; one removed. */
    @Test
    @Order(5)
    void analysisComparesTwoExpirationsInOneChart() {
        menu("VolatilityAnalysis");
        VolatilityAnalysisController analysis = firstTab(await("VolatilityAnalysisManagerController"));
        // One curve row per contract; each is filled the way select fills the volatility tab, and
        // then its first expiration is picked.
        for (String contract : new String[]{"m2709", "m2801"}) {
            fx(() -> {
                analysis.addCurve();
                Object curve = analysis.curveListView.getItems().get(analysis.curveListView.getItems().size() - 1);
                // A curve row exposes its pane only through getP, found by reflection;
                // setAccessible allows the call even when the row's class is not public.
                java.lang.reflect.Method pane = curve.getClass().getMethod("getP");
                pane.setAccessible(true);
                Pane row = (Pane) pane.invoke(curve);
                ((ComboBox<String>) row.lookup("#exchangeCB")).getSelectionModel().select("XDCE");
                ComboBox<com.dalvadex.common.model.dto.ProductDataDto> underlying = (ComboBox) row.lookup("#underlyingCB");
                underlying.getSelectionModel().select(underlying.getItems().stream().filter(p -> "m".equals(p.getProductId())).findFirst().orElseThrow());
                ((ComboBox<String>) row.lookup("#contractCB")).getSelectionModel().select(contract);
                ((ComboBox<Integer>) row.lookup("#expirationCB")).getSelectionModel().selectFirst();
                // Returning a value lets the lambda throw the checked reflection exceptions inside
                // fx.
                return null;
            });
        }
        check(analysis.cMChkB);
        check(analysis.tMChkB);
        // Series names carry the row index and curve type, plus the contract from the label point
        // added in labelled mode, for example "0-c.M m2709".
        waitUntil("both expirations drawn", () -> analysisCurves(analysis).keySet().containsAll(List.of("0-c.M m2709", "1-c.M m2801", "0-t.M m2709", "1-t.M m2801")), 20);
        // The m2801 theo curve has one point for each of its five strikes.
        assertEquals(5, analysisCurves(analysis).get("1-t.M m2801").size());

        fx(() -> {
            analysis.curveListView.getSelectionModel().select(0);
            // Removing row 0 drops the m2709 curves; the TreeMap below sorts the remaining names
            // so the comparison has a fixed order.
            analysis.removeCurve();
        });
        assertEquals(List.of("1-c.M m2801", "1-t.M m2801"), new ArrayList<>(new TreeMap<>(analysisCurves(analysis)).keySet()));
    }

    /** Limits saved through REST; a run refits and saves within them and raises the alarm outside. */
    @Test
    @Order(6)
    void autoFittingRunsWithinItsLimitsAndRaisesTheAlarmOutside() throws Exception {
        menu("TimeSettings");
        AdminTimeSettingController admin = (AdminTimeSettingController) await("AdminTimeSettingController").getController();
        // A trader sees a single tab; the message names the tab that this role does not get.
        assertEquals(1, fx(() -> admin.tabPane.getTabs().size()), "no position snapshot tab for a trader");
        VolatilityAutoFittingProperty row = fx(() -> admin.volatilityTV.getItems().stream()
                .filter(p -> "m2709".equals(p.getContract())).findFirst().orElseThrow());
        // The row's spinner is created only after the table shows, so the wait comes before any
        // use.
        waitUntil("the row's controls", () -> fx(() -> row.getSlopeRef().getValueSpinner()) != null, 10);
        // The first button in any table cell is clicked, which switches the row to automatic
        // fitting, as the next assertion checks.
        click(fx(() -> admin.volatilityTV.lookupAll(".table-cell").stream().map(cell -> ((TableCell<?, ?>) cell).getGraphic())
                .filter(graphic -> graphic instanceof Button).findFirst().orElseThrow()));
        assertTrue(row.isIsAuto());
        fx(() -> admin.volatilityModelCB.setSelected(true));
        // The all-rows limits are saved through REST; a slope range of 1 appears as "rangeSr":1.0
        // in the stored parameter JSON.
        enter(admin.volatilityReferenceAll, "1");
        enter(admin.slopeRefAll, "1");
        RestManagement rest = bean(RestManagement.class);
        int userId = bean(UserDataManager.class).getUserId();
        assertTrue(rest.getPricingRestClient().autoFittingLimitQuery(userId).stream()
                .anyMatch(limit -> "m2709".equals(limit.getContract()) && limit.getParam().contains("\"rangeSr\":1.0")));

        // The last update and the theo curve are taken before the run; both must change for the
        // refit to count.
        String lastUpdate = row.getLastUpdate();
        Map<Double, Double> theo = curves(volatility).get("t.M");
        Thread.sleep(1000);
        // later queues the click without waiting for it, leaving this thread free to answer the
        // dialog it opens.
        later(() -> click(admin.autoFittingRun));
        assertEquals(text("success"), answer(true));
        waitUntil("the refit saved", () -> !lastUpdate.equals(row.getLastUpdate()) && !theo.equals(curves(volatility).get("t.M")), 10);

        // A zero reference limit leaves no room for deviation, so the next run raises the alarm
        // instead of saving.
        enter(admin.volatilityReferenceAll, "0");
        later(() -> click(admin.autoFittingRun));
        answer(true);
        // The alarm text names the contract and ends with the localized deviation message.
        waitUntil("the alarm", () -> fx(() -> bean(WarnMessageManager.class).getAlarms().stream()
                .anyMatch(alarm -> alarm.getAlarm().contains("m2709") && alarm.getAlarm().endsWith(text("DeviationExceedAndNewVolNotWork")))), 10);
    }

    /** Fixed auto-fitting times saved through REST, the interval kept in the user's config. */
    @Test
    @Order(7)
    void autoFittingTimesAndIntervalAreSaved() throws Exception {
        AdminTimeSettingController admin = (AdminTimeSettingController) await("AdminTimeSettingController").getController();
        // The add button opens a time input dialog; it is clicked through later so that await can
        // pick up the dialog.
        later(() -> click(admin.autoFittingTimeAddBtn));
        AlertTimeInputController input = (AlertTimeInputController) await("AlertTimeInputController").getController();
        fx(() -> {
            input.inputTime.getEditor().setText("10:20:00");
            input.yes();
        });
        int userId = bean(UserDataManager.class).getUserId();
        // Among the stored times, one of type AUTO_FITTING must hold the time that was entered.
        waitUntil("the time saved", () -> bean(RestManagement.class).getUserGroupRestClient().getTimeSettings(userId).stream()
                .anyMatch(setting -> setting.getType() == com.dalvadex.common.model.constant.TimeSettingType.AUTO_FITTING
                        && "10:20:00".equals(setting.getContent())), 10);

        fx(() -> admin.intervalCB.setSelected(true));
        enter(admin.intervalTF, "20");
        // The interval goes to the trader's local preference file, which is read directly from
        // disk.
        assertTrue(new String(Files.readAllBytes(Paths.get("preference/trader1/config.json"))).contains("\"autoFittingInterval\":20"));
    }

    /** An index option month is released alone: an option of the next month, held by another window, keeps ticking. */
    @Test
    @Order(8)
    void anIndexMonthIsReleasedAlone() throws InterruptedException {
        MarketDataManager marketData = bean(MarketDataManager.class);
        // The December call is subscribed on its own, standing for another window's hold on an
        // option outside the released month.
        marketData.subscribeTopOfBook("IO2712-C-4000");
        // Subscribing the underlying for expiration 20270917 brings in the IO2709 options, among
        // them the 4000 call.
        marketData.subscribeTopOfBookByUnderlying2("IO", 20270917);
        TopOfBookProperty month = bean(MarketDataHelper.class).getTopOfBook("IO2709-C-4000");
        TopOfBookProperty other = bean(MarketDataHelper.class).getTopOfBook("IO2712-C-4000");
        waitUntil("both ticking", () -> month.getMarketUpdateTime() > 0 && other.getMarketUpdateTime() > 0, 10);
        // Releasing that expiration must stop the September call and leave the December one, which
        // has its own subscription.
        marketData.unSubscribeTopOfBookByUnderlying2("IO", 20270917);
        // Ticks already in flight get a second to land before the times are sampled.
        Thread.sleep(1000);
        long monthTime = month.getMarketUpdateTime();
        long otherTime = other.getMarketUpdateTime();
        Thread.sleep(2000);
        // The September call gets no update for two seconds after the release, while the December
        // call must still advance.
        assertEquals(monthTime, month.getMarketUpdateTime());
        assertNotEquals(otherTime, other.getMarketUpdateTime());
    }

    /** A theoretical vol at a strike with a fraction reaches that strike's options, not the whole strike's. */
    @Test
    @Order(9)
    void theoVolOfAStrikeWithAFractionReachesItsOwnOptions() {
        // An option at strike 4000.5 is listed beside the 4000 call, and the greeks of each are
        // fetched separately.
        Greeks fraction = bean(GreeksManager.class).getGreeks(listOptionAtStrike("IO2709-C-4000", 4000.5));
        Greeks whole = bean(GreeksManager.class).getGreeks("IO2709-C-4000");
        // Only strike 4000.5 on the T_M curve gets vol 0.321.
        bean(PricingManager.class).updateCurveVol("IO", "IO", 20270917, VolatilityCurve.T_M, 4000.5, 0.321);
        waitUntil("the vol of the 4000.5 call", () -> fx(fraction::getTheoMidVol) == 0.321, 10);
        // The 4000 call must keep its own vol.
        assertNotEquals(0.321, fx(whole::getTheoMidVol));
    }

    // ------------------------------------------------------------------------------ helpers

    /** Same strikes, vols within half a tenth of a point (the curves are redrawn at a moving ATM). */
    private static boolean near(Map<Double, Double> expected, Map<Double, Double> actual) {
        // Key sets must match exactly and vols must agree within 5e-4; for example 0.2003 against
        // 0.2000 passes and 0.2006 fails.
        return actual != null && expected.keySet().equals(actual.keySet())
                && expected.keySet().stream().allMatch(x -> Math.abs(expected.get(x) - actual.get(x)) < 5e-4);
    }

    private static void assertNear(Map<Double, Double> expected, Map<Double, Double> actual) {
        assertTrue(near(expected, actual), expected + " vs " + actual);
    }

    private static PricingDto ivm() {
        // Queried fresh on every call, so that the waits see new update times and rates.
        return bean(RestManagement.class).getPricingRestClient().pricingQuery(bean(UserDataManager.class).getUserId()).stream()
                .filter(p -> p.getType() == PricingType.IVM && "m2709".equals(p.getContract())).findFirst().orElseThrow();
    }

    /** The mid vols the fit takes: puts below the ATM, calls above. */
    private static Map<Double, Double> marketMids() {
        Map<String, Map<Double, Double>> curves = curves(volatility);
        // The ATM is read from the synthetic forward label. Strikes below it take the put mid and
        // the others the call mid; with an ATM of 3050, for example, 2900 and 3000 take puts and
        // 3100 to 3300 take calls.
        double atm = Double.parseDouble(volatility.syntheticFwdPriceLabel.getText());
        Map<Double, Double> mids = new TreeMap<>();
        curves.get("c.M").forEach((strike, vol) -> mids.put(strike, strike < atm ? curves.get("p.M").get(strike) : vol));
        return mids;
    }

    private static void select(VolatilityController controller, String contract) {
        fx(() -> {
            // Exchange, then product, then contract, in the order a user picks them.
            controller.exchangeCB.getSelectionModel().select("XDCE");
            controller.underlyingCB.getSelectionModel().select(controller.underlyingCB.getItems().stream()
                    .filter(p -> "m".equals(p.getProductId())).findFirst().orElseThrow());
            controller.contractCB.getSelectionModel().select(contract);
        });
    }

    /** The volatility chart's series by name: x to y, label points left out. */
    private static Map<String, Map<Double, Double>> curves(VolatilityController controller) {
        // The chart is found by its style class under curve1, and the read runs on the JavaFX
        // thread.
        return fx(() -> series((XYChart<?, ?>) controller.curve1.lookup(".chart"), false));
    }

    /** The analysis chart's series, each named with the contract of its label. */
    private static Map<String, Map<Double, Double>> analysisCurves(VolatilityAnalysisController analysis) {
        return fx(() -> series((XYChart<?, ?>) analysis.curve1.getContent(), true));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<Double, Double>> series(XYChart<?, ?> chart, boolean labelled) {
        Map<String, Map<Double, Double>> curves = new LinkedHashMap<>();
        for (XYChart.Series<?, ?> series : chart.getData()) {
            Map<Double, Double> points = new TreeMap<>();
            String name = series.getName();
            for (XYChart.Data<?, ?> data : series.getData()) {
                // Label points carry a Text node. In labelled mode their text is appended to the
                // series name, and in either mode they are left out of the points.
                if (data.getNode() instanceof Text) {
                    name += labelled ? " " + ((Text) data.getNode()).getText() : "";
                } else {
                    // The TreeMap keeps points sorted by x; a repeated x overwrites the earlier y.
                    points.put(((Number) data.getXValue()).doubleValue(), ((Number) data.getYValue()).doubleValue());
                }
            }
            // The LinkedHashMap keeps chart order; a repeated name replaces the earlier series.
            curves.put(name, points);
        }
        return curves;
    }



    /** Ctrl and the key in the volatility manager window; the shortcut's confirmation is answered with answer(). */
    private static void control(KeyCode code) {
        Node root = dialog("VolatilityManagerController").getScene().getRoot();
        later(() -> {
            // Control is pressed, then the key with the control flag set, then control is
            // released, the sequence a real Ctrl shortcut produces.
            root.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.CONTROL, false, true, false, false));
            root.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, true, false, false));
            root.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.CONTROL, false, false, false, false));
        });
    }

    /** Ticks the box with a click, as the user does. */
    private static void check(CheckBox box) {
        fx(() -> box.setSelected(true));
        click(box);
    }

}
