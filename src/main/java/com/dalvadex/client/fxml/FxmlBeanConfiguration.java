/*
 * Builds the client's windows as Spring beans. Each dialog bean gets its controller from a sibling
 * bean method, wraps it with an FXML resource in an FXMLDialog owned by the primary stage,
 * positions it, starts the controller, and then sets a localized title and the shared icon. Titles
 * and button labels are read from the static resource bundle at build time, so the locale has to
 * be chosen before a window is first built. The primary stage has to be passed in through
 * setPrimaryStage before any dialog bean is requested, because every dialog uses it as owner. The
 * main, login and network windows share the drag offset fields, the network window opens where the
 * login window last was, and every menu item of the main window reports clicks through a throttled
 * server log.
 */
package com.dalvadex.client.fxml;

import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.constant.Constants;
import com.dalvadex.client.controller.AdminTimeSettingController;
import com.dalvadex.client.controller.BookingController;
import com.dalvadex.client.controller.ChangePasswordController;
import com.dalvadex.client.controller.ChangeTradePortfolioController;
import com.dalvadex.client.controller.ColumnSettingsController;
import com.dalvadex.client.controller.ColumnTemplateController;
import com.dalvadex.client.controller.CommonTradingController;
import com.dalvadex.client.controller.DeltaSettingController;
import com.dalvadex.client.controller.HedgeContractSettingController;
import com.dalvadex.client.controller.HedgeController;
import com.dalvadex.client.controller.LoginController;
import com.dalvadex.client.controller.MainScreenController;
import com.dalvadex.client.controller.MarketDataController;
import com.dalvadex.client.controller.MarketDataTVController;
import com.dalvadex.client.controller.MonitorController;
import com.dalvadex.client.controller.NetworkController;
import com.dalvadex.client.controller.ObligationController;
import com.dalvadex.client.controller.ObligationInfoController;
import com.dalvadex.client.controller.OrderDetailController;
import com.dalvadex.client.controller.PortfolioController;
import com.dalvadex.client.controller.PortfolioRiskController;
import com.dalvadex.client.controller.PositionController;
import com.dalvadex.client.controller.PositionTVController;
import com.dalvadex.client.controller.RiskAnalysisController;
import com.dalvadex.client.controller.ScenarioAnalysisController;
import com.dalvadex.client.controller.SelectionController;
import com.dalvadex.client.controller.StopStrategyController;
import com.dalvadex.client.controller.TimeSettingController;
import com.dalvadex.client.controller.TradeProductManagerController;
import com.dalvadex.client.controller.TransactionDetailController;
import com.dalvadex.client.controller.TransactionDetailTVController;
import com.dalvadex.client.controller.VolatilityAnalysisController;
import com.dalvadex.client.controller.VolatilityController;
import com.dalvadex.client.controller.WarnMessageController;
import com.dalvadex.client.controller.WorkspaceController;
import com.dalvadex.client.controller.alert.AlertController;
import com.dalvadex.client.controller.alert.AlertDateInputController;
import com.dalvadex.client.controller.alert.AlertSettlePriceDateController;
import com.dalvadex.client.controller.alert.AlertTextFieldInputController;
import com.dalvadex.client.controller.alert.AlertTimeInputController;
import com.dalvadex.client.controller.closepos.CloseLockPositionController;
import com.dalvadex.client.controller.manager.FuturesMarketDataManagerController;
import com.dalvadex.client.controller.manager.HedgeManagerController;
import com.dalvadex.client.controller.manager.MarketMakerManagerController;
import com.dalvadex.client.controller.manager.ObligationManagerController;
import com.dalvadex.client.controller.manager.OrderManagerController;
import com.dalvadex.client.controller.manager.PortfolioRiskManagerController;
import com.dalvadex.client.controller.manager.PositionManagerController;
import com.dalvadex.client.controller.manager.RiskAnalysisManagerController;
import com.dalvadex.client.controller.manager.ScenarioAnalysisManagerController;
import com.dalvadex.client.controller.manager.TgraphManagerController;
import com.dalvadex.client.controller.manager.TransactionDetailManagerController;
import com.dalvadex.client.controller.manager.VolatilityAnalysisManagerController;
import com.dalvadex.client.controller.manager.VolatilityManagerController;
import com.dalvadex.client.controller.manager.WarnMessageManagerController;
import com.dalvadex.client.controller.settlement.SettlePriceController;
import com.dalvadex.client.controller.settlement.SettlementController;
import com.dalvadex.client.controller.settlement.TradeAdjustmentAddController;
import com.dalvadex.client.controller.settlement.TradeAdjustmentController;
import com.dalvadex.client.controller.settlement.TradeAdjustmentPrevController;
import com.dalvadex.client.controller.settlement.UserPositionConvertController;
import com.dalvadex.client.controller.tgraph.MarketMakerController;
import com.dalvadex.client.controller.tgraph.TgraphController;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.manager.RestManagement;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.client.util.SysUtil;
import com.dalvadex.common.constants.PropertiesParamConfig;
import com.dalvadex.common.model.constant.UserOperationType;
import com.dalvadex.common.util.SpringContextHolder;
import com.dalvadex.common.util.SystemVersionUtil;
import com.dalvadex.common.util.Utils;
import com.dalvadex.common.util.concurrent.NamedThreadFactory;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.media.Media;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import javax.annotation.Resource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;

import static javafx.stage.StageStyle.DECORATED;
import static javafx.stage.StageStyle.UNDECORATED;
import static javafx.stage.StageStyle.UTILITY;

@Lazy
@Configuration
public class FxmlBeanConfiguration {

    /**
     * Loaded once during class initialization from the classpath root. If transaction.mp3 is
     * missing, getResource returns null, initialization of this class fails, and every bean
     * defined here fails with it.
     */
    public static final Media TRANSACTION_MEDIA = new Media(FxmlBeanConfiguration.class.getResource("/transaction.mp3").toExternalForm());

    /**
     * Passed to ResourceBundle.getBundle for the trading bundle. The bundle actually loaded may be
     * a fallback candidate, and its getLocale reports that candidate's locale rather than these
     * constants, which matters for the language menuBarClick sends.
     */
    private static final Locale US = new Locale("en", "US");
    private static final Locale CN = new Locale("zn", "CN");
    /**
     * Shared, mutable bundle that every title, button label and the file chooser title in this
     * class are read from. It starts on the US locale and is replaced whole by setLocaleUS or
     * setLocaleCN. Titles are copied at build time, so windows built before a switch keep their
     * old text, and singleton dialogs keep it for the life of the context. getString throws
     * MissingResourceException when a key is absent, so each key used below must exist in the
     * bundle.
     */
    public static ResourceBundle resourceBundle = ResourceBundle.getBundle("trading", US);
    /**
     * Starts as null, and nothing in this class assigns it.
     */
    public static HostServices hostServices = null;

    /**
     * 记录最后一次用户操作时间
     */
    private static long USER_LAST_OPERATION_TIME = System.currentTimeMillis();

    /**
     * Owner of every dialog built here. It stays null until setPrimaryStage runs, so that call has
     * to come before the first dialog bean is requested.
     */
    private Stage primaryStage;
    /**
     * Scene coordinates of the last mouse press on a drag handle, shared by the main, login and
     * network windows. A drag moves the window to the screen point minus this offset, which keeps
     * the grabbed spot under the pointer. For example, pressing at scene (120, 8) and dragging to
     * screen (500, 300) puts the window at (380, 292). The starting values only matter if a drag
     * arrives with no press before it.
     */
    private double xOffset = 100;
    private double yOffset = 10;
    /**
     * Last known top-left corner of the login window, which networkDialog copies so the network
     * window opens where the login window was. Both stay 0 if no login window has been built, and
     * the network window then opens at the screen origin.
     */
    private double logWinPosX = 0;
    private double logWinPosY = 0;

    /**
     * Static handle to the main window. It is assigned when customerDataScreenBean is first built
     * and is null before that.
     */
    public static FXMLDialog mainDialog;

    /**
     * Injected settings holder; the main window title comes from getZk().getBasePath() on it.
     */
    @Resource
    PropertiesParamConfig propertiesParamConfig;

    /**
     * Time of the last menu click that was actually logged to the server. It is null until the
     * first one, and menuBarClick treats null as a click that is due.
     */
    private Date menuClickDate;

    /**
     * Supplies the user id and user name attached to each logged menu click.
     */
    @Resource
    private UserDataManager userDataManager;

    /**
     * Reassigns the static bundle and returns it. Only text read after this call changes, so
     * windows already built, singleton dialogs and the singleton file chooser are not retitled.
     */
    public ResourceBundle setLocaleUS() {
        return resourceBundle = ResourceBundle.getBundle("trading", US);
    }

    /**
     * Same as setLocaleUS, but looks the bundle up for the CN constant. menuBarClick reports
     * Chinese afterwards unless the loaded bundle's own locale has English as its language.
     */
    public ResourceBundle setLocaleCN() {
        return resourceBundle = ResourceBundle.getBundle("trading", CN);
    }

    /**
     * Stores the owner used by both getFXMLDialog overloads. Dialogs that already exist keep the
     * owner they were built with.
     */
    public void setPrimaryStage(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    /**
     * Singleton bean, so every call from the dialog methods returns the same Image instance
     * through the container instead of decoding the file again. Every window built here therefore
     * shares one icon object.
     */
    @Bean
    public Image getSystemIcon() {
        return new Image(getClass().getResourceAsStream("/lightum.png"));
    }

    /**
     * Static value shared across the client. It starts at class-load time as a
     * System.currentTimeMillis reading and changes only through the setter below, so callers must
     * store epoch milliseconds in the same unit.
     */
    public static long getUserLastOperationTime() {
        return USER_LAST_OPERATION_TIME;
    }

    /**
     * Overwrites the shared value with no check, so a smaller value moves the recorded time
     * backwards.
     */
    public static void setUserLastOperationTime(long userLastOperationTime) {
        FxmlBeanConfiguration.USER_LAST_OPERATION_TIME = userLastOperationTime;
    }

    /**
     * Single worker thread, so scheduled and submitted tasks run one at a time in time order, and
     * a long task delays every later one. The thread comes from NamedThreadFactory with the given
     * name.
     */
    @Bean
    public ScheduledExecutorService executorService() {
        return Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Async-thread-pool"));
    }

    /**
     * Single-thread executor, so order tasks run strictly one after another in submission order
     * and never in parallel. A task that blocks holds up the whole queue behind it.
     */
    @Bean
    public ExecutorService orderExecutor() {
        return Executors.newSingleThreadExecutor(new NamedThreadFactory("OrderExecutor"));
    }

    /**
     * Private variant that takes an explicit owner. Every call in this class passes primaryStage,
     * so in practice it behaves like the public overload.
     */
    private FXMLDialog getFXMLDialog(BaseDialogController controller, URL fxml, Window owner, StageStyle style) {
        return new FXMLDialog(controller, fxml, owner, style);
    }


    /**
     * A plain method, not a bean. Each call returns a new FXMLDialog owned by the current primary
     * stage, and Spring neither caches nor tracks it.
     */
    public FXMLDialog getFXMLDialog(BaseDialogController controller, URL fxml, StageStyle style) {
        return new FXMLDialog(controller, fxml, this.primaryStage, style);
    }

    /**
     * 记录用户点击菜单操作
     */
    public void menuBarClick() {
        // Fetched on each call through SpringContextHolder rather than injected, so the holder
        // must already have its context when the first menu item is clicked.
        RestManagement restManagement = SpringContextHolder.getBean(RestManagement.class);
        // The first address in the returned list is sent. When the list is empty, an empty string
        // is sent instead.
        List<String> macs = Utils.getMacAddrs();
        String mac = "";
        if (macs.size() > 0) {
            mac = macs.get(0);
        }
        // Any bundle whose locale language is not English, including a fallback bundle, is
        // reported as Chinese. The server therefore only ever receives one of these two language
        // codes.
        String language;
        if (resourceBundle.getLocale().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            language = Locale.ENGLISH.getLanguage();
        } else {
            language = Locale.CHINESE.getLanguage();
        }
        Date currentDate = new Date();
        // A click is due when nothing has been logged yet, or when more than the expiry has passed
        // since the last logged click. Clicks inside that span are dropped, not queued.
        boolean flag = menuClickDate == null;
        // The expiry, in minutes, is read from the server client on every click, even the first. A
        // change on the server side therefore takes effect on the next click.
        int userOperationLogExpireTime = restManagement.getSystemRestClient().getUserOperationLogExpireTime();
        // Minutes are turned into milliseconds by multiplying by 60000 in int arithmetic, which
        // stays exact up to 35791 minutes. With an expiry of 30 the limit is 1,800,000 ms: a click
        // 10 minutes after the last logged one is skipped, and one 31 minutes after is logged. An
        // elapsed time exactly equal to the limit is not enough, because the test is strictly
        // greater.
        if (!flag && currentDate.getTime() - menuClickDate.getTime() > userOperationLogExpireTime * 60 * 1000) {
            flag = true;
        }
        // Each log entry carries the user id and name, the MENUCLICK type, the chosen MAC, the
        // local IP, the jar version read through SysUtil's class, and the language code.
        if (flag) {
            restManagement.getSystemRestClient().addUserOperationLog(userDataManager.getUserId(), userDataManager.getUsername(), UserOperationType.MENUCLICK, mac, Utils.getLocalHostIP(), SystemVersionUtil.getJarVersion(SysUtil.class), language);
            // Only a logged click moves the window start, so skipped clicks never extend it. With
            // a 30-minute expiry and clicks every 5 minutes, entries land at 0 and 35 minutes,
            // because the click at 30 is not strictly past the limit.
            menuClickDate = currentDate;
        }
    }

    /**
     * Singleton main window: built once, stored in the static mainDialog and returned on every
     * later request.
     */
    @Bean
    public FXMLDialog customerDataScreenBean() {
        // Through the container proxy, this call and the later mainScreenController() call return
        // the same singleton. The close handler and the dialog therefore share one controller.
        MainScreenController mainScreenController = mainScreenController();
        mainDialog = getFXMLDialog(mainScreenController(), getClass().getResource("Main.fxml"), primaryStage, DECORATED);
        Parent root = mainDialog.getRoot();
        // Main.fxml must contain a MenuBar with id menuBar. Without it the lookup returns null and
        // installing the handlers below throws.
        MenuBar menuBar = (MenuBar) root.lookup("#menuBar");
        mainDialog.setTitle(propertiesParamConfig.getZk().getBasePath());
        mainDialog.getIcons().add(getSystemIcon());
        // The close request is consumed, which keeps the window open, whenever mainExit returns
        // false. The controller alone decides whether closing goes ahead.
        mainDialog.setOnCloseRequest(new EventHandler<WindowEvent>() {

            @Override
            public void handle(WindowEvent event) {
                if (!mainScreenController.mainExit()) {
                    event.consume();
                }
            }
        });
        // Visual bounds exclude reserved areas such as a taskbar, so the width matches the usable
        // width of the primary screen only. Other monitors are not considered.
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        mainDialog.setX(0);
        // The window starts at the left edge, one pixel below the top. Its height is pinned to
        // MAIN_WINDOW_HEIGHT as both current and maximum height, so the user cannot make it
        // taller.
        mainDialog.setY(1);
        mainDialog.setWidth(primaryScreenBounds.getWidth());
        mainDialog.setHeight(Constants.MAIN_WINDOW_HEIGHT);
        mainDialog.setMaxHeight(Constants.MAIN_WINDOW_HEIGHT);

        // The menu bar acts as the drag handle. Pressing on it stores the pointer's scene position
        // in the offset fields shared with the login and network windows, overwriting whatever
        // they last stored.
        menuBar.setOnMousePressed(event -> {
            event.consume();
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });

        // Drag-entered only switches the cursor to an open hand; the move itself happens in the
        // drag handler below.
        menuBar.setOnMouseDragEntered(event -> {
            root.setCursor(Cursor.OPEN_HAND);
            event.consume();
        });

        // Each drag sets x freely but clamps y at 0, so the menu bar cannot be pulled above the
        // top of the screen. For example, with a yOffset of 8 and the pointer at screen y 5, the
        // result is -3 and the window goes to y 0. The cursor switches to a closed hand and is not
        // reset here.
        menuBar.setOnMouseDragged(event -> {
            event.consume();
            mainDialog.setX(event.getScreenX() - xOffset);
            if (event.getScreenY() - yOffset < 0) {
                mainDialog.setY(0);
            } else {
                mainDialog.setY(event.getScreenY() - yOffset);
            }
            root.setCursor(Cursor.CLOSED_HAND);
        });
        // Only the direct items of each top-level menu get the handler; items inside nested
        // submenus and items added after this loop are not visited. addEventHandler adds to,
        // rather than replaces, any action handler set on the item, so each item keeps its own
        // behaviour and also calls menuBarClick.
        for (Menu menu : menuBar.getMenus()) {
            ObservableList<MenuItem> items = menu.getItems();
            for (MenuItem menuItem : items) {
                menuItem.addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        menuBarClick();
                    }
                });
            }

        }


        return mainDialog;
    }

    /**
     * Singleton, so the main window, its close handler and any other lookup all reach the same
     * controller.
     */
    @Bean
    public MainScreenController mainScreenController() {
        return new MainScreenController();
    }

    /**
     * Prototype, so every request builds a new undecorated login window. loginController is a
     * singleton, though, so each new window reuses the same controller instance and calls init on
     * it again.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog loginDialog() {
        LoginController logincontroller = loginController();
        FXMLDialog loginDialog = getFXMLDialog(logincontroller, getClass().getResource("Login.fxml"), primaryStage, UNDECORATED);
        loginDialog.getIcons().add(getSystemIcon());
        Parent root = loginDialog.getRoot();
        // The skin is applied by clearing the root's stylesheets and adding
        // PersonalityConfig.currentSkinUrl. Each new login window therefore picks up whatever skin
        // is current when it is built.
        ObservableList<String> styleSheets = root.getStylesheets();
        styleSheets.clear();
        // Passing null restores the platform's default user-agent stylesheet for the whole
        // application, not only for this window.
        Application.setUserAgentStylesheet(null);
        styleSheets.add(PersonalityConfig.currentSkinUrl);
        // Login.fxml must contain an AnchorPane with id AnchorPane. It is the window's only drag
        // handle, since an undecorated stage has no title bar.
        AnchorPane loginPane = (AnchorPane) root.lookup("#AnchorPane");
        // Stores the press position in the shared offsets, overwriting whatever the main window
        // stored last.
        loginPane.setOnMousePressed(event -> {
            event.consume();
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });

        loginPane.setOnMouseDragEntered(event -> {
            root.setCursor(Cursor.OPEN_HAND);
            event.consume();
        });

        // Unlike the main window's drag, this handler also records the new corner in logWinPosX
        // and logWinPosY, with y clamped at 0. The network window can then open at the same spot.
        loginPane.setOnMouseDragged(event -> {
            event.consume();
            logWinPosX = (event.getScreenX() - xOffset);
            loginDialog.setX(logWinPosX);
            if (event.getScreenY() - yOffset < 0) {
                logWinPosY = 0;
                loginDialog.setY(logWinPosY);
            } else {
                logWinPosY = (event.getScreenY() - yOffset);
                loginDialog.setY(logWinPosY);
            }
            root.setCursor(Cursor.CLOSED_HAND);
        });
        // The corner is captured once right after building, before any drag, so logWinPos holds
        // the starting position even if the user never moves the window.
        logWinPosX = loginDialog.getX();
        logWinPosY = loginDialog.getY();
        // init runs last, after the skin and the drag handlers are in place.
        logincontroller.init();
        return loginDialog;
    }

    /**
     * Singleton undecorated window, styled and made draggable the same way as the login window.
     * Because it is built once, it copies the login window's position only on its first request.
     */
    @Bean
    public FXMLDialog networkDialog() {
        NetworkController networkController = networkController();
        FXMLDialog networkDialog = getFXMLDialog(networkController, getClass().getResource("network.fxml"), primaryStage, UNDECORATED);
        Parent root = networkDialog.getRoot();
        ObservableList<String> styleSheets = root.getStylesheets();
        styleSheets.clear();
        Application.setUserAgentStylesheet(null);
        styleSheets.add(PersonalityConfig.currentSkinUrl);
        // network.fxml must contain an AnchorPane with id AnchorPane, just like the login layout.
        AnchorPane networkPane = (AnchorPane) root.lookup("#AnchorPane");

        networkPane.setOnMousePressed(event -> {
            event.consume();
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });

        networkPane.setOnMouseDragEntered(event -> {
            root.setCursor(Cursor.OPEN_HAND);
            event.consume();
        });

        // Moves the window the same way as the login drag. It writes logWinPosY only when clamping
        // to 0 and never writes logWinPosX, so dragging this window changes the stored login
        // corner only in that one case.
        networkPane.setOnMouseDragged(event -> {
            event.consume();
            networkDialog.setX(event.getScreenX() - xOffset);
            if (event.getScreenY() - yOffset < 0) {
                logWinPosY = 0;
                networkDialog.setY(logWinPosY);
            } else {
                networkDialog.setY(event.getScreenY() - yOffset);
            }
            root.setCursor(Cursor.CLOSED_HAND);
        });
        // The usual child-window placement runs first and is then overridden by the two setters
        // below. The final position is the login window's last recorded corner.
        FXUtil.resetChildWindowPosY(networkDialog);

        networkDialog.setX(logWinPosX);
        networkDialog.setY(logWinPosY);
        // init runs after the position is set, so the controller sees the window already placed.
        networkController.init();
        return networkDialog;
    }

    @Bean
    public LoginController loginController() {
        return new LoginController();
    }

    @Bean
    public NetworkController networkController() {
        return new NetworkController();
    }

    /**
     * Prototype, so each request builds a new window with a fresh prototype controller. It follows
     * the order shared by most dialog beans here: build the FXMLDialog around the controller,
     * apply resetChildWindowPosY, call start, then set the localized title and the shared icon.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog volatilityManagerDialog() {
        VolatilityManagerController volatilityManagerController = volatilityManagerController();
        FXMLDialog volatilityManagerDialog = getFXMLDialog(volatilityManagerController, getClass().getResource("VolatilityManager.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(volatilityManagerDialog);
        // start is called only after the FXMLDialog has been constructed around this controller.
        volatilityManagerController.start();
        volatilityManagerDialog.setTitle(resourceBundle.getString("VolatilityManager"));
        volatilityManagerDialog.getIcons().add(getSystemIcon());
        return volatilityManagerDialog;
    }

    /**
     * Prototype, so each call, including the one from volatilityManagerDialog, yields a separate
     * controller. A later getBean call never returns the instance bound to an open window.
     */
    @Bean
    @Scope("prototype")
    public VolatilityManagerController volatilityManagerController() {
        return new VolatilityManagerController();
    }


    /**
     * Separate prototype window with its own controller. Its title comes from the Volatility key,
     * while the manager dialog above uses VolatilityManager.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog volatilityDialog() {
        VolatilityController controller = volatilityController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("Volatility.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("Volatility"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public VolatilityController volatilityController() {
        return new VolatilityController();
    }


    /**
     * Reads the VolatilityAnalysis title key, the same key volatilityAnalysisDialog uses, so both
     * windows show the same title.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog volatilityAnalysisManagerDialog() {
        VolatilityAnalysisManagerController managerController = volatilityAnalysisManagerController();
        FXMLDialog managerDialog = getFXMLDialog(managerController, getClass().getResource("VolatilityAnalysisManager.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(managerDialog);
        managerController.start();
        managerDialog.setTitle(resourceBundle.getString("VolatilityAnalysis"));
        managerDialog.getIcons().add(getSystemIcon());
        return managerDialog;
    }

    @Bean
    @Scope("prototype")
    public VolatilityAnalysisManagerController volatilityAnalysisManagerController() {
        return new VolatilityAnalysisManagerController();
    }

    /**
     * Its controller comes from volatilityAnalysisController further down, which is also a
     * prototype, so every window gets its own controller.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog volatilityAnalysisDialog() {
        VolatilityAnalysisController volatilityAnalysisController = volatilityAnalysisController();
        FXMLDialog volatilityAnalysisDialog = getFXMLDialog(volatilityAnalysisController, getClass().getResource("VolatilityAnalysis.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(volatilityAnalysisDialog);
        volatilityAnalysisController.start();
        volatilityAnalysisDialog.setTitle(resourceBundle.getString("VolatilityAnalysis"));
        volatilityAnalysisDialog.getIcons().add(getSystemIcon());
        return volatilityAnalysisDialog;
    }

    /**
     * Singleton, so repeated requests return the same window and controller, and start runs only
     * on the first build.
     */
    @Bean
    public FXMLDialog stopStrategyDialog() {
        StopStrategyController controller = stopStrategyController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("StopStrategy.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("stop"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    public StopStrategyController stopStrategyController() {
        return new StopStrategyController();
    }

    /**
     * Prototype window with a prototype controller, so several of these windows can be open at
     * once, each with its own controller.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog tgraphManagerDialog() {
        TgraphManagerController tgraphManagerController = tgraphManagerController();
        FXMLDialog tgraphManagerDialog = getFXMLDialog(tgraphManagerController, getClass().getResource("TgraphManager.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(tgraphManagerDialog);
        tgraphManagerController.start();
        tgraphManagerDialog.setTitle(resourceBundle.getString("OptionChain"));
        tgraphManagerDialog.getIcons().add(getSystemIcon());
        return tgraphManagerDialog;
    }

    @Bean
    @Scope("prototype")
    public TgraphManagerController tgraphManagerController() {
        return new TgraphManagerController();
    }

    /**
     * Same build order as tgraphManagerDialog, but loads Tgraph.fxml and reads the Tquotation
     * title key.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog tgraphDialog() {
        TgraphController tgraphController = tgraphController();
        FXMLDialog tgraphDialog = getFXMLDialog(tgraphController, getClass().getResource("Tgraph.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(tgraphDialog);
        tgraphController.start();
        tgraphDialog.setTitle(resourceBundle.getString("Tquotation"));
        tgraphDialog.getIcons().add(getSystemIcon());
        return tgraphDialog;
    }

    @Bean
    @Scope("prototype")
    public TgraphController tgraphController() {
        return new TgraphController();
    }

    /**
     * Reads the MarketMaker title key, the same key marketMakerDialog uses, so both windows share
     * one title.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog marketMakerManagerDialog() {
        MarketMakerManagerController controller = marketMakerManagerController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("MarketMakerManager.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("MarketMaker"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public MarketMakerManagerController marketMakerManagerController() {
        return new MarketMakerManagerController();
    }

    /**
     * Builds a new MarketMakerController for each request, so windows never share a controller.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog marketMakerDialog() {
        MarketMakerController marketMakerController = marketMakerController();
        FXMLDialog dialog = getFXMLDialog(marketMakerController, getClass().getResource("MarketMaker.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        marketMakerController.start();
        dialog.setTitle(resourceBundle.getString("MarketMaker"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public MarketMakerController marketMakerController() {
        return new MarketMakerController();
    }

    @Bean
    @Scope("prototype")
    public VolatilityAnalysisController volatilityAnalysisController() {
        return new VolatilityAnalysisController();
    }

    /**
     * Prompt dialogs use the UTILITY style, stay above other windows and cannot be resized. Unlike
     * the content dialogs, they skip resetChildWindowPosY, and all of them take their title from
     * the generic prompt key.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog alertDialog() {
        AlertController controller = alertController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("Alert.fxml"), primaryStage, UTILITY);
        controller.start();
        dialog.setTitle(resourceBundle.getString("prompt"));
        dialog.getIcons().add(getSystemIcon());
        dialog.setAlwaysOnTop(true);
        dialog.setResizable(false);
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public AlertController alertController() {
        return new AlertController();
    }


    /**
     * Built like the prompt dialogs rather than like the content windows: utility style, always on
     * top, fixed size, prompt title.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog changeTradePortfolioDialog() {
        ChangeTradePortfolioController controller = changeTradePortfolioController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("ChangeTradePortfolio.fxml"), primaryStage, UTILITY);
        controller.start();
        dialog.setTitle(resourceBundle.getString("prompt"));
        dialog.getIcons().add(getSystemIcon());
        dialog.setAlwaysOnTop(true);
        dialog.setResizable(false);
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public ChangeTradePortfolioController changeTradePortfolioController() {
        return new ChangeTradePortfolioController();
    }


    @Bean
    @Scope("prototype")
    public AlertTextFieldInputController alertTextFieldInputController() {
        return new AlertTextFieldInputController();
    }

    /**
     * Each request creates a new prompt window with its own text-field input controller, so
     * several prompts can be open independently.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog alertInputDialog() {
        AlertTextFieldInputController controller = alertTextFieldInputController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("AlertTextFieldInput.fxml"), primaryStage, UTILITY);
        controller.start();
        dialog.setTitle(resourceBundle.getString("prompt"));
        dialog.getIcons().add(getSystemIcon());
        dialog.setAlwaysOnTop(true);
        dialog.setResizable(false);
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public AlertTimeInputController alertTimeInputController() {
        return new AlertTimeInputController();
    }

    /**
     * Same prompt setup, bound to AlertTimeInput.fxml and a fresh AlertTimeInputController.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog alertTimeInputDialog() {
        AlertTimeInputController controller = alertTimeInputController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("AlertTimeInput.fxml"), primaryStage, UTILITY);
        controller.start();
        dialog.setTitle(resourceBundle.getString("prompt"));
        dialog.getIcons().add(getSystemIcon());
        dialog.setAlwaysOnTop(true);
        dialog.setResizable(false);
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public AlertDateInputController alertDateInputController() {
        return new AlertDateInputController();
    }

    /**
     * Same prompt setup, bound to AlertDateInput.fxml and a fresh AlertDateInputController.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog alertDateInputDialog() {
        AlertDateInputController controller = alertDateInputController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("AlertDateInput.fxml"), primaryStage, UTILITY);
        controller.start();
        dialog.setTitle(resourceBundle.getString("prompt"));
        dialog.getIcons().add(getSystemIcon());
        dialog.setAlwaysOnTop(true);
        dialog.setResizable(false);
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public AlertSettlePriceDateController alertSettlePriceDateController() {
        return new AlertSettlePriceDateController();
    }

    /**
     * Loads the same AlertDateInput.fxml as alertDateInputDialog but binds it to
     * AlertSettlePriceDateController, so one layout serves two different controllers.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog alertSettlePriceDateDialog() {
        AlertSettlePriceDateController controller = alertSettlePriceDateController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("AlertDateInput.fxml"), primaryStage, UTILITY);
        controller.start();
        dialog.setTitle(resourceBundle.getString("prompt"));
        dialog.getIcons().add(getSystemIcon());
        dialog.setAlwaysOnTop(true);
        dialog.setResizable(false);
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public ColumnSettingsController columnSettingsController() {
        return new ColumnSettingsController();
    }


    /**
     * Fixed-size window; setResizable(false) is applied before positioning and before start.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog columnSettingsDialog() {
        ColumnSettingsController columnSettingsController = columnSettingsController();
        FXMLDialog columnSettingsDialog = getFXMLDialog(columnSettingsController, getClass().getResource("ColumnSettings.fxml"), primaryStage, DECORATED);
        columnSettingsDialog.setResizable(false);
        FXUtil.resetChildWindowPosY(columnSettingsDialog);
        columnSettingsController.start();
        columnSettingsDialog.setTitle(resourceBundle.getString("columnSettings"));
        columnSettingsDialog.getIcons().add(getSystemIcon());
        return columnSettingsDialog;

    }

    @Bean
    @Scope("prototype")
    public ColumnTemplateController columnTemplateController() {
        return new ColumnTemplateController();
    }


    /**
     * Fixed size like the column settings window, with a new ColumnTemplateController for each
     * request.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog columnTemplateDialog() {
        ColumnTemplateController controller = columnTemplateController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("ColumnTemplate.fxml"), primaryStage, DECORATED);
        dialog.setResizable(false);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("ColumnTemplate"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    /**
     * Singleton controller, shared with the singleton portfolioDialog and returned to any other
     * lookup.
     */
    @Bean
    public PortfolioController portfolioController() {
        return new PortfolioController();
    }


    /**
     * Singleton, non-resizable portfolio window. Later requests return it as first built, with the
     * title taken from the bundle active at that moment.
     */
    @Bean
    public FXMLDialog portfolioDialog() {
        PortfolioController controller = portfolioController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("Portfolio.fxml"), primaryStage, DECORATED);
        dialog.setResizable(false);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("portfolioManager"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;

    }

    /**
     * Prototype manager window with its own controller. It reads the portfolioRisk title key, the
     * same key portfolioRiskDialog uses.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog portfolioRiskManagerDialog() {
        PortfolioRiskManagerController controller = portfolioRiskManagerController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("PortfolioRiskManager.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("portfolioRisk"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public PortfolioRiskManagerController portfolioRiskManagerController() {
        return new PortfolioRiskManagerController();
    }

    @Bean
    @Scope("prototype")
    public PortfolioRiskController portfolioRiskController() {
        return new PortfolioRiskController();
    }

    /**
     * Unlike portfolioRiskManagerDialog, which shares its title key, this window cannot be
     * resized.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog portfolioRiskDialog() {
        PortfolioRiskController controller = portfolioRiskController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("PortfolioRisk.fxml"), primaryStage, DECORATED);
        dialog.setResizable(false);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("portfolioRisk"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;

    }


    @Bean
    @Scope("prototype")
    public TransactionDetailController transactionDetailController() {
        return new TransactionDetailController();
    }

    /**
     * Reads the TransactionDetails title key, the same key the transaction manager window uses.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog transactionDetailDialog() {
        TransactionDetailController controller = transactionDetailController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("TransactionDetail.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("TransactionDetails"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public TransactionDetailTVController transactionDetailTVController() {
        return new TransactionDetailTVController();
    }

    /**
     * The TV-variant windows get neither a title nor the system icon here, unlike the other
     * content dialogs; the caller or controller has to supply them.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog transactionDetailTVDialog() {
        TransactionDetailTVController controller = transactionDetailTVController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("TransactionDetailTV.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public PositionTVController positionTVController() {
        return new PositionTVController();
    }

    /**
     * Same bare TV setup as transactionDetailTVDialog: positioned and started, with no title or
     * icon.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog positionTVDialog() {
        PositionTVController controller = positionTVController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("PositionTV.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public MarketDataTVController marketDataTVController() {
        return new MarketDataTVController();
    }

    /**
     * Same bare TV setup, bound to MarketDataTV.fxml with a new controller each time.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog marketDataTVDialog() {
        MarketDataTVController controller = marketDataTVController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("MarketDataTV.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public TransactionDetailManagerController transactionDetailManagerController() {
        return new TransactionDetailManagerController();
    }


    /**
     * Loads TransactionManager.fxml for the transaction detail manager controller and shares the
     * TransactionDetails title key with transactionDetailDialog.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog transactionDetailManagerDialog() {
        TransactionDetailManagerController controller = transactionDetailManagerController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("TransactionManager.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("TransactionDetails"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    /**
     * No title is set, and resizing is disabled only after start has run, so anything start does
     * to the window size happens while the window is still resizable.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog commonTradingDialog() {
        CommonTradingController commonTradingController = commonTradingController();
        FXMLDialog commonTradingDialog = getFXMLDialog(commonTradingController, getClass().getResource("CommonTrading.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(commonTradingDialog);
        commonTradingController.start();
        commonTradingDialog.setResizable(false);
        commonTradingDialog.getIcons().add(getSystemIcon());
        return commonTradingDialog;
    }

    @Bean
    @Scope("prototype")
    public CommonTradingController commonTradingController() {
        return new CommonTradingController();
    }

    @Bean
    @Scope("prototype")
    public OrderManagerController orderManagerController() {
        return new OrderManagerController();
    }

    /**
     * Prototype, so each request opens a separate order management window with its own controller.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog orderManagerDialog() {
        OrderManagerController controller = orderManagerController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("OrderManager.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("orderManagement"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public OrderDetailController orderDetailController() {
        return new OrderDetailController();
    }

    /**
     * Reads the capitalized key OrderManagement, which is a separate bundle entry from the
     * orderManagement key orderManagerDialog uses.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog orderDetailDialog() {
        OrderDetailController controller = orderDetailController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("OrderDetail.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("OrderManagement"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }


    @Bean
    @Scope("prototype")
    public PositionManagerController positionManagerController() {
        return new PositionManagerController();
    }


    /**
     * Shares the position2 title key with positionDialog.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog positionManagerDialog() {
        PositionManagerController controller = positionManagerController();
        FXMLDialog positionManagerDialog = getFXMLDialog(controller, getClass().getResource("PositionManager.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(positionManagerDialog);
        controller.start();
        positionManagerDialog.setTitle(resourceBundle.getString("position2"));
        positionManagerDialog.getIcons().add(getSystemIcon());
        return positionManagerDialog;
    }

    /**
     * Each request builds a new PositionController through the prototype bean below.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog positionDialog() {
        PositionController positionController = positionController();
        FXMLDialog positionDialog = getFXMLDialog(positionController, getClass().getResource("Position.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(positionDialog);
        positionController.start();
        positionDialog.setTitle(resourceBundle.getString("position2"));
        positionDialog.getIcons().add(getSystemIcon());
        return positionDialog;
    }

    @Bean
    @Scope("prototype")
    public PositionController positionController() {
        return new PositionController();
    }

    @Bean
    @Scope("prototype")
    public ScenarioAnalysisManagerController scenarioAnalysisManagerController() {
        return new ScenarioAnalysisManagerController();
    }

    /**
     * Shares the ScenarioAnalysis title key with scenarioAnalysisDialog; the two differ only in
     * FXML and controller.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog scenarioAnalysisManagerDialog() {
        ScenarioAnalysisManagerController controller = scenarioAnalysisManagerController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("ScenarioAnalysisManager.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("ScenarioAnalysis"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }


    @Bean
    @Scope("prototype")
    public FXMLDialog scenarioAnalysisDialog() {
        ScenarioAnalysisController controller = scenarioAnalysisController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("ScenarioAnalysis.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("ScenarioAnalysis"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public ScenarioAnalysisController scenarioAnalysisController() {
        return new ScenarioAnalysisController();
    }


    @Bean
    @Scope("prototype")
    public RiskAnalysisManagerController riskAnalysisManagerController() {
        return new RiskAnalysisManagerController();
    }

    /**
     * Shares the RiskAnalysis title key with riskAnalysisDialog.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog riskAnalysisManagerDialog() {
        RiskAnalysisManagerController controller = riskAnalysisManagerController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("RiskAnalysisManager.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("RiskAnalysis"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public FXMLDialog riskAnalysisDialog() {
        RiskAnalysisController controller = riskAnalysisController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("RiskAnalysis.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("RiskAnalysis"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public RiskAnalysisController riskAnalysisController() {
        return new RiskAnalysisController();
    }


    /**
     * Prototype manager window; each request gets a fresh HedgeManagerController.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog hedgeManagerDialog() {
        HedgeManagerController managerController = hedgeManagerController();
        FXMLDialog dialog = getFXMLDialog(managerController, getClass().getResource("HedgeManager.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        managerController.start();
        dialog.setTitle(resourceBundle.getString("HedgeManager"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public HedgeManagerController hedgeManagerController() {
        return new HedgeManagerController();
    }

    /**
     * The bean is named closePositionDialog but loads CloseLockPosition.fxml with a
     * CloseLockPositionController and reads the CloseLockPosition title key.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog closePositionDialog() {
        CloseLockPositionController managerController = closePositionController();
        FXMLDialog dialog = getFXMLDialog(managerController, getClass().getResource("CloseLockPosition.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        managerController.start();
        dialog.setTitle(resourceBundle.getString("CloseLockPosition"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public CloseLockPositionController closePositionController() {
        return new CloseLockPositionController();
    }

    /**
     * Prototype hedge window titled from the Hedge key, built in the usual order.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog hedgeDialog() {
        HedgeController controller = hedgeController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("Hedge.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("Hedge"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public HedgeController hedgeController() {
        return new HedgeController();
    }

    /**
     * Singleton alarm manager window with a singleton controller. It adds the icon before setting
     * the title, an order that has no effect on the result.
     */
    @Bean
    public FXMLDialog alarmManagerDialog() {
        WarnMessageManagerController controller = alarmManagerController();
        FXMLDialog alarm = getFXMLDialog(controller, getClass().getResource("WarnMessageManager.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(alarm);
        controller.start();
        alarm.getIcons().add(getSystemIcon());
        alarm.setTitle(resourceBundle.getString("earlyWarning"));
        return alarm;
    }

    /**
     * Singleton window. Its controller comes from changePasswordController further down, also a
     * singleton, so reopening shows the same instance in whatever state it was left.
     */
    @Bean
    public FXMLDialog changePasswordDialog() {
        ChangePasswordController controller = changePasswordController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("ChangePasswordDialog.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("ChangePassword"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    public WarnMessageManagerController alarmManagerController() {
        return new WarnMessageManagerController();
    }


    /**
     * Prototype warning window with a new WarnMessageController for each request; it sits
     * alongside the single alarm manager window.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog alarmDialog() {
        WarnMessageController warnMessageController = alarmController();
        FXMLDialog alarm = getFXMLDialog(warnMessageController, getClass().getResource("WarnMessage.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(alarm);
        warnMessageController.start();
        alarm.getIcons().add(getSystemIcon());
        alarm.setTitle(resourceBundle.getString("earlyWarning"));
        return alarm;
    }

    @Bean
    @Scope("prototype")
    public WarnMessageController alarmController() {
        return new WarnMessageController();
    }

    /**
     * Singleton; the window and its controller are built once and then reused.
     */
    @Bean
    public FXMLDialog tradeProductManagerDialog() {
        TradeProductManagerController tradeProductManagerController = tradeProductManagerController();
        FXMLDialog dialog = getFXMLDialog(tradeProductManagerController, getClass().getResource("TradeProductManager.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        tradeProductManagerController.start();
        dialog.setTitle(resourceBundle.getString("tradeProductManager"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    public TradeProductManagerController tradeProductManagerController() {
        return new TradeProductManagerController();
    }

    /**
     * Prototype confirmation alert with localized No and Yes buttons. Content, title and header
     * are left blank for the caller to fill in before showing it.
     */
    @Bean
    @Scope("prototype")
    public Alert systemAlertDialog1() {
        // ButtonBar places the buttons by their ButtonData under the platform's order, not by
        // their order in this array, and showAndWait returns whichever ButtonType was chosen.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "", new ButtonType[]{new ButtonType(resourceBundle.getString("No"), ButtonBar.ButtonData.NO), new ButtonType(resourceBundle.getString("Yes"), ButtonBar.ButtonData.YES)});
        alert.setTitle("");
        alert.setHeaderText("");
        return alert;
    }


    /**
     * Same as systemAlertDialog1, but with a single localized OK button marked OK_DONE; the alert
     * type is still CONFIRMATION.
     */
    @Bean
    @Scope("prototype")
    public Alert systemAlertDialog2() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "", new ButtonType[]{new ButtonType(resourceBundle.getString("OK"), ButtonBar.ButtonData.OK_DONE)});
        alert.setTitle("");
        alert.setHeaderText("");
        return alert;
    }


    /**
     * Singleton booking window; it adds the icon before the title, like the alarm dialogs.
     */
    @Bean
    public FXMLDialog bookingDialog() {
        BookingController controller = bookingController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("Booking.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.getIcons().add(getSystemIcon());
        dialog.setTitle(resourceBundle.getString("transactionBooking"));
        return dialog;
    }

    @Bean
    public BookingController bookingController() {
        return new BookingController();
    }

    @Bean
    @Scope("prototype")
    public FuturesMarketDataManagerController futureMarketDataManagerController() {
        return new FuturesMarketDataManagerController();
    }

    /**
     * Prototype market data manager window. It reads the MarketData title key, the same key
     * marketDataDialog uses.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog futureMarketDataManagerDialog() {
        FuturesMarketDataManagerController controller = futureMarketDataManagerController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("FuturesMarketDataManager.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("MarketData"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public MarketDataController marketDataController() {
        return new MarketDataController();
    }

    /**
     * Each request creates a new MarketDataController and window, titled from the MarketData key.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog marketDataDialog() {
        MarketDataController controller = marketDataController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("MarketData.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("MarketData"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    public MonitorController monitorController() {
        return new MonitorController();
    }

    /**
     * Singleton monitor window with a singleton controller; start runs only once.
     */
    @Bean
    public FXMLDialog monitorDialog() {
        MonitorController controller = monitorController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("Monitor.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("Monitor"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }


    /**
     * Prototype, so each request gives an independent delta settings window with its own
     * controller.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog deltaSettingsDialog() {
        DeltaSettingController controller = deltaSettingController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("DeltaSetting.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("DeltaSettings"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public DeltaSettingController deltaSettingController() {
        return new DeltaSettingController();
    }

    /**
     * Reads the TimeSettings title key, the same key the singleton adminTimeSettingDialog uses,
     * but with a different FXML and controller.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog timeSettingsDialog() {
        TimeSettingController controller = timeSettingController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("TimeSetting.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("TimeSettings"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public TimeSettingController timeSettingController() {
        return new TimeSettingController();
    }


    /**
     * The three obligation dialogs all read the ExchangeRequirements title key, so their titles
     * cannot be told apart.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog obligationInfoDialog() {
        ObligationInfoController controller = obligationInfoController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("ObligationInfo.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("ExchangeRequirements"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public ObligationInfoController obligationInfoController() {
        return new ObligationInfoController();
    }

    /**
     * Manager window for obligations, a prototype with its own controller on each request.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog obligationManagerDialog() {
        ObligationManagerController controller = obligationManagerController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("ObligationManager.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("ExchangeRequirements"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public ObligationManagerController obligationManagerController() {
        return new ObligationManagerController();
    }

    @Bean
    @Scope("prototype")
    public FXMLDialog obligationDialog() {
        ObligationController controller = obligationController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("Obligation.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("ExchangeRequirements"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public ObligationController obligationController() {
        return new ObligationController();
    }

    /**
     * Singleton settlement window. Here the title is set before start, the reverse of most
     * dialogs, so it is already in place when start runs.
     */
    @Bean
    public FXMLDialog settlementDialog() {
        SettlementController controller = settlementController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("Settlement.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        dialog.setTitle(resourceBundle.getString("Settlement"));
        controller.start();
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    public SettlementController settlementController() {
        return new SettlementController();
    }

    /**
     * Neither trade adjustment window sets a title here. Both are singletons with singleton
     * controllers, so each is built and started only once.
     */
    @Bean
    public FXMLDialog tradeAdjustmentDialog() {
        TradeAdjustmentController controller = tradeAdjustmentController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("TradeAdjustment.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }


    /**
     * Like tradeAdjustmentDialog, but loads TradeAdjustmentPrev.fxml with its own singleton
     * controller.
     */
    @Bean
    public FXMLDialog tradeAdjustmentPrevDialog() {
        TradeAdjustmentPrevController controller = tradeAdjustmentPrevController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("TradeAdjustmentPrev.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    public TradeAdjustmentController tradeAdjustmentController() {
        return new TradeAdjustmentController();
    }

    @Bean
    public TradeAdjustmentPrevController tradeAdjustmentPrevController() {
        return new TradeAdjustmentPrevController();
    }

    /**
     * Singleton settle price window with no title set here.
     */
    @Bean
    public FXMLDialog settlePriceDialog() {
        SettlePriceController controller = settlePriceController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("SettlePrice.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    public SettlePriceController settlePriceController() {
        return new SettlePriceController();
    }

    /**
     * Singleton file chooser shared by every caller, so any initial directory or extension filters
     * one caller sets stay on the shared instance for the next. Its title comes from the bundle
     * active at first request.
     */
    @Bean
    public FileChooser fileChooser() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(resourceBundle.getString("selectFile"));
        return fileChooser;
    }

    @Bean
    @Scope("prototype")
    public TradeAdjustmentAddController tradeAdjustmentAddController() {
        return new TradeAdjustmentAddController();
    }

    /**
     * Prototype, fixed-size window; a new add controller is built for each request.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog tradeAdjustmentAddDialog() {
        TradeAdjustmentAddController controller = tradeAdjustmentAddController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("TradeAdjustmentAdd.fxml"), primaryStage, DECORATED);
        dialog.setResizable(false);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("TradeAdjustmentAdd"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public UserPositionConvertController userPositionConvertController() {
        return new UserPositionConvertController();
    }

    /**
     * Prototype, fixed-size window titled from the UserPositionConvert key.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog userPositionConvertDialog() {
        UserPositionConvertController controller = userPositionConvertController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("UserPositionConvert.fxml"), primaryStage, DECORATED);
        dialog.setResizable(false);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("UserPositionConvert"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    /**
     * Singleton workspace window with a singleton controller, built and started once.
     */
    @Bean
    public FXMLDialog workspaceDialog() {
        WorkspaceController controller = workspaceController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("Workspace.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("Workspace"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    public WorkspaceController workspaceController() {
        return new WorkspaceController();
    }

    @Bean
    public ChangePasswordController changePasswordController() {
        return new ChangePasswordController();
    }

    //系统管理
    @Bean
    public FXMLDialog adminTimeSettingDialog() {
        // Singleton window for system time settings. It reuses the TimeSettings title key with
        // AdminTimeSetting.fxml and its own singleton controller.
        AdminTimeSettingController controller = adminTimeSettingController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("AdminTimeSetting.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("TimeSettings"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    public AdminTimeSettingController adminTimeSettingController() {
        return new AdminTimeSettingController();
    }

    /**
     * Prototype window titled from the ContractSettings key, with a fresh controller for each
     * request.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog hedgeContractSettingDialog() {
        HedgeContractSettingController controller = hedgeContractSettingController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("HedgeContractSetting.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("ContractSettings"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;

    }

    @Bean
    @Scope("prototype")
    public HedgeContractSettingController hedgeContractSettingController() {
        return new HedgeContractSettingController();
    }

    /**
     * Prototype selection window; each request gets a new SelectionController and a window titled
     * from the Selection key.
     */
    @Bean
    @Scope("prototype")
    public FXMLDialog selectionDialog() {
        SelectionController controller = selectionController();
        FXMLDialog dialog = getFXMLDialog(controller, getClass().getResource("Selection.fxml"), primaryStage, DECORATED);
        FXUtil.resetChildWindowPosY(dialog);
        controller.start();
        dialog.setTitle(resourceBundle.getString("Selection"));
        dialog.getIcons().add(getSystemIcon());
        return dialog;
    }

    @Bean
    @Scope("prototype")
    public SelectionController selectionController() {
        return new SelectionController();
    }
}
