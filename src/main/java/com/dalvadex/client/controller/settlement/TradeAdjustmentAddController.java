/*
 * A dialog for adding or editing one trade adjustment: user, portfolio, contract, net position and
 * settle price. start builds the controls, and init must follow it because init uses the filtered
 * portfolio list that start creates. With a null property, apply creates a new
 * TradeAdjustmentProperty and hands it to controller.onAdd; with an existing one, apply writes
 * into it in place. Spinner values that apply reads come from spinnerSavedValue, which SpinnerUtil
 * fills and resetSpinnerValue updates.
 */
package com.dalvadex.client.controller.settlement;

import com.google.common.util.concurrent.AtomicDouble;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.model.convert.PortfolioConverter;
import com.dalvadex.client.model.convert.UserConverter;
import com.dalvadex.client.model.eod.TradeAdjustmentProperty;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.util.PortfolioChangeListener;
import com.dalvadex.client.util.SpinnerUtil;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.UserDto;
import com.dalvadex.common.service.manager.UserManager;
import com.dalvadex.common.service.product.InstrumentManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TradeAdjustmentAddController extends BaseDialogController implements PortfolioChangeListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(TradeAdjustmentAddController.class);

    public Label message;
    public Button apply;

    public ComboBox<UserDto> user;
    public ComboBox<PortfolioProperty> portfolio;
    public TextField contract;
    public Spinner<Double> netPos;
    public Spinner<Double> price;

    @Resource
    private ConfigManager configManager;
    @Resource
    protected UserManager userManager;

    /**
     * Committed value per spinner. apply reads these instead of the spinners' own values.
     */
    private Map<Spinner, AtomicDouble> spinnerSavedValue = new ConcurrentHashMap<>();
    private BaseTradeAdjustmentController controller;
    /**
     * Filtered view of all portfolios, showing none until a user is chosen.
     */
    private FilteredList<PortfolioProperty> portfolioFiltedList;
    /**
     * Null in add mode; init sets it to the row being edited.
     */
    private TradeAdjustmentProperty property;

    @Override
    public void start() {
        user.setItems(userDataManager.getTradeUsers());
        user.setConverter(new UserConverter());
        user.getSelectionModel().selectedItemProperty().addListener((ChangeListener<UserDto>) (observable, oldValue, newValue) -> {
            if(newValue != null) {
                // Clears the portfolio choice because it may belong to the previous user; the
                // predicate then keeps id 0 plus that user's portfolios.
                portfolio.getSelectionModel().select(-1);
                portfolioFiltedList.setPredicate(k -> k.getId() == 0 || k.getUserId() == newValue.getUserId());
            }
        });

        portfolioFiltedList = new FilteredList<>(userDataManager.getPortfolioPropertyList());
        portfolioFiltedList.setPredicate(k -> false);
        portfolio.setItems(portfolioFiltedList);
        portfolio.setConverter(new PortfolioConverter());
        List<ProductDataDto> instruments = InstrumentManager.getInstruments();

        // Index instruments are left out of the contract suggestions.
        List<String> productIds = instruments.stream().filter(k -> !k.isIDX())
            .map(ProductDataDto::getProductId).collect(Collectors.toList());
        TextFields.bindAutoCompletion(contract, productIds).setOnAutoCompleted(
            (EventHandler<AutoCompletionBinding.AutoCompletionEvent<String>>) event -> changePrice(event.getCompletion())
        );

        ConfigFieldLimitDto cfl = configManager.getConfigFieldLimit(ConfigField.NET_POS);
        SpinnerUtil.initSpinner(spinnerSavedValue, netPos, cfl.getMin(), cfl.getMax(), cfl.getInitialValue(),
                cfl.getStep(), cfl.getDigits(), null);
        // Default price range until a contract is chosen; changePrice then rebuilds it with the
        // contract's scale and a wider maximum.
        SpinnerUtil.initSpinner(spinnerSavedValue, price, 0D, 100000D, 0D, 1D, 4, null);

        apply.setOnMouseClicked(event -> {
            message.setText(null);
            // Needs a selected user and portfolio and a contract text that is a known instrument.
            // Typed text counts even without picking a suggestion, but then the price spinner
            // keeps its default scale.
            if(user.getSelectionModel().getSelectedIndex() >= 0
                && portfolio.getSelectionModel().getSelectedIndex() >= 0
                && InstrumentManager.getInstrument(contract.getText()) != null) {
                boolean isExist = true;
                if (property == null) {
                    property = new TradeAdjustmentProperty();
                    isExist = false;
                }
                property.setContract(contract.getText());
                // intValue truncates, so a saved 2.7 becomes a net position of 2.
                property.setNetPosition(spinnerSavedValue.get(netPos).intValue());
                property.setUserId(user.getSelectionModel().getSelectedItem().getUserId());
                property.setUser(user.getSelectionModel().getSelectedItem().getUserName());
                property.setPortfolioId(portfolio.getSelectionModel().getSelectedItem().getId());
                property.setPortfolio(portfolio.getSelectionModel().getSelectedItem().getName());
                property.setSettlePrice(spinnerSavedValue.get(price).doubleValue());
                // In edit mode the caller already holds this object, so no callback is made; the
                // dialog closes in both modes.
                if (!isExist) {
                    controller.onAdd(property);
                }
                dialog.close();
            } else {
                message.setText(resourceBundle.getString("illegalParam"));
            }
        });
    }

    private void changePrice(String productId) {
        if (StringUtils.isNotEmpty(productId)) {
            ProductDataDto contract1 = InstrumentManager.getInstrument(productId);
            // The step is one unit of the last price digit, e.g. price scale 2 gives 0.01 with 2
            // digits shown.
            double step = 1.0 / Math.pow(10.0D, contract1.getPriceScale());
            SpinnerUtil.initSpinner(spinnerSavedValue, price, 0.0D, 1000000.0D, 0.0D, step,
                    contract1.getPriceScale(), null);
            // Rebuilding the spinner sets its value back to 0, so in edit mode the saved settle
            // price is put back.
            if (this.property != null) {
                resetSpinnerValue(this.price, this.property.getSettlePrice());
            }
        }
    }

    public void init(BaseTradeAdjustmentController controller, TradeAdjustmentProperty property) {
        this.controller = controller;
        this.property = property;
        if (property != null) {
            // A user id above 0 means the row has a user; selecting it also sets the portfolio
            // filter, which is then set explicitly for that user.
            if(property.getUserId() > 0) {
                user.getSelectionModel().select(userDataManager.getTradeUser(property.getUserId()));

                portfolioFiltedList.setPredicate(k -> k.getId() == 0
                    || k.getUserId() == property.getUserId());

                if(property.getPortfolioId() > 0) {
                    portfolio.getSelectionModel().select(
                        userDataManager.getPortfolioProperty(property.getUserId(),
                            property.getPortfolioId()));
                }
            }

            contract.textProperty().set(property.getContract());
            // The contract is locked when editing, so only the other fields of an existing row can
            // change.
            contract.setDisable(true);
            resetSpinnerValue(netPos, property.getNetPosition());
            // Runs after the net position reset and sets the price spinner to the contract's scale
            // and the row's settle price.
            changePrice(property.getContract());
        }
    }

    private void resetSpinnerValue(Spinner<Double> spinner, double val) {
        // Both the map and the spinner must change, because apply reads the map; computeIfAbsent
        // creates the entry if SpinnerUtil has not yet.
        spinnerSavedValue.computeIfAbsent(spinner, k -> new AtomicDouble()).set(val);
        spinner.getValueFactory().setValue(val);
    }

    @Override
    public void onPortfolioAdded(PortfolioProperty portfolioProperty) {

    }

    @Override
    public void onPortfolioRemoved(PortfolioProperty portfolioProperty) {

    }

    @Override
    public void onPortfolioNameChange(PortfolioProperty portfolioProperty) {
        PortfolioProperty portfolioSelected = portfolio.getSelectionModel().getSelectedItem();
        // Compared by identity, so only a rename of the very portfolio that is selected updates
        // the prompt text.
        if(portfolioSelected == portfolioProperty) {
            portfolio.setPromptText(portfolioProperty.getName());
        }
    }
}
