package com.dalvadex.client;

import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.engine.view.MarketDataHelper;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.SpringContextHolder;
import com.dalvadex.stubserver.StubServer;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import impl.org.controlsfx.skin.AutoCompletePopup;

import org.apache.commons.io.FileUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs the backend stand-in in this JVM and starts the client through its own main, then drives
 * its windows as a user would. Each test class runs in a JVM of its own (see pom.xml), so every
 * class starts from the login window; the working folder, and so preference/, is target/test-run.
 */
public final class ClientHarness {
    public static String zooKeeper;

    private ClientHarness() {
    }

    /** Backend and client up, login window showing; preference/ starts empty unless kept. */
    public static synchronized void start(boolean keepPreference) throws Exception {
        if (zooKeeper != null) {
            return;
        }
        if (!keepPreference) {
            FileUtils.deleteDirectory(new File("preference"));
        }
        int zkPort = freePort();
        System.setProperty("zk.port", String.valueOf(zkPort));
        for (String port : new String[]{"gateway.port", "marketdata.port", "datacenter.port", "strategy.port"}) {
            System.setProperty(port, "0");
        }
        StubServer.main(new String[0]);
        zooKeeper = "127.0.0.1:" + zkPort;
        Thread client = new Thread(() -> ClientApplication.main(new String[0]), "client-main");
        client.setDaemon(true);
        client.start();
        waitUntil("the login window", () -> dialog("LoginController") != null, 60);
    }

    /** Adds the stand-in's ZooKeeper address in the network dialog, then logs in. */
    public static void login(String user, String password) {
        addNetwork(zooKeeper);
        Window login = dialog("LoginController");
        fx(() -> {
            ComboBox<?> username = node(login, "#username");
            username.getEditor().setText(user);
            ((TextField) node(login, "#password")).setText(password);
            ComboBox<?> gateway = node(login, "#gateway");
            gateway.getSelectionModel().selectFirst();
            ((Button) node(login, "#login")).fire();
        });
    }

    /** Logs in and waits for the main window. */
    public static void loginAndWait(String user, String password) {
        login(user, password);
        waitUntil("the main window", () -> dialog("MainScreenController") != null, 60);
    }

    public static void addNetwork(String address) {
        Window login = dialog("LoginController");
        fx(() -> button(login, "networkSettings").fire());
        Window network = dialog("NetworkController");
        fx(() -> {
            ((TextField) node(network, "#IP")).setText(address);
            button(network, "add").fire();
            button(network, "close").fire();
        });
    }

    /** Clicks the main window's menu item whose text is the bundle's text for this key; returns at once. */
    public static void menu(String key) {
        String text = text(key);
        MenuItem item = fx(() -> ((MenuBar) node(dialog("MainScreenController"), "#menuBar")).getMenus().stream()
                .flatMap(menu -> menu.getItems().stream()).filter(i -> text.equals(i.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no menu item " + text)));
        Platform.runLater(item::fire);
    }

    /** The showing window built for a controller of this simple class name, or null. */
    public static FXMLDialog dialog(String controllerSimpleName) {
        return fx(() -> {
            Optional<Window> window = Window.getWindows().stream().filter(w -> w instanceof FXMLDialog && w.isShowing()
                    && ((FXMLDialog) w).getController().getClass().getSimpleName().equals(controllerSimpleName)).findFirst();
            return (FXMLDialog) window.orElse(null);
        });
    }

    /** A mouse click on the node, for controls that act on clicks rather than on their action. */
    public static void click(Node node) {
        fx(() -> node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
    }

    /** Runs on the JavaFX thread without waiting: for an action that waits for a modal window it opens. */
    public static void later(Runnable action) {
        Platform.runLater(action);
    }

    /**
     * Waits for a message box (the client's Alert window or a JavaFX Alert), answers it (yes/OK or
     * no) and returns its text.
     */
    public static String answer(boolean yes) {
        waitUntil("a message box", () -> dialog("AlertController") != null || messageBox() != null, 30);
        return fx(() -> {
            FXMLDialog alert = dialog("AlertController");
            if (alert != null) {
                com.dalvadex.client.controller.alert.AlertController controller = (com.dalvadex.client.controller.alert.AlertController) alert.getController();
                String text = controller.message.getText();
                if (yes) {
                    controller.yes();
                } else {
                    controller.no();
                }
                return text;
            }
            DialogPane pane = messageBox();
            ButtonType button = pane.getButtonTypes().stream().filter(type -> type.getButtonData().isDefaultButton() == yes)
                    .findFirst().orElse(pane.getButtonTypes().get(0));
            ((Button) pane.lookupButton(button)).fire();
            return pane.getContentText();
        });
    }

    /** The showing JavaFX message box, or null. */
    public static DialogPane messageBox() {
        return fx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
    }

    /** Waits for the showing window of this controller class. */
    public static FXMLDialog await(String controllerSimpleName) {
        waitUntil(controllerSimpleName, () -> dialog(controllerSimpleName) != null, 30);
        return dialog(controllerSimpleName);
    }

    /** Types the text into a field with completion and picks that suggestion, as a user does. */
    public static void complete(TextField field, String text) {
        waitUntil("the suggestion " + text, () -> {
            fx(() -> {
                field.getScene().getWindow().requestFocus();
                field.requestFocus();
                field.setText("");
                field.setText(text);
            });
            try {
                for (int i = 0; i < 10 && suggestions(text) == null; i++) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return suggestions(text) != null;
        }, 20);
        fx(() -> Event.fireEvent(suggestions(text), new AutoCompletePopup.SuggestionEvent<>(text)));
    }

    private static Window suggestions(String text) {
        return fx(() -> Window.getWindows().stream().filter(w -> w instanceof AutoCompletePopup && w.isShowing()
                && ((AutoCompletePopup<?>) w).getSuggestions().contains(text)).findFirst().orElse(null));
    }

    /** The controller of the first tab of a manager window (market data, orders, positions, trades). */
    @SuppressWarnings("unchecked")
    public static <T> T firstTab(Window manager) {
        return fx(() -> (T) ((TabPane) node(manager, "#tabPane")).getTabs().get(0).getUserData());
    }

    /** Clicks the item with the bundle's text for this key in the context menu of a table's row. */
    public static void rowMenu(Node table, int index, String key) {
        String text = text(key);
        Callable<Optional<MenuItem>> item = () -> table.lookupAll(".indexed-cell").stream().filter(n -> n instanceof IndexedCell
                        && ((IndexedCell<?>) n).getIndex() == index && ((IndexedCell<?>) n).getContextMenu() != null)
                .flatMap(row -> ((IndexedCell<?>) row).getContextMenu().getItems().stream())
                .filter(menuItem -> text.equals(menuItem.getText())).findFirst();
        waitUntil("the row menu item " + text, () -> fx(item).isPresent(), 10);
        fx(() -> fx(item).get().fire());
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(Window window, String selector) {
        return (T) window.getScene().getRoot().lookup(selector);
    }

    /** The button of the window whose text is the bundle's text for this key. */
    public static Button button(Window window, String key) {
        String text = text(key);
        return (Button) window.getScene().getRoot().lookupAll(".button").stream()
                .filter(n -> text.equals(((Labeled) n).getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + text));
    }

    /** Waits for the text input box, types the text and confirms it. */
    public static void input(String text) {
        waitUntil("the input box", () -> dialog("AlertTextFieldInputController") != null, 30);
        fx(() -> {
            com.dalvadex.client.controller.alert.AlertTextFieldInputController controller =
                    (com.dalvadex.client.controller.alert.AlertTextFieldInputController) dialog("AlertTextFieldInputController").getController();
            controller.inputText.setText(text);
            controller.yes();
        });
    }

    /**
     * Types the file's path into the platform's file dialog (titled so) and presses Enter, as a
     * user does; xdotool gives the dialog the keyboard, which no window manager does under Xvfb.
     */
    public static void chooseFile(String title, File file) throws Exception {
        String script = "w=$(xdotool search --sync --onlyvisible --name '^" + title + "$' | head -1) && xdotool windowfocus --sync $w"
                + " && sleep 1 && xdotool key ctrl+l && sleep 1 && xdotool key ctrl+a && xdotool type --delay 50 '" + file.getAbsolutePath() + "'"
                + " && sleep 1 && xdotool key Return";
        Process process = new ProcessBuilder("timeout", "30", "sh", "-c", script).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new AssertionError("no file dialog " + title + ": " + output);
        }
    }

    /** The items of the main window's menus that the user sees. */
    public static List<MenuItem> visibleMenuItems() {
        MenuBar menuBar = node(dialog("MainScreenController"), "#menuBar");
        return fx(() -> menuBar.getMenus().stream().filter(Menu::isVisible).flatMap(menu -> menu.getItems().stream())
                .filter(MenuItem::isVisible).collect(Collectors.toList()));
    }

    /** Fires every item but exit; nothing may reach the uncaught-exception handler in the next two seconds. */
    public static void fireAllButExit(List<MenuItem> items) throws InterruptedException {
        List<Throwable> uncaught = recordUncaught();
        for (MenuItem item : items) {
            if (!text("exit").equals(item.getText())) {
                fx(item::fire);
            }
        }
        Thread.sleep(2000);
        assertEquals(List.of(), uncaught);
    }

    /** From now on, what reaches the default uncaught-exception handler is also kept in the list. */
    public static List<Throwable> recordUncaught() {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            uncaught.add(e);
            handler.uncaughtException(thread, e);
        });
        return uncaught;
    }

    /** The bundle's text for this key, in the language of the moment. */
    public static String text(String key) {
        return com.dalvadex.client.fxml.FxmlBeanConfiguration.resourceBundle.getString(key);
    }

    /** Types the text into the spinner's editor and commits it with Enter, as a user does. */
    public static void enter(Spinner<?> spinner, String text) {
        fx(() -> {
            spinner.getEditor().setText(text);
            spinner.getEditor().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
    }

    public static <T> T bean(Class<T> type) {
        return SpringContextHolder.getBean(type);
    }

    public static void fx(Runnable action) {
        fx(() -> {
            action.run();
            return null;
        });
    }

    /** Runs on the JavaFX thread and waits for the result; failures are rethrown here. */
    public static <T> T fx(Callable<T> action) {
        if (Platform.isFxApplicationThread()) {
            try {
                return action.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitUntil(String what, BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (IllegalStateException e) {
                // the JavaFX toolkit is not up yet
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Lists in the client a copy of an option at another strike, such as one of 4000.5, as the
     * instrument master of an exchange with such strikes would, and seeds the books again as the
     * login does; returns the copy's product id.
     */
    public static String listOptionAtStrike(String productId, double strike) {
        List<ProductDataDto> instruments = InstrumentManager.getInstruments();
        ProductDataDto option = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .convertValue(InstrumentManager.getInstrument(productId), ProductDataDto.class);
        option.setProductId(productId.substring(0, productId.lastIndexOf('-') + 1) + strike);
        option.setStrikePrice(strike);
        option.setUniqueProdId(instruments.stream().mapToInt(ProductDataDto::getUniqueProdId).max().getAsInt() + 1);
        instruments.add(option);
        InstrumentManager.initLocalCache(instruments, null);
        bean(MarketDataHelper.class).init();
        return option.getProductId();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
