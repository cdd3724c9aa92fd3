/*
 * Opens every window of the client after logging in and checks that each one loads.
 * openEveryWindow can first pick the language on the login dialog. It then wraps the default
 * uncaught-exception handler to collect errors thrown on other threads. Next it uses reflection to
 * invoke each public show method of CoreDispatchController, then each FXMLDialog bean method of
 * two Spring configuration classes. Every call goes through call, which runs it on the JavaFX
 * thread and records a failure in a list instead of stopping the loop, so one run reports every
 * broken window at the end.
 */
package com.dalvadex.client;

import com.dalvadex.client.controller.MainScreenController;
import com.dalvadex.client.core.CoreDispatchController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.module.quickorder.QuickOrderConfig;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.Button;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;

import static com.dalvadex.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Every window opens through its CoreDispatchController show* path (view loaded by
 * FXMLDialog, controller start() and open() run), and every FXMLDialog bean builds, in English as
 * trader1; ViewsChineseTest does the same in Chinese as risk1.
 */
class ViewsTest {
    @BeforeAll
    static void startClient() throws Exception {
        start(false);
    }

    @Test
    void everyWindowOpensInEnglish() throws InterruptedException {
        openEveryWindow("trader1", false);
    }

    static void openEveryWindow(String user, boolean chinese) throws InterruptedException {
        if (chinese) {
            // The language button sits on the login window, so the choice has to be made before
            // loginAndWait below.
            FXMLDialog login = dialog("LoginController");
            fx(() -> login.getRoot().lookupAll(".button").stream().filter(n -> "中文".equals(((Button) n).getText()))
                    .map(Button.class::cast).findFirst().orElseThrow().fire());
        }
        // Windows loaded later read this shared bundle, so its locale is checked before any view
        // is loaded to confirm that the click took effect.
        assertEquals(chinese ? "zn" : "en", FxmlBeanConfiguration.resourceBundle.getLocale().getLanguage());
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is still called, so its output stays; the wrapper only keeps a copy
        // in a thread-safe list, because errors can arrive from any thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            uncaught.add(e);
            handler.uncaughtException(thread, e);
        });
        loginAndWait(user, user);
        MainScreenController main = bean(MainScreenController.class);
        List<String> failed = new ArrayList<>();
        for (Method show : CoreDispatchController.class.getDeclaredMethods()) {
            Class<?>[] types = show.getParameterTypes();
            // Only public show methods taking no argument or a single FXMLDialog qualify; the
            // one-argument ones get the main dialog.
            if (show.getName().startsWith("show") && Modifier.isPublic(show.getModifiers())
                    && (types.length == 0 || types.length == 1 && types[0] == FXMLDialog.class)) {
                call(failed, show, main, types.length == 0 ? new Object[0] : new Object[]{FxmlBeanConfiguration.mainDialog});
            }
        }
        // Work that the show methods start asynchronously gets two seconds, and the empty fx call
        // then waits for queued JavaFX work, so errors from it are caught before the handler is
        // restored.
        Thread.sleep(2000);
        fx(() -> {
        });
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // Tab views (Volatility, OrderDetail, ...) built alone lack the tab their manager gives
        // them, so from here on only the loading itself is checked.
        for (Class<?> configuration : new Class<?>[]{FxmlBeanConfiguration.class, QuickOrderConfig.class}) {
            for (Method build : configuration.getDeclaredMethods()) {
                if (build.isAnnotationPresent(Bean.class) && build.getReturnType() == FXMLDialog.class) {
                    FXMLDialog window = (FXMLDialog) call(failed, build, bean(configuration));
                    // A null window means that call already recorded a failure, which the
                    // assertion on failed reports.
                    assertTrue(window == null || window.getRoot() != null, build.getName());
                }
            }
        }
        // Compared with an empty list so that the message names every failure at once.
        assertEquals(List.of(), failed);
        assertEquals(List.of(), uncaught);
    }

    /** Runs the method on the JavaFX thread; a failure is recorded with its first cause. */
    private static Object call(List<String> failed, Method method, Object target, Object... arguments) {
        try {
            return fx(() -> method.invoke(target, arguments));
        } catch (RuntimeException e) {
            Throwable cause = e;
            // Reflection wraps the method's own exception, so the chain is followed to its
            // innermost cause, which is the one worth reporting.
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            failed.add(method.getName() + ": " + cause);
            cause.printStackTrace();
            return null;
        }
    }
}
