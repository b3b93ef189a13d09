/*
 * Adds a signature to the response bodies of requests that the signature interceptor accepted. The
 * interceptor marks such requests with request attributes. This advice reads them back, turns the
 * body into JSON text and signs it with a random nonce, the current time in milliseconds and the
 * sign key. It sends the three values as response headers and returns the body unchanged.
 */
package wang.ramboll.extend.signature.advice;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

import wang.ramboll.extend.basic.util.JsonUtils;
import wang.ramboll.extend.basic.util.MD5Utils;
import wang.ramboll.extend.basic.util.RandomUtils;
import wang.ramboll.extend.signature.constant.ServletRequestAttributeName;

@ControllerAdvice
public class ControllerResponseBodyAdvice implements ResponseBodyAdvice<Object> {

    /**
     * Key used when the request has no non-blank sign key attribute.
     */
    private String defaultSignKey = "";

    public ControllerResponseBodyAdvice(String defaultSignKey) {
        this.defaultSignKey = defaultSignKey;
    }

    @Override
    public boolean supports(MethodParameter methodParameter, Class<? extends HttpMessageConverter<?>> converterType) {
        // Accepts every handler and converter; the per-request choice is made in beforeBodyWrite
        // through the need-sign attribute.
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter methodParameter, MediaType mediaType, Class<? extends HttpMessageConverter<?>> converterType, ServerHttpRequest serverHttpRequest, ServerHttpResponse serverHttpResponse) {

        // The cast is needed because the attributes live on the underlying HttpServletRequest.
        ServletServerHttpRequest req = (ServletServerHttpRequest) serverHttpRequest;
        HttpServletRequest servletRequest = req.getServletRequest();
        // The flag is the string "True" only after the interceptor accepted a signed request;
        // other requests pass through without headers.
        if (
                "True".equals(servletRequest.getAttribute(ServletRequestAttributeName.NEED_SIGN_FLAG))
        ) {
            String signKey = (String) servletRequest.getAttribute(ServletRequestAttributeName.SIGN_KEY);

            // A null body gets no signature headers.
            if (body != null) {

                // String bodies are signed as they are; other objects are serialised by JsonUtils
                // first, and the signature covers that JSON form.
                String json = body instanceof String ? (String) body : JsonUtils.parseObjectToJson(body, true);

                signKey = StringUtils.defaultIfBlank(signKey, defaultSignKey);
                String timestamp = System.currentTimeMillis() + "";
                String nonce = RandomUtils.getRandomStringByLength(4);
                // Same order as the interceptor's check: body, nonce, timestamp, key; e.g. "{}",
                // "ab12", "1000" and key "k" give "{}ab121000k".
                String source = json + nonce + timestamp + signKey;
                String sign = MD5Utils.MD5Encode(source);
                serverHttpResponse.getHeaders().set("nonce", nonce);
                serverHttpResponse.getHeaders().set("timestamp", timestamp);
                serverHttpResponse.getHeaders().set("sign", sign);
            }

        }

        return body;

    }
}
