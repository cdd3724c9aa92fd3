/*
 * Drives the login dialog. init fills the gateway and user combo boxes from local files and
 * restores the chosen user's saved fields. login checks the input, connects to the chosen gateway
 * and runs the remaining steps as a background task; the task's progress and message are bound to
 * the progress bar and message label. Each failing step reports through failed0 and re-enables the
 * button. Success loads the user's layout preferences, closes this dialog and opens the main
 * screen. For non-risk users it also starts a repeating idle check that stops strategies and
 * cancels orders.
 */
package com.dalvadex.client.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Splitter;
import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.TgraphColumnTemplate;
import com.dalvadex.client.core.WindowPreference;
import com.dalvadex.client.core.WindowWorkspace;
import com.dalvadex.client.engine.ProcessEngine;
import com.dalvadex.client.engine.view.ControllerDispatcher;
import com.dalvadex.client.engine.view.MarketDataHelper;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.manager.ClientTransportManager;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.OrderManager;
import com.dalvadex.client.manager.WarnMessageManager;
import com.dalvadex.client.model.UserConfig;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.client.util.LoginUserReadWriter;
import com.dalvadex.client.util.PreferenceReaderWriter;
import com.dalvadex.client.util.ReadNetWorkData;
import com.dalvadex.client.util.TgraphReadWriter;
import com.dalvadex.client.util.WorkspaceReaderWriter;
import com.dalvadex.common.constants.PropertiesParamConfig;
import com.dalvadex.common.model.rest.RestResponse;
import com.dalvadex.common.pool.BufferPoolManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 登录界面代码
 * 用于后台登录服务器初始化数据
 * 前台初始化控件和加载数据
 */
public class LoginController extends BaseDialogController {
    private final static Logger logger = LoggerFactory.getLogger(LoginController.class);
    // 系统总控类，加载数据，与服务器通讯用
    @Autowired
    private ControllerDispatcher controllerDispatcher;
    // 加载数据，与服务器通讯用
    @Autowired
    private ProcessEngine processEngine;
    @Autowired
    private ClientTransportManager clientTransportManager;
    @Resource
    private PropertiesParamConfig propertiesParamConfig;
    @Resource
    private WarnMessageManager warnMessageManager;
    @Resource
    private MarketDataHelper marketDataHelper;
    @Resource
    private BufferPoolManager bufferPoolManager;
    @Resource
    private OrderManager orderManager;
    @Resource
    private ConfigManager configManager;
    // log in response
    private RestResponse loginResponse;
    /**
     * Supplies the gateway entries, read once by init and again by reloadNetWord.
     */
    private ReadNetWorkData readNetWorkData = new ReadNetWorkData();

    /**
     * FXML chrome title content
     */
    @FXML
    public Label applicationTitle;
    // FXML header
    @FXML
    Label header;
    // FXML message
    @FXML
    Label message;
    // FXML username
    @FXML
    ComboBox<String> username;
    // FXML password
    @FXML
    TextField password;
    // FXML log in button
    @FXML
    Button login;
    // FXML net work box
    @FXML
    ComboBox<String> gateway;
    // 记住密码选框
    @FXML
    CheckBox rememberPass;
    // 是否自动登录
    @FXML
    CheckBox automaticLogin;
    // 是否开启key认证
    @FXML
    CheckBox keyCb;
    // 认证文本框
    @FXML
    TextField keyText;
    // 认证登录按钮
    @FXML
    Button vailBtn;
    // 认证图片
    @FXML
    Label keyCodeLabel;
    // 登录进度条
    @FXML
    ProgressBar loginProgress;
    // 用户列表
    private ObservableList<String> userList;
    // 网络列表
    private ObservableList<String> strList;

    // 该fxml的窗口
    @Override
    public void setDialog(FXMLDialog dialog) {
        this.dialog = dialog;
    }

    // 读取网络与登录配置文件
    private LoginUserReadWriter loginUserReadWriter = new LoginUserReadWriter();
    /**
     * Values from the user entry most recently applied by bindData; each is reset to null when
     * that entry's array is too short to hold it.
     */
    private String pwd = null;
    private String isRememberPwd = null;
    private String isAutoLogin = null;
    private String gatewayText;

    /**
     * 界面默认数据
     */
    public void init() {
        bufferPoolManager.start();
        // The window title shows the base path from the zk section of the properties config; the
        // same value appears in the alarm raised after a successful login.
        applicationTitle.textProperty().set(propertiesParamConfig.getZk().getBasePath());
        // network init
        String[] strs = readNetWorkData.readData();
        strList = FXCollections.observableArrayList(strs);
        gateway.setItems(strList);
        // If the network file yields no entries nothing is selected, and login later stops at the
        // network check.
        gateway.getSelectionModel().selectFirst();
        // user init
        List<String[]> uList = loginUserReadWriter.getUserLoginData();

        // Each saved entry is an array whose first element is the user name, so only that element
        // goes into the combo box; bindData reads the rest by the same index.
        String[] userNames = new String[uList.size()];
        for (int i = 0; i < uList.size(); i++) {
            userNames[i] = uList.get(i)[0];
        }

        userList = FXCollections.observableArrayList(userNames);
        username.setItems(userList);
        //select last login user
        String lastLoginUser = loginUserReadWriter.getLastLoginUser();
        // The last user is selected by name; with no recorded last user the first saved entry is
        // chosen instead.
        if (StringUtils.isNotEmpty(lastLoginUser)) {
            username.getSelectionModel().select(lastLoginUser);
        } else {
            username.getSelectionModel().selectFirst();
        }
        //bind data
        bindData(uList, username.getSelectionModel().getSelectedIndex());
    }

    // 登录事件
    @FXML
    public void login() {
        try {
            // 复原文本,取消绑定
            header.setText(null);
            // A previous attempt leaves the message label bound to its task, and a bound property
            // cannot be set, so the binding is dropped before the checks below write to it.
            this.message.textProperty().unbind();
            // 判断用户名
            if (StringUtils.isEmpty(username.getEditor().getText().trim())) {
                message.setText(resourceBundle.getString("vailUser"));
                throw new RuntimeException();
            }
            // 判断密码
            if (StringUtils.isEmpty(password.getText())) {
                message.setText(resourceBundle.getString("static.pwd.null"));
                throw new RuntimeException();
            }
            // 判断网络配置
            if (StringUtils.isEmpty(gateway.getSelectionModel().getSelectedItem())) {
                message.setText(resourceBundle.getString("vailNewWork"));
                throw new RuntimeException();
            }
            // 连接所选网络
            boolean success = clientTransportManager.start(gateway.getSelectionModel().getSelectedItem());
            //判读是否能否获取zk连接
            if (!success) {
                message.setText(resourceBundle.getString("zk.conn.failed"));
                throw new RuntimeException();
            }


            login.setDisable(true);
            // The field values are copied into final locals here, on the JavaFX thread, so the
            // background task never reads the controls itself.
            final String loginUserText = username.getEditor().getText().trim();
            final String loginPwdText = password.getText();
            final boolean loginRememberPwd = rememberPass.isSelected();
            final boolean loginAutoLogin = automaticLogin.isSelected();
            final String loginGateway = gateway.getSelectionModel().getSelectedItem();
            // Each step posts a message key, then reports progress as 16, 32, 64, 80 and 100 out
            // of 100. A step returning false calls failed0 and returns false; the task then ends
            // normally and failed() is not invoked, which is why failed0 is called explicitly.
            Task<Boolean> task = new FRTask<Boolean>() {
                @Override
                protected Boolean call() {
                    logger.info("start login.");
                    // host 显示
                    this.updateMessage(resourceBundle.getString("static.host"));
                    if (!clientTransportManager.initRestManagement()) {
                        this.updateMessage(resourceBundle.getString("static.host.failed"));
                        failed0();
                        return false;
                    }
                    this.updateProgress(16, 100);
                    // 获取网关地址-----------------------------------------------------------------------------
                    this.updateMessage(resourceBundle.getString("gw.host"));
                    if (!clientTransportManager.getGatewayHost()) {
                        this.updateMessage(resourceBundle.getString("gw.host.failed"));
                        failed0();
                        return false;
                    }
                    this.updateProgress(32, 100);
                    // 用户登录--------------------------------------------------------------------------------
                    this.updateMessage(resourceBundle.getString("gw.login"));
                    loginResponse = processEngine.userLogin(loginUserText, loginPwdText,
                            true);
                    if (!loginResponse.isSuccess()) {
                        // The response's result text is used as a resource bundle key; when it is
                        // empty the message keeps showing the login step text.
                        if (StringUtils.isNotEmpty(loginResponse.getResult())) {
                            this.updateMessage(resourceBundle.getString(loginResponse.getResult()));
                        }
                        failed0();
                        return false;
                    }
                    // Runs only after a successful login; every preference path below is built
                    // from userDataManager's user name.
                    initPreference();
                    // get static data--------------------------------------------------------------------------
                    this.updateMessage(resourceBundle.getString("static.data"));
                    if (!processEngine.getStaticData()) {
                        this.updateMessage(resourceBundle.getString("static.data.failed"));
                        failed0();
                        return false;
                    }
                    marketDataHelper.init();
                    this.updateProgress(64, 100);
                    // User data-------------------------------------------------------------------------------
                    addLoginUser(loginUserText, loginPwdText, loginRememberPwd,
                            loginAutoLogin, loginGateway);
                    this.updateMessage(resourceBundle.getString("userdata"));
                    this.updateProgress(80, 100);
                    processEngine.initSystemData();
                    this.updateProgress(100, 100);
                    // 显示页面
                    succeed();
                    return true;
                }

                @Override
                protected void failed() {
                    super.failed();
                    failed0();
                }
            };

            // 绑定进度与消息
            this.loginProgress.setVisible(true);
            // The message label stays bound after the task ends, which is why login unbinds it at
            // the start of the next attempt.
            this.loginProgress.progressProperty().bind(task.progressProperty());
            this.message.textProperty().bind(task.messageProperty());
            processEngine.runAsyncOnBackground(task);
        } catch (Exception e) {
            this.header.setText(resourceBundle.getString("login.failed"));
            this.header.setTextFill(Color.DARKRED);
            this.login.setDisable(false);
            // The same reset failed0 performs, done directly because this handler already runs on
            // the JavaFX thread.
            processEngine.loginFail();
            this.loginProgress.setVisible(false);
        }
    }
    //gui配置文件保存，路径：preference/username/..


    /**
     * 界面布局等持久化配置初始化
     */
    private void initPreference() {
        // All preference files live under preference/<user name>; String.valueOf turns a null user
        // name into the text "null" instead of failing.
        Path dirPath = Paths.get("preference", String.valueOf(userDataManager.getUsername()));
        File dir = dirPath.toFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Each reader-writer is kept in a static PersonalityConfig field, and parsed entries are
        // added to static PersonalityConfig collections without clearing them first.
        PersonalityConfig.positionReaderWrite = new PreferenceReaderWriter(Paths.get("preference", String.valueOf(userDataManager.getUsername()), "GuiPreference.txt"));

        String[] datas2 = PersonalityConfig.positionReaderWrite.readData();
        // GuiPreference.txt holds one JSON WindowPreference per entry; empty entries are skipped,
        // and an entry that fails to parse is logged and dropped without stopping the rest.
        // MainScreenController.openPreferenceWindow opens a window for each entry kept.
        for (String data : datas2) {
            try {
                if (!data.isEmpty()) {
                    WindowPreference windowPreference0 = mapper.readValue(data, WindowPreference.class);
                    PersonalityConfig.positionPreference.add(windowPreference0);
                }
            } catch (IOException e) {
                e.printStackTrace();
                logger.error("error:", e);
            }

        }


        PersonalityConfig.tgraphReadWriter = new TgraphReadWriter(Paths.get("preference", String.valueOf(userDataManager.getUsername()), "tgraphColumn.txt"));

        String[] datas3 = PersonalityConfig.tgraphReadWriter.readData();
        for (String data : datas3) {
            if (!data.isEmpty()) {
                // Entries have the form key@value; trimResults drops spaces around each part, and
                // only an entry that splits into exactly two parts is kept, so "a @ b" maps a to b
                // while "a@b@c" or a line with no @ is ignored.
                List<String> result = Splitter.on("@").trimResults().splitToList(data);
                if (result.size() == 2) {
                    PersonalityConfig.TGRAPH_COLUMNS.put(result.get(0), result.get(1));
                }
            }

        }




        PersonalityConfig.tgraphContractParamReadWriter = new TgraphReadWriter(Paths.get("preference", String.valueOf(userDataManager.getUsername()), "tgraphContractParam.txt"));

        String[] datas6 = PersonalityConfig.tgraphContractParamReadWriter.readData();
        for (String data : datas6) {
            if (!data.isEmpty()) {
                List<String> result = Splitter.on("@").trimResults().splitToList(data);
                if (result.size() == 2) {
                    // Here the value part is a JSON object parsed into a map; a value that fails
                    // to parse is logged and its entry skipped by continue.
                    String paramStr=result.get(1);
                    if(paramStr!=null){
                        Map<String, Object> paramMap;
                        try
                        {
                            paramMap = mapper.readValue(paramStr, new TypeReference<Map<String, Object>>()
                            {
                            });
                        }
                        catch (JsonProcessingException e)
                        {
                            logger.error("initColumns", e);
                            continue;
                        }
                        PersonalityConfig.TGRAPH_CONTRACT_PARAMS.put(result.get(0), paramMap);


                    }

                }
            }

        }


        // Same key@value format as tgraphColumn.txt, stored in COMPONENT_COLUMNS.
        PersonalityConfig.componentColumnReadWriter = new TgraphReadWriter(Paths.get("preference", String.valueOf(userDataManager.getUsername()), "componentColumn.txt"));

        String[] datas4 = PersonalityConfig.componentColumnReadWriter.readData();
        for (String data : datas4) {
            if (!data.isEmpty()) {
                List<String> result = Splitter.on("@").trimResults().splitToList(data);
                if (result.size() == 2) {
                    PersonalityConfig.COMPONENT_COLUMNS.put(result.get(0), result.get(1));
                }
            }
        }
        /*页面布局改变*/
        PersonalityConfig.workspaceReadWriter = new WorkspaceReaderWriter(Paths.get("preference", String.valueOf(userDataManager.getUsername()), "workspace.txt"));
        // workspace.txt holds one JSON WindowWorkspace per entry and is handled like
        // GuiPreference.txt.
        String[] datas5 = PersonalityConfig.workspaceReadWriter.readData();
        for (String data : datas5) {
            try {
                if (!data.isEmpty()) {
                    WindowWorkspace windowWorkspace0 = mapper.readValue(data, WindowWorkspace.class);
                    PersonalityConfig.WORKSPACES.add(windowWorkspace0);
                }
            } catch (IOException e) {
                e.printStackTrace();
                logger.error("error:", e);
            }
        }
        // The template subdirectory is created before its file's reader-writer is built, as the
        // user directory was above.
        dirPath = Paths.get("preference", String.valueOf(userDataManager.getUsername()), "template");
        dir = dirPath.toFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        PersonalityConfig.tgraphTempReadWriter = new TgraphReadWriter(Paths.get("preference", String.valueOf(userDataManager.getUsername()), "template", "tgraphColumnTemplate.txt"));

        String[] datas7 = PersonalityConfig.tgraphTempReadWriter.readData();
        for (String data : datas7) {
            try {
                if (!data.isEmpty()) {
                    TgraphColumnTemplate tgraphColumnTemplate = mapper.readValue(data, TgraphColumnTemplate.class);
                    PersonalityConfig.TGRAPH_COLUMN_TEMPLATES.add(tgraphColumnTemplate);
                }
            } catch (IOException e) {
                e.printStackTrace();
                logger.error("error:", e);
            }

        }
        PersonalityConfig.userConfigReadWriter = new TgraphReadWriter(Paths.get("preference", String.valueOf(userDataManager.getUsername()), "config.json"));

        // config.json is read as one string rather than per entry; when it is empty or fails to
        // parse, PersonalityConfig.userConfig keeps the value it already had.
        String data8 = PersonalityConfig.userConfigReadWriter.readDataString();
        if (StringUtils.isNotEmpty(data8)) {
            try {
                PersonalityConfig.userConfig = mapper.readValue(data8, UserConfig.class);
            } catch (IOException e) {
                e.printStackTrace();
                logger.error("error:", e);
            }
        }
    }

    @FXML
    public void exit() {
        // Logs out before closing, then ends the whole JVM with status 0.
        processEngine.logout();
        dialog.close();
        System.exit(0);
    }

    // 弹出网络配置窗口
    @FXML
    public void addNetwork() {
        FXMLDialog page = screens.networkDialog();
        page.show();
    }

    // 密码文件重新写入
    private void addLoginUser(String user, String password, boolean rememberPwd, boolean autoLogin, String gateweyStr) {
        // The remember and auto-login flags are stored alongside the user, password and gateway.
        loginUserReadWriter.putUserLoginData(user, password, rememberPwd, autoLogin, gateweyStr);
    }

    // 监听下拉框
    @FXML
    public void selectedUser() {
        // The file is read again on every selection, and the combo box index picks the matching
        // array; this relies on the items keeping the file's order, as set up in init.
        List<String[]> uList = loginUserReadWriter.getUserLoginData();
        int index = username.getSelectionModel().getSelectedIndex();
        if (null != uList && uList.size() > 0) {
            bindData(uList, index);
        }
    }

    // 监听认证框
    @FXML
    public void checkKeyCode() {
        // 清除提示文本
        message.setText("");
        // The key code field, its button and its label are shown or hidden together with the check
        // box.
        if (keyCb.isSelected()) {
            keyText.setVisible(true);
            vailBtn.setVisible(true);
            keyCodeLabel.setVisible(true);
        } else {
            keyText.setVisible(false);
            vailBtn.setVisible(false);
            keyCodeLabel.setVisible(false);
        }
    }

    // 默认界面数据展示
    private void bindData(List<String[]> uList, int index) {
        // An index outside the list, such as -1, leaves all fields as they are.
        if (index < 0 || index >= uList.size()) {
            return;
        }
        String[] userArray = uList.get(index);
        if (userArray.length >= 1) {
            username.getEditor().setText(userArray[0]);
        }
        // Array layout: 0 user name, 1 password, 2 remember flag text, 3 auto-login flag text.
        if (userArray.length >= 2) {
            pwd = userArray[1];
        } else {
            pwd = null;
        }
        if (userArray.length >= 3) {
            isRememberPwd = userArray[2];
        } else {
            isRememberPwd = null;
        }
        if (userArray.length >= 4) {
            isAutoLogin = userArray[3];
        } else {
            isAutoLogin = null;
        }
        // A null password leaves the field's current text in place rather than clearing it; the
        // remember box is ticked only for the exact text "true", so "TRUE" or "yes" untick it.
        if (null != pwd) {
            password.setText(pwd);
        }
        if (null != isRememberPwd) {
            rememberPass.setSelected("true".equals(isRememberPwd));
        }
    }

    // 编辑网络界面，刷新网络列表
    void reloadNetWord() {
        // The existing list is refilled in place, so the gateway combo box, which holds this same
        // list, shows the new entries without calling setItems again.
        strList.clear();
        strList.addAll(readNetWorkData.readData());
    }

    /**
     * 登录失败后的界面处理
     */
    private void failed0() {
        // Called from the background task, so the control updates and loginFail are posted to the
        // JavaFX thread.
        Platform.runLater(() -> {
            header.setText(resourceBundle.getString("login.failed"));
            header.setTextFill(Color.DARKRED);
            login.setDisable(false);
            loginProgress.setVisible(false);
            processEngine.loginFail();
        });
    }

    /**
     * 登录窗口成功后的处理
     */
    private void succeed() {
        // The UI hand-over runs on the application thread. This dialog closes and the dispatcher
        // starts and receives the selected gateway as its proxy. The customer screen then opens,
        // and an alarm reports the environment, client version and server version. trimToEmpty
        // turns a null version into empty text.
        FXUtil.runLaterOnApplicationThread(() -> {
            dialog.close();
            controllerDispatcher.start();
            controllerDispatcher.setProxy(gateway.getSelectionModel().getSelectedItem());
            customerDataScreenShow(null);
            warnMessageManager.onAlarm("System Environment: " + propertiesParamConfig.getZk().getBasePath() + "  Client Version: V" + StringUtils.trimToEmpty(ConfigManager.CLIENT_VERSION) + " Server Version: V" + StringUtils.trimToEmpty(ConfigManager.TRADING_SYSTEM_VERSION), true);
        });
        //监控无操作
        if (!userDataManager.isRisk()) {
            // Risk users get no idle check. The limit is the configured minute count in
            // milliseconds, or 10 minutes when that count is zero or negative: 5 gives 300000, 0
            // gives 600000. The limit is used both as the first delay and as the idle threshold.
            long monitorUserOperationTime = (ConfigManager.CLIENT_CONFIG.getMonitorUserOperationMinute() > 0 ?
                    ConfigManager.CLIENT_CONFIG.getMonitorUserOperationMinute() : 10) * 60 * 1000;
            monitorUserOper(monitorUserOperationTime, monitorUserOperationTime);
        }
    }

    /**
     * 监控客户端无操作
     * @param delayMilliseconds
     * @param settingInterval
     */
    private void monitorUserOper(long delayMilliseconds, long settingInterval) {
        // Each run schedules the next one, so the check keeps repeating for as long as the
        // executor accepts tasks.
        executorService.schedule(() -> {
            long now = System.currentTimeMillis();
            // delay is how far the idle time is past the limit. With a limit of 600000 and the
            // last operation 200000 ms ago it is -400000, so Math.abs schedules the next check
            // 400000 ms later, exactly when the limit would be reached.
            long delay = now - FxmlBeanConfiguration.getUserLastOperationTime() - settingInterval;
            // Once the limit is reached the alarm is raised, strategies are stopped and orders
            // cancelled. The last operation time is reset to now, so the next check waits a full
            // interval.
            if (delay >= 0) {
                //执行无操作指令
                Platform.runLater(() -> warnMessageManager.onAlarm(resourceBundle.getString("NoOperateStopAllStrategy"), true));
                userDataManager.stopAllStrategy();
                orderManager.cancelAllOrder();
                delay = settingInterval;
                FxmlBeanConfiguration.setUserLastOperationTime(now);
            }
            monitorUserOper(Math.abs(delay), settingInterval);
        }, delayMilliseconds, TimeUnit.MILLISECONDS);
    }

    /**
     * 设置语言英文
     */
    @FXML
    public void english() {
        // Switching the locale returns a new bundle; the dialog is closed and a fresh login dialog
        // shown so its texts load in English.
        resourceBundle = this.screens.setLocaleUS();
        this.dialog.close();
        this.screens.loginDialog().show();

    }

    /**
     * 设置语言中文
     */
    @FXML
    public void chinese() {
        // Same flow as english, loading the Chinese texts.
        resourceBundle = this.screens.setLocaleCN();
        this.dialog.close();
        this.screens.loginDialog().show();
    }
}
