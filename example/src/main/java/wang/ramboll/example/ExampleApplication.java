/*
 * Boots the example application and wires body signing into Spring MVC. The filter's package is
 * scanned for servlet components. A response advice and a request interceptor are both built with
 * the same default key. The interceptor is bound only to the URLs of @BodySignature handlers found
 * under wang.ramboll.example, so /demo/plain never passes through it.
 */
package wang.ramboll.example;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import wang.ramboll.extend.signature.BodySignatureAnnotationScanner;
import wang.ramboll.extend.signature.advice.ControllerResponseBodyAdvice;
import wang.ramboll.extend.signature.filter.ServletRequestFilter;
import wang.ramboll.extend.signature.interceptor.BodySignatureInterceptor;
import wang.ramboll.extend.signature.wrapper.FailReturnObjWrapper;

@SpringBootApplication
@ServletComponentScan(basePackageClasses = ServletRequestFilter.class)
public class ExampleApplication implements WebMvcConfigurer {

    /**
     * Resolved from the signature.default-key property; startup fails if the property is absent,
     * because no fallback value is given.
     */
    @Value("${signature.default-key}")
    private String defaultSignKey;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public ControllerResponseBodyAdvice controllerResponseBodyAdvice() {
        return new ControllerResponseBodyAdvice(defaultSignKey);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The LinkedHashMap keeps "code" before "message" in the object returned for a request
        // whose signature does not match.
        Map<String, Object> fail = new LinkedHashMap<>();
        fail.put("code", 401);
        fail.put("message", "wrong signature");
        try {
            registry.addInterceptor(new BodySignatureInterceptor(new FailReturnObjWrapper(fail), defaultSignKey))
                    .addPathPatterns(BodySignatureAnnotationScanner.scanAllBodySignatureAnnotationMappingUrl("wang.ramboll.example"));
        } catch (IOException | ClassNotFoundException e) {
            // Scanning errors are checked exceptions, so they are rethrown unchecked; this aborts
            // context startup rather than running without the interceptor.
            throw new IllegalStateException(e);
        }
    }

}
