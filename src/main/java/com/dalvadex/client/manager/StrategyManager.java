/*
 * Wraps the trading-engine REST client for strategy queries, parameter and option saves, and
 * start, stop and traded-count refresh calls. Each call adds the current user id from
 * `UserDataManager` where the backend needs it. When `RestManagement` has no strategy client yet,
 * each call returns a neutral value (null, 0 or false) instead of calling out. Pushed strategy and
 * option updates are forwarded to `StrategyHelper` and `ControllerDispatcher` on the JavaFX
 * application thread.
 */
package com.dalvadex.client.manager;

import com.dalvadex.client.engine.view.ControllerDispatcher;
import com.dalvadex.client.engine.view.StrategyHelper;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.model.dto.StrategyDto;
import com.dalvadex.common.model.dto.StrategyInfoDto;
import com.dalvadex.common.model.dto.StrategyOptionDto;
import com.dalvadex.common.model.rest.RestResponse;
import com.dalvadex.common.model.rest.RestResponseObject;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StrategyManager {

    private static final Logger logger = LoggerFactory.getLogger(StrategyManager.class);

    @Resource
    private RestManagement restManagement;
    @Resource
    private UserDataManager userDataManager;
    @Resource
    private StrategyHelper strategyHelper;
    @Resource
    private ExecutorService executorService;
    @Resource
    private ControllerDispatcher controllerDispatcher;

    public StrategyDto queryStrategy(StrategyType strategyType, String exchange, String underlying, String contract, int expiration) {
        // The strategy client exists only after `RestManagement.setStrategyRestClient` has run, so
        // every method here checks for null first.
        if(restManagement.getStrategyRestClient() == null){
            return null;
        }
        return restManagement.getStrategyRestClient().queryStrategy(userDataManager.getUserId(), strategyType, exchange, underlying, contract, expiration);
    }

    public StrategyDto queryStrategy(StrategyType strategyType, int portfolioId) {
        if(restManagement.getStrategyRestClient() == null){
            return null;
        }
        return restManagement.getStrategyRestClient().queryStrategy(userDataManager.getUserId(), strategyType, portfolioId);
    }

    public int saveParam(StrategyDto strategyDto) {
        if(restManagement.getStrategyRestClient() == null){
            return 0;
        }
        // Stamps the caller's own user id onto the passed DTO before saving, which also changes
        // the caller's object.
        strategyDto.setUserId(userDataManager.getUserId());
        RestResponseObject<Integer> restResponse = restManagement.getStrategyRestClient().saveStrategy(strategyDto);
        // On success the backend returns an integer in the response data, which is passed back as
        // the result. A failed save yields 0, the same value as having no client.
        if(restResponse.isSuccess()) {
            return restResponse.getData();
        }
        return 0;
    }

    public boolean saveOption(StrategyOptionDto strategyOptionDto) {
        if(restManagement.getStrategyRestClient() == null){
            return false;
        }
        RestResponse restResponse = restManagement.getStrategyRestClient().saveStrategyOption(strategyOptionDto);
        return restResponse.isSuccess();
    }

    public boolean saveBatchOption(List<StrategyOptionDto> strategyOptionDtos) {
        if(restManagement.getStrategyRestClient() == null){
            return false;
        }
        RestResponse restResponse = restManagement.getStrategyRestClient().saveBatchStrategyOption(strategyOptionDtos);
        return restResponse.isSuccess();
    }

    public boolean portfolioCanDelete(int portfolioId) {
        // A portfolio id of 0 is answered with false without a REST call.
        if(portfolioId == 0 || restManagement.getStrategyRestClient() == null){
            return false;
        }
        RestResponseObject<Boolean> restResponse = restManagement.getStrategyRestClient().portfolioCanDelete(portfolioId);
        if(restResponse.isSuccess()){
            return restResponse.getData();
        }
        return false;
    }

    public boolean start(int strategyId) {
        // A strategy id of 0 is rejected locally. Only the success flag is returned; the integer
        // data in the response is ignored.
        if(strategyId == 0 || restManagement.getStrategyRestClient() == null){
            return false;
        }
        RestResponseObject<Integer> restResponse = restManagement.getStrategyRestClient().start(strategyId, userDataManager.getUserId());
        return restResponse.isSuccess();
    }

    public boolean stop(int strategyId) {
        if(strategyId == 0 || restManagement.getStrategyRestClient() == null){
            return false;
        }
        RestResponseObject<Integer> restResponse = restManagement.getStrategyRestClient().stop(strategyId, userDataManager.getUserId());
        return restResponse.isSuccess();
    }

    public boolean refreshTradedCount(int strategyId) {
        if(strategyId == 0 || restManagement.getStrategyRestClient() == null){
            return false;
        }
        RestResponseObject<Integer> restResponse = restManagement.getStrategyRestClient().refreshTradedCount(strategyId, userDataManager.getUserId());
        return restResponse.isSuccess();
    }

    public void onStrategyOptionInfo(StrategyOptionDto strategyOptionDto) {
        // Callbacks may arrive off the UI thread, so the view update is posted to the JavaFX
        // thread.
        Platform.runLater(() -> strategyHelper.updateTradedRelation(strategyOptionDto));
    }

    public void onStrategyInfo(StrategyInfoDto strategyInfoDto) {
        // Updating the strategy info and notifying the dispatcher of the running state happen in
        // one UI task, so they run together and in this order.
        Platform.runLater(() -> {
            strategyHelper.updateStrategyInfo(strategyInfoDto);
            controllerDispatcher.onStrategyStatusChange(strategyInfoDto.getStrategyId(), strategyInfoDto.isRunning());
        });
    }
}
