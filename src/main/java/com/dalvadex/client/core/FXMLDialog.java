/*
 * Builds a window-modal Stage from an FXML resource and supplies its controllers: the given
 * BaseDialogController for the markup, or the ShortcutKeysController singleton where the markup
 * names that class. The constructor registers the dialog with the controller before loading, so
 * controller code run during loading can reach the dialog. Any mouse or key event on the stage
 * refreshes the shared last-operation time. The controller reports its outcome through
 * setAlertResult, and the two show methods read that outcome after showAndWait returns.
 */
package com.dalvadex.client.core;

import com.dalvadex.client.fxml.FxmlBeanConfiguration;

import java.net.URL;
import java.util.Objects;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class FXMLDialog extends Stage {

    public Parent getRoot() {
        return root;
    }

    private Parent root;

    private final BaseDialogController controller;
    private final URL fxml;
    /**
     * Set as the FXMLLoader's class loader in the constructor, wrapping FXMLLoader's default
     * loader.
     */
    private final MyClassLoader myClassLoader = new MyClassLoader(FXMLLoader.getDefaultClassLoader());

    /**
     * Stays false if the controller never calls setAlertResult before the dialog closes.
     */
    private boolean alertResult;

    private Object alertInputText;

    public FXMLDialog(BaseDialogController controller, URL fxml, Window owner) {
        this(controller, fxml, owner, StageStyle.DECORATED);
    }

    public FXMLDialog(BaseDialogController controller, URL fxml, Window owner, StageStyle style) {
        super(style);
        this.controller = controller;
        this.fxml = fxml;
        this.initOwner(owner);
        // WINDOW_MODAL blocks input only to the owner window and its ancestors, not to the whole
        // application.
        this.initModality(Modality.WINDOW_MODAL);
        final FXMLLoader loader = new FXMLLoader(fxml, FxmlBeanConfiguration.resourceBundle);
        try {
            loader.setClassLoader(myClassLoader);
            // Every controller class other than ShortcutKeysController gets the same controller
            // instance, so nested fx:controller declarations share it.
            loader.setControllerFactory(type -> {
                Class aClass = (Class) type;
                if (ShortcutKeysController.class.getName().equals(aClass.getName())) {
                    return ShortcutKeysController.getInstance(controller.getScreens(), controller.getResourceBundle());
                }
                return controller;
            });
            // Must come before load(), so that initialize() on the controller already sees this
            // dialog.
            controller.setDialog(this);
            root = loader.load();
            this.setScene(new Scene(root));
            // Events from the scene's nodes bubble up to the stage, so these two handlers see all
            // mouse and keyboard activity in the dialog.
            EventHandler<Event> activityHandler = event -> FxmlBeanConfiguration.setUserLastOperationTime(System.currentTimeMillis());
            this.addEventHandler(MouseEvent.ANY, activityHandler);
            this.addEventHandler(KeyEvent.ANY, activityHandler);
        } catch (Exception e) {
            // Wraps the checked exceptions from load(), so the constructor fails with an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    public BaseDialogController getController() {
        return controller;
    }

    public void setAlertResult(boolean alertResult) {
        this.alertResult = alertResult;
    }

    public void setAlertResult(boolean alertResult, Object alertInputText) {
        this.alertResult = alertResult;
        this.alertInputText = alertInputText;
    }
    
    /**
     * Blocks until the dialog is hidden, then returns the last value given to setAlertResult.
     */
    Boolean alertShowAndWait() {
        super.showAndWait();
        return alertResult;
    }
    
    public Object[] alertInputShowAndWait() {
        super.showAndWait();
        // Index 0 holds the boolean result and index 1 holds the input text, which is null unless
        // the two-argument setAlertResult was called.
        return new Object[]{alertResult, alertInputText};
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FXMLDialog that = (FXMLDialog) o;
        return Objects.equals(root, that.root) &&
                Objects.equals(controller, that.controller) &&
                Objects.equals(fxml, that.fxml) &&
                Objects.equals(myClassLoader, that.myClassLoader);
    }

    /**
     * Hashes the same four fields that equals compares, so equal dialogs get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(root, controller, fxml, myClassLoader);
    }

}
