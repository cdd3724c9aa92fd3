/*
 * Drives the transaction booking dialog: the user picks a product, side, open or close effect,
 * portfolio, price and quantity, and each click sends one TransactionDetailDto. Product IDs for
 * autocompletion load on a background task; choosing one loads the instrument's tick size and
 * price format, selects buy and fills the price from top of book. The price and quantity fields
 * step with the arrow keys, using the shared tickSize and decimalFormat, which ensurePriceFormat
 * fills on demand when a product ID was typed rather than chosen. Booking runs in the background
 * and reports through the message label.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.engine.ProcessEngine;
import com.dalvadex.client.manager.MarketDataManager;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.model.convert.PortfolioConverter;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.client.util.PortfolioChangeListener;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.TopOfBookDto;
import com.dalvadex.common.model.dto.TransactionDetailDto;
import com.dalvadex.common.service.product.InstrumentManager;

import java.text.DecimalFormat;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.TextFields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Of the portfolio change callbacks, only a name change has an effect here.
 */
public class BookingController extends BaseDialogController implements PortfolioChangeListener {

    private final static Logger logger = LoggerFactory.getLogger(BookingController.class);

    @Autowired
    private ProcessEngine processEngine;
    @Autowired
    private UserDataManager userDataManager;
    @Resource
    private MarketDataManager marketDataManager;

    @FXML
    TextField productId;
    @FXML
    TextField price;
    @FXML
    TextField quantity;
    @FXML
    ToggleGroup side;
    @FXML
    ToggleGroup positionEffect;
    @FXML
    RadioButton buy;
    @FXML
    RadioButton sell;
    @FXML
    ComboBox<PortfolioProperty> portfolio;
    @FXML
    HBox positionEffectPanel;
    @FXML
    RadioButton openPositionBut;
    @FXML
    RadioButton closePositionBut;
    @FXML
    private Button putExecution;
    @FXML
    private Label message;

    /**
     * Both are set in onProductIdSelected, or from a typed product ID when first needed. Until
     * then, tickSize is 0 and decimalFormat is null.
     */
    private double tickSize;
    private DecimalFormat decimalFormat;
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

    @Override
    public void setDialog(FXMLDialog dialog) {
        this.dialog = dialog;
        this.dialog.setTitle(resourceBundle.getString("transactionBooking"));
    }

    private void setTitle(String title) {
        dialog.setTitle(title);
    }

    @Override
    public void start() {
        super.start();

        // Init portfolio box
        portfolio.setItems(userDataManager.getPortfolioPropertyList());
        // The converter decides the text each PortfolioProperty shows in the box.
        portfolio.setConverter(new PortfolioConverter());

        /*---Booking ---*/

        // Use keyboard to set price
        price.setOnKeyPressed(event -> {
            // Steps only when the field has text and a format is available. Example: with tickSize
            // 0.25 and price 100.5, UP gives 100.75 and DOWN gives 100.25, printed with the
            // instrument's price scale.
            if ((event.getCode() == KeyCode.UP || event.getCode() == KeyCode.DOWN) && StringUtils.isNotBlank(price.getText()) && ensurePriceFormat()) {
                double tick = event.getCode() == KeyCode.UP ? tickSize : -1 * tickSize;
                double p = Double.parseDouble(price.getText().trim());
                // Deferred so the field is rewritten after the current key event is handled.
                Platform.runLater(() -> price.setText(decimalFormat.format(tick + p)));
            }
        });

        // Init quantity default value
        quantity.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Fills in 1 only on gaining focus with an empty field; losing focus leaves the text
            // as it is.
            if (newValue && quantity.getText().isEmpty()) {
                quantity.setText("1");
            }

        });
        // Use keyboard to set qty
        quantity.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.UP || event.getCode() == KeyCode.DOWN) {
                int p = 0;
                // An empty field counts as 0, so UP gives 1 and DOWN is clamped to 1.
                if (!quantity.getText().trim().isEmpty()) {
                    p = Integer.parseInt(quantity.getText().trim());
                }
                int tick = event.getCode() == KeyCode.UP ? 1 : -1;
                int res = p + tick;

                // Quantity never steps below 1: at 1, DOWN gives 0, which is raised back to 1.
                if (res < 1) {
                    res = 1;
                }

                int finalRes = res;
                Platform.runLater(() -> quantity.setText(String.valueOf(finalRes)));
            }
        });

        // Choosing a side replaces the price with the bid for buy or the ask for sell.
        buy.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                setTopOfBookPrice(Side.BUY);
            }
        });
        sell.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                setTopOfBookPrice(Side.SELL);
            }
        });
        // call runs off the JavaFX thread and reads the instrument list, while succeeded runs on
        // the JavaFX thread, so the field can be bound there. Instruments whose security type is
        // CMB are left out.
        Task<List<String>> task = new FRTask<List<String>>() {
            @Override
            protected List<String> call() {
                List<ProductDataDto> instruments = InstrumentManager.getInstruments();
                return instruments.stream().filter(k -> !"CMB".equals(k.getSecurityType())).map(ProductDataDto::getProductId).collect(Collectors.toList());
            }

            @Override
            protected void succeeded() {
                List<String> productIds = getValue();
                logger.debug("Retrived {} productIds.", productIds.size());
                // Until this runs the field offers no suggestions; picking a suggestion loads the
                // product, but typing alone does not.
                TextFields.bindAutoCompletion(productId, productIds).setOnAutoCompleted(event -> {
                    String product = event.getCompletion();
                    if (product != null) {
                        onProductIdSelected(product);
                    }
                });
            }
        };
        processEngine.runAsyncOnBackground(task);

        // booking button

        putExecution.setOnAction(event -> executionBooking());

        productId.requestFocus();
    }

    private void onProductIdSelected(String productId) {
        ProductDataDto instrument = InstrumentManager.getInstrument(productId);
        // Set every time, because ensurePriceFormat only loads when decimalFormat is null and
        // would otherwise keep an earlier product's tick size and format.
        tickSize = instrument.getTickSize();
        decimalFormat = FXUtil.getDecimalFormatterWithoutComma(instrument.getPriceScale());
        // don't change the priority
        if (!buy.isSelected()) {
            buy.setSelected(true);
        }
        if (buy.isSelected()) {
            setTopOfBookPrice(Side.BUY);
        } else if (sell.isSelected()) {
            setTopOfBookPrice(Side.SELL);
        }
    }

    /**
     * Returns true when a format is already present, or when the typed product ID names a known
     * instrument, in which case it first loads tickSize and decimalFormat. It returns false for an
     * unknown ID, and callers then leave the price alone. Once loaded, the values stay until
     * onProductIdSelected replaces them.
     */
    private boolean ensurePriceFormat() {
        if (decimalFormat == null) {
            ProductDataDto instrument = InstrumentManager.getInstrument(productId.getText());
            if (instrument == null) {
                return false;
            }
            tickSize = instrument.getTickSize();
            decimalFormat = FXUtil.getDecimalFormatterWithoutComma(instrument.getPriceScale());
        }
        return true;
    }

    /**
     * Fills the price field with the top of book price for the given side.
     *
     * @param side the booking side
     */
    private void setTopOfBookPrice(Side side) {
        // clear previous price
        price.setText(null);
        // check productId
        if (StringUtils.isNotEmpty(productId.getText())) {
            // get topOfBook data
            TopOfBookDto topOfBook = marketDataManager.getTopOfBook(productId.getText());
            // With no top of book or no known instrument, the price stays empty after the clear
            // above.
            if (topOfBook == null || !ensurePriceFormat()) {
                return;
            }
            // A NaN bid or ask leaves the field empty.
            if (side == Side.BUY && !Double.isNaN(topOfBook.getBidPx())) {
                price.setText(decimalFormat.format(topOfBook.getBidPx()));
            } else if (side == Side.SELL && !Double.isNaN(topOfBook.getAskPx())) {
                price.setText(decimalFormat.format(topOfBook.getAskPx()));
            }
        }
    }

    private void executionBooking() {
        message.setText(null);

        // Every field is required: product text, a side, quantity, price and a selected portfolio.
        // The position effect is not checked, since OPEN is the fallback below.
        if (productId.getText().isEmpty() || !(buy.isSelected() || sell.isSelected()) || quantity.getText().isEmpty()
                || StringUtils.isEmpty(price.getText()) || portfolio.getSelectionModel().getSelectedIndex() < 0) {
            message.setText(resourceBundle.getString("mandatory.field"));
            return;
        }
        try {
            // Quantity must parse as a positive int and price as a number above 0; writing !(x >
            // 0) also rejects NaN. Example: quantity 1.5 fails parsing and price 0 fails the
            // check, and both show illegalParam.
            if (Integer.parseInt(quantity.getText()) <= 0 || !(Double.parseDouble(price.getText()) > 0)) {
                message.setText(resourceBundle.getString("illegalParam"));
                return;
            }
        } catch (NumberFormatException e) {
            message.setText(resourceBundle.getString("illegalParam"));
            return;
        }

        // Booking
        TransactionDetailDto booking = new TransactionDetailDto();
        booking.setPortfolioId(portfolio.getSelectionModel().getSelectedItem().getId());
        booking.setSide(buy.isSelected() ? Side.BUY : Side.SELL);
        booking.setProductId(productId.getText());
        // CLOSE only when the close button is selected; otherwise, including when neither is
        // chosen, OPEN.
        if (closePositionBut.isSelected()) {
            booking.setPositionEffect(PositionEffect.CLOSE);
        } else {
            booking.setPositionEffect(PositionEffect.OPEN);
        }
        booking.setTradePrice(Double.parseDouble(price.getText()));
        booking.setTradeQty(Integer.parseInt(quantity.getText()));
        // Shown before the task starts, then replaced by its outcome.
        message.setText(resourceBundle.getString("booking.sending"));

        // booking runs off the JavaFX thread, while succeeded and failed run on it, so they update
        // the label directly. On success only quantity is cleared, leaving product, side, price
        // and portfolio for the next booking.
        Task<Boolean> task = new FRTask<Boolean>() {
            @Override
            protected Boolean call() {
                return userDataManager.booking(booking);
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                if (!getValue()) {
                    message.setText(resourceBundle.getString("booking.failed"));
                } else {
                    message.setText(resourceBundle.getString("booking.succeed"));
                    quantity.clear();
                }
            }

            @Override
            protected void failed() {
                super.failed();
                message.setText(resourceBundle.getString("booking.failed"));
            }
        };
        processEngine.runAsyncOnBackground(task);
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
        // Compared by identity, so only the very object that is selected updates the prompt text.
        if (portfolioSelected == portfolioProperty) {
            portfolio.setPromptText(portfolioProperty.getName());
        }
    }
}
