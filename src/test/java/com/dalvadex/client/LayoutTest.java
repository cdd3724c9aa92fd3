/*
 * Checks, as trader1 and in a fixed order, how the client keeps and restores its layout.
 * startClient clears the preference folder and writes into preference/trader1 what an earlier exit
 * on the same trading day would leave: alarms keyed by trading day, the visible order-table
 * columns, T-graph columns and gear, and two window positions. The first test reads those restored
 * windows back, and later tests build on the state earlier ones leave, such as the open order
 * window and its tab count. The private helpers fire key and mouse events straight at nodes on the
 * FX thread and find tab headers and the column menu by style class.
 */
package com.dalvadex.client;

import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.controller.MarketDataController;
import com.dalvadex.client.controller.OrderDetailController;
import com.dalvadex.client.controller.WarnMessageController;
import com.dalvadex.client.controller.WorkspaceController;
import com.dalvadex.client.controller.tgraph.TgraphController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.model.view.AlarmProperty;
import com.dalvadex.client.model.view.TopOfBookProperty;
import com.dalvadex.common.util.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Labeled;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.geometry.Bounds;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.dalvadex.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * As trader1: the layout of the last exit comes back at login, table columns are
 * chosen and fitted, manager tabs are added, walked, dragged and closed, alarms are listed and
 * searched, workspaces are saved, opened and deleted.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LayoutTest {
    /**
     * Key of the saved T-graph files; its parts match the exchange, underlying, contract and
     * expiration written in the T-graph window's param below.
     */
    private static final String CONTRACT = "XDCE_m_m2709_20270809";

    @BeforeAll
    static void startClient() throws Exception {
        // Deleting the whole folder first means every preference file the client reads comes only
        // from the writes below.
        FileUtils.deleteDirectory(new File("preference"));
        // what the exit of an earlier session of the same trading day wrote
        write("notification.txt", "{\"" + Utils.getTradingDay() + "\":[{\"time\":1000,\"alarm\":\"Settle prices of today\"}],"
                + "\"20200102\":[{\"time\":900,\"alarm\":\"Settle prices of an earlier day\"}]}");
        // Only three order columns are saved as visible, and the first test expects exactly these
        // back in this order.
        write("componentColumn.txt", "order_ORDER_MANAGER@[\"productId\",\"price\",\"id\"]");
        // Saved T-graph column indices are 0, 5 and 3, not consecutive; the first test checks how
        // they are renumbered.
        write("tgraphColumn.txt", CONTRACT + "_4@{\"BID_PRICE\":{\"CALL\":[0,90],\"PUT\":[5,70]},\"STRIKE\":{\"NULL_VAL\":[3,75]}}");
        write("tgraphContractParam.txt", CONTRACT + "@{\"gear\":2}");
        // Two windows to restore, one JSON object per line; the T-graph window carries its
        // contract list as an escaped JSON string in param, and its x and y of 100 and 120 are
        // checked in the first test.
        write("GuiPreference.txt", "{\"windowName\":\"TGRAPH_MANAGER\",\"param\":\"[{\\\"exchange\\\":\\\"XDCE\\\",\\\"underlying\\\":\\\"m\\\","
                + "\\\"contract\\\":\\\"m2709\\\",\\\"expiration\\\":20270809}]\",\"x\":100.0,\"y\":120.0,\"with\":1200.0,\"height\":800.0}\n"
                + "{\"windowName\":\"ORDER_MANAGER\",\"x\":300.0,\"y\":300.0,\"with\":900.0,\"height\":400.0}");
        // The files are written before the client starts and logs in, so the restored layout comes
        // from them.
        start(true);
        loginAndWait("trader1", "trader1");
    }

    /** The open windows, table columns, T-graph columns and gear of the last exit. */
    @Test
    @Order(1)
    void layoutOfTheLastExitComesBack() throws Exception {
        OrderDetailController orders = firstTab(await("OrderManagerController"));
        assertEquals(List.of("productId", "price", "id"), fx(() -> orders.orderTable.getColumns().stream()
                .filter(TableColumn::isVisible).map(TableColumn::getId).collect(Collectors.toList())));

        FXMLDialog window = await("TgraphManagerController");
        TgraphController tgraph = firstTab(window);
        // The gear is polled instead of read once, which leaves time for the saved gear of 2 to be
        // applied to the restored contract.
        waitUntil("the restored gear", () -> fx(() -> tgraph.gear.getValue()) == 2.0, 20);
        assertEquals(List.of(100.0, 120.0, "m2709"), fx(() -> List.of(window.getX(), window.getY(), tgraph.contractCB.getValue())));
        // the table built from the saved columns writes their order back, counted anew
        JsonNode columns = new ObjectMapper().readTree(PersonalityConfig.TGRAPH_COLUMNS.get(CONTRACT + "_4"));
        // Saved as CALL 0, PUT 5, STRIKE 3; renumbered by their order, they become CALL 0, STRIKE
        // 1, PUT 2, which is why the expected string reads CALL, STRIKE, PUT.
        assertEquals("0 1 2", columns.at("/BID_PRICE/CALL/0").asInt() + " " + columns.at("/STRIKE/NULL_VAL/0").asInt() + " "
                + columns.at("/BID_PRICE/PUT/0").asInt());
        // Only the two saved groups, BID_PRICE and STRIKE, remain at the top level.
        assertEquals(2, columns.size());
    }

    /** The header's "+" menu hides and shows columns, and a row's menu fits their widths. */
    @Test
    @Order(2)
    void columnChooserAndAutoFit() {
        OrderDetailController orders = firstTab(await("OrderManagerController"));
        TableView<?> table = orders.orderTable;
        ContextMenu chooser = chooser(table);
        // Separators become "-" and every other item is a CustomMenuItem whose content is a
        // labeled control, so the whole menu can be compared as text.
        List<String> texts = fx(() -> chooser.getItems().stream().map(item -> item instanceof SeparatorMenuItem ? "-"
                : ((Labeled) ((CustomMenuItem) item).getContent()).getText()).collect(Collectors.toList()));
        // The menu opens with select all, deselect all and a separator, followed by one entry per
        // column in table order.
        assertEquals(List.of(text("selectAll"), text("deselectAll"), "-"), texts.subList(0, 3));
        assertEquals(fx(() -> table.getColumns().stream().map(TableColumn::getText).collect(Collectors.toList())), texts.subList(3, texts.size()));

        // Adding 3 skips the three leading items to reach the check box of the price column.
        CheckBox price = fx(() -> (CheckBox) ((CustomMenuItem) chooser.getItems().get(3 + texts.subList(3, texts.size()).indexOf(text("price")))).getContent());
        fx(() -> price.fire());
        // After these two actions the saved visible columns of the order table drop price, leaving
        // productId and id from the restored three.
        click(price);
        assertEquals("[\"productId\",\"id\"]", PersonalityConfig.COMPONENT_COLUMNS.get("order_ORDER_MANAGER"));
        // Item 1 is deselect all and item 0 is select all, by the order checked above.
        click(((CustomMenuItem) chooser.getItems().get(1)).getContent());
        assertTrue(fx(() -> table.getColumns().stream().noneMatch(TableColumn::isVisible)));
        click(((CustomMenuItem) chooser.getItems().get(0)).getContent());
        assertTrue(fx(() -> table.getColumns().stream().allMatch(TableColumn::isVisible)));
        // The menu is hidden so it does not stay open over later steps.
        fx(chooser::hide);

        menu("MarketData");
        MarketDataController marketData = firstTab(await("FuturesMarketDataManagerController"));
        // The quotes table is looked up by style class in the scene of the contract text field,
        // the controller field this test reaches.
        TableView<TopOfBookProperty> quotes = fx(() -> (TableView<TopOfBookProperty>) marketData.contract.getScene().getRoot().lookup(".table-view"));
        // An Enter sent before the key handler is set would have nothing to receive it, so the
        // handler's presence is awaited as the sign the contract list is ready.
        waitUntil("the contract list", () -> fx(() -> marketData.contract.getOnKeyReleased() != null), 30);
        fx(() -> {
            marketData.contract.setText("m2709");
            marketData.contract.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        TableColumn<TopOfBookProperty, ?> contract = fx(() -> quotes.getColumns().get(0));
        // A width of 400 is far above what fitting should give, so the wait below can tell a
        // fitted column by a width under 200.
        fx(() -> contract.setPrefWidth(400));
        rowMenu(quotes, 0, "autoFitColumnSize");
        waitUntil("the contract column fitted", () -> fx(contract::getWidth) < 200, 10);
    }

    /** "+" adds a tab, Ctrl+N and Ctrl+B walk round, a tab is dragged, closing asks first. */
    @Test
    @Order(3)
    void managerTabs() {
        FXMLDialog window = await("OrderManagerController");
        TabPane tabs = node(window, "#tabPane");
        // Selecting the last tab, the "+" tab, adds a tab each time; two selections take the
        // window from two tabs to four with index 2 selected.
        fx(() -> tabs.getSelectionModel().select(tabs.getTabs().size() - 1));
        fx(() -> tabs.getSelectionModel().select(tabs.getTabs().size() - 1));
        assertEquals(4, fx(() -> tabs.getTabs().size()));
        assertEquals(2, fx(() -> tabs.getSelectionModel().getSelectedIndex()));
        // The three tabs other than "+" are renamed T0 to T2 so the walk and the drag can be read
        // by name.
        fx(() -> {
            for (int i = 0; i < 3; i++) {
                tabs.getTabs().get(i).setText("T" + i);
            }
        });

        // Control is pressed first, and each N and B event also carries the control flag, which
        // together stand for Ctrl held down.
        key(window, KeyCode.CONTROL);
        // From T2, N wraps past "+" to T0, then the next N gives T1.
        key(window, KeyCode.N);
        assertEquals("T0", selected(tabs));
        key(window, KeyCode.N);
        assertEquals("T1", selected(tabs));
        // Two B steps back from T1: first T0, then wrapping round to T2.
        key(window, KeyCode.B);
        key(window, KeyCode.B);
        assertEquals("T2", selected(tabs));
        // Releasing Control ends the walk with T2 still selected.
        fx(() -> Event.fireEvent(window.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.CONTROL, false, true, false, false)));

        // A new tab's header grows in an animation: wait until the headers stand still.
        waitUntil("the tab headers to settle", () -> {
            // Two readings of the third header's scene bounds, 300 ms apart, must match before the
            // drag uses them.
            Bounds before = fx(() -> header(tabs, 2).localToScene(header(tabs, 2).getBoundsInLocal()));
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the comparison below still runs.
                Thread.currentThread().interrupt();
            }
            return before.equals(fx(() -> header(tabs, 2).localToScene(header(tabs, 2).getBoundsInLocal())));
        }, 10);
        Node first = header(tabs, 0);
        Bounds from = fx(() -> first.localToScene(first.getBoundsInLocal()));
        Bounds to = fx(() -> header(tabs, 2).localToScene(header(tabs, 2).getBoundsInLocal()));
        // Both events go to the first header, the press at its own centre and the release at the
        // third header's centre, which moves T0 after T2.
        mouse(first, MouseEvent.MOUSE_PRESSED, from);
        mouse(first, MouseEvent.MOUSE_RELEASED, to);
        assertEquals("[T1, T2, T0, +]", fx(() -> tabs.getTabs().stream().map(Tab::getText).collect(Collectors.toList())).toString());

        // Queued with later because the close request opens a blocking question, which answer then
        // reads and declines.
        later(() -> window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertEquals(text("closeConfirm"), answer(false));
        // Declining the question keeps the window open.
        assertTrue(fx(window::isShowing));

        // The T-graph window is expected to hold four tabs here, the restored one among them.
        TabPane tgraphTabs = node(await("TgraphManagerController"), "#tabPane");
        fx(() -> tgraphTabs.getSelectionModel().select(1));
        assertEquals(4, fx(() -> tgraphTabs.getTabs().size()));
        // The close button is looked up inside the second tab's header only.
        Node close = fx(() -> header(tgraphTabs, 1).lookup(".tab-close-button"));
        Bounds button = fx(() -> close.localToScene(close.getBoundsInLocal()));
        // The first press is declined and the tab count stays 4; the second press below is
        // accepted and the count drops to 3.
        later(() -> mouse(close, MouseEvent.MOUSE_PRESSED, button));
        assertEquals(text("closeConfirm"), answer(false));
        assertEquals(4, fx(() -> tgraphTabs.getTabs().size()));
        later(() -> mouse(close, MouseEvent.MOUSE_PRESSED, button));
        answer(true);
        waitUntil("the tab closed", () -> fx(() -> tgraphTabs.getTabs().size()) == 3, 10);
    }

    /** Newest first, today's alarms of the last session back, the search filters and names the tab. */
    @Test
    @Order(4)
    void alarmsAreListedNewestFirstAndSearched() {
        menu("earlyWarning");
        FXMLDialog window = await("WarnMessageManagerController");
        WarnMessageController alarms = firstTab(window);
        TableView<AlarmProperty> table = node(window, "#tableview");
        List<String> listed = fx(() -> table.getItems().stream().map(AlarmProperty::getAlarm).collect(Collectors.toList()));
        // The newest alarm comes first: the environment alarm raised during this session's login.
        assertTrue(listed.get(0).startsWith("System Environment"), listed.toString());
        // Today's alarm from the written file is the oldest, so it is last, and the alarm stored
        // under the other day's key is not loaded.
        assertEquals("Settle prices of today", listed.get(listed.size() - 1));
        assertFalse(listed.contains("Settle prices of an earlier day"));

        // Search text filters the rows and also becomes the tab's title.
        fx(() -> alarms.messageSearch.setText("Settle"));
        assertEquals(List.of("Settle prices of today"), fx(() -> table.getItems().stream().map(AlarmProperty::getAlarm).collect(Collectors.toList())));
        assertEquals("Settle", fx(() -> alarms.tab.getText()));
        // An empty search brings back the default title and every row.
        fx(() -> alarms.messageSearch.setText(""));
        assertEquals(text("earlyWarning"), fx(() -> alarms.tab.getText()));
        assertEquals(listed.size(), fx(() -> table.getItems().size()));
    }

    /** A workspace is saved, opened (the other windows close, its own reopen where they were) and deleted. */
    @Test
    @Order(5)
    void workspaceSavedOpenedAndDeleted() throws Exception {
        menu("position2");
        // The position window is placed at 250, 350 before saving, so the workspace records that
        // place.
        FXMLDialog positions = await("PositionManagerController");
        fx(() -> {
            positions.setX(250);
            positions.setY(350);
        });
        menu("Workspace");
        WorkspaceController workspace = (WorkspaceController) await("WorkspaceController").getController();
        fx(() -> workspace.workspaceName.setText("Morning"));
        // Save opens a confirmation naming the workspace; answer(true) accepts it and returns its
        // text.
        later(() -> click(workspace.save));
        assertEquals(text("saveWorkerspace") + " \"Morning\"?", answer(true));
        waitUntil("saved", () -> text("success").equals(fx(() -> workspace.message.getText())), 10);
        // Workspaces are stored per user, here in trader1's preference folder.
        File saved = new File("preference/trader1/workspace.txt");
        assertTrue(FileUtils.readFileToString(saved, StandardCharsets.UTF_8).contains("\"name\":\"Morning\""));

        // Moving the window and opening another after saving gives opening the workspace something
        // to undo.
        fx(() -> {
            positions.setX(10);
            positions.setY(100);
        });
        menu("TransactionDetails");
        await("TransactionDetailManagerController");
        later(() -> click(workspace.open));
        // Opening must put the position window back at 250, 350, close the transaction details
        // window that was not in the workspace, and keep the order window that was open when
        // saving.
        waitUntil("the workspace's windows", () -> dialog("PositionManagerController") != null
                && fx(() -> List.of(250.0, 350.0).equals(List.of(dialog("PositionManagerController").getX(), dialog("PositionManagerController").getY()))), 20);
        assertNull(dialog("TransactionDetailManagerController"));
        assertNotNull(dialog("OrderManagerController"));

        later(() -> click(workspace.delete));
        assertEquals(text("deleteWorkerspace") + " \"Morning\"?", answer(true));
        // Deleting the only workspace empties the tree and leaves the file blank.
        waitUntil("deleted", () -> fx(() -> workspace.workspaceTV.getRoot().getChildren().isEmpty()), 10);
        assertEquals("", FileUtils.readFileToString(saved, StandardCharsets.UTF_8).trim());
    }

    private static void write(String name, String text) throws Exception {
        // Writes into trader1's own preference folder, the one read after trader1 logs in; each
        // file gets a trailing newline.
        FileUtils.writeStringToFile(new File("preference/trader1", name), text + "\n", StandardCharsets.UTF_8);
    }


    /** Presses the "+" of the table's header and returns the column menu it shows. */
    private static ContextMenu chooser(TableView<?> table) {
        // The button is awaited because it may only exist once the table's header is built.
        waitUntil("the column menu button", () -> fx(() -> table.lookup(".show-hide-columns-button")) != null, 10);
        Node button = fx(() -> table.lookup(".show-hide-columns-button"));
        mouse(button, MouseEvent.MOUSE_PRESSED, fx(() -> button.localToScene(button.getBoundsInLocal())));
        // The menu is found as the showing ContextMenu among all open windows, the first such
        // window being returned below.
        waitUntil("the column menu", () -> fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof ContextMenu && w.isShowing())), 10);
        return fx(() -> (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().get());
    }

    private static void key(Window window, KeyCode code) {
        // Only KEY_PRESSED is sent, to the scene root, with the control flag set.
        fx(() -> Event.fireEvent(window.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, true, false, false)));
    }

    private static String selected(TabPane tabs) {
        return fx(() -> tabs.getSelectionModel().getSelectedItem().getText());
    }

    /** The header of the tab at this index. */
    private static Node header(TabPane tabs, int index) {
        // Each tab header node keeps its Tab in its properties map under Tab.class; the header
        // returned is the one whose entry is the tab at this index.
        return fx(() -> tabs.lookupAll(".tab").stream().filter(n -> n.getProperties().get(Tab.class) == tabs.getTabs().get(index))
                .findFirst().get());
    }

    private static void mouse(Node target, javafx.event.EventType<MouseEvent> type, Bounds at) {
        // Scene and screen coordinates are both the centre of the bounds; the event is a
        // synthesized single primary click with the primary button marked down.
        fx(() -> target.fireEvent(new MouseEvent(type, at.getCenterX(), at.getCenterY(), at.getCenterX(), at.getCenterY(),
                MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
    }
}
