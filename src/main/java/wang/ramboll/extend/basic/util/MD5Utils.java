package wang.ramboll.extend.basic.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class MD5Utils {

    /**
     * 32-character lowercase hex MD5 of the string's UTF-8 bytes.
     */
    public static String MD5Encode(String source) {
        // A null source throws NullPointerException. UTF-8 makes the digest independent of the
        // platform charset.
        return DigestUtils.md5DigestAsHex(source.getBytes(StandardCharsets.UTF_8));
    }

}
