/*
 * Serves JSON requests for the XT_YHXX user table and its XT_YHJS role links, picking a branch
 * from the "operation" parameter: paged list (query_more), single lookup (query_one), insert
 * (add), role grant/revoke (edit) and delete. Each branch builds SQL from request parameters plus
 * a scope condition derived from the logged-in UserInfo, runs it through the shared static db, and
 * writes JSON straight to the response. The edit branch hands comma-separated user lists to
 * editUserRightsBatch. Any exception in a branch is caught and reported as a code 500 JSON object,
 * and execute returns a null forward because the response is already written.
 */
package com.app.sys.action;

import com.app.common.UserInfo;
import com.app.common.tools;
import com.proudlion.db.DBExecResult;
import com.proudlion.db.DBFactory;
import com.proudlion.db.DBImpl;
import com.proudlion.db.DBResult;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONStringer;

public class Xt_Yhqx_Action extends Action {
  /**
   * One DBImpl from the factory, shared by every request this action serves; all reads and updates
   * below go through it.
   */
  private static DBImpl db = DBFactory.getDBImpl();

  public ActionForward execute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    // Set before the first getParameter call so request parameters are decoded as UTF-8.
    request.setCharacterEncoding("UTF-8");
    UserInfo userInfo = tools.getUserInfo(request);
    // get请求参数
    String operation = request.getParameter("operation");
    if (operation == null) {
      operation = "";
    }
    String callback = request.getParameter("callback");
    // Only word characters and dots are kept; otherwise callback is blank, so query_more writes
    // plain JSON instead of callback(...), and the blank value is also the session key prefix.
    if (callback == null || !callback.matches("[\\w.]+")) {
      callback = "";
    }
    String sord = request.getParameter("sord");
    if (sord == null) {
      sord = "";
    }
    String qwery = request.getParameter("qwery");
    if (qwery == null) {
      qwery = "";
    }
    String nd = request.getParameter("nd");
    if (nd == null) {
      nd = "";
    }
    String ini = request.getParameter("ini");
    if (ini == null) {
      ini = "";
    }
    // Missing paging parameters default to page 1, sort column xlh and 20 rows.
    String page = request.getParameter("page");
    if (page == null) {
      page = "1";
    }
    String sidx = request.getParameter("sidx");
    if (sidx == null) {
      sidx = "xlh";
    }
    String rows = request.getParameter("rows");
    if (rows == null) {
      rows = "20";
    }
    String search = request.getParameter("search");
    if (search == null) {
      search = "";
    }
    long starttime = System.currentTimeMillis();

    ActionForward forward = null;

    try {
      if (operation.equals("query_more")) {//page=1&rows=1&operation=query_more&sord=asc&queryfields=yhbm,xm,yhfl&masterfield=xlh&yhbm=admin&callback=run
        String queryfields = request.getParameter("queryfields");
        if (queryfields == null) {
          queryfields = "";
        }
        String insertfileds = "";
        String insertfiledvalues = "";
        String[] ps = queryfields.split(",");
        String contions = "";
        // Base condition depends on the current user: "admin" sees every row but admin; yhfl "1"
        // sees yhfl '2' rows whose dwbm is in the list from getGlfw(); anyone else gets a fixed
        // yhbm match.
        if (userInfo.getYhbm().equals("admin")) {
          contions = " yhbm!='admin'";
        } else if (userInfo.getYhfl().equals("1")) {//查询本单位用户
          contions = " yhbm!='admin' and yhfl='2' and dwbm in (" + userInfo.getGlfw() + ")";
        } else {
          contions = " yhbm='wsssss' ";
        }
        String paras = "";
        // Each queryfields name must be word characters only (empty passes \w*); a non-empty
        // request value adds an equality with quotes doubled, e.g. queryfields=yhbm with
        // yhbm=admin appends " and yhbm='admin'".
        for (int i = 0; i < ps.length; i++) {
          if (!ps[i].matches("\\w*")) {
            throw new Exception("字段名不合法：" + ps[i]);
          }
          paras = request.getParameter(ps[i]) == null ? "" : request.getParameter(ps[i]);
          if (paras.length() > 0) {
            contions = contions + " and " + ps[i] + "='" + paras.replace("'", "''") + "'";
          }
        }
        // The total count is cached in the session under callback + "_recordcount", so later page
        // requests reuse it; search=true recounts, stores the new count and resets page to 1, or 0
        // when nothing matches.
        String zjls = (String) request.getSession().getAttribute(callback + "_recordcount");
        if (zjls == null) {
          zjls = "0";
        }
        int jls = Integer.parseInt(zjls);
        // 推断是否是第一次查询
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
          // A cached count of 0 forces page 0, matching what a fresh search would set.
          if (jls == 0) {//相当于第一次查询了
            page = "0";
          }
        }

        // 分页查询
        int istart = 0;
        int iend = 0;
        int ipage = Integer.parseInt(page);
        int irows = Integer.parseInt(rows);
        // Row window for the page: page 2 with 20 rows gives istart 21 and iend 40; page 0 gives
        // istart -19 and iend 0, which is raised to 1.
        istart = (ipage - 1) * irows + 1;
        iend = ipage * irows;
        if (iend == 0) {
          iend = 1;
        }
        // 排序字段只允许普通列名
        if (!sidx.matches("\\w+")) {
          sidx = "xlh";
        }
        // Oracle paging: the innermost select sorts, the middle one numbers rows and stops at
        // iend, and the outer one drops rows before istart; ROWNUM must be taken after the sort,
        // hence the nesting.
        DBResult rs = db.getDataBySqlT(
            "SELECT * FROM  (SELECT A.*, ROWNUM RN  FROM (SELECT * FROM VIEW_XT_YHXX where " + contions + " order by " + sidx
                + " asc ) A  WHERE ROWNUM <= " + iend + "  )  WHERE RN >= " + istart + " ");

        JSONStringer json = new JSONStringer();
        json.object();
        json.key("records").value(jls);
        json.key("page").value(ipage);
        // Page count rounds up, e.g. 45 records at 20 rows per page gives 3.
        double zy = (double) jls / irows;
        json.key("total").value((int) Math.ceil(zy));
        json.key("recordcount").value(jls);
        json.key("msg").value("ddddd");
        json.key("rows");
        json.array();
        if (rs.getRecordCount() > 0) {
          for (int i = 0; i < rs.getRecordCount(); i++) {
            json.object();
            for (int j = 0; j < rs.getColumnLabelList().length; j++) {
              // Keys are the lower-cased column labels, so the JSON fields follow whatever columns
              // VIEW_XT_YHXX returns.
              json.key(rs.getColumnLabelList()[j].toLowerCase()).value(rs.getString(i, j));
            }

            // One extra parameterised query per listed row fetches that row's role links by its
            // yhbm.
            DBResult rs1 = db.getDataBySqlPT(
                "select a.yhbm, a.jsbm,b.jsmc, a.djyh, a.lx from xt_yhjs a left join xt_jsxx b on a.jsbm=b.jsbm where a.yhbm=?",
                new String[] {rs.getString(i, "yhbm")});
            String yhjsbm = "";
            String yhjsmc = "";
            // Role codes and names are joined with commas in the same order, so jsbm A and B give
            // yhjs "A,B"; a user with no links gets empty strings.
            for (int j = 0; j < rs1.getRecordCount(); j++) {
              if (j == 0) {
                yhjsbm = rs1.getString(j, "jsbm");
                yhjsmc = rs1.getString(j, "jsmc");
              } else {
                yhjsbm = yhjsbm + "," + rs1.getString(j, "jsbm");
                yhjsmc = yhjsmc + "," + rs1.getString(j, "jsmc");
              }
            }
            json.key("yhjs").value(yhjsbm);
            json.key("yhjsmc").value(yhjsmc);

            json.endObject();
          }

        }
        json.endArray();
        json.endObject();
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");
        // With a valid callback the JSON is wrapped as callback(...) for JSONP; otherwise it is
        // sent bare.
        if(callback.length()==0) {
            response.getWriter().print(json.toString());
        }else {
            response.getWriter().print(callback + "(" + json.toString() + ")");
        }
      }

      if (operation.equals("query_one")) {//根据主键查询主表当前记录
        String xlh = request.getParameter("xlh") == null ? "" : request.getParameter("xlh");
        // xlh is matched with LIKE, so % or _ in the parameter can match several rows; the getYhfw
        // fragment is appended directly after "and" with no space in between.
        DBResult rs = db.getDataBySqlT("SELECT * FROM VIEW_XT_YHXX WHERE  xlh like '" + xlh.replace("'", "''") + "' and"
            + tools.getYhfw(userInfo));
        JSONStringer json = new JSONStringer();
        json.object();
        json.key("total").value(rs.getRecordCount());
        json.key("recordcount").value(rs.getRecordCount());
        json.key("msg").value("ddddd");
        // Column labels joined by semicolons, e.g. "a;b;c", so the client gets the field order
        // even when no row matches.
        String fieldlist = "";
        for (int j = 0; j < rs.getColumnLabelList().length; j++) {
          if (j == 0) {
            fieldlist = rs.getColumnLabelList()[j].toLowerCase();
          } else {
            fieldlist = fieldlist + ";" + rs.getColumnLabelList()[j].toLowerCase();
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

            // Same per-row role lookup and comma joining as in query_more.
            DBResult rs1 = db.getDataBySqlPT(
                "select a.yhbm, a.jsbm,b.jsmc, a.djyh, a.lx from xt_yhjs a left join xt_jsxx b on a.jsbm=b.jsbm where a.yhbm=?",
                new String[] {rs.getString(i, "yhbm")});
            String yhjsbm = "";
            String yhjsmc = "";
            for (int j = 0; j < rs1.getRecordCount(); j++) {
              if (j == 0) {
                yhjsbm = rs1.getString(j, "jsbm");
                yhjsmc = rs1.getString(j, "jsmc");
              } else {
                yhjsbm = yhjsbm + "," + rs1.getString(j, "jsbm");
                yhjsmc = yhjsmc + "," + rs1.getString(j, "jsmc");
              }
            }
            json.key("yhjs").value(yhjsbm);
            json.key("yhjsmc").value(yhjsmc);

            json.endObject();
          }

        }
        json.endArray();
        json.endObject();
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");
        response.getWriter().print(json.toString());
      }

      if (operation.equals("add")) {// 数据新增
        String savefields = request.getParameter("savefields");
        String insertfileds = "";
        String insertfiledvalues = "";
        // savefields lists the columns to insert, in the same order as the ? placeholders and
        // params.
        String[] ps = savefields.split(",");
        Object[] params = new Object[ps.length];
        for (int i = 0; i < ps.length; i++) {
          // Column names must be non-empty word strings here, unlike query_more where an empty
          // name passes.
          if (!ps[i].matches("\\w+")) {
            throw new Exception("字段名不合法：" + ps[i]);
          }
          params[i] = request.getParameter(ps[i]) == null ? "" : request.getParameter(ps[i]);
          // Any client xlh is replaced by the next seq_xt_yhxx_xlh value, and the generated value
          // is what the response echoes.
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
            + "cast(? as varchar2(20)) dwbm from dual) where" + tools.getYhfw(userInfo), new String[] {request.getParameter("yhbm"),
            request.getParameter("yhfl"), request.getParameter("dwbm")}).getInt(0, 0) == 0) {
          throw new Exception("无权新增该用户");
        }
        // A positive update count yields code 200 and a data object with every saved field and its
        // bound value.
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
        String insertedRoles = request.getParameter("insertedroles");
        if (insertedRoles == null) {
          insertedRoles = "";
        }
        String deletedRoles = request.getParameter("deletedroles");
        if (deletedRoles == null) {
          deletedRoles = "";
        }
        String userid = request.getParameter("userid");
        boolean bResult = false;
        DBExecResult result = null;
        // A comma in userid sends the whole request to editUserRightsBatch; a single id is handled
        // inline.
        if (userid.indexOf(",") >= 0) {
          bResult = editUserRightsBatch(request);
        } else {
          userid = userid.replace("'", "''");
          // 只能给管理范围内的用户授权
          String tempSQL = "select yhfl from XT_YHXX where yhbm='" + userid + "' and" + tools.getYhfw(userInfo);
          // 角色编码列表去掉引号后逐个加引号，空列表为''
          insertedRoles = "'" + insertedRoles.replace("'", "").replace(",", "','") + "'";
          deletedRoles = "'" + deletedRoles.replace("'", "").replace(",", "','") + "'";
          String[] sql = new String[4];
          DBResult rs = db.getDataBySql(tempSQL);
          // The yhfl of the target user, looked up within the current user's scope, picks which
          // statements are built.
          String userType = rs.getString(0, 0);
          // The deleted roles are always removed from the user's own links first.
          sql[0] = "delete from XT_YHJS where yhbm='" + userid + "' and jsbm in (" + deletedRoles + ")";
          if (userType.equals("1")) {//单位用户
            // For yhfl "1" users, links whose djyh is this user are removed for the same roles;
            // new roles the user lacks are added with lx '1', and one fixed role from XT_JSXX is
            // added with lx '0' when the user does not hold it yet.
            sql[1] = "delete from XT_YHJS where djyh='" + userid + "' and jsbm in (" + deletedRoles + ")";
            sql[2] = "insert into XT_YHJS(yhbm, jsbm, djyh, lx) select '" + userid + "',jsbm,'" + userInfo.getYhbm()
                + "','1' from XT_JSXX where jsbm in(" + insertedRoles
                + ") and jsbm not in (select jsbm from XT_YHJS where yhbm='" + userid + "')";
            sql[3] = "insert into XT_YHJS(yhbm, jsbm, djyh, lx) select '" + userid + "',jsbm,'" + userInfo.getYhbm()
                + "','0' from XT_JSXX where jsbm='权限管理'  and  (select count(*) from XT_YHJS where  jsbm='权限管理' and yhbm='" + userid
                + "')=0";
          } else {//非单位用户
            sql[1] = "";
            // Other users get only the new roles they lack, with lx '9'; sql[1] stays an empty
            // string.
            sql[2] = "insert into XT_YHJS(yhbm, jsbm, djyh, lx) select '" + userid + "',jsbm,'" + userInfo.getYhbm()
                + "','9' from XT_JSXX where jsbm in(" + insertedRoles
                + ") and jsbm not in (select jsbm from XT_YHJS where yhbm='" + userid + "')";
          }
          // All prepared statements go to execSqlBatch in one call, and its success flag decides
          // code 200 or 500.
          result = db.execSqlBatch(sql);
          bResult = result.isSuccessed();
        }
        JSONStringer json = new JSONStringer();
        json.object();
        if (bResult) {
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

      if (operation.equals("delete")) {// 批量删除
        String xlhstr = request.getParameter("xlh") == null ? "" : request.getParameter("xlh");
        String xlhs[] = xlhstr.split(",");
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
        // Rows outside the getYhfw scope are left alone; if none is deleted the reply is code 500.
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

    // Stays null, so Struts forwards nowhere and the JSON already written is the whole reply.
    return forward;
  }

  /**
   * Builds role-change statements for each comma-separated user id and runs them all in one
   * execSqlBatch call, returning its success flag.
   */
  public boolean editUserRightsBatch(HttpServletRequest request) {
    UserInfo userInfo = tools.getUserInfo(request);
    String insertedRoles = request.getParameter("insertedroles");
    if (insertedRoles == null) {
      insertedRoles = "";
    }
    String deletedRoles = request.getParameter("deletedroles");
    if (deletedRoles == null) {
      deletedRoles = "";
    }
    String userid = request.getParameter("userid");
    if (userid == null) {
      userid = "";
    }
    // Quotes are doubled across the whole list before it is split into single ids.
    userid = userid.replace("'", "''");
    boolean bResult = false;
    ArrayList<String> sqlList = new ArrayList<String>();
    String tempSQL = "";
    DBExecResult result = null;
    String[] userIdList = userid.split(",");
    // 角色编码列表去掉引号后逐个加引号，空列表为''
    insertedRoles = "'" + insertedRoles.replace("'", "").replace(",", "','") + "'";
    deletedRoles = "'" + deletedRoles.replace("'", "").replace(",", "','") + "'";
    for (int i = 0; i < userIdList.length; i++) {
      // Each id's yhfl is looked up within the current user's scope to pick the statements for
      // that id.
      tempSQL = "select yhfl from XT_YHXX where yhbm='" + userIdList[i] + "' and" + tools.getYhfw(userInfo);
      DBResult rs = db.getDataBySql(tempSQL);
      String userType = rs.getString(0, 0);
      sqlList
          .add("delete from xt_yhjs where yhbm='" + userIdList[i] + "' and jsbm in (" + deletedRoles + ")");
      if (userType.equals("1")) {// 单位用户
        sqlList.add("delete from xt_yhjs where djyh='" + userIdList[i] + "' and jsbm in (" + deletedRoles + ")");
      }
      // The inserted roles are deleted before being inserted again, so a role the user already
      // holds is replaced rather than duplicated, and its djyh becomes the current user.
      sqlList.add("delete from xt_yhjs where yhbm='" + userIdList[i] + "' and jsbm in(" + insertedRoles + ")");
      if (userType.equals("1")) {// 单位用户
        // For yhfl "1" users the roles get lx '1', plus the fixed XT_JSXX role with lx '0' if the
        // user lacks it; other users get lx '9'.
        sqlList.add("insert into xt_yhjs(yhbm, jsbm, djyh, lx) select '" + userIdList[i] + "',jsbm,'" + userInfo.getYhbm()
            + "','1' from XT_JSXX where jsbm in(" + insertedRoles + ")");
        sqlList.add("insert into XT_YHJS(yhbm, jsbm, djyh, lx) select '" + userIdList[i] + "',jsbm,'" + userInfo.getYhbm()
            + "','0' from XT_JSXX where jsbm='权限管理'  and  (select count(*) from XT_YHJS where  jsbm='权限管理' and yhbm='" + userIdList[i]
            + "')=0");
      } else {// 非单位用户
        sqlList.add("insert into xt_yhjs(yhbm, jsbm, djyh, lx) select '" + userIdList[i] + "',jsbm,'" + userInfo.getYhbm()
            + "','9' from XT_JSXX where jsbm in(" + insertedRoles + ")");
      }
    }
    // The list is copied into an array in order, because execSqlBatch takes a String array and the
    // deletes must run before the inserts.
    String[] sql = new String[sqlList.size()];
    for (int i = 0; i < sqlList.size(); i++) {
      sql[i] = sqlList.get(i);
    }
    result = db.execSqlBatch(sql);
    return result.isSuccessed();
  }
  
}
