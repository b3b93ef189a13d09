/*
 * Exposes three JSON endpoints under /demo. The two POST handlers put the parsed request body into
 * a result map and carry @BodySignature: one uses the default key and one uses its own key. /plain
 * takes no body and carries no annotation.
 */
package wang.ramboll.example;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import wang.ramboll.extend.signature.annotation.BodySignature;

@RestController
@RequestMapping("/demo")
public class DemoController {

    private static final Logger logger = LoggerFactory.getLogger(DemoController.class);

    @BodySignature
    @RequestMapping(value = "/echo", method = RequestMethod.POST)
    public Map<String, Object> echo(@RequestBody Map<String, Object> body) {
        logger.info("echo handler called with {}", body);
        return answer("received", body);
    }

    /**
     * The annotation value names a key that replaces the application default for this handler, as
     * annotationKeyWinsOverDefaultKey checks.
     */
    @BodySignature("partner-key")
    @RequestMapping(value = "/partner", method = RequestMethod.POST)
    public Map<String, Object> partner(@RequestBody Map<String, Object> body) {
        logger.info("partner handler called with {}", body);
        return answer("partner", body);
    }

    @RequestMapping("/plain")
    public Map<String, Object> plain() {
        return answer("message", "no signature here");
    }

    /**
     * A LinkedHashMap keeps "code" ahead of the named entry, so the JSON reads
     * {"code":0,"received":{...}}.
     */
    private static Map<String, Object> answer(String name, Object value) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", 0);
        result.put(name, value);
        return result;
    }

}
