// Stand-in for the maker's library com.dalvadex.common: the REST client of the admin daemon's
// instrument master data and record date.
package com.dalvadex.common.service.product;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;

import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.rest.AbstractRestClient;

public class InstrumentHttpClient extends AbstractRestClient {

    public InstrumentHttpClient(String host, int port, String token) {
        super(host, port, token);
    }

    public List<ProductDataDto> queryProductData(int userId) {
        return call("/instrument/queryProductData", new ParameterizedTypeReference<List<ProductDataDto>>() {}, userId);
    }

    /**
     * The record date as yyyyMMdd digits.
     */
    public String queryRecordDate() {
        return call("/instrument/queryRecordDate", new ParameterizedTypeReference<String>() {});
    }
}
