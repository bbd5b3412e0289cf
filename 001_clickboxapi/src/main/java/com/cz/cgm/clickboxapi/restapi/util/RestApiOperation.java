/*
 * Describes one REST call as a value built through Lombok's builder: the HTTP method, URL,
 * headers, query parameters, path variables, body and the class the response is read into. The
 * query parameters can also be produced as a Spring multi-value map.
 */
package com.cz.cgm.clickboxapi.restapi.util;

import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

@Getter
@Builder
public class RestApiOperation<R> {
    private HttpMethod httpMethod;
    private String url;
    @Singular
    private Map<String, String> httpHeaders;
    @Singular
    private Map<String, Object> requestParams;
    @Singular
    private Map<String, Object> pathVariables;
    private Object requestBody;
    private Class<R> responseType;

    public MultiValueMap<String, String> requestParamsAsMultiValueMap() {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        // Each parameter becomes exactly one string value through String.valueOf, so a null value
        // is sent as the text null. Because the map is @Singular, it is empty rather than null
        // when no parameter was added.
        requestParams.forEach((name, value) -> params.add(name, String.valueOf(value)));
        return params;
    }
}
