/*
 * Base for web tests: starts the web app once per test class in embedded Jetty and resets the
 * database before each test. Each test gets a new HTTP client with its own cookie store, so the
 * session created by its first request (the one that passes a user parameter) carries the sign-in
 * through later calls. Helpers send query-string requests, parse JSON replies, run SQL directly,
 * capture standard output and look up the server-side session.
 */
package com.app;

import com.app.common.SysListener;
import com.proudlion.db.DBFactory;
import com.proudlion.db.DBResult;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * 以嵌入式 Jetty 按 web.xml 启动应用，每个测试前清空数据库
 */
public abstract class WebTestBase {
    private static Server server;
    private static String base;
    protected CookieManager cookies;
    private HttpClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back after start.
        server = new Server(0);
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // Web app classes load from the test class path first, so the test and the app share
        // classes and static state such as SysListener's session map, which session() reads.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void newDatabaseAndClient() {
        // 下次连接时 schema.sql 重建表并写入初始数据
        exec("drop all objects");
        // A new cookie store drops the previous test's session, so each test must sign in again.
        cookies = new CookieManager();
        client = HttpClient.newBuilder().cookieHandler(cookies).build();
    }

    /**
     * 发送请求，参数按 名,值,名,值... 给出
     */
    protected HttpResponse<String> send(String path, String... params) throws Exception {
        StringBuilder url = new StringBuilder(base + path);
        // Names go in as given and only values are URL-encoded; an odd number of params makes
        // params[i + 1] run past the array end. Example: ("/x", "a", "1 2") gives /x?a=1+2.
        for (int i = 0; i < params.length; i += 2) {
            url.append(i == 0 ? "?" : "&").append(params[i]).append("=")
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return client.send(HttpRequest.newBuilder(URI.create(url.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    protected JSONObject json(String path, String... params) throws Exception {
        // Expects the whole body to be one JSON object; JSONP or other text makes the parser
        // throw.
        return new JSONObject(send(path, params).body());
    }

    protected static DBResult sql(String sql) throws Exception {
        // Uses the app's own database access, so it sees the same data the server writes.
        return DBFactory.getDBImpl().getDataBySqlT(sql);
    }

    protected static void exec(String... sql) {
        DBFactory.getDBImpl().execSqlBatch(sql);
    }

    /**
     * 运行并返回其标准输出
     */
    protected static String printed(Runnable main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured as UTF-8 and decoded the same way below, keeping Chinese text intact.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            main.run();
        } finally {
            // Restored in finally so a throwing main does not leave System.out redirected for
            // later tests.
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }

    /**
     * 返回结果各行某列的值，逗号连接
     */
    protected static String column(JSONObject result, String name) {
        JSONArray rows = result.getJSONArray("rows");
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            // Values are joined with commas and no trailing comma; no rows gives "".
            values.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).getString(name));
        }
        return values.toString();
    }

    protected static String column(DBResult rs, String name) {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < rs.getRecordCount(); i++) {
            values.append(i == 0 ? "" : ",").append(rs.getString(i, name));
        }
        return values.toString();
    }

    /**
     * 当前客户端的 session
     */
    protected HttpSession session() {
        for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
            if (cookie.getName().equals("JSESSIONID")) {
                // The cookie value is cut at its first dot before the map lookup; null is returned
                // when there is no session cookie or the map has no entry.
                return (HttpSession) SysListener.getSessionMaps().get(cookie.getValue().replaceAll("\\..*", ""));
            }
        }
        return null;
    }

    /**
     * 测试用户：dw1 管理 3201、3202 的单位管理员，u1(3202)、u2(3203) 普通用户，u3 无权用户
     */
    protected static void addUsers() {
        // Only dw1 gets a scope, so only it has units to manage.
        exec("insert into xt_yhxx(xlh,yhbm,xm,yhfl,dwbm,glfw) values(101,'dw1','单位管理员','1','3201','3201,3202')",
                "insert into xt_yhxx(xlh,yhbm,xm,yhfl,dwbm) values(102,'u1','用户一','2','3202')",
                "insert into xt_yhxx(xlh,yhbm,xm,yhfl,dwbm) values(103,'u2','用户二','2','3203')",
                "insert into xt_yhxx(xlh,yhbm,xm,yhfl,dwbm) values(104,'u3','用户三','3','3201')");
    }
}
