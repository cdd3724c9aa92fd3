/*
 * Routes client events to the controllers of the open dialogs in
 * PersonalityConfig.openFxmlDialogs, choosing receivers with instanceof checks on each dialog's
 * controller. Portfolio, pricing, strategy, margin and trade-product events are pushed to the
 * matching controllers in list order on the calling thread. The limit-check methods scan the same
 * list to find whether another open chart, volatility or hedge dialog already holds a given
 * selection. The class also stores the logged-in user name, id and proxy for callers, and passes
 * the current auto-fitting volatility controllers to PricingManager.
 */
package com.dalvadex.client.engine.view;

import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.controller.HedgeController;
import com.dalvadex.client.controller.MainScreenController;
import com.dalvadex.client.controller.PositionController;
import com.dalvadex.client.controller.TradeProductManagerController;
import com.dalvadex.client.controller.VolatilityController;
import com.dalvadex.client.controller.tgraph.TgraphBaseController;
import com.dalvadex.client.controller.tgraph.TgraphControl;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.model.SelectedContract;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.util.PortfolioChangeListener;
import com.dalvadex.common.model.dto.PricingDto;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Fans events out to the controllers of the dialogs in PersonalityConfig.openFxmlDialogs,
 * picking receivers by controller type. Dialogs whose controller matches no type are skipped.
 */
@Component
public class ControllerDispatcher {

    private static final Logger logger = LoggerFactory.getLogger(ControllerDispatcher.class);
    @Resource
    private MainScreenController mainScreenController;

    /**
     * Used only by onAutoFittingChange, which hands it the map of volatility controllers that
     * currently have an auto-fitting key.
     */
    @Resource
    private PricingManager pricingManager;

    /**
     * user and userId are written only by onLoginResponse, so before login they read as null and
     * 0.
     */
    private String user;
    private int userId;

    private String proxy;

    public void start() {
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public String getProxy() {
        return proxy;
    }

    public void onLoginResponse(String user, int userId) {
        this.user = user;
        this.userId = userId;
    }

    public String getUser() {
        return this.user;
    }

    public int getUserId() {
        return this.userId;
    }

    /**
     * Each open dialog whose controller implements PortfolioChangeListener receives the added
     * portfolio. The removed and renamed variants below follow the same loop and differ only in
     * the listener method they call.
     */
    public void onPortfolioAdded(PortfolioProperty portfolioProperty) {
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof PortfolioChangeListener) {
                ((PortfolioChangeListener) dialog.getController()).onPortfolioAdded(portfolioProperty);
            }
        }
    }

    public void onPortfolioRemoved(PortfolioProperty portfolioProperty) {
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof PortfolioChangeListener) {
                ((PortfolioChangeListener) dialog.getController()).onPortfolioRemoved(portfolioProperty);
            }
        }
    }

    public void onPortfolioNameChange(PortfolioProperty portfolioProperty) {
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof PortfolioChangeListener) {
                ((PortfolioChangeListener) dialog.getController()).onPortfolioNameChange(portfolioProperty);
            }
        }
    }

    /**
     * Returns true when another open chart dialog already has this contract and expiration
     * selected. It first builds a map from each other dialog's selected contract to the set of its
     * selected expirations, skipping dialogs with no selection, then looks up underlying2.
     * Example: if the other dialogs select ("A", 1) and ("A", 2), then ("A", 2) gives true, ("A",
     * 3) gives false, and ("B", 1) gives false because there is no key.
     */
    public boolean tgraphContractLimitCheck(TgraphControl controller, String underlying2, Integer expiration) {
        Map<String, Set<Integer>> checkedItems = new HashMap<>();
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            // The comparison is by reference, so the calling dialog's own selection is left out
            // and can never block that dialog.
            if (dialog.getController() instanceof TgraphBaseController && dialog.getController() != controller) {
                SelectedContract sc = ((TgraphBaseController) dialog.getController()).getSelectContract();
                if (sc == null) continue;
                checkedItems.computeIfAbsent(sc.getContract(), k -> new HashSet<>()).add(sc.getExpiration());
            }
        }

        Set<Integer> checkedExpirations = checkedItems.get(underlying2);
        // When underlying2 is absent, get returns null, which CollectionUtils.isEmpty treats as
        // empty, so the result is false.
        if (CollectionUtils.isEmpty(checkedExpirations)
                ||
                !checkedItems.containsKey(underlying2)) {
            return false;
        } else {
            return checkedExpirations.contains(expiration);
        }
    }

    /**
     * Returns true when another open hedge dialog already has the portfolio with this id selected.
     * Hedge dialogs with no selected portfolio are skipped, and the caller is excluded by
     * reference.
     */
    public boolean hedgePortfolioLimitCheck(HedgeController controller, int portfolioId) {
        Set<Integer> checkedItems = new HashSet<>();
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof HedgeController && dialog.getController() != controller) {
                PortfolioProperty pp = ((HedgeController) dialog.getController()).getSelectPortfolioId();
                if (pp == null) continue;
                checkedItems.add(pp.getId());
            }
        }

        return checkedItems.contains(portfolioId);
    }

    /**
     * Same lookup as the chart check, but over the other open VolatilityController dialogs. The
     * caller's own selection is excluded by reference.
     */
    public boolean volatilityContractLimitCheck(VolatilityController controller, String underlying2, Integer expiration) {
        Map<String, Set<Integer>> checkedItems = new HashMap<>();
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof VolatilityController && dialog.getController() != controller) {
                SelectedContract sc = ((VolatilityController) dialog.getController()).getSelectContract();
                if (sc == null) continue;
                checkedItems.computeIfAbsent(sc.getContract(), k -> new HashSet<>()).add(sc.getExpiration());
            }
        }
        Set<Integer> checkedExpirations = checkedItems.get(underlying2);
        if (CollectionUtils.isEmpty(checkedExpirations)
                ||
                !checkedItems.containsKey(underlying2)) {
            return false;
        } else {
            return checkedExpirations.contains(expiration);
        }
    }

    /**
     * Forwards a pricing update to every chart and volatility controller except source. This keeps
     * the dialog that produced the update from receiving it back.
     */
    public void onPMUpdate(BaseDialogController source, PricingDto pricingDto) {
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof TgraphBaseController && dialog.getController() != source) {
                ((TgraphBaseController) dialog.getController()).onPMUpdate(pricingDto);
            }
            if (dialog.getController() instanceof VolatilityController && dialog.getController() != source) {
                ((VolatilityController) dialog.getController()).onPMUpdate(pricingDto);
            }
        }
    }

    /**
     * Unlike onPMUpdate, no controller is excluded here; every chart controller gets the stop
     * notice.
     */
    public void stopStrategy(String exchange, String underlying, String contract, int expiration) {
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof TgraphBaseController) {
                ((TgraphBaseController) dialog.getController()).onStopStrategy(exchange, underlying, contract, expiration);
            }
        }
    }

    public void autoFitting(boolean timeCheck) {
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof VolatilityController) {
                // Each call is wrapped in its own try/catch. An exception from one volatility
                // dialog is logged, and the remaining dialogs in the list are still called.
                try {
                    ((VolatilityController) dialog.getController()).onAutoFitting(timeCheck);
                } catch (Exception e) {
                    logger.error("onAutoFitting error", e);
                }
            }
        }
    }

    /**
     * The adjustment goes to every open position controller unchanged.
     */
    public void onMarginRatioAdjustment(double marginRatioAdjustment) {
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof PositionController) {
                ((PositionController) dialog.getController()).onMarginRatioAdjustment(marginRatioAdjustment);
            }
        }
    }

    /**
     * Collects the volatility controllers that return a non-null auto-fitting key into a map keyed
     * by that key, then passes the map to PricingManager. If two controllers return the same key,
     * the one later in the list replaces the earlier one, so each key maps to one controller. With
     * none, an empty map is passed.
     */
    public void onAutoFittingChange() {
        Map<String, VolatilityController> filter = new HashMap<>();
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof VolatilityController) {
                String autoFittingKey = ((VolatilityController) dialog.getController()).autoFittingKey();
                if (autoFittingKey != null) {
                    filter.put(autoFittingKey, (VolatilityController) dialog.getController());
                }
            }
        }
        pricingManager.filterAutoFitting(filter);
    }


    /**
     * Uses else-if, so a controller that is a TgraphBaseController is never also called through
     * the HedgeController branch.
     */
    public void onStrategyStatusChange(int strategyId, boolean running) {
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof TgraphBaseController) {
                ((TgraphBaseController) dialog.getController()).onStrategyStatusChange(strategyId, running);
            } else if (dialog.getController() instanceof HedgeController) {
                ((HedgeController) dialog.getController()).onStrategyStatusChange(strategyId, running);
            }
        }
    }

    /**
     * The userId parameter names the affected user and shadows the logged-in userId field. Each
     * trade-product manager dialog receives the pair as given.
     */
    public void updateUserTradeProduct(int userId, String tradeProduct) {
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof TradeProductManagerController) {
                ((TradeProductManagerController) dialog.getController()).onUserTradeProductChange(userId, tradeProduct);
            }
        }
    }
}
