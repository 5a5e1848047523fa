// 替代 CAS 单点登录：用户名取自请求参数 user，不校验票据
package org.jasig.cas.client;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 登录过滤器，给出用户名时交给 UserInfoAdapter，会话中没有登录用户时返回 401
 */
public class CASFilter implements Filter {
    private static final String USER_KEY = "CAS_USER";
    private UserInfoAdapter adapter;

    public void init(FilterConfig config) throws ServletException {
        String className = config.getInitParameter("userInfoAdapter");
        try {
            adapter = (UserInfoAdapter) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ServletException("无法创建 UserInfoAdapter：" + className, e);
        }
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpSession session = request.getSession();
        // Trusts the user parameter as given, where a CAS client validates a service ticket with
        // the CAS server.
        String userName = request.getParameter("user");
        if (userName != null && userName.length() > 0) {
            session.setAttribute(USER_KEY, userName);
            adapter.acceptUserInfo(userName, request);
        }
        // Answers 401 here, where a CAS client redirects to the CAS login page.
        if (session.getAttribute(USER_KEY) == null) {
            ((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        chain.doFilter(req, res);
    }

    public void destroy() {
    }
}
