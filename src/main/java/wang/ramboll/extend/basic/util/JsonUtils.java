package wang.ramboll.extend.basic.util;

import java.io.UncheckedIOException;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

public class JsonUtils {

    //built as Spring MVC's Jackson converter builds its mapper, so the signed JSON is the response body
    private static final ObjectMapper WITH_NULLS = Jackson2ObjectMapperBuilder.json().build();

    /**
     * Same builder, but fields whose value is null are left out.
     */
    private static final ObjectMapper WITHOUT_NULLS = Jackson2ObjectMapperBuilder.json()
            .serializationInclusion(JsonInclude.Include.NON_NULL).build();

    /**
     * @param writeNullFields whether fields whose value is null are written
     */
    public static String parseObjectToJson(Object obj, boolean writeNullFields) {
        try {
            return (writeNullFields ? WITH_NULLS : WITHOUT_NULLS).writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // JsonProcessingException is an IOException, so it can be wrapped unchecked and
            // callers need not declare it.
            throw new UncheckedIOException(e);
        }
    }

}
