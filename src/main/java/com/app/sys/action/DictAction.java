/*
 * Serves Struts requests that list, read, add, change and delete rows of a dictionary table (rows
 * with dictname 'rk_xzqh') and, in the nested Xt_Yhqx_Action, of a user table. Each execute fills
 * request parameters with defaults, then branches on "operation" and prints JSON straight to the
 * response. The paged queries keep the total count in the HTTP session under callback +
 * "_recordcount", so a request with search=true has to run first; later page requests reuse that
 * count. Both classes build that key the same way. Any exception inside a branch is answered as
 * JSON with code "500" and the exception message.
 */
package com.app.sys.action;

import com.app.common.UserInfo;
import com.app.common.tools;
import com.app.sys.form.DictForm;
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

public class DictAction extends Action {
	/**
	 * One DBImpl is created when the class loads and is used by every request this action handles.
	 */
	private static DBImpl db = DBFactory.getDBImpl();

	/**
	 * Reads a whole file into memory in 1000-byte chunks. On a missing file or a read error it
	 * prints the stack trace and returns null instead of throwing.
	 */
	public static byte[] getBytes(String filePath) {
	    byte[] buffer = null;
	    try {
	      File file = new File(filePath);
	      FileInputStream fis = new FileInputStream(file);
	      ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
	      byte[] b = new byte[1000];
	      int n;
	      // read returns -1 at end of file, and the last chunk may be shorter than 1000, so only
	      // the first n bytes of b are copied.
	      while ((n = fis.read(b)) != -1) {
	        bos.write(b, 0, n);
	      }
	      fis.close();
	      bos.close();
	      buffer = bos.toByteArray();
	    } catch (FileNotFoundException ex1) {
	      ex1.printStackTrace();
	    } catch (IOException ex2) {
	      ex2.printStackTrace();
	    }
	    return buffer;
	  }


	/**
	 * Handles one request and always returns the null forward, so the JSON printed below is the
	 * whole response. An operation value that matches no branch leaves the body empty.
	 */
	public ActionForward execute(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String operation = request.getParameter("operation");
		if (operation == null) {
			operation = "";
		}
		String callback = request.getParameter("callback");// 回调函数
		System.out.println(callback);
		// The callback is echoed as a JSONP function name and is also part of the session key. Any
		// value with characters other than letters, digits, underscore or dot becomes "", which
		// turns off the wrapper and makes the key just "_recordcount".
		if (callback == null || !callback.matches("[\\w.]+")) {
			callback = "";
		}
		String sord = request.getParameter("sord");// 排序方法
		System.out.println("sord:" + sord);
		if (sord == null) {
			sord = "";
		}
		String qwery = request.getParameter("qwery");
		System.out.println("qwery:" + qwery);
		if (qwery == null) {
			qwery = "";
		}
		String nd = request.getParameter("nd");
		System.out.println("nd:" + nd);
		if (nd == null) {
			nd = "";
		}
		String ini = request.getParameter("ini");// jqgrid 将会返回“ini”的参数
		System.out.println("ini:" + ini);
		if (ini == null) {
			ini = "";
		}
		String page = request.getParameter("page");// 当前页
		System.out.println("page:" + page);
		// page and rows are parsed with Integer.parseInt further down. A non-numeric value throws
		// NumberFormatException, which the catch turns into a code-500 reply.
		if (page == null) {
			page = "1";
		}
		String sidx = request.getParameter("sidx");// 排序字段
		System.out.println("sidx:" + sidx);
		// sidx is pasted into ORDER BY, so only a single word of letters, digits and underscores
		// is accepted. Anything else sorts by xlh.
		if (sidx == null || !sidx.matches("\\w+")) {
			sidx = "xlh";
		}
		String rows = request.getParameter("rows");// 每页的记录数量
		System.out.println("rows:" + rows);
		if (rows == null) {
			rows = "20";
		}
		String search = request.getParameter("search");// 是否查询数量
		System.out.println("search:" + search);
		if (search == null) {
			search = "";
		}

		long time1 = System.currentTimeMillis();

		ActionForward forward = null;
		DictForm dictForm = (DictForm) actionForm;
		try {


			if (operation.equals("query_more")) {

				// If the form gives null here, length() throws and the catch answers with code
				// 500.
				String dictcode = dictForm.getDictcode();
				String xlh = dictForm.getXlh();
				
				// An empty dictcode becomes "%". The query also adds "%" after dictcode, so it is
				// a prefix match. xlh gets no trailing "%", so a non-empty xlh matches exactly
				// unless it holds its own wildcards.
				if(dictcode.length()==0)
				{
					dictcode="%";
				}
				if(xlh.length()==0)
				{
					xlh="%";
				}
				// 转义单引号，防止拼接 SQL 时被注入
				dictcode = dictcode.replace("'", "''");
				xlh = xlh.replace("'", "''");

				//记录数量
				String zjls = (String) request.getSession().getAttribute(
						callback + "_recordcount");
				// With no count cached for this callback, the count starts at 0.
				if (zjls == null) {
					zjls = "0";
				}
				int jls = Integer.parseInt(zjls);

				// search=true recounts, stores the new count in the session, and resets the page
				// to 1, or to 0 when nothing matches. This ignores the page the client asked for.
				if (search.equals("true")) {
					DBResult rs = db
							.getDataBySqlT("SELECT count(*) zjls FROM ZH_DICTVALUE where dictname='rk_xzqh' and dictcode like '"
									+ dictcode +"%' and xlh like '" + xlh + "'"  );
					request.getSession().setAttribute(callback + "_recordcount",
							rs.getString(0, 0));

					zjls = rs.getString(0, 0);// 总记录数

					if (rs.getInt(0, 0) == 0) {
						page = "0";
					} else {
						page = "1";
					}
					jls = Integer.parseInt(zjls);
				} else {
					// Without a recount, the requested page is kept unless the cached count is 0.
					if (jls == 0) {

						page = "0";
					}
				}

				int istart = 0;
				int iend = 0;
				int ipage = Integer.parseInt(page);
				int irows = Integer.parseInt(rows);
				// Example: page 3 with rows 20 gives istart 41 and iend 60. Page 0 gives istart
				// -19 and iend 0.
				istart = (ipage -1) * irows + 1;
				iend = ipage * irows;
				// For page 0, iend is raised to 1 so the ROWNUM bound below is at least 1.
				if (iend == 0) {
					iend = 1;
				}

				// Oracle ROWNUM paging. The inner select sorts, the middle one numbers rows as RN
				// and stops at iend, and the outer one drops rows below istart. Sorting is always
				// ascending; sord is not applied.
				DBResult rs = db
						.getDataBySqlT("SELECT * FROM  (SELECT A.*, ROWNUM RN  FROM (SELECT * FROM ZH_DICTVALUE where dictname='rk_xzqh' and dictcode like '"
								+ dictcode + "%' and xlh like '" + xlh +   "' order by "
								+ sidx
								+ " asc ) A  WHERE ROWNUM <= "
								+ iend
								+ "  )  WHERE RN >= "
								+ istart
								+ " ");

				JSONStringer json = new JSONStringer();
				json.object();
				json.key("records").value(jls);
				json.key("page").value(ipage);
				// Pages are rounded up. Example: 45 records at 20 rows gives 2.25, so total is 3.
				// With 0 records, total is 0.
				double zy = jls / (double) irows;
				json.key("total").value((int) Math.ceil(zy));
				json.key("recordcount").value(jls);
				json.key("msg").value("ddddd");

				json.key("rows");

				json.array();
				if (rs.getRecordCount() > 0) {
					for (int i = 0; i < rs.getRecordCount(); i++) {
						json.object();
						// Each row becomes an object keyed by lowercase column labels, including
						// RN, and every value is sent as a string.
						for (int j = 0; j < rs.getColumnLabelList().length; j++) {
							json.key(rs.getColumnLabelList()[j].toLowerCase())
									.value(rs.getString(i, j));
						}
						json.endObject();
					}
				}
				json.endArray();
				json.endObject();

				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/json; charset=utf-8");
				// With a callback "cb" the body is cb({...}); without one it is plain JSON.
				if (callback.length() == 0) {
					response.getWriter().print(json.toString());
				} else {
					response.getWriter().print(
							callback + "(" + json.toString() + ")");
				}

			}

			// Reads one entry by xlh. The inner join with zh_dictnamedefine drops entries whose
			// dictname has no match there, and DICTVERSION is sent as dictnamemc. A null xlh is
			// concatenated as the text null.
			if (operation.equals("query_one")) {

				String xlh = dictForm.getXlh();
				if (xlh != null) {
					xlh = xlh.replace("'", "''");
				}

				DBResult rs = db
						.getDataBySqlT("SELECT a.XLH,a.DICTCODE,a.DICTVALUE,a.DICTNAME,a.PY,a.ZT,b.DICTVERSION as DICTNAMEMC FROM ZH_DICTVALUE a,zh_dictnamedefine b WHERE a.dictname = 'rk_xzqh' and a.DICTNAME=b.DICTNAME and  a.xlh like '"
								+ xlh + "' ");
				JSONStringer json = new JSONStringer();
				json.object();

				// There is no paging here, so total and recordcount are both the number of rows
				// returned.
				json.key("total").value(rs.getRecordCount());

				json.key("recordcount").value(rs.getRecordCount());
				json.key("msg").value("ddddd");

				json.key("rows");
				json.array();
				if (rs.getRecordCount() > 0) {
					for (int i = 0; i < rs.getRecordCount(); i++) {
						json.object();
						for (int j = 0; j < rs.getColumnLabelList().length; j++) {
							json.key(rs.getColumnLabelList()[j].toLowerCase())
									.value(rs.getString(i, j));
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

				
				// The next sequence value is taken before the insert so the new xlh can be
				// returned in data. py is fixed to "zdz" and zt to 0.
				int newXlh = db.getDataBySqlT("select seq_xlh.nextval xlh from dual").getInt(0, 0);

				Object[] params = { dictForm.getDictcode(),
						dictForm.getDictvalue(), "zdz", dictForm.getDictname(),
						0,newXlh };
				int xlh = db
						.executeUpdate(
								"insert into zh_dictvalue(dictcode,dictvalue,py,dictname,zt,xlh)values(?,?,?,?,?,?)",
								params);

				JSONStringer json = new JSONStringer();
				json.object();

				// The executeUpdate result is treated as a row count: above 0 is success,
				// otherwise code 500.
				if (xlh > 0) {
					json.key("code").value("200");
					json.key("msg").value("数据新增成功");
					json.key("data");
					json.object();
					json.key("xlh").value(newXlh);
					json.key("dictname").value(dictForm.getDictname());
					json.key("dictcode").value(dictForm.getDictcode());
					json.key("dictvalue").value(dictForm.getDictvalue());
					json.endObject();

				} else {

					json.key("code").value("500");
					json.key("msg").value("数据新增失败");

				}
				;
				json.endObject();

				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/json; charset=utf-8");

				response.getWriter().print(json.toString());

			}
			// Updates dictcode, dictvalue, py and dictname of the row with the form's xlh. zt is
			// left unchanged.
			if (operation.equals("edit")) {

				Object[] params = { dictForm.getDictcode(),
						dictForm.getDictvalue(), "zdz", dictForm.getDictname(),
						dictForm.getXlh() };
				int xlh = db
						.executeUpdate(
								"update zh_dictvalue set dictcode=?,dictvalue=?,py=?,dictname=? where xlh=?",
								params);

				JSONStringer json = new JSONStringer();
				json.object();

				if (xlh > 0) {
					json.key("code").value("200");
					json.key("msg").value("数据修改成功");
					json.key("data");
					json.object();
					json.key("xlh").value(dictForm.getXlh());
					json.key("dictname").value(dictForm.getDictname());
					json.key("dictcode").value(dictForm.getDictcode());
					json.key("dictvalue").value(dictForm.getDictvalue());
					json.endObject();

				} else {

					json.key("code").value("500");
					json.key("msg").value("数据修改失败");

				}
				;
				json.endObject();

				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/json; charset=utf-8");

				response.getWriter().print(json.toString());

			}
			// Deletes the single row with the form's xlh. No match gives the code-500 "delete
			// failed" reply.
			if (operation.equals("delete")) {

				Object[] params = { dictForm.getXlh() };
				int xlh = db.executeUpdate(
						"delete from zh_dictvalue where xlh=?", params);

				JSONStringer json = new JSONStringer();
				json.object();

				if (xlh > 0) {
					json.key("code").value("200");
					json.key("msg").value("数据删除成功");

				} else {

					json.key("code").value("500");
					json.key("msg").value("数据删除失败");

				}
				;
				json.endObject();

				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/json; charset=utf-8");

				response.getWriter().print(json.toString());

			}

		} catch (Exception e) {

			// e.getMessage() may be null, for example for a NullPointerException, so msg can come
			// out as JSON null.
			JSONStringer json = new JSONStringer();
			json.object();
			json.key("code").value("500");
			json.key("msg").value(e.getMessage());
			;
			json.endObject();

			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/json; charset=utf-8");

			response.getWriter().print(json.toString());

		}
		;

		return forward;
	}
	
	 /**
	  * Inserts one fixed row into zh_dictvalue outside the web container and prints what
	  * executeUpdate returns.
	  */
	 public static void main(String[] args)
	 {
	 DBImpl  db = DBFactory.getDBImpl();
	 Object[] params = {"001","字典值","zdz","rk_test",0 };
	 int xlh = db.executeUpdate(
	 "insert into zh_dictvalue(dictcode,dictvalue,py,dictname,zt)values(?,?,?,?,?)",
	 params);
	 
	 System.out.println(xlh);
	 }


	/**
	 * Serves the user table with the same operations and reply format as the outer class. The rows
	 * each caller may see or change are limited by the logged-in user taken from the request.
	 */
	public static class Xt_Yhqx_Action extends Action {
		private static DBImpl db = DBFactory.getDBImpl();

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
		    } catch (FileNotFoundException ex1) {
		      ex1.printStackTrace();
		    } catch (IOException ex2) {
		      ex2.printStackTrace();
		    }
		    return buffer;
		  }


		public ActionForward execute(ActionMapping actionMapping,
				ActionForm actionForm, HttpServletRequest request,
				HttpServletResponse response) throws Exception {
			
			
			// Must run before the first getParameter, or form bodies are not decoded as UTF-8.
			request.setCharacterEncoding("UTF-8");
			UserInfo userInfo = tools.getUserInfo(request);
			String operation = request.getParameter("operation");
			if (operation == null) {
				operation = "";
			}
			String callback = request.getParameter("callback");// 回调函数
			System.out.println(callback);
			if (callback == null || !callback.matches("[\\w.]+")) {
				callback = "";
			}
			String sord = request.getParameter("sord");// 排序方法
			System.out.println("sord:" + sord);
			if (sord == null) {
				sord = "";
			}
			String qwery = request.getParameter("qwery");
			System.out.println("qwery:" + qwery);
			if (qwery == null) {
				qwery = "";
			}
			String nd = request.getParameter("nd");
			System.out.println("nd:" + nd);
			if (nd == null) {
				nd = "";
			}
			String ini = request.getParameter("ini");// jqgrid 将会返回“ini”的参数
			System.out.println("ini:" + ini);
			if (ini == null) {
				ini = "";
			}
			String page = request.getParameter("page");// 当前页
			System.out.println("page:" + page);
			if (page == null) {
				page = "1";
			}
			String sidx = request.getParameter("sidx");// 排序字段
			System.out.println("sidx:" + sidx);
			if (sidx == null || !sidx.matches("\\w+")) {
				sidx = "xlh";
			}
			String rows = request.getParameter("rows");// 每页的记录数量
			System.out.println("rows:" + rows);
			if (rows == null) {
				rows = "20";
			}
			String search = request.getParameter("search");// 是否查询数量
			System.out.println("search:" + search);
			if (search == null) {
				search = "";
			}

			long time1 = System.currentTimeMillis();

			ActionForward forward = null;
			try {


				if (operation.equals("query_more")) {

					// queryfields is a comma-separated list of parameter names. Each name whose
					// parameter is non-empty becomes an equality filter.
					String queryfields = request.getParameter("queryfields") == null ? "" : request.getParameter("queryfields");
					String insertfileds="";
					String insertfiledvalues="";
					String[] ps =queryfields.split(",");
					
					

					String contions = "";
					// The base condition depends on the caller. "admin" sees every user but admin.
					// A user with yhfl "1" sees yhfl '2' users whose dwbm is in the getGlfw list,
					// which is pasted raw into IN(). Any other user is limited to rows whose yhbm
					// equals the fixed literal below.
					if(userInfo.getYhbm().equals("admin"))
					{
						contions = " yhbm!='admin'";
						
					}
					else
					{
						if(userInfo.getYhfl().equals("1") )
						{
							contions = " yhbm!='admin' and yhfl='2' and dwbm in ("+ userInfo.getGlfw() +")";
						}
						else
						{
							//不是管理员用户没有权限
							contions = " yhbm='wsssss' ";
						}
					}
					

					for (int i = 0; i < ps.length; i++) {
						// The pattern "\\w*" also allows an empty name. "".split(",") yields one
						// empty string, so an empty queryfields adds no filter. Example:
						// queryfields "dwbm" with dwbm=0101 adds " and dwbm='0101'".
						if (!ps[i].matches("\\w*")) {
							throw new Exception("字段名不合法：" + ps[i]);
						}
						String paras = request.getParameter(ps[i]) == null ? "" : request.getParameter(ps[i]);
						if (paras.length() > 0) {
							contions += " and " + ps[i] + "='" + paras.replace("'", "''") + "'";
						}
					}
					
					//记录数量
					String zjls = (String) request.getSession().getAttribute(
							callback + "_recordcount");
					if (zjls == null) {
						zjls = "0";
					}
					int jls = Integer.parseInt(zjls);

					// The count is taken from XT_YHXX but the rows come from VIEW_XT_YHXX, both
					// under the same condition.
					if (search.equals("true")) {
						DBResult rs = db
								.getDataBySqlT("SELECT count(*) zjls FROM XT_YHXX where " +contions);
						request.getSession().setAttribute(callback + "_recordcount",
								rs.getString(0, 0));

						zjls = rs.getString(0, 0);// 总记录数

						if (rs.getInt(0, 0) == 0) {
							page = "0";
						} else {
							page = "1";
						}
						jls = Integer.parseInt(zjls);
					} else {
						if (jls == 0) {

							page = "0";
						}
					}

					int istart = 0;
					int iend = 0;
					int ipage = Integer.parseInt(page);
					int irows = Integer.parseInt(rows);
					istart = (ipage -1) * irows + 1;
					iend = ipage * irows;
					if (iend == 0) {
						iend = 1;
					}

					DBResult rs = db
							.getDataBySqlT("SELECT * FROM  (SELECT A.*, ROWNUM RN  FROM (SELECT * FROM VIEW_XT_YHXX where "
									+  contions + " order by "
									+ sidx
									+ " asc ) A  WHERE ROWNUM <= "
									+ iend
									+ "  )  WHERE RN >= "
									+ istart
									+ " ");

					JSONStringer json = new JSONStringer();
					json.object();
					json.key("records").value(jls);
					json.key("page").value(ipage);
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
								json.key(rs.getColumnLabelList()[j].toLowerCase())
										.value(rs.getString(i, j));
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
						response.getWriter().print(
								callback + "(" + json.toString() + ")");
					}

				}

				if (operation.equals("query_one")) {

					String xlh = request.getParameter("xlh") == null ? "" : request.getParameter("xlh");

					// The getYhfw text is spliced right after "and" with no space between them.
					DBResult rs = db
							.getDataBySqlT("SELECT * FROM VIEW_XT_YHXX WHERE  xlh like '"
									+ xlh.replace("'", "''") + "' and" + tools.getYhfw(userInfo));
					JSONStringer json = new JSONStringer();
					json.object();

					json.key("total").value(rs.getRecordCount());

					json.key("recordcount").value(rs.getRecordCount());
					json.key("msg").value("ddddd");
					
					// Column labels are joined with ";", for example "xlh;yhbm;dwbm". The list is
					// built from the result's labels even when no row matched.
					String fieldlist="";
					for (int j = 0; j < rs.getColumnLabelList().length; j++) {
						if(j==0)
						{
							fieldlist = rs.getColumnLabelList()[j].toLowerCase();;
						}
						else
						{
							fieldlist +=  ";"+rs.getColumnLabelList()[j].toLowerCase() ;;
						}
						
						}
					
					json.key("fieldlist").value(fieldlist);
					
					

					json.key("rows");
					json.array();
					if (rs.getRecordCount() > 0) {
						for (int i = 0; i < rs.getRecordCount(); i++) {
							json.object();
							for (int j = 0; j < rs.getColumnLabelList().length; j++) {
								json.key(rs.getColumnLabelList()[j].toLowerCase())
										.value(rs.getString(i, j));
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

					// savefields is required; when it is absent, split throws and the reply is
					// code 500. Its names become both the insert columns and the parameters read
					// for their values.
					String savefields = request.getParameter("savefields") ;
					String insertfileds="";
					String insertfiledvalues="";
					String[] ps =savefields.split(",");
					
					Object[] params = new Object[ps.length];
					for (int i = 0; i < ps.length; i++) {
						if (!ps[i].matches("\\w+")) {
							throw new Exception("字段名不合法：" + ps[i]);
						}
						params[i] = request.getParameter(ps[i]) == null ? "" : request.getParameter(ps[i]);
						// A field named xlh gets the next sequence value in place of the submitted
						// one. Other absent fields are stored as "".
						if(ps[i].equals("xlh"))
						{
							int xlh = db.getDataBySqlT("select seq_xlh.nextval xlh from dual").getInt(0, 0);
							params[i] = xlh;
						}
						
						// Example: savefields "xlh,yhbm,dwbm" gives insert into
						// xt_yhxx(xlh,yhbm,dwbm)values(?,?,?).
						if(i==0)
						{
							insertfileds = ps[i];
							insertfiledvalues = "?";
						}
						else
						{
							insertfileds +=","+ps[i];
							insertfiledvalues += "," +"?";
						}
					}

					
					// 新增的用户须在管理范围内
					if (db.getDataBySqlPT("select count(*) from (select cast(? as varchar2(50)) yhbm,cast(? as varchar2(2)) yhfl,"
							+ "cast(? as varchar2(20)) dwbm from dual) where" + tools.getYhfw(userInfo), new String[] { request.getParameter("yhbm"),
							request.getParameter("yhfl"), request.getParameter("dwbm") }).getInt(0, 0) == 0) {
						throw new Exception("无权新增该用户");
					}
					int xlh = db
							.executeUpdate(
									"insert into xt_yhxx("+insertfileds  +")values("+insertfiledvalues+")",
									params);

					JSONStringer json = new JSONStringer();
					json.object();

					if (xlh > 0) {
						json.key("code").value("200");
						json.key("msg").value("数据新增成功");
						json.key("data");
						json.object();
						// data echoes every saved field with the value actually bound, including
						// the sequence xlh.
						for (int i = 0; i < ps.length; i++) {
							json.key(ps[i]).value(params[i]);
					    }
						json.endObject();

					} else {

						json.key("code").value("500");
						json.key("msg").value("数据新增失败");

					}
					;
					json.endObject();

					response.setCharacterEncoding("UTF-8");
					response.setContentType("application/json; charset=utf-8");

					response.getWriter().print(json.toString());

				}
				if (operation.equals("edit")) {

					
					
					String savefields = request.getParameter("savefields") ;
					String updatefileds="";
					String[] ps =savefields.split(",");
					
					
					// One extra slot holds xlh for the WHERE clause, so the placeholders and
					// values stay in step.
					Object[] params = new Object[ps.length+1];
					for (int i = 0; i < ps.length; i++) {
						if (!ps[i].matches("\\w+")) {
							throw new Exception("字段名不合法：" + ps[i]);
						}
						params[i] = request.getParameter(ps[i]) == null ? "" : request.getParameter(ps[i]);
						if(i==0)
						{
							updatefileds =ps[i] + "=?" ;
						}
						else
						{
							updatefileds += "," +ps[i] + "=?" ;
						}
					}
					
					// Example: savefields "yhmc,dwbm" gives set yhmc=?,dwbm=? where xlh=?, with
					// three parameters, xlh last.
					params[ps.length]  = request.getParameter("xlh") == null ? "" : request.getParameter("xlh");
					
					
					// 修改前后的用户都须在管理范围内，未修改的字段取原值
					String yhfw = tools.getYhfw(userInfo);
					// Loads the existing row only if it is in scope. Each absent parameter is
					// null, so nvl keeps the stored value. The scope is then applied again to the
					// merged values. The count is 0 when the row does not exist, lies outside
					// scope, or would move outside it.
					if (db.getDataBySqlPT("select count(*) from (select nvl(?,yhbm) yhbm,nvl(?,yhfl) yhfl,nvl(?,dwbm) dwbm from xt_yhxx where xlh=? and"
							+ yhfw + ") where" + yhfw, new String[] { request.getParameter("yhbm"), request.getParameter("yhfl"),
							request.getParameter("dwbm"), request.getParameter("xlh") }).getInt(0, 0) == 0) {
						throw new Exception("无权修改该用户");
					}
					int xlh = db
							.executeUpdate(
									"update xt_yhxx set " + updatefileds  +" where xlh=?",
									params);

					JSONStringer json = new JSONStringer();
					json.object();

					if (xlh > 0) {
						json.key("code").value("200");
						json.key("msg").value("数据修改成功");
						json.key("data");
						json.object();
						// data repeats the submitted values, not the values read back from the
						// table.
						json.key("xlh").value(request.getParameter("xlh"));
						for (int i = 0; i < ps.length; i++) {
							json.key(ps[i]).value(request.getParameter(ps[i]) == null ? "" : request.getParameter(ps[i]));
					    }
						json.endObject();

					} else {

						json.key("code").value("500");
						json.key("msg").value("数据修改失败");

					}
					;
					json.endObject();

					response.setCharacterEncoding("UTF-8");
					response.setContentType("application/json; charset=utf-8");

					response.getWriter().print(json.toString());

				}
				if (operation.equals("delete")) {
					
					// xlh may list several ids. Example: "5,7,9" becomes in (?,?,?) with three
					// parameters. An empty xlh binds one empty string.
					String xlhstr = request.getParameter("xlh") == null ? "" : request.getParameter("xlh");
					
					String[] xlhs = xlhstr.split(",");
					String para="(";
					Object[] params = new Object[xlhs.length];
					for (int i = 0; i < xlhs.length; i++) {
					     params[i] = xlhs[i];
					     if (i == 0) {
							para += "?";
					     } else {
							para += ",?";
					     }
					}
					para +=")";

					// 只删除管理范围内的用户
					int xlh = db.executeUpdate(
							"delete from xt_yhxx where xlh in " + para + " and" + tools.getYhfw(userInfo), params);

					JSONStringer json = new JSONStringer();
					json.object();

					if (xlh > 0) {
						json.key("code").value("200");
						json.key("msg").value("数据删除成功");

					} else {

						json.key("code").value("500");
						json.key("msg").value("数据删除失败");

					}
					;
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
				;
				json.endObject();

				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/json; charset=utf-8");

				response.getWriter().print(json.toString());

			}
			;

			return forward;
		}
		
		 /**
		  * Same stand-alone insert as the outer class, also into zh_dictvalue.
		  */
		 public static void main(String[] args)
		 {
		 DBImpl  db = DBFactory.getDBImpl();
		 Object[] params = {"001","字典值","zdz","rk_test",0 };
		 int xlh = db.executeUpdate(
		 "insert into zh_dictvalue(dictcode,dictvalue,py,dictname,zt)values(?,?,?,?,?)",
		 params);
		 
		 System.out.println(xlh);
		 }


	}
	
	

}
