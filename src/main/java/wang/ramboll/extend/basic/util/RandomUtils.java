package wang.ramboll.extend.basic.util;

import org.apache.commons.lang3.RandomStringUtils;

public class RandomUtils {

    /**
     * A random string of letters and digits of the given length.
     */
    public static String getRandomStringByLength(int length) {
        // Length zero gives an empty string. A negative length throws IllegalArgumentException.
        return RandomStringUtils.randomAlphanumeric(length);
    }

}
