/*
 * Builds trees of positions for open views and keeps each group node's totals bound to its
 * children. getPositionsByPortfolio builds a PositionTree for a view uuid from PositionManager and
 * files it, with its controller, in the registry picked by ServiceType. onNewPositionUpdate then
 * routes each new position to every registered tree whose filters accept it. Each position passes
 * through onNewPositionUpdateTree, buildLevelAndGetParent and getTreeItem, which find or create
 * one group node per level before attaching the leaf. bindProperty is re-run whenever a node's
 * children change. Merged trees that hide zero positions detach product nodes at zero net and
 * reattach them later.
 */
package com.dalvadex.client.engine.view;

import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.controller.PositionController;
import com.dalvadex.client.controller.RiskAnalysisController;
import com.dalvadex.client.controller.ScenarioAnalysisController;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.manager.PositionManager;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.PositionProperty;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.IntegerBinding;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import javax.annotation.Resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * One Spring bean holds every registered tree, so all views share the registries below. They are
 * plain HashMaps: the puts in getPositionsByPortfolio happen under a portfolio lock, while the
 * other methods read and change them without one.
 */
@Component
public class PositionHelper {
    private static final Logger logger = LoggerFactory.getLogger(PositionHelper.class);

    /**
     * Source of the position snapshots read in getPositionsByPortfolio, and of the per-portfolio
     * lock held while a tree is first filled.
     */
    @Resource
    private PositionManager positionManager;
    /**
     * Resolves portfolio ids to PortfolioProperty; a null result keeps that portfolio's positions
     * out of the trees. Also supplies the names shown on USER nodes.
     */
    @Resource
    private UserDataManager userDataManager;
    /**
     * Static copy of the shared bundle; getPositionsByPortfolio re-reads it on every call, so a
     * root is titled from whatever bundle is current at that moment.
     */
    private static ResourceBundle resourceBundle = FxmlBeanConfiguration.resourceBundle;

    /**
     * Level order for a tree with a fixed user and a fixed portfolio when moreLevel is set.
     * PositionTree assigns this very list, so all such trees share one fixed-size list.
     */
    public static List<TreeTitleType> DEFAULT_LEVELS =
            Arrays.asList(TreeTitleType.EXCHANGE_UNDERLYING, TreeTitleType.UNDERLYING_2, TreeTitleType.MATURITY_DATE);

    /**
     * View uuid to tree for POSITION views. Leaves added to these trees are not reported to any
     * controller.
     */
    private final Map<String, PositionTree> viewPositionTree = new HashMap<>();

    /**
     * Scenario-analysis trees, keyed by the same view uuid as viewScenarioController; the two maps
     * are filled and emptied together.
     */
    private final Map<String, PositionTree> viewScenarioPositionTree = new HashMap<>();
    /**
     * Controller told about each leaf later added to the scenario tree with the same key. It may
     * hold null when getPositionsByPortfolio was given no controller.
     */
    private final Map<String, ScenarioAnalysisController> viewScenarioController = new HashMap<>();

    /**
     * Risk-analysis trees, paired by key with viewRiskController the same way as the scenario
     * maps.
     */
    private final Map<String, PositionTree> viewRiskPositionTree = new HashMap<>();
    private final Map<String, RiskAnalysisController> viewRiskController = new HashMap<>();

    /**
     * Empties every root and its listenNetPositions map but keeps the trees and their controllers.
     * A later position for a product seen before gets a new product node.
     */
    public void clearPosition() {
        // Neither the tree locks nor the portfolio locks are taken here, and no bindings are
        // rebuilt; the roots simply lose all their children.
        for (PositionTree value : viewPositionTree.values()) {
            value.getRoot().getChildren().clear();
            // The listen map has to be emptied too. Otherwise getTreeItem would reattach the old
            // product node, with its old listener and leaves, when that product shows up again.
            value.getListenNetPositions().clear();
        }

        for (PositionTree value : viewScenarioPositionTree.values()) {
            value.getRoot().getChildren().clear();
            value.getListenNetPositions().clear();
        }

        for (PositionTree value : viewRiskPositionTree.values()) {
            value.getRoot().getChildren().clear();
            value.getListenNetPositions().clear();
        }
    }

    /**
     * Routes one position to all registered trees that accept it. A tree's userId or portfolioId
     * of 0 accepts any value, and the position's portfolio must still resolve through
     * userDataManager. Example: a tree with userId 7 and portfolioId 0 takes a position of user 7
     * in portfolio 12 when portfolio 12 resolves, and rejects a position of user 8.
     */
    public void onNewPositionUpdate(PositionProperty positionProperty) {
        for (Map.Entry<String, PositionTree> stringTreeItemEntry : viewPositionTree.entrySet()) {
            PositionTree pt = stringTreeItemEntry.getValue();
            // Only position views check the underlying filters at this point, and "ALL" in either
            // field accepts any value. Scenario and risk trees are filtered on the same fields
            // later, in getTreeItem, when their levels include EXCHANGE_UNDERLYING and
            // UNDERLYING_2.
            if ((pt.getUserId() == positionProperty.getUserId() || pt.getUserId() == 0) &&
                    (pt.getPortfolioId() == positionProperty.getPortfolioId() || pt.getPortfolioId() == 0) &&
                    userDataManager.getPortfolioProperty(positionProperty.getPortfolioId())!=null&&
                    ("ALL".equals(pt.getUnderlying()) || positionProperty.getUnderlying().equals(pt.getUnderlying())) &&
                    ("ALL".equals(pt.getUnderlying2()) || positionProperty.getUnderlying2().equals(pt.getUnderlying2()))
            ) {
                // The returned leaf is ignored. A position view shows the tree through its root,
                // which already holds the new leaf.
                onNewPositionUpdateTree(pt, positionProperty);
            }
        }

        for (Map.Entry<String, PositionTree> stringTreeItemEntry : viewScenarioPositionTree.entrySet()) {
            PositionTree pt = stringTreeItemEntry.getValue();
            if ((pt.getUserId() == positionProperty.getUserId() || pt.getUserId() == 0) &&
                    (pt.getPortfolioId() == positionProperty.getPortfolioId() || pt.getPortfolioId() == 0) &&
                    userDataManager.getPortfolioProperty(positionProperty.getPortfolioId())!=null
            ) {
                // Same build as for position views, but the leaf is kept so that the controller
                // paired with this key can be told about it.
                TreeItem<PositionProperty> treeItem = onNewPositionUpdateTree(stringTreeItemEntry.getValue(), positionProperty);
                ScenarioAnalysisController controller = viewScenarioController.get(stringTreeItemEntry.getKey());

                // treeItem is null when the instrument is unknown, the path was filtered out or
                // the position was dropped as zero. It is also non-null for a position already in
                // the tree, because onNewPositionUpdateTree returns the existing leaf, so
                // addPosition is called again for that item.
                if (treeItem != null && controller != null) {
                    controller.addPosition(treeItem);
                }
            }
        }

        // Same matching and reporting as the scenario loop, against the risk registries.
        for (Map.Entry<String, PositionTree> stringTreeItemEntry : viewRiskPositionTree.entrySet()) {
            PositionTree pt = stringTreeItemEntry.getValue();
            if ((pt.getUserId() == positionProperty.getUserId() || pt.getUserId() == 0) &&
                    (pt.getPortfolioId() == positionProperty.getPortfolioId() || pt.getPortfolioId() == 0) &&
                    userDataManager.getPortfolioProperty(positionProperty.getPortfolioId())!=null
            ) {
                TreeItem<PositionProperty> treeItem = onNewPositionUpdateTree(stringTreeItemEntry.getValue(), positionProperty);
                RiskAnalysisController controller = viewRiskController.get(stringTreeItemEntry.getKey());
                if (treeItem != null && controller != null) {
                    controller.addPosition(treeItem);
                }
            }
        }

        // Every open dialog whose controller is a PositionController is told about the position,
        // whether or not any tree accepted it.
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof PositionController) {
                ((PositionController) dialog.getController()).onNewPositionAdded(positionProperty);
            }
        }
    }

    /**
     * A change to a position already shown needs no tree work here, because in trees built with
     * isBind the aggregates follow the leaf's own properties. Only open PositionController dialogs
     * are told.
     */
    public void onOncePositionChange(PositionProperty positionProperty) {
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof PositionController) {
                ((PositionController) dialog.getController()).onOncePositionChange(positionProperty);
            }
        }
    }

    /**
     * Shorthand for the full overload: zero positions kept, no underlying or underlying2 filter
     * ("ALL"), and no excluded expirations or futures.
     */
    public TreeItem<PositionProperty> getPositionsByPortfolio(int userId, ServiceType serviceType, int portfolioId, String viewUuid, BaseDialogController controller, boolean isBind, boolean moreLevel, boolean hidePortfolio) {
        return getPositionsByPortfolio(userId, serviceType, portfolioId, viewUuid, controller, isBind, moreLevel, false, hidePortfolio, "ALL", "ALL", null, null);
    }

    /**
     * Builds a fresh tree for one view, fills it with the current non-empty positions and
     * registers it under viewUuid in the registry chosen by serviceType, replacing any tree
     * already there. userId 0 means all users and portfolioId 0 means all of a user's portfolios.
     * Returns the root, or null without registering anything when serviceType is null.
     */
    public TreeItem<PositionProperty> getPositionsByPortfolio(int userId, ServiceType serviceType, int portfolioId, String viewUuid, BaseDialogController controller, boolean isBind, boolean moreLevel, boolean excludeZeroPosition, boolean hidePortfolio, String underlying, String underlying2, Set<String> excludeExpiration, Set<String> excludeFuture) {
        resourceBundle = FxmlBeanConfiguration.resourceBundle;
        // The root is titled with the bundle's "Total" entry; a missing key makes getString throw
        // before any tree exists.
        String rootName = resourceBundle.getString("Total");

        // Merging portfolios works by treating the view as all-portfolios. The tree, the lock
        // chosen below and the fill branch all see portfolioId 0 from here on.
        if (hidePortfolio) {
            portfolioId = 0;
        }

        TreeItem<PositionProperty> root = new TreeItem<>(new PositionProperty(rootName));
        // Only a single-portfolio root is tagged PORTFOLIO; other roots keep whatever title type
        // the name-only constructor leaves.
        if (portfolioId > 0) {
            root.getValue().setTreeTitleType(TreeTitleType.PORTFOLIO);
        }
        // The constructor also chooses the level list, and for userId 0 it resets the tree's own
        // portfolioId to 0.
        PositionTree tree = new PositionTree(viewUuid, root, isBind, moreLevel, userId, portfolioId, underlying, underlying2, excludeZeroPosition, hidePortfolio, excludeExpiration, excludeFuture);

        root.setExpanded(true);

        // The snapshot read, the leaf building and the registration all run while holding the lock
        // positionManager hands out for this portfolio id. That id is 0 for merged or
        // all-portfolio views. The finally block releases the lock even when a cast below throws.
        ReentrantLock lock = positionManager.getPortfolioLock(portfolioId);
        lock.lock();
        try {
            // Three fill paths by scope: one user's single portfolio, one user's every portfolio,
            // or every user's every portfolio. A portfolioId above 0 combined with userId 0 falls
            // into the last path.
            if (userId > 0 && portfolioId > 0) {
                Map<Integer, PositionProperty> productId2Position =
                        positionManager.getPosition(userId, portfolioId);

                if (!CollectionUtils.isEmpty(productId2Position)) {
                    for (PositionProperty positionProperty : productId2Position.values()) {
                        // Positions reporting isEmpty are left out of the initial fill.
                        // onNewPositionUpdate makes no such check for later arrivals.
                        if (!positionProperty.isEmpty()) {
                            onNewPositionUpdateTree(tree, positionProperty);
                        }
                    }
                }
            } else if (userId > 0) {
                Map<Integer, Map<Integer, PositionProperty>> portfolioMap =
                        positionManager.getPosition(userId);
                for (Map.Entry<Integer, Map<Integer, PositionProperty>> entry : portfolioMap.entrySet()) {
                    //所属组合
                    Integer nowPortfolioId = entry.getKey();
                    // In the multi-portfolio paths, portfolio key 0 and portfolios that no longer
                    // resolve are skipped, matching the portfolio check in onNewPositionUpdate.
                    if (nowPortfolioId > 0 && userDataManager.getPortfolioProperty(nowPortfolioId) != null) {
                        Map<Integer, PositionProperty> productId2Position = entry.getValue();
                        // Both checks guard the inner loop against a null or empty product map.
                        if (!CollectionUtils.isEmpty(productId2Position)&&!CollectionUtils.isEmpty(productId2Position.values())) {
                            for (PositionProperty positionProperty : productId2Position.values()) {
                                if (!positionProperty.isEmpty()) {
                                    onNewPositionUpdateTree(tree, positionProperty);
                                }
                            }
                        }
                    }
                }
            } else {
                Map<Integer, Map<Integer, Map<Integer, PositionProperty>>> positionMap =
                        positionManager.getPosition();
                for (Map.Entry<Integer, Map<Integer, Map<Integer, PositionProperty>>> entry : positionMap.entrySet()) {
                    Integer nowUserId = entry.getKey();
                    // User key 0 is skipped in the all-users scan.
                    if (nowUserId == 0)
                        continue;
                    Map<Integer, Map<Integer, PositionProperty>> portfolioMap = entry.getValue();

                    for (Map.Entry<Integer, Map<Integer, PositionProperty>> entry2 : portfolioMap.entrySet()) {
                        //所属组合
                        Integer nowPortfolioId = entry2.getKey();
                        if (nowPortfolioId > 0 && userDataManager.getPortfolioProperty(nowPortfolioId) != null) {
                            Map<Integer, PositionProperty> productId2Position = entry2.getValue();
                            if (!CollectionUtils.isEmpty(productId2Position)&&!CollectionUtils.isEmpty(productId2Position.values())) {
                                for (PositionProperty positionProperty : productId2Position.values()) {
                                    if (!positionProperty.isEmpty()) {
                                        onNewPositionUpdateTree(tree, positionProperty);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The tree is registered only after it is filled. Positions arriving through
            // onNewPositionUpdate reach it only from this point on.
            if (serviceType == ServiceType.POSITION) {
                viewPositionTree.put(viewUuid, tree);
                return root;
            } else if (serviceType == ServiceType.SCENARIO_ANALYSIS) {
                viewScenarioPositionTree.put(viewUuid, tree);
                // The cast accepts a ScenarioAnalysisController or null. Any other controller type
                // throws ClassCastException after the tree is already in viewScenarioPositionTree,
                // so the tree stays registered without a controller.
                viewScenarioController.put(viewUuid, (ScenarioAnalysisController) controller);
                return root;
            } else if (serviceType == ServiceType.RISK_ANALYSIS) {
                viewRiskPositionTree.put(viewUuid, tree);
                // Same as the scenario case: the tree is stored before the cast to
                // RiskAnalysisController is attempted.
                viewRiskController.put(viewUuid, (RiskAnalysisController) controller);
                return root;
            }
        } finally {
            lock.unlock();
        }

        // Reached only when serviceType is null.
        return null;
    }

    /**
     * Drops a view from every registry. The uuid normally sits in only one of them, and removing
     * an absent key does nothing. The tree's bindings and listeners are left as they are.
     */
    public void removePositionsTree(String uuid) {
        viewPositionTree.remove(uuid);

        viewScenarioPositionTree.remove(uuid);
        viewScenarioController.remove(uuid);

        viewRiskPositionTree.remove(uuid);
        viewRiskController.remove(uuid);
    }

    //构建子节点并返回最后一层的节点（叶子节点）
    public TreeItem<PositionProperty> buildLevelAndGetParent(
            TreeItem<PositionProperty> root,
            ProductDataDto instrument,
            boolean isBind,
            boolean moreLevel,
            List<TreeTitleType> levels,
            NodeBuildHelper helper,
            Map<String, TreeItem<PositionProperty>> listenNetPositions) {
        // With moreLevel false the root itself is returned, so every position becomes a direct
        // child of the root.
        TreeItem<PositionProperty> treeItem = root;
        if (moreLevel) {
            // trace collects each level node that is found, reattached or created, in order from
            // the root down.
            List<TreeItem<PositionProperty>> trace = new ArrayList<>();
            // Once a level returns null, each later call gets a null parent and also returns null,
            // adding nothing to trace.
            for (TreeTitleType treeTitleType : levels) {
                treeItem = getTreeItem(treeItem, treeTitleType, instrument, isBind, trace, listenNetPositions, helper);
            }

            // A short trace means a filter or an unknown portfolio cut the path off. Walking it
            // backwards removes the deepest node first, so its parent can then be seen as empty
            // too. Example: with levels EXCHANGE_UNDERLYING, UNDERLYING_2 and MATURITY_DATE, the
            // first creates node X.Y and the second is filtered out. trace is [X.Y], 1 ≠ 3, and
            // X.Y has no children, so it is removed.
            if (trace.size() != levels.size()) {
                for (int i = trace.size() - 1; i >= 0; i--) {
                    TreeItem<PositionProperty> node = trace.get(i);
                    if (node.getChildren().isEmpty()) {
                        node.getParent().getChildren().remove(node);
                    }
                }
            }
        }

        // Null when the path was cut off, which the caller reads as filtered out.
        return treeItem;
    }

    /**
     * 新持仓到来时更新持仓树的各个节点
     *
     * @param tree             持仓树
     * @param positionProperty 新持仓
     * @return 新添加持仓节点
     */
    private TreeItem<PositionProperty> onNewPositionUpdateTree(PositionTree tree, PositionProperty positionProperty) {
        // Products unknown to InstrumentManager get no node in any tree; the warning is the only
        // record of them.
        ProductDataDto instrument = InstrumentManager.getInstrument(positionProperty.getProductId());
        if (instrument == null) {
            logger.warn("Invalid instrument :{}", positionProperty);
            return null;
        }
        // 不显示空持仓并且净持仓量等于0的持仓不需要显示
        if ((!tree.isHidePortfolio()) &&
                tree.isExcludeZeroPosition() && positionProperty.getNetPosition() == 0) {
            // Only trees that show portfolios drop zero positions here. Merged trees
            // (hidePortfolio) build the leaf anyway and hide zero at the product level through the
            // listener below.
            return null;
        }

        // result stays null unless a new leaf is attached below.
        TreeItem<PositionProperty> result = null;
        // The tree's own lock guards its nodes. It is reentrant, and that matters:
        // onceNetPositionChange, called inside this block, calls back into this method for the
        // same tree and takes the lock again.
        tree.getLock().lock();
        try {
            TreeItem<PositionProperty> root = tree.getRoot();
            // The helper carries the position's user and portfolio, used to title and match USER
            // and PORTFOLIO nodes. It also carries the tree's filters, which may cut the path off.
            TreeItem<PositionProperty> parent = buildLevelAndGetParent(root, instrument, tree.isBind(),
                    tree.isMoreLevel(), tree.getLevels(), new NodeBuildHelper(
                            positionProperty.getUserId(), positionProperty.getPortfolioId(),
                            tree.getUnderlying(), tree.getUnderlying2(),
                            tree.getExcludeExpiration(), tree.getExcludeFuture()),
                    tree.getListenNetPositions()
            );

            // A null parent means filtered out. result stays null and is returned after the
            // unlock.
            if (parent != null) {
                // Leaves match by object identity, so the same PositionProperty is never attached
                // twice under one parent, while each distinct PositionProperty becomes its own
                // leaf. A match returns at once, with no sorting, rebinding or listener setup.
                for (TreeItem<PositionProperty> child : parent.getChildren()) {
                    if (child.getValue() == positionProperty) {
                        return child;
                    }
                }

                result = new TreeItem<>(positionProperty);
                parent.getChildren().add(result);
                // Leaves are reordered by strike price after each insertion.
                parent.getChildren().sort(Comparator.comparing(t -> t.getValue().getStrikePrice()));
                // 每个持仓节点都更新。持仓数量、价格的数据更新都会通知到上层
                if (tree.isBind()) {
                    // Only the direct parent needs a rebind. Each ancestor's bindings already
                    // observe its child's properties, so the new leaf's values flow upward through
                    // them.
                    bindProperty(parent);
                }

                // 如果不需要显示不需要显示空持仓，需要把净持仓是0的节点直接过滤掉。要考虑到，一节点净持仓变动后，需要通知上一级刷新数据。
                if (tree.isExcludeZeroPosition() && tree.isHidePortfolio() &&
                        parent.getValue().getTreeTitleType() == TreeTitleType.PRODUCT_ID&&
                        !tree.getListenNetPositions().containsKey(parent.getValue().getProductId())) {
                    // Because of the containsKey check this runs once per product id and tree, so
                    // each product node gets exactly one listener. The entry also keeps the node
                    // reachable after upRemove detaches it, which lets getTreeItem reattach that
                    // same node later.
                    tree.getListenNetPositions().put(parent.getValue().getProductId(), parent);
                    // With isBind set, the net position was just rebound to the sum of the leaves,
                    // so a product whose total is already 0 is detached at once.
                    if (parent.getValue().getNetPosition() == 0) {
                        onceNetPositionChange(tree, parent);
                    }
                    // Reacts only when the value crosses zero. Example: 3 → 0 detaches the node, 0
                    // → 2 reattaches it, and 3 → 5 does nothing.
                    parent.getValue().netPositionProperty().addListener((observable, oldValue, newValue) -> {
                        if (((oldValue.intValue() == 0 && newValue.intValue() != 0)) ||
                                (oldValue.intValue() != 0 && newValue.intValue() == 0)) {
                            onceNetPositionChange(tree, parent);
                        }
                    });
                }

                // The newly attached leaf, as opposed to the existing leaf returned earlier.
                return result;
            }
        } finally {
            tree.getLock().unlock();
        }

        // Reached only when the path was cut off; result is still null.
        return result;
    }

    //处理净持仓变动
    private void onceNetPositionChange(PositionTree tree, TreeItem<PositionProperty> treeItem) {
        // At zero, the product node and any ancestors it leaves empty are detached. Otherwise each
        // leaf goes through onNewPositionUpdateTree again: getTreeItem rebuilds the group path,
        // finds the detached product node in listenNetPositions at PRODUCT_ID level and reinserts
        // it, and the leaf lookup then finds the leaf already in place.
        if (treeItem.getValue().getNetPosition() == 0) {
            upRemove(treeItem, tree.isBind());
        } else if (treeItem.getValue().getNetPosition() != 0) {
            //重新绑定净持仓
            for (TreeItem<PositionProperty> child : treeItem.getChildren()) {
                onNewPositionUpdateTree(tree, child.getValue());
            }
        }
    }

    //从树中抹去为0的节点
    private void upRemove(TreeItem<PositionProperty> treeItem, boolean isBind) {
        // Removes treeItem, rebinds the parent so its totals drop it, and climbs while parents are
        // left empty. Example: a product node that is the only child of its maturity node takes
        // that node with it, and then the underlying2 node if that was its only maturity. The top
        // root has no parent, so it is never removed. listenNetPositions is untouched, which keeps
        // detached product nodes available for reattachment.
        TreeItem<PositionProperty> parent = treeItem.getParent();
        if (parent != null) {
            parent.getChildren().remove(treeItem);
            if (isBind) {
                bindProperty(parent);
            }
            if (parent.getChildren().isEmpty()) {
                upRemove(parent, isBind);
            }
        }
    }

    //构建节点并返回父节点的子节点对象
    private TreeItem<PositionProperty> getTreeItem(
            TreeItem<PositionProperty> root,
            TreeTitleType titelType,
            ProductDataDto instrument,
            boolean isBind,
            List<TreeItem<PositionProperty>> trace,
            Map<String, TreeItem<PositionProperty>> listenNetPositions,
            NodeBuildHelper... helpers
    ) {
        // A null parent comes from an earlier level that was cut off, and null passes straight
        // through.
        if (root == null) {
            return null;
        }
        NodeBuildHelper helper = null;
        // Only the first helper is read. With none, the USER and PORTFOLIO titles stay "" and
        // their matching never succeeds, so a new node is made on each call, and no filter or
        // exclusion applies.
        if (helpers != null && helpers.length > 0) {
            helper = helpers[0];
        }

        // Title of the node at this level. For the symbol, underlying2, maturity and product
        // levels it is also the key compared against existing children.
        String title = "";
        switch (titelType) {
            case USER:
                if (helper != null)
                    title = userDataManager.getTradeUserName(helper.getUserId());
                break;
            case PORTFOLIO:
                if (helper != null) {
                    PortfolioProperty pp = userDataManager.getPortfolioProperty(helper.getPortfolioId());
                    // A portfolio that no longer resolves cuts the whole path off.
                    if (pp == null) {
                        return null;
                    }
                    title = pp.getName();
                }
                break;
            case EXCHANGE_UNDERLYING:
                // The title joins exchange and underlying with a dot, so exchange X and underlying
                // Y give "X.Y". The underlying filter compares the bare underlying Y, not the
                // title.
                title = instrument.getExchangeNo() + "." + instrument.getUnderlying();
                if (helper != null && !"ALL".equals(helper.getFilterUnderlying()) && !instrument.getUnderlying().equals(helper.getFilterUnderlying())) {
                    return null;
                }
                break;
            case UNDERLYING_2:
                // Options group under their underlying2. Every other instrument groups under its
                // own product id, so a future P gets a node titled P at this level. The
                // underlying2 filter compares this title.
                if (instrument.isOption()) {
                    title = instrument.getUnderlying2();
                } else {
                    title = instrument.getProductId();
                }

                if (helper != null && !"ALL".equals(helper.getFilterUnderlying2()) && !title.equals(helper.getFilterUnderlying2())) {
                    return null;
                }
                break;
            case MATURITY_DATE:
                // The title is the maturity date as text, built the same way as the maturity
                // stored on new nodes below, so the equals match later succeeds.
                title = String.valueOf(instrument.getMaturityDate());
                // Exclusions apply only when the parent is an UNDERLYING_2 node, as it is in every
                // level list PositionTree defines. Options are excluded by the key underlying2 +
                // "-" + maturity, so underlying2 A and maturity M give "A-M". Futures are excluded
                // by product id, and other instruments are never excluded here.
                if (helper != null && root.getValue().getTreeTitleType() == TreeTitleType.UNDERLYING_2) {
                    if (instrument.isOption()) {
                        String key = root.getValue().getUnderlying2() + "-" + title;
                        if (helper.getExcludeExpiration() != null && helper.getExcludeExpiration().contains(key)) {
                            return null;
                        }
                    } else if (instrument.isFuture()) {
                        if (helper.getExcludeFuture() != null && helper.getExcludeFuture().contains(instrument.getProductId())) {
                            return null;
                        }
                    }
                }
                break;
            case PRODUCT_ID:
                // Product nodes are titled and matched by product id.
                title = instrument.getProductId();
                break;
            default:
        }

        // Looks for the existing child at this level. Each level matches on the field its nodes
        // were created with: user id, portfolio id, symbol, underlying2, maturity or product id.
        ObservableList<TreeItem<PositionProperty>> itemList = root.getChildren();
        TreeItem<PositionProperty> treeItem = null;
        for (TreeItem<PositionProperty> item : itemList) {
            switch (titelType) {
                case USER:
                    if (helper != null && item.getValue().getUserId() == helper.getUserId()) {
                        treeItem = item;
                    }
                    break;
                case PORTFOLIO:
                    if (helper != null && item.getValue().getPortfolioId() == helper.getPortfolioId()) {
                        treeItem = item;
                    }
                    break;
                case EXCHANGE_UNDERLYING:
                    // Group nodes store their title as symbol, so this compares
                    // exchange.underlying titles.
                    if (item.getValue().getSymbol().equals(title)) {
                        treeItem = item;
                    }
                    break;
                case UNDERLYING_2:
                    // New nodes store the same value in underlying2 as this level's title: the
                    // option's underlying2, or the product id.
                    if (item.getValue().getUnderlying2().equals(title)) {
                        treeItem = item;
                    }
                    break;
                case MATURITY_DATE:
                    if (item.getValue().getMaturity().equals(title)) {
                        treeItem = item;
                    }
                    break;
                case PRODUCT_ID:
                    if (item.getValue().getProductId().equals(title)) {
                        treeItem = item;
                    }
                    break;
                default:
            }

            // The first match wins.
            if (treeItem != null) {
                break;
            }
        }

        // A product node detached by upRemove is no longer among the children but stays in
        // listenNetPositions under its product id. It is put back with its leaves, listener and
        // listen entry intact, resorted by strike, and the parent is rebound.
        if (treeItem == null && titelType == TreeTitleType.PRODUCT_ID && listenNetPositions != null) {
            treeItem = listenNetPositions.get(title);
            // An entry that is not a PRODUCT_ID node is ignored, and a new node is made instead.
            if (treeItem != null && treeItem.getValue().getTreeTitleType() == TreeTitleType.PRODUCT_ID) {
                // 重新添加
                itemList.add(0, treeItem);
                itemList.sort(Comparator.comparing(t -> t.getValue().getStrikePrice()));
                if (isBind) {
                    bindProperty(root);
                }
            } else {
                treeItem = null;
            }
        }

        // No match, so a new group node is created. It carries the instrument fields that the
        // matching above reads, so the next position for the same group finds it.
        if (treeItem == null) {
            PositionProperty positionProperty0 = new PositionProperty();
            positionProperty0.setSymbol(title);
            treeItem = new TreeItem<>(positionProperty0);
            // Product nodes start collapsed; nodes at every other level start expanded.
            if (titelType == TreeTitleType.PRODUCT_ID) {
                treeItem.setExpanded(false);
            } else {
                treeItem.setExpanded(true);
            }

            // Inserted at the front, then the sort below sets its final place.
            itemList.add(0, treeItem);
            if (instrument.isOption()) {
                positionProperty0.setUnderlying2(instrument.getUnderlying2());
            } else {
                positionProperty0.setUnderlying2(instrument.getProductId());
            }
            positionProperty0.setUnderlying(instrument.getUnderlying());
            positionProperty0.setMaturity(String.valueOf(instrument.getMaturityDate()));
            // Strike and product id are set only on product nodes, since those are the fields
            // product nodes sort and match on.
            if (titelType == TreeTitleType.PRODUCT_ID) {
                positionProperty0.setStrikePrice(instrument.getStrikePrice());
                positionProperty0.setProductId(instrument.getProductId());
            }
            positionProperty0.setTreeTitleType(titelType);

            // Each new node records the helper's user and portfolio, which is what USER and
            // PORTFOLIO matching compares.
            if (helper != null) {
                positionProperty0.setUserId(helper.getUserId());
                positionProperty0.setPortfolioId(helper.getPortfolioId());
            }

            if (titelType == TreeTitleType.PRODUCT_ID) {
                // Product nodes sort by strike and are reset to collapsed whenever an expand event
                // reaches them, so their per-position leaves stay folded.
                itemList.sort(Comparator.comparing(t -> t.getValue().getStrikePrice()));
                treeItem.addEventHandler(TreeItem.branchExpandedEvent(), event -> event.getTreeItem().setExpanded(false));
            } else {
                // Other levels sort by symbol, which holds the title, so siblings follow the
                // string order of their titles.
                itemList.sort(Comparator.comparing(t -> t.getValue().getSymbol()));
            }

            if (isBind) {
                // The parent's bindings are rebuilt so that they include the new child.
                bindProperty(root);
            }
        }
        // Every node found, reattached or created is recorded, which is how buildLevelAndGetParent
        // tells a full path from one that was cut off.
        trace.add(treeItem);
        return treeItem;
    }

    // 绑定此根节点的所有数据
    public void bindProperty(TreeItem<PositionProperty> root, boolean... netPosParentBinds) {
        // Optional flag: when set, non-product nodes also sum their children's net position. The
        // calls in this class pass none, so within this class only product nodes carry a bound net
        // position.
        boolean netPosParentBind = netPosParentBinds != null && netPosParentBinds.length > 0 ? netPosParentBinds[0] : false;
        //只有PRODUCTID类型的节点，才需要上级绑定净持仓。同理，净持仓只向下级绑定。即，底层的节点每拆分一个持仓，需要更新自己的净持仓，自己的上级也需要重新绑定自己。
        boolean marginChangeBind = true;
        // Each binding below registers as dependencies only the children present right now, in its
        // initializer, while computeValue reads the current children list. A node must therefore
        // be rebound whenever its children change, as the add and remove paths do. Product nodes
        // sum their leaves' quantities and copy per-instrument values from the first leaf.
        if (root.getValue().getTreeTitleType() == TreeTitleType.PRODUCT_ID) {
            root.getValue().netPositionProperty().unbind();
            // Sum of the leaves' net positions. Example: leaves holding 3 and -1 give 2, and no
            // leaves give 0.
            root.getValue().netPositionProperty().bind(new IntegerBinding() {
                {
                    for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                        super.bind(positionPropertyTreeItem.getValue().netPositionProperty());
                    }
                }

                @Override
                protected int computeValue() {
                    int result = 0;
                    for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                        int val = positionPropertyTreeItem.getValue().netPositionProperty().get();
                        result += val;
                    }
                    return result;
                }
            });

            // Trade adjustment, long and short quantities, and today's long and short quantities
            // are each summed in the same way.
            root.getValue().tradeAdjustmentProperty().unbind();
            root.getValue().tradeAdjustmentProperty().bind(new IntegerBinding() {
                {
                    for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                        super.bind(positionPropertyTreeItem.getValue().tradeAdjustmentProperty());
                    }
                }

                @Override
                protected int computeValue() {
                    int result = 0;
                    for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                        int val = positionPropertyTreeItem.getValue().tradeAdjustmentProperty().get();
                        result += val;
                    }
                    return result;
                }
            });

            root.getValue().longPositionProperty().unbind();
            root.getValue().longPositionProperty().bind(new IntegerBinding() {
                {
                    for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                        super.bind(positionPropertyTreeItem.getValue().longPositionProperty());
                    }
                }

                @Override
                protected int computeValue() {
                    int result = 0;
                    for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                        int val = positionPropertyTreeItem.getValue().longPositionProperty().get();
                        result += val;
                    }
                    return result;
                }
            });

            root.getValue().shortPositionProperty().unbind();
            root.getValue().shortPositionProperty().bind(new IntegerBinding() {
                {
                    for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                        super.bind(positionPropertyTreeItem.getValue().shortPositionProperty());
                    }
                }

                @Override
                protected int computeValue() {
                    int result = 0;
                    for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                        int val = positionPropertyTreeItem.getValue().shortPositionProperty().get();
                        result += val;
                    }
                    return result;
                }
            });

            root.getValue().longPositionTodayProperty().unbind();
            root.getValue().longPositionTodayProperty().bind(new IntegerBinding() {
                {
                    for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                        super.bind(positionPropertyTreeItem.getValue().longPositionTodayProperty());
                    }
                }

                @Override
                protected int computeValue() {
                    int result = 0;
                    for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                        int val = positionPropertyTreeItem.getValue().longPositionTodayProperty().get();
                        result += val;
                    }
                    return result;
                }
            });

            root.getValue().shortPositionTodayProperty().unbind();
            root.getValue().shortPositionTodayProperty().bind(new IntegerBinding() {
                {
                    for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                        super.bind(positionPropertyTreeItem.getValue().shortPositionTodayProperty());
                    }
                }

                @Override
                protected int computeValue() {
                    int result = 0;
                    for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                        int val = positionPropertyTreeItem.getValue().shortPositionTodayProperty().get();
                        result += val;
                    }
                    return result;
                }
            });

            // 以下属性取第一个子节点的值
            root.getValue().deltaBaseProperty().unbind();
            // All leaves under a product node share one product, so per-instrument values are read
            // from the first leaf in list order. Only that leaf is observed, and an empty node
            // yields 0.
            root.getValue().deltaBaseProperty().bind(new DoubleBinding() {
                {
                    if (root.getChildren().size() > 0) {
                        super.bind(root.getChildren().get(0).getValue().deltaBaseProperty());
                    }
                }

                @Override
                protected double computeValue() {
                    if (root.getChildren().size() > 0) {
                        return root.getChildren().get(0).getValue().deltaBaseProperty().get();
                    } else {
                        return 0;
                    }
                }
            });

            root.getValue().gammaBaseProperty().unbind();
            root.getValue().gammaBaseProperty().bind(new DoubleBinding() {
                {
                    if (root.getChildren().size() > 0) {
                        super.bind(root.getChildren().get(0).getValue().gammaBaseProperty());
                    }
                }

                @Override
                protected double computeValue() {
                    if (root.getChildren().size() > 0) {
                        return root.getChildren().get(0).getValue().gammaBaseProperty().get();
                    } else {
                        return 0;
                    }
                }
            });

            root.getValue().vegaBaseProperty().unbind();
            root.getValue().vegaBaseProperty().bind(new DoubleBinding() {
                {
                    if (root.getChildren().size() > 0) {
                        super.bind(root.getChildren().get(0).getValue().vegaBaseProperty());
                    }
                }

                @Override
                protected double computeValue() {
                    if (root.getChildren().size() > 0) {
                        return root.getChildren().get(0).getValue().vegaBaseProperty().get();
                    } else {
                        return 0;
                    }
                }
            });

            root.getValue().thetaBaseProperty().unbind();
            root.getValue().thetaBaseProperty().bind(new DoubleBinding() {
                {
                    if (root.getChildren().size() > 0) {
                        super.bind(root.getChildren().get(0).getValue().thetaBaseProperty());
                    }
                }

                @Override
                protected double computeValue() {
                    if (root.getChildren().size() > 0) {
                        return root.getChildren().get(0).getValue().thetaBaseProperty().get();
                    } else {
                        return 0;
                    }
                }
            });

            root.getValue().rhoBaseProperty().unbind();
            root.getValue().rhoBaseProperty().bind(new DoubleBinding() {
                {
                    if (root.getChildren().size() > 0) {
                        super.bind(root.getChildren().get(0).getValue().rhoBaseProperty());
                    }
                }

                @Override
                protected double computeValue() {
                    if (root.getChildren().size() > 0) {
                        return root.getChildren().get(0).getValue().rhoBaseProperty().get();
                    } else {
                        return 0;
                    }
                }
            });

            root.getValue().lastPxProperty().unbind();
            root.getValue().lastPxProperty().bind(new DoubleBinding() {
                {
                    if (root.getChildren().size() > 0) {
                        super.bind(root.getChildren().get(0).getValue().lastPxProperty());
                    }
                }

                @Override
                protected double computeValue() {
                    if (root.getChildren().size() > 0) {
                        return root.getChildren().get(0).getValue().lastPxProperty().get();
                    } else {
                        return 0;
                    }
                }
            });

            root.getValue().theoPxProperty().unbind();
            root.getValue().theoPxProperty().bind(new DoubleBinding() {
                {
                    if (root.getChildren().size() > 0) {
                        super.bind(root.getChildren().get(0).getValue().theoPxProperty());
                    }
                }

                @Override
                protected double computeValue() {
                    if (root.getChildren().size() > 0) {
                        return root.getChildren().get(0).getValue().theoPxProperty().get();
                    } else {
                        return 0;
                    }
                }
            });

            root.getValue().pricingTheoPxProperty().unbind();
            root.getValue().pricingTheoPxProperty().bind(new DoubleBinding() {
                {
                    if (root.getChildren().size() > 0) {
                        super.bind(root.getChildren().get(0).getValue().pricingTheoPxProperty());
                    }
                }

                @Override
                protected double computeValue() {
                    if (root.getChildren().size() > 0) {
                        return root.getChildren().get(0).getValue().pricingTheoPxProperty().get();
                    } else {
                        return 0;
                    }
                }
            });

            root.getValue().opponentPxProperty().unbind();
            root.getValue().opponentPxProperty().bind(new DoubleBinding() {
                {
                    if (root.getChildren().size() > 0) {
                        super.bind(root.getChildren().get(0).getValue().opponentPxProperty());
                    }
                }

                @Override
                protected double computeValue() {
                    if (root.getChildren().size() > 0) {
                        return root.getChildren().get(0).getValue().opponentPxProperty().get();
                    } else {
                        return 0;
                    }
                }
            });

            root.getValue().settlePxProperty().unbind();
            root.getValue().settlePxProperty().bind(new DoubleBinding() {
                {
                    if (root.getChildren().size() > 0) {
                        super.bind(root.getChildren().get(0).getValue().settlePxProperty());
                    }
                }

                @Override
                protected double computeValue() {
                    if (root.getChildren().size() > 0) {
                        return root.getChildren().get(0).getValue().settlePxProperty().get();
                    } else {
                        return 0;
                    }
                }
            });

            root.getValue().closePxProperty().unbind();
            root.getValue().closePxProperty().bind(new DoubleBinding() {
                {
                    if (root.getChildren().size() > 0) {
                        super.bind(root.getChildren().get(0).getValue().closePxProperty());
                    }
                }

                @Override
                protected double computeValue() {
                    if (root.getChildren().size() > 0) {
                        return root.getChildren().get(0).getValue().closePxProperty().get();
                    } else {
                        return 0;
                    }
                }
            });

            root.getValue().lastPx2Property().unbind();
            root.getValue().lastPx2Property().bind(new DoubleBinding() {
                {
                    if (root.getChildren().size() > 0) {
                        super.bind(root.getChildren().get(0).getValue().lastPx2Property());
                    }
                }

                @Override
                protected double computeValue() {
                    if (root.getChildren().size() > 0) {
                        return root.getChildren().get(0).getValue().lastPx2Property().get();
                    } else {
                        return 0;
                    }
                }
            });

            // Days to maturity falls back to 1, not 0, when the node has no leaves.
            root.getValue().dtmProperty().unbind();
            root.getValue().dtmProperty().bind(new IntegerBinding() {
                {
                    if (root.getChildren().size() > 0) {
                        super.bind(root.getChildren().get(0).getValue().dtmProperty());
                    }
                }

                @Override
                protected int computeValue() {
                    if (root.getChildren().size() > 0) {
                        return root.getChildren().get(0).getValue().dtmProperty().get();
                    } else {
                        return 1;
                    }
                }
            });

            // Previous settlement also falls back to 1 on an empty node.
            root.getValue().prevSettlementProperty().unbind();
            root.getValue().prevSettlementProperty().bind(new DoubleBinding() {
                {
                    if (root.getChildren().size() > 0) {
                        super.bind(root.getChildren().get(0).getValue().prevSettlementProperty());
                    }
                }

                @Override
                protected double computeValue() {
                    if (root.getChildren().size() > 0) {
                        return root.getChildren().get(0).getValue().prevSettlementProperty().get();
                    } else {
                        return 1;
                    }
                }
            });

            // Base long and short margins are taken from the first leaf as well.
            root.getValue().baseLongMarginProperty().unbind();
            root.getValue().baseLongMarginProperty().bind(new DoubleBinding() {
                {
                    if (root.getChildren().size() > 0) {
                        super.bind(root.getChildren().get(0).getValue().baseLongMarginProperty());
                    }
                }

                @Override
                protected double computeValue() {
                    if (root.getChildren().size() > 0) {
                        return root.getChildren().get(0).getValue().baseLongMarginProperty().get();
                    } else {
                        return 0;
                    }
                }
            });

            root.getValue().baseShortMarginProperty().unbind();
            root.getValue().baseShortMarginProperty().bind(new DoubleBinding() {
                {
                    if (root.getChildren().size() > 0) {
                        super.bind(root.getChildren().get(0).getValue().baseShortMarginProperty());
                    }
                }

                @Override
                protected double computeValue() {
                    if (root.getChildren().size() > 0) {
                        return root.getChildren().get(0).getValue().baseShortMarginProperty().get();
                    } else {
                        return 0;
                    }
                }
            });

            // Product nodes skip the summed margin binding at the end of this method.
            marginChangeBind = false;
        } else if (netPosParentBind) {
            // The same net-position sum as for product nodes, applied to other nodes only when a
            // caller asks for it.
            root.getValue().netPositionProperty().unbind();
            root.getValue().netPositionProperty().bind(new IntegerBinding() {
                {
                    for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                        super.bind(positionPropertyTreeItem.getValue().netPositionProperty());
                    }
                }

                @Override
                protected int computeValue() {
                    int result = 0;
                    for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                        int val = positionPropertyTreeItem.getValue().netPositionProperty().get();
                        result += val;
                    }
                    return result;
                }
            });
        }

        // From here on every node type sums its children. delta, deltaHand and deltaCNY stop at
        // the first NaN child and yield NaN. Example: children 1.5, NaN and 2 give NaN, while no
        // children give 0.
        root.getValue().deltaProperty().unbind();
        root.getValue().deltaProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().deltaProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().deltaProperty().doubleValue();
                    if (Double.isNaN(val)) {
                        return Double.NaN;
                    }
                    result += val;
                }
                return result;
            }
        });
        root.getValue().deltaHandProperty().unbind();
        root.getValue().deltaHandProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().deltaHandProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().deltaHandProperty().doubleValue();
                    if (Double.isNaN(val)) {
                        return Double.NaN;
                    }
                    result += val;
                }
                return result;
            }
        });
        root.getValue().deltaCNYProperty().unbind();
        root.getValue().deltaCNYProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().deltaCNYProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().deltaCNYProperty().doubleValue();
                    if (Double.isNaN(val)) {
                        return Double.NaN;
                    }
                    result += val;
                }
                return result;
            }
        });
        // From gamma on, values are summed through calVal. That is plain addition, which also ends
        // at NaN once any child is NaN, but only after visiting every child.
        root.getValue().gammaProperty().unbind();
        root.getValue().gammaProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().gammaProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().gammaProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });
        root.getValue().gammaCNYProperty().unbind();
        root.getValue().gammaCNYProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().gammaCNYProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().gammaCNYProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        // vega, theta and rho follow the same calVal pattern.
        root.getValue().vegaProperty().unbind();
        root.getValue().vegaProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().vegaProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().vegaProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().thetaProperty().unbind();
        root.getValue().thetaProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().thetaProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().thetaProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().rhoProperty().unbind();
        root.getValue().rhoProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().rhoProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().rhoProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        // Each pnl property from here through the settle variants is summed in the same way.
        root.getValue().pnlProperty().unbind();
        root.getValue().pnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().pnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().pnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().tradePnlProperty().unbind();
        root.getValue().tradePnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().tradePnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().tradePnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().positionPnlProperty().unbind();
        root.getValue().positionPnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().positionPnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().positionPnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().opponentPnlProperty().unbind();
        root.getValue().opponentPnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().opponentPnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().opponentPnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().opponentTradePnlProperty().unbind();
        root.getValue().opponentTradePnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().opponentTradePnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().opponentTradePnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().opponentPositionPnlProperty().unbind();
        root.getValue().opponentPositionPnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().opponentPositionPnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().opponentPositionPnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().lastPnlProperty().unbind();
        root.getValue().lastPnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().lastPnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().lastPnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().lastPositionPnlProperty().unbind();
        root.getValue().lastPositionPnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().lastPositionPnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().lastPositionPnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().lastTradePnlProperty().unbind();
        root.getValue().lastTradePnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().lastTradePnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().lastTradePnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().mttPnlProperty().unbind();
        root.getValue().mttPnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().mttPnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().mttPnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().mttPositionPnlProperty().unbind();
        root.getValue().mttPositionPnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().mttPositionPnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().mttPositionPnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().mttTradePnlProperty().unbind();
        root.getValue().mttTradePnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().mttTradePnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().mttTradePnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().closePnlProperty().unbind();
        root.getValue().closePnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().closePnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().closePnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().closePositionPnlProperty().unbind();
        root.getValue().closePositionPnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().closePositionPnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().closePositionPnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().closeTradePnlProperty().unbind();
        root.getValue().closeTradePnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().closeTradePnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().closeTradePnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().settlePnlProperty().unbind();
        root.getValue().settlePnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().settlePnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().settlePnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().settlePositionPnlProperty().unbind();
        root.getValue().settlePositionPnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().settlePositionPnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().settlePositionPnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().settleTradePnlProperty().unbind();
        root.getValue().settleTradePnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().settleTradePnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().settleTradePnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        // deltaCashOnePercent, gammaCashOnePercent and gammaOnePercent are summed the same way.
        root.getValue().deltaCashOnePercentProperty().unbind();
        root.getValue().deltaCashOnePercentProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().deltaCashOnePercentProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().deltaCashOnePercentProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().gammaCashOnePercentProperty().unbind();
        root.getValue().gammaCashOnePercentProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().gammaCashOnePercentProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().gammaCashOnePercentProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().gammaOnePercentProperty().unbind();
        root.getValue().gammaOnePercentProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().gammaOnePercentProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().gammaOnePercentProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        // The three pricingTheo pnl properties are summed the same way.
        root.getValue().pricingTheoPnlProperty().unbind();
        root.getValue().pricingTheoPnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().pricingTheoPnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().pricingTheoPnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().pricingTheoPositionPnlProperty().unbind();
        root.getValue().pricingTheoPositionPnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().pricingTheoPositionPnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().pricingTheoPositionPnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        root.getValue().pricingTheoTradePnlProperty().unbind();
        root.getValue().pricingTheoTradePnlProperty().bind(new DoubleBinding() {
            {
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    super.bind(positionPropertyTreeItem.getValue().pricingTheoTradePnlProperty());
                }
            }

            @Override
            protected double computeValue() {
                double result = 0.0;
                for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                    double val = positionPropertyTreeItem.getValue().pricingTheoTradePnlProperty().doubleValue();
                    result = calVal(result, val);
                }
                return result;
            }
        });

        // Margin is summed on every node except product nodes, whose margin this method leaves
        // untouched.
        if (marginChangeBind) {
            root.getValue().marginProperty().unbind();
            root.getValue().marginProperty().bind(new DoubleBinding() {
                {
                    for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                        super.bind(positionPropertyTreeItem.getValue().marginProperty());
                    }
                }

                @Override
                protected double computeValue() {
                    double result = 0.0;
                    for (TreeItem<PositionProperty> positionPropertyTreeItem : root.getChildren()) {
                        double val = positionPropertyTreeItem.getValue().marginProperty().doubleValue();
                        result = calVal(result, val);
                    }
                    return result;
                }
            });
        }
    }

    /**
     * Plain addition: a NaN on either side makes the total NaN, for example 2 + NaN = NaN.
     */
    private double calVal(double result, double val) {
        result += val;
        return result;
    }

    // 累加时忽略NaN值
    private double calValExcludeNaN(double result, double val) {
        // Skips NaN values and replaces a NaN running total with 0 at the first real value.
        // Example: (NaN, 2) gives 2, (3, NaN) gives 3, and (NaN, NaN) stays NaN.
        if (!Double.isNaN(val)) {
            if (Double.isNaN(result)) {
                result = 0.0;
            }
            result += val;
        }
        return result;
    }

    //***************数据抽象区*****************

    //构建节点的辅助对象
    @Data
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class NodeBuildHelper {
        //用户ID
        int userId;
        //组合ID
        int portfolioId;
        // 标的
        String filterUnderlying;
        // 期权/期货品种
        String filterUnderlying2;
        // 不显示的期权到期
        Set<String> excludeExpiration;
        // 不显示的期货代码
        Set<String> excludeFuture;
    }

    /**
     * Selects which registry getPositionsByPortfolio files a tree in, and whether a controller is
     * stored with it.
     */
    public enum ServiceType {
        /**
         * Tree only; leaves added later are not reported to a controller.
         */
        POSITION,
        /**
         * Stored with a ScenarioAnalysisController, which receives each leaf added later.
         */
        SCENARIO_ANALYSIS,
        /**
         * Stored with a RiskAnalysisController, handled like the scenario case.
         */
        RISK_ANALYSIS
    }

    //持仓树根节点抽象
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    static class PositionTree {
        //持仓树唯一命名
        private String uuid;
        //本次持仓树根节点对象
        private TreeItem<PositionProperty> root;
        //是否需要绑定属性
        private boolean isBind;
        //构建树形层
        private boolean moreLevel;
        // 仅显示的标的
        private String underlying;
        // 仅显示的期权/期货品种
        private String underlying2;
        // 不显示的期权到期
        private Set<String> excludeExpiration;
        // 不显示的期货代码
        private Set<String> excludeFuture;
        //用户ID
        private int userId;
        //组合ID
        private int portfolioId;
        //构建持仓树的层次
        private List<TreeTitleType> levels;
        // 不显示净持仓为0的对象, 分为两层，外层控制层排除不显示，内层控制层只监听净持仓以便在净持仓变0或变非0时做增删操作
        private boolean excludeZeroPosition;
        //是否合并显示组合
        private boolean hidePortfolio;
        //最内层对象向上级对象注册的显示监听
        private Map<String, TreeItem<PositionProperty>> listenNetPositions = new HashMap<>();
        // 单个组合持仓树数据更新
        private Lock lock = new ReentrantLock();

        /**
         * Stores the settings and derives the level list. listenNetPositions and lock start fresh
         * for every tree. userId and portfolioId are stored before defineLevels, which reads them
         * and may change portfolioId.
         */
        PositionTree(String uuid,
                     TreeItem<PositionProperty> root,
                     boolean isBind,
                     boolean moreLevel,
                     int userId,
                     int portfolioId,
                     String underlying, String underlying2,
                     boolean excludeZeroPosition, boolean hidePortfolio,
                     Set<String> excludeExpiration, Set<String> excludeFuture
        ) {
            this.uuid = uuid;
            this.root = root;
            this.isBind = isBind;
            this.moreLevel = moreLevel;
            this.userId = userId;
            this.portfolioId = portfolioId;
            this.underlying = underlying;
            this.underlying2 = underlying2;
            this.excludeZeroPosition = excludeZeroPosition;
            this.hidePortfolio = hidePortfolio;
            this.excludeExpiration = excludeExpiration;
            this.excludeFuture = excludeFuture;

            // Must run last, because it reads moreLevel, userId, portfolioId and hidePortfolio.
            defineLevels();
        }

        /**
         * Leaves levels null when moreLevel is false, since buildLevelAndGetParent never reads it
         * then. All users gives USER, PORTFOLIO, EXCHANGE_UNDERLYING, UNDERLYING_2, MATURITY_DATE;
         * one user gives the same without USER; a fixed portfolio gives DEFAULT_LEVELS.
         * hidePortfolio drops USER and PORTFOLIO and appends PRODUCT_ID, and since
         * getPositionsByPortfolio zeroes portfolioId for it, merged trees always end in product
         * nodes.
         */
        private void defineLevels() {
            // 如果不展开多层，则不需要定义层次。
            if (moreLevel) {
                if (userId == 0) {
                    // An all-users tree cannot fix a portfolio, so its portfolioId becomes 0 and
                    // onNewPositionUpdate lets every portfolio through.
                    this.portfolioId = 0;

                    levels = new ArrayList<>();
                    if (!hidePortfolio) {
                        levels.add(TreeTitleType.USER);
                        levels.add(TreeTitleType.PORTFOLIO);
                    }
                    levels.add(TreeTitleType.EXCHANGE_UNDERLYING);
                    levels.add(TreeTitleType.UNDERLYING_2);
                    levels.add(TreeTitleType.MATURITY_DATE);
                    if (hidePortfolio) {
                        levels.add(TreeTitleType.PRODUCT_ID);
                    }
                } else {
                    if (portfolioId == 0) {
                        levels = new ArrayList<>();
                        if (!hidePortfolio)
                            levels.add(TreeTitleType.PORTFOLIO);
                        levels.add(TreeTitleType.EXCHANGE_UNDERLYING);
                        levels.add(TreeTitleType.UNDERLYING_2);
                        levels.add(TreeTitleType.MATURITY_DATE);
                        if (hidePortfolio) {
                            levels.add(TreeTitleType.PRODUCT_ID);
                        }
                    } else {
                        // Shares the static list rather than copying it.
                        levels = DEFAULT_LEVELS;
                    }
                }
            }
        }
    }

    //持仓树构建的层次类型对象定义
    public enum TreeTitleType {
        /**
         * Matched by user id and titled with the trade user name.
         */
        USER,
        /**
         * Matched by portfolio id and titled with the portfolio name; a portfolio that no longer
         * resolves cuts the path off.
         */
        PORTFOLIO,
        /**
         * Titled exchange.underlying, matched by symbol, and filtered by the tree's underlying.
         */
        EXCHANGE_UNDERLYING,
        /**
         * The option's underlying2, or the product id for other instruments, filtered by the
         * tree's underlying2.
         */
        UNDERLYING_2,
        /**
         * Maturity date as text; this is the level where excluded expirations and futures are
         * dropped.
         */
        MATURITY_DATE,
        /**
         * Sits directly above the position leaves. In bindProperty only these nodes sum quantities
         * and copy per-instrument values, and only these are watched for zero net position.
         */
        PRODUCT_ID
    }
}
