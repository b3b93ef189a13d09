/*
 * Drives the signing filter, interceptor and response advice through a standalone MockMvc over two
 * nested controllers. A request carries nonce, timestamp and sign headers, where sign is the MD5
 * of body, nonce, timestamp and key concatenated. A signed response carries the same three
 * headers, computed over its own body. The tests also cover rejection, per-annotation keys,
 * unannotated handlers, non-controller handlers and the URL scanner.
 */
package wang.ramboll.extend.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import wang.ramboll.extend.basic.util.MD5Utils;
import wang.ramboll.extend.signature.advice.ControllerResponseBodyAdvice;
import wang.ramboll.extend.signature.annotation.BodySignature;
import wang.ramboll.extend.signature.filter.ServletRequestFilter;
import wang.ramboll.extend.signature.interceptor.BodySignatureInterceptor;
import wang.ramboll.extend.signature.wrapper.FailReturnObjWrapper;

class BodySignatureTest {

    private static final String BODY = "{\"name\":\"alice\",\"amount\":3}";

    private static final String FAIL = "{\"code\":401}";

    /**
     * Static so the nested controllers can count invocations; it is reset before each test so a
     * rejected request can be shown to leave it at zero.
     */
    private static int calls;

    /**
     * Uses the default key; its fail object serializes to exactly FAIL.
     */
    private final BodySignatureInterceptor interceptor = new BodySignatureInterceptor(new FailReturnObjWrapper(Collections.singletonMap("code", 401)), "default-key");

    private MockMvc mockMvc;

    @RestController
    @BodySignature
    @RequestMapping(path = "/signed/")
    static class ClassSignedController {

        @RequestMapping("echo")
        public Map<String, Object> echo(@RequestBody Map<String, Object> body) {
            calls++;
            return body;
        }

        @RequestMapping("text")
        public String text() {
            return "done";
        }
    }

    @RestController
    @RequestMapping("/mixed")
    static class MethodSignedController {

        @BodySignature("own-key")
        @RequestMapping("/own")
        public Map<String, Object> own(@RequestBody Map<String, Object> body) {
            calls++;
            return body;
        }

        @RequestMapping("/plain")
        public Map<String, Object> plain(@RequestBody Map<String, Object> body) {
            calls++;
            return body;
        }

        @BodySignature
        @PostMapping("/post")
        public void post() {
        }
    }

    /**
     * Not registered with MockMvc; it exists only so the scanner test sees a class-level
     * annotation with no class-level path.
     */
    @RestController
    @BodySignature
    static class UnprefixedController {

        @PostMapping("bare")
        public void bare() {
        }
    }

    @BeforeEach
    void setUp() {
        calls = 0;
        // Only the two registered controllers are reachable, and the interceptor is added for
        // every path, unlike the example application, which limits it to scanned URLs.
        mockMvc = MockMvcBuilders.standaloneSetup(new ClassSignedController(), new MethodSignedController())
                .addFilters(new ServletRequestFilter())
                .addInterceptors(interceptor)
                .setControllerAdvice(new ControllerResponseBodyAdvice("default-key"))
                .build();
    }

    private MockHttpServletResponse send(String url, String key) throws Exception {
        return send(url, key, MediaType.APPLICATION_JSON_VALUE);
    }

    /**
     * The nonce and timestamp are fixed, so with key "default-key" the sign is the MD5 of BODY +
     * "n0" + "1700000000000" + "default-key".
     */
    private MockHttpServletResponse send(String url, String key, String contentType) throws Exception {
        return mockMvc.perform(post(url).contentType(contentType).content(BODY)
                        .header("nonce", "n0")
                        .header("timestamp", "1700000000000")
                        .header("sign", MD5Utils.MD5Encode(BODY + "n0" + "1700000000000" + key)))
                .andReturn().getResponse();
    }

    private static void assertSignedWith(MockHttpServletResponse response, String key) throws Exception {
        // If a header is missing, concatenation turns it into the text "null", so the comparison
        // fails.
        String source = response.getContentAsString() + response.getHeader("nonce") + response.getHeader("timestamp") + key;
        assertEquals(MD5Utils.MD5Encode(source), response.getHeader("sign"));
    }

    @Test
    void signedRequestReachesControllerWithBodyAndResponseIsSigned() throws Exception {
        MockHttpServletResponse response = send("/signed/echo", "default-key");
        assertEquals(200, response.getStatus());
        assertEquals(BODY, response.getContentAsString());
        assertSignedWith(response, "default-key");
        // A content type carrying a charset parameter must still reach the handler with the body
        // intact.
        assertEquals(BODY, send("/signed/echo", "default-key", "application/json; charset=UTF-8").getContentAsString());
        // A String return value is signed as well, not only map bodies.
        assertSignedWith(send("/signed/text", "default-key"), "default-key");
    }

    @Test
    void wronglySignedRequestGetsFailObjectAndControllerIsNotCalled() throws Exception {
        MockHttpServletResponse response = send("/signed/echo", "other-key");
        assertEquals(FAIL, response.getContentAsString());
        assertEquals("application/json;charset=UTF-8", response.getContentType());
        // A rejection carries no sign header, and calls stays at zero because the handler never
        // ran.
        assertNull(response.getHeader("sign"));
        assertEquals(0, calls);
    }

    @Test
    void annotationKeyWinsOverDefaultKey() throws Exception {
        // Signing with the default key fails here because the handler's own key replaces it.
        assertEquals(FAIL, send("/mixed/own", "default-key").getContentAsString());
        MockHttpServletResponse response = send("/mixed/own", "own-key");
        assertEquals(BODY, response.getContentAsString());
        assertSignedWith(response, "own-key");
    }

    @Test
    void handlerWithoutAnnotationPassesAndIsNotSigned() throws Exception {
        MockHttpServletResponse response = send("/mixed/plain", "wrong-key");
        assertEquals(BODY, response.getContentAsString());
        assertNull(response.getHeader("sign"));
    }

    @Test
    void handlerOtherThanControllerMethodIsLetThrough() throws Exception {
        HttpRequestHandler corsPreflight = (request, response) -> { };
        // preHandle returns true for a handler that is not a controller method, so such requests
        // skip the check.
        assertTrue(interceptor.preHandle(new MockHttpServletRequest("OPTIONS", "/signed/echo"), new MockHttpServletResponse(), corsPreflight));
    }

    @Test
    void scannerListsClassAndMethodLevelUrls() throws Exception {
        List<String> urls = BodySignatureAnnotationScanner.scanAllBodySignatureAnnotationMappingUrl("wang.ramboll.extend.signature");
        Collections.sort(urls);
        // Class and method paths join with a single slash: "/signed/" + "echo" gives
        // "/signed/echo", and "bare" with no class path gives "/bare". The unannotated
        // /mixed/plain is absent.
        assertEquals(Arrays.asList("/bare", "/mixed/own", "/mixed/post", "/signed/echo", "/signed/text"), urls);
    }
}
