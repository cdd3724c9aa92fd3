/*
 * Holds one row of position data for a JavaFX view as observable properties, so table cells and
 * other listeners can follow each value as callers write it. Most fields are plain stores that
 * callers write and read through setters, getters and property accessors. The constructor wires
 * three values that are derived from other properties: a today long/short string, an open position
 * figure and a margin amount. The setters for those three values unbind them first, and after that
 * they stop following their inputs. copy2PositionProperty builds a fresh row with identity,
 * descriptive and net position fields, and copy2PositionDto packs the quantity fields into a
 * PositionDto.
 */
package com.dalvadex.client.model.view;

import com.dalvadex.client.engine.view.PositionHelper;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.model.dto.PositionDto;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import lombok.ToString;

/**
 * Lombok generates toString over every field, so the output includes each property object as well
 * as the plain fields.
 */
@ToString
public class PositionProperty {
	/**
	 * Plain int rather than a property, so changing it notifies no listener; both copy methods
	 * carry it over.
	 */
	private int portfolioId;

	private int userId;

	private double strikePrice;

	private PutOrCall putOrCall;

	/**
	 * Plain flag carried into both copies; nothing in this class reads it to choose a behaviour.
	 */
	private boolean isOption;

	/**
	 * empty row
	 */
	private boolean isEmpty;

	/**
	 * Plain field that neither copy method carries over, so a copied row has it null.
	 */
	private String pcContract;

	/**
	 * Observable integer starting at 0; it is not copied by either copy method.
	 */
	private IntegerProperty dtm = new SimpleIntegerProperty();

	/** symbol */
	private StringProperty symbol = new SimpleStringProperty("");

	/** Product id */
	private StringProperty productId = new SimpleStringProperty("");

	/** product description */
	private StringProperty description = new SimpleStringProperty("");

	/** underlying. */
	private StringProperty underlying = new SimpleStringProperty("");

	/**
	 * Starts as an empty string like the other descriptive strings, and is carried into
	 * copy2PositionProperty.
	 */
	private StringProperty underlying2 = new SimpleStringProperty("");

	/** maturity */
	private StringProperty maturity = new SimpleStringProperty("");

	/**
	 * Created without an initial value, so it starts null, unlike the descriptive string
	 * properties above that start as "".
	 */
	private StringProperty productDesc = new SimpleStringProperty();

	/**
	 * Carried into copy2PositionProperty but not into the DTO.
	 */
	private DoubleProperty prevSettlement = new SimpleDoubleProperty();

	/** net position. */
	private IntegerProperty netPosition = new SimpleIntegerProperty();

	/** long position. */
	private IntegerProperty longPosition = new SimpleIntegerProperty();

	/** short position. */
	private IntegerProperty shortPosition = new SimpleIntegerProperty();

	/** long position today. */
	private IntegerProperty longPositionToday = new SimpleIntegerProperty();

	/** short position today. */
	private IntegerProperty shortPositionToday = new SimpleIntegerProperty();

	/** open position. */
	private StringProperty openPosition = new SimpleStringProperty();

	/**
	 * The only integer besides the position counts that both copy methods carry.
	 */
	private IntegerProperty tradeAdjustment = new SimpleIntegerProperty();

	/**
	 * This and the other greek properties below are plain holders written by callers; no binding
	 * in this class derives one of them from another.
	 */
	private DoubleProperty delta = new SimpleDoubleProperty();

	private DoubleProperty deltaHand = new SimpleDoubleProperty();

	/**
	 * Independent of delta; nothing here converts between the two.
	 */
	private DoubleProperty deltaCNY = new SimpleDoubleProperty();

	private DoubleProperty deltaBase = new SimpleDoubleProperty();

	private DoubleProperty deltaCashOnePercent = new SimpleDoubleProperty();

	private DoubleProperty gamma = new SimpleDoubleProperty();

	private DoubleProperty gammaCNY = new SimpleDoubleProperty();

	private DoubleProperty gammaBase = new SimpleDoubleProperty();

	private DoubleProperty gammaCashOnePercent = new SimpleDoubleProperty();

	/**
	 * Not carried into either copy, so a copied row shows 0 here until set.
	 */
	private DoubleProperty gammaOnePercent = new SimpleDoubleProperty();

	private DoubleProperty vega = new SimpleDoubleProperty();

	private DoubleProperty vegaBase = new SimpleDoubleProperty();

	private DoubleProperty theta = new SimpleDoubleProperty();

	private DoubleProperty thetaBase = new SimpleDoubleProperty();

	private DoubleProperty rho = new SimpleDoubleProperty();

	private DoubleProperty rhoBase = new SimpleDoubleProperty();

	/**
	 * A separate property from lastPx2 further down; writing one does not change the other.
	 */
	private DoubleProperty lastPx = new SimpleDoubleProperty();

	/** pnl. */
	private DoubleProperty pnl = new SimpleDoubleProperty(0d);

	/** trade pnl. */
	private DoubleProperty tradePnl = new SimpleDoubleProperty();

	/** position pnl. */
	private DoubleProperty positionPnl = new SimpleDoubleProperty();

	/** theoretical price. */
	private DoubleProperty theoPx = new SimpleDoubleProperty();

	/** mtt pnl. */
	private DoubleProperty mttPnl = new SimpleDoubleProperty();

	/** mtt position pnl. */
	private DoubleProperty mttPositionPnl = new SimpleDoubleProperty();

	/** mtt trade pnl. */
	private DoubleProperty mttTradePnl = new SimpleDoubleProperty();

	/** opponent price. */
	private DoubleProperty opponentPx = new SimpleDoubleProperty();

	/**
	 * Written only through setOpponentPnl; it is not computed from opponentPx and the position
	 * counts.
	 */
	private DoubleProperty opponentPnl = new SimpleDoubleProperty();

	/** opponent trade pnl. */
	private DoubleProperty opponentTradePnl = new SimpleDoubleProperty();

	/** opponent position pnl. */
	private DoubleProperty opponentPositionPnl = new SimpleDoubleProperty();

	/** last price. */
	private DoubleProperty lastPx2 = new SimpleDoubleProperty();

	/**
	 * Written only through setLastPnl; this class does not derive it from lastPx2.
	 */
	private DoubleProperty lastPnl = new SimpleDoubleProperty();

	/** last position pnl. */
	private DoubleProperty lastPositionPnl = new SimpleDoubleProperty();

	/** last trade pnl. */
	private DoubleProperty lastTradePnl = new SimpleDoubleProperty();

	/** settlement price. */
	private DoubleProperty settlePx = new SimpleDoubleProperty();

	/** settlement pnl. */
	private DoubleProperty settlePnl = new SimpleDoubleProperty();

	/** settle trade pnl. */
	private DoubleProperty settleTradePnl = new SimpleDoubleProperty();

	/** settle position pnl. */
	private DoubleProperty settlePositionPnl = new SimpleDoubleProperty();

	/** closing price. */
	private DoubleProperty closePx = new SimpleDoubleProperty();

	/** closing pnl. */
	private DoubleProperty closePnl = new SimpleDoubleProperty();

	/** close trade pnl. */
	private DoubleProperty closeTradePnl = new SimpleDoubleProperty();

	/** close position pnl. */
	private DoubleProperty closePositionPnl = new SimpleDoubleProperty();

	/** theoPx price. */
	private DoubleProperty pricingTheoPx = new SimpleDoubleProperty();

	/** theoPx pnl. */
	private DoubleProperty pricingTheoPnl = new SimpleDoubleProperty();

	/** theoPx position pnl. */
	private DoubleProperty pricingTheoPositionPnl = new SimpleDoubleProperty();

	/**
	 * Stored as given; not summed with the pricingTheo position figure into pricingTheoPnl.
	 */
	private DoubleProperty pricingTheoTradePnl = new SimpleDoubleProperty();

	/**
	 * Plain holder; none of the pnl properties subtract it here.
	 */
	private DoubleProperty tradeFee = new SimpleDoubleProperty();

	/**
	 * Besides the double setter, an overload can swap in a different property object, see
	 * setDeltaContract(DoubleProperty).
	 */
	private DoubleProperty deltaContract = new SimpleDoubleProperty();

	/** theoretical vol middle. */
	private DoubleProperty theoVolMid = new SimpleDoubleProperty();

	/**
	 * Carried into the DTO but not into copy2PositionProperty.
	 */
	private DoubleProperty buyAvgPxTdy = new SimpleDoubleProperty();

	/**
	 * Carried into the DTO but not into copy2PositionProperty.
	 */
	private DoubleProperty sellAvgPxTdy = new SimpleDoubleProperty();
	//---------------------------------------margin---------------------------------------
	private DoubleProperty margin = new SimpleDoubleProperty();

	/**
	 * Per-unit rate that the margin binding multiplies by a positive net position; defaults to 0,
	 * so margin stays 0 until it is set.
	 */
	private DoubleProperty baseLongMargin = new SimpleDoubleProperty();

	/**
	 * Per-unit rate that the margin binding multiplies by a negative net position.
	 */
	private DoubleProperty baseShortMargin = new SimpleDoubleProperty();
	//---------------------------------------margin---------------------------------------

	/** today's long/short position, like 100/50 */
	private StringProperty position = new SimpleStringProperty();

	/**
	 * Plain reference carried into copy2PositionProperty; not observable.
	 */
	private PositionHelper.TreeTitleType treeTitleType;

	/**
	 * Creates the three bindings. JavaFX bindings are lazy: a change to a dependency only marks
	 * them invalid, and computeValue runs again when the value is next read.
	 */
	public PositionProperty() {
		// The bound value starts as "0/0" because both of today's counts start at 0.
		position.bind(new StringBinding() {
			{
				// Registers today's two counts as dependencies, so changing either one invalidates
				// the string.
				super.bind(longPositionToday, shortPositionToday);
			}

			@Override
			protected String computeValue() {
				// Example: 100 long and 50 short today gives "100/50".
				return longPositionToday.intValue() + "/"
						+ shortPositionToday.intValue();
			}
		});
		// Open position is the carried-over long quantity minus the carried-over short quantity,
		// where carried-over means total minus today's part.
		openPosition.bind(new StringBinding() {
			{
				// Depends on all four counts, because each one appears in the formula.
				super.bind(longPosition, shortPosition, longPositionToday,
						shortPositionToday);
			}

			@Override
			protected String computeValue() {
				// Example: long 300, long today 100, short 120, short today 20 gives
				// (300-100)-(120-20) = "100"; the result can be negative, as in "-50".
				return String.valueOf((
						longPosition.intValue() - longPositionToday.intValue())
						- (shortPosition.intValue() - shortPositionToday
						.intValue()));
			}
		});
		// Margin is the size of the net position times the rate for its side, and it is never
		// negative.
		margin.bind(new DoubleBinding() {
			{
				// The binding does not depend on the long or short totals, only on the net
				// position and the two rates.
				super.bind(netPosition, baseLongMargin, baseShortMargin);
			}

			@Override
			protected double computeValue() {
				// The sign of the net position picks the rate. A long net uses the long rate: net
				// 10 at 1500 gives 15000.
				if (netPosition.get() > 0) {
					// The int is widened to double before the product, so the result does not
					// overflow as an int.
					return Math.abs(netPosition.get() * baseLongMargin.get());
				} else if (netPosition.get() < 0) {
					// A short net uses the short rate: net -4 at 2000 gives -8000, and abs turns
					// it into 8000.
					return Math.abs(netPosition.get() * baseShortMargin.get());
				} else {
					// A flat position gives 0 whatever the rates are.
					return 0d;
				}
			}
		});
	}

	/**
	 * this() must run first so the bindings exist before any value is set.
	 */
	public PositionProperty(String symbol) {
		this();
		setSymbol(symbol);
	}

	/**
	 * The copy gets identity and descriptive fields, tradeAdjustment, treeTitleType and the net
	 * position. The long/short counts, prices, greeks, pnl values, margin rates, strikePrice,
	 * pcContract, dtm and the empty flag keep their defaults. As a result the copy shows "0/0" and
	 * "0" for its position strings, and its margin is 0 because both rates are 0.
	 */
	public PositionProperty copy2PositionProperty(){
		// A new instance gets its own bindings from the constructor, so the copy computes derived
		// values from its own counts rather than from this row.
		PositionProperty position = new PositionProperty();
		position.setSymbol(getSymbol());
		position.setDescription(getDescription());
		position.setUnderlying(getUnderlying());
		position.setUnderlying2(getUnderlying2());
		position.setMaturity(getMaturity());
		position.setProductDesc(getProductDesc());
		position.setPrevSettlement(getPrevSettlement());
		position.setProductId(getProductId());
		position.setPortfolioId(getPortfolioId());
		position.setUserId(getUserId());
		position.setOption(isOption());
		position.setPutOrCall(getPutOrCall());
		position.setTradeAdjustment(getTradeAdjustment());
		position.setTreeTitleType(getTreeTitleType());
		// Setting the net position invalidates the copy's margin binding, but with zero rates the
		// margin still reads 0.
		position.setNetPosition(getNetPosition());
		return position;
	}

	/**
	 * Packs the quantity and average price fields plus the identity fields. Descriptive strings,
	 * greeks, pnl values and margin are not included.
	 */
	public PositionDto copy2PositionDto() {
		PositionDto positionDto = new PositionDto();
		positionDto.setProductId(getProductId());
		positionDto.setPortfolioId(getPortfolioId());
		positionDto.setUserId(getUserId());
		positionDto.setOption(isOption());
		positionDto.setNetPosition(getNetPosition());
		positionDto.setLongPosition(getLongPosition());
		positionDto.setLongPositionToday(getLongPositionToday());
		positionDto.setShortPosition(getShortPosition());
		positionDto.setShortPositionToday(getShortPositionToday());
		positionDto.setBuyAvgPxTdy(getBuyAvgPxTdy());
		positionDto.setSellAvgPxTdy(getSellAvgPxTdy());
		positionDto.setTradeAdjustment(getTradeAdjustment());
		return positionDto;
	}

	/**
	 * Computed from the four counts while the binding is in place; after setOpenPosition it holds
	 * the value that was set.
	 */
	public String getOpenPosition() {
		return openPosition.get();
	}

	/**
	 * Returns the bound property itself. Calling set on it directly while it is bound throws a
	 * RuntimeException, so direct writes must go through setOpenPosition.
	 */
	public StringProperty openPositionProperty() {
		return openPosition;
	}

	/**
	 * A bound JavaFX property rejects set with a RuntimeException, so the binding must be dropped
	 * first. Nothing here binds it again, so from then on the value no longer follows the counts.
	 */
	public void setOpenPosition(String openPosition) {
		this.openPosition.unbind();
		this.openPosition.set(openPosition);
	}

	public String getPosition() {
		return position.get();
	}

	/**
	 * Same as setOpenPosition: unbinding is required before set, and the today long/short string
	 * stays fixed afterwards.
	 */
	public void setPosition(String position) {
		this.position.unbind();
		this.position.set(position);
	}

	/**
	 * Plain flag marking a placeholder row; neither copy method carries it.
	 */
	public boolean isEmpty() {
		return isEmpty;
	}

	public void setEmpty(boolean empty) {
		isEmpty = empty;
	}

	public String getSymbol() {
		return symbol.get();
	}

	public StringProperty symbolProperty() {
		return symbol;
	}

	/**
	 * Also used by the single-argument constructor after the bindings exist.
	 */
	public void setSymbol(String symbol) {
		this.symbol.set(symbol);
	}

	public double getBuyAvgPxTdy() {
		return buyAvgPxTdy.get();
	}

	 public DoubleProperty buyAvgPxTdyProperty() {
	 return buyAvgPxTdy;
	 }

	public void setBuyAvgPxTdy(double buyAvgPxTdy) {
		this.buyAvgPxTdy.set(buyAvgPxTdy);
	}

	public double getSellAvgPxTdy() {
		return sellAvgPxTdy.get();
	}

	 public DoubleProperty sellAvgPxTdyProperty() {
	 return sellAvgPxTdy;
	 }

	public void setSellAvgPxTdy(double sellAvgPxTdy) {
		this.sellAvgPxTdy.set(sellAvgPxTdy);
	}

	public int getLongPosition() {
		return longPosition.get();
	}

	public IntegerProperty longPositionProperty() {
		return longPosition;
	}

	/**
	 * Invalidates the openPosition binding; it does not change netPosition, which callers write
	 * separately.
	 */
	public void setLongPosition(int longPosition) {
		this.longPosition.set(longPosition);
	}

	public int getShortPosition() {
		return shortPosition.get();
	}

	public IntegerProperty shortPositionProperty() {
		return shortPosition;
	}

	/**
	 * Invalidates the openPosition binding; netPosition is not derived from this value.
	 */
	public void setShortPosition(int shortPosition) {
		this.shortPosition.set(shortPosition);
	}

	public int getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(int portfolioId) {
		this.portfolioId = portfolioId;
	}

	public double getStrikePrice() {
		return strikePrice;
	}

	/**
	 * Not carried into either copy.
	 */
	public void setStrikePrice(double strikePrice) {
		this.strikePrice = strikePrice;
	}

	public String getProductId() {
		return productId.get();
	}

	public StringProperty productIdProperty() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId.set(productId);
	}

	public String getDescription() {
		return description.get();
	}

	public StringProperty descriptionProperty() {
		return description;
	}

	public void setDescription(String description) {
		this.description.set(description);
	}

	public String getUnderlying() {
		return underlying.get();
	}

	public StringProperty underlyingProperty() {
		return underlying;
	}

	public void setUnderlying(String underlying) {
		this.underlying.set(underlying);
	}

	public String getUnderlying2() {
		return underlying2.get();
	}

	public StringProperty underlying2Property() {
		return underlying2;
	}

	public void setUnderlying2(String underlying2) {
		this.underlying2.set(underlying2);
	}

	public String getMaturity() {
		return maturity.get();
	}

	public StringProperty maturityProperty() {
		return maturity;
	}

	public void setMaturity(String maturity) {
		this.maturity.set(maturity);
	}

	/**
	 * Read by the margin binding; its sign decides which base rate applies.
	 */
	public int getNetPosition() {
		return netPosition.get();
	}



	public IntegerProperty netPositionProperty() {
		return netPosition;
	}

	/**
	 * Invalidates margin while that binding is in place. Going from positive to negative switches
	 * the margin from the long rate to the short rate.
	 */
	public void setNetPosition(int netPosition) {
		this.netPosition.set(netPosition);
	}
	
	public int getLongPositionToday() {
		return longPositionToday.get();
	}

	public IntegerProperty longPositionTodayProperty() {
		return longPositionToday;
	}

	/**
	 * Feeds both the today string and the open position, so it invalidates both bindings.
	 */
	public void setLongPositionToday(int longPositionToday) {
		this.longPositionToday.set(longPositionToday);
	}

	public int getShortPositionToday() {
		return shortPositionToday.get();
	}

	public IntegerProperty shortPositionTodayProperty() {
		return shortPositionToday;
	}

	/**
	 * Feeds both the today string and the open position, so it invalidates both bindings.
	 */
	public void setShortPositionToday(int shortPositionToday) {
		this.shortPositionToday.set(shortPositionToday);
	}

	public double getLastPx() {
		return lastPx.get();
	}

	 public DoubleProperty lastPxProperty() {
	 return lastPx;
	 }

	public void setLastPx(double lastPx) {
		this.lastPx.set(lastPx);
	}

	public double getTheoPx() {
		return theoPx.get();
	}

	 public DoubleProperty theoPxProperty() {
	 return theoPx;
	 }

	public void setTheoPx(double theoPx) {
		this.theoPx.set(theoPx);
	}

	public double getTradePnl() {
		return tradePnl.get();
	}

	 public DoubleProperty tradePnlProperty() {
	 return tradePnl;
	 }

	public void setTradePnl(double tradePnl) {
		this.tradePnl.set(tradePnl);
	}

	public double getMttTradePnl() {
		return mttTradePnl.get();
	}

	 public DoubleProperty mttTradePnlProperty() {
	 return mttTradePnl;
	 }

	public void setMttTradePnl(double mttTradePnl) {
		this.mttTradePnl.set(mttTradePnl);
	}

	public double getPositionPnl() {
		return positionPnl.get();
	}

	 public DoubleProperty positionPnlProperty() {
	 return positionPnl;
	 }

	public void setPositionPnl(double positionPnl) {
		this.positionPnl.set(positionPnl);
	}

	public double getMttPositionPnl() {
		return mttPositionPnl.get();
	}

	 public DoubleProperty mttPositionPnlProperty() {
	 return mttPositionPnl;
	 }

	public void setMttPositionPnl(double mttPositionPnl) {
		this.mttPositionPnl.set(mttPositionPnl);
	}

	public double getPnl() {
		return pnl.get();
	}

	 public DoubleProperty pnlProperty() {
	 return pnl;
   }

	public void setPnl(double pnl) {
		this.pnl.set(pnl);
	}

	public double getMttPnl() {
		return mttPnl.get();
	}

	 public DoubleProperty mttPnlProperty() {
	 return mttPnl;
	 }

	public void setMttPnl(double mttPnl) {
		this.mttPnl.set(mttPnl);
	}

	public double getDelta() {
		return delta.get();
	}

	 public DoubleProperty deltaProperty() {
	 return delta;
	 }

	public void setDelta(double delta) {
		this.delta.set(delta);
	}

	public double getDeltaHand() {
		return deltaHand.get();
	}

	public DoubleProperty deltaHandProperty() {
		return deltaHand;
	}

	public void setDeltaHand(double deltaHand) {
		this.deltaHand.set(deltaHand);
	}

	public double getDeltaCNY() {
		return deltaCNY.get();
	}

	public DoubleProperty deltaCNYProperty() {
		return deltaCNY;
	}

	public void setDeltaCNY(double deltaCNY) {
		this.deltaCNY.set(deltaCNY);
	}

	public double getGamma() {
		return gamma.get();
	}

	 public DoubleProperty gammaProperty() {
	 return gamma;
	 }

	public void setGamma(double gamma) {
		this.gamma.set(gamma);
	}

	public double getGammaCNY() {
		return gammaCNY.get();
	}

	public DoubleProperty gammaCNYProperty() {
		return gammaCNY;
	}

	public void setGammaCNY(double gammaCNY) {
		this.gammaCNY.set(gammaCNY);
	}

	public double getVega() {
		return vega.get();
	}

	 public DoubleProperty vegaProperty() {
	 return vega;
	 }

	public void setVega(double vega) {
		this.vega.set(vega);
	}

	public double getTheta() {
		return theta.get();
	}

	 public DoubleProperty thetaProperty() {
	 return theta;
	 }

	public void setTheta(double theta) {
		this.theta.set(theta);
	}

	public double getRho() {
		return rho.get();
	}

	 public DoubleProperty rhoProperty() {
	 return rho;
	 }

	public void setRho(double rho) {
		this.rho.set(rho);
	}

	public String getProductDesc() {
		return productDesc.get();
	}

	 public StringProperty productDescProperty() {
	 return productDesc;
	 }

	public void setProductDesc(String productDesc) {
		this.productDesc.set(productDesc);
	}

	public double getOpponentPx() {
		return opponentPx.get();
	}

	 public DoubleProperty opponentPxProperty() {
	 return opponentPx;
	 }

	public void setOpponentPx(double opponentPx) {
		this.opponentPx.set(opponentPx);
	}

	public double getOpponentPnl() {
		return opponentPnl.get();
	}

	 public DoubleProperty opponentPnlProperty() {
	 return opponentPnl;
	 }

	public void setOpponentPnl(double opponentPnl) {
		this.opponentPnl.set(opponentPnl);
	}

	public double getOpponentTradePnl() {
		return opponentTradePnl.get();
	}

	 public DoubleProperty opponentTradePnlProperty() {
	 return opponentTradePnl;
	 }

	public void setOpponentTradePnl(double opponentTradePnl) {
		this.opponentTradePnl.set(opponentTradePnl);
	}

	public double getOpponentPositionPnl() {
		return opponentPositionPnl.get();
	}

	 public DoubleProperty opponentPositionPnlProperty() {
	 return opponentPositionPnl;
	 }

	public void setOpponentPositionPnl(double opponentPositionPnl) {
		this.opponentPositionPnl.set(opponentPositionPnl);
	}

	public double getLastPx2() {
		return lastPx2.get();
	}

	 public DoubleProperty lastPx2Property() {
	 return lastPx2;
	 }

	public void setLastPx2(double lastPx2) {
		this.lastPx2.set(lastPx2);
	}

	public double getLastPnl() {
		return lastPnl.get();
	}

	 public DoubleProperty lastPnlProperty() {
	 return lastPnl;
	 }

	public void setLastPnl(double lastPnl) {
		this.lastPnl.set(lastPnl);
	}

	public double getLastPositionPnl() {
		return lastPositionPnl.get();
	}

	 public DoubleProperty lastPositionPnlProperty() {
	 return lastPositionPnl;
	 }

	public void setLastPositionPnl(double lastPositionPnl) {
		this.lastPositionPnl.set(lastPositionPnl);
	}

	public double getLastTradePnl() {
		return lastTradePnl.get();
	}

	 public DoubleProperty lastTradePnlProperty() {
	 return lastTradePnl;
	 }

	public void setLastTradePnl(double lastTradePnl) {
		this.lastTradePnl.set(lastTradePnl);
	}

	public double getTradeFee() {
		return tradeFee.get();
	}

	 public DoubleProperty tradeFeeProperty() {
	 return tradeFee;
	 }

	public void setTradeFee(double tradeFee) {
		this.tradeFee.set(tradeFee);
	}

	public double getDeltaContract() {
		return deltaContract.get();
	}

	 public DoubleProperty deltaContractProperty() {
	 return deltaContract;
	 }

	public void setDeltaContract(double deltaContract) {
		this.deltaContract.set(deltaContract);
	}

	/**
	 * Replaces the property object instead of its value. Anything that fetched the old one through
	 * deltaContractProperty keeps watching the old object, and passing null makes every later get
	 * or set throw NullPointerException.
	 */
	public void setDeltaContract(DoubleProperty deltaContract) {
		this.deltaContract = deltaContract;
	}

	public double getTheoVolMid() {
		return theoVolMid.get();
	}

	 public DoubleProperty theoVolMidProperty() {
	 return theoVolMid;
	 }

	public void setTheoVolMid(double theoVolMid) {
		this.theoVolMid.set(theoVolMid);
	}

	/**
	 * Replaces the property object like setDeltaContract(DoubleProperty). Listeners on the
	 * previous object see no later values, and null breaks the later get and set calls.
	 */
	public void setTheoVolMid(DoubleProperty theoVolMid) {
		this.theoVolMid = theoVolMid;
	}

	public PutOrCall getPutOrCall() {
		return putOrCall;
	}

	/**
	 * Plain reference with no check on whether isOption is set.
	 */
	public void setPutOrCall(PutOrCall putOrCall) {
		this.putOrCall = putOrCall;
	}

	public boolean isOption() {
		return isOption;
	}

	public void setOption(boolean option) {
		isOption = option;
	}

	public String getPcContract() {
		return pcContract;
	}

	public void setPcContract(String pcContract) {
		this.pcContract = pcContract;
	}

	/**
	 * Bound to today's counts until setPosition is called; writing to it directly while bound
	 * throws.
	 */
	public StringProperty positionProperty() {
		return position;
	}

	public double getSettlePx() {
		return settlePx.get();
	}

	 public DoubleProperty settlePxProperty() {
	 return settlePx;
	 }

	public void setSettlePx(double settlePx) {
		this.settlePx.set(settlePx);
	}

	public double getSettlePnl() {
		return settlePnl.get();
	}

	 public DoubleProperty settlePnlProperty() {
	 return settlePnl;
	 }

	public void setSettlePnl(double settlePnl) {
		this.settlePnl.set(settlePnl);
	}

	public double getSettleTradePnl() {
		return settleTradePnl.get();
	}

	 public DoubleProperty settleTradePnlProperty() {
	 return settleTradePnl;
	 }

	public void setSettleTradePnl(double settleTradePnl) {
		this.settleTradePnl.set(settleTradePnl);
	}

	public double getSettlePositionPnl() {
		return settlePositionPnl.get();
	}

	 public DoubleProperty settlePositionPnlProperty() {
	 return settlePositionPnl;
	 }

	public void setSettlePositionPnl(double settlePositionPnl) {
		this.settlePositionPnl.set(settlePositionPnl);
	}

	public double getClosePx() {
		return closePx.get();
	}

	 public DoubleProperty closePxProperty() {
	 return closePx;
	 }

	public void setClosePx(double closePx) {
		this.closePx.set(closePx);
	}

	public double getClosePnl() {
		return closePnl.get();
	}

	 public DoubleProperty closePnlProperty() {
	 return closePnl;
	 }

	public void setClosePnl(double closePnl) {
		this.closePnl.set(closePnl);
	}

	public double getCloseTradePnl() {
		return closeTradePnl.get();
	}

	 public DoubleProperty closeTradePnlProperty() {
	 return closeTradePnl;
	 }

	public void setCloseTradePnl(double closeTradePnl) {
		this.closeTradePnl.set(closeTradePnl);
	}

	public double getClosePositionPnl() {
		return closePositionPnl.get();
	}

	 public DoubleProperty closePositionPnlProperty() {
	 return closePositionPnl;
	 }

	public void setClosePositionPnl(double closePositionPnl) {
		this.closePositionPnl.set(closePositionPnl);
	}

	public double getDeltaBase() {
		return deltaBase.get();
	}

	 public DoubleProperty deltaBaseProperty() {
	 return deltaBase;
	 }

	public void setDeltaBase(double deltaBase) {
		this.deltaBase.set(deltaBase);
	}

	public double getGammaBase() {
		return gammaBase.get();
	}

	 public DoubleProperty gammaBaseProperty() {
	 return gammaBase;
	 }

	public void setGammaBase(double gammaBase) {
		this.gammaBase.set(gammaBase);
	}

	public double getVegaBase() {
		return vegaBase.get();
	}

	 public DoubleProperty vegaBaseProperty() {
	 return vegaBase;
	 }

	public void setVegaBase(double vegaBase) {
		this.vegaBase.set(vegaBase);
	}

	public double getThetaBase() {
		return thetaBase.get();
	}

	 public DoubleProperty thetaBaseProperty() {
	 return thetaBase;
	 }

	public void setThetaBase(double thetaBase) {
		this.thetaBase.set(thetaBase);
	}

	public double getRhoBase() {
		return rhoBase.get();
	}

	 public DoubleProperty rhoBaseProperty() {
	 return rhoBase;
	 }

	public void setRhoBase(double rhoBase) {
		this.rhoBase.set(rhoBase);
	}

	public int getUserId() {
		return userId;
	}

	public double getDeltaCashOnePercent() {
		return deltaCashOnePercent.get();
	}

	public DoubleProperty deltaCashOnePercentProperty() {
		return deltaCashOnePercent;
	}

	public void setDeltaCashOnePercent(double deltaCashOnePercent) {
		this.deltaCashOnePercent.set(deltaCashOnePercent);
	}

	public double getGammaCashOnePercent() {
		return gammaCashOnePercent.get();
	}

	public DoubleProperty gammaCashOnePercentProperty() {
		return gammaCashOnePercent;
	}

	public void setGammaCashOnePercent(double gammaCashOnePercent) {
		this.gammaCashOnePercent.set(gammaCashOnePercent);
	}

	public int getDtm() {
		return dtm.get();
	}

	public IntegerProperty dtmProperty() {
		return dtm;
	}

	public void setDtm(int dtm) {
		this.dtm.set(dtm);
	}

	/**
	 * Plain field, carried into both copies.
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}

	public PositionHelper.TreeTitleType getTreeTitleType() {
		return treeTitleType;
	}

	/**
	 * Stored as given; this class never reads it except to copy it.
	 */
	public void setTreeTitleType(PositionHelper.TreeTitleType treeTitleType) {
		this.treeTitleType = treeTitleType;
	}

	public double getPricingTheoPx() {
		return pricingTheoPx.get();
	}

	public DoubleProperty pricingTheoPxProperty() {
		return pricingTheoPx;
	}

	public void setPricingTheoPx(double pricingTheoPx) {
		this.pricingTheoPx.set(pricingTheoPx);
	}

	public double getPricingTheoPnl() {
		return pricingTheoPnl.get();
	}

	public DoubleProperty pricingTheoPnlProperty() {
		return pricingTheoPnl;
	}

	public void setPricingTheoPnl(double pricingTheoPnl) {
		this.pricingTheoPnl.set(pricingTheoPnl);
	}

	public double getPricingTheoPositionPnl() {
		return pricingTheoPositionPnl.get();
	}

	public DoubleProperty pricingTheoPositionPnlProperty() {
		return pricingTheoPositionPnl;
	}

	public void setPricingTheoPositionPnl(double pricingTheoPositionPnl) {
		this.pricingTheoPositionPnl.set(pricingTheoPositionPnl);
	}

	public double getPricingTheoTradePnl() {
		return pricingTheoTradePnl.get();
	}

	public DoubleProperty pricingTheoTradePnlProperty() {
		return pricingTheoTradePnl;
	}

	public void setPricingTheoTradePnl(double pricingTheoTradePnl) {
		this.pricingTheoTradePnl.set(pricingTheoTradePnl);
	}

	public double getPrevSettlement() {
		return prevSettlement.get();
	}

	public DoubleProperty prevSettlementProperty() {
		return prevSettlement;
	}

	public void setPrevSettlement(double prevSettlement) {
		this.prevSettlement.set(prevSettlement);
	}

	public int getTradeAdjustment() {
		return tradeAdjustment.get();
	}

	public IntegerProperty tradeAdjustmentProperty() {
		return tradeAdjustment;
	}

	public void setTradeAdjustment(int tradeAdjustment) {
		this.tradeAdjustment.set(tradeAdjustment);
	}

	/**
	 * Reflects the binding's product of net position and rate until setMargin is called.
	 */
	public double getMargin() {
		return margin.get();
	}

	public DoubleProperty marginProperty() {
		return margin;
	}

	/**
	 * Drops the binding before writing. After this call, changes to the net position or to either
	 * rate no longer move margin for the life of this row.
	 */
	public void setMargin(double margin) {
		this.margin.unbind();
		this.margin.set(margin);
	}

	public double getBaseLongMargin() {
		return baseLongMargin.get();
	}

	public DoubleProperty baseLongMarginProperty() {
		return baseLongMargin;
	}

	/**
	 * Only affects margin when the net position is positive and the binding is still in place.
	 */
	public void setBaseLongMargin(double baseLongMargin) {
		this.baseLongMargin.set(baseLongMargin);
	}

	public double getBaseShortMargin() {
		return baseShortMargin.get();
	}

	public DoubleProperty baseShortMarginProperty() {
		return baseShortMargin;
	}

	/**
	 * Only affects margin when the net position is negative and the binding is still in place.
	 */
	public void setBaseShortMargin(double baseShortMargin) {
		this.baseShortMargin.set(baseShortMargin);
	}

	public double getGammaOnePercent() {
		return gammaOnePercent.get();
	}

	public DoubleProperty gammaOnePercentProperty() {
		return gammaOnePercent;
	}

	/**
	 * Plain store; nothing derives it from gamma or gammaCashOnePercent.
	 */
	public void setGammaOnePercent(double gammaOnePercent) {
		this.gammaOnePercent.set(gammaOnePercent);
	}
}
