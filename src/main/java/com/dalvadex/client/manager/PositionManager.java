/*
 * Keeps the client's in-memory position book, keyed by user id, then portfolio id, then unique
 * product id, and feeds it to the JavaFX position view through PositionHelper. Each PositionDto
 * passed to onPositionUpdate is handled on a fixed thread pool. Under a per-portfolio lock, the
 * task fills a new or placeholder PositionProperty with instrument data and updates two static
 * grouping indexes keyed by underlying. It then copies the numbers and notifies the helper on the
 * FX thread, and subscribes each product to top-of-book data the first time it is seen. The class
 * also exports the visible position table to CSV, moves trades between portfolios through
 * OrderManager, and forwards position and trade-adjustment requests to REST clients.
 */
package com.dalvadex.client.manager;

import com.dalvadex.client.engine.view.PositionHelper;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.model.transaction.TransactionDetailProperty;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.PositionProperty;
import com.dalvadex.client.util.FormatUtil;
import com.dalvadex.common.constants.GlobalConfig;
import com.dalvadex.common.messages.PriceSelect;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.model.constant.PricingType;
import com.dalvadex.common.model.dto.PositionDto;
import com.dalvadex.common.model.dto.PricingDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.TransactionDetailDto;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.ConcurrentSet;
import com.dalvadex.common.util.Utils;
import com.dalvadex.common.util.concurrent.NamedThreadFactory;


import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Component
public class PositionManager
{
	private static final Logger logger = LoggerFactory.getLogger(PositionManager.class);
	@Resource
	private UserDataManager userDataManager;
	@Resource
	private PositionHelper positionHelper;
	@Resource
	private MarketDataManager marketDataManager;
	@Resource
	private PricingManager pricingManager;
	@Resource
	private OrderManager orderManager;
	@Resource
	private RestManagement restManagement;
	@Resource
	private ExecutorService orderExecutor;
	/**
	 * Index of products with a non-zero net position: user id, portfolio id, underlying, grouping
	 * key (underlying2 for options, the product's own id otherwise), then product ids.
	 * onPositionUpdate adds a product when net is non-zero and removes it at zero, dropping empty
	 * inner maps as it goes.
	 */
	private static final Map<Integer, Map<Integer, Map<String, Map<String, Set<String>>>>> EXCLUDE_ZERO = new ConcurrentHashMap<>();
	/**
	 * Grouping tree of user, portfolio, underlying and grouping keys, filled when a position is
	 * first populated. Zero net positions do not remove entries; only removePosition does, one
	 * portfolio at a time.
	 */
	public static final Map<Integer, Map<Integer, Map<String, Set<String>>>> LEVELS = new ConcurrentHashMap<>();
	/**
	 * key: userId+portfolioId
	 */
	private final Map<Integer, Map<Integer, Map<Integer, PositionProperty>>> positionById = new ConcurrentHashMap<>();

	/**
	 * One lock per portfolio id, shared by getPortfolioLock, getPositionProperty and
	 * onPositionUpdate, so creating a placeholder and populating it never interleave. The key is
	 * the portfolio alone, so two users' positions in the same portfolio id share one lock.
	 */
	private final Map<Integer, ReentrantLock> positionLockMap = new ConcurrentHashMap<>();

	/**
	 * Product ids already subscribed for top of book; a true result from add is what triggers the
	 * subscription, so each id is subscribed once.
	 */
	private Set<String> subTopOfBookProduct = new ConcurrentSet<>();

	/**
	 * Underlyings seen per portfolio. This set only grows; clearPosition and removePosition leave
	 * it as it is.
	 */
	private Map<Integer, Set<String>> positionUnderlying = new ConcurrentHashMap<>();

	/**
	 * Price choices offered for position calculation, filled by init in PriceSelect order.
	 */
	private ObservableList<String> positionCalPriceList = FXCollections.observableArrayList();

	/**
	 * Static pool with one thread per available processor. With more than one thread, two updates
	 * for the same product can be processed in either order; the portfolio lock only keeps them
	 * from overlapping.
	 */
	private static final ExecutorService executorService = Executors
			.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new NamedThreadFactory("PositionManager"));

	/**
	 * Adds the six choices each time it is called, so a second call would duplicate them.
	 */
	public void init()
	{
		positionCalPriceList.addAll(PriceSelect.LAST_PRICE.name(), PriceSelect.THEO_PRICE_POSITION.name(),
				PriceSelect.THEO_PRICE_QUOTE.name(), PriceSelect.OPPONENT_PRICE.name(), PriceSelect.SETTLE_PRICE.name(),
				PriceSelect.CLOSE_PRICE.name());
	}

	public ObservableList<String> getPositionCalPriceList()
	{
		return positionCalPriceList;
	}

	public Map<Integer, Map<Integer, Map<Integer, PositionProperty>>> getPosition()
	{
		return positionById;
	}

	/**
	 * Creates an empty map for the user if needed, but returns null when the portfolio has no
	 * entry; unlike the three-argument lookups, it does not create the portfolio map.
	 */
	public Map<Integer, PositionProperty> getPosition(int userId, int portfolio)
	{
		return positionById.computeIfAbsent(userId, k -> new ConcurrentHashMap<>())
				.get(portfolio);
	}

	/**
	 * Returns the live portfolio map for the user, so callers see later updates and can change it
	 * directly.
	 */
	public Map<Integer, Map<Integer, PositionProperty>> getPosition(int userId)
	{
		return positionById.computeIfAbsent(userId, k -> new ConcurrentHashMap<>());
	}

	/**
	 * Drops the portfolio from the position book, LEVELS and EXCLUDE_ZERO, and removes the user's
	 * entry from each once it holds no portfolios. The portfolio lock, underlying set and
	 * top-of-book subscriptions are kept.
	 */
	void removePosition(int userId, int portfolioId)
	{
		Map<Integer, Map<Integer, PositionProperty>> map = positionById.get(userId);
		if (map != null)
		{
			map.remove(portfolioId);
			if (map.isEmpty())
				positionById.remove(userId);
		}
		Map<Integer, Map<String, Set<String>>> levelmap = LEVELS.get(userId);
		if (levelmap != null)
		{
			levelmap.remove(portfolioId);
			if (levelmap.isEmpty())
				LEVELS.remove(userId);
		}

		Map<Integer, Map<String, Map<String, Set<String>>>> excludeZeroMap = EXCLUDE_ZERO.get(userId);
		if (excludeZeroMap != null)
		{
			excludeZeroMap.remove(portfolioId);
			if (excludeZeroMap.isEmpty())
				EXCLUDE_ZERO.remove(userId);
		}
	}

	/**
	 * Returns the same lock that onPositionUpdate takes, so holding it blocks position updates for
	 * this portfolio id.
	 */
	public ReentrantLock getPortfolioLock(int portfolio)
	{
		return positionLockMap.computeIfAbsent(portfolio, k -> new ReentrantLock());
	}

	/**
	 * Returns the existing position, or stores and returns a placeholder marked empty.
	 * onPositionUpdate later fills that same object in place, so a caller can hold it before any
	 * data arrives. Returns null when the instrument id is unknown.
	 */
	public PositionProperty getPositionProperty(int userId, int portfolioId, String productId)
	{
		ProductDataDto productDataDto = InstrumentManager.getInstrument(productId);
		if (productDataDto == null)
			return null;
		ReentrantLock lock = positionLockMap.computeIfAbsent(portfolioId, k -> new ReentrantLock());
		lock.lock();
		try
		{
			return positionById.computeIfAbsent(userId, k -> new ConcurrentHashMap<>())
					.computeIfAbsent(portfolioId, k -> new ConcurrentHashMap<>())
					.computeIfAbsent(productDataDto.getUniqueProdId(), k -> {
						PositionProperty result = new PositionProperty();
						result.setEmpty(true);
						return result;
					});
		} finally
		{
			lock.unlock();
		}
	}

	/**
	 * 清除持仓
	 */
	public void clearPosition()
	{
		// Empties each portfolio's product map but keeps the user and portfolio maps, LEVELS and
		// EXCLUDE_ZERO; the view is cleared afterwards on the FX thread.
		executorService.execute(() -> {
			for (Map<Integer, Map<Integer, PositionProperty>> value : positionById.values())
				for (Map<Integer, PositionProperty> integerPositionPropertyMap : value.values())
					integerPositionPropertyMap.clear();
			Platform.runLater(() -> positionHelper.clearPosition());
		});
	}

	/**
	 * 接收position
	 */
	public void onPositionUpdate(PositionDto position)
	{
		// Handled asynchronously, so the caller returns before the book or view changes.
		executorService.execute(() -> {
			ProductDataDto instrument = InstrumentManager.getInstrument(position.getProductId());
			if (instrument == null)
			{
				logger.warn("Invalid instrument for position:{}", position);
				return;
			}
			// Updates for portfolios unknown to UserDataManager are dropped, after the instrument
			// check but before anything is stored.
			if (userDataManager.getPortfolioProperty(position.getPortfolioId()) == null)
				return;
			positionUnderlying.computeIfAbsent(position.getPortfolioId(), k -> new ConcurrentSet<>()).add(instrument.getUnderlying());
			Map<Integer, PositionProperty> positionPropertyMap = positionById
					.computeIfAbsent(position.getUserId(), k -> new ConcurrentHashMap<>())
					.computeIfAbsent(position.getPortfolioId(), k -> new ConcurrentHashMap<>());
			ReentrantLock lock = positionLockMap.computeIfAbsent(position.getPortfolioId(), k -> new ReentrantLock());
			lock.lock();
			try
			{
				boolean isNew = false;
				PositionProperty positionProperty = positionPropertyMap.get(instrument.getUniqueProdId());
				// A placeholder from getPositionProperty counts as not yet populated. For example,
				// a placeholder created by the view is filled here, keeping its identity, and
				// isNew becomes true just as for a brand-new entry.
				if (positionProperty == null || positionProperty.isEmpty())
				{
					if (positionProperty == null)
					{
						positionProperty = new PositionProperty();
						positionPropertyMap.put(instrument.getUniqueProdId(), positionProperty);
					}
					positionProperty.setEmpty(false);
					positionProperty.setSymbol(instrument.getProductId());
					positionProperty.setProductId(instrument.getProductId());
					positionProperty.setStrikePrice(instrument.getStrikePrice());
					positionProperty.setProductDesc(instrument.getSecurityDesc());
					positionProperty.setPrevSettlement(instrument.getPriorSettlPx());
					positionProperty.setUnderlying2(instrument.getUnderlying2());
					positionProperty.setMaturity(String.valueOf(instrument.getMaturityDate()));
					positionProperty.setUnderlying(instrument.getUnderlying());
					positionProperty.setDtm(instrument.getMaturityDays());
					// Only options get a put/call flag and a pcContract from the PM pricing of
					// their underlying2. A future takes its own product id as underlying2, so it
					// groups under itself.
					if (instrument.isOption())
					{
						positionProperty.setPutOrCall(PutOrCall.get((short) instrument.getPutOrCall()));
						positionProperty.setOption(instrument.isOption());
						PricingDto pricingDto = pricingManager.getPricing(instrument.getUnderlying2(), PricingType.PM);
						if (pricingDto != null)
						{
							positionProperty.setPcContract(pricingDto.getPcContract());
						}
					} else
						positionProperty.setUnderlying2(instrument.getProductId());
					isNew = true;
				}
				PositionProperty finalPositionProperty1 = positionProperty;
				// Values are copied later on the FX application thread, while the index updates
				// below happen now in this task.
				Platform.runLater(() -> updatePositionProperty(finalPositionProperty1, position));
				// A product enters EXCLUDE_ZERO only while its net position is non-zero.
				if (position.getNetPosition() != 0)
				{
					boolean added = EXCLUDE_ZERO
							.computeIfAbsent(position.getUserId(), p -> new ConcurrentHashMap<>())
							.computeIfAbsent(position.getPortfolioId(), p -> new ConcurrentHashMap<>())
							.computeIfAbsent(instrument.getUnderlying(), p -> new ConcurrentHashMap<>())
							.computeIfAbsent(instrument.isOption() ? instrument.getUnderlying2() : instrument.getProductId(), p -> new ConcurrentSet<>())
							.add(positionProperty.getProductId());
					// The helper is told only when membership changes. For example, net 5 adds the
					// product and notifies; net 3 adds nothing and stays quiet; net 0 removes it
					// and notifies again.
					if (added)
					{
						PositionProperty finalPositionProperty = positionProperty;
						Platform.runLater(() -> positionHelper.onOncePositionChange(finalPositionProperty));
					}
				} else
				{
					// The user and portfolio maps are created even when there is nothing to
					// remove.
					Map<String, Map<String, Set<String>>> underlyingMap = EXCLUDE_ZERO
							.computeIfAbsent(position.getUserId(), p -> new ConcurrentHashMap<>())
							.computeIfAbsent(position.getPortfolioId(), p -> new ConcurrentHashMap<>());
					Map<String, Set<String>> underlying2Map = underlyingMap.get(instrument.getUnderlying());
					if (underlying2Map != null)
					{
						// The grouping key must match the one used on add, or the product would
						// never leave the set.
						String underlying2 = instrument.isOption() ? instrument.getUnderlying2() : instrument.getProductId();
						Set<String> productIds = underlying2Map.get(underlying2);
						if (productIds != null)
						{
							boolean removed = productIds.remove(instrument.getProductId());
							// Empty levels are pruned bottom-up, so an underlying disappears once
							// its last non-zero product goes to zero.
							if (productIds.isEmpty())
							{
								underlying2Map.remove(underlying2);
								if (underlying2Map.isEmpty())
								{
									underlyingMap.remove(instrument.getUnderlying());
								}
							}
							if (removed)
							{
								PositionProperty finalPositionProperty = positionProperty;
								Platform.runLater(() -> positionHelper.onOncePositionChange(finalPositionProperty));
							}
						}
					}
				}
				// LEVELS and onNewPositionUpdate follow first population regardless of net
				// position, so a zero position still gets a row in the tree.
				if (isNew)
				{
					LEVELS.computeIfAbsent(position.getUserId(), p -> new ConcurrentHashMap<>())
							.computeIfAbsent(position.getPortfolioId(), p -> new ConcurrentHashMap<>())
							.computeIfAbsent(instrument.getUnderlying(), p -> new ConcurrentSet<>())
							.add(instrument.isOption() ? instrument.getUnderlying2() : instrument.getProductId());
					PositionProperty finalPositionProperty = positionProperty;
					Platform.runLater(() -> positionHelper.onNewPositionUpdate(finalPositionProperty));
				}
			} finally
			{
				lock.unlock();
			}
			// Subscriptions happen after the lock is released, keeping market-data calls out of
			// the critical section.
			if (subTopOfBookProduct.add(position.getProductId()))
				marketDataManager.subscribeTopOfBook(instrument.getProductId());
			// The PM pricing's pcContract is subscribed as well, through the same once-only set.
			PricingDto pricingDto = pricingManager.getPricing(instrument.getUnderlying2(), PricingType.PM);
			if (pricingDto != null && subTopOfBookProduct.add(pricingDto.getPcContract()))
				marketDataManager.subscribeTopOfBook(pricingDto.getPcContract());
		});
	}

	/**
	 * Copies each figure from the DTO. The LastPx2 and Last*Pnl setters receive the same
	 * last-price values as LastPx, Pnl, PnlPosition and PnlTrade, alongside the theo, opponent,
	 * settle, close and pricing-theo sets.
	 */
	private void updatePositionProperty(PositionProperty positionProperty, PositionDto position)
	{
		positionProperty.setPortfolioId(position.getPortfolioId());
		positionProperty.setUserId(position.getUserId());
		positionProperty.setNetPosition(position.getNetPosition());
		positionProperty.setLongPosition(position.getLongPosition());
		positionProperty.setShortPosition(position.getShortPosition());
		positionProperty.setLongPositionToday(position.getLongPositionToday());
		positionProperty.setShortPositionToday(position.getShortPositionToday());
		positionProperty.setTradeAdjustment(position.getTradeAdjustment());
		positionProperty.setLastPx(position.getLastPx());
		positionProperty.setTheoPx(position.getTheoPrice());
		positionProperty.setDelta(position.getDelta());
		positionProperty.setDeltaHand(position.getDeltaLot());
		positionProperty.setDeltaCNY(position.getDeltaCash());
		positionProperty.setDeltaBase(position.getBaseDelta());
		positionProperty.setDeltaCashOnePercent(position.getDeltaCashOnePercent());
		positionProperty.setGamma(position.getGamma());
		positionProperty.setGammaCNY(position.getGammaCash());
		positionProperty.setGammaBase(position.getBaseGamma());
		positionProperty.setGammaCashOnePercent(position.getGammaCashOnePercent());
		positionProperty.setGammaOnePercent(position.getGammaOnePercent());
		positionProperty.setVega(position.getVega());
		positionProperty.setVegaBase(position.getBaseVega());
		positionProperty.setTheta(position.getTheta());
		positionProperty.setThetaBase(position.getBaseTheta());
		positionProperty.setRho(position.getRho());
		positionProperty.setRhoBase(position.getBaseRho());
		positionProperty.setPnl(position.getPnl());
		positionProperty.setTradePnl(position.getPnlTrade());
		positionProperty.setPositionPnl(position.getPnlPosition());
		positionProperty.setMttPnl(position.getTheoPnl());
		positionProperty.setMttTradePnl(position.getTheoTradePnl());
		positionProperty.setMttPositionPnl(position.getTheoPositionPnl());
		positionProperty.setOpponentPx(position.getOpponentPx());
		positionProperty.setOpponentPnl(position.getOpponentPnl());
		positionProperty.setOpponentTradePnl(position.getOpponentTradePnl());
		positionProperty.setOpponentPositionPnl(position.getOpponentPositionPnl());
		positionProperty.setSettlePx(position.getSettlePrice());
		positionProperty.setSettlePnl(position.getSettlePnl());
		positionProperty.setSettleTradePnl(position.getSettleTradePnl());
		positionProperty.setSettlePositionPnl(position.getSettlePositionPnl());
		positionProperty.setClosePx(position.getClosePrice());
		positionProperty.setClosePnl(position.getClosePnl());
		positionProperty.setCloseTradePnl(position.getCloseTradePnl());
		positionProperty.setClosePositionPnl(position.getClosePositionPnl());
		positionProperty.setLastPx2(position.getLastPx());
		positionProperty.setLastPnl(position.getPnl());
		positionProperty.setLastPositionPnl(position.getPnlPosition());
		positionProperty.setLastTradePnl(position.getPnlTrade());
		positionProperty.setPricingTheoPx(position.getPricingTheoPrice());
		positionProperty.setPricingTheoPositionPnl(position.getPricingTheoPositionPnl());
		positionProperty.setPricingTheoTradePnl(position.getPricingTheoTradePnl());
		positionProperty.setPricingTheoPnl(position.getPricingTheoPnl());
		positionProperty.setBuyAvgPxTdy(position.getBuyAvgPxTdy());
		positionProperty.setSellAvgPxTdy(position.getSellAvgPxTdy());
		positionProperty.setTradeFee(position.getTradeFee());
		positionProperty.setBaseLongMargin(position.getBaseLongMargin());
		positionProperty.setBaseShortMargin(position.getBaseShortMargin());
	}

	/**
	 * Returns null when no position exists, after creating empty user and portfolio maps if they
	 * were missing.
	 */
	public PositionProperty getPositionByPortfolioIdAndUniqueProdId(int userId, int portfolioId, int uniqueProdId)
	{
		return positionById.computeIfAbsent(userId, k -> new ConcurrentHashMap<>())
				.computeIfAbsent(portfolioId, k -> new ConcurrentHashMap<>())
				.get(uniqueProdId);
	}

	public Set<String> getPositionUnderlying(int portfolioId)
	{
		return positionUnderlying.get(portfolioId);
	}

	public void updateTradePortfolio(TransactionDetailProperty transactionDetailProperty, int newPortfolioId)
	{
		orderManager.changeTradePortfolio(transactionDetailProperty, newPortfolioId);
	}

	/**
	 * Looks up the trade on the order executor and does nothing if no detail matches the exec id
	 * and side.
	 */
	public void updateTradePortfolio(int newPortfolioId, String execId, Side side)
	{
		orderExecutor.execute(() -> {
			TransactionDetailProperty transactionDetailProperty = orderManager.getTransactionDetail(execId, side);
			if (transactionDetailProperty != null)
			{
				orderManager.changeTradePortfolio(transactionDetailProperty, newPortfolioId);
			}
		});
	}

	/**
	 * Writes visible columns in table order, preceded by user and portfolio columns unless
	 * hidePortfolio is set. The file is GBK-encoded, and every line ends with a trailing comma.
	 * The save dialog makes this a call for the FX application thread.
	 */
	public void exportPositionToCsv(TreeTableView<PositionProperty> posTV, boolean hidePortfolio)
	{
		ObservableList<TreeTableColumn<PositionProperty, ?>> treeTableColumns = posTV.getColumns();
		List<TreeTableColumn<PositionProperty, ?>> columns = new ArrayList<>();
		for (TreeTableColumn<PositionProperty, ?> treeTableColumn : treeTableColumns)
			if (treeTableColumn.isVisible())
				columns.add(treeTableColumn);
		FileChooser fileChooser = new FileChooser();
		fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
		fileChooser.setInitialFileName("position_" + GlobalConfig.getRecordDate() + ".csv");
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
		fileChooser.getExtensionFilters().add(extFilter);
		Stage stage = new Stage();
		File file = fileChooser.showSaveDialog(stage);
		// A cancelled dialog returns null, and nothing is written.
		if (file == null)
		{
			return;
		}
		String exportFilePath = file.getAbsolutePath();
		logger.info("导出文件的路径 {}", exportFilePath);
		StringBuilder portfolioHeader = new StringBuilder();
		if (!hidePortfolio)
			portfolioHeader.append(FxmlBeanConfiguration.resourceBundle.getString("user"))
					.append(",").append(FxmlBeanConfiguration.resourceBundle.getString("portfolio2")).append(",");
		for (TreeTableColumn<PositionProperty, ?> column : columns)
		{
			portfolioHeader.append(column.getText()).append(",");
		}
		// The writers close even on failure; any exception, including a bad column cast in
		// leafExport, is logged and shown in an error alert.
		try (
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream, "gbk");
				BufferedWriter bw = new BufferedWriter(writer)
		)
		{
			bw.write(portfolioHeader.toString());
			bw.newLine();
			leafExport(posTV.getRoot(), columns, bw, hidePortfolio);
			bw.flush();
		} catch (Exception e)
		{
			logger.error("exportPositionToCsv ERROR", e);
			new Alert(Alert.AlertType.ERROR, String.valueOf(e)).show();
		}
	}

	/**
	 * Walks down through grouping nodes and writes one row for each product-id node or leaf, so
	 * children of a product-id node are not written. Every visited item must have a non-null
	 * value.
	 */
	private void leafExport(TreeItem<PositionProperty> root, List<TreeTableColumn<PositionProperty, ?>> columns, BufferedWriter bw, boolean hiddenPortfolio) throws IOException
	{
		if (root.getValue().getTreeTitleType() != PositionHelper.TreeTitleType.PRODUCT_ID && !root.isLeaf())
		{
			for (TreeItem<PositionProperty> child : root.getChildren())
				leafExport(child, columns, bw, hiddenPortfolio);
		} else
		{
			PositionProperty positionProperty = root.getValue();
			StringBuilder sb = new StringBuilder();
			if (!hiddenPortfolio)
			{
				// The portfolio cell is left blank when the portfolio is no longer known.
				sb.append(userDataManager.getTradeUserName(positionProperty.getUserId())).append(",");
				PortfolioProperty pp = userDataManager.getPortfolioProperty(positionProperty.getPortfolioId());
				if (pp == null)
					sb.append(",");
				else
					sb.append(FormatUtil.csvField(pp.getName())).append(",");
			}
			for (TreeTableColumn<PositionProperty, ?> column : columns)
			{
				// Each visible column must use a TreeItemPropertyValueFactory; the getter is found
				// by prefixing "get" to its property name after Utils.captureName. A missing
				// getter or a null value writes a single space, so columns stay aligned.
				TreeItemPropertyValueFactory treeItemPropertyValueFactory = (TreeItemPropertyValueFactory) column.getCellValueFactory();
				Method method = ReflectionUtils.findMethod(PositionProperty.class, "get" + Utils.captureName(treeItemPropertyValueFactory.getProperty()));
				if (method != null)
				{
					Object o = ReflectionUtils.invokeMethod(method, positionProperty);
					if (o != null)
						sb.append(FormatUtil.csvField(o)).append(",");
					else
						sb.append(" ").append(",");
				} else
				{
					sb.append(" ").append(",");
				}
			}
			bw.write(sb.toString());
			bw.newLine();
		}
	}

	/**
	 * Today's trade positions from the strategy REST service, fetched on each call.
	 */
	public Map<Integer, Map<Integer, PositionDto>> getPositionMap()
	{
		return restManagement.getStrategyRestClient().getTodayTradePosition();
	}

	/**
	 * Previous trading day positions from the end-of-day REST service.
	 */
	public Map<Integer, Map<String, PositionDto>> getPrevTradingDayPosition()
	{
		return restManagement.getEodRestClient().getPrevTradingDayPosition();
	}

	/**
	 * Sends adjustment transactions for the record date to the end-of-day REST service and returns
	 * its success flag.
	 */
	public boolean saveTradeAdjustment(int recordDate, List<TransactionDetailDto> transactionList)
	{
		return restManagement.getEodRestClient().saveTradeAdjustment(transactionList, recordDate);
	}
}
