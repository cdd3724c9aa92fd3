/*
 * Lets the user move a batch of trades into another portfolio. open takes the trade list as its
 * first parameter, copies it, shows how many trades there are and loads the portfolio choices.
 * yes, run from the dialog or by Enter, asks the backend to change each trade's portfolio and
 * updates the local positions for each one that succeeds. It then closes the dialog and shows the
 * success and failure counts.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.manager.PositionManager;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.model.convert.PortfolioConverter;
import com.dalvadex.client.model.transaction.TransactionDetailProperty;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.common.model.rest.RestResponse;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

import javax.annotation.Resource;

import org.springframework.web.client.HttpClientErrorException;

public class ChangeTradePortfolioController extends BaseDialogController {

	@Resource
	private UserDataManager userDataManager;

	@Resource
	private PositionManager positionManager;

	@FXML
	public Button save;

	@FXML
	public Button cancel;

	@FXML
	public ComboBox<PortfolioProperty> portfolio;

	@FXML
	public Label size;

	/**
	 * Working copy of the trades passed to open; it is cleared on each open so that reopening the
	 * dialog does not add to the previous batch.
	 */
	private List<TransactionDetailProperty> transactionDetailPropertyList = new ArrayList<TransactionDetailProperty>();

	@Override
	public void open(StringBuilder stringBuilder, Object... param) {
		if (param == null) {
			return;
		}
		dialog.setTitle(resourceBundle.getString("TransactionChangePortfolio"));
		transactionDetailPropertyList.clear();
		// param[0] must be a List of TransactionDetailProperty; the cast is unchecked, so any
		// other type fails later, inside the loop in yes.
		transactionDetailPropertyList.addAll((List<TransactionDetailProperty>) param[0]);
		size.setText(transactionDetailPropertyList.size() + "");
		portfolio.setItems(userDataManager.getPortfolioPropertyList());
		portfolio.setConverter(new PortfolioConverter());

		// Escape closes the dialog without changing anything, while Enter runs the same path as
		// the save button.
		dialog.getScene().setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ESCAPE) {
				dialog.close();
			} else if (event.getCode() == KeyCode.ENTER) {
				yes();
			}
		});
	}

	/**
	 * 修改组合
	 */
	public void yes() {

		PortfolioProperty portfolioProperty = portfolio.getSelectionModel().getSelectedItem();

		// With no portfolio selected the dialog just closes: no request is sent and no counts are
		// shown.
		if (portfolioProperty != null) {
			int succCnt = 0, failCnt = 0;
			
			for (TransactionDetailProperty transactionDetailProperty : transactionDetailPropertyList) {
				// A trade already in the target portfolio sends no request but still counts as a
				// success.
				if (transactionDetailProperty.getPortfolioId() != portfolioProperty.getId()) {
					try {
						// The backend is changed first, and the local position is updated only
						// after a non-null success response, so the local view never moves ahead
						// of the server.
						RestResponse restResponse = userDataManager.changeTradePortfolio(transactionDetailProperty.getExecId(), transactionDetailProperty.getSide(), portfolioProperty.getId());	//修改成交更新后台数据
						if(restResponse != null && restResponse.isSuccess()) {
							positionManager.updateTradePortfolio(transactionDetailProperty, portfolioProperty.getId());	//修改持仓
							succCnt++;
						}else {
							failCnt++;
						}
					}catch (HttpClientErrorException e){
						failCnt++;
					}
				} else {
					succCnt++;
				}
			}

			dialog.close();

			// Example: of 5 trades, 2 are already in the target, 2 are accepted and 1 is rejected,
			// so the message shows 4 successes and 1 failure.
			Optional<ButtonType> result = showSystemAlert2(resourceBundle.getString("TransactionChangePortfolio"), MessageFormat.format(resourceBundle.getString("SuccessAndFailedStat"), succCnt, failCnt), parentDialog);

			result.ifPresent(buttonType -> {});

		} else {
			dialog.close();
		}
	}

	public void no() {
		dialog.close();
	}

}
