/*
 * Dialog for managing the user's portfolios: the table shows UserDataManager's portfolio list, the
 * name column can be edited in place except on the default portfolio, and the action column holds
 * a delete button. A rename commits through savePortfolio by row index, and add() asks for a new
 * name. Delete runs its checks in a fixed order: an id-0 portfolio is removed at once, a portfolio
 * with running strategies or open positions is refused with an alert, and any other portfolio
 * needs a YES confirmation. The message label shows a save failure and is cleared on success.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.controls.EditCell;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.manager.PositionManager;
import com.dalvadex.client.manager.StrategyManager;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.PositionProperty;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.common.error.ServiceException;

import java.util.Map;
import java.util.Optional;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class PortfolioController extends BaseDialogController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PortfolioController.class);

    @FXML
    public TableView<PortfolioProperty> tableView;

    @FXML
    public TableColumn<PortfolioProperty, String> nameTC;
    /**
     * Only item[0] of the boolean array is read; it decides whether the delete button appears.
     */
    public TableColumn<PortfolioProperty, boolean[]> actionTC;

    @FXML
    public Label message;
    
    @Resource
    private UserDataManager userDataManager;

    @Resource
    private PositionManager positionManager;

    @Resource
    private StrategyManager strategyManager;

    @Override
    public void start() {
        super.start();
        tableView.setEditable(true);
        tableView.setItems(userDataManager.portfolioPropertyManagerList());
        // Cells are reused across rows, so each cell works out its editability again whenever its
        // index changes.
        nameTC.setCellFactory(column -> {
            TableCell tc = EditCell.createStringEditCell();
            tc.indexProperty().addListener((ObservableValue<? extends Number> obs, Number oldIndexValue, Number newIndexValue) -> {
                int newIndex = newIndexValue.intValue();
                // An index outside the items, such as -1 on an empty cell, leaves the cell
                // read-only.
                if (newIndex >= 0 && newIndex < tableView.getItems().size()) {
                    PortfolioProperty item = tableView.getItems().get(newIndex);
                    if (item != null && item.isDefaultly()) {
                        tc.setEditable(false);
                    } else {
                        tc.setEditable(true);
                    }
                } else {
                    tc.setEditable(false);
                }
            });
            // JavaFX 9 and later keep a cell's index when a portfolio is added into its row, so the
            // rule runs again when the row's item changes.
            tc.itemProperty().addListener(observable -> {
                int index = tc.getIndex();
                tc.setEditable(index >= 0 && index < tableView.getItems().size() && !tableView.getItems().get(index).isDefaultly());
            });
            return tc;
        });
        nameTC.setOnEditCommit(event -> {
            // The edited row's index and the new text go to savePortfolio; false shows the failure
            // text and throws ServiceException out of the commit handler, and true clears the
            // message.
            boolean result = userDataManager.savePortfolio(event.getTablePosition().getRow(), event.getNewValue());
            if(!result){
                message.textProperty().set(resourceBundle.getString("newPortfolioNameFailed"));
                throw new ServiceException();
            }else {
                message.textProperty().set("");
            }
        });
        // remove
        actionTC.setSortable(false);
        // The dialog is handed to each cell so that its alerts are shown over this window.
        actionTC.setCellFactory(column -> new HandleActionCell(dialog));
    }

    @Override
    public void open(StringBuilder stringBuilder, Object... param) {
        super.open(stringBuilder, param);
    }

    @FXML
    public void add(){
        // result[0] tells whether the input was confirmed and result[1] holds the entered text.
        Object[] result = showInputAlert(resourceBundle.getString("newPortfolioSaving"), resourceBundle.getString("portfolio3"), dialog);
        if((boolean)result[0]){
            String portName = result[1].toString().trim();
            // A name that is empty after trimming, such as "   ", is ignored with no message.
            if(StringUtils.isNotEmpty(portName)) {
                LOGGER.info("adding new portfolio with name: {}", portName);
                if(!userDataManager.savePortfolio(portName)){
                    message.textProperty().set(resourceBundle.getString("newPortfolioNameFailed"));
                }else {
                    message.textProperty().set("");
                }
            }
        }
    }

    private class HandleActionCell extends TableCell<PortfolioProperty, boolean[]>{
        /**
         * Each cell keeps its own button and box and reuses them across item updates.
         */
        final Button removeButton = new Button(resourceBundle.getString("delete"));
        final HBox paddedButton = new HBox(2);
        final DoubleProperty buttonY = new SimpleDoubleProperty();

        HandleActionCell(FXMLDialog parentDialog){
            paddedButton.setPadding(new Insets(3));
            paddedButton.getChildren().addAll(removeButton);

            removeButton.setOnMousePressed(e -> buttonY.set(e.getScreenY()));
            removeButton.styleProperty().set("-fx-text-base-color:red;-fx-font-weight: bold;");
            // The delete steps run inside an FRTask handed to FXUtil.runLaterOnApplicationThread.
            removeButton.setOnAction(e -> FXUtil.runLaterOnApplicationThread(new FRTask<Void>() {
                @Override
                protected Void call() throws Exception {
                    // The row's portfolio is read when the button is clicked, because the cell may
                    // have moved to another row since it was built.
                    PortfolioProperty portfolioProperty = getActionCell().getTableRow().getItem();
                    if(portfolioProperty == null){
                        return null;
                    }
                    // A portfolio with id 0 is removed by row index with no strategy, position or
                    // confirmation check.
                    if(portfolioProperty.getId() == 0){
                        userDataManager.removePortfolio(getActionCell().getTableRow().getIndex());
                        return null;
                    }
                    // Running strategies are checked before positions, so such a portfolio gets
                    // the strategy warning even if it also holds positions.
                    boolean canDelete = strategyManager.portfolioCanDelete(portfolioProperty.getId());
                    if(!canDelete) {
                        showSystemAlert2(resourceBundle.getString("prompt"), resourceBundle.getString("PortfolioDeleteByRunningWarn"), parentDialog);
                        return null;
                    }
                    //有持仓时禁止删除
                    Map<Integer, PositionProperty> position = positionManager.getPosition(userDataManager.getUserId(), portfolioProperty.getId());
                    boolean hasPosition = false;
                    if(position != null && !CollectionUtils.isEmpty(position.values())){
                        for (PositionProperty pp : position.values()){
                            // Any positive count blocks the delete; for example long 0, short 0,
                            // long today 2 counts as a held position.
                            if(pp.getLongPosition() > 0
                                    || pp.getShortPosition() > 0
                                    || pp.getLongPositionToday() > 0
                                    || pp.getShortPositionToday() > 0){
                                hasPosition = true;
                                break;
                            }
                        }
                    }
                    if(hasPosition) {
                        showSystemAlert2(resourceBundle.getString("prompt"), resourceBundle.getString("PortfolioDeletByPositionWarn"), parentDialog);
                        return null;
                    }
                    Optional<ButtonType> result = showSystemAlert1(resourceBundle.getString("prompt"),
                            resourceBundle.getString("isDeletePortfolio"), parentDialog);
                    result.ifPresent(buttonType -> {
                        // Only a YES answer deletes; any other button or a closed alert leaves the
                        // portfolio in place.
                        if(buttonType.getButtonData() == ButtonBar.ButtonData.YES) {
                            userDataManager.removePortfolio(getActionCell().getTableRow().getIndex());
                            message.textProperty().set("");
                        }
                    });
                    return null;
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                }
            }));
        }

        /**
         * Returns the cell itself, because inside the anonymous FRTask "this" refers to the task.
         */
        private HandleActionCell getActionCell() {
            return this;
        }

        @Override
        protected void updateItem(boolean[] item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // The box is emptied on every update, so the button comes back only when the
                // checks below pass.
                paddedButton.getChildren().clear();
                PortfolioProperty portfolioProperty = (PortfolioProperty) getTableRow().getItem();
                // The default portfolio never gets a delete button, and a false item[0] hides it
                // as well.
                if(portfolioProperty != null
                        && !portfolioProperty.isDefaultly()
                        && item[0]){
                    paddedButton.getChildren().add(removeButton);
                }
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                setGraphic(paddedButton);
            } else {
                setGraphic(null);
            }
        }
    }

    @Override
    public String name() {
        return StageWindow.PORTFOLIO_MANAGER.name();
    }
}
