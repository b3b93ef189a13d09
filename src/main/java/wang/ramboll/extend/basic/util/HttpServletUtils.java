/*
 * Writes an object to a servlet response as UTF-8 JSON, with null fields included.
 */
package wang.ramboll.extend.basic.util;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class HttpServletUtils {

    /**
     * Writes the object as JSON (application/json, UTF-8) to the response.
     */
    public static void doReturnResponseJsonObject(Object obj, HttpServletResponse response) throws IOException {
        // The encoding must be set before getWriter is first called; otherwise the writer keeps
        // the container default.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(JsonUtils.parseObjectToJson(obj, true));
        response.getWriter().flush();
    }

}
