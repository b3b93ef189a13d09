/*
 * Request attribute names passed from the signature interceptor to the response advice.
 */
package wang.ramboll.extend.signature.constant;

public class ServletRequestAttributeName {

    public static final String NEED_SIGN_FLAG = "WANG_RAMBOLL_NEED_SIGN";


    public static final String SIGN_KEY = "WANG_RAMBOLL_SIGN_KEY";

}
