/*
 * Lazily loaded Spring configuration that builds a new quick-order dialog on each request: it
 * makes a controller, binds it to QuickOrder.fxml, positions the window, starts the controller and
 * adds the system icon.
 */
package com.dalvadex.client.module.quickorder;

import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.util.FXUtil;

import javafx.stage.StageStyle;

import javax.annotation.Resource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;

@Lazy
@Configuration
public class QuickOrderConfig {

    @Resource
    private FxmlBeanConfiguration fxmlBeanConfiguration;

    @Bean
    @Scope("prototype")
    public FXMLDialog quickOrderDialog() {
        // Spring routes this call through the configuration proxy, so each dialog gets its own
        // prototype controller.
        QuickOrderController controller = quickOrderController();
        // The FXML path is resolved relative to the class of fxmlBeanConfiguration, not this
        // class.
        FXMLDialog dialog = fxmlBeanConfiguration.getFXMLDialog(controller, fxmlBeanConfiguration.getClass().getResource("QuickOrder.fxml"), StageStyle.DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();

        dialog.getIcons().add(fxmlBeanConfiguration.getSystemIcon());

        return dialog;
    }

    @Bean
    @Scope("prototype")
    public QuickOrderController quickOrderController () {
        return new QuickOrderController();
    }
}
