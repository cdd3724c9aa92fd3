/*
 * Buys four products for portfolio 1 through the order manager and waits until four positions are
 * held. It then runs four ordered tests over the risk analysis, scenario analysis, hedge manager
 * and hedge contract settings windows. Results are checked against values recomputed here: the
 * moved futures price, the smile vol plus the shift, and Black's formula for delta, gamma and
 * vega. Exports go through the native save dialog into a fresh export folder that user.home is
 * pointed at. Test 4 reuses the hedge window and the strategy saved in test 3, so the order
 * annotation matters.
 */
package com.dalvadex.client;

import com.dalvadex.client.controller.HedgeContractSettingController;
import com.dalvadex.client.controller.HedgeController;
import com.dalvadex.client.controller.RiskAnalysisController;
import com.dalvadex.client.controller.ScenarioAnalysisController;
import com.dalvadex.client.manager.OrderManager;
import com.dalvadex.client.manager.PositionManager;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.manager.StrategyManager;
import com.dalvadex.client.model.Order;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.ContractSettingProperty;
import com.dalvadex.client.model.view.PositionProperty;
import com.dalvadex.common.constants.GlobalConfig;
import com.dalvadex.common.messages.ChineseOrdType;
import com.dalvadex.common.messages.HedgeTarget;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.model.dto.StrategyDto;
import com.dalvadex.common.service.product.InstrumentManager;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.dalvadex.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Risk analysis, scenario analysis, portfolio hedge and hedge contract selection, on
 * positions of portfolio "m" (id 1) bought through the order manager and filled by the stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RiskAndHedgeTest {
    /**
     * Portfolio id used for every order, portfolio selection and strategy query in this class.
     */
    private static final int PORTFOLIO = 1;
    /**
     * Resolved against the working directory once, so export() looks in the same folder after
     * user.home is changed.
     */
    private static final File EXPORT = new File("export").getAbsoluteFile();

    @BeforeAll
    static void holdPositions() throws Exception {
        start(false);
        loginAndWait("trader1", "trader1");
        buy("m2709-C-3000", 5);
        buy("m2709-P-3100", 3);
        buy("m2801-C-3100", 2);
        buy("m2709", 2);
        // Positions are keyed by 1001 and then by portfolio; the wait ends when portfolio 1 holds
        // four products, one per buy above.
        waitUntil("the fills", () -> bean(PositionManager.class).getPosition().getOrDefault(1001, Map.of())
                .getOrDefault(PORTFOLIO, Map.of()).size() == 4, 30);
        // Clearing the folder matters because export() waits for a non-empty file; a leftover file
        // from an earlier run would end that wait at once.
        FileUtils.deleteDirectory(EXPORT);
        EXPORT.mkdirs();
        // The export() helper reads files from EXPORT, so the save dialog must open there.
        System.setProperty("user.home", EXPORT.getPath());
    }

    @Test
    @org.junit.jupiter.api.Order(1)
    void riskAnalysisRecalculatesGreeksUnderTheChangesDrawsChartsAndExports() throws Exception {
        menu("RiskAnalysis");
        RiskAnalysisController risk = firstTab(await("RiskAnalysisManagerController"));
        selectPortfolio(risk.portfolio);
        waitUntil("the position tree", () -> leaf(risk.portfolioGreeksTV, "m2709-C-3000") != null, 30);
        enter(risk.priceChangeRate, "5");
        enter(risk.volatilityChange, "2");
        enter(risk.tradingDayChange, "10");
        enter(risk.interestRateChange, "0.01");
        // The unmoved base price, read before calculating, that the 5% price change is applied to.
        double market = bean(PricingManager.class).basePrice("m2709");
        click(risk.calculateBtn);
        // The term structure chart appearing is taken as the sign that the calculation has
        // finished.
        waitUntil("the charts", () -> fx(() -> !risk.termStructureTab.getChildren().isEmpty()), 30);

        PositionProperty call = leaf(risk.portfolioGreeksTV, "m2709-C-3000");
        // Dividing the delta in money by the delta recovers the moved price. For example, with a
        // market of 3000 the check wants about 3150, within 30.
        double price = call.getDeltaCNY() / call.getDelta();
        assertEquals(market * 1.05, price, market * 0.01, "the price moved by 5%");
        // The valuation day is the record date moved by the 10 entered as trading-day change,
        // counted here as calendar days.
        LocalDate day = LocalDate.parse(String.valueOf(GlobalConfig.getRecordDate()), DateTimeFormatter.BASIC_ISO_DATE).plusDays(10);
        // Days from the moved day to the fixed end date, plus one so the last day counts too.
        int days = (int) ChronoUnit.DAYS.between(day, LocalDate.of(2027, 8, 9)) + 1;
        // The expected vol is the pricing manager's smile value for strike 3000 at that day count,
        // plus the entered volatility change of 2 taken as 0.02.
        assertEquals(bean(PricingManager.class).getIncVol("m2709", 3000, days, 0.05, 0) + 0.02, call.getTheoVolMid(), 1e-4);
        // Black's formula on the futures price, with the rate moved from 0.02 to 0.03
        double time = days / 365d;
        double vol = call.getTheoVolMid();
        // d1 of Black's formula: ln(F/K) plus half the variance times time, over vol times the
        // root of time.
        double d1 = (Math.log(price / 3000) + vol * vol * time / 2) / (vol * Math.sqrt(time));
        double discount = Math.exp(-0.03 * time);
        NormalDistribution normal = new NormalDistribution();
        // A call's delta on a future is the discounted N(d1); the 1e-9 tolerance requires the
        // client to use the same day count and rate.
        assertEquals(discount * normal.cumulativeProbability(d1), call.getDeltaBase(), 1e-9);
        // Gamma and vega take the per-unit Black values and scale them by the 5 lots bought and by
        // the factors written here; the tolerances leave no room for other conventions.
        assertEquals(5 * 10 * discount * normal.density(d1) / (price * vol * Math.sqrt(time)) / 10, call.getGamma(), 1e-9);
        assertEquals(5 * 10 * discount * price * normal.density(d1) * Math.sqrt(time) / 100, call.getVega(), 1e-6);

        // delta is the chosen greek: the bar at strike 3000 is the call's delta in lots
        assertEquals(call.getDeltaHand(), bar(risk.strikePriceTab, "m2709", "3000.0"), 1e-9);
        // The base contract chart has one series per underlying; its m2709 bar must equal the
        // delta in lots of the tree's m2709 parent row.
        assertEquals(parent(risk.portfolioGreeksTV, "m2709").getDeltaHand(), bar(risk.baseContractTab, "XDCE.m", "m2709"), 1e-9);
        // For the term structure only a positive bar is required.
        assertTrue(bar(risk.termStructureTab, "XDCE.m", "20271208") > 0);

        List<String> lines = export(risk.exportCsv, "risk_analysis_" + GlobalConfig.getRecordDate() + ".csv");
        // Each visible column title followed by a comma, so the expected header line ends in a
        // comma.
        String header = fx(() -> risk.portfolioGreeksTV.getColumns().stream().filter(c -> c.isVisible())
                .map(c -> c.getText() + ",").collect(Collectors.joining()));
        assertEquals(header, lines.get(0));
        assertEquals(5, lines.size(), "a line for each of the four positions");
        // The exported delta must appear exactly as the double prints, between commas.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("m2709-C-3000,") && l.contains("," + call.getDeltaBase() + ",")));
    }

    @Test
    @org.junit.jupiter.api.Order(2)
    void scenarioAnalysisFillsThePriceVolGridAndCurveAndExports() throws Exception {
        menu("ScenarioAnalysis");
        ScenarioAnalysisController scenario = firstTab(await("ScenarioAnalysisManagerController"));
        selectPortfolio(scenario.portfolio);
        waitUntil("the position tree", () -> leaf(scenario.portfolioGreeksTV, "m2709-C-3000") != null, 30);
        // Two price steps of 1% each way give five price columns, -2% to 2%, in grid columns 1 to
        // 5. One vol step of 1% gives rows 1 to 3, with +1% on row 1. Row and column 0 hold the
        // labels.
        enter(scenario.xStep, "2");
        enter(scenario.xInc, "1");
        enter(scenario.yStep, "1");
        enter(scenario.yInc, "1");
        click(scenario.calculateBtn);
        // The far corner cell, column 5 and row 3, showing P&L is taken as the sign that the grid
        // is filled.
        waitUntil("the grid", () -> cell(scenario, 5, 3).contains("P&L"), 30);

        assertEquals("-2.0%", cell(scenario, 1, 0));
        assertEquals("2.0%", cell(scenario, 5, 0));
        assertEquals("1.0%", cell(scenario, 0, 1));
        assertEquals("-1.0%", cell(scenario, 0, 3));
        // Column 3, row 2 is the cell with 0% price change and 0% vol change.
        assertTrue(cell(scenario, 3, 2).endsWith("P&L: 0.0000\n"), "the unmoved cell is the P&L origin");
        // long calls, puts and futures: a rise of the price gains, a fall loses
        assertTrue(pnl(scenario, 4, 2) > 0 && pnl(scenario, 5, 2) > pnl(scenario, 4, 2) && pnl(scenario, 2, 2) < 0);
        // Row 1 is the +1% vol row at 0% price change.
        assertTrue(pnl(scenario, 3, 1) > 0, "long vega gains when the vol rises");
        // Copied on the FX thread so the series can be read outside it.
        List<XYChart.Series<?, ?>> curves = fx(() -> new ArrayList<>(((XYChart<?, ?>) scenario.pnlTab.getChildren().get(0)).getData()));
        // Three series of five points each, matching the grid's three vol rows and five price
        // columns.
        assertEquals(3, curves.size());
        assertEquals(5, curves.get(0).getData().size());

        List<String> lines = export(scenario.exportCsv, "scenario_analysis_" + GlobalConfig.getRecordDate() + ".csv");
        // Each price label is quoted, the line ends with a comma, and the corner cell is an empty
        // quoted string.
        assertEquals("\"\",\"-2.0%\",\"-1.0%\",\"0.0%\",\"1.0%\",\"2.0%\",", lines.get(0));
    }

    @Test
    @org.junit.jupiter.api.Order(3)
    void portfolioHedgeIsSavedAndStartsAndStops() {
        menu("HedgeManager");
        HedgeController hedge = firstTab(await("HedgeManagerController"));
        selectPortfolio(hedge.portfolio);
        // A default hedge strategy for the portfolio must exist before the first click.
        waitUntil("the default hedge strategy", () -> hedgeStrategy() != null, 30);
        later(() -> click(hedge.hedging));
        // Clicking before any contracts are chosen must give the check-parameters warning.
        assertEquals(text("PleaseCheckParam"), answer(true));

        fx(() -> {
            hedge.buyExchangeCB.getSelectionModel().select("XDCE");
            hedge.buyUnderlyingCB.getSelectionModel().select(hedge.buyUnderlyingCB.getItems().stream()
                    .filter(u -> u.getProductId().equals("m")).findFirst().get());
            hedge.buyContractCB.getSelectionModel().select("m2709");
            hedge.sellExchangeCB.getSelectionModel().select("XDCE");
            hedge.sellUnderlyingCB.getSelectionModel().select(hedge.sellUnderlyingCB.getItems().stream()
                    .filter(u -> u.getProductId().equals("m")).findFirst().get());
            hedge.sellContractCB.getSelectionModel().select("m2801");
            hedge.hedgeTarget.getSelectionModel().select(HedgeTarget.CLOSE_TO_ZERO);
        });
        // Choosing the fields saves the strategy without a separate save step; the wait ends once
        // the target appears in its params.
        waitUntil("the saved hedge", () -> hedgeStrategy().getParamStr().contains("CLOSE_TO_ZERO"), 30);
        assertTrue(hedgeStrategy().getParamStr().contains("\"sellHedgeContract\":\"m2801\""));

        later(() -> click(hedge.hedging));
        // Hedging is detected by the contract and cover ratio inputs becoming disabled.
        waitUntil("hedging", () -> fx(() -> hedge.buyContractCB.isDisable() && hedge.hedgeCoverRatio.isDisable()), 30);
        assertTrue(fx(() -> hedge.hedging.getStyle()).contains("green"));
        later(() -> click(hedge.hedging));
        // A second click stops hedging, which enables the contract box again.
        waitUntil("stopped", () -> fx(() -> !hedge.buyContractCB.isDisable()), 30);
    }

    @Test
    @org.junit.jupiter.api.Order(4)
    void untickedBaseContractLeavesTheHedgePositionTree() {
        Window manager = await("HedgeManagerController");
        HedgeController hedge = firstTab(manager);
        // The tree is found by its style class in the window's scene.
        TreeTableView<PositionProperty> tree = fx(() -> (TreeTableView<PositionProperty>) manager.getScene().getRoot().lookup(".tree-table-view"));
        waitUntil("the hedge positions", () -> leaf(tree, "m2801-C-3100") != null, 30);
        fx(() -> hedge.contractSettings.fire());
        HedgeContractSettingController settings = (HedgeContractSettingController) await("HedgeContractSettingController").getController();
        fx(() -> {
            ContractSettingProperty m2801Options = settings.tableTV.getItems().stream()
                    .filter(row -> row.getContract().equals("m2801") && row.getContractType().equals("OPT")).findFirst().get();
            // Only the m2801 options row is unticked; any other m2801 row is left ticked.
            m2801Options.setSelected(false);
        });
        // Queued rather than run through fx, since apply shows a prompt that is answered on the
        // next line.
        Platform.runLater(settings::apply);
        assertEquals(text("success"), answer(true));

        waitUntil("the tree without m2801 options", () -> leaf(tree, "m2801-C-3100") == null, 30);
        assertNotNull(leaf(tree, "m2709-C-3000"));
        // The saved params must still hold an entry keyed by m2801.
        assertTrue(hedgeStrategy().getParamStr().contains("m2801-20271208"));
    }

    private static StrategyDto hedgeStrategy() {
        // The portfolio hedge strategy of portfolio 1; the waits above treat null as not yet
        // saved.
        return bean(StrategyManager.class).queryStrategy(StrategyType.PORTFOLIO_HEDGE, PORTFOLIO);
    }


    /**
     * Buys to open through the order manager's send path, using the first order type listed for
     * the product's exchange; a null result from the send is taken as acceptance.
     */
    private static void buy(String productId, int quantity) {
        Order order = new Order();
        order.setProductId(productId);
        order.setSide(Side.BUY);
        order.setPrice(99999);
        order.setOrderQty(quantity);
        order.setPortfolioId(PORTFOLIO);
        order.setPositionEffect(PositionEffect.OPEN);
        OrderManager orders = bean(OrderManager.class);
        String mic = InstrumentManager.getInstrument(productId).getMicCode().name();
        order.setChineseOrdType(ChineseOrdType.get(orders.getOrderType(mic, null).get(0).getId()));
        assertNull(orders.onNewOrderSingleSend(order));
    }

    private static void selectPortfolio(ComboBox<PortfolioProperty> portfolio) {
        // get() throws if the combo box has no portfolio with id 1.
        fx(() -> portfolio.getSelectionModel().select(portfolio.getItems().stream().filter(p -> p.getId() == PORTFOLIO).findFirst().get()));
    }






    /**
     * Clicks the export button, then Save in the native file dialog, which opens at the screen's
     * top left (no window manager) in the folder user.home names, with the proposed file name.
     */
    private static List<String> export(Node exportButton, String fileName) throws Exception {
        // The file is expected in EXPORT under the name the dialog proposes.
        File file = new File(EXPORT, fileName);
        later(() -> click(exportButton));
        // AWT headless mode is switched off before the Robot is created, because Robot cannot be
        // built in headless mode.
        System.setProperty("java.awt.headless", "false");
        Robot robot = new Robot();
        // Each round clicks once at a fixed screen spot and then waits a second, so the click is
        // retried while the dialog is still opening. The loop ends when the file has content.
        waitUntil(fileName, () -> {
            robot.mouseMove(1046, 798);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            robot.delay(1000);
            return file.length() > 0;
        }, 30);
        // Read as GBK, the charset the exported file is expected to use.
        return Files.readAllLines(file.toPath(), Charset.forName("GBK"));
    }

    /**
     * First leaf row in the tree whose product id matches, or null if there is none.
     */
    private static PositionProperty leaf(TreeTableView<PositionProperty> tree, String productId) {
        return fx(() -> find(tree.getRoot(), productId, true));
    }

    /**
     * First row whose symbol matches, which is how the underlying's parent row is found.
     */
    private static PositionProperty parent(TreeTableView<PositionProperty> tree, String underlying2) {
        return fx(() -> find(tree.getRoot(), underlying2, false));
    }

    /**
     * Depth-first search returning the first match. In leaf mode it compares leaf product ids,
     * otherwise symbols at any level. A null item gives null.
     */
    private static PositionProperty find(TreeItem<PositionProperty> item, String id, boolean leaf) {
        if (item == null) {
            return null;
        }
        PositionProperty value = item.getValue();
        if (leaf ? item.isLeaf() && id.equals(value.getProductId()) : id.equals(value.getSymbol())) {
            return value;
        }
        for (TreeItem<PositionProperty> child : item.getChildren()) {
            PositionProperty found = find(child, id, leaf);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The value of the bar of this series and category in the chart the tab holds. */
    private static double bar(Parent tab, String series, String category) {
        // Uses the tab's first child as the chart; get() throws if the series or category is
        // missing, instead of returning a default.
        return fx(() -> ((XYChart<?, ?>) tab.getChildrenUnmodifiable().get(0)).getData().stream()
                .filter(s -> s.getName().equals(series)).flatMap(s -> s.getData().stream())
                .filter(d -> d.getXValue().equals(category)).map(d -> ((Number) d.getYValue()).doubleValue()).findFirst().get());
    }

    private static String cell(ScenarioAnalysisController scenario, int column, int row) {
        return fx(() -> {
            GridPane grid = (GridPane) scenario.riskMatrixTab.getChildren().get(0);
            // A node with no grid index gives null, so the comparison goes through
            // Integer.valueOf(...).equals to avoid unboxing null. A missing cell yields the empty
            // string, which lets the P&L wait keep polling.
            return grid.getChildren().stream().filter(n -> Integer.valueOf(column).equals(GridPane.getColumnIndex(n))
                    && Integer.valueOf(row).equals(GridPane.getRowIndex(n))).map(n -> String.valueOf(((Label) n.lookup(".label")).getText()))
                    .findFirst().orElse("");
        });
    }

    private static double pnl(ScenarioAnalysisController scenario, int column, int row) {
        String text = cell(scenario, column, row);
        // Takes the text after "P&L: " and drops thousand separators: "P&L: 1,234.5\n" gives
        // 1234.5.
        String value = text.substring(text.indexOf("P&L: ") + 5).trim().replace(",", "");
        return Double.parseDouble(value);
    }
}
