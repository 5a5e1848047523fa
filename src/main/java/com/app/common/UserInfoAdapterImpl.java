/*
 * After single sign-on, looks up the signed-in name in XT_YHXX and, if the user is registered,
 * builds a UserInfo from the first row and stores it in the session. Unregistered names leave the
 * session without user information.
 */
package com.app.common;

import com.proudlion.db.DBFactory;
import com.proudlion.db.DBImpl;
import com.proudlion.db.DBResult;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.client.UserInfoAdapter;

/**
 * 单点登录后按用户名读取 XT_YHXX，把用户信息放入 session
 */
public class UserInfoAdapterImpl implements UserInfoAdapter {
    private static DBImpl db = DBFactory.getDBImpl();

    public void acceptUserInfo(String userName, HttpServletRequest httpRequest) {
        // Single quotes in the name are doubled so the name stays one SQL string literal, e.g.
        // o'neil becomes 'o''neil'.
        DBResult rs = db.getDataBySql("select yhbm,yhfl,glfw from XT_YHXX where yhbm='"
                + userName.replace("'", "''") + "'");
        if (rs.getRecordCount() == 0) {
            return;// 未登记的用户不放入
        }
        UserInfo userInfo = new UserInfo();
        userInfo.setYhbm(rs.getString(0, "yhbm"));
        userInfo.setYhfl(rs.getString(0, "yhfl"));
        // 管理范围 3201,3202 转为 '3201','3202'，供 in (...) 使用
        String glfw = rs.getString(0, "glfw");
        // Traced: 3201,3202 becomes '3201','3202'; an empty scope becomes '', which still forms a
        // valid in ('') list that matches no unit.
        userInfo.setGlfw("'" + glfw.replace(",", "','") + "'");
        // Any UserInfo stored earlier in this session under the same key is replaced.
        httpRequest.getSession().setAttribute(Constants.USERINFO_KEY, userInfo);
    }
}
