/*
 * Opens, skins and positions the client's dialog windows, asks before closing them, and saves
 * window and column preferences when the application exits. showWindow stores a saved
 * WindowPreference in a thread-local and dispatches on its window name to a show method. That show
 * method passes its dialog to changePage, which reads the thread-local to restore geometry, then
 * clears it, shows the dialog and calls the controller's open. mainExit confirms, runs the
 * shutdown work on a separate thread, waits for it and ends the JVM. The alert helpers open a
 * window-modal dialog a third of the way into its parent and block until it is answered.
 */
package com.dalvadex.client.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.controller.ChangeTradePortfolioController;
import com.dalvadex.client.controller.CommonTradingController;
import com.dalvadex.client.controller.MainScreenController;
import com.dalvadex.client.controller.alert.AlertController;
import com.dalvadex.client.controller.alert.AlertDateInputController;
import com.dalvadex.client.controller.alert.AlertSettlePriceDateController;
import com.dalvadex.client.controller.alert.AlertTextFieldInputController;
import com.dalvadex.client.controller.alert.AlertTimeInputController;
import com.dalvadex.client.engine.ProcessEngine;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.manager.OrderManager;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.manager.WarnMessageManager;
import com.dalvadex.client.model.transaction.TransactionDetailProperty;
import com.dalvadex.client.module.quickorder.QuickOrderConfig;
import com.dalvadex.client.module.quickorder.QuickOrderController;
import com.dalvadex.common.messages.Side;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.WindowEvent;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;

/**
 * Base for screen controllers: holds the injected screen factory, engine and managers, and the
 * shared helpers that open every dialog through changePage.
 */
public abstract class CoreDispatchController {
    private static final Logger LOGGER = LoggerFactory.getLogger(CoreDispatchController.class);
    @Resource
    protected FxmlBeanConfiguration screens;

    @Resource
    protected ProcessEngine processEngine;

    @Resource
    protected UserDataManager userDataManager;

    @Resource
    protected OrderManager orderManager;

    @Resource
    private WarnMessageManager warnMessageManager;

    /**
     * Static copy of the bundle taken when this class initialises; every confirmation title and
     * text is looked up in it.
     */
    protected static ResourceBundle resourceBundle = FxmlBeanConfiguration.resourceBundle;

    /**
     * Parent window for the exit confirmation in mainExit; it is assigned outside this class.
     */
    protected FXMLDialog dialog;

    /**
     * One shared mapper used for all JSON writing of window preferences and contract params.
     */
    protected final static ObjectMapper mapper = new ObjectMapper();

    static {
        // Makes reads through this mapper ignore JSON fields that the target class lacks.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public FxmlBeanConfiguration getScreens() {
        return screens;
    }

    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    /**
     * The preference is put in the thread-local before dispatch because changePage, reached
     * through the chosen show method, reads geometry, columns and param from it.
     * StageWindow.valueOf throws IllegalArgumentException for a name that is not a constant. The
     * default branch clears the thread-local itself, since no changePage call will consume it.
     */
    protected void showWindow(WindowPreference windowPreference) {
        PersonalityConfig.NOW_WP_THREAD_LOCAL.set(windowPreference);
        switch (StageWindow.valueOf(windowPreference.getWindowName())) {
            case VOLATILITY_MANAGER:
                showVolatilityManager();
                break;
            case VOLATILITY_ANALYSIS_MANAGER:
                showVolatilityAnalysisManager();
                break;
            case TGRAPH_MANAGER:
                showTgraphManager();
                break;
            case TRANSACTION_DETAIL_MANAGER:
                showTransactionDetailManager();
                break;
            case POSITION_MANAGER:
                showPositionManager();
                break;
            case ORDER_MANAGER:
                showOrderManagement();
                break;
            case SCENARIO_ANALYSIS_MANAGER:
                showScenarioAnalysisManager();
                break;
            case RISK_ANALYSIS_MANAGER:
                showRiskAnalysisManager();
                break;
            case HEDGE_MANAGER:
                showHedgeManager();
                break;
            case FUTURES_MARKET_DATA_MANAGER:
                showFutureMarketDataManager();
                break;
            case PORTFOLIO_RISK_MANAGER:
                showPortfolioRiskManager();
                break;
            case MARKET_MAKER_MANAGER:
                showMarketMakerManager();
                break;
            case OBLIGATION_MANAGER:
                showObligationManager();
                break;
            default:
                PersonalityConfig.NOW_WP_THREAD_LOCAL.remove();
                break;
        }

    }

    /**
     * Returns null without showing anything when the window is barred for this user. Otherwise it
     * returns the shown page. The order matters: the close handler and skin are set, then
     * reopenInit (only when requested), then geometry, then show, toFront, and finally the
     * controller's open with the saved columns and param.
     */
    protected FXMLDialog changePage(FXMLDialog page, boolean reopenInit) {
        StageWindow name = StageWindow.valueOf(page.getController().name());
        // Risk users may not open the hedge or tgraph windows; all other users may not open trade
        // adjustment.
        if (userDataManager.isRisk()) {
            if (name == StageWindow.HEDGE_MANAGER || name == StageWindow.TGRAPH_MANAGER) {
                PersonalityConfig.NOW_WP_THREAD_LOCAL.remove();
                return null;
            }
        } else {
            if (name == StageWindow.TRADE_ADJUSTMENT) {
                return null;
            }
        }
        //皮肤
        ObservableList<String> styleSheets = page.getRoot().getStylesheets();
        // Each close request asks for confirmation. Consuming the event keeps the window open;
        // otherwise the controller's closeWindow runs and the window closes.
        page.setOnCloseRequest(event -> {
            if (!showAlert((resourceBundle.getString("closeWindow")), (resourceBundle.getString("closeConfirm")), page)) {
                event.consume();
                return;
            }
            page.getController().closeWindow();
        });
        // The old sheets are removed and the user-agent stylesheet is reset to the JavaFX default,
        // so only the selected skin applies.
        styleSheets.clear();
        Application.setUserAgentStylesheet(null);
        //add select skin
        styleSheets.add(PersonalityConfig.currentSkinUrl);
        if (reopenInit) {
            page.getController().reopenInit();
        }
        // restore the saved window geometry, if any
        WindowPreference nowWP = PersonalityConfig.NOW_WP_THREAD_LOCAL.get();
        // Saved geometry is used only for a window that was not minimised. NaN or non-positive
        // sizes and NaN coordinates are skipped, so those values keep the dialog's own defaults.
        if (nowWP != null && !nowWP.isIconified()) {
            if (!Double.isNaN(nowWP.getWith()) && nowWP.getWith() > 0) {
                page.setWidth(nowWP.getWith());
            }
            if (!Double.isNaN(nowWP.getHeight()) && nowWP.getHeight() > 0) {
                page.setHeight(nowWP.getHeight());
            }
            if (!Double.isNaN(nowWP.getX())) {
                page.setX(nowWP.getX());
            }
            if (!Double.isNaN(nowWP.getY())) {
                page.setY(nowWP.getY());
            }
        } else {
            // With a saved preference this branch means the window was minimised, so it reopens
            // minimised. Without one it opens normally.
            if (nowWP != null) {
                page.setIconified(true);
            } else {
                page.setIconified(false);
            }
            // When the main window is maximised and visible, the new page is placed at its bottom
            // edge. For example, main Y 0 and height 1040 give a page Y of 1040.
            if (FxmlBeanConfiguration.mainDialog != null && FxmlBeanConfiguration.mainDialog.isMaximized() && !FxmlBeanConfiguration.mainDialog.isIconified()) {
                double offset = FxmlBeanConfiguration.mainDialog.getY() + FxmlBeanConfiguration.mainDialog.getHeight();
                page.setY(offset);
            }
        }
        StringBuilder columns = null;
        String param = null;
        // Columns and param come only from a saved preference. The thread-local is cleared here so
        // that a later changePage on this thread does not reuse them.
        if (nowWP != null) {
            columns = nowWP.getColumns();
            param = nowWP.getParam();
            PersonalityConfig.NOW_WP_THREAD_LOCAL.remove();
        }
        page.show();
        page.toFront();
        // open runs after show, so the controller receives columns and param once the stage is on
        // screen.
        page.getController().open(columns, param);
        return page;
    }

    /**
     * Returns false and changes nothing if the user declines. Otherwise System.exit(0) ends the
     * JVM before the method can return.
     */
    @FXML
    public boolean mainExit() {
        if (!showAlert(resourceBundle.getString("exit"), resourceBundle.getString("exitConfirm"), dialog)) {
            return false;
        }
        // Shutdown steps run in this order on their own thread: stop strategies, cancel orders,
        // save window geometry, save view columns, persist warnings, then log out.
        Thread closeThread = new Thread(() -> {
            userDataManager.stopAllStrategy();
            orderManager.cancelAllOrder();
            saveStagePreference();
            saveViewColumns();
            warnMessageManager.persist();
            processEngine.logout();
        });
        closeThread.start();
        // The FX platform is asked to exit, and then this thread waits for the shutdown work
        // before forcing the JVM to stop. If the join is interrupted, the error is logged and the
        // exit still goes ahead.
        Platform.exit();
        try {
            closeThread.join();
        } catch (InterruptedException e) {
            LOGGER.error("exit error:",e);
        }
        LOGGER.info("Will exit the application now!");
        System.exit(0);
        return true;
    }

    /**
     * Writes three maps, one line per entry in the form "key@value". For example, key "A" with
     * value "x,y" becomes "A@x,y". The one list is reused for all three writers, so it is cleared
     * after each putData call.
     */
    private void saveViewColumns() {
        List<String> datas = new ArrayList<>();
        for (Map.Entry<String, String> entry : PersonalityConfig.TGRAPH_COLUMNS.entrySet()) {
            datas.add(Joiner.on("@").join(Arrays.asList(entry.getKey(), entry.getValue())));
        }
        PersonalityConfig.tgraphReadWriter.putData(datas);
        datas.clear();
        for (Map.Entry<String, Map<String, Object>> entry : PersonalityConfig.TGRAPH_CONTRACT_PARAMS.entrySet()) {
            try {
                // Contract params are stored as JSON after the "@". An entry that fails to
                // serialise is printed and left out, and the others are still written.
                datas.add(Joiner.on("@").join(Arrays.asList(entry.getKey(), mapper.writeValueAsString(entry.getValue()))));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        PersonalityConfig.tgraphContractParamReadWriter.putData(datas);
        datas.clear();
        for (Map.Entry<String, String> entry : PersonalityConfig.COMPONENT_COLUMNS.entrySet()) {
            datas.add(Joiner.on("@").join(Arrays.asList(entry.getKey(), entry.getValue())));
        }
        PersonalityConfig.componentColumnReadWriter.putData(datas);
    }


    @FXML
    public void customerDataScreenShow(Boolean alwaysOnTop) {
        FXMLDialog mainDialog = screens.customerDataScreenBean();
        MainScreenController controller = (MainScreenController) mainDialog.getController();
        ObservableList<String> styleSheets = mainDialog.getRoot().getStylesheets();
        styleSheets.clear();
        Application.setUserAgentStylesheet(null);
        //add select skin
        styleSheets.add(PersonalityConfig.currentSkinUrl);
        //open
        if (!PersonalityConfig.isStart) {
            PersonalityConfig.isStart = true;
            controller.open(null);
            controller.start();
        }
        mainDialog.show();
        if (null != alwaysOnTop) {
            mainDialog.setAlwaysOnTop(alwaysOnTop);
        }
    }

    @FXML
    public FXMLDialog showVolatilityManager() {
        return changePage(screens.volatilityManagerDialog(), false);
    }

    @FXML
    public FXMLDialog showVolatilityAnalysisManager() {
        return changePage(screens.volatilityAnalysisManagerDialog(), false);
    }

    @FXML
    public FXMLDialog showTradeProductManager() {
        return changePage(screens.tradeProductManagerDialog(), false);
    }

    @FXML
    public FXMLDialog showStopStrategy() {
        return changePage(screens.stopStrategyDialog(), false);
    }
    @FXML
    public FXMLDialog showTgraphManager() {
        return changePage(screens.tgraphManagerDialog(), false);
    }
    @FXML
    public FXMLDialog showMarketMakerManager() {
        return changePage(screens.marketMakerManagerDialog(), false);
    }
    @FXML
    public FXMLDialog showBooking() {
        return changePage(screens.bookingDialog(), false);
    }
    @FXML
    public FXMLDialog showPortfolio() {
        return changePage(screens.portfolioDialog(), false);
    }

    @FXML
    public FXMLDialog showOrderManagement() {
        return changePage(screens.orderManagerDialog(), false);
    }

    @FXML
    public FXMLDialog showFutureMarketDataManager() {
        return changePage(screens.futureMarketDataManagerDialog(), false);
    }

    @FXML
    public FXMLDialog showPortfolioRiskManager() {
        return changePage(screens.portfolioRiskManagerDialog(), false);
    }

    @FXML
    public FXMLDialog showTransactionDetailManager() {
        return changePage(screens.transactionDetailManagerDialog(), false);
    }

    @FXML
    public FXMLDialog showPositionManager() {
        return changePage(screens.positionManagerDialog(),false);
    }

    @FXML
    public FXMLDialog showScenarioAnalysisManager() {
        return changePage(screens.scenarioAnalysisManagerDialog(), false);
    }

    @FXML
    public FXMLDialog showRiskAnalysisManager() {
        return changePage(screens.riskAnalysisManagerDialog(), false);
    }

    @FXML
    public FXMLDialog showHedgeManager() {
        return changePage(screens.hedgeManagerDialog(), false);
    }

    @FXML
    public FXMLDialog showClosePositionDialog() {
        return changePage(screens.closePositionDialog(), false);
    }

    /**
     * Opens the trading window with no product preselected.
     */
    @FXML
    public FXMLDialog showCommonTrading() {
        return showCommonTrading(null, 0);
    }

    @FXML
    public FXMLDialog showCommonTrading(String productId, int portfolioId, boolean... link) {
        FXMLDialog fxmlDialog = screens.commonTradingDialog();
        changePage(fxmlDialog, false);
        if (StringUtils.isNotEmpty(productId)) {
            CommonTradingController controller = (CommonTradingController) fxmlDialog.getController();
            controller.onProductSelected(productId, portfolioId);
            if (link.length > 0 && link[0]) {
                controller.onLink();
            }
        }
        return fxmlDialog;
    }

    @FXML
    public FXMLDialog showQuickTrading() {
        return showQuickTrading(null, 0);
    }

    /**
     * Injected lazily, so the quick-order configuration is resolved on first use rather than when
     * this controller is created.
     */
    @Lazy
    @Resource
    private QuickOrderConfig quickOrderConfig;
    @FXML
    public FXMLDialog showQuickTrading(String productId, int portfolioId, boolean... link) {
        FXMLDialog fxmlDialog = quickOrderConfig.quickOrderDialog();
        changePage(fxmlDialog, false);
        if (StringUtils.isNotEmpty(productId)) {
            QuickOrderController controller = (QuickOrderController) fxmlDialog.getController();
            controller.onProductSelected(productId, portfolioId);
            if (link.length > 0 && link[0]) {
                controller.onLink();
            }
        }
        return fxmlDialog;
    }

    @FXML
    public FXMLDialog showFakCommonTrading(FXMLDialog parentDialog, String productId, Side side, int qty, int portfolioId) {
        FXMLDialog fxmlDialog = screens.commonTradingDialog();
        fxmlDialog.initOwner(parentDialog);
        fxmlDialog.initModality(Modality.WINDOW_MODAL);
        changePage(fxmlDialog, false);
        if (StringUtils.isNotEmpty(productId)) {
            CommonTradingController controller = (CommonTradingController) fxmlDialog.getController();
            controller.onFakSetting(productId, side, qty, portfolioId, true, true, true);
        }
        return fxmlDialog;
    }

    /**
     * Opens the dialog directly instead of through changePage, so it gets no skin change, close
     * confirmation or saved geometry. It is placed a third of the way into its parent: a parent at
     * x 100 with width 900 puts it at x 400.
     */
    public void showChangeTradePortfolio(FXMLDialog parentDialog, List<TransactionDetailProperty> transactionDetailPropertyList) {
        FXMLDialog dialog = screens.changeTradePortfolioDialog();
        dialog.initOwner(parentDialog);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setX(parentDialog.getX() + parentDialog.getWidth() / 3);
        dialog.setY(parentDialog.getY() + parentDialog.getHeight() / 3);
        ChangeTradePortfolioController controller = (ChangeTradePortfolioController) dialog.getController();
        controller.open(null, transactionDetailPropertyList);
        controller.setParentDialog(parentDialog);
        dialog.show();
    }

    /**
     * Builds one preference per open dialog whose controller has a name other than NULL_VAL. It
     * records name, param, position, size and minimised state, but not columns.
     */
    public List<WindowPreference> getCurrentPreferences() {
        List<WindowPreference> datas = new ArrayList<>();
        for (FXMLDialog fxmlDialog : PersonalityConfig.openFxmlDialogs) {
            if (fxmlDialog.getController().name() != null && !fxmlDialog.getController().name().equals(StageWindow.NULL_VAL.name())) {
                WindowPreference windowPreference = new WindowPreference();
                windowPreference.setWindowName(fxmlDialog.getController().name());
                windowPreference.setParam(fxmlDialog.getController().getParam());
                windowPreference.setX(fxmlDialog.getX());
                windowPreference.setY(fxmlDialog.getY());
                windowPreference.setWith(fxmlDialog.getWidth());
                windowPreference.setHeight(fxmlDialog.getHeight());
                windowPreference.setIconified(fxmlDialog.isIconified());
                datas.add(windowPreference);
            }
        }
        return datas;
    }

    /**
     * Saves one JSON string per window preference. A window that fails to serialise is logged and
     * skipped.
     */
    private void saveStagePreference() {
        List<WindowPreference> preferences = getCurrentPreferences();
        List<String> datas = new ArrayList<>();
        for (WindowPreference windowPreference : preferences) {
            try {
                datas.add(mapper.writeValueAsString(windowPreference));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                LOGGER.error("error:",e);
            }
        }
        PersonalityConfig.positionReaderWrite.putData(datas);
    }


    /**
     * Blocks until the confirmation dialog is answered and returns its result. parentDialog must
     * be non-null. The offset is applied only when the parent is not minimised; otherwise the
     * dialog keeps its default position.
     */
    public Boolean showAlert(String title, String context, FXMLDialog parentDialog) {
        FXMLDialog alert = screens.alertDialog();
        alert.initOwner(parentDialog);
        alert.initModality(Modality.WINDOW_MODAL);
        if (!parentDialog.isIconified()) {
            alert.setX(parentDialog.getX() + parentDialog.getWidth() / 3);
            alert.setY(parentDialog.getY() + parentDialog.getHeight() / 3);
        }
        AlertController alertController = (AlertController) alert.getController();
        alertController.open(null, title, context);
        return alert.alertShowAndWait();
    }

    /**
     * Returns the values collected by the text-input alert. It is always offset from the parent,
     * which must be non-null.
     */
    public Object[] showInputAlert(String title, String context, FXMLDialog parentDialog) {
        FXMLDialog alert = screens.alertInputDialog();
        alert.initOwner(parentDialog);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.setX(parentDialog.getX() + parentDialog.getWidth() / 3);
        alert.setY(parentDialog.getY() + parentDialog.getHeight() / 3);
        AlertTextFieldInputController alertController = (AlertTextFieldInputController) alert.getController();
        alertController.open(null, title, context);
        return alert.alertInputShowAndWait();
    }

    /**
     * Same as showInputAlert, using the time-input dialog.
     */
    public Object[] showTimeInputAlert(String title, String context, FXMLDialog parentDialog) {
        FXMLDialog alert = screens.alertTimeInputDialog();
        alert.initOwner(parentDialog);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.setX(parentDialog.getX() + parentDialog.getWidth() / 3);
        alert.setY(parentDialog.getY() + parentDialog.getHeight() / 3);
        AlertTimeInputController alertController = (AlertTimeInputController) alert.getController();
        alertController.open(null, title, context);
        return alert.alertInputShowAndWait();
    }

    /**
     * Same as showInputAlert, using the date-input dialog, which is opened with defaultDate.
     */
    public Object[] showDateInputAlert(String title, String context,LocalDate defaultDate, FXMLDialog parentDialog) {
        FXMLDialog alert = screens.alertDateInputDialog();
        alert.initOwner(parentDialog);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.setX(parentDialog.getX() + parentDialog.getWidth() / 3);
        alert.setY(parentDialog.getY() + parentDialog.getHeight() / 3);
        AlertDateInputController alertController = (AlertDateInputController) alert.getController();
        alertController.open(null, title, context,defaultDate);
        return alert.alertInputShowAndWait();
    }
    /**
     * Same as showDateInputAlert, using the settle-price date dialog.
     */
    public Object[] showSettlePriceDateInputAlert(String title, String context,LocalDate defaultDate, FXMLDialog parentDialog) {
        FXMLDialog alert = screens.alertSettlePriceDateDialog();
        alert.initOwner(parentDialog);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.setX(parentDialog.getX() + parentDialog.getWidth() / 3);
        alert.setY(parentDialog.getY() + parentDialog.getHeight() / 3);
        AlertSettlePriceDateController alertController = (AlertSettlePriceDateController) alert.getController();
        alertController.open(null, title, context,defaultDate);
        return alert.alertInputShowAndWait();
    }

    @FXML
    public void showMonitor() {
        // Passes reopenInit true, so the controller's reopenInit runs before the monitor is shown.
        changePage(screens.monitorDialog(), true);
    }

    @FXML
    public void showWarning() {
        changePage(screens.alarmManagerDialog(), false);
    }

    @FXML
    public void showChangePassword() {
        changePage(screens.changePasswordDialog(), false);
    }

    /**
     * Uses a standard JavaFX Alert from the screen factory, placed like the FXML alerts. It
     * returns the button from showAndWait.
     */
    public Optional<ButtonType> showSystemAlert1(String title, String context, FXMLDialog parentDialog) {
        Alert alert = screens.systemAlertDialog1();
        alert.setTitle(title);
        alert.initOwner(parentDialog);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.setContentText(context);
        alert.setX(parentDialog.getX() + parentDialog.getWidth() / 3);
        alert.setY(parentDialog.getY() + parentDialog.getHeight() / 3);
        return alert.showAndWait();
    }

    /**
     * Identical to showSystemAlert1, but uses the second system alert from the factory.
     */
    public Optional<ButtonType> showSystemAlert2(String title, String context, FXMLDialog parentDialog) {
        Alert alert = screens.systemAlertDialog2();
        alert.setTitle(title);
        alert.initOwner(parentDialog);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.setContentText(context);
        alert.setX(parentDialog.getX() + parentDialog.getWidth() / 3);
        alert.setY(parentDialog.getY() + parentDialog.getHeight() / 3);
        return alert.showAndWait();
    }
    @FXML
    public FXMLDialog showDeltaSettings(FXMLDialog parentDialog) {
        FXMLDialog fxmlDialog = screens.deltaSettingsDialog();
        fxmlDialog.initOwner(parentDialog);
        fxmlDialog.initModality(Modality.WINDOW_MODAL);
        return changePage(fxmlDialog, false);
    }

    @FXML
    public FXMLDialog showTimeSettings(FXMLDialog parentDialog) {
        FXMLDialog fxmlDialog = screens.timeSettingsDialog();
        fxmlDialog.initOwner(parentDialog);
        fxmlDialog.initModality(Modality.WINDOW_MODAL);
        return changePage(fxmlDialog, false);
    }

    @FXML
    public FXMLDialog showObligationInfo(FXMLDialog parentDialog) {
        FXMLDialog fxmlDialog = screens.obligationInfoDialog();
        fxmlDialog.initOwner(parentDialog);
        fxmlDialog.initModality(Modality.WINDOW_MODAL);
        return changePage(fxmlDialog, false);
    }

    @FXML
    public FXMLDialog showSettlementDialog() {
        return changePage(screens.settlementDialog(), false);
    }

    @FXML
    public FXMLDialog showTradeAdjustmentAdd(FXMLDialog parentDialog) {
        FXMLDialog fxmlDialog = screens.tradeAdjustmentAddDialog();
        fxmlDialog.initOwner(parentDialog);
        fxmlDialog.initModality(Modality.WINDOW_MODAL);
        return changePage(fxmlDialog, false);
    }

    @FXML
    public FXMLDialog showUserPositionConvert(FXMLDialog parentDialog) {
        FXMLDialog fxmlDialog = screens.userPositionConvertDialog();
        fxmlDialog.initOwner(parentDialog);
        fxmlDialog.initModality(Modality.WINDOW_MODAL);
        return changePage(fxmlDialog, false);
    }

    @FXML
    public FXMLDialog showObligationManager() {
        return changePage(screens.obligationManagerDialog(), false);
    }

    @FXML
    public void showWorkspace() {
        // Passes reopenInit true, as showMonitor does.
        changePage(screens.workspaceDialog(), true);
    }

    @FXML
    public void showAdminTimeSetting() {
        changePage(screens.adminTimeSettingDialog(), true);
    }

}
