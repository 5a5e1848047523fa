/*
 * Covers the user, user-rights and role actions: basic create, read, update and delete, role
 * assignment in xt_yhjs, role rights in xt_jsqx, and how a unit administrator (dw1) is limited to
 * ordinary users in units 3201 and 3202. Tests seed users and roles, sign in on the first call and
 * then check both the JSON replies and table contents. Role rows are compared as jsbm:lx strings.
 */
package com.app.sys.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.WebTestBase;

import org.json.JSONObject;
import org.junit.Test;

/**
 * 用户、用户权限、角色
 */
public class UserActionsTest extends WebTestBase {

    /**
     * Roles r1 and r2 get xlh 1 and 2; roleRightsEditRunsAsOneTransaction uses roleid 1 to mean
     * r1.
     */
    private static void addRoles() {
        exec("insert into xt_jsxx(xlh,jsbm,jsmc) values(1,'r1','角色一')",
                "insert into xt_jsxx(xlh,jsbm,jsmc) values(2,'r2','角色二')");
    }

    private static String roles(String yhbm) throws Exception {
        // Ordered by lx then jsbm, e.g. "权限管理:0,r1:1" for a user holding both.
        return column(sql("select jsbm||':'||lx r from xt_yhjs where yhbm='" + yhbm + "' order by lx, jsbm"), "r");
    }

    @Test
    public void users() throws Exception {
        JSONObject r = json("/xt_yhxx.do", "user", "admin", "operation", "add",
                "savefields", "xlh,yhbm,xm,yhfl,dwbm", "yhbm", "u9", "xm", "新用户", "yhfl", "2", "dwbm", "3201");
        assertEquals("200", r.getString("code"));
        String xlh = String.valueOf(r.getJSONObject("data").getInt("xlh"));

        assertEquals("u9", column(json("/xt_yhxx.do", "operation", "query_more", "search", "true", "sidx", ""), "yhbm"));
        r = json("/xt_yhxx.do", "operation", "query_one", "xlh", xlh);
        // fieldlist is a semicolon-separated column list that starts with xlh;yhbm;xm.
        assertTrue(r.getString("fieldlist").startsWith("xlh;yhbm;xm"));
        assertEquals("新用户", column(r, "xm"));

        r = json("/xt_yhxx.do", "operation", "edit", "savefields", "xm", "xm", "改名", "xlh", xlh);
        assertEquals("200", r.getString("code"));
        assertEquals("改名", column(sql("select xm from xt_yhxx where yhbm='u9'"), "xm"));

        assertEquals("200", json("/xt_yhxx.do", "operation", "delete", "xlh", xlh).getString("code"));
        assertEquals(0, sql("select * from xt_yhxx where yhbm='u9'").getRecordCount());
    }

    @Test
    public void usersListScopedBySignedInUser() throws Exception {
        addUsers();
        // admin sees every user except itself, in xlh order.
        assertEquals("dw1,u1,u2,u3", column(json("/xt_yhxx.do", "user", "admin",
                "operation", "query_more", "search", "true"), "yhbm"));
        // 单位管理员只看到管理范围内单位的普通用户
        assertEquals("u1", column(json("/xt_yhxx.do", "user", "dw1",
                "operation", "query_more", "search", "true"), "yhbm"));
        // An ordinary user sees no users at all.
        assertEquals("", column(json("/xt_yhxx.do", "user", "u1",
                "operation", "query_more", "search", "true"), "yhbm"));
    }

    @Test
    public void userRights() throws Exception {
        addUsers();
        addRoles();
        // lx 9 is the type these tests expect on roles given to ordinary users.
        exec("insert into xt_yhjs(yhbm,jsbm,djyh,lx) values('u1','r2','admin','9')");
        JSONObject r = json("/xt_yhqx.do", "user", "admin", "operation", "edit",
                "userid", "u1", "insertedroles", "'r1'", "deletedroles", "'r2'");
        assertEquals("200", r.getString("code"));
        assertEquals("r1:9", roles("u1"));

        r = json("/xt_yhqx.do", "operation", "query_more", "search", "true", "queryfields", "yhbm", "yhbm", "u1");
        assertEquals("r1", column(r, "yhjs"));
        assertEquals("角色一", column(r, "yhjsmc"));
        // xlh 102 is u1, so the single-row query shows its new role.
        assertEquals("r1", column(json("/xt_yhqx.do", "operation", "query_one", "xlh", "102"), "yhjs"));

        r = json("/xt_yhqx.do", "operation", "add", "savefields", "xlh,yhbm,yhfl", "yhbm", "u9", "yhfl", "2");
        assertEquals("200", r.getString("code"));
        String xlh = String.valueOf(r.getJSONObject("data").getInt("xlh"));
        // xlh takes a comma list, deleting the new user and u3 (xlh 104) together.
        assertEquals("200", json("/xt_yhqx.do", "operation", "delete", "xlh", xlh + ",104").getString("code"));
        assertEquals("dw1,u1,u2", column(sql("select yhbm from xt_yhxx where yhbm!='admin' order by xlh"), "yhbm"));
        // 用户编码中有单引号
        exec("insert into xt_yhxx(xlh,yhbm,yhfl) values(105,'o''neil','2')");
        // A quote in the filter value is handled, so o'neil is found as is.
        assertEquals("o'neil", column(json("/xt_yhqx.do", "operation", "query_more", "search", "true",
                "queryfields", "yhbm", "yhbm", "o'neil"), "yhbm"));
    }

    @Test
    public void userChangesScopedBySignedInUser() throws Exception {
        addUsers();
        addRoles();
        // 单位管理员 dw1 只能查看和修改 3201、3202 的普通用户，u2 在 3203
        assertEquals(0, json("/xt_yhxx.do", "user", "dw1", "operation", "query_one", "xlh", "103").getInt("total"));
        assertEquals(0, json("/xt_yhqx.do", "operation", "query_one", "xlh", "103").getInt("total"));
        assertEquals("500", json("/xt_yhxx.do", "operation", "edit", "savefields", "xm", "xm", "改名", "xlh", "103")
                .getString("code"));
        // Raising u1's category to 1 (unit administrator) is refused even though u1 is in scope.
        assertEquals("500", json("/xt_yhxx.do", "operation", "edit", "savefields", "yhfl", "yhfl", "1", "xlh", "102")
                .getString("code"));
        assertEquals("500", json("/xt_yhxx.do", "operation", "delete", "xlh", "103").getString("code"));
        assertEquals("500", json("/xt_yhqx.do", "operation", "delete", "xlh", "103").getString("code"));
        assertEquals("500", json("/xt_yhqx.do", "operation", "edit", "userid", "u2", "insertedroles", "'r1'")
                .getString("code"));
        for (String action : new String[] {"/xt_yhxx.do", "/xt_yhqx.do"}) {
            // Adding a user to unit 3203 is refused through either action.
            assertEquals("500", json(action, "operation", "add", "savefields", "xlh,yhbm,yhfl,dwbm",
                    "yhbm", "u8", "yhfl", "2", "dwbm", "3203").getString("code"));
        }
        assertEquals("200", json("/xt_yhxx.do", "operation", "add", "savefields", "xlh,yhbm,yhfl,dwbm",
                "yhbm", "u9", "yhfl", "2", "dwbm", "3201").getString("code"));
        assertEquals("200", json("/xt_yhxx.do", "operation", "edit", "savefields", "xm", "xm", "改名", "xlh", "102")
                .getString("code"));
        // Only the in-scope add and rename took effect; u2 is unchanged and u9 has an empty name.
        assertEquals("u1:2:改名,u2:2:用户二,u9:2:", column(sql("select yhbm||':'||yhfl||':'||xm v from xt_yhxx"
                + " where yhfl='2' order by yhbm"), "v"));
        // The refused role edit left u2 with no roles.
        assertEquals("", roles("u2"));
    }

    @Test
    public void unitUserRightsAlsoGrantRightsManagement() throws Exception {
        addUsers();
        addRoles();
        // The grant runs twice to show it does not duplicate rows.
        for (int i = 0; i < 2; i++) {
            assertEquals("200", json("/xt_yhqx.do", "user", "admin", "operation", "edit",
                    "userid", "dw1", "insertedroles", "'r1'").getString("code"));
        }
        // A unit administrator's role is stored with lx 1, and it also gets the 权限管理 role with lx
        // 0.
        assertEquals("权限管理:0,r1:1", roles("dw1"));
    }

    @Test
    public void rightsForSeveralUsersGoThroughBatch() throws Exception {
        addUsers();
        addRoles();
        exec("insert into xt_yhjs(yhbm,jsbm,djyh,lx) values('u1','r2','admin','9')");
        // userid takes a comma list, and each user gets the rule for their own category.
        assertEquals("200", json("/xt_yhqx.do", "user", "admin", "operation", "edit",
                "userid", "dw1,u1", "insertedroles", "'r1'", "deletedroles", "'r2'").getString("code"));
        assertEquals("权限管理:0,r1:1", roles("dw1"));
        assertEquals("r1:9", roles("u1"));
    }

    @Test
    public void roles() throws Exception {
        exec("insert into xt_yyxxgn(xlh,yybm,gnbm,gnms) values(1,'app1','f1','功能一')",
                "insert into xt_yyxxgn(xlh,yybm,gnbm,gnms) values(2,'app1','f2','功能二')");
        JSONObject r = json("/xt_jsxx.do", "user", "admin", "operation", "add",
                "savefields", "xlh,jsbm,jsmc", "jsbm", "r1", "jsmc", "角色一");
        assertEquals("200", r.getString("code"));
        String xlh = String.valueOf(r.getJSONObject("data").getInt("xlh"));

        // A 权限管理 role is already present after the database reset, so it is listed before r1.
        assertEquals("权限管理,r1", column(json("/xt_jsxx.do", "operation", "query_more", "search", "true"), "jsbm"));
        assertEquals("角色一", column(json("/xt_jsxx.do", "operation", "query_one", "xlh", xlh), "jsmc"));

        String rights = "select qxbm from xt_jsqx where jsbm='r1' order by qxbm";
        // roleid is the role's xlh; insertedswdm and deletedswdm are quoted function-code lists.
        json("/xt_jsxx.do", "operation", "edit", "roleid", xlh, "insertedswdm", "'f1','f2'");
        assertEquals("f1,f2", column(sql(rights), "qxbm"));
        assertEquals("200", json("/xt_jsxx.do", "operation", "edit", "roleid", xlh,
                "deletedswdm", "'f1'").getString("code"));
        assertEquals("f2", column(sql(rights), "qxbm"));

        // 删除角色同时删除其权限和用户关联
        exec("insert into xt_yhjs(yhbm,jsbm) values('u1','r1')");
        assertEquals("200", json("/xt_jsxx.do", "operation", "delete", "xlh", xlh).getString("code"));
        assertEquals(0, sql(rights).getRecordCount());
        // The user link to r1 is removed along with its rights.
        assertEquals(0, sql("select * from xt_yhjs").getRecordCount());
        assertEquals(0, sql("select * from xt_jsxx where jsbm='r1'").getRecordCount());
    }

    @Test
    public void roleRightsEditRunsAsOneTransaction() throws Exception {
        addRoles();
        exec("insert into xt_yyxxgn(xlh,yybm,gnbm,gnms) values(1,'app1','f1','功能一')",
                "insert into xt_yyxxgn(xlh,yybm,gnbm,gnms) values(2,'app1','f2','功能二')",
                "insert into xt_jsqx(xlh,jsbm,qxbm) values(1,'r2','f2')",
                "insert into xt_jsqx(xlh,jsbm,qxbm) values(2,'r1','f1')");
        // 第二条语句出错（新记录取到的序列号1已被 r2 占用），第一条的删除也不生效
        JSONObject r = json("/xt_jsxx.do", "user", "admin", "operation", "edit",
                "roleid", "1", "deletedswdm", "'f1'", "insertedswdm", "'f2'");
        assertEquals("500", r.getString("code"));
        assertEquals("f1", column(sql("select qxbm from xt_jsqx where jsbm='r1'"), "qxbm"));
    }

    @Test
    public void sqlErrorAnsweredAs500() throws Exception {
        JSONObject r = json("/xt_jsxx.do", "user", "admin", "operation", "query_more",
                "search", "true", "queryfields", "nosuch", "nosuch", "1");
        assertEquals("500", r.getString("code"));
        // The error message includes the database's text, which names the unknown column in upper
        // case.
        assertTrue(r.getString("msg").contains("NOSUCH"));
    }
}
