/*
 * Static helpers built on one shared default DBImpl. They render dictionary or organisation rows
 * as HTML option lists and run a query on a named data source. They also read an Oracle sequence
 * value or the database time as text and build a user-scope SQL condition. getUserInfo fetches the
 * logged-in UserInfo from the session, and getSsdwOptions depends on it.
 */
package com.app.common;

import com.proudlion.db.DBFactory;
import com.proudlion.db.DBImpl;
import com.proudlion.db.DBResult;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 一些常用函数
 */
public class tools {
    protected static DBImpl db = DBFactory.getDBImpl();
        protected static Logger logger = Logger.getLogger(tools.class.getName());
    public tools() {
    }
    /**
     * Each row adds a newline and an option element, with code as the value and value as the
     * label, both written as stored; no rows gives an empty string.
     */
    public static String getSelectOptions(String dictname) {
        String sql = "select code,value from xt_dictvalue where dictname='" + dictname + "'";
        DBResult ret = db.getDataBySql(sql);
        String str = "";
        for(int i=0 ; i< ret.getRecordCount();i++){
            str += "\n<option value='"+ ret.getString(i,"code")+"'>"+ ret.getString(i,"value") +"</option>";
        }
        return str;
    }
    public static DBResult getDataforSql(String sql, String dbsr) {
        DBImpl dbi = DBFactory.getDBImpl(dbsr);
        return dbi.getDataBySql(sql);
    }
    public static DBResult getDataforSql(String sql) {
        // Delegates with an empty data-source name.
        return getDataforSql(sql, "");
    }
    /**
     * Needs a session that holds a UserInfo; otherwise getUserInfo returns null and the getGlfw
     * call throws.
     */
    public static String getSsdwOptions(HttpServletRequest request) {
        UserInfo userInfo = getUserInfo(request);
        // getGlfw is inserted into the IN list as it is, so it must already be a comma list of SQL
        // literals such as '01','02'.
        String sql = "select * from XT_JYGLJG where bm in (" + userInfo.getGlfw() + ")";
        DBResult ret = db.getDataBySql(sql);
        String str = "";
        for (int i = 0; i < ret.getRecordCount(); i++) {
            str += "\n<option value='" + ret.getString(i, "bm") + "'>" + ret.getString(i, "mc") + "</option>";
        }
        return str;
    }
    public static String getSequence(String seqName,String length,String repStr){
        // With seqName "S", length "6" and repStr "0", a next value of 42 comes back as "000042".
        // Each call uses up one sequence value, and a failure is logged and returns an empty
        // string.
        String sql = " select lpad(" + seqName + ".nextval,"+length+",'"+repStr+"') as seqvalue from dual";
        String retStr = "";
        try{
        retStr = db.getDataBySql(sql).getString(0,0);
        }catch(Exception e){
            logger.error("取序列失败"+e+sql);
        }
        return retStr;
    }
    public static String getSystemDate(String dataFormat){
        // dataFormat is an Oracle to_char pattern such as yyyy-mm-dd, and the time comes from the
        // database server, not the JVM clock.
        String sql = " select to_char(sysdate,'" + dataFormat + "') from dual";
        String retStr = "";
        try{
        retStr = db.getDataBySql(sql).getString(0,0);
        }catch(Exception e){
            logger.error("取系统时间失败"+e+sql);
        }
        return retStr;
    }
    /**
     * 用户可管理的用户范围（查询条件）：admin 为 admin 以外的用户，单位管理员为管理范围内单位的普通用户，其余用户无
     */
    public static String getYhfw(UserInfo userInfo) {
        // The admin test comes first, so admin is never restricted by yhfl; a null yhbm throws
        // NullPointerException.
        if (userInfo.getYhbm().equals("admin")) {
            return " yhbm!='admin'";
        } else if (userInfo.getYhfl().equals("1")) {
            return " yhbm!='admin' and yhfl='2' and dwbm in (" + userInfo.getGlfw() + ")";
        }
        // Any other user gets a condition that only matches yhbm equal to a fixed literal.
        return " yhbm='wsssss' ";
    }
    public static UserInfo getUserInfo(HttpServletRequest request) {
        // getSession(false) never creates a session; the result is null when there is no session
        // or no attribute stored under USERINFO_KEY.
        HttpSession session = request.getSession(false);
        if (session == null) {
            return null;// 没有session时无登录用户
        }
        UserInfo userInfo = (UserInfo) session.getAttribute(Constants.USERINFO_KEY);
        return userInfo;
    }

}
