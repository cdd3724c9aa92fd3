// Stand-in for the maker's library com.dalvadex.common: the REST client of the admin daemon's
// users, trade products, portfolios and time settings.
package com.dalvadex.common.rest;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;

import com.dalvadex.common.model.dto.ChangePasswordDto;
import com.dalvadex.common.model.dto.PortfolioDto;
import com.dalvadex.common.model.dto.PortfolioRiskDto;
import com.dalvadex.common.model.dto.TimeSettingDto;
import com.dalvadex.common.model.dto.TransactionDetailDto;
import com.dalvadex.common.model.dto.UserDto;
import com.dalvadex.common.model.dto.UserTradeConfigDto;
import com.dalvadex.common.model.rest.RestResponse;

public class UserGroupRestClient extends AbstractRestClient {

    public UserGroupRestClient(String host, int port, String token) {
        super(host, port, token);
    }

    public List<UserDto> getAllTradeUsers() {
        return call("/user/getAllTradeUsers", new ParameterizedTypeReference<List<UserDto>>() {});
    }

    public List<UserTradeConfigDto> queryTradeProduct(int userId) {
        return call("/user/queryTradeProduct", new ParameterizedTypeReference<List<UserTradeConfigDto>>() {}, userId);
    }

    public List<PortfolioDto> getPortfolio(int userId) {
        return call("/user/getPortfolio", new ParameterizedTypeReference<List<PortfolioDto>>() {}, userId);
    }

    public List<PortfolioRiskDto> getPortfolioRisk(int userId) {
        return call("/user/getPortfolioRisk", new ParameterizedTypeReference<List<PortfolioRiskDto>>() {}, userId);
    }

    public PortfolioDto newPortfolio(int userId, String name) {
        return call("/user/newPortfolio", new ParameterizedTypeReference<PortfolioDto>() {}, userId, name);
    }

    public RestResponse updatePortfolio(int userId, int portfolioId, String name) {
        return call("/user/updatePortfolio", new ParameterizedTypeReference<RestResponse>() {}, userId, portfolioId, name);
    }

    public RestResponse deletePortfolio(int userId, int portfolioId) {
        return call("/user/deletePortfolio", new ParameterizedTypeReference<RestResponse>() {}, userId, portfolioId);
    }

    public RestResponse savePortfolioRisk(int userId, PortfolioRiskDto portfolioRisk) {
        return call("/user/savePortfolioRisk", new ParameterizedTypeReference<RestResponse>() {}, userId, portfolioRisk);
    }

    public RestResponse saveBatchPortfolioRisk(int userId, List<PortfolioRiskDto> portfolioRisks) {
        return call("/user/saveBatchPortfolioRisk", new ParameterizedTypeReference<RestResponse>() {}, userId, portfolioRisks);
    }

    public RestResponse saveTradeProduct(int userId, List<UserTradeConfigDto> tradeConfigs) {
        return call("/user/saveTradeProduct", new ParameterizedTypeReference<RestResponse>() {}, userId, tradeConfigs);
    }

    public RestResponse saveBooking(int userId, TransactionDetailDto booking) {
        return call("/user/saveBooking", new ParameterizedTypeReference<RestResponse>() {}, userId, booking);
    }

    public void stopAllStrategy(int userId) {
        call("/user/stopAllStrategy", new ParameterizedTypeReference<Void>() {}, userId);
    }

    /**
     * On success the result is the new user's id.
     */
    public RestResponse createTradeUser(int userId, String userName) {
        return call("/user/createTradeUser", new ParameterizedTypeReference<RestResponse>() {}, userId, userName);
    }

    public RestResponse deleteTradeUser(int userId, int deleteUserId) {
        return call("/user/deleteTradeUser", new ParameterizedTypeReference<RestResponse>() {}, userId, deleteUserId);
    }

    public RestResponse updateMarginRatioAdjustment(int userId, double marginRatioAdjustment) {
        return call("/user/updateMarginRatioAdjustment", new ParameterizedTypeReference<RestResponse>() {}, userId, marginRatioAdjustment);
    }

    /**
     * The passwords are the client's Encryptor.encrypt form; on failure the result is a bundle key.
     */
    public RestResponse updateUserPwd(ChangePasswordDto changePassword) {
        return call("/user/updateUserPwd", new ParameterizedTypeReference<RestResponse>() {}, changePassword);
    }

    public List<TimeSettingDto> getTimeSettings(int userId) {
        return call("/user/getTimeSettings", new ParameterizedTypeReference<List<TimeSettingDto>>() {}, userId);
    }

    public void saveTimeSetting(TimeSettingDto timeSetting) {
        call("/user/saveTimeSetting", new ParameterizedTypeReference<Void>() {}, timeSetting);
    }
}
