package com.app.common;

public class Constants
{
    /**
     * 使用 private constructor 避免 instantiation
     */
    private Constants()
    {
    }

    /**
     * Session attribute key under which tools.getUserInfo looks up the logged-in UserInfo.
     */
    public static final String USERINFO_KEY = "USERINFO_KEY";
}
