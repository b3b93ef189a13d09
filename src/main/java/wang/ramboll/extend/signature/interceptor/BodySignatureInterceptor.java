/*
 * Checks the signature of request bodies sent to handler methods marked with BodySignature, either
 * directly or through their controller class. The expected digest is computed over the body, the
 * nonce header, the timestamp header and the sign key, then compared with the sign header. A
 * mismatch writes the configured failure object as the response and stops the request. A match
 * stores the need-sign flag and the key as request attributes, so the response advice can sign the
 * reply with the same key.
 */
package wang.ramboll.extend.signature.interceptor;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StreamUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

import wang.ramboll.extend.basic.util.HttpServletUtils;
import wang.ramboll.extend.basic.util.MD5Utils;
import wang.ramboll.extend.signature.annotation.BodySignature;
import wang.ramboll.extend.signature.constant.ServletRequestAttributeName;
import wang.ramboll.extend.signature.wrapper.FailReturnObjWrapper;

public class BodySignatureInterceptor implements HandlerInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(BodySignatureInterceptor.class);

    /**
     * Response body written when a signature check fails.
     */
    private FailReturnObjWrapper defaultFailReturnObject;

    /**
     * Key used when the annotation value is blank.
     */
    private String defaultSignKey = "";

    public BodySignatureInterceptor(FailReturnObjWrapper defaultFailReturnObject, String defaultSignKey) {
        this.defaultFailReturnObject = defaultFailReturnObject;
        this.defaultSignKey = defaultSignKey;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        BodySignature bodySignature = getRequestSignatureCheckFromHandler(handler);
        // Handlers without the annotation pass unchecked.
        if (bodySignature != null) {
            String signKey = StringUtils.defaultIfBlank(bodySignature.value(), defaultSignKey);

            // Missing headers become empty strings rather than null, so the concatenation below
            // never contains "null".
            String timestamp = StringUtils.defaultIfBlank(request.getHeader("timestamp"), "");
            String nonce = StringUtils.defaultIfBlank(request.getHeader("nonce"), "");
            String sign = StringUtils.defaultIfBlank(request.getHeader("sign"), "");

            // Reads the whole body as UTF-8 text, the exact text the digest covers.
            String body = StreamUtils.copyToString(request.getInputStream(), Charset.forName("UTF-8"));

            // The order must match the response advice: body "{}", nonce "ab12", timestamp "1000"
            // and key "k" give "{}ab121000k".
            String source = body + nonce + timestamp + signKey;
            String currentSign = MD5Utils.MD5Encode(source);
            // MessageDigest.isEqual compares the byte arrays without returning early at the first
            // differing byte.
            boolean signatureValid = currentSign != null
                    && MessageDigest.isEqual(sign.getBytes(Charset.forName("UTF-8")), currentSign.getBytes(Charset.forName("UTF-8")));
            if (!signatureValid) {
                logger.info("Block request! Wrong signature! RequestBody:{}", body);
                // The failure object becomes the response, and the false return below keeps the
                // handler from running.
                HttpServletUtils.doReturnResponseJsonObject(defaultFailReturnObject.getObj(), response);
            } else {
                // These attributes let ControllerResponseBodyAdvice sign the response with the key
                // resolved here from the annotation or the default.
                request.setAttribute(ServletRequestAttributeName.NEED_SIGN_FLAG, "True");
                request.setAttribute(ServletRequestAttributeName.SIGN_KEY, signKey);
            }
            return signatureValid;
        }
        return true;
    }

    /**
     * No work is needed after the handler; response signing happens in the response advice.
     */
    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {

    }

    private BodySignature getRequestSignatureCheckFromHandler(Object handler) {

        // Handlers that are not controller methods are never checked.
        if (!(handler instanceof HandlerMethod)) {
            return null;
        }
        Method method = ((HandlerMethod) handler).getMethod();
        BodySignature bodySignature = null;
        // A method annotation wins over the class annotation, so a method can set its own key
        // under a class-wide marker.
        if (method.isAnnotationPresent(BodySignature.class)) {
            bodySignature = method.getAnnotation(BodySignature.class);
        } else {
            Class<?> beanType = ((HandlerMethod) handler).getBeanType();
            if (beanType.isAnnotationPresent(BodySignature.class)) {
                bodySignature = beanType.getAnnotation(BodySignature.class);
            }
        }
        return bodySignature;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

    }
}
