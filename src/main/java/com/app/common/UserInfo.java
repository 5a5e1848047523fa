/*
 * Holds the signed-in user's code, user category and management scope as strings, each defaulting
 * to empty, for the session to carry between requests.
 */
package com.app.common;

/**
 * 登录用户信息，存放在 session 的 Constants.USERINFO_KEY 下
 */
public class UserInfo {
    private String yhbm = "";// 用户编码
    private String yhfl = "";// 用户分类，1为单位管理员
    /**
     * The sign-in adapter stores this already quoted and comma-joined, so it can be placed
     * straight into an SQL in (...) list; an empty stored scope becomes ''.
     */
    private String glfw = "";// 管理范围，如 '3201','3202'

    public String getYhbm() {
        return yhbm;
    }

    public void setYhbm(String yhbm) {
        this.yhbm = yhbm;
    }

    public String getYhfl() {
        return yhfl;
    }

    public void setYhfl(String yhfl) {
        this.yhfl = yhfl;
    }

    public String getGlfw() {
        return glfw;
    }

    public void setGlfw(String glfw) {
        this.glfw = glfw;
    }
}
