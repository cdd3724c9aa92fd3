/*
 * Adapts a list of option-chain rows for a Swing table, where each row supplies both a call side
 * and a put side. The constructor keeps only the columns marked visible and orders the same
 * visible set twice, once by call sort index and once by put sort index. It also builds a middle
 * block in which the strike column is always kept. Every index method (getColumn, getColumnIndex,
 * getPutOrCallAt, getColumnCount) relies on the layout "call block, middle block, put block". Cell
 * values come from two switch methods that pick the call or the put property of the row.
 */
package com.dalvadex.client.swing;

import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.common.messages.PutOrCall;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TStructureJtableModel extends AbstractTableModel {

	private static final long serialVersionUID = -8253174573817476681L;

	private static final Logger LOGGER = LoggerFactory.getLogger(TStructureJtableModel.class);

	/**
	 * Visible side columns in call sort order; they fill view indexes 0 to callColumn.size()-1.
	 */
	private List<TStructureColumn> callColumn;
	/**
	 * Middle block after the call columns. Strike is kept unconditionally and the other entries
	 * only when visible, in the order the constructor received them.
	 */
	private List<TStructureColumn> midColumn;
	/**
	 * The same visible set as callColumn, so the two lists are always the same size, but ordered
	 * by put sort index; it fills the indexes after the middle block.
	 */
	private List<TStructureColumn> putColumn;

	/**
	 * Kept by reference rather than copied, so changes the caller makes to the list show up in
	 * getRowCount and getValueAt without rebuilding the model.
	 */
	private List<TStructure> data;

	/**
	 * A column whose key is absent from columnVisibleConfig, or maps to null, counts as hidden.
	 * Example: with visible A (call index 2, put index 0) and B (call index 1, put index 1),
	 * callColumn becomes [B, A] and putColumn becomes [A, B].
	 */
	public TStructureJtableModel(List<TStructureColumn> column, List<TStructureColumn> midColumn, Map<TStructureColumn, Boolean> columnVisibleConfig, List<TStructure> data) {
		List<TStructureColumn> newColumn = new ArrayList<>();
		for (TStructureColumn tStructureColumn : column) {
			Boolean visible = columnVisibleConfig.get(tStructureColumn);
			if (null != visible && visible) {
				newColumn.add(tStructureColumn);
			}
		}
		// Sorting a fresh copy for each side lets the put side mirror the call side in its own
		// order while holding the same members.
		callColumn = new ArrayList<>(newColumn);
		callColumn.sort(Comparator.comparingInt(TStructureColumn::getCallSortIndex));
		putColumn = new ArrayList<>(newColumn);
		putColumn.sort(Comparator.comparingInt(TStructureColumn::getPutSortIndex));

		// the strike column is always shown, other middle columns only when configured visible
		this.midColumn = new ArrayList<>();
		// Membership is decided by this loop, so the middle block keeps the caller's order and is
		// never sorted.
		for (TStructureColumn tStructureColumn : midColumn) {
			if (tStructureColumn != TStructureColumn.STRIKE) {
				Boolean visible = columnVisibleConfig.get(tStructureColumn);
				if (null != visible && visible) {
					this.midColumn.add(tStructureColumn);
				}
			} else {
				this.midColumn.add(tStructureColumn);
			}
		}

		this.data = data;
	}

	/**
	 * Delegates to AbstractTableModel, which compares the name against getColumnName for each
	 * index, so the match is made against the localized header text.
	 */
	@Override
	public int findColumn(String columnName) {
		return super.findColumn(columnName);
	}

	/**
	 * Header text is the resource bundle entry for the column key. Call and put columns of the
	 * same type therefore share one header, and a key missing from the bundle throws
	 * MissingResourceException.
	 */
	@Override
	public String getColumnName(int columnIndex) {
		return FxmlBeanConfiguration.resourceBundle.getString(getColumnKey(columnIndex));
	}

	/**
	 * Same lookup as above, keyed directly by column type instead of view position.
	 */
	public String getColumnName(TStructureColumn column) {
		return FxmlBeanConfiguration.resourceBundle.getString(column.getColumnKey());
	}

	/**
	 * Only the first callColumn.size() indexes count as call. Middle indexes return false, which
	 * sends them to the put switch in getValueAt and getBooleanValueAt.
	 */
	public boolean isCall(int columnIndex) {
		return columnIndex < callColumn.size();
	}

	// columns are laid out as call columns, then middle columns, then put columns
	public TStructureColumn getColumn(int columnIndex) {
		// Example with 3 call, 2 middle and 3 put columns: index 6 becomes put index 1, index 4
		// becomes middle index 1, and index 2 stays call index 2. An index below 0 or at or beyond
		// getColumnCount throws from List.get.
		if (columnIndex >= callColumn.size() + midColumn.size()) {
			columnIndex -= callColumn.size() + midColumn.size();
			return putColumn.get(columnIndex);
		} else if (columnIndex >= callColumn.size()) {
			columnIndex -= callColumn.size();
			return midColumn.get(columnIndex);
		}
		return callColumn.get(columnIndex);
	}

	/**
	 * Resolves the view position to a column type first, so the same bounds rules as getColumn
	 * apply.
	 */
	public String getColumnKey(int columnIndex) {
		return getColumn(columnIndex).getColumnKey();
	}

	/**
	 * Returns the call and put positions of a side column, or a single position for strike and
	 * total position.
	 */
	public int[] getColumnIndex(TStructureColumn column) {
		if (column == TStructureColumn.STRIKE) {
			// Strike is mapped to the first middle slot, which is callColumn.size().
			return new int[] { callColumn.size() };
		} else if (column == TStructureColumn.TOT_POS) {
			// Total position is mapped to the last middle slot, callColumn.size() +
			// midColumn.size() - 1.
			return new int[] { callColumn.size() + midColumn.size() - 1 };
		} else {
			// Presence is tested on callColumn only; putColumn has the same members, so its index
			// is assumed to exist. A hidden column, or a middle column other than the two handled
			// above, returns null. Example: 3 call and 2 middle columns, with the column at call
			// index 1 and put index 2, gives {1, 7}.
			int index = callColumn.indexOf(column);
			if (index < 0) {
				return null;
			}
			return new int[] { index, callColumn.size() + midColumn.size() + putColumn.indexOf(column) };
		}
	}

	/**
	 * Single-position variant of the method above. It returns -1 where that one returns null, and
	 * also when putOrCall is neither CALL nor PUT.
	 */
	public int getColumnIndex(TStructureColumn column, PutOrCall putOrCall) {
		if (column == TStructureColumn.STRIKE) {
			return callColumn.size();
		} else if (column == TStructureColumn.TOT_POS) {
			return callColumn.size() + midColumn.size() - 1;
		} else {
			int index = callColumn.indexOf(column);
			if (index < 0) {
				return -1;
			}
			// The side argument is ignored for strike and total position, which were handled
			// above; here it chooses between the call index and the offset put index.
			if (putOrCall == PutOrCall.CALL) {
				return index;
			} else if (putOrCall == PutOrCall.PUT) {
				return callColumn.size() + midColumn.size() + putColumn.indexOf(column);
			} else {
				return -1;
			}
		}
	}

	@Override
	public int getRowCount() {
		return data.size();
	}

	/**
	 * Both side lists hold the same visible set, so doubling the call count equals call + put.
	 * Example: 3 side and 2 middle columns give 8.
	 */
	@Override
	public int getColumnCount() {
		return callColumn.size() * 2 + midColumn.size();
	}

	/**
	 * Any failure of the lookup, including an out-of-range index, yields null instead of an
	 * exception.
	 */
	public TStructure getRowAt(int rowIndex) {
		try {
			return data.get(rowIndex);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Middle indexes report NULL_VAL. Example with 3 call and 2 middle columns: 1 is CALL, 3 is
	 * NULL_VAL, and 5 is PUT.
	 */
	public PutOrCall getPutOrCallAt(int columnIndex) {
		if (columnIndex >= callColumn.size() + midColumn.size()) {
			return PutOrCall.PUT;
		} else if (columnIndex < callColumn.size()) {
			return PutOrCall.CALL;
		} else {
			return PutOrCall.NULL_VAL;
		}
	}

	/**
	 * Out-of-range rows and a null list give null before any column lookup. Other exceptions, such
	 * as a bad column index, are logged and also turn into null, so rendering keeps going.
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		try {
			if (rowIndex < 0 || data == null || rowIndex >= data.size()) {
				return null;
			}
			TStructure tStructure = data.get(rowIndex);
			TStructureColumn column = getColumn(columnIndex);
			// Middle columns land in the put branch. For strike and total position this gives the
			// same value as the call branch, since both switches read the row-level value.
			if (isCall(columnIndex)) {
				return getCallValueByTStructureColumn(tStructure, column);
			} else {
				return getPutValueByTStructureColumn(tStructure, column);
			}
		} catch (Exception e) {
			LOGGER.error("getValueAt", e);
			return null;
		}
	}

	// true only if the column holds true for every given row
	public boolean getBooleanValueAt(int columnIndex, Set<Integer> modelRows) {
		// The column is resolved once and the side decided once, so every row is read through the
		// same switch.
		TStructureColumn column = getColumn(columnIndex);
		boolean isCall = isCall(columnIndex);
		Object result;
		// An empty set skips the loop and yields true. Example: rows {0, 5} with 3 data rows
		// returns false at row 5, because an out-of-range row counts as not true.
		for (Integer modelRow : modelRows) {
			if (modelRow >= 0 && modelRow < data.size()) {
				TStructure datum = data.get(modelRow);
				if (isCall) {
					result = getCallValueByTStructureColumn(datum, column);
				} else {
					result = getPutValueByTStructureColumn(datum, column);
				}
				// The value is compared through its string form, so a Boolean true or the string
				// "true" (any case) passes. Null, false and any other text stop the scan at once.
				if (result == null || !Boolean.valueOf(result.toString())) {
					return false;
				}
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Editability depends only on the column type and never on the row or the side, so a listed
	 * type is editable in both its call and put columns.
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		TStructureColumn tColumn = getColumn(column);
		return TStructureColumn.BID_MM_QTY == tColumn 
				|| TStructureColumn.ASK_MM_QTY == tColumn
				|| TStructureColumn.EE_BID_QTY == tColumn 
				|| TStructureColumn.EE_ASK_QTY == tColumn
				|| TStructureColumn.QUOTE_TICK == tColumn
				|| TStructureColumn.QUOTE_FD_QTY == tColumn
				|| TStructureColumn.EE_FD_QTY == tColumn
				|| TStructureColumn.TRADED_CNT_CONTACT == tColumn
				|| TStructureColumn.QUOTE_SPREAD == tColumn
				|| TStructureColumn.OFFSET == tColumn
				|| TStructureColumn.EE_SPREAD == tColumn
				|| TStructureColumn.BID_MM_ENABLE == tColumn
				|| TStructureColumn.ASK_MM_ENABLE == tColumn
				|| TStructureColumn.EE_BID_ENABLE == tColumn
				|| TStructureColumn.EE_ASK_ENABLE == tColumn
				|| TStructureColumn.RFQ == tColumn
				|| TStructureColumn.RSP == tColumn
				|| TStructureColumn.HUNG_PROTECT == tColumn
				|| TStructureColumn.CLOSE_POSITION == tColumn
				|| TStructureColumn.EX_SPR_TICK == tColumn
				|| TStructureColumn.EX_QT == tColumn
				|| TStructureColumn.Q_OP_BID_ENABLE == tColumn
				|| TStructureColumn.Q_OP_ASK_ENABLE == tColumn
				|| TStructureColumn.Q_OP_TICK == tColumn
				|| TStructureColumn.PEG == tColumn
				|| TStructureColumn.PEG_OFFSET_TK == tColumn
				|| TStructureColumn.PEG_RANGE_TK == tColumn
				|| TStructureColumn.PEG_RATIO == tColumn
		;
	}

	/**
	 * Maps a column type to the matching call-side property of the row. Strike, product id and
	 * product name are read through plain getters, while the rest read the current value of a
	 * call-side property.
	 */
	private Object getCallValueByTStructureColumn(TStructure tStructure, TStructureColumn tStructureColumn) {
		switch (tStructureColumn) {
		case STRIKE:
			return tStructure.getStrike();
		case BID_PRICE:
			return tStructure.callBidPriceProperty().get();
		case BID_SIZE:
			return tStructure.callBidSizeProperty().get();
		case ASK_PRICE:
			return tStructure.callOfferPriceProperty().get();
		case ASK_SIZE:
			return tStructure.callOfferSizeProperty().get();
		case LAST_PRICE:
			return tStructure.callLastPxProperty().get();
		case WIDTH_TICK:
			return tStructure.callWidthTickProperty().get();
		case SETTLEMENT_PRICE:
			return tStructure.callSettleProperty().get();
		case CLOSE_PRICE:
			return tStructure.callCloseProperty().get();
		case VOLUME:
			return tStructure.callVolumeProperty().get();
		case OPEN_INTEREST:
			return tStructure.callOpenPositionProperty().get();
		case CHANGE:
			return tStructure.callChangeProperty().get();
		case CHANGE_PERCENT:
			return tStructure.callChangePercentProperty().get();
		case OPEN_PRICE:
			return tStructure.callOpenPxProperty().get();
		case HIGH_PRICE:
			return tStructure.callHighPxProperty().get();
		case LOW_PRICE:
			return tStructure.callLowPxProperty().get();
		case PRE_SETTLE:
			return tStructure.callPreSettleProperty().get();
		case PRE_CLOSE:
			return tStructure.callPreCloseProperty().get();
		case UPDATE_TIME:
			return tStructure.callUpdateTimeProperty().get();
		case PRODUCT_ID:
			return tStructure.getCallProductId();
		case PRODUCT_NAME:
			return tStructure.getCallProductName();
		case Q_BID_PRICE:
			return tStructure.callTheoBidProperty().get();
		case Q_ASK_PRICE:
			return tStructure.callTheoAskProperty().get();
		case BID_VOL:
			return tStructure.callBidVolProperty().get();
		case MID_VOL:
			return tStructure.callMidVolProperty().get();
		case ASK_VOL:
			return tStructure.callOfferVolProperty().get();
		case THEO_BID_VOL:
			return tStructure.callTheoBidVolProperty().get();
		case THEO_MID_VOL:
			return tStructure.callTheoMidVolProperty().get();
		case THEO_ASK_VOL:
			return tStructure.callTheoAskVolProperty().get();
		case THEO_BID:
			return tStructure.callTheoBidOriginalProperty().get();
		case THEO_MID:
			return tStructure.callTheoMidOriginalProperty().get();
		case THEO_ASK:
			return tStructure.callTheoAskOriginalProperty().get();
		case HEDGE_VOL:
			return tStructure.callHedgeVolProperty().get();
		case DELTA_T:
			return tStructure.callDeltaProperty().get();
		case GAMMA_T:
			return tStructure.callGammaProperty().get();
		case VEGA_T:
			return tStructure.callVegaProperty().get();
		case THETA_T:
			return tStructure.callThetaProperty().get();
		case RHO_T:
			return tStructure.callRhoProperty().get();
		case HEDGE_MID:
			return tStructure.callHedgeMidOriginalProperty().get();
		case DELTA_H:
			return tStructure.callHDeltaProperty().get();
		case GAMMA_H:
			return tStructure.callHGammaProperty().get();
		case VEGA_H:
			return tStructure.callHVegaProperty().get();
		case THETA_H:
			return tStructure.callHThetaProperty().get();
		case RHO_H:
			return tStructure.callHRhoProperty().get();
		case MM_CANCELED_CNT:
			return tStructure.callMMCanceledCntProperty().get();
		case MM_TRADED_CNT:
			return tStructure.callMMTradedCntProperty().get();
		case BID_MM_QTY:
			return tStructure.callBidMMQtyProperty().get();
		case ASK_MM_QTY:
			return tStructure.callAskMMQtyProperty().get();
		case BID_MM_ENABLE:
			return tStructure.callBidMMEnableProperty().get();
		case ASK_MM_ENABLE:
			return tStructure.callAskMMEnableProperty().get();
		case CLOSE_POSITION:
			return tStructure.callClosePositionProperty().get();
		case HUNG_PROTECT:
			return tStructure.callHungProtectProperty().get();
		case POSITION:
			return tStructure.callPositionProperty().get();
		case NET_POSITION:
			return tStructure.callNetPositionProperty().get();
		case QUOTE_TICK:
			return tStructure.callQuoteTickProperty().get();
		case RFQ:
			return tStructure.callRfqEnableProperty().get();
		case RFQ_CNT:
			return tStructure.callRfqCntProperty().get();
		case EE_BID_ENABLE:
			return tStructure.callBidEEEnableProperty().get();
		case EE_ASK_ENABLE:
			return tStructure.callAskEEEnableProperty().get();
		case EE_BID_PX:
			return tStructure.callTheoEeBidPxProperty().get();
		case EE_ASK_PX:
			return tStructure.callTheoEeAskPxProperty().get();
		case QUOTE_SPREAD:
			return tStructure.callQuoteSpreadProperty().get();
		case OFFSET:
			return tStructure.callOffsetProperty().get();
		case EE_SPREAD:
			return tStructure.callEESpreadProperty().get();
		case EE_BID_QTY:
			return tStructure.callBidEEQtyProperty().get();
		case EE_ASK_QTY:
			return tStructure.callAskEEQtyProperty().get();
		case RSP:
			return tStructure.callRspRfqEnableProperty().get();
		case RSP_CNT:
			return tStructure.callRspCountProperty().get();
		case QUOTE_W_TK:
			return tStructure.callTkWidthProperty().get();
		case EE_FD_QTY:
			return tStructure.callEEFdQtyProperty().get();
		case QUOTE_FD_QTY:
			return tStructure.callFdQtyProperty().get();
		case EX_REQ_Q:
			return tStructure.callExchangeRequireQuoteProperty().get();
		case EX_REQ_R:
			return tStructure.callExchangeRequireRspProperty().get();
		case TRADED_CNT_CONTACT:
			return tStructure.callTradedCntLimitProperty().get();
		// Total position is read from the same row-level property on both sides.
		case TOT_POS:
			return tStructure.totPosProperty().get();
		case EX_QT:
			return tStructure.callExQtProperty().get();
		case EX_SPR_TICK:
			return tStructure.callExSprTkProperty().get();
		case Q_OP_ASK_ENABLE:
			return tStructure.callOpAskEnableProperty().get();
		case Q_OP_BID_ENABLE:
			return tStructure.callOpBidEnableProperty().get();
		case Q_OP_TICK:
			return tStructure.callOpTkProperty().get();
		case PEG:
			return tStructure.callPegEnableProperty().get();
		case PEG_OFFSET_TK:
			return tStructure.callPegOffsetTkProperty().get();
		case PEG_RANGE_TK:
			return tStructure.callPegRangeTkProperty().get();
		case PEG_RATIO:
			return tStructure.callPegRatioProperty().get();

		// Column types without a case here fall through and yield null, so such cells render empty
		// and fail getBooleanValueAt.
		default:
			break;
		}
		return null;
	}

	/**
	 * Put-side mirror of the call switch: each case reads the put counterpart of the same
	 * property. Strike and total position are shared with the call side, and unknown types also
	 * give null.
	 */
	private Object getPutValueByTStructureColumn(TStructure tStructure, TStructureColumn tStructureColumn) {
		switch (tStructureColumn) {
		// Strike comes from the row, so the middle strike cell shows the same value whichever
		// switch serves it.
		case STRIKE:
			return tStructure.getStrike();
		case BID_PRICE:
			return tStructure.putBidPriceProperty().get();
		case BID_SIZE:
			return tStructure.putBidSizeProperty().get();
		case ASK_PRICE:
			return tStructure.putOfferPriceProperty().get();
		case ASK_SIZE:
			return tStructure.putOfferSizeProperty().get();
		case LAST_PRICE:
			return tStructure.putLastPxProperty().get();
		case WIDTH_TICK:
			return tStructure.putWidthTickProperty().get();
		case SETTLEMENT_PRICE:
			return tStructure.putSettleProperty().get();
		case CLOSE_PRICE:
			return tStructure.putCloseProperty().get();
		case VOLUME:
			return tStructure.putVolumeProperty().get();
		case OPEN_INTEREST:
			return tStructure.putOpenPositionProperty().get();
		case CHANGE:
			return tStructure.putChangeProperty().get();
		case CHANGE_PERCENT:
			return tStructure.putChangePercentProperty().get();
		case OPEN_PRICE:
			return tStructure.putOpenPxProperty().get();
		case HIGH_PRICE:
			return tStructure.putHighPxProperty().get();
		case LOW_PRICE:
			return tStructure.putLowPxProperty().get();
		case PRE_SETTLE:
			return tStructure.putPreSettleProperty().get();
		case PRE_CLOSE:
			return tStructure.putPreCloseProperty().get();
		case UPDATE_TIME:
			return tStructure.putUpdateTimeProperty().get();
		case PRODUCT_ID:
			return tStructure.getPutProductId();
		case PRODUCT_NAME:
			return tStructure.getPutProductName();
		case Q_BID_PRICE:
			return tStructure.putTheoBidProperty().get();
		case Q_ASK_PRICE:
			return tStructure.putTheoAskProperty().get();
		case BID_VOL:
			return tStructure.putBidVolProperty().get();
		case MID_VOL:
			return tStructure.putMidVolProperty().get();
		case ASK_VOL:
			return tStructure.putOfferVolProperty().get();
		case THEO_BID_VOL:
			return tStructure.putTheoBidVolProperty().get();
		case THEO_MID_VOL:
			return tStructure.putTheoMidVolProperty().get();
		case THEO_ASK_VOL:
			return tStructure.putTheoAskVolProperty().get();
		case THEO_BID:
			return tStructure.putTheoBidOriginalProperty().get();
		case THEO_MID:
			return tStructure.putTheoMidOriginalProperty().get();
		case THEO_ASK:
			return tStructure.putTheoAskOriginalProperty().get();
		case HEDGE_VOL:
			return tStructure.putHedgeVolProperty().get();
		case DELTA_T:
			return tStructure.putDeltaProperty().get();
		case GAMMA_T:
			return tStructure.putGammaProperty().get();
		case VEGA_T:
			return tStructure.putVegaProperty().get();
		case THETA_T:
			return tStructure.putThetaProperty().get();
		case RHO_T:
			return tStructure.putRhoProperty().get();
		case HEDGE_MID:
			return tStructure.putHedgeMidOriginalProperty().get();
		case DELTA_H:
			return tStructure.putHDeltaProperty().get();
		case GAMMA_H:
			return tStructure.putHGammaProperty().get();
		case VEGA_H:
			return tStructure.putHVegaProperty().get();
		case THETA_H:
			return tStructure.putHThetaProperty().get();
		case RHO_H:
			return tStructure.putHRhoProperty().get();
		case MM_CANCELED_CNT:
			return tStructure.putMMCanceledCntProperty().get();
		case MM_TRADED_CNT:
			return tStructure.putMMTradedCntProperty().get();
		case BID_MM_QTY:
			return tStructure.putBidMMQtyProperty().get();
		case ASK_MM_QTY:
			return tStructure.putAskMMQtyProperty().get();
		case BID_MM_ENABLE:
			return tStructure.putBidMMEnableProperty().get();
		case ASK_MM_ENABLE:
			return tStructure.putAskMMEnableProperty().get();
		case CLOSE_POSITION:
			return tStructure.putClosePositionProperty().get();
		case HUNG_PROTECT:
			return tStructure.putHungProtectProperty().get();
		case POSITION:
			return tStructure.putPositionProperty().get();
		case NET_POSITION:
			return tStructure.putNetPositionProperty().get();
		case QUOTE_TICK:
			return tStructure.putQuoteTickProperty().get();
		case RFQ:
			return tStructure.putRfqEnableProperty().get();
		case RFQ_CNT:
			return tStructure.putRfqCntProperty().get();
		case EE_BID_ENABLE:
			return tStructure.putBidEEEnableProperty().get();
		case EE_ASK_ENABLE:
			return tStructure.putAskEEEnableProperty().get();
		case EE_BID_PX:
			return tStructure.putTheoEeBidPxProperty().get();
		case EE_ASK_PX:
			return tStructure.putTheoEeAskPxProperty().get();
		case QUOTE_SPREAD:
			return tStructure.putQuoteSpreadProperty().get();
		case OFFSET:
			return tStructure.putOffsetProperty().get();
		case EE_SPREAD:
			return tStructure.putEESpreadProperty().get();
		case EE_BID_QTY:
			return tStructure.putBidEEQtyProperty().get();
		case EE_ASK_QTY:
			return tStructure.putAskEEQtyProperty().get();
		case RSP:
			return tStructure.putRspRfqEnableProperty().get();
		case RSP_CNT:
			return tStructure.putRspCountProperty().get();
		case QUOTE_W_TK:
			return tStructure.putTkWidthProperty().get();
		case EE_FD_QTY:
			return tStructure.putEEFdQtyProperty().get();
		case QUOTE_FD_QTY:
			return tStructure.putFdQtyProperty().get();
		case EX_REQ_Q:
			return tStructure.putExchangeRequireQuoteProperty().get();
		case EX_REQ_R:
			return tStructure.putExchangeRequireRspProperty().get();
		case TRADED_CNT_CONTACT:
			return tStructure.putTradedCntLimitProperty().get();
		case TOT_POS:
			return tStructure.totPosProperty().get();
		case EX_QT:
			return tStructure.putExQtProperty().get();
		case EX_SPR_TICK:
			return tStructure.putExSprTkProperty().get();
		case Q_OP_ASK_ENABLE:
			return tStructure.putOpAskEnableProperty().get();
		case Q_OP_BID_ENABLE:
			return tStructure.putOpBidEnableProperty().get();
		case Q_OP_TICK:
			return tStructure.putOpTkProperty().get();
		case PEG:
			return tStructure.putPegEnableProperty().get();
		case PEG_OFFSET_TK:
			return tStructure.putPegOffsetTkProperty().get();
		case PEG_RANGE_TK:
			return tStructure.putPegRangeTkProperty().get();
		case PEG_RATIO:
			return tStructure.putPegRatioProperty().get();

		// As on the call side, an unmapped column type ends here and the method returns null.
		default:
			break;
		}
		return null;
	}

}
