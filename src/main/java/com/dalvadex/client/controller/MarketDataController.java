/*
 * Shows a market-data window that embeds a table sub-dialog and lets the user add products to it
 * by typing a contract id. Product ids for instruments that are not indexes load in a background
 * task. Once loaded, autocompletion and an Enter-key handler on the contract field both pass the
 * chosen id to the table controller's addProduct. open restores the contract text, products and
 * column sort from a FutureMarketWindowParam, and getParamEntity builds the same kind of param
 * from the current state. open relies on the table controller that start sets up, so start must
 * run first.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.model.window.FutureMarketWindowParam;
import com.dalvadex.client.model.window.WindowParam;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class MarketDataController extends BaseDialogController {

    private static final Logger logger = LoggerFactory.getLogger(MarketDataController.class);

    @FXML
    public TextField contract;

    @FXML
    private AnchorPane marketDataTV;

    private FXMLDialog marketDataTVDialog;

    private MarketDataTVController marketDataTVController;

    /**
     * Holds the param last given to open, and stays null until open receives one.
     */
    private FutureMarketWindowParam param;

    @Override
    public void start() {
        super.start();
        initTextField();
        initTableView();
    }

    private void initTableView() {
        // The cast below assumes this dialog's controller is a MarketDataTVController; a different
        // controller type would throw ClassCastException.
        marketDataTVDialog = screens.marketDataTVDialog();
        marketDataTV.getChildren().add(marketDataTVDialog.getRoot());
        marketDataTVController =
            (MarketDataTVController) marketDataTVDialog.getController();
        marketDataTVController.initRowFactory(true);
    }

    private void initTextField() {
        // The lookup in call runs off the JavaFX thread, while succeeded runs on the JavaFX
        // application thread, where the text field may be changed.
        Task<List<String>> task = new FRTask<List<String>>() {
            @Override
            protected List<String> call() {
                List<ProductDataDto> instruments = InstrumentManager.getInstruments();
                // Index instruments (isIDX true) are dropped, so they cannot be added from the
                // field.
                return instruments.stream().filter(k -> !k.isIDX())
                    .map(ProductDataDto::getProductId).collect(Collectors.toList());
            }

            @Override
            protected void succeeded() {
                super.succeeded();

                List<String> productIds = getValue();

                logger.debug("Retrived {} productIds.", productIds.size());

                // Bind auto completion
                TextFields.bindAutoCompletion(contract, productIds)
                    .setOnAutoCompleted((AutoCompletionBinding.AutoCompletionEvent<String> event) -> {
                        // The completion can be null, so the guard keeps a null id out of the
                        // table.
                        String product = event.getCompletion();
                        if (product != null) {
                            marketDataTVController.addProduct(product);
                        }

                    });
                // Using enter key to add contract
                contract.setOnKeyReleased(event -> {
                    if (event.getCode() == KeyCode.ENTER) {
                        String product = contract.getText();
                        // Enter adds only an exact loaded id: typing a partial id leaves the table
                        // unchanged, while typing a full id from the list adds it.
                        if (StringUtils.isNotEmpty(product) && productIds.contains(contract.getText())) {
                            marketDataTVController.addProduct(product);
                        }
                    }
                });
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    @Override
    public <T> void open(StringBuilder stringBuilder, T... param) {
        super.open(stringBuilder, param);
        // A null or empty varargs array skips all restoring, but the parent dialog is still set
        // below.
        if (param != null && param.length > 0) {
            // Only the first element is used, and it must be a FutureMarketWindowParam or the cast
            // throws.
            this.param = (FutureMarketWindowParam) param[0];
            if (this.param != null) {
                if (StringUtils.isNotEmpty(this.param.getContract())) {
                    contract.setText(this.param.getContract());
                }
                Set<String> productSet = this.param.getProductSet();
                if (!CollectionUtils.isEmpty(productSet)) {
                    for (String productId : productSet) {
                        // Saved ids that InstrumentManager no longer knows are skipped.
                        ProductDataDto pd = InstrumentManager.getInstrument(productId);
                        if (pd != null) {
                            marketDataTVController.addProduct(pd.getProductId());
                        }
                    }
                }

                // Looks up the sort under the MARKET_DATA_TV name, which getParamEntity stores
                // under the table controller's name().
                marketDataTVController.initColumnSort(this.param.getChildrenColumnSort().get(StageWindow.MARKET_DATA_TV.name()));
            }
        }

        marketDataTVDialog.getController().setParentDialog(parentDialog);
    }

    @Override
    public WindowParam getParamEntity() {
        FutureMarketWindowParam futureMarketWindowParam = new FutureMarketWindowParam();
        futureMarketWindowParam.setContract(contract.getText());
        futureMarketWindowParam.setProductSet(marketDataTVController.getSubscribedProdIds());

        // If the table controller returns no param, no column sort is saved for it.
        WindowParam windowParam = marketDataTVDialog.getController().getParamEntity();
        if (windowParam != null) {
            futureMarketWindowParam.getChildrenColumnSort().put(marketDataTVDialog.getController().name(), windowParam.getColumnSortList());
        }

        return futureMarketWindowParam;
    }
}
