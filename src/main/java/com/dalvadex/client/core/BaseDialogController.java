/*
 * Base for pop-up dialog controllers: open and closeWindow add and remove this controller's dialog
 * in the shared PersonalityConfig.openFxmlDialogs list, but only when screens is set.
 * onProductSelect walks that same list to push a selected product id to linked quick-order and
 * trading controllers. Subclasses supply the selection by overriding getSelectProduct; its default
 * null makes onProductSelect do nothing.
 */
package com.dalvadex.client.core;

import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.controller.CommonTradingController;
import com.dalvadex.client.model.window.WindowParam;
import com.dalvadex.client.module.quickorder.QuickOrderController;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javafx.scene.control.Tab;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;

/**
 * 所有弹出窗口继承的父类,定义了最基本的控制器必须要实现的接口和方法
 */
public abstract class BaseDialogController extends CoreDispatchController implements DialogController {
    @Resource
    protected ScheduledExecutorService executorService;
    @Resource
    protected ExecutorService orderExecutor;
    /**
     * Set through setParentDialog; this class only stores and returns it.
     */
    public FXMLDialog parentDialog;

    @Override
    public void reopenInit() {

    }

    @Override
    public void setDialog(FXMLDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void start() {
    }

    @Override
    public String name() {
        // Default name for controllers that don't override it.
        return StageWindow.NULL_VAL.name();
    }

    public String getParam() {
        return null;
    }

    /**
     * 子类实现,返回窗口参数,不需要返回null
     */
    public WindowParam getParamEntity() {
        return null;
    }


    /**
     * 将当前窗口登记到已打开窗口列表,子类可覆盖
     */
    @Override
    public <T> void open(StringBuilder stringBuilder, T... t) {
        // Registration is skipped when screens is null, so such a dialog never becomes a target of
        // onProductSelect.
        if (screens != null) {
            PersonalityConfig.openFxmlDialogs.add(dialog);
        }
    }

    @Override
    public void closeWindow() {
        if (screens != null) {
            // Pairs with open, so a closed dialog stops receiving product broadcasts.
            PersonalityConfig.openFxmlDialogs.remove(dialog);
        }
    }

    /**
     * 当前所在的tab
     */
    public Tab tab;

    public void setTab(Tab tab) {
        this.tab = tab;
    }

    public void setParentDialog(FXMLDialog fxmlDialog) {
        parentDialog = fxmlDialog;
    }

    public FXMLDialog getParentDialog() {
        return parentDialog;
    }

    /**
     * 获取选中的合约Id, 供超链controller使用
     */
    protected String getSelectProduct() {
        return null;
    }

    protected void onProductSelect() {
        String productId = getSelectProduct();
        // Null or empty ids stop here, before any instrument lookup.
        if (StringUtils.isEmpty(productId)) {
            return;
        }
        ProductDataDto productDataDto = InstrumentManager.getInstrument(productId);
        // An id InstrumentManager does not know is not broadcast.
        if (productDataDto == null) {
            return;
        }

        // Every registered dialog is checked, this one included; only controllers whose isLink()
        // is true get the id.
        for (FXMLDialog fxmlDialog : PersonalityConfig.openFxmlDialogs) {
            if (fxmlDialog.getController() instanceof QuickOrderController) {
                QuickOrderController quickOrderController = (QuickOrderController) fxmlDialog.getController();
                if (quickOrderController.isLink()) {
                    // The update is queued on the JavaFX application thread, so this method may
                    // run on another thread; the second argument is always 0 here.
                    FXUtil.runLaterOnApplicationThread(() -> {
                        quickOrderController.onProductSelected(productId, 0);
                    });
                }
            } else if (fxmlDialog.getController() instanceof CommonTradingController) {
                CommonTradingController tradingController = (CommonTradingController) fxmlDialog.getController();
                if (tradingController.isLink()) {
                    FXUtil.runLaterOnApplicationThread(() -> {
                        tradingController.onProductSelected(productId, 0);
                    });
                }
            }
        }
    }
}
