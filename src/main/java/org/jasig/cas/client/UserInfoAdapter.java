package org.jasig.cas.client;

import javax.servlet.http.HttpServletRequest;

/**
 * 用戶自定義登錄扩展接口
 */
public interface UserInfoAdapter
{

    /**
     * 接收用戶信息
     * @param userName 用戶名
     * @param httpRequest http请求
     */
    public void acceptUserInfo(String userName, HttpServletRequest httpRequest);

}
