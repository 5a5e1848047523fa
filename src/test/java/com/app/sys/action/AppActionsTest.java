/*
 * Exercises the create, read, update and delete operations of the application and
 * application-function actions, and the personal application list, through HTTP requests whose
 * replies are JSON. Each test signs in as admin or u1 on its first call and reuses that session.
 * Results are checked both in the replies and in the tables.
 */
package com.app.sys.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.WebTestBase;

import org.json.JSONObject;
import org.junit.Test;

/**
 * 应用、应用功能、我的应用
 */
public class AppActionsTest extends WebTestBase {

    @Test
    public void applications() throws Exception {
        // savefields names the columns to save; xlh and sjsj are not sent, and the server fills
        // them, returning them in data.
        JSONObject r = json("/xt_yyxx.do", "user", "admin", "operation", "add",
                "savefields", "xlh,bm,mc,sjsj", "bm", "app1", "mc", "应用一");
        assertEquals("200", r.getString("code"));
        // The listing time is a 14-digit timestamp, in the form yyyyMMddHHmmss.
        assertTrue(r.getJSONObject("data").getString("sjsj").matches("\\d{14}"));
        String xlh = String.valueOf(r.getJSONObject("data").getInt("xlh"));

        // An empty sidx is accepted and still lists the row.
        assertEquals("app1", column(json("/xt_yyxx.do", "operation", "query_more", "search", "true", "sidx", ""), "bm"));
        assertEquals("应用一", column(json("/xt_yyxx.do", "operation", "query_one", "xlh", xlh), "mc"));
        assertEquals("200", json("/xt_yyxx.do", "operation", "edit",
                "savefields", "mc", "mc", "应用甲", "xlh", xlh).getString("code"));
        assertEquals("应用甲", column(sql("select mc from xt_yyxx"), "mc"));

        // 删除只置状态，记录下架时间
        assertEquals("200", json("/xt_yyxx.do", "operation", "delete", "xlh", xlh).getString("code"));
        // After delete the row remains with zt 1 and a 14-digit delisting time, joined here as
        // zt:xjsj.
        assertTrue(column(sql("select zt||':'||xjsj v from xt_yyxx"), "v").matches("1:\\d{14}"));
        // Rows with zt 1 no longer appear in either listing or single-row queries.
        assertEquals(0, json("/xt_yyxx.do", "operation", "query_more", "search", "true").getInt("records"));
        assertEquals(0, json("/xt_yyxx.do", "operation", "query_one", "xlh", xlh).getInt("total"));
    }

    @Test
    public void applicationFunctions() throws Exception {
        JSONObject r = json("/xt_yygnxx.do", "user", "admin", "operation", "add",
                "savefields", "xlh,yybm,gnbm,gnms", "yybm", "app1", "gnbm", "f1", "gnms", "功能一");
        assertEquals("200", r.getString("code"));
        String xlh = String.valueOf(r.getJSONObject("data").getInt("xlh"));

        assertEquals("f1", column(json("/xt_yygnxx.do", "operation", "query_more", "search", "true", "sidx", ""), "gnbm"));
        assertEquals("功能一", column(json("/xt_yygnxx.do", "operation", "query_one", "xlh", xlh), "gnms"));
        assertEquals("200", json("/xt_yygnxx.do", "operation", "edit",
                "savefields", "gnms", "gnms", "功能甲", "xlh", xlh).getString("code"));
        assertEquals("功能甲", column(sql("select gnms from xt_yyxxgn"), "gnms"));

        assertEquals("200", json("/xt_yygnxx.do", "operation", "delete", "xlh", xlh).getString("code"));
        // Deleting a function also only sets its status, leaving the row in place.
        assertEquals("1", column(sql("select zt from xt_yyxxgn"), "zt"));
        assertEquals(0, json("/xt_yygnxx.do", "operation", "query_more", "search", "true").getInt("records"));
    }

    @Test
    public void myApplications() throws Exception {
        addUsers();
        exec("insert into xt_yyxx(xlh,bm,mc) values(101,'app1','应用一')",
                "insert into xt_yyxx(xlh,bm,mc) values(102,'app2','应用二')",
                "insert into xt_yyxx(xlh,bm,mc,zt) values(103,'app3','应用三',1)");
        // u1 sees app1 and app2 but not app3, whose status is 1.
        assertEquals("app1,app2", column(json("/xt_myapp.do", "user", "u1",
                "operation", "query_more", "search", "true"), "bm"));
        assertEquals("应用二", column(json("/xt_myapp.do", "operation", "query_one", "xlh", "102"), "mc"));
        assertEquals("200", json("/xt_myapp.do", "operation", "add",
                "savefields", "xlh,bm,mc,sjsj", "bm", "app4", "mc", "应用四").getString("code"));

        // 保存时替换当前用户的应用列表，空列表即清空
        String mine = "select yybm from xt_gryy where yhbm='u1' order by yybm";
        // myapps is a list of quoted codes ready for an in (...) clause, stored for the signed-in
        // user.
        assertEquals("200", json("/xt_myapp.do", "operation", "edit", "myapps", "'app1','app2'").getString("code"));
        assertEquals("app1,app2", column(sql(mine), "yybm"));
        // Saving a new list replaces the old one rather than adding to it.
        json("/xt_myapp.do", "operation", "edit", "myapps", "'app4'");
        assertEquals("app4", column(sql(mine), "yybm"));
        assertEquals("200", json("/xt_myapp.do", "operation", "edit", "myapps", "").getString("code"));
        // An empty list removes all of u1's entries and still answers 200.
        assertEquals(0, sql(mine).getRecordCount());
    }
}
