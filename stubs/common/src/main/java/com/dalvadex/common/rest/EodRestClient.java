// Stand-in for the maker's library com.dalvadex.common: the REST client of the admin daemon's
// end-of-day services (settle prices, trade adjustments, settlement).
package com.dalvadex.common.rest;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.core.ParameterizedTypeReference;

import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.model.dto.PositionDto;
import com.dalvadex.common.model.dto.SettlementDataDto;
import com.dalvadex.common.model.dto.TransactionDetailDto;
import com.dalvadex.common.model.rest.RestResponse;

public class EodRestClient extends AbstractRestClient {

    public EodRestClient(String host, int port, String token) {
        super(host, port, token);
    }

    public Map<Integer, Map<String, PositionDto>> getPrevTradingDayPosition() {
        return call("/eod/getPrevTradingDayPosition", new ParameterizedTypeReference<Map<Integer, Map<String, PositionDto>>>() {});
    }

    public boolean saveTradeAdjustment(List<TransactionDetailDto> transactions, int recordDate) {
        return call("/eod/saveTradeAdjustment", new ParameterizedTypeReference<Boolean>() {}, transactions, recordDate);
    }

    public List<TransactionDetailDto> findPrevTradeAdjustment(int userId) {
        return call("/eod/findPrevTradeAdjustment", new ParameterizedTypeReference<List<TransactionDetailDto>>() {}, userId);
    }

    public Set<MicCode> getAndSaveProductSettlePrice(int recordDate) {
        return call("/eod/getAndSaveProductSettlePrice", new ParameterizedTypeReference<Set<MicCode>>() {}, recordDate);
    }

    public Boolean isEodTime() {
        return call("/eod/isEodTime", new ParameterizedTypeReference<Boolean>() {});
    }

    public Boolean isTradeTime() {
        return call("/eod/isTradeTime", new ParameterizedTypeReference<Boolean>() {});
    }

    public String getEodTimeStr() {
        return call("/eod/getEodTimeStr", new ParameterizedTypeReference<String>() {});
    }

    public Boolean settle() {
        return call("/eod/settle", new ParameterizedTypeReference<Boolean>() {});
    }

    public Boolean settleByPrevRecordDate() {
        return call("/eod/settleByPrevRecordDate", new ParameterizedTypeReference<Boolean>() {});
    }

    public Integer getPrevTradingDay() {
        return call("/eod/getPrevTradingDay", new ParameterizedTypeReference<Integer>() {});
    }

    public RestResponse importSettleData(int recordDate, List<SettlementDataDto> settlementData) {
        return call("/eod/importSettleData", new ParameterizedTypeReference<RestResponse>() {}, recordDate, settlementData);
    }
}
