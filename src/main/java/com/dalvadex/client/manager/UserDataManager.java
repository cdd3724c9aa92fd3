/*
 * Holds the logged-in user's client-side session data: identity and role from the login response,
 * the trade users this user may see, portfolios kept in several observable lists and maps,
 * per-portfolio risk settings and the margin ratio adjustment. start runs once and calls initUser
 * before loadPortfolio, because in risk mode loadPortfolio attaches each portfolio to an owner
 * looked up in tradeUserMap. Methods that change data call the REST client first and touch local
 * state only when the server reports success. A listener on portfolioPropertyList copies adds and
 * removes into the list with the "ALL" entry and notifies controllerDispatcher, so views follow
 * the base list. stopStrategy instead sends an SBE-encoded message through clientTransportManager.
 */
package com.dalvadex.client.manager;

import com.dalvadex.client.engine.ProcessEngine;
import com.dalvadex.client.engine.view.ControllerDispatcher;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.common.constants.Role;
import com.dalvadex.common.messages.MessageHeaderEncoder;
import com.dalvadex.common.messages.PortfolioType;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.StopStrategyEncoder;
import com.dalvadex.common.model.constant.TradeConfigType;
import com.dalvadex.common.model.dto.ChangePasswordDto;
import com.dalvadex.common.model.dto.PortfolioDto;
import com.dalvadex.common.model.dto.PortfolioRiskDto;
import com.dalvadex.common.model.dto.TransactionDetailDto;
import com.dalvadex.common.model.dto.UserDto;
import com.dalvadex.common.model.dto.UserTradeConfigDto;
import com.dalvadex.common.model.dto.UserTradeProdDto;
import com.dalvadex.common.model.rest.RestResponse;
import com.dalvadex.common.pool.BufferPoolManager;
import com.dalvadex.common.pool.WrappedByteBuffer;
import com.dalvadex.common.service.manager.UserManager;

import it.unimi.dsi.fastutil.ints.Int2ObjectArrayMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.annotation.Resource;

import org.agrona.concurrent.UnsafeBuffer;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class UserDataManager {

  private static final Logger logger = LoggerFactory.getLogger(UserDataManager.class);
  @Resource private RestManagement restManagement;
  @Resource private ProcessEngine processEngine;
  @Resource private ControllerDispatcher controllerDispatcher;
  @Resource private PositionManager positionManager;
  @Resource private UserManager userManager;
  @Resource private BufferPoolManager bufferPoolManager;
  @Resource private ClientTransportManager clientTransportManager;

  /**
   * Role value received at login; isRisk tests it, and most methods branch on that result.
   */
  private int root;

  // ====== portfolio ======
  private final AtomicBoolean isStart = new AtomicBoolean(false);

  /**
   * BASE-type portfolios, sorted by name after each load; its listener mirrors changes into
   * portfolioPropertyWithAllList.
   */
  private ObservableList<PortfolioProperty> portfolioPropertyList =
      FXCollections.observableArrayList();
  /**
   * Per-user portfolio lists, created lazily by computeIfAbsent; the getters below also create and
   * store an empty list for an unknown user id.
   */
  private Map<Integer, ObservableList<PortfolioProperty>> user2PortfolioPropertyList =
      new ConcurrentHashMap<>();
  /**
   * Same entries as portfolioPropertyList plus a synthetic "ALL" entry with id 0 at index 0, added
   * once during the initial load.
   */
  private ObservableList<PortfolioProperty> portfolioPropertyWithAllList =
      FXCollections.observableArrayList();
  /**
   * Id lookup for every loaded portfolio of any type, not only BASE ones; array-backed, so lookups
   * scan linearly.
   */
  private Int2ObjectMap<PortfolioProperty> portfolioIdMap = new Int2ObjectArrayMap<>();
  /**
   * Default BASE portfolios keyed by their default contract; getDefaultPortfolioProperty reads it
   * by underlying.
   */
  private Map<String, PortfolioProperty> defaultPortfolioProperty = new HashMap<>();
  // portfolio name change manager
  private ObservableList<PortfolioProperty> portfolioPropertyManagerList =
      FXCollections.observableArrayList();

  /**
   * userId, username and tradeProduct are set only by a successful login response.
   */
  private int userId;
  private String username;
  private String tradeProduct;
  /**
   * Kept as a property so the listener added in loadPortfolio(true) forwards every change to
   * controllerDispatcher.
   */
  private DoubleProperty marginRatioAdjustment = new SimpleDoubleProperty();

  /**
   * Visible trade users by id; the two lists below hold the same objects, and only the risk-mode
   * list with "ALL" gets an id 0 entry.
   */
  private Map<Integer, UserDto> tradeUserMap = new HashMap<>();
  private ObservableList<UserDto> tradeUsers = FXCollections.observableArrayList();
  private ObservableList<UserDto> tradeUsersWithAll = FXCollections.observableArrayList();

  /**
   * Risk settings by portfolio id, filled on each loadPortfolio call and updated after successful
   * saves; entries are overwritten, never removed.
   */
  private Map<Integer, PortfolioRiskDto> portfolioRiskMap = new HashMap<>();

  /** login */
  public void onLoginResponse(
      String username,
      int userId,
      boolean success,
      String result,
      int root,
      String token,
      String tradeProduct,
      double marginRatioAdjustment) {
    // On failure the stored identity keeps its previous values, but processEngine is still told of
    // the attempt with the arguments as given.
    if (success) {
      this.userId = userId;
      this.username = username;
      this.root = root;
      this.marginRatioAdjustment.set(marginRatioAdjustment);
      this.tradeProduct = tradeProduct;
    }
    RestResponse loginResult = new RestResponse(success, result);
    processEngine.onLoginResponse(loginResult, username, userId, token);
  }

  public void start() {
    // compareAndSet lets start run its body at most once; initUser must come first, or risk-mode
    // loading would find no owners and drop every portfolio.
    if (isStart.compareAndSet(false, true)) {
      initUser();
      loadPortfolio(true);
    }
  }

  /**
   * Clears all three collections first, so a repeat call rebuilds them instead of appending
   * duplicates.
   */
  public void initUser() {
    tradeUserMap.clear();
    tradeUsers.clear();
    tradeUsersWithAll.clear();
    if (isRisk()) {
      // One call for the user list plus one queryTradeProduct call per user, so N trade users cost
      // N+1 REST calls.
      List<UserDto> allTradeUserList = restManagement.getUserGroupRestClient().getAllTradeUsers();
      for (UserDto userDto : allTradeUserList) {
        userDto.setUserTradeConfigList(
            restManagement.getUserGroupRestClient().queryTradeProduct(userDto.getUserId()));
        tradeUserMap.put(userDto.getUserId(), userDto);
        tradeUsers.add(userDto);
        tradeUsersWithAll.add(userDto);
      }
      // The "ALL" placeholder, user id 0, is inserted at index 0 after the loop so it stays first;
      // it is not put into tradeUserMap or passed to userManager.
      tradeUsersWithAll.add(
          0,
          new UserDto() {
            {
              setUserId(0);
              setUserName(FxmlBeanConfiguration.resourceBundle.getString("ALL"));
            }
          });
      userManager.initUser(allTradeUserList);
    } else {
      // A non-risk user sees only itself, built from the login fields; the same object goes into
      // the map and both lists, and no "ALL" entry is added.
      tradeUserMap.put(
          this.userId,
          new UserDto() {
            {
              setUserId(UserDataManager.this.userId);
              setUserName(UserDataManager.this.username);
            }
          });
      tradeUsers.add(tradeUserMap.get(userId));
      tradeUsersWithAll.add(tradeUserMap.get(userId));
      userManager.updateUserTrade(
          userId, tradeProduct, restManagement.getUserGroupRestClient().queryTradeProduct(userId));
    }
  }

  public void loadPortfolio(boolean isInit) {
    // A null or empty result skips building, but the listeners on an initial call and the risk map
    // below are still set up.
    List<PortfolioDto> portfolioDtos = restManagement.getUserGroupRestClient().getPortfolio(userId);
    if (!CollectionUtils.isEmpty(portfolioDtos)) {
      if (isRisk()) {
        userManager.initPortfolio(portfolioDtos);
      }
      for (PortfolioDto portfolioDto : portfolioDtos) {
        // On a reload (isInit false) ids already in portfolioIdMap are skipped, so only new
        // portfolios are added; on the initial load every returned one is added.
        if (!isInit && portfolioIdMap.containsKey(portfolioDto.getId())) {
          continue;
        }
        // The action flag is the negation of defaultly, so a default portfolio starts with {false}
        // and the others with {true}.
        PortfolioProperty portfolioProperty =
            new PortfolioProperty(
                portfolioDto.getId(),
                portfolioDto.getName(),
                portfolioDto.isDefaultly(),
                new boolean[] {!portfolioDto.isDefaultly()});
        // In risk mode a portfolio whose owner is missing from tradeUserMap is dropped entirely,
        // not even entering portfolioIdMap.
        if (isRisk()) {
          UserDto userDto = tradeUserMap.get(portfolioDto.getUserId());
          if (userDto == null) {
            continue;
          }
          portfolioProperty.setUserId(userDto.getUserId());
          portfolioProperty.setUserName(userDto.getUserName());
        } else {
          portfolioProperty.setUserId(this.userId);
          portfolioProperty.setUserName(this.username);
        }
        portfolioProperty.setDefaultContract(portfolioDto.getDefaultContract());
        // Every portfolio type reaches portfolioIdMap; only BASE ones enter the lists and the
        // default map below.
        portfolioIdMap.put(portfolioProperty.getId(), portfolioProperty);
        if (portfolioDto.getPortfolioType() == PortfolioType.BASE) {
          portfolioPropertyList.add(portfolioProperty);
          user2PortfolioPropertyList
              .computeIfAbsent(
                  portfolioProperty.getUserId(), k -> FXCollections.observableArrayList())
              .add(portfolioProperty);
          if (portfolioDto.isDefaultly()) {
            defaultPortfolioProperty.put(portfolioDto.getDefaultContract(), portfolioProperty);
          }
          portfolioPropertyManagerList.add(portfolioProperty);
        }
      }
      // Sorting fires a permutation change; the listener looks only at added and removed sublists,
      // so sorting neither duplicates nor dispatches entries.
      portfolioPropertyList.sort(Comparator.comparing(PortfolioProperty::getName));
      for (ObservableList<PortfolioProperty> value : user2PortfolioPropertyList.values()) {
        value.sort(Comparator.comparing(PortfolioProperty::getName));
      }
      // Only the last entry's action is recalculated: with one portfolio it gets {false}, with two
      // or more, say A and B, B gets {true}.
      if (!portfolioPropertyManagerList.isEmpty()) {
        portfolioPropertyManagerList.sort(Comparator.comparing(PortfolioProperty::getName));
        if (portfolioPropertyManagerList.size() == 1) {
          portfolioPropertyManagerList
              .get(portfolioPropertyManagerList.size() - 1)
              .setAction(new boolean[] {false});
        } else {
          portfolioPropertyManagerList
              .get(portfolioPropertyManagerList.size() - 1)
              .setAction(new boolean[] {true});
        }
      }
    }

    // Registered only on the initial call and after the first fill, so the initial items reach the
    // "ALL" list through addAll below, while later adds and removes reach it and
    // controllerDispatcher through this listener.
    if (isInit) {
      portfolioPropertyList.addListener(
          (ListChangeListener<PortfolioProperty>)
              change -> {
                while (change.next()) {
                  change
                      .getAddedSubList()
                      .forEach(
                          a -> {
                            portfolioPropertyWithAllList.add(a);
                            controllerDispatcher.onPortfolioAdded(a);
                          });
                  change
                      .getRemoved()
                      .forEach(
                          a -> {
                            portfolioPropertyWithAllList.remove(a);
                            controllerDispatcher.onPortfolioRemoved(a);
                          });
                }
              });
      portfolioPropertyWithAllList.addAll(portfolioPropertyList);
      // The "ALL" entry is not in portfolioPropertyList, so it is never dispatched as an added or
      // removed portfolio.
      portfolioPropertyWithAllList.add(
          0,
          new PortfolioProperty() {
            {
              setId(0);
              setName(FxmlBeanConfiguration.resourceBundle.getString("ALL"));
            }
          });

      // A change listener fires only when the value actually changes, and it forwards the current
      // value read from the property.
      this.marginRatioAdjustment.addListener(
          (observable, oldValue, newValue) -> {
            if (newValue != null) {
              controllerDispatcher.onMarginRatioAdjustment(this.marginRatioAdjustment.get());
            }
          });
    }
    // Runs on every call, initial or reload, overwriting entries by portfolio id.
    List<PortfolioRiskDto> portfolioRiskDtoList = restManagement.getUserGroupRestClient().getPortfolioRisk(userId);
    for (PortfolioRiskDto portfolioRiskDto : portfolioRiskDtoList) {
      portfolioRiskMap.put(portfolioRiskDto.getPortfolioId(), portfolioRiskDto);
    }
  }

  public void updateUserTradeProduct(int userId, String tradeProduct) {
    // A non-risk user may only change its own product; other ids are ignored.
    if (!isRisk() && userId != this.userId) {
      return;
    }
    // The assignment inside the argument stores the product in this.tradeProduct for any accepted
    // userId, including another user's in risk mode.
    this.userManager.updateUserTrade(
        userId,
        this.tradeProduct = tradeProduct,
        restManagement.getUserGroupRestClient().queryTradeProduct(userId));
    UserDto user = tradeUserMap.get(userId);
    // The local UserDto is updated only when the user is already known.
    if (user != null) {
      user.setTradeProduct(tradeProduct);
    }
  }

  public String getTradeUserName(int userId) {
    UserDto userDto = tradeUserMap.get(userId);
    // Returns null for an id not in tradeUserMap.
    if (userDto != null) return userDto.getUserName();
    return null;
  }

  public UserDto getTradeUser(int userId) {
    return tradeUserMap.get(userId);
  }

  public ObservableList<PortfolioProperty> getPortfolioPropertyList() {
    return portfolioPropertyList;
  }

  /**
   * Storing an empty list for an unknown user lets the caller keep the list and later see
   * portfolios added for that user.
   */
  public ObservableList<PortfolioProperty> getPortfolioPropertyListByUserId(int userId) {
    return user2PortfolioPropertyList.computeIfAbsent(
        userId, k -> FXCollections.observableArrayList());
  }

  public PortfolioProperty getPortfolioProperty(int userId, int portfolioId) {
    // Linear scan of that user's BASE portfolios; returns null when none has the id, after storing
    // an empty list for an unknown user.
    ObservableList<PortfolioProperty> list =
        user2PortfolioPropertyList.computeIfAbsent(userId, k -> FXCollections.observableArrayList());
    for (PortfolioProperty portfolioProperty : list) {
      if (portfolioProperty.getId() == portfolioId) {
        return portfolioProperty;
      }
    }
    return null;
  }

  public ObservableList<PortfolioProperty> getPortfolioPropertyWithAllList() {
    return portfolioPropertyWithAllList;
  }

  public ObservableList<PortfolioProperty> portfolioPropertyManagerList() {
    return portfolioPropertyManagerList;
  }

  public PortfolioProperty getDefaultPortfolioProperty(String underlying) {
    return defaultPortfolioProperty.get(underlying);
  }

  public int getUserId() {
    return userId;
  }

  /**
   * Renames or creates the row at index in the manager list; the name must be non-empty and
   * differ, by exact equals, from every other row's name.
   */
  public boolean savePortfolio(int index, String name) {
    PortfolioProperty portfolioProperty = portfolioPropertyManagerList.get(index);
    if (StringUtils.isEmpty(name)) {
      return false;
    }
    for (int i = 0; i < portfolioPropertyManagerList.size(); i++) {
      if (i != index && portfolioPropertyManagerList.get(i).getName().equals(name)) {
        return false;
      }
    }

    // Id 0 marks a row not yet created on the server, so it is created; otherwise the existing
    // portfolio is renamed.
    if (portfolioProperty.getId() == 0) {
      PortfolioDto portfolioDto = restManagement.getUserGroupRestClient().newPortfolio(userId, name);
      if (portfolioDto != null && portfolioDto.getId() != 0) {
        portfolioProperty.setId(portfolioDto.getId());
        portfolioProperty.setName(name);
        portfolioProperty.setDefaultly(portfolioDto.isDefaultly());
        portfolioProperty.setUserId(this.userId);
        portfolioProperty.setUserName(this.username);
        // Adding to portfolioPropertyList triggers its listener, which adds the row to the "ALL"
        // list and notifies controllerDispatcher; the row is already in the manager list.
        portfolioPropertyList.add(portfolioProperty);
        user2PortfolioPropertyList
            .computeIfAbsent(portfolioProperty.getUserId(), k -> FXCollections.observableArrayList())
            .add(portfolioProperty);
        portfolioIdMap.put(portfolioProperty.getId(), portfolioProperty);
      } else {
        return false;
      }
    } else {
      RestResponse response =
          restManagement.getUserGroupRestClient().updatePortfolio(userId, portfolioProperty.getId(), name);
      if (response.isSuccess()) {
        portfolioProperty.setName(name);
        // Setting the same object back at its own index makes each observable list fire a replace
        // change, so bound views refresh the new name.
        portfolioPropertyManagerList.set(
            portfolioPropertyManagerList.indexOf(portfolioProperty), portfolioProperty);
        portfolioPropertyWithAllList.set(
            portfolioPropertyWithAllList.indexOf(portfolioProperty), portfolioProperty);
        onPortfolioNameChange(portfolioProperty);
      } else {
        return false;
      }
    }
    return true;
  }

  private void onPortfolioNameChange(PortfolioProperty portfolioProperty) {
    controllerDispatcher.onPortfolioNameChange(portfolioProperty);
  }

  /**
   * Uniqueness is checked against the BASE portfolio list; a new row starts with id 0 and action
   * {true}, and takes the server id only if creation returns a non-zero id.
   */
  public boolean savePortfolio(String name) {
    for (PortfolioProperty portfolioProperty : portfolioPropertyList) {
      if (portfolioProperty.getName().equals(name)) {
        return false;
      }
    }

    PortfolioProperty portfolioProperty = new PortfolioProperty(0, name, false, new boolean[] {true});
    PortfolioDto portfolioDto = restManagement.getUserGroupRestClient().newPortfolio(userId, name);
    if (portfolioDto != null && portfolioDto.getId() != 0) {
      portfolioProperty.setId(portfolioDto.getId());
      portfolioProperty.setName(name);
      portfolioProperty.setDefaultly(portfolioDto.isDefaultly());
      portfolioProperty.setUserId(this.userId);
      portfolioProperty.setUserName(this.username);
      portfolioPropertyList.add(portfolioProperty);
      user2PortfolioPropertyList
          .computeIfAbsent(portfolioProperty.getUserId(), k -> FXCollections.observableArrayList())
          .add(portfolioProperty);
      portfolioIdMap.put(portfolioProperty.getId(), portfolioProperty);
      // Appended at the end without sorting or recalculating the last row's action.
      portfolioPropertyManagerList.add(portfolioProperty);
      return true;
    } else {
      return false;
    }
  }

  public boolean savePortfolioRisk(PortfolioRiskDto portfolioRiskDto) {
    RestResponse restResponse = restManagement.getUserGroupRestClient().savePortfolioRisk(userId, portfolioRiskDto);
    boolean ret = restResponse.isSuccess();
    // Only after success does the local map hold the passed object itself.
    if (ret) {
      portfolioRiskMap.put(portfolioRiskDto.getPortfolioId(), portfolioRiskDto);
    }
    return restResponse.isSuccess();
  }

  /**
   * The whole batch is stored locally or not at all, based on the single response.
   */
  public boolean saveBatchPortfolioRisk(List<PortfolioRiskDto> portfolioRiskDtoList) {
    RestResponse restResponse = restManagement.getUserGroupRestClient().saveBatchPortfolioRisk(userId, portfolioRiskDtoList);
    boolean ret = restResponse.isSuccess();
    if (ret) {
      for (PortfolioRiskDto portfolioRiskDto : portfolioRiskDtoList) {
        portfolioRiskMap.put(portfolioRiskDto.getPortfolioId(), portfolioRiskDto);
      }
    }
    return ret;
  }

  public Map<Integer, PortfolioRiskDto> getPortfolioRiskMap() {
    return portfolioRiskMap;
  }

  public void removePortfolio(int index) {
    PortfolioProperty portfolioProperty = portfolioPropertyManagerList.get(index);
    if (portfolioProperty == null) {
      return;
    }
    // A row with id 0 exists only locally, so it is removed without a server call and the last
    // row's action is recalculated as in loadPortfolio.
    if (portfolioProperty.getId() == 0) {
      portfolioPropertyManagerList.remove(index);
      if (portfolioPropertyManagerList.size() == 1) {
        portfolioPropertyManagerList
            .get(portfolioPropertyManagerList.size() - 1)
            .setAction(new boolean[] {false});
      } else {
        portfolioPropertyManagerList
            .get(portfolioPropertyManagerList.size() - 1)
            .setAction(new boolean[] {true});
      }
    } else {
      // On success the portfolio leaves all lists and the id map, and its positions are cleared;
      // removal from portfolioPropertyList reaches the "ALL" list and controllerDispatcher through
      // the listener. On failure nothing changes.
      RestResponse restResponse = restManagement.getUserGroupRestClient().deletePortfolio(userId, portfolioProperty.getId());
      if (restResponse.isSuccess()) {
        portfolioPropertyManagerList.remove(index);
        portfolioPropertyManagerList.remove(portfolioProperty);
        portfolioPropertyList.remove(portfolioProperty);
        user2PortfolioPropertyList
            .computeIfAbsent(portfolioProperty.getUserId(), k -> FXCollections.observableArrayList())
            .remove(portfolioProperty);
        if (portfolioPropertyManagerList.size() == 1) {
          portfolioPropertyManagerList
              .get(portfolioPropertyManagerList.size() - 1)
              .setAction(new boolean[] {false});
        } else {
          portfolioPropertyManagerList
              .get(portfolioPropertyManagerList.size() - 1)
              .setAction(new boolean[] {true});
        }
        portfolioIdMap.remove(portfolioProperty.getId());
        positionManager.removePosition(portfolioProperty.getUserId(), portfolioProperty.getId());
      }
    }
  }

  public PortfolioProperty getPortfolioProperty(int id) {
    return portfolioIdMap.get(id);
  }

  public ObservableList<UserDto> getTradeUsers() {
    return tradeUsers;
  }

  public ObservableList<UserDto> getTradeUsersWithAll() {
    return tradeUsersWithAll;
  }

  public List<UserTradeConfigDto> queryTradeProduct(int userId) {
    return restManagement.getUserGroupRestClient().queryTradeProduct(userId);
  }

  public boolean saveTradeProduct(int userId, List<UserTradeConfigDto> userTradeConfigDtos) {
    RestResponse restResponse = restManagement.getUserGroupRestClient().saveTradeProduct(userId, userTradeConfigDtos);
    return restResponse.isSuccess();
  }

  public String getUsername() {
    return username;
  }

  public boolean isRisk() {
    // True when root is an exact multiple of Role.RISK.value(); a root of 0 also counts as a
    // multiple.
    return root % Role.RISK.value() == 0;
  }

  public boolean isTradeUnderlying(String underlying) {
    // Checks the logged-in user only, by negating userManager's notTradeAuth.
    return !userManager.notTradeAuth(this.userId, underlying);
  }

  public boolean isTradeAuth(String underlying, TradeConfigType tradeConfigType) {
    return !userManager.notTradeAuth(this.userId, underlying, tradeConfigType);
  }

  public Set<String> getTradeUnderlying(int userId) {
    return userManager.getTradeUnderlying(userId);
  }

  public PortfolioProperty getDefaultPortfolio(
      int userId, String underlying) {
    // A non-positive id means no mapping and gives null; otherwise the result comes from
    // portfolioIdMap, which may also be null if that portfolio was not loaded.
    int portfolioId = userManager.getPortfolioByUserAndUnderlying(userId, underlying);
    if (portfolioId <= 0) return null;
    return getPortfolioProperty(portfolioId);
  }

  public boolean booking(TransactionDetailDto booking) {
    RestResponse restResponse = restManagement.getUserGroupRestClient().saveBooking(userId, booking);
    return restResponse.isSuccess();
  }

  public RestResponse changeTradePortfolio(String execId, Side side, int portfolioId) {
    return restManagement.getTransactionRestClient().changeTradePortfolio(execId, portfolioId, side, userId);
  }

  public void stopAllStrategy() {
    // Exceptions are logged and swallowed so the caller carries on even when the call fails.
    try {
      restManagement.getUserGroupRestClient().stopAllStrategy(userId);
    } catch (Exception e) {
      logger.error("client exit failed", e);
    }
  }

  public RestResponse createTradeUser(String userName) {
    return restManagement.getUserGroupRestClient().createTradeUser(userId, userName);
  }

  public RestResponse deleteTradeUser(int deleteUserId) {
    return restManagement.getUserGroupRestClient().deleteTradeUser(userId, deleteUserId);
  }

  public RestResponse updateMarginRatioAdjustment(double marginRatioAdjustment) {
    RestResponse ret = restManagement.getUserGroupRestClient().updateMarginRatioAdjustment(userId, marginRatioAdjustment);
    // The local property changes only on success, which in turn fires the listener that notifies
    // controllerDispatcher; a null response is returned as is.
    if (ret != null && ret.isSuccess()) {
      this.marginRatioAdjustment.set(marginRatioAdjustment);
    }
    return ret;
  }

  public double getMarginRatioAdjustment() {
    return this.marginRatioAdjustment.get();
  }

  public void updateUser(UserTradeProdDto user) {
    // Only id and name are copied; the new user is appended to both lists after the existing
    // entries and registered with userManager as a one-element list.
    UserDto userDto = new UserDto();
    userDto.setUserId(user.getUserId());
    userDto.setUserName(user.getUserName());
    tradeUserMap.put(userDto.getUserId(), userDto);
    tradeUsers.add(userDto);
    tradeUsersWithAll.add(userDto);
    userManager.initUser(
        new ArrayList<UserDto>() {
          {
            add(userDto);
          }
        });
  }

  public void stopStrategy() {
    MessageHeaderEncoder messageHeaderEncoder = new MessageHeaderEncoder();
    WrappedByteBuffer wrappedBuffer = bufferPoolManager.allocate(3465);
    UnsafeBuffer encodeBuffer = new UnsafeBuffer(wrappedBuffer.getByteBuffer());
    StopStrategyEncoder endoder = new StopStrategyEncoder();
    // The header is written at offset 0 and the body right after the header's encoded length.
    messageHeaderEncoder.wrap(encodeBuffer, 0)
        .blockLength(endoder.sbeBlockLength())
        .templateId(endoder.sbeTemplateId())
        .schemaId(endoder.sbeSchemaId())
        .version(endoder.sbeSchemaId())
        .userId(userId);
    endoder.wrap(encodeBuffer, messageHeaderEncoder.encodedLength());
    endoder.userID(userId);
    // The limit is set to header plus body length so the transport sends only the encoded bytes of
    // the pooled buffer.
    encodeBuffer.byteBuffer()
        .limit(messageHeaderEncoder.encodedLength() + endoder.encodedLength());
    clientTransportManager.send(wrappedBuffer);
  }

  public Set<String> queryUnderlying(int portfolioId) {
    // Copied into a HashSet, so duplicate underlyings from the server collapse into one.
    return new HashSet<>(restManagement.getStrategyRestClient().queryUnderlying(portfolioId, userId));
  }

  public RestResponse changePassword(ChangePasswordDto changePasswordDto) {
    return restManagement.getUserGroupRestClient().updateUserPwd(changePasswordDto);
  }
}
