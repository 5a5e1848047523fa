/*
 * Checks the sign-in adapter, the QueryData servlet, session counting in SysListener, the unit and
 * application tree XML from getDataAsXml, and helpers in tools and StringUtil. Tests sign in by
 * passing a user on their first request, then reuse that session. Tree and tool tests seed units,
 * applications, functions and one role through addUnitsAndApps.
 */
package com.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.app.WebTestBase;

import java.lang.reflect.Proxy;
import java.time.Year;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.jasig.cas.util.StringUtil;
import org.json.JSONObject;
import org.junit.Test;

/**
 * 登录、QueryData、会话统计、树形 XML、常用函数
 */
public class CommonTest extends WebTestBase {

    /**
     * Seeds unit 32 with children 3201 and 3202 and grandchild 320101; app1 has f1 and f2 active
     * and f3 with zt=1, app2 has no functions; role r1 (xlh 5) holds right f1.
     */
    private static void addUnitsAndApps() {
        exec("insert into xt_jygljg(bm,mc,jb) values('32','江苏',1)",
                "insert into xt_jygljg(bm,mc,jb,ssjg) values('3201','南京',2,'32')",
                "insert into xt_jygljg(bm,mc,jb,ssjg) values('3202','无锡',2,'32')",
                "insert into xt_jygljg(bm,mc,jb,ssjg) values('320101','玄武',3,'3201')",
                "insert into xt_yyxx(xlh,bm,mc) values(1,'app1','应用一')",
                "insert into xt_yyxx(xlh,bm,mc) values(2,'app2','应用二')",
                "insert into xt_yyxxgn(xlh,yybm,gnbm,gnms) values(1,'app1','f1','功能一')",
                "insert into xt_yyxxgn(xlh,yybm,gnbm,gnms) values(2,'app1','f2','功能二')",
                "insert into xt_yyxxgn(xlh,yybm,gnbm,gnms,zt) values(3,'app1','f3','功能三',1)",
                "insert into xt_jsxx(xlh,jsbm,jsmc) values(5,'r1','角色一')",
                "insert into xt_jsqx(xlh,jsbm,qxbm) values(1,'r1','f1')");
    }

    private static boolean checked(String xml, String id) {
        // The [^>]* part keeps the match inside one tag, so checked="1" counts only on the element
        // whose id matches. Example: <item id="3201" checked="1"> matches for 3201 but not for 32.
        return Pattern.compile("id=\"" + id + "\"[^>]*checked=\"1\"").matcher(xml).find();
    }

    @Test
    public void signInPutsUserInfoIntoSession() throws Exception {
        addUsers();
        // The first request passes user=dw1; the session it creates is what session() reads below.
        assertEquals(200, send("/xt_yhxx.do", "user", "dw1", "operation", "query_more").statusCode());
        UserInfo userInfo = (UserInfo) session().getAttribute(Constants.USERINFO_KEY);
        assertEquals("dw1", userInfo.getYhbm());
        assertEquals("1", userInfo.getYhfl());
        // The stored comma list comes back quoted and ready for an in (...) clause.
        assertEquals("'3201','3202'", userInfo.getGlfw());
    }

    @Test
    public void signInRules() throws Exception {
        // Without a user parameter and with a new client, the request is rejected as
        // unauthenticated.
        assertEquals(401, send("/xt_yhxx.do", "operation", "query_more").statusCode());
        // 未登记的用户不放入用户信息
        send("/xt_yhxx.do", "user", "nobody", "operation", "query_more");
        assertNull(session().getAttribute(Constants.USERINFO_KEY));
        // 管理范围为空时仍可用于 in (...)
        send("/xt_yhxx.do", "user", "admin", "operation", "query_more");
        // admin has no scope, and the adapter still yields '' rather than an empty string.
        assertEquals("''", ((UserInfo) session().getAttribute(Constants.USERINFO_KEY)).getGlfw());
    }

    @Test
    public void queryData() throws Exception {
        exec("insert into xt_dictvalue(dictname,code,value,py) values('xb','1','男','n')",
                "insert into xt_dictvalue(dictname,code,value,py) values('xb','2','女','nv')");
        // Each request passes its own parameters; later calls rely on the admin session from this
        // one.
        JSONObject r = json("/QueryData", "user", "admin", "sql", "select code from xt_dictvalue order by code");
        assertTrue(r.getBoolean("success"));
        assertEquals(2, r.getInt("total"));
        assertEquals("1,2", column(r, "code"));
        // 出错或不是查询语句时返回错误，不执行
        assertFalse(json("/QueryData", "sql", "select nosuch from xt_dictvalue").getBoolean("success"));
        assertFalse(json("/QueryData", "sql", "delete from xt_dictvalue").getBoolean("success"));
        // The table still holds both rows, so the delete statement was refused rather than run.
        assertEquals(2, sql("select * from xt_dictvalue").getRecordCount());

        // Named query xt_dict takes its arguments as repeated p values in order; this one yields
        // value, title and description columns.
        r = json("/QueryData", "qkey", "xt_dict", "p", "xb", "p", "女", "p", "女", "p", "女", "p", "10");
        assertEquals("2", column(r, "value"));
        assertEquals("女", column(r, "title"));
        assertEquals("nv", column(r, "description"));

        // With too few p values the reply is an error body in this relaxed, unquoted-key format,
        // which is why it is checked as text.
        assertTrue(send("/QueryData", "qkey", "xt_dict", "p", "xb").body().startsWith("{success:false,message:"));
    }

    @Test
    public void sessionTracking() throws Exception {
        int count = SysListener.getSessionCount();
        send("/QueryData", "user", "admin", "sql", "select 1 x from dual");
        // The first request of a new client creates exactly one session.
        assertEquals(count + 1, SysListener.getSessionCount());
        HttpSession session = session();
        String id = session.getId();
        // SysListener stamps each new session with a creation time that starts with a yyyy-MM-dd
        // date.
        assertTrue(session.getAttribute("sessioncreatetime").toString().matches("\\d{4}-\\d\\d-\\d\\d .*"));

        assertEquals("Session【" + id + "】注销动作已执行", SysListener.sessionInvalidate(id));
        assertEquals(count, SysListener.getSessionCount());
        assertFalse(SysListener.getSessionMaps().containsKey(id));
        // A second invalidation of the same id reports it as not found instead of failing.
        assertEquals("Session【" + id + "】未发现", SysListener.sessionInvalidate(id));
        // 注销后需重新登录
        assertEquals(401, send("/QueryData", "sql", "select 1 x from dual").statusCode());

        // 多个线程同时创建、销毁session，计数和登记不丢失
        SysListener listener = new SysListener();
        count = SysListener.getSessionCount();
        int registered = SysListener.getSessionMaps().size();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            String prefix = "t" + t + "-";
            // Each thread creates and then destroys ids t<n>-0 to t<n>-9999, 10000 pairs per
            // thread and 40000 in all, so the count and map end where they started only if no
            // concurrent update is lost.
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 20000; i++) {
                    String sessionId = prefix + (i / 2);
                    // The proxy answers every HttpSession call, getId included, with the id
                    // string.
                    HttpSession s = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[] {HttpSession.class}, (proxy, method, args) -> sessionId);
                    HttpSessionEvent event = new HttpSessionEvent(s);
                    if (i % 2 == 0) {
                        listener.sessionCreated(event);
                    } else {
                        listener.sessionDestroyed(event);
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(count, SysListener.getSessionCount());
        assertEquals(registered, SysListener.getSessionMaps().size());
    }

    @Test
    public void unitTreeChecksUnitsInScope() throws Exception {
        addUnitsAndApps();
        // The first argument is the root unit (empty means the whole tree) and the second is the
        // scope list; only units in the scope are checked, and their children are not.
        String xml = getDataAsXml.getjgxx("", "3201,3202");
        assertTrue(xml.contains("id=\"320101\""));
        assertFalse(checked(xml, "32"));
        assertTrue(checked(xml, "3201"));
        assertTrue(checked(xml, "3202"));
        assertFalse(checked(xml, "320101"));

        xml = getDataAsXml.getjgxx("3201", "320101");
        // With root 3201 the tree starts below unit 32, so 32 does not appear.
        assertFalse(xml.contains("id=\"32\""));
        assertFalse(checked(xml, "3201"));
        assertTrue(checked(xml, "320101"));

        // compcheck returns 1 when the value is in the array and 0 when it is not.
        assertEquals(1, getDataAsXml.compcheck(new String[] {"3201", "3202"}, "3202"));
        assertEquals(0, getDataAsXml.compcheck(new String[] {"3201", "3202"}, "3203"));
    }

    @Test
    public void appTreesCheckRoleRights() throws Exception {
        addUnitsAndApps();
        // Role 5 is r1, which holds f1, so both role-rights trees mark f1 and leave f2 unchecked;
        // f3 is hidden because its status is 1.
        for (String xml : new String[] {getDataAsXml.getjsqxxx("5"), getDataAsXml.getyyxx("5")}) {
            assertTrue(xml.contains("id=\"1\""));
            assertFalse(xml.contains("id=\"2\""));// 没有功能的应用不列出
            assertFalse(xml.contains("id=\"f3\""));
            assertTrue(checked(xml, "f1"));
            assertFalse(checked(xml, "f2"));
        }

        // main prints a full XML document for a tree in which f1 is not checked.
        String xml = printed(() -> getDataAsXml.main(new String[0]));
        assertTrue(xml.startsWith("<?xml") && xml.contains("<item text=\"功能二\" id=\"f2\""));
        assertFalse(checked(xml, "f1"));
    }

    @Test
    public void tools() throws Exception {
        addUsers();
        addUnitsAndApps();
        exec("insert into xt_dictvalue(dictname,code,value) values('mz','01','汉族')");
        assertEquals("\n<option value='01'>汉族</option>", tools.getSelectOptions("mz"));
        assertEquals(4, tools.getDataforSql("select count(*) n from xt_jygljg").getInt(0, "n"));
        // The sequence value comes back zero-padded to width 6 with the pad character 0.
        assertEquals("000001", tools.getSequence("seq_xt_gryy_xlh", "6", "0"));
        assertEquals(String.valueOf(Year.now().getValue()), tools.getSystemDate("yyyy"));

        send("/xt_yhxx.do", "user", "dw1", "operation", "query_more");
        HttpSession session = session();
        // The proxy returns the signed-in session for every request method, getSession() included.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> session);
        assertEquals("dw1", tools.getUserInfo(request).getYhbm());
        // Options list only the units in dw1's scope, 3201 and 3202, in that order.
        assertEquals("\n<option value='3201'>南京</option>\n<option value='3202'>无锡</option>",
                tools.getSsdwOptions(request));
        // 没有session时没有登录用户
        assertNull(tools.getUserInfo((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> null)));
    }

    /**
     * The timeout fails the test instead of hanging it if a replace, for example with an empty
     * pattern, never ends.
     */
    @Test(timeout = 10000)
    public void stringUtil() {
        assertEquals("a-b-c", StringUtil.substituteAll("a.b.c", ".", "-"));
        // 替换进来的内容不再替换
        assertEquals("it''s", StringUtil.substituteAll("it's", "'", "''"));
        // One left-to-right pass: "aab" has "ab" at index 1, which becomes "b", giving "ab", and
        // the result is not scanned again.
        assertEquals("ab", StringUtil.substituteAll("aab", "ab", "b"));
        assertEquals("abc", StringUtil.substituteAll("abc", "", "-"));
        assertEquals("a-b.c", StringUtil.substituteOne("a.b.c", ".", "-"));
        assertEquals("abc", StringUtil.substituteOne("abc", ".", "-"));
        assertNull(StringUtil.substituteAll(null, ".", "-"));
    }
}
