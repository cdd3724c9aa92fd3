/*
 * Builds trade-adjustment rows that move one user's positions in one underlying to another user.
 * init must supply the adjustment controller before any handler runs, because both handlers read
 * positions, prices and the record date from it. Choosing a source user limits the target list to
 * the other trade users. It also rebuilds the underlying list from that user's nonzero positions,
 * as returned by controller.getPosition. Apply checks every selection and adds closing rows for
 * the source user in their existing portfolios. It then adds opening rows for the target user,
 * summed per product into the target's default portfolio. All of these rows go to
 * controller.addAll before the dialog closes.
 */
package com.dalvadex.client.controller.settlement;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.model.convert.UserConverter;
import com.dalvadex.client.model.eod.TradeAdjustmentProperty;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.common.model.dto.PositionDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.UserDto;
import com.dalvadex.common.service.product.InstrumentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPositionConvertController extends BaseDialogController {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserPositionConvertController.class);

    public Button apply;

    public ComboBox<UserDto> fromUser;

    public ComboBox<UserDto> toUser;

    public ComboBox<String> underlying;

    /**
     * Provides positions, settle prices, the record date and the destination of the generated
     * rows. It is set through init.
     */
    private BaseTradeAdjustmentController controller;

    /**
     * Backs the underlying ComboBox. It is cleared and refilled on each source-user change.
     */
    private ObservableList<String> underlyingList = FXCollections.observableArrayList();

    @Override
    public void start() {
        fromUser.setItems(userDataManager.getTradeUsers());
        fromUser.setConverter(new UserConverter());
        toUser.setConverter(new UserConverter());
        fromUser.getSelectionModel().selectedItemProperty().addListener((ChangeListener<UserDto>) (observable, oldValue, newValue) -> {
            UserDto newUser = newValue;
            // The target list is filtered by user id, so the source user cannot also be chosen as
            // the target.
            toUser.setItems(userDataManager.getTradeUsers().filtered(userDto -> newUser.getUserId() != userDto.getUserId()));
            underlyingList.clear();
            List<PositionDto> positionDto = controller.getPosition();
            for (PositionDto positionProperty : positionDto) {
                if (newUser.getUserId() != positionProperty.getUserId()) {
                    continue;
                }
                ProductDataDto productDataDto = InstrumentManager.getInstrument(positionProperty.getProductId());
                // Skips unknown instruments, duplicate underlyings and positions whose net is 0.
                if (productDataDto != null && !underlyingList.contains(productDataDto.getUnderlying()) && positionProperty.getNetPosition() != 0) {
                    underlyingList.add(productDataDto.getUnderlying());
                }
            }
        });
        underlying.setItems(underlyingList);
        apply.setOnMouseClicked(event -> {
            UserDto from = fromUser.getSelectionModel().getSelectedItem();
            if (from == null) {
                showSystemAlert2(resourceBundle.getString("prompt"), resourceBundle.getString("PleaseSelectFromUser"), dialog);
                return;
            }
            UserDto to = toUser.getSelectionModel().getSelectedItem();
            if (to == null) {
                showSystemAlert2(resourceBundle.getString("prompt"), resourceBundle.getString("PleaseSelectToUser"), dialog);
                return;
            }
            String underlyingSel = underlying.getSelectionModel().getSelectedItem();
            if (StringUtils.isEmpty(underlyingSel)) {
                showSystemAlert2(resourceBundle.getString("prompt"), resourceBundle.getString("PleaseSelectUnderlying"), dialog);
                return;
            }
            // Every opening row goes into the target's default portfolio for this underlying,
            // whichever source portfolio the quantity came from.
            PortfolioProperty toPortfolio = userDataManager.getDefaultPortfolio(to.getUserId(), underlyingSel);
            if (toPortfolio == null) {
                showSystemAlert2(resourceBundle.getString("prompt"), resourceBundle.getString("ToUserPortfolioIsEmpty"), dialog);
                return;
            }
            List<TradeAdjustmentProperty> fromTradAdj = new ArrayList<>();
            Map<Integer, Integer> toPosition = new HashMap<>();
            List<PositionDto> positionDto = controller.getPosition();
            for (PositionDto positionProperty : positionDto) {
                if (from.getUserId() != positionProperty.getUserId()) {
                    continue;
                }
                ProductDataDto productDataDto = InstrumentManager.getInstrument(positionProperty.getProductId());
                // Selects the source user's positions in the chosen underlying. Unlike the
                // underlying list, a zero net is not filtered here.
                if (productDataDto != null && productDataDto.getUnderlying().equals(underlyingSel)) {
                    TradeAdjustmentProperty property = new TradeAdjustmentProperty();
                    property.setContract(productDataDto.getProductId());
                    // The net is negated to close the source position, so a net of +5 becomes an
                    // adjustment of -5.
                    property.setNetPosition(-positionProperty.getNetPosition());
                    property.setUserId(from.getUserId());
                    property.setUser(from.getUserName());
                    PortfolioProperty portfolioProperty = userDataManager.getPortfolioProperty(positionProperty.getUserId(), positionProperty.getPortfolioId());
                    property.setPortfolioId(portfolioProperty.getId());
                    property.setPortfolio(portfolioProperty.getName());
                    property.setSettlePrice(controller.getSettlPrice(productDataDto));
                    property.setRecordDate(controller.getRecordDate());
                    fromTradAdj.add(property);
                    // Quantities are summed by unique product id. If two source portfolios hold +3
                    // and +2 of one product, the target gets a single row of +5.
                    toPosition.put(productDataDto.getUniqueProdId(), positionProperty.getNetPosition() + toPosition.getOrDefault(productDataDto.getUniqueProdId(), 0));
                }
            }
            for (Map.Entry<Integer, Integer> entry : toPosition.entrySet()) {
                int productId = entry.getKey();
                int netPos = entry.getValue();
                // The key is a unique product id, so the instrument is looked up by that integer
                // rather than by contract string.
                ProductDataDto productDataDto = InstrumentManager.getInstrument(productId);
                TradeAdjustmentProperty property = new TradeAdjustmentProperty();
                property.setContract(productDataDto.getProductId());
                property.setNetPosition(netPos);
                property.setUserId(to.getUserId());
                property.setUser(to.getUserName());
                property.setPortfolioId(toPortfolio.getId());
                property.setPortfolio(toPortfolio.getName());
                property.setSettlePrice(controller.getSettlPrice(productDataDto));
                property.setRecordDate(controller.getRecordDate());
                fromTradAdj.add(property);
            }
            // The closing rows come first in the list, followed by the opening rows.
            controller.addAll(fromTradAdj);
            showSystemAlert2(resourceBundle.getString("prompt"), resourceBundle.getString("success"), dialog);
            dialog.close();
        });
    }

    /**
     * Must be called before the dialog's listeners fire, since both handlers use controller.
     */
    public void init(BaseTradeAdjustmentController controller) {
        this.controller = controller;
    }
}
