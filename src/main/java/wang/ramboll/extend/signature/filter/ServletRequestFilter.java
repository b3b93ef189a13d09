/*
 * Wraps JSON requests in RequestWrapper before they continue down the filter chain and passes
 * other content types on untouched. The content type is compared with whitespace removed and case
 * ignored. So "Application/JSON; charset=utf-8" matches, while
 * "application/json;charset=ISO-8859-1" or a missing type does not.
 */
package wang.ramboll.extend.signature.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

import wang.ramboll.extend.signature.wrapper.RequestWrapper;

@WebFilter
public class ServletRequestFilter implements Filter {
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        String accept = "application/json";
        String acceptUtf8 = "application/json;charset=UTF-8";
        // deleteWhitespace returns null for a null content type, and the first condition below
        // sends such requests straight on.
        String contentType = StringUtils.deleteWhitespace(servletRequest.getContentType());
        if (
                contentType == null
                        ||
                        !accept.toLowerCase().equals(contentType.toLowerCase())
                        &&
                        !acceptUtf8.toLowerCase().equals(contentType.toLowerCase())
        ) {
            filterChain.doFilter(servletRequest, servletResponse);
        } else {
            // Only HTTP requests can be wrapped, since RequestWrapper takes an HttpServletRequest.
            if (servletRequest instanceof HttpServletRequest) {
                ServletRequest requestWrapper = new RequestWrapper(((HttpServletRequest) servletRequest));
                filterChain.doFilter(requestWrapper, servletResponse);
            }
        }
    }

    @Override
    public void destroy() {

    }
}
