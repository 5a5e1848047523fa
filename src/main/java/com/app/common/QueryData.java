/*
 * Answers GET and POST requests with one line of text built from a database query. A non-empty
 * "sql" parameter is run directly, but only if it passes a single-select check. Otherwise a preset
 * query is chosen by "qkey" and filled positionally from the repeated "p" parameters. Both paths
 * pick a data source by "ds" through DBFactory and return the result's toJSON text. Any exception
 * on either path becomes a small object with success false and the quoted exception message.
 */
package com.app.common;

import com.proudlion.db.DBFactory;
import com.proudlion.db.DBImpl;
import com.proudlion.db.DBResult;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * 提供给AJAX读取数据的接口
 */

public class QueryData extends HttpServlet {
  private static final String CONTENT_TYPE = "text/html; charset=UTF-8";
      protected static Logger logger = Logger.getLogger(QueryData.class.getName());
      public QueryData() {
	  super();
      }

  public void init() throws ServletException {
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws
      ServletException, IOException {
      // The request encoding has to be set before the first getParameter call, or the parameters
      // are decoded with the container's default charset.
      request.setCharacterEncoding("utf-8");
      response.setContentType(CONTENT_TYPE);
      PrintWriter out = response.getWriter();

      String sql = (request.getParameter("sql")==null?"":request.getParameter("sql"));//获取sql查询语句
      String type = (request.getParameter("type")==null?"json":request.getParameter("type"));//返回格式 json格式或者其他格式
      // Each "%%" in the sql text becomes "+" before the length check, so "a%%b" arrives at the
      // query as "a+b".
      sql = sql.replaceAll("%%","+");
      String dataSource = (request.getParameter("ds")==null?"":request.getParameter("ds"));//使用哪个数据源
      String xmlString = "";
      // A non-empty sql wins; qkey and p are read only when sql is absent or empty.
      if(sql.length()>0){
	  xmlString =  queryDataBySQL(sql,dataSource,"");
      }else{
          String qkey = (request.getParameter("qkey")==null?"":request.getParameter("qkey"));//指定的预设查询Key
          // Repeated p values keep their request order and are bound to the placeholders in that
          // order.
          String[] params =  (request.getParameterValues("p")==null?new String[0]:request.getParameterValues("p"));//参数值组

          xmlString =  queryData(qkey,params,dataSource,"");

      }
      out.println(xmlString);
  }
  private String queryDataBySQL(String sql,String dataSource,String type){
      String xmlString = "";
      try{
          // 只提供读取：只执行单条select语句，出错时返回错误信息
          if(!sql.trim().toLowerCase().startsWith("select") || sql.indexOf(";")>=0){
              // The check trims and lowercases first, so " SELECT 1 from dual" passes, while
              // "update t set a=1" or "select 1; select 2" fails; the thrown message reaches the
              // caller through the catch below.
              throw new Exception("只允许单条select查询语句");
          }
          DBImpl db = DBFactory.getDBImpl(dataSource);
          DBResult rs = db.getDataBySqlT(sql);
          xmlString = rs.toJSON();
      }catch(Exception e){
          // JSONObject.quote escapes and quotes the message; the field names are written without
          // quotes.
          xmlString = "{success:false,message:"+JSONObject.quote(e.getMessage())+"}";
      }
      return xmlString;
  }
  /**
   * 按预设查询Key执行参数化查询，以JSON返回结果
   * @param Key 预设查询Key
   * @param params 参数值组
   * @param dataSource 数据源
   * @param type 返回格式
   * @return String
   */
  private String queryData(String Key,String[] params,String dataSource,String type){
      String xmlString = "";
      String sql = "";
      DBResult rs = null;
      // The key comparison is case-sensitive. The five placeholders take, in order, the dictname
      // pattern, one pattern each for code, value and py, and the rownum upper bound.
      if(Key.equals("xt_dict")){//字典码表提取
          sql = "select code value,value title,py description from xt_dictvalue where "+
                  " dictname like ? and (code like ? or value like ? or py like ?) and rownum<?";
      }

      try{
          DBImpl db = DBFactory.getDBImpl(dataSource);
          rs = db.getDataBySqlPT(sql,params);
          xmlString = rs.toJSON();
      }catch(Exception e){
          xmlString = "{success:false,message:"+JSONObject.quote(e.getMessage())+"}";
      }
      return xmlString;
  }

  //Process the HTTP Post request
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws
      ServletException, IOException {
      // POST is answered exactly like GET, using the same parameters.
      doGet(request,response);
  }

  public void destroy() {

  }
}
