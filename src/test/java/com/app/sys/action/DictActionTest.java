/*
 * Covers the dictionary action: adding, searching, reading, editing and deleting zh_dictvalue
 * rows, JSONP paging that keeps a record count per callback name, and the action's main method.
 * The first call signs in as admin; later calls reuse that session.
 */
package com.app.sys.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.WebTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class DictActionTest extends WebTestBase {

    @Test
    public void dictionaryCodes() throws Exception {
        JSONObject r = json("/dict.do", "user", "admin", "operation", "add",
                "dictcode", "3201", "dictvalue", "南京", "dictname", "rk_xzqh");
        assertEquals("200", r.getString("code"));
        String xlh = String.valueOf(r.getJSONObject("data").getInt("xlh"));

        // 没有排序字段（sidx 为空）时按 xlh 排序
        r = json("/dict.do", "operation", "query_more", "search", "true", "dictcode", "32", "sidx", "");
        assertEquals(1, r.getInt("records"));
        assertEquals("南京", column(r, "dictvalue"));
        assertEquals(0, json("/dict.do", "operation", "query_more", "search", "true", "dictcode", "33")
                .getInt("records"));

        r = json("/dict.do", "operation", "query_one", "xlh", xlh);
        // The single-row query adds dictnamemc, the display name looked up for dictname rk_xzqh.
        assertEquals("行政区划", column(r, "dictnamemc"));

        r = json("/dict.do", "operation", "edit", "xlh", xlh,
                "dictcode", "3202", "dictvalue", "无锡", "dictname", "rk_xzqh");
        assertEquals("200", r.getString("code"));
        assertEquals("3202:无锡", column(sql("select dictcode||':'||dictvalue v from zh_dictvalue"), "v"));

        assertEquals("200", json("/dict.do", "operation", "delete", "xlh", xlh).getString("code"));
        assertEquals(0, sql("select * from zh_dictvalue").getRecordCount());
        // Deleting a row that is already gone answers 500.
        assertEquals("500", json("/dict.do", "operation", "delete", "xlh", xlh).getString("code"));
    }

    @Test
    public void queryMoreKeepsCountPerCallback() throws Exception {
        for (int i = 1; i <= 3; i++) {
            exec("insert into zh_dictvalue(dictcode,dictvalue,dictname) values('320" + i + "','区" + i + "','rk_xzqh')");
        }
        String body = send("/dict.do", "user", "admin", "operation", "query_more",
                "search", "true", "callback", "a", "rows", "2").body();
        assertTrue(body.startsWith("a("));
        // Strips the leading a( and trailing ), which works only for a one-character callback
        // name.
        JSONObject r = new JSONObject(body.substring(2, body.length() - 1));
        assertEquals(3, r.getInt("records"));
        assertEquals(2, r.getInt("total"));
        assertEquals("3201,3202", column(r, "dictcode"));

        // 不重新统计时沿用该回调保存的记录数
        exec("insert into zh_dictvalue(dictcode,dictvalue,dictname) values('3204','区4','rk_xzqh')");
        // Without search=true the count is not recomputed; callback a still reports 3 records
        // though 4 rows now exist, while page 2 lists the current third and fourth rows.
        body = send("/dict.do", "operation", "query_more", "callback", "a", "rows", "2", "page", "2").body();
        r = new JSONObject(body.substring(2, body.length() - 1));
        assertEquals(3, r.getInt("records"));
        assertEquals(2, r.getInt("page"));
        assertEquals("3203,3204", column(r, "dictcode"));

        // 另一个回调没有记录数，页码为0
        body = send("/dict.do", "operation", "query_more", "callback", "b").body();
        // Callback b never ran a search, so it has no saved count and reports page 0 and 0
        // records.
        r = new JSONObject(body.substring(2, body.length() - 1));
        assertEquals(0, r.getInt("page"));
        assertEquals(0, r.getInt("records"));
    }

    @Test
    public void mainInsertsSampleRow() throws Exception {
        // main prints 1 and inserts a row with dictname rk_test and a positive xlh.
        assertEquals("1", printed(() -> DictAction.main(new String[0])).trim());
        assertEquals("字典值", column(sql("select dictvalue from zh_dictvalue where dictname='rk_test' and xlh>0"),
                "dictvalue"));
    }
}
