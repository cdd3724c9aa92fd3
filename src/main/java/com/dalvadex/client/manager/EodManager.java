/*
 * Stateless delegate to the end-of-day REST client. Each method forwards its arguments and returns
 * the client's result unchanged, so timing, settlement and import rules live on the server side.
 */
package com.dalvadex.client.manager;

import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.model.dto.SettlementDataDto;
import com.dalvadex.common.model.rest.RestResponse;

import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EodManager {
    private static final Logger logger = LoggerFactory.getLogger(EodManager.class);
    @Resource
    private RestManagement restManagement;

    public Set<MicCode> getAndSaveProductSettlePrice(int recordDate) {
      return   restManagement.getEodRestClient().getAndSaveProductSettlePrice(recordDate);
    }


    /**
     * Answers through the client's isEodTime call.
     */
    public Boolean isSettleTime() {
       return  restManagement.getEodRestClient().isEodTime();
    }

    public Boolean isTradeTime() {
        return  restManagement.getEodRestClient().isTradeTime();
    }


    public String getEodTimeStr() {
        return restManagement.getEodRestClient().getEodTimeStr();
    }

    public Boolean settle() {
        return  restManagement.getEodRestClient().settle();
    }

    public Boolean settleByPrevRecordDate() {
        return  restManagement.getEodRestClient().settleByPrevRecordDate();
    }

    public Integer getPrevTradingDay() {
        return restManagement.getEodRestClient().getPrevTradingDay();
    }

    /**
     * Imports the given settlement rows for one record date and returns the server's response as
     * is.
     */
    public RestResponse importSettleData(int recordDate, List<SettlementDataDto> settlementDataDtoList) {
        return  restManagement.getEodRestClient().importSettleData(recordDate, settlementDataDtoList);
    }



}
