/*
 * Starts the desktop client in two stages: main prepares the process, then JavaFX calls start to
 * build the Spring context and open the login dialog. main attaches a Java agent jar to the
 * running JVM, creates the preference directory and sets Swing text rendering before handing
 * control to launch. start runs the Spring context and installs a process-wide handler that logs
 * unexpected exceptions, reports them to the server and may raise an alarm. It then gives the
 * primary stage to the screens bean.
 */
package com.dalvadex.client;

import com.dalvadex.client.constant.Constants;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.manager.RestManagement;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.manager.WarnMessageManager;
import com.dalvadex.client.swing.SwingUtils;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.client.util.SysUtil;
import com.dalvadex.common.error.ServiceException;
import com.dalvadex.common.model.constant.SystemLogType;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.application.Application;
import javafx.stage.Stage;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@ComponentScan({"com.dalvadex.client", "com.dalvadex.common.constants", "com.dalvadex.common.service",
        "com.dalvadex.common.transport", "com.dalvadex.common.pool", "com.dalvadex.common.util"})
@PropertySource("classpath:application.yml")
@SpringBootApplication
public class ClientApplication extends Application {
    private final static Logger logger = LoggerFactory.getLogger(com.dalvadex.client.ClientApplication.class);
    // Name of a jar resource that SysUtil.prepareLoadResourceFile turns into a file on disk, which
    // main then attaches as a Java agent.
    private final static String BUG_FIX_PATH = "bugFix-1.0.0-jar-with-dependencies.jar";

    public static void main(String[] args) {
        // Enable the Netty epoll bug workaround
        System.setProperty("org.jboss.netty.epollBugWorkaround", "true");
        try {
            logger.info("bug fix file output path:" + SysUtil.getPath());
            // Attaches the jar as an agent to this same JVM, found by its process ID, before
            // launch, so the agent is in place before the JavaFX application and Spring context
            // start.
            ByteBuddyAgent.attach(new File(SysUtil.prepareLoadResourceFile(BUG_FIX_PATH)), SysUtil.getProcessID());

            // The path is relative, so the directory is made under the working directory.
            File dir = new File(Constants.DIR_PREFERENCE);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            System.setProperty("swing.aatext", "true");
            SwingUtils.initGlobalFontSetting(new java.awt.Font("Microsoft YaHei", java.awt.Font.PLAIN, 11));
            // Blocks until the JavaFX application exits, calling start on the JavaFX application
            // thread; a failure in any step above skips launch and is only logged.
            launch(args);
        } catch (Exception e) {
            logger.error("Exception when start up.", e);
        }
    }

    @Override
    public void start(Stage stage) {
        ConfigurableApplicationContext context = SpringApplication.run(ClientApplication.class);
        // Covers every thread that has no handler of its own. A ServiceException is passed over
        // entirely; any other error is logged and its full stack trace is sent as an ERROR system
        // log for the current user.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (!(e instanceof ServiceException)) {
                logger.error("Exception occur in thread " + t + "{}", e);
                try (StringWriter stringWriter = new StringWriter()) {
                    e.printStackTrace(new PrintWriter(stringWriter));
                    String errMsg = stringWriter.toString();
                    RestManagement restManager = context.getBean(RestManagement.class);
                    restManager.getSystemRestClient().addLog(context.getBean(UserDataManager.class).getUserId(),
                            SystemLogType.ERROR, errMsg);
                    // An alarm is shown only when a stack frame comes from a com.dalvadex class.
                    if (errMsg.contains("com.dalvadex")) {
                        // The alarm must be raised on the JavaFX thread, since the failing thread
                        // can be any thread.
                        FXUtil.runLaterOnApplicationThread(() -> context.getBean(WarnMessageManager.class).onAlarm("Client Error:" + e.getMessage(), true));
                    }
                } catch (IOException e1) {
                    // Ignore
                }
            }
        });
        // Set before the screens bean shows any dialog.
        FxmlBeanConfiguration.hostServices = getHostServices();

        FxmlBeanConfiguration screens = context.getBean(com.dalvadex.client.fxml.FxmlBeanConfiguration.class);
        screens.setPrimaryStage(stage);
        screens.loginDialog().show();
    }
}
