package com.dalvadex.client.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dalvadex.client.controls.LineChartWithMarkers;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.engine.ProcessEngine;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.manager.RestManagement;
import com.dalvadex.client.model.enums.VolatilityCurve;
import com.dalvadex.client.model.enums.VolatilityCurveXAxis;
import com.dalvadex.client.model.window.VolatilityWindowParam;
import com.dalvadex.client.model.window.WindowParam;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.messages.VolatilityType;
import com.dalvadex.common.model.constant.PricingPriceType;
import com.dalvadex.common.model.constant.PricingType;
import com.dalvadex.common.model.dto.PricingDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.VolSettingAndOffset;
import com.dalvadex.common.model.rest.RestResponse;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;

public class VolatilityController extends BaseDialogController {

    @FXML
    public StackPane curve1;

    @FXML
    public ComboBox<String> exchangeCB;

    @FXML
    public ComboBox<ProductDataDto> underlyingCB;

    @FXML
    public ComboBox<String> contractCB;

    @FXML
    public ComboBox<Integer> expirationCB;


    public AnchorPane volatilityCurvePane;


    private LineChartWithMarkers<Number, Number> lineChart1;
    private LineChartWithMarkers<Number, Number> greeksChart;

    public CheckBox showGreeksCurve;
    private FXMLDialog marketDataTVDialog;

    private ObjectMapper mapper = new ObjectMapper();

    @Resource
    private RestManagement restManagement;

    @Resource
    private ProcessEngine processEngine;

    @Resource
    private PricingManager pricingManager;

    private VolSettingAndOffset volSettingAndOffset;

    private VolatilityWindowParam param;

    private double wingLine1;//lft

    private double wingLine2;//leftCoord

    private double wingLine3;//rightCoord

    private double wingLine4;//rht

    /**
     * One static single-thread scheduler is shared by every instance of this controller, so
     * delayed redraws run one after another.
     */
    private static ScheduledExecutorService scheduledExecutorService = Executors
            .newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("refresh Curve").build());

    /***
     * fit Save
     */
    @FXML
    public void fittingSave(boolean... silent) {
        // A true first argument skips the confirmation and every alert, so the save can run
        // without any dialog.
        boolean slience = silent.length > 0 && silent[0];
        if (!slience && !confirmDialog(resourceBundle.getString("Set"),
                resourceBundle.getString("SaveReference"))) {
            return;
        }

        //b.refresh innerMap
        ProductDataDto underlyingPd = underlyingCB.getSelectionModel().getSelectedItem();
        String underlying = contractCB.getSelectionModel().getSelectedItem();
        Integer expiration = expirationCB.getSelectionModel().getSelectedItem();

        // An expiration of zero is accepted; only null or negative values are rejected.
        if (underlyingPd == null || StringUtils.isEmpty(underlying) || expiration == null || expiration < 0) {
            if (!slience) {
                alert(resourceBundle.getString("illegalParam"));
            }
            return;
        }
        Map<Double, Double> tA = pricingManager.getVols(underlying, expiration, VolatilityCurve.TEMP_T_A);//temp a
        Map<Double, Double> tB = pricingManager.getVols(underlying, expiration, VolatilityCurve.TEMP_T_B);//temp b
        Map<Double, Double> tM = pricingManager.getVols(underlying, expiration, VolatilityCurve.TEMP_T_M);//temp m
        Map<Double, Double> hM = pricingManager.getVols(underlying, expiration, VolatilityCurve.TEMP_H_M);//temp hm
        // The committed curves are touched only when at least one of the temporary ask, bid or mid
        // maps holds points; with all three empty the saved curves stay as they are.
        if (tA != null && !tA.isEmpty() || tB != null && !tB.isEmpty() || tM != null && !tM.isEmpty()) {//tempt的vol有数据时
            //a: pricingManager.discardVol
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.T_A);
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.T_B);
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.T_M);

            //b#1: update
            for (Map.Entry<Double, Double> obj : tM.entrySet()) {
                pricingManager
                        .updateCurveVol(underlyingPd.getProductId(), underlying, expiration, VolatilityCurve.T_M,
                                obj.getKey(), obj.getValue());
            }
            for (Map.Entry<Double, Double> obj : tA.entrySet()) {
                pricingManager
                        .updateCurveVol(underlyingPd.getProductId(), underlying, expiration, VolatilityCurve.T_A,
                                obj.getKey(), obj.getValue());
            }
            for (Map.Entry<Double, Double> obj : tB.entrySet()) {
                pricingManager
                        .updateCurveVol(underlyingPd.getProductId(), underlying, expiration, VolatilityCurve.T_B,
                                obj.getKey(), obj.getValue());
            }
            //b#2: unShowCurve
            this.unShowCurve(VolatilityCurve.TEMP_T_M.getValue());
            this.unShowCurve(VolatilityCurve.TEMP_T_A.getValue());
            this.unShowCurve(VolatilityCurve.TEMP_T_B.getValue());

            //b#3: remove
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.TEMP_T_A);//temp a
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.TEMP_T_B);//temp b
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.TEMP_T_M);//temp m
        }

        if (hM != null && !hM.isEmpty()) {//temphm的vol有数据时
            // The H_M curve follows the same discard, copy, hide, remove order, independently of
            // the ask, bid and mid curves.
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.H_M);
            for (Map.Entry<Double, Double> obj : hM.entrySet()) {
                pricingManager
                        .updateCurveVol(underlyingPd.getProductId(), underlying, expiration, VolatilityCurve.H_M,
                                obj.getKey(), obj.getValue());
            }
            this.unShowCurve(VolatilityCurve.TEMP_H_M.getValue());
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.TEMP_H_M);

        }
        //2.send it to server
        Map<PricingPriceType, Map<Double, Double>> monthVolMap = new HashMap<>();

        String exchange = exchangeCB.getSelectionModel().getSelectedItem();
        String underlyingId = underlyingPd.getProductId();
        PricingDto pd = getVm();//select vm
        VolSettingAndOffset vso;
        try {
            vso = getVolSettingAndOffset();
            pd.setVolSettingAndOffset(mapper.writeValueAsString(vso));

        } catch (JsonProcessingException e) {
            e.printStackTrace();
            if (!slience) {
                alert(resourceBundle.getString("fail"));
            }
            return;
        }
        RestResponse result = pricingManager.savePricing(pd, PricingType.VM, false);
        // The server update runs only when the pricing save reports success and its result text
        // parses as true; Boolean.valueOf gives false for null or any text other than "true" in
        // any case.
        if (result != null && result.isSuccess() && Boolean.valueOf(result.getResult())) {

            //save m,a,b,
            monthVolMap.put(PricingPriceType.ASK, pricingManager.getVols(underlying, expiration, VolatilityCurve.T_A));
            monthVolMap.put(PricingPriceType.BID, pricingManager.getVols(underlying, expiration, VolatilityCurve.T_B));
            monthVolMap.put(PricingPriceType.MID, pricingManager.getVols(underlying, expiration, VolatilityCurve.T_M));

            //通知server变更模型vol
            String volStr;
            try {
                volStr = mapper.writeValueAsString(monthVolMap);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                if (!slience) {
                    alert(resourceBundle.getString("fail"));
                }
                return;
            }

            // update server
            restManagement.getVolatilityRestClient()
                    .volUpdate(VolatilityType.QUOTE, processEngine.getUserId(), underlyingId,
                            String.valueOf(expiration),
                            PutOrCall.PUT, volStr);
            // The same ask, bid and mid map is sent for both PUT and CALL.
            restManagement.getVolatilityRestClient()
                    .volUpdate(VolatilityType.QUOTE, processEngine.getUserId(), underlyingId,
                            String.valueOf(expiration),
                            PutOrCall.CALL, volStr);

            //save h_m
            monthVolMap = new HashMap<>();
            Map<Double, Double> hmVols = pricingManager.getVols(underlying, expiration, VolatilityCurve.H_M);
            // H_M is a single curve, so the one map stands in for ask, bid and mid in the position
            // update.
            monthVolMap.put(PricingPriceType.ASK, hmVols);
            monthVolMap.put(PricingPriceType.BID, hmVols);
            monthVolMap.put(PricingPriceType.MID, hmVols);
            try {
                volStr = mapper.writeValueAsString(monthVolMap);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                if (!slience) {
                    alert(resourceBundle.getString("fail"));
                }
                return;
            }
            // update server
            restManagement.getVolatilityRestClient()
                    .volUpdate(VolatilityType.POSITION, processEngine.getUserId(), underlyingId,
                            String.valueOf(expiration),
                            PutOrCall.PUT, volStr);
            restManagement.getVolatilityRestClient()
                    .volUpdate(VolatilityType.POSITION, processEngine.getUserId(), underlyingId,
                            String.valueOf(expiration),
                            PutOrCall.CALL, volStr);

            // The settings are kept only after a successful save, so a discard later restores the
            // last saved wing.
            this.volSettingAndOffset = vso;
            double fwdPx = volSettingAndOffset.getSyntheticFwdPrice();
            // With a forward price of zero or less, the four wing lines keep their previous
            // values.
            if (fwdPx > 0.0) {
                // For example, forward 100, down cutoff -0.1 and down range 0.5 give 100·e^(-0.15)
                // ≈ 86.07 here and 100·e^(-0.1) ≈ 90.48 next; up cutoff 0.1 and up range 0.5 give
                // ≈ 110.52 and ≈ 116.18.
                wingLine1 = fwdPx * Math
                        .exp(volSettingAndOffset.getDownCutoff() * (1 + volSettingAndOffset.getDownSmRange()));
                wingLine2 = fwdPx * Math.exp(volSettingAndOffset.getDownCutoff());
                wingLine3 = fwdPx * Math.exp(volSettingAndOffset.getUpCutoff());
                wingLine4 = fwdPx * Math.exp(volSettingAndOffset.getUpCutoff() * (1 + volSettingAndOffset.getUpSmRange()));
            }
            savePm(true);
        }
        // interest rate
        this.savePMAndCompareIR();

        // calculate the modelData for wingModel and snapshot
        pricingManager.wingModelSnapshot(exchange, underlyingId, underlying, expiration);

        drawCurves(2000);
    }


    /***
     * fit Discard
     */
    @FXML
    public void fittingDiscard() {
        if (!confirmDialog(resourceBundle.getString("Revert2"),
                resourceBundle.getString("RevertReference"))) {
            return;
        }
        String underlying = contractCB.getSelectionModel().getSelectedItem();
        Integer expiration = expirationCB.getSelectionModel().getSelectedItem();
        if (StringUtils.isEmpty(underlying) || expiration == null) {
            alert(resourceBundle.getString("fail"));
        } else {
            //remove temp
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.TEMP_T_A);//remove temp a
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.TEMP_T_B);//remove temp b
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.TEMP_T_M);//remove temp m
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.TEMP_H_M);//remove temp hm
            // Without saved settings the wing is not redrawn and the temporary curves stay on the
            // chart, although their data has been discarded.
            if (volSettingAndOffset != null) {
                //Revert the wing curve
                this.showVolSettingAndOffset(volSettingAndOffset);

                // Hide the curve
                this.unShowCurve(VolatilityCurve.TEMP_T_M.getValue());
                this.unShowCurve(VolatilityCurve.TEMP_T_A.getValue());
                this.unShowCurve(VolatilityCurve.TEMP_T_B.getValue());
                this.unShowCurve(VolatilityCurve.TEMP_H_M.getValue());
            }
            this.revertInterestRate();

            // The delay runs on the shared scheduler thread, and runLater moves the redraw back
            // onto the JavaFX application thread.
            scheduledExecutorService
                    .schedule(() -> Platform.runLater(() -> drawCurves(200)), 200, TimeUnit.MILLISECONDS);
        }
    }

    /***
     * 初始化两层曲线图表
     */
    private void initCurve() {
        curve1.prefWidthProperty().bind(volatilityCurvePane.widthProperty().subtract(50.0));
        curve1.maxWidthProperty().bind(volatilityCurvePane.widthProperty().subtract(50.0));

        final NumberAxis xAxis = new NumberAxis();
        final NumberAxis yAxis = new NumberAxis();
        xAxis.setLabel(resourceBundle.getString(VolatilityCurveXAxis.STRIKE_PRICE.getValue()));
        xAxis.setForceZeroInRange(false);
        // DecimalFormat keeps the sign on values that round to zero, so -0.0002 prints as "-0";
        // that label is replaced with "0".
        xAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(xAxis) {
            DecimalFormat sf = new DecimalFormat("0.###");

            @Override
            public String toString(Number object) {
                String strObj = sf.format(object);
                if (strObj.equals("-0")) {
                    strObj = "0";
                }
                return strObj;
            }
        });
        yAxis.setLabel(resourceBundle.getString("Volatility"));
        yAxis.setForceZeroInRange(false);
        yAxis.setTickLabelFormatter(
                new NumberAxis.DefaultFormatter(yAxis) {
                    DecimalFormat sf = new DecimalFormat("0.####");

                    @Override
                    public String toString(Number object) {
                        String strObj = sf.format(object);
                        if (strObj.equals("-0")) {
                            strObj = "0";
                        }
                        return strObj;
                    }
                });

        lineChart1 = new LineChartWithMarkers<>(xAxis, yAxis);
        lineChart1.setAnimated(false);
        lineChart1.setLegendVisible(false);

        // 第二层greeks曲线图表
        final NumberAxis xAxis2 = new NumberAxis();
        xAxis2.setLabel(resourceBundle.getString(VolatilityCurveXAxis.STRIKE_PRICE.getValue()));
        // The greeks x-axis takes its bounds and tick unit from the base chart's x-axis, so
        // auto-ranging is off and the two plots share the same strike scale.
        xAxis2.setAutoRanging(false);
        xAxis2.setVisible(false);
        xAxis2.setOpacity(0);
        xAxis2.lowerBoundProperty()
                .bind(((NumberAxis) lineChart1.getXAxis()).lowerBoundProperty());
        xAxis2.upperBoundProperty()
                .bind(((NumberAxis) lineChart1.getXAxis()).upperBoundProperty());
        xAxis2.tickUnitProperty()
                .bind(((NumberAxis) lineChart1.getXAxis()).tickUnitProperty());
        xAxis2.setForceZeroInRange(false);
        xAxis2.setTickLabelFormatter(new NumberAxis.DefaultFormatter(xAxis2) {
            DecimalFormat sf = new DecimalFormat("0.###");

            @Override
            public String toString(Number object) {
                String strObj = sf.format(object);
                if (strObj.equals("-0")) {
                    strObj = "0";
                }
                return strObj;
            }
        });

        final NumberAxis yAxis2 = new NumberAxis();
        yAxis2.setLabel(resourceBundle.getString("Greeks"));
        yAxis2.setSide(Side.RIGHT);
        // The greeks y-axis has a fixed range of -100 to 100 in steps of 10, whatever the data
        // holds.
        yAxis2.setAutoRanging(false);

        yAxis2.setForceZeroInRange(true);
        yAxis2.setLowerBound(-100);
        yAxis2.setUpperBound(100);
        yAxis2.setTickUnit(10);

        greeksChart = new LineChartWithMarkers<>(xAxis2, yAxis2);
        greeksChart.setAnimated(false);
        greeksChart.setLegendVisible(false);
        // The greeks layer starts hidden unless the checkbox is already selected.
        if (!(showGreeksCurve.selectedProperty().get())) {
            greeksChart.setVisible(false);
        }

        // The greeks plot background is made transparent so the base chart underneath shows
        // through.
        styleBackgroundChart(greeksChart);

        // 添加二层曲线图到curve1
        curve1.getChildren().add(resizeBaseChart());
        curve1.getChildren().add(resizeBackgroundChart());


        // 鼠标标志点
        final XYChart.Data<Number, Number> mouseVerticalMarker = new XYChart.Data<>(0, 0);
        lineChart1.setVerticalMouseMarker(mouseVerticalMarker);
        final XYChart.Data<Number, Number> mouseHorizontalMarker = new XYChart.Data<>(0, 0);
        lineChart1.setHorizontalMouseMarker(mouseHorizontalMarker);

        final XYChart.Data<Number, Number> mouseHorizontalMarker2 = new XYChart.Data<>(0, 0);
        greeksChart
                .setHorizontalMouseMarker(mouseHorizontalMarker2, false, Pos.BOTTOM_RIGHT);

        // 添加鼠标事件
        lineChart1.addEventFilter(MouseEvent.ANY,
                event -> plotMouseMarkers(xAxis, yAxis, mouseVerticalMarker, mouseHorizontalMarker,
                        yAxis2, mouseHorizontalMarker2, event));

        //show hint
        try {
            // The hint overlay goes on top of both charts; if it fails to load, the error is only
            // printed and the charts still work.
            StackPane p = FXMLLoader
                    .load(FxmlBeanConfiguration.class.getResource("volatilityCurveHint.fxml"));
            curve1.getChildren().add(p);
            p.setOpacity(0.6);
            StackPane.setAlignment(p, Pos.TOP_RIGHT);
            StackPane.setMargin(p, new Insets(0, 40, 0, 0));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void styleBackgroundChart(LineChart xyLineChart) {
        final Node contentBackground = xyLineChart.lookup(".chart-content")
                .lookup(".chart-plot-background");
        contentBackground.setStyle("-fx-background-color: transparent;");
        xyLineChart.setVerticalZeroLineVisible(false);
        xyLineChart.setHorizontalZeroLineVisible(true);
        xyLineChart.setVerticalGridLinesVisible(false);
        xyLineChart.setHorizontalGridLinesVisible(false);
        xyLineChart.setCreateSymbols(false);
    }

    // 第一层图表的样式大小效果
    private Node resizeBaseChart() {
        final HBox hBox = new HBox(lineChart1);
        hBox.setAlignment(Pos.CENTER);
        hBox.prefHeightProperty().bind(curve1.heightProperty());
        hBox.prefWidthProperty().bind(curve1.widthProperty());

        lineChart1.getXAxis().setAnimated(false);
        lineChart1.getYAxis().setAnimated(false);
        // The y-axis is fixed at 50 pixels and the chart's width is its container's width minus
        // 50, so both layers keep the same plot width.
        lineChart1.getYAxis().setPrefWidth(50.0);
        lineChart1.getYAxis().setMaxWidth(50.0);

        lineChart1.prefWidthProperty().bind(hBox.widthProperty().subtract(50.0));

        return hBox;
    }

    // 第二层图表的样式大小效果
    private Node resizeBackgroundChart() {
        final HBox hBox = new HBox(greeksChart);
        hBox.setAlignment(Pos.CENTER);
        hBox.prefHeightProperty().bind(curve1.heightProperty());
        hBox.prefWidthProperty().bind(curve1.widthProperty());
        hBox.setMouseTransparent(true);

        greeksChart.prefWidthProperty().bind(hBox.widthProperty().subtract(50.0));

        greeksChart.getXAxis().setAnimated(false);
        greeksChart.getYAxis().setAnimated(false);
        greeksChart.getYAxis().setPrefWidth(50.0);
        greeksChart.getYAxis().setMaxWidth(50.0);

        // The greeks chart is shifted right by the base chart's y-axis width so its plot area
        // lines up with the base plot; its own y-axis sits on the right.
        greeksChart.translateXProperty().bind(lineChart1.getYAxis().widthProperty());

        return hBox;
    }


    private boolean confirmDialog(String title, String context) {
        return showAlert(title, context, parentDialog);
    }

    @Override
    public WindowParam getParamEntity() {
        // The child market data dialog's column sort is stored in the window parameters under that
        // dialog's name, so this requires marketDataTVDialog to be set.
        WindowParam windowParam2 = marketDataTVDialog.getController().getParamEntity();
        if (windowParam2 != null) {
            param.getChildrenColumnSort()
                    .put(this.marketDataTVDialog.getController().name(), windowParam2.getColumnSortList());
        }
        return param;
    }
}
