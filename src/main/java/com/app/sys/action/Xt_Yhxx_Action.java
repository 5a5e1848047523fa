/*
 * Handles user-table requests for a Struts action, choosing a branch by the operation parameter
 * and printing a JSON reply straight to the response. query_more pages through VIEW_XT_YHXX under
 * a row filter built from the logged-in user, and caches the total count in the session. query_one
 * looks rows up by xlh. add, edit and delete change XT_YHXX only for rows that satisfy the SQL
 * condition returned by tools.getYhfw. Any exception in a branch becomes a code 500 reply carrying
 * its message.
 */
package com.app.sys.action;

import com.app.common.UserInfo;
import com.app.common.tools;
import com.proudlion.db.DBFactory;
import com.proudlion.db.DBImpl;
import com.proudlion.db.DBResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONStringer;

public class Xt_Yhxx_Action extends Action {
	private static DBImpl db = DBFactory.getDBImpl();

	/**
	 * Copies the file into memory in 1000-byte chunks. buffer is set only after the loop ends, so
	 * if opening or reading fails the stack trace is printed and null is returned.
	 */
	public static byte[] getBytes(String filePath) {
		byte[] buffer = null;
		try {
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
			byte[] b = new byte[1000];
			int n;
			while ((n = fis.read(b)) != -1) {
				bos.write(b, 0, n);
			}
			fis.close();
			bos.close();
			buffer = bos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}

	public ActionForward execute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		request.setCharacterEncoding("UTF-8");
		UserInfo userInfo = tools.getUserInfo(request);
		String operation = request.getParameter("operation");
		if (operation == null)
			operation = "";
		String callback = request.getParameter("callback");
		// Only word characters and dots are kept. The callback wraps the query_more reply as a
		// JSONP call and also prefixes the session key for the cached count, so an empty value
		// uses the key "_recordcount".
		if (callback == null || !callback.matches("[\\w.]+"))
			callback = "";
		String sord = request.getParameter("sord");
		if (sord == null)
			sord = "";
		String qwery = request.getParameter("qwery");
		if (qwery == null)
			qwery = "";
		String nd = request.getParameter("nd");
		if (nd == null)
			nd = ""; // 未知参数
		String ini = request.getParameter("ini");
		if (ini == null)
			ini = ""; // 未知参数
		String page = request.getParameter("page");// 当前页
		if (page == null)
			page = "1";
		String sidx = request.getParameter("sidx");// 排序字段
		// sidx is pasted into ORDER BY, so anything but word characters falls back to xlh; sorting
		// is always ascending.
		if (sidx == null || !sidx.matches("\\w+"))
			sidx = "xlh";
		String rows = request.getParameter("rows");// 每页行数
		if (rows == null)
			rows = "20";
		String search = request.getParameter("search");// 是否重新统计记录数
		if (search == null)
			search = "";
		Long opentime = System.currentTimeMillis();
		ActionForward forward = null;
		try {
			if (operation.equals("query_more")) {
				String queryfields = request.getParameter("queryfields");
				if (queryfields == null)
					queryfields = "";
				String insertfileds = "";
				String insertfiledvalues = "";
				String[] ps = queryfields.split(",");
				String contions = "";
				// The row filter depends on the caller. The admin account sees every user except
				// admin. A caller whose yhfl is "1" sees only yhfl '2' users whose dwbm is in the
				// getGlfw list. Anyone else matches only rows with one fixed yhbm literal.
				if (userInfo.getYhbm().equals("admin")) {
					contions = " yhbm!='admin'";
				} else if (userInfo.getYhfl().equals("1")) {// 只查询管理范围内单位的普通用户
					contions = " yhbm!='admin' and yhfl='2' and dwbm in (" + userInfo.getGlfw() + ")";
				} else {

					contions = " yhbm='wsssss' ";

				}
				// Each queryfields name adds an equality test when its parameter is non-empty, and
				// single quotes are doubled so the value stays inside the SQL literal. The pattern
				// also admits empty names, such as the single entry produced by splitting an empty
				// queryfields.
				for (int i = 0; i < ps.length; i++) {
					if (!ps[i].matches("\\w*"))
						throw new Exception("字段名不合法：" + ps[i]);
					String paras = request.getParameter(ps[i]) == null ? "" : request.getParameter(ps[i]);
					if (paras.length() > 0) {
						contions = contions + " and " + ps[i] + "='" + paras.replace("'", "''") + "'";
					}
				}
				// The count query is rerun only when search is "true". Otherwise the figure cached
				// by an earlier search is reused, and a missing cache reads as 0 and forces page
				// 0.
				String zjls = (String) request.getSession().getAttribute(callback + "_recordcount");
				if (zjls == null)
					zjls = "0";
				int jls = Integer.parseInt(zjls);
				if (search.equals("true")) {
					DBResult rs = db.getDataBySqlT("SELECT count(*) zjls FROM XT_YHXX where " + contions);
					request.getSession().setAttribute(callback + "_recordcount", rs.getString(0, 0));
					zjls = rs.getString(0, 0);
					if (rs.getInt(0, 0) == 0) {
						page = "0";
					} else {
						page = "1";
					}
					jls = Integer.parseInt(zjls);
				} else {
					if (jls == 0)
						page = "0";
				}
				int istart = 0;
				int iend = 0;
				int ipage = Integer.parseInt(page);
				int irows = Integer.parseInt(rows);
				// Window for ROWNUM paging: page 3 with 20 rows gives rows 41 to 60. Page 0 gives
				// istart -19 and iend 0; iend is raised to 1, so at most the first row is read.
				istart = ((ipage - 1) * irows) + 1;
				iend = ipage * irows;
				if (iend == 0)
					iend = 1;
				// The innermost query sorts, the middle one numbers the sorted rows and stops at
				// iend, and the outer one drops rows before istart. Numbering outside the ORDER BY
				// keeps RN in sort order.
				DBResult rs = db.getDataBySqlT("SELECT * FROM "
						+ " (SELECT A.*, ROWNUM RN  FROM (SELECT * FROM VIEW_XT_YHXX where " + contions + " order by " + sidx
						+ " asc ) A " + " WHERE ROWNUM <= " + iend + "  ) " + " WHERE RN >= " + istart + " ");
				JSONStringer json = new JSONStringer();
				json.object();
				json.key("records").value(jls);
				json.key("page").value(ipage);
				// Pages round up: 45 records at 20 rows give 2.25, which is sent as total 3.
				double zy = jls / (double) irows;
				json.key("total").value((int) Math.ceil(zy));
				json.key("recordcount").value(jls);
				json.key("msg").value("ddddd");
				json.key("rows");
				json.array();
				if (rs.getRecordCount() > 0) {
					for (int i = 0; i < rs.getRecordCount(); i++) {
						json.object();
						for (int j = 0; j < rs.getColumnLabelList().length; j++) {
							json.key((rs.getColumnLabelList()[j]).toLowerCase()).value(rs.getString(i, j));
						}
						json.endObject();
					}
				}
				json.endArray();
				json.endObject();
				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/json; charset=utf-8");
				if (callback.length() == 0) {
					response.getWriter().print(json.toString());
				} else {
					response.getWriter().print(callback + "(" + json.toString() + ")");
				}
			}
			if (operation.equals("query_one")) {
				// xlh is matched with LIKE, so a value holding % or _ can return several rows. The
				// getYhfw condition appended after "and" further limits which rows come back.
				String xlh = request.getParameter("xlh") == null ? "" : request.getParameter("xlh");
				DBResult rs = db.getDataBySqlT("SELECT * FROM VIEW_XT_YHXX WHERE  xlh like '" + xlh.replace("'", "''") + "' and"
						+ tools.getYhfw(userInfo));

				JSONStringer json = new JSONStringer();
				json.object();

				json.key("total").value(rs.getRecordCount());
				json.key("recordcount").value(rs.getRecordCount());
				json.key("msg").value("ddddd");

				// Column labels are joined by semicolons in result order; for example, labels XLH
				// and YHBM give "xlh;yhbm".
				String fieldlist = "";
				for (int j = 0; j < rs.getColumnLabelList().length; j++) {
					if (j == 0) {
						fieldlist = (rs.getColumnLabelList()[j]).toLowerCase();
					} else {
						fieldlist = fieldlist + ";" + (rs.getColumnLabelList()[j]).toLowerCase();
					}
				}
				json.key("fieldlist").value(fieldlist);
				json.key("rows");
				json.array();
				if (rs.getRecordCount() > 0) {
					for (int i = 0; i < rs.getRecordCount(); i++) {
						json.object();
						for (int j = 0; j < rs.getColumnLabelList().length; j++) {
							json.key(rs.getColumnLabelList()[j].toLowerCase()).value(rs.getString(i, j));
						}
						json.endObject();
					}
				}
				json.endArray();
				json.endObject();
				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/json; charset=utf-8");
				response.getWriter().print(json.toString());
			}

			if (operation.equals("add")) {
				String savefields = request.getParameter("savefields");

				String insertfileds = "";
				String insertfiledvalues = "";
				// A missing savefields parameter makes split throw, and the outer catch turns that
				// into a code 500 reply.
				String[] ps = savefields.split(",");
				Object[] params = new Object[ps.length];
				for (int i = 0; i < ps.length; i++) {
					if (!ps[i].matches("\\w+"))
						throw new Exception("字段名不合法：" + ps[i]);
					params[i] = request.getParameter(ps[i]) == null ? "" : request.getParameter(ps[i]);
					// A listed xlh is never taken from the request but from the sequence, so the
					// reply echoes the generated number.
					if (ps[i].equals("xlh")) {
						params[i] = db.getDataBySqlT("select seq_xt_yhxx_xlh.nextval xlh from dual").getInt(0, 0);
					}
					if (i == 0) {
						insertfileds = ps[i];
						insertfiledvalues = "?";
					} else {
						insertfileds = insertfileds + "," + ps[i];
						insertfiledvalues = insertfiledvalues + "," + "?";
					}
				}
				// 新增的用户须在管理范围内
				if (db.getDataBySqlPT("select count(*) from (select cast(? as varchar2(50)) yhbm,cast(? as varchar2(2)) yhfl,"
						+ "cast(? as varchar2(20)) dwbm from dual) where" + tools.getYhfw(userInfo), new String[] { request.getParameter("yhbm"),
						request.getParameter("yhfl"), request.getParameter("dwbm") }).getInt(0, 0) == 0)
					throw new Exception("无权新增该用户");
				// Reached only if the check above found that the yhbm, yhfl and dwbm parameters,
				// cast into a one-row table, satisfy the getYhfw condition. Those three are read
				// even when savefields leaves them out.
				int xlh = db.executeUpdate("insert into xt_yhxx(" + insertfileds + ")values(" + insertfiledvalues + ")", params);
				JSONStringer json = new JSONStringer();
				json.object();
				if (xlh > 0) {
					json.key("code").value("200");
					json.key("msg").value("数据新增成功");
					json.key("data");
					json.object();
					for (int i = 0; i < ps.length; i++) {
						json.key(ps[i]).value(params[i]);
					}
					json.endObject();
				} else {
					json.key("code").value("500");
					json.key("msg").value("数据新增失败");
				}
				json.endObject();
				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/json; charset=utf-8");
				response.getWriter().print(json.toString());
			}
			if (operation.equals("edit")) {
				String savefields = request.getParameter("savefields");

				String updatefileds = "";

				String[] ps = savefields.split(",");

				// One extra slot is reserved: the last holds xlh for the trailing where xlh=?
				// placeholder.
				Object[] params = new Object[ps.length + 1];
				for (int i = 0; i < ps.length; i++) {
					if (!ps[i].matches("\\w+"))
						throw new Exception("字段名不合法：" + ps[i]);
					params[i] = request.getParameter(ps[i]) == null ? "" : request.getParameter(ps[i]);
					if (i == 0) {
						updatefileds = ps[i] + "=?";
					} else {
						updatefileds = updatefileds + "," + ps[i] + "=?";
					}
				}
				params[ps.length] = request.getParameter("xlh") == null ? "" : request.getParameter("xlh");
				// 修改前后的用户都须在管理范围内，未修改的字段取原值
				String yhfw = tools.getYhfw(userInfo);
				if (db.getDataBySqlPT("select count(*) from (select nvl(?,yhbm) yhbm,nvl(?,yhfl) yhfl,nvl(?,dwbm) dwbm from xt_yhxx where xlh=? and"
						+ yhfw + ") where" + yhfw, new String[] { request.getParameter("yhbm"), request.getParameter("yhfl"),
						request.getParameter("dwbm"), request.getParameter("xlh") }).getInt(0, 0) == 0)
					throw new Exception("无权修改该用户");
				int xlh = db.executeUpdate("update xt_yhxx set " + updatefileds + " where xlh=?", params);
				JSONStringer json = new JSONStringer();
				json.object();
				if (xlh > 0) {
					json.key("code").value("200");
					json.key("msg").value("数据修改成功");
					json.key("data");
					json.object();
					json.key("xlh").value(request.getParameter("xlh"));
					for (int i = 0; i < ps.length; i++) {
						json.key(ps[i]).value(request.getParameter(ps[i]) == null ? "" : request.getParameter(ps[i]));
					}
					json.endObject();
				} else {
					json.key("code").value("500");
					json.key("msg").value("数据修改失败");
				}
				json.endObject();
				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/json; charset=utf-8");
				response.getWriter().print(json.toString());
			}
			if (operation.equals("delete")) {
				String xlhstr = request.getParameter("xlh") == null ? "" : request.getParameter("xlh");
				// Each comma-separated id gets a placeholder; for example, "5,7" gives (?,?) with
				// both strings bound in order. An empty xlh still gives (?) bound to an empty
				// string.
				String[] xlhs = xlhstr.split(",");
				// 每个序列号对应一个占位符，只删除管理范围内的用户
				String para = "(";
				for (int i = 0; i < xlhs.length; i++) {
					if (i == 0) {
						para = para + "?";
					} else {
						para = para + "," + "?";
					}
				}
				para = para + ")";
				// Ids outside the getYhfw condition are left alone; if none is deleted, the reply
				// is code 500.
				int xlh = db.executeUpdate("delete from xt_yhxx where xlh in " + para + " and" + tools.getYhfw(userInfo), xlhs);
				JSONStringer json = new JSONStringer();
				json.object();
				if (xlh > 0) {
					json.key("code").value("200");
					json.key("msg").value("数据删除成功");
				} else {
					json.key("code").value("500");
					json.key("msg").value("数据删除失败");
				}
				json.endObject();
				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/json; charset=utf-8");
				response.getWriter().print(json.toString());
			}
		} catch (Exception e) {
			JSONStringer json = new JSONStringer();
			json.object();
			json.key("code").value("500");
			json.key("msg").value(e.getMessage());
			json.endObject();
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/json; charset=utf-8");
			response.getWriter().print(json.toString());
		}
		// Null because the reply is already written, so Struts forwards nowhere.
		return forward;
	}
}
