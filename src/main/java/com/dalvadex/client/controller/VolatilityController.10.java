package com.dalvadex.client.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.engine.view.MarketDataHelper;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.manager.WarnMessageManager;
import com.dalvadex.client.model.AutoFitting;
import com.dalvadex.client.model.enums.VolatilityCurve;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.TopOfBookProperty;
import com.dalvadex.client.model.window.VolatilityWindowParam;
import com.dalvadex.common.model.dto.MarkDto;
import com.dalvadex.common.model.dto.MarkParam;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.UserDto;
import com.dalvadex.common.model.dto.VolSettingAndOffset;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.DateUtil;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.input.MouseEvent;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog controller for volatility curves: marks, auto fitting, and the market data shown for the
 * implied-volatility and volatility-model contracts.
 */
public class VolatilityController extends BaseDialogController {

	private static final Logger LOGGER = LoggerFactory.getLogger(VolatilityController.class);

	@FXML
	public ComboBox<String> exchangeCB;
	@FXML
	public ComboBox<ProductDataDto> underlyingCB;
	@FXML
	public ComboBox<String> contractCB;
	@FXML
	public ComboBox<Integer> expirationCB;

	// 隐波模型
	@FXML
	public ComboBox<ProductDataDto> ivmPCUnderlyingCB;
	@FXML
	public ComboBox<String> ivmPCContractCB;

	// 波动率模型
	@FXML
	public ComboBox<ProductDataDto> vmPCUnderlyingCB;
	@FXML
	public ComboBox<String> vmPCContractCB;

	@FXML
	public Spinner<Double> referencePriceTF;

	public Label labelMark1;
	public Label labelMark2;
	public Label labelMark3;

	@FXML
	public ComboBox<UserDto> user;
	@FXML
	public ComboBox<PortfolioProperty> portfolio;

	private ObjectMapper mapper = new ObjectMapper();

	@Resource
	private MarketDataHelper marketDataHelper;

	@Resource
	private PricingManager pricingManager;

	@Resource
	private WarnMessageManager warnMessageManager;

	private VolSettingAndOffset volSettingAndOffset;
	private VolatilityWindowParam param;

	private String[] pcSet;

	/**
	 * Static, so all instances share one scheduler thread. Delayed redraws are handed back to the
	 * FX thread through Platform.runLater.
	 */
	private static ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
			new ThreadFactoryBuilder().setNameFormat("refresh Curve").build());

	private MarketDataTVController marketDataTVController;


	/**
	 * Saves the current fit parameters and T_M vols under mark slot seq, then copies those vols
	 * into the matching client-side MK curve.
	 */
	public void mark(int seq) {
		if (confirmDialog(resourceBundle.getString("mark"), MessageFormat.format(resourceBundle.getString("isMark"), seq))) {
			// 输入校验
			ProductDataDto underlying = underlyingCB.getSelectionModel().getSelectedItem();
			String underlying2 = contractCB.getSelectionModel().getSelectedItem();
			Integer expiration = expirationCB.getSelectionModel().getSelectedItem();
			// Expiration must be zero or more, and volSettingAndOffset must be loaded, before
			// anything is sent.
			if (null == underlying || StringUtils.isEmpty(underlying2) || null == expiration || expiration < 0
					|| null == volSettingAndOffset) {
				alert(resourceBundle.getString("illegalParam"));
				return;
			}

			// 参数填充
			MarkDto mark = new MarkDto();
			mark.setUserId(userDataManager.getUserId());
			mark.setExchange(exchangeCB.getSelectionModel().getSelectedItem());
			mark.setUnderlying(underlyingCB.getSelectionModel().getSelectedItem().getProductId());
			mark.setContract(contractCB.getSelectionModel().getSelectedItem());
			mark.setExpiration(expirationCB.getSelectionModel().getSelectedItem());
			mark.setSeq(seq);

			MarkParam param = new MarkParam();
			param.setAtm(volSettingAndOffset.getAtm());
			param.setAlpha(volSettingAndOffset.getAlpha());
			param.setReferencePrice(volSettingAndOffset.getReferencePrice());
			param.setSSR(volSettingAndOffset.getSSR());

			param.setVolatilityReference(volSettingAndOffset.getVolatilityReference());
			param.setVolatilityChangeRate(volSettingAndOffset.getVolatilityChangeRate());
			param.setSlopeReference(volSettingAndOffset.getSlopeReference());
			param.setSlopeChangeRate(volSettingAndOffset.getSlopeChangeRate());
			param.setPutCurvature(volSettingAndOffset.getPutCurvature());
			param.setCallCurvature(volSettingAndOffset.getCallCurvature());

			param.setDownCutoff(volSettingAndOffset.getDownCutoff());
			param.setUpCutoff(volSettingAndOffset.getUpCutoff());
			param.setDownSmRange(volSettingAndOffset.getDownSmRange());
			param.setUpSmRange(volSettingAndOffset.getUpSmRange());
			param.setDownSlope(volSettingAndOffset.getDownSlope());
			param.setUpSlope(volSettingAndOffset.getUpSlope());
			try {
				mark.setParam(mapper.writeValueAsString(param));
			} catch (JsonProcessingException e) {
				e.printStackTrace();
				return;
			}

			// 把当前T_M的波动率保存到后台
			Map<Double, Double> tm = pricingManager.getVols(underlying2, expiration, VolatilityCurve.T_M);
			String volStr;
			try {
				volStr = mapper.writeValueAsString(tm);
			} catch (JsonProcessingException e) {
				e.printStackTrace();
				return;
			}
			mark.setVolatility(volStr);

			// 保存
			String updateTime = pricingManager.saveMark(mark);
			// An empty update time means the save did not succeed, so the client curves and mark
			// labels stay as they were.
			if (StringUtils.isEmpty(updateTime)) {
				return;
			}
			mark.setUpdateTime(DateUtil.getFormatedDate(updateTime, "yyyy-MM-dd HH:mm:ss"));

			// 保存到client;
			VolatilityCurve volatilityCurve = null;
			// Seq 1, 2 and 3 select MK_1, MK_2 and MK_3 and the label that shows that slot's
			// update time.
			switch (mark.getSeq()) {
			case 1:
				volatilityCurve = VolatilityCurve.MK_1;
				labelMark1.setText(updateTime);
				break;
			case 2:
				volatilityCurve = VolatilityCurve.MK_2;
				labelMark2.setText(updateTime);
				break;
			case 3:
				volatilityCurve = VolatilityCurve.MK_3;
				labelMark3.setText(updateTime);
				break;
			}

			// Clear the mark curve first so points from an earlier mark at other x values do not
			// remain next to the new ones.
			pricingManager.discardVol(underlying2, expiration, volatilityCurve);
			for (Map.Entry<Double, Double> entry : tm.entrySet()) {
				double x = entry.getKey();
				double y = entry.getValue();
				pricingManager.updateCurveVol(underlying.getProductId(), underlying2, expiration,
						volatilityCurve, x, y);
			}
			// The redraw runs 200 ms later on the FX thread, after the curve updates above.
			scheduledExecutorService.schedule(() -> {
				Platform.runLater(() -> {
					drawCurves(200);
				});
			}, 200, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * fitting is true while a volatility-model fit waits for implied-vol data to be published.
	 * lastFittingVmTime is when that wait began, or 0 when nothing waits.
	 */
	private boolean fitting;
	private int FITTING_MAX_TIME;
	private long lastFittingVmTime;

	/**
	 * Runs the configured auto fitting steps for the selected contract. It returns early if any of
	 * the four selections is empty or the manager reports no fitting is due.
	 */
	public void onAutoFitting(boolean timeCheck) {
		if (exchangeCB.getSelectionModel().getSelectedIndex() < 0
				|| underlyingCB.getSelectionModel().getSelectedIndex() < 0
				|| contractCB.getSelectionModel().getSelectedIndex() < 0
				|| expirationCB.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}
		if (!pricingManager.isAutoFitting(exchangeCB.getSelectionModel().getSelectedItem(),
				underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
				contractCB.getSelectionModel().getSelectedItem(), timeCheck)) {
			return;
		}
		AutoFitting autoFitting = pricingManager.getAutoFitting();
		if (autoFitting == null) {
			return;
		}
		if (fitting) {
			// A waiting volatility-model fit blocks new runs until FITTING_MAX_TIME seconds pass.
			// After that the user is alarmed and the run starts over.
			if (autoFitting.isVolatilityModel()) {
				// 已开启 autoFitting 且存在 autoFitting vm模型，并且长时间没有响应。提示用户
				if (System.currentTimeMillis() - lastFittingVmTime > FITTING_MAX_TIME * 1000) {
					String vmContract = vmPCContractCB.getSelectionModel().getSelectedItem();
					Platform.runLater(
							() -> warnMessageManager
									.onAlarm(resourceBundle.getString("AutoFitting") + " " + vmContract + " "
											+ resourceBundle.getString("VolatilityModel") + " "
											+ resourceBundle.getString("TimeOut") + " " + FITTING_MAX_TIME + "("
											+ resourceBundle.getString("Seconds") + ")", true));

				} else {
					return;
				}
			} else {
				return;
			}
		}

		// Drop any waiting state so this run starts clean.
		fitting = false;
		lastFittingVmTime = 0;

		LOGGER.info("volatility start autoFitting with interestRate:{},volatilityModel:{}",
				autoFitting.isInterestRate(), autoFitting.isVolatilityModel());

		if (autoFitting.isSetRefToLast()) {
			// set ref to last
			String vmContract = vmPCContractCB.getSelectionModel().getSelectedItem();

			if (vmContract != null) {
				TopOfBookProperty topOfBookProperty = marketDataHelper.getTopOfBook(vmContract);
				if (topOfBookProperty != null) {
					double lastPx = topOfBookProperty.getLastPx();
					// NaN, Double.MAX_VALUE and non-positive last prices are not used as a
					// reference price.
					if (!Double.isNaN(lastPx) && lastPx != Double.MAX_VALUE && lastPx > 0) {
						resetSpinnerValue(referencePriceTF, lastPx);
					} else {
						Platform.runLater(
								() -> warnMessageManager
										.onAlarm(resourceBundle.getString("AutoFitting") + " " + vmContract + " "
												+ resourceBundle.getString("setRefToLast") + " "
												+ resourceBundle.getString("msg.save.fail"), true));
					}

					// Vols are recomputed and redrawn even when the last price was rejected.
					tempVolAll();
					scheduledExecutorService.schedule(() -> {
						Platform.runLater(() -> {
							drawCurves(200);
						});
					}, 200, TimeUnit.MILLISECONDS);
				}
			}
		}

		AtomicBoolean waitUpdataIv = new AtomicBoolean();

		if (autoFitting.isInterestRate() || autoFitting.isVolatilityModel()) {
			// When true, the volatility-model fit and the save are left to
			// notifyIvmDataPublishSuccess.
			boolean saveSync = false;
			if (autoFitting.isInterestRate()) {
				boolean result = fittingInterest(true, true, waitUpdataIv);
				if (!result) {
					return;
				}
			}

			if (autoFitting.isVolatilityModel()) {
				if (autoFitting.isInterestRate() && waitUpdataIv.get()) {
					// 如果勾选了自动拟合，并且隐波计算修改了Vm的数据，需要等待隐波数据完全下发完毕再执行vm拟合
					fitting = true;
					saveSync = true;
					lastFittingVmTime = System.currentTimeMillis();
				} else {
					boolean result = fitting(true, true);
					if (!result) {
						return;
					}
				}
			}
			// Save here only when every requested step finished in this call.
			if (!saveSync) {
				fittingSave(true);
			}
		}
	}

	/**
	 * Called once implied-vol data has been published. It does the redraw requested by an
	 * implied-vol contract change, then runs any waiting volatility-model fit and save.
	 */
	public void notifyIvmDataPublishSuccess() {
		if (waitIvmDataDrawCurves) {
			try {
				drawCurves(200);
			} catch (Exception e) {
				LOGGER.error("drawCurves", e);
			} finally {
				waitIvmDataDrawCurves = false;
			}
		}
		// A time of 0 means no volatility-model fit is waiting.
		if (lastFittingVmTime == 0) {
			return;
		}
		try {
			boolean result = fitting(true, true);
			if (!result) {
				return;
			}
			fittingSave(true);
		} finally {
			// Cleared even when fitting fails or throws, so later auto fitting runs are not
			// blocked.
			fitting = false;
			lastFittingVmTime = 0;
		}

	}

	private boolean waitIvmDataDrawCurves;

	/**
	 * Null unless all four selections are made. Expiration is required but is not part of the key.
	 */
	public String autoFittingKey() {
		if (exchangeCB.getSelectionModel().getSelectedIndex() < 0
				|| underlyingCB.getSelectionModel().getSelectedIndex() < 0
				|| contractCB.getSelectionModel().getSelectedIndex() < 0
				|| expirationCB.getSelectionModel().getSelectedIndex() < 0) {
			return null;
		}
		return pricingManager.genAutoFittingKey(exchangeCB.getSelectionModel().getSelectedItem(),
				underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
				contractCB.getSelectionModel().getSelectedItem());
	}

	public String selectionKey() {
		if (exchangeCB.getSelectionModel().getSelectedIndex() < 0
				|| underlyingCB.getSelectionModel().getSelectedIndex() < 0
				|| contractCB.getSelectionModel().getSelectedIndex() < 0
				|| expirationCB.getSelectionModel().getSelectedIndex() < 0) {
			return null;
		}
		return SelectionController.genSelectionKey(exchangeCB.getSelectionModel().getSelectedItem(),
				underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
				contractCB.getSelectionModel().getSelectedItem(),
				expirationCB.getSelectionModel().getSelectedItem());
	}

	/**
	 * Moves the crosshair markers to the mouse position in axis values. The second y axis gets its
	 * own horizontal marker.
	 */
	private static void onCurveMouseMoved(NumberAxis xAxis, NumberAxis yAxis, XYChart.Data mouseVerticalMarker,
			XYChart.Data mouseHorizontalMarker, NumberAxis yAxis2, XYChart.Data mouseHorizontalMarker2,
			MouseEvent event) {
		Point2D mouseSceneCoords = new Point2D(event.getSceneX(), event.getSceneY());
		double x = xAxis.sceneToLocal(mouseSceneCoords).getX();
		double y = yAxis.sceneToLocal(mouseSceneCoords).getY();

		double valueX = xAxis.getValueForDisplay(x).doubleValue();
		double valueY = yAxis.getValueForDisplay(y).doubleValue();
		mouseVerticalMarker.setXValue(valueX);
		mouseHorizontalMarker.setYValue(valueY);

		double y2 = yAxis2.sceneToLocal(mouseSceneCoords).getY();
		double valueY2 = yAxis2.getValueForDisplay(y2).doubleValue();
		mouseHorizontalMarker2.setYValue(valueY2);
	}

	private void onTabSelectionChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
		if (newValue) {
			scheduledExecutorService.schedule(() -> {
				Platform.runLater(() -> {
					drawCurves(200);
				});
			}, 200, TimeUnit.MILLISECONDS);
		}
	}

	private FilteredList<PortfolioProperty> portfolioFiltedList;

	private void onPortfolioChanged(ObservableValue observable, PortfolioProperty oldValue,
			PortfolioProperty newValue) {
		if (null != newValue) {
			if (user.getSelectionModel().getSelectedItem() == null) {
				user.getSelectionModel().select(0);
			}
			param.setPortfolioId(newValue.getId());
			drawBarChartGreeks();
		}
	}

	/**
	 * User id 0 sees only portfolios with user id 0. Any other user sees portfolio id 0 plus their
	 * own portfolios.
	 */
	private void onUserChanged(ObservableValue observable, UserDto oldValue, UserDto newValue) {
		if (null != newValue) {
			if (newValue.getUserId() == 0) { // super manager
				portfolioFiltedList.setPredicate(k -> (k.getUserId() == 0));
			} else { // other user
				portfolioFiltedList.setPredicate(k -> (k.getId() == 0 || k.getUserId() == newValue.getUserId()));
			}
			// Reselect after filtering so a portfolio hidden by the new predicate does not stay
			// selected.
			portfolio.getSelectionModel().select(0);
			param.setUserId(newValue.getUserId());
		}
	}

	private void onXAxisChanged(ObservableValue observable, String oldValue, String newValue) {
		if (null != newValue) {
			wingVolAll();
			drawCurves(200);
			param.setXAxis(newValue);
		}
	}

	private void onVmPCContractChanged(ObservableValue observable, String oldValue, String newValue) {
		// pcSet[0] holds the implied-vol contract and pcSet[1] the volatility-model contract. The
		// old contract is kept in the market data view when the other slot still uses it.
		if (oldValue != null && !oldValue.equals(pcSet[0])) {
			// 移除旧的
			marketDataTVController.removeProduct(oldValue);
		}
		pcSet[1] = newValue;
		if (null != newValue) {
			// Rebuild the view from both slots so each non-empty contract appears once.
			marketDataTVController.clean();
			for (String product : pcSet) {
				if (StringUtils.isNotEmpty(product)) {
					marketDataTVController.addProduct(product);
				}
			}
			saveVmParam();
			scheduledExecutorService.schedule(() -> {
				Platform.runLater(() -> {
					drawCurves(200);
				});
			}, 200, TimeUnit.MILLISECONDS);
		}
	}

	private void onVmPCUnderlyingProductChanged(ObservableValue observable, ProductDataDto oldValue,
			ProductDataDto newValue) {
		vmPCContractCB.getItems().clear();
		if (newValue != null) {
			vmPCContractCB.getItems().addAll(InstrumentManager.getFutrueByUnderlying(newValue.getProductId()));
			vmPCContractCB.getItems().sort(Comparator.naturalOrder());
			// Fix display issue
			vmPCContractCB.show();
			vmPCContractCB.hide();
		}
	}

	private void onVmPCExchangeChanged(ObservableValue observable, String oldValue, String newValue) {
		vmPCUnderlyingCB.getItems().clear();
		if (newValue != null) {
			vmPCUnderlyingCB.getItems().addAll(InstrumentManager.getUnderlyingByFutureExchange(newValue));
			// Fix display issue
			vmPCUnderlyingCB.show();
			vmPCUnderlyingCB.hide();
		}
	}

	private void onIvmPCContractChanged(ObservableValue observable, String oldValue, String newValue) {
		// Same rule as the volatility-model handler, with the slots swapped.
		if (oldValue != null && !oldValue.equals(pcSet[1])) {
			// 移除旧的
			marketDataTVController.removeProduct(oldValue);
		}
		pcSet[0] = newValue;
		if (null != newValue) {
			marketDataTVController.clean();
			for (String product : pcSet) {
				if (StringUtils.isNotEmpty(product)) {
					marketDataTVController.addProduct(product);
				}
			}
			// The redraw waits for the published implied-vol data, which
			// notifyIvmDataPublishSuccess handles, instead of a fixed delay.
			waitIvmDataDrawCurves = true;
			saveIvmParam();
		}
	}

	private void onIvmPCUnderlyingProductChanged(ObservableValue observable, ProductDataDto oldValue,
			ProductDataDto newValue) {
		ivmPCContractCB.getItems().clear();
		if (newValue != null) {
			ivmPCContractCB.getItems().addAll(InstrumentManager.getFutrueByUnderlying(newValue.getProductId()));
			ivmPCContractCB.getItems().sort(Comparator.naturalOrder());
			// Fix display issue
			ivmPCContractCB.show();
			ivmPCContractCB.hide();
		}
	}

	private void onIvmPCExchangeChanged(ObservableValue observable, String oldValue, String newValue) {
		ivmPCUnderlyingCB.getItems().clear();
		if (newValue != null) {
			ivmPCUnderlyingCB.getItems().addAll(InstrumentManager.getUnderlyingByFutureExchange(newValue));
			// Fix display issue
			ivmPCUnderlyingCB.show();
			ivmPCUnderlyingCB.hide();
		}
	}

}
