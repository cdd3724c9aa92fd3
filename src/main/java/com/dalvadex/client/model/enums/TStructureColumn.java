/*
 * Lists the columns of a strike-centred table, each with a header key and separate sort positions
 * for the call side and the put side. Call indices mostly fall and put indices mostly rise down
 * the list, so one side is ordered roughly as the mirror of the other: PRODUCT_ID has call 5510
 * and put 10, while EX_REQ_R has call 10 and put 5510.
 */
package com.dalvadex.client.model.enums;

public enum TStructureColumn {
	/**
	 * STRIKE and TOT_POS are the only entries that share an index, both 0 on both sides; every
	 * other call index and every other put index is distinct.
	 */
	STRIKE("Strike", 0, 0),
	TOT_POS("Tot.Pos", 0, 0),
	PRODUCT_ID("Contract", 5510, 10),
	PRODUCT_NAME("Name", 5410, 20),
	BID_SIZE("B.Size", 5010, 30),
	BID_PRICE("Bid", 5110, 40),
	ASK_PRICE("Ask", 5210, 50),
	ASK_SIZE("A.Size", 5310, 60),
	LAST_PRICE("Last", 4910, 70),
	WIDTH_TICK("WidthTK", 4810, 80),
	VOLUME("Volume", 4710, 90),
	OPEN_INTEREST("OpenInterest", 4610, 100),
	CHANGE("Change", 4510, 110),
	CHANGE_PERCENT("ChangePercent", 4410, 120),
	OPEN_PRICE("Open", 4310, 130),
	HIGH_PRICE("High", 4210, 140),
	LOW_PRICE("Low", 4110, 150),
	PRE_SETTLE("Pre.Settle", 4010, 160),
	PRE_CLOSE("Pre.Close", 3910, 170),
	SETTLEMENT_PRICE("Settlement", 3810, 180),
	CLOSE_PRICE("ClosePx", 3710, 190),
	UPDATE_TIME("UpdateTime", 3610, 210),

	/**
	 * This block holds the volatility, theoretical price and greek columns, whose put indices
	 * climb in steps of 100 from 310.
	 */
	THEO_BID_VOL("T.V.Bid", 3310, 310),
	THEO_MID_VOL("T.V.Mid", 3410, 410),
	THEO_ASK_VOL("T.V.Ask", 3510, 510),
	BID_VOL("I.V.Bid", 3010, 610),
	MID_VOL("I.V.Mid", 3110, 710),
	ASK_VOL("I.V.Ask", 3210, 810),
	HEDGE_VOL("H.V", 2910, 910),
	THEO_BID("Th.Bid", 2610, 1010),
	THEO_MID("Th.Mid", 2710, 1110),
	THEO_ASK("Th.Ask", 2810, 1210),
	DELTA_T("DELTA.t", 2510, 1310),
	GAMMA_T("GAMMA.t", 2410, 1410),
	VEGA_T("VEGA.t", 2310, 1510),
	THETA_T("THETA.t", 2210, 1610),
	RHO_T("RHO.t", 2110, 1710),
	HEDGE_MID("Hg.Mid", 2010, 1810),
	DELTA_H("DELTA.h", 1910, 1910),
	GAMMA_H("GAMMA.h", 1810, 2010),
	VEGA_H("VEGA.h", 1710, 2110),
	THETA_H("THETA.h", 1610, 2210),
	RHO_H("RHO.h", 1510, 2310),
	Q_BID_PRICE("Q.Bid", 1310, 2410),
	Q_ASK_PRICE("Q.Ask", 1410, 2510),
	BID_MM_ENABLE("Q.B", 1110, 2610),
	ASK_MM_ENABLE("Q.A", 1210, 2710),
	BID_MM_QTY("Q.Bid.Qty", 910, 2810),
	ASK_MM_QTY("Q.Ask.Qty", 1010, 2910),
	QUOTE_W_TK("Q.W.Tk", 810, 3010),
	QUOTE_SPREAD("Q.Spr.Tick", 710, 3110),
	QUOTE_TICK("Q.Tick", 610, 3210),
	QUOTE_FD_QTY("Q.Fd.Qty", 510, 3310),
	OFFSET("Q.Offset", 410, 3400),
	HUNG_PROTECT("Q.Protect", 310, 3510),
	/**
	 * Q_OP_ASK_ENABLE is declared before Q_OP_BID_ENABLE yet has the larger index on both sides
	 * (306/3521 against 305/3520), so sort order cannot be taken from declaration order or
	 * ordinal().
	 */
	Q_OP_ASK_ENABLE("Q.Sc.Ask", 306, 3521),
	Q_OP_BID_ENABLE("Q.Sc.Bid", 305, 3520),
	Q_OP_TICK("Q.Sc.Tick", 300, 3525),
	PEG("Peg", 290, 3530),
	PEG_RATIO("Peg.Ratio", 289, 3531),
	PEG_RANGE_TK("Peg.Range.Tk", 288, 3532),
	PEG_OFFSET_TK("Peg.Offset.Tk", 287, 3533),

	EE_BID_PX("E.Bid", 190, 3610),
	EE_ASK_PX("E.Ask", 210, 3710),
	EE_BID_ENABLE("E.B", 170, 3810),
	EE_ASK_ENABLE("E.A", 180, 3910),
	EE_BID_QTY("E.Bid.Qty", 150, 4010),
	EE_ASK_QTY("E.Ask.Qty", 160, 4110),
	EE_SPREAD("E.Spr.Tick", 140, 4210),
	EE_FD_QTY("E.Fd.Qty", 130, 4310),
	RFQ("RFQ", 120, 4410),
	RFQ_CNT("RFQ.Cnt", 110, 4510),
	CLOSE_POSITION("Trd.Close", 100, 4610),
	MM_TRADED_CNT("Trd.Cnt", 90, 4710),
	MM_CANCELED_CNT("Canc.Cnt", 80, 4810),
	POSITION("DayPos", 70, 4910),
	TRADED_CNT_CONTACT("tradedCnt", 60, 5010),
	NET_POSITION("Net.Pos", 50, 5110),

	RSP("Rsp", 40, 5210),
	RSP_CNT("Rsp.Cnt", 30, 5310),
	EX_SPR_TICK("EX.W.Tk", 28, 5350),
	EX_QT("EX.W", 25, 5390),
	EX_REQ_Q("Ex.Req.Q", 20, 5410),
	EX_REQ_R("Ex.Req.R", 10, 5510),
	;

	/**
	 * Header text for the column; it is exposed with the two sort indices through the getters
	 * below, and none of the three is reassigned after construction.
	 */
	private String columnKey;
	private int callSortIndex;
	private int putSortIndex;

	TStructureColumn(String columnKey, int callSortIndex, int putSortIndex) {
		this.columnKey = columnKey;
		this.callSortIndex = callSortIndex;
		this.putSortIndex = putSortIndex;
	}

	public String getColumnKey() {
		return columnKey;
	}

	public int getCallSortIndex() {
		return callSortIndex;
	}

	public int getPutSortIndex() {
		return putSortIndex;
	}
}
