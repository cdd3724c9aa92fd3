/*
 * Checks, for trader2, two things. A futures market data window written into the preference file
 * before login is reopened with live quotes. The quick order window refuses an order twice without
 * sending it. Setup writes the preference line first and only then logs in, so the saved window is
 * present when login runs. The order test fires the put-order button with no portfolio chosen and
 * then with the first portfolio, reading the message label after each press.
 */
package com.dalvadex.client;

import com.dalvadex.client.controller.CommonTradingController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.core.WindowPreference;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.manager.OrderManager;
import com.dalvadex.client.model.view.TopOfBookProperty;
import com.dalvadex.client.model.window.FutureMarketWindowParam;
import com.dalvadex.client.util.PreferenceReaderWriter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dalvadex.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * trader2: a market data window saved at the last exit comes back with live rows after login;
 * a quick order without portfolio, then on an underlying the user may not trade, is refused.
 */
class OrderAccessTest {
    @BeforeAll
    static void startClient() throws Exception {
        start(false);
        // One tab whose product set holds two contracts; the live-row check below expects exactly
        // these two rows.
        FutureMarketWindowParam tab = new FutureMarketWindowParam();
        tab.setContract("m2709");
        tab.setProductSet(new HashSet<>(List.of("m2709", "IF2709")));
        WindowPreference window = new WindowPreference();
        window.setWindowName(StageWindow.FUTURES_MARKET_DATA_MANAGER.name());
        ObjectMapper mapper = new ObjectMapper();
        // The window's param is the JSON of a list of tabs kept as a string, so the stored line is
        // JSON nested inside the window's JSON.
        window.setParam(mapper.writeValueAsString(List.of(tab)));
        // Creates the per-user folder under the working directory so the writer has somewhere to
        // put the file.
        Files.createDirectories(Paths.get("preference", "trader2"));
        new PreferenceReaderWriter(Paths.get("preference", "trader2", "GuiPreference.txt"))
                .putData(List.of(mapper.writeValueAsString(window)));
        loginAndWait("trader2", "trader2");
    }

    @Test
    void savedMarketDataRowsComeBackLive() {
        FXMLDialog window = await("FuturesMarketDataManagerController");
        TableView<TopOfBookProperty> table = fx(() -> (TableView<TopOfBookProperty>) window.getScene().getRoot().lookup(".table-view"));
        // A row counts as live only when both its bid price and its update time are positive, so
        // restored rows without quotes keep the wait going until the limit of 10 passed to
        // waitUntil.
        waitUntil("live rows of the saved contracts", () -> fx(() -> table.getItems().size() == 2
                && table.getItems().stream().allMatch(row -> row.getBidPrice() > 0 && row.getMarketUpdateTime() > 0)), 10);
        // Compared as sets, so the order of the table rows does not matter.
        assertEquals(new HashSet<>(List.of("m2709", "IF2709")), fx(() -> new HashSet<>(table.getItems().stream().map(TopOfBookProperty::getProductId).toList())));
    }

    @Test
    void orderWithoutPortfolioOrRightIsRefused() {
        menu("quickOrder");
        FXMLDialog window = await("CommonTradingController");
        CommonTradingController order = (CommonTradingController) window.getController();
        complete(order.product, "IF2709");
        fx(() -> {
            order.confirmation.setSelected(false);
            order.price.setText("4000");
            ((Button) node(window, "#putOrder")).fire();
        });
        // With no portfolio chosen, the refusal is the bundle's mandatory-field text.
        assertEquals(FxmlBeanConfiguration.resourceBundle.getString("mandatory.field"), fx(() -> order.message.getText()));
        fx(() -> {
            order.portfolio.getSelectionModel().select(0);
            ((Button) node(window, "#putOrder")).fire();
        });
        // With the portfolio set, the refusal comes from the user's rights instead; the empty
        // order list then shows that neither press sent an order.
        assertEquals(FxmlBeanConfiguration.resourceBundle.getString("user.unauthorized"), fx(() -> order.message.getText()));
        assertEquals(Collections.emptyList(), bean(OrderManager.class).getOrderPropList());
    }
}
