/*
 * Builds XML tree strings with JDOM. Every node is an item element with text, id, three icon
 * attributes, open=1, an optional checked=1 and a userdata child that carries a code. getjgxx
 * nests organisations from XT_JYGLJG up to three levels deep by following ssjg parent codes, and
 * it checks the nodes whose code appears in a comma-separated list. getjsqxxx and getyyxx build
 * two-level application and function trees and check the functions granted to the roles that match
 * the argument. Every method uses one shared DBImpl and writes compact single-line output; on an
 * exception it prints the error and returns what result holds.
 */
package com.app.common;

import com.proudlion.db.DBFactory;
import com.proudlion.db.DBImpl;
import com.proudlion.db.DBResult;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class getDataAsXml {
    /**
     * One DBImpl on the default data source is obtained when the class loads and is shared by
     * every method here.
     */
    protected static DBImpl dbAccess = DBFactory.getDBImpl();
        /**
         * The logger category is taken from the tools class name, not this class.
         */
        protected static Logger logger = Logger.getLogger(tools.class.getName());


    /**
     * Returns 1 if any element equals glfw and 0 otherwise; the loop does not stop at a match, so
     * {"a","b"} with "b" scans both and returns 1. A null element throws NullPointerException.
     */
    public static int compcheck(String[] glfws,String glfw){
        int ret = 0;
        for(int i=0;i<glfws.length;i++){
            if(glfws[i].equals(glfw)){
                ret = 1;
            }
        }
        return ret;
    }

    /**
     * With an empty jgbm the roots are all rows with jb=1; otherwise the only root is the row
     * whose bm equals jgbm. Children are rows whose ssjg equals the parent's bm, ordered by jb
     * then bm, and only three levels are read.
     */
    public static String getjgxx(String jgbm,String glfw){
        // Wrapping in commas makes indexOf match whole codes only: glfw "01,0102" gives
        // ",01,0102,", so code "01" finds ",01," but code "0" does not find ",0,". A space next to
        // a comma in glfw prevents that code from matching.
        String glfws = ","+glfw+",";
        String sql = "select bm, mc, py, jb, bz from xt_jygljg where jb=1";
        if(jgbm.length()>0){
            sql = "select bm, mc, py, jb, bz from xt_jygljg where bm='"+jgbm+"'";
        }
        DBResult rs = dbAccess.getDataBySql(sql);
        String result = "";
        HashMap nodes = new HashMap();
        try{
            Element root = new Element("tree");
            root.setAttribute("id","0");
            //一级节点
            Element rowB = null;
            Element rowC = null;
            Element rowD = null;
            Element userDataNode = null;
            int i=0;
            // If the root query returns no rows, the result is a bare tree element with id 0.
            for (i = 0; i < rs.getRecordCount(); i++) {
                rowB = new Element("item");
                rowB.setAttribute("text", rs.getString(i, "mc"));
                rowB.setAttribute("id", rs.getString(i, "bm"));
                rowB.setAttribute("im0", "book.gif");
                rowB.setAttribute("im1", "books_open.gif");
                rowB.setAttribute("im2", "book.gif");
                rowB.setAttribute("open", "1");
                if(glfws.indexOf(","+rs.getString(i, "bm")+",")>=0){
                    rowB.setAttribute("checked","1");
                }

                    userDataNode = new Element("userdata");
                    userDataNode.setAttribute("name","bm");
                    // The userdata text is the trimmed code, while the id attribute keeps the code
                    // exactly as it was returned.
                    userDataNode.setText(rs.getString(i, "bm").trim());
                    rowB.addContent(userDataNode);

                    //添加子节点
                    DBResult rsb = dbAccess.getDataBySql(
                        "select bm, mc, py, jb, bz from XT_JYGLJG where ssjg ='"+rs.getString(i, "bm")+"' order by jb,bm");
                    // One child query runs per first-level node and one per second-level node, so
                    // N roots with M children each cost 1+N+N*M queries.
                    int j=0;
                    int k = 0;
                    for (j = 0; j < rsb.getRecordCount(); j++) {
                        rowC = new Element("item");
                        rowC.setAttribute("text", rsb.getString(j, "mc"));
                        rowC.setAttribute("id", rsb.getString(j, "bm"));
                        rowC.setAttribute("im0", "book.gif");
                        rowC.setAttribute("im1", "books_open.gif");
                        rowC.setAttribute("im2", "book.gif");
                                        rowC.setAttribute("open", "1");
                        if(glfws.indexOf(","+rsb.getString(j, "bm")+",")>=0){
                            rowC.setAttribute("checked","1");
                        }

                            userDataNode = new Element("userdata");
                            userDataNode.setAttribute("name","bm");
                        userDataNode.setText(rsb.getString(j, "bm").trim());
                            rowC.addContent(userDataNode);

                                    //添加子节点
                                    DBResult rsc = dbAccess.getDataBySql(
                                        "select bm, mc, py, jb, bz from XT_JYGLJG where ssjg ='"+rsb.getString(j, "bm")+"' order by jb,bm");

                                    k = 0;
                                    // Third-level nodes get no child query of their own, so deeper
                                    // descendants never appear in the tree.
                                    for (k = 0; k < rsc.getRecordCount(); k++) {
                                        rowD = new Element("item");
                                        rowD.setAttribute("text", rsc.getString(k, "mc"));
                                        rowD.setAttribute("id", rsc.getString(k, "bm"));
                                        rowD.setAttribute("im0", "book.gif");
                                        rowD.setAttribute("im1", "books_open.gif");
                                        rowD.setAttribute("im2", "book.gif");
                        if(glfws.indexOf(","+rsc.getString(k, "bm")+",")>=0){
                            rowD.setAttribute("checked","1");
                        }

                                    rowD.setAttribute("open", "1");

                            userDataNode = new Element("userdata");
                            userDataNode.setAttribute("name","bm");
                        userDataNode.setText(rsc.getString(k, "bm").trim());
                            rowD.addContent(userDataNode);

                                        // Each third-level node is attached to its second-level
                                        // parent here, and that parent is attached to its root
                                        // after its own loop finishes.
                                        rowC.addContent(rowD);
                                    }
                        rowB.addContent(rowC);
                    }

                root.addContent(rowB);
            }

            // The Document wraps the finished root only after every level has been attached.
            Document doc = new Document(root);
            //格式
            Format format = Format.getCompactFormat();
            // The encoding is declared as utf-8 in the XML header; the empty indent and line
            // separator below put the whole document on one line.
            format.setEncoding("utf-8");
            format.setIndent("");
            format.setLineSeparator("");
            XMLOutputter outputter = new XMLOutputter(format);

            //输出 xml 文档

            result = outputter.outputString(doc);
            outputter = null;
            doc = null;
            nodes = null;
        }catch(Exception e){
             // If the failure happens before outputString, the method returns the initial empty
             // string.
             System.out.println(e);
             e.printStackTrace();
            nodes = null;
        }finally{
            nodes = null;
        }
        return result;
    }

    /**
     * jsid is placed unquoted after xlh=, so it is read as an SQL expression such as a number. The
     * granted codes are loaded once and then scanned for every function.
     */
    public static String getjsqxxx(String jsid){
        String jssql = "select qxbm from XT_JSQX where jsbm in (select jsbm from xt_jsxx where xlh="+jsid+")";
        DBResult jsqxrs = dbAccess.getDataBySql(jssql);
        // qxsl counts each application's xt_yyxxgn rows with zt=0; the check below skips
        // applications where that count is 0.
        String sql = "select xlh,bm,mc,(select count(*)  from xt_yyxxgn where zt=0 and YYBM=XT_YYXX.Bm) qxsl " +
            " from XT_YYXX where zt=0";
        DBResult rs = dbAccess.getDataBySql(sql);
        String result = "";
        try{
            Element root = new Element("tree");
            root.setAttribute("id","0");
            //一级节点
            Element rowB = null;
            Element rowC = null;
            Element userDataNode = null;
            for (int i = 0; i < rs.getRecordCount(); i++) {
                if(rs.getInt(i, "qxsl")!=0){
                    rowB = new Element("item");
                    rowB.setAttribute("text", rs.getString(i, "mc"));
                    // First-level nodes use xlh as their id and userdata, whereas function nodes
                    // use gnbm.
                    rowB.setAttribute("id", rs.getString(i, "xlh"));
                    rowB.setAttribute("im0", "book.gif");
                    rowB.setAttribute("im1", "books_open.gif");
                    rowB.setAttribute("im2", "book.gif");
                    rowB.setAttribute("open", "1");

                    userDataNode = new Element("userdata");
                    userDataNode.setAttribute("name","xlh");
                    userDataNode.setText(rs.getString(i, "xlh").trim());
                    rowB.addContent(userDataNode);

                    //添加子节点
                    DBResult rsb = dbAccess.getDataBySql(
                        "select xlh, yybm, gnbm, gnms"+
                        " from xt_yyxxgn where zt=0 and yybm='"+rs.getString(i, "bm")+"' order by gnbm");

                    for (int j = 0; j < rsb.getRecordCount(); j++) {
                            rowC = new Element("item");
                            rowC.setAttribute("text", rsb.getString(j, "gnms"));
                            rowC.setAttribute("id", rsb.getString(j, "gnbm"));
                            rowC.setAttribute("im0", "book.gif");
                            rowC.setAttribute("im1", "books_open.gif");
                            rowC.setAttribute("im2", "book.gif");
                            rowC.setAttribute("open", "1");

                            // A linear scan over the granted codes; the first equal qxbm sets
                            // checked and ends the scan, so the cost is functions times grants.
                            for( int h=0;h<jsqxrs.getRecordCount();h++){
                                if(rsb.getString(j, "gnbm").equals(jsqxrs.getString(h, "qxbm"))){
                                    rowC.setAttribute("checked","1");
                                    break;
                                }
                            }

                            userDataNode = new Element("userdata");
                            // The userdata name is "bm" but its text is the function code gnbm.
                            userDataNode.setAttribute("name","bm");
                            userDataNode.setText(rsb.getString(j, "gnbm").trim());
                            rowC.addContent(userDataNode);

                            rowB.addContent(rowC);
                    }

                    root.addContent(rowB);
                }
            }

            Document doc = new Document(root);
            //格式
            Format format = Format.getCompactFormat();
            format.setEncoding("utf-8");
            format.setIndent("");
            format.setLineSeparator("");
            XMLOutputter outputter = new XMLOutputter(format);

            //输出 xml 文档
            result = outputter.outputString(doc);
            outputter = null;
            doc = null;
        }catch(Exception e){
            System.out.println(e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Its body matches getjsqxxx; yhid goes into the same role lookup on xt_jsxx.xlh, so for the
     * same argument both methods return the same XML.
     */
    public static String getyyxx(String yhid){
        String jssql = "select qxbm from XT_JSQX where jsbm in (select jsbm from xt_jsxx where xlh="+yhid+")";
        DBResult jsqxrs = dbAccess.getDataBySql(jssql);
        String sql = "select xlh,bm,mc,(select count(*)  from xt_yyxxgn where zt=0 and YYBM=XT_YYXX.Bm) qxsl " +
            " from XT_YYXX where zt=0";
        DBResult rs = dbAccess.getDataBySql(sql);
        String result = "";
        try{
            Element root = new Element("tree");
            root.setAttribute("id","0");
            //一级节点
            Element rowB = null;
            Element rowC = null;
            Element userDataNode = null;
            for (int i = 0; i < rs.getRecordCount(); i++) {
                if(rs.getInt(i, "qxsl")!=0){
                    rowB = new Element("item");
                    rowB.setAttribute("text", rs.getString(i, "mc"));
                    rowB.setAttribute("id", rs.getString(i, "xlh"));
                    rowB.setAttribute("im0", "book.gif");
                    rowB.setAttribute("im1", "books_open.gif");
                    rowB.setAttribute("im2", "book.gif");
                    rowB.setAttribute("open", "1");

                    userDataNode = new Element("userdata");
                    userDataNode.setAttribute("name","xlh");
                    userDataNode.setText(rs.getString(i, "xlh").trim());
                    rowB.addContent(userDataNode);

                    //添加子节点
                    DBResult rsb = dbAccess.getDataBySql(
                        "select xlh, yybm, gnbm, gnms"+
                        " from xt_yyxxgn where zt=0 and yybm='"+rs.getString(i, "bm")+"' order by gnbm");

                    for (int j = 0; j < rsb.getRecordCount(); j++) {
                            rowC = new Element("item");
                            rowC.setAttribute("text", rsb.getString(j, "gnms"));
                            rowC.setAttribute("id", rsb.getString(j, "gnbm"));
                            rowC.setAttribute("im0", "book.gif");
                            rowC.setAttribute("im1", "books_open.gif");
                            rowC.setAttribute("im2", "book.gif");
                            rowC.setAttribute("open", "1");

                            for( int h=0;h<jsqxrs.getRecordCount();h++){
                                if(rsb.getString(j, "gnbm").equals(jsqxrs.getString(h, "qxbm"))){
                                    rowC.setAttribute("checked","1");
                                    break;
                                }
                            }

                            userDataNode = new Element("userdata");
                            userDataNode.setAttribute("name","bm");
                            userDataNode.setText(rsb.getString(j, "gnbm").trim());
                            rowC.addContent(userDataNode);

                            rowB.addContent(rowC);
                    }

                    root.addContent(rowB);
                }
            }

            Document doc = new Document(root);
            //格式
            Format format = Format.getCompactFormat();
            format.setEncoding("utf-8");
            format.setIndent("");
            format.setLineSeparator("");
            XMLOutputter outputter = new XMLOutputter(format);

            //输出 xml 文档
            result = outputter.outputString(doc);
            outputter = null;
            doc = null;
        }catch(Exception e){
            System.out.println(e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Prints the getjsqxxx result for a manual run against the default data source.
     */
    public static void main(String[] arges){
        System.out.println(getjsqxxx("admin"));
    }
}
