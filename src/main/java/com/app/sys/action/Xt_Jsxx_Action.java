/*
 * Serves role records from table xt_jsxx as JSON, with the branch picked by the "operation"
 * request parameter: a paged list, a single lookup, an insert, a rewrite of one role's permission
 * rows in XT_JSQX, and a cascading delete. Each branch builds its SQL, runs it through the shared
 * static DBImpl and prints the JSON straight into the response. execute returns a null forward, so
 * Struts renders no view. The paged list reads a record count cached in the session under
 * "<callback>_recordcount", and only a search=true request refreshes it. Any exception thrown
 * inside a branch is reported as {"code":"500","msg":...}.
 */
package com.app.sys.action;

import com.app.common.tools;
import com.proudlion.db.DBExecResult;
import com.proudlion.db.DBFactory;
import com.proudlion.db.DBImpl;
import com.proudlion.db.DBResult;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONStringer;

/**
 * 系统管理——角色信息
 */

public class Xt_Jsxx_Action extends Action {

	// ~ Static fields/initializers
	// =============================================
	// 常用数据库操作方法封装
	private static DBImpl db = DBFactory.getDBImpl();

	// ~ Methods
	// ================================================================
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
								 HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// 首先设置HttpServletRequest请求数据编码为UTF-8
		request.setCharacterEncoding("UTF-8");

		// 根据 request 取得相关参数信息到对应的 userinfo 对象
		tools.getUserInfo(request);

		// 获取客户端请求发送过来的变量
		String operation = request.getParameter("operation");// 操作标记，如add,edit,delete等
		if (operation == null)
			operation = "";

		String callback = request.getParameter("callback");// 回调标记，主要用于jsonp方式返回
		// callback is printed verbatim as the JSONP function name and also prefixes the session
		// key, so only word characters and dots are kept; anything else falls back to "", which
		// means plain JSON.
		if (callback == null || !callback.matches("[\\w.]+"))
			callback = "";

		String sord = request.getParameter("sord");// 排序方式，asc, desc
		if (sord == null)
			sord = "";

		String qwery = request.getParameter("qwery");// 查询标记
		if (qwery == null)
			qwery = "";

		String nd = request.getParameter("nd");// 返回数据标识
		if (nd == null)
			nd = "";

		String ini = request.getParameter("ini");// 首次加载标记
		if (ini == null)
			ini = "";

		// page and rows are later read with Integer.parseInt, so a non-numeric value throws and is
		// answered by the catch block with code 500.
		String page = request.getParameter("page");// 分页用参数，当前页码
		if (page == null)
			page = "1";

		String sidx = request.getParameter("sidx");// 排序字段，一般是xlh
		// sidx is pasted into the ORDER BY text, so it must be a single identifier; otherwise it
		// falls back to xlh.
		if (sidx == null || !sidx.matches("\\w+"))
			sidx = "xlh";

		String rows = request.getParameter("rows");// 分页用参数，每页记录数
		if (rows == null)
			rows = "20";

		String search = request.getParameter("search");// 是否查询状态，true，false
		if (search == null)
			search = "";

		long requestTime = System.currentTimeMillis();
		ActionForward forward = null;


		try {
			// 根据不同的operation 执行不同的操作，并根据实际需要来输出结果，包括JOSN格式的
			if (operation.equals("query_more")) {// 查询更多信息-分页方式
				String queryfields = request.getParameter("queryfields");// 查询条件传递的字段
				if (queryfields == null)
					queryfields = "";
				String insertfileds = "";
				String insertfiledvalues = "";
				String[] ps = queryfields.split(",");

				// The "1=1" seed lets every condition be appended as " and ...". For example,
				// queryfields "jsbm,jsmc" with jsbm=A and an empty jsmc gives "1=1 and jsbm='A'".
				String contions = "1=1";// 查询条件拼装，oracle
				for (int i = 0; i < ps.length; i++) {
					// Field names are pasted into the SQL, so each is limited to word characters.
					// An empty queryfields splits to one empty name, which passes this check and
					// adds no condition when no value is sent under that name.
					if (!ps[i].matches("\\w*"))
						throw new Exception("字段名不合法：" + ps[i]);
					String paras = request.getParameter(ps[i]) == null ? ""
							: request.getParameter(ps[i]);
					if (paras.length() > 0)
						contions = contions + " and " + ps[i] + "='" + paras.replace("'", "''")
								+ "'";
				}
				// 获取分页用参数信息
				String zjls = (String) request.getSession().getAttribute(
						callback + "_recordcount");
				if (zjls == null)// 记录总条数
					zjls = "0";
				// With no cached count this is 0, so a listing that has not been preceded by a
				// search reports zero records.
				int jls = Integer.parseInt(zjls);
				// A search recounts the rows, stores the count for later page requests, and jumps
				// to page 1, or to page 0 when nothing matches.
				if (search.equals("true")) {
					DBResult rs = db.getDataBySqlT(
							"SELECT count(*) zjls FROM xt_jsxx where "
									+ contions);
					// 查询语句中要添加 select count(*) zjls
					request.getSession().setAttribute(callback + "_recordcount",
							rs.getString(0, 0));
					zjls = rs.getString(0, 0);
					if (rs.getInt(0, 0) == 0)
						page = "0";
					else
						page = "1";
					jls = Integer.parseInt(zjls);
				} else {
					// A zero cached count also forces page 0, whatever page was requested.
					if (jls == 0)
						page = "0";
				}

				// 定义初始行记录位置点
				int istart = 0;
				int iend = 0;

				int ipage = Integer.parseInt(page);
				int irows = Integer.parseInt(rows);
				// Row window, 1-based and inclusive: page 2 with rows 20 gives istart 21 and iend
				// 40. Page 0 gives istart -19 and iend 0, which is raised to 1, so at most the
				// first row comes back.
				istart = (ipage - 1) * irows + 1;
				iend = ipage * irows;
				if (iend == 0)
					iend = 1;

				// Oracle paging: the inner query sorts ascending, the middle level keeps the first
				// iend rows and numbers them RN, and the outer level drops those below istart.
				DBResult rs = db.getDataBySqlT("SELECT * FROM  (SELECT A.*, ROWNUM RN  FROM (SELECT * FROM xt_jsxx where "
						+ contions
						+ " order by "
						+ sidx
						+ " asc ) A  WHERE ROWNUM <= "
						+ iend
						+ "  )  WHERE RN >= " + istart + " ");// oracle数据库

				JSONStringer json = new JSONStringer();
				json.object();
				json.key("records").value(jls);
				json.key("page").value(ipage);
				// Page count is rounded up: 45 records at 20 per page gives 2.25, so 3 pages.
				double zy = new Double(jls) / new Double(irows);
				json.key("total").value((int) Math.ceil(zy));

				json.key("recordcount").value(jls);
				json.key("msg").value("ddddd");

				json.key("rows");
				json.array();
				if (rs.getRecordCount() > 0)
					for (int i = 0; i < rs.getRecordCount(); i++) {
						json.object();
						// Each row becomes an object keyed by its lower-cased column label, and
						// every value is sent as a string.
						for (int j = 0; j < rs.getColumnLabelList().length; j++) {
							json.key(rs.getColumnLabelList()[j].toLowerCase())
									.value(rs.getString(i, j));
						}
						json.endObject();
					}
				json.endArray();
				json.endObject();

				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/json; charset=utf-8");

				// With a callback the JSON is wrapped as callback(...) for JSONP; without one it
				// is sent as is.
				if (callback.length() == 0)
					response.getWriter().print(json.toString());
				else
					response.getWriter().print(
							callback + "(" + json.toString() + ")");// 可以返回跨域信息

			}
			if (operation.equals("query_one")) {// 查询单条记录信息
				String xlh = request.getParameter("xlh") == null ? "" : request
						.getParameter("xlh");
				// The value is matched with LIKE, so % or _ in xlh match more than one row and
				// total can exceed 1.
				DBResult rs = db
						.getDataBySqlT("SELECT * FROM xt_jsxx WHERE  xlh like '"
								+ xlh.replace("'", "''") + "' ");// oracle数据库

				JSONStringer json = new JSONStringer();
				json.object();
				json.key("total").value(rs.getRecordCount());
				json.key("recordcount").value(rs.getRecordCount());
				json.key("msg").value("ddddd");
				// 返回字段列表
				String fieldlist = "";
				// Column labels are joined with semicolons, for example "xlh;jsbm;jsmc", so the
				// client learns the field order.
				for (int j = 0; j < rs.getColumnLabelList().length; j++) {
					if (j == 0)
						fieldlist = rs.getColumnLabelList()[j].toLowerCase();
					else
						fieldlist = fieldlist + ";"
								+ rs.getColumnLabelList()[j].toLowerCase();
				}
				json.key("fieldlist").value(fieldlist);

				json.key("rows");
				json.array();
				if (rs.getRecordCount() > 0)
					for (int i = 0; i < rs.getRecordCount(); i++) {
						json.object();
						for (int j = 0; j < rs.getColumnLabelList().length; j++) {
							json.key(rs.getColumnLabelList()[j].toLowerCase())
									.value(rs.getString(i, j));
						}
						json.endObject();
					}
				json.endArray();
				json.endObject();

				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/json; charset=utf-8");
				response.getWriter().print(json.toString());

			}

			if (operation.equals("add")) {// 单条数据新增，返回更新后（或新增）的数据信息
				String savefields = request.getParameter("savefields");
				String insertfileds = "";
				String insertfiledvalues = "";
				// A missing savefields throws here, and the error is reported by the catch block.
				String[] ps = savefields.split(",");
				Object[] params = new Object[ps.length];

				for (int i = 0; i < ps.length; i++) {
					// Column names are pasted into the statement, so they are checked. The values
					// go in as bound ? parameters.
					if (!ps[i].matches("\\w+"))
						throw new Exception("字段名不合法：" + ps[i]);
					params[i] = (request.getParameter(ps[i]) == null) ? ""
							: request.getParameter(ps[i]);
					// Any client value for xlh is discarded and replaced by the next value of the
					// sequence. The data reply echoes that generated number.
					if (ps[i].equals("xlh")) {
						params[i] = db
								.getDataBySqlT(
										"select seq_xt_jsxx_xlh.nextval xlh from dual")
								.getInt(0, 0);
					}
					// Builds the two parallel lists, for example "jsbm,jsmc" and "?,?", keeping
					// params in the same order.
					if (i == 0) {
						insertfileds = ps[i];
						insertfiledvalues = "?";
					} else {
						insertfileds = insertfileds + "," + ps[i];
						insertfiledvalues = insertfiledvalues + "," + "?";
					}
				}
				// 开始更新数据
				String sql = "insert into xt_jsxx(" + insertfileds + ")values("
						+ insertfiledvalues + ")";
				// The returned count decides the reply: above 0 is success; otherwise code 500 is
				// sent.
				int xlh = db.executeUpdate(sql, params);

				JSONStringer json = new JSONStringer();
				json.object();
				if (xlh > 0) {
					json.key("code").value("200");
					json.key("msg").value("数据新增成功");
					json.key("data");
					json.object();
					// The echoed data holds the submitted values plus the generated xlh, under the
					// names given in savefields.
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
				String insertedSwdm = request.getParameter("insertedswdm") == null ? "" : request.getParameter("insertedswdm");
				String deletedSwdm = request.getParameter("deletedswdm") == null ? "" : request.getParameter("deletedswdm");
				String roleid = request.getParameter("roleid") == null ? "" : request.getParameter("roleid");

				// The role's code jsbm is the key in XT_JSQX. Its quotes are doubled because it is
				// pasted into both statements below.
				String rolename = db.getDataBySqlPT("select jsbm from XT_JSXX where xlh=?", new String[] { roleid }).getString(0, 0).replace("'", "''");

				// 功能编码列表去掉引号后逐个加引号，空列表为''
				insertedSwdm = "'" + insertedSwdm.replace("'", "").replace(",", "','") + "'";
				deletedSwdm = "'" + deletedSwdm.replace("'", "").replace(",", "','") + "'";

				// The delete runs before the insert. The insert skips codes the role already holds
				// and takes only codes present in XT_YYXXGN.
				String[] sql = new String[2];
				sql[0] = "delete from XT_JSQX where jsbm='"+rolename+"' and qxbm in ("+deletedSwdm+")";
				sql[1] = "insert into XT_JSQX(xlh,jsbm,qxbm) select seq_xlh.nextval,'"+rolename+"',gnbm  from XT_YYXXGN where gnbm in ("+insertedSwdm+") and gnbm not in (select qxbm from XT_JSQX where jsbm='"+rolename+"')";
				// 开始更新数据
				DBExecResult result = db.execSqlBatch(sql);

				JSONStringer json = new JSONStringer();
				json.object();
				if (result.isSuccessed()) {
					json.key("code").value("200");
					json.key("msg").value("数据修改成功");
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
				String xlhstr = request.getParameter("xlh") == null ? "" : request
						.getParameter("xlh");
				String[] xlhs = xlhstr.split(",");

				// Every id goes through Long.parseLong, so the list holds numbers only: "3, 7"
				// gives "(3,7)". An empty or non-numeric id throws and is reported as 500.
				String para = "(";// 序列号须为数字
				for (int i = 0; i < xlhs.length; i++) {
					if (i == 0)
						para = para + Long.parseLong(xlhs[i].trim());
					else
						para = para + "," + Long.parseLong(xlhs[i].trim());
				}
				para = para + ")";

				// 开始删除数据
				String[] sql = new String[3];
				sql[0] = "delete from XT_JSQX where jsbm in (select jsbm from xt_jsxx where xlh in " + para + ") ";
				sql[1] = "delete from XT_YHJS where jsbm in (select jsbm from xt_jsxx where xlh in " + para + ") ";
				sql[2] = "delete from xt_jsxx where xlh in " + para;
				DBExecResult result = db.execSqlBatch(sql);

				JSONStringer json = new JSONStringer();
				json.object();
				if (result.isSuccessed()) {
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
			// The error reply carries the exception message as msg. It is plain JSON and is never
			// wrapped in the callback.
			JSONStringer json = new JSONStringer();
			json.object();
			json.key("code").value("500");
			json.key("msg").value(e.getMessage());
			json.endObject();
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/json; charset=utf-8");
			response.getWriter().print(json.toString());
		}

		// A null forward tells Struts the response has already been written.
		return forward;
	}
}
