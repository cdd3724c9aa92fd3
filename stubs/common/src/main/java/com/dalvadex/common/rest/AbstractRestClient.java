// Stand-in for the maker's library com.dalvadex.common: the HTTP+JSON call shared by the REST
// clients. Each call is a POST of the arguments as a JSON array to http://host:port/<service>/<method>,
// carrying the login token; the answer is the JSON of the result.
package com.dalvadex.common.rest;

import java.util.Arrays;
import java.util.Collections;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import com.dalvadex.common.util.AuthUtil;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class AbstractRestClient {

    /**
     * The request header that carries the login token.
     */
    public static final String TOKEN_HEADER = "token";

    private final String baseUrl;

    private final String token;

    private final RestTemplate restTemplate;

    protected AbstractRestClient(String host, int port, String token) {
        this.baseUrl = "http://" + host + ":" + port;
        this.token = token;
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.restTemplate = new RestTemplate(Collections.singletonList(new MappingJackson2HttpMessageConverter(mapper)));
    }

    /**
     * The clients are built before the login, so the token is read from AuthUtil at each request;
     * the one given at construction is used only while no login token is known.
     */
    protected <T> T call(String path, ParameterizedTypeReference<T> resultType, Object... arguments) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String clientToken = AuthUtil.getClientToken() != null ? AuthUtil.getClientToken() : token;
        if (clientToken != null) {
            headers.set(TOKEN_HEADER, clientToken);
        }
        HttpEntity<Object> request = new HttpEntity<>(Arrays.asList(arguments), headers);
        return restTemplate.exchange(baseUrl + path, HttpMethod.POST, request, resultType).getBody();
    }
}
