/*
 * Controls the main window. start appends the client version (when set), the dispatcher's user and
 * proxy to the window title and shows the trading day. It then maximizes the window, reopens the
 * windows saved in the user's layout preferences and hides menu items by user role. Closing the
 * window goes through mainExit.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.core.WindowPreference;
import com.dalvadex.client.engine.view.ControllerDispatcher;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.common.constants.GlobalConfig;
import com.dalvadex.common.util.RecordDateUtil;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主窗口
 *
 */
public class MainScreenController extends BaseDialogController
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MainScreenController.class);
    // FXML replay time
    @FXML
    public Label replayTime;
    @FXML
    public Menu pricing;
    @FXML
    public Menu trading;
    @FXML
    public Menu portfolio;
    @FXML
    public Menu strategy;
    @FXML
    public MenuItem portfolioManager;
    @FXML
    public MenuItem hedgeManager;
    @FXML
    public MenuItem portfolioRiskManager;
    @FXML
    public MenuItem booking;
    @FXML
    public MenuItem closePosition;
    @FXML
    public MenuItem quickOrder;
    @FXML
    public MenuItem litumOrder;
    @FXML
    public MenuItem marketData;
    @FXML
    public MenuItem optionChain;
    @FXML
    public MenuItem stopStrategy;
    @FXML
    public MenuItem tradeAdjustment;
    @FXML
    public MenuItem obligationManage;
    @FXML
    public MenuItem marketMaker;
    public Menu settle;
    public MenuItem adminTimeSetting;

    @Resource
    private ControllerDispatcher controllerDispatcher;
    @Resource
    private UserDataManager userDataManager;

    /**
     * 设置该fxml的窗口
     *
     * @param dialog
     */
    @Override
    public void setDialog(FXMLDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void start()
    {

        // With version v, user u and proxy p the title becomes "<title> Vv u p"; without a version
        // the V part is left out.
        String value = ConfigManager.CLIENT_VERSION;
        if (!StringUtils.isEmpty(value))
        {
            this.dialog.setTitle(this.dialog.getTitle() + " V" + value + " " + this.controllerDispatcher.getUser() + " " + this.controllerDispatcher.getProxy());
        }
        else
        {
            this.dialog.setTitle(this.dialog.getTitle() + " " + this.controllerDispatcher.getUser() + " " + this.controllerDispatcher.getProxy());
        }
        // The label shows the TradingDay2 text followed by GlobalConfig's record date as formatted
        // by RecordDateUtil.verseDate.
        setReplayTime(resourceBundle.getString("TradingDay2") + RecordDateUtil.verseDate(GlobalConfig.getRecordDate()));
        dialog.setMaximized(true);
        // Opens the windows listed in PersonalityConfig.positionPreference, which login fills from
        // GuiPreference.txt.
        openPreferenceWindow();
        dialog.setAlwaysOnTop(true);
        // Risk users lose option chain, stop strategy, market maker, portfolio manager, quick
        // order, litum order, hedge manager, the strategy menu and booking. Other users lose trade
        // adjustment, booking, close position and obligation management, so booking is hidden in
        // both cases. Clearing each accelerator removes its keyboard shortcut along with the
        // visible item.
        if (userDataManager.isRisk())
        {
            this.optionChain.setVisible(false);
            this.optionChain.setAccelerator(null);
            this.stopStrategy.setVisible(false);
            this.stopStrategy.setAccelerator(null);
            this.marketMaker.setVisible(false);
            this.marketMaker.setAccelerator(null);
            this.portfolioManager.setVisible(false);
            this.portfolioManager.setAccelerator(null);
            this.quickOrder.setVisible(false);
            this.quickOrder.setAccelerator(null);
            this.litumOrder.setVisible(false);
            this.litumOrder.setAccelerator(null);
            this.hedgeManager.setVisible(false);
            this.hedgeManager.setAccelerator(null);
            this.strategy.setVisible(false);
            this.strategy.setAccelerator(null);
            this.booking.setVisible(false);
            this.booking.setAccelerator(null);
        }
        else
        {
            this.tradeAdjustment.setVisible(false);
            this.tradeAdjustment.setAccelerator(null);
            this.booking.setVisible(false);
            this.booking.setAccelerator(null);
            this.closePosition.setVisible(false);
            this.closePosition.setAccelerator(null);
            this.obligationManage.setVisible(false);
            this.obligationManage.setAccelerator(null);
        }
    }

    /**
     * 初始化窗口
     */
    private void openPreferenceWindow()
    {
        LOGGER.info("openPreferenceWindow");
        for (final WindowPreference windowPreference : PersonalityConfig.positionPreference)
        {
            // Entries without a window name are skipped; each remaining entry is opened in its own
            // runLater call on the application thread.
            if (StringUtils.isEmpty(windowPreference.getWindowName()))
            {
                continue;
            }
            FXUtil.runLaterOnApplicationThread(() -> {
                showWindow(windowPreference);
            });
        }
    }

    /**
     * 设置当前回放时间
     *
     * @param time
     */
    public void setReplayTime(String time)
    {
        this.replayTime.setText(time);
    }

    @Override
    public void closeWindow()
    {
        this.mainExit();
    }

    @Override
    public String name()
    {
        // Identifies this window by the name of the StageWindow.MAIN constant.
        return StageWindow.MAIN.name();
    }
}
