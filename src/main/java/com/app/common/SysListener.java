/*
 * Registered as a context, context-attribute, session and session-attribute listener, only the
 * session lifecycle callbacks do any work. sessionCreated stamps each new session with its
 * creation time, records it by id in a static map and raises a static counter; sessionDestroyed
 * lowers the counter and drops the entry. sessionInvalidate uses that map to end a session by id,
 * and two getters expose the count and the map. Because both fields are static, every instance the
 * container creates shares the same registry.
 */
package com.app.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class SysListener
    extends HttpServlet
    implements ServletContextListener, ServletContextAttributeListener,
    HttpSessionListener, HttpSessionAttributeListener {
    private static Logger logger = Logger.getLogger(SysListener.class.getName());
    // 多个请求线程同时创建、销毁session
    private static volatile int sessionCount = 0;
    /**
     * Maps session id to HttpSession; ConcurrentHashMap lets callbacks on different request
     * threads put and remove entries without a lock.
     */
    private static Map sessionMaps = new ConcurrentHashMap();
    public SysListener() {
    }

    /**
     * 应用上下文初始化时激发
     * @param sce ServletContextEvent
     */
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext application = sce.getServletContext();
        synchronized (application) {

        }
    }

    public static void updateflowywbmc()
    {
    }

    /**
     * 卸载时实现类unloaded instance
     * @param sce ServletContextEvent
     */
    public void contextDestroyed(ServletContextEvent sce) {}
    /**
     * 应用上下文中名为'name' 的属性值被加入或增加
     */
    public void attributeAdded(ServletContextAttributeEvent event) {
    }
    /**
     * Noties 当名为'name' 的属性值被从应用上下文中删除时被激发
     */
    public void attributeRemoved(ServletContextAttributeEvent event) {
    }
    /**
     * 名为'name'的属性值从新的值替换旧的值后激发
     */
    public void attributeReplaced(ServletContextAttributeEvent event) {
    }
    /**
     * 当session对象被创建时激发，记录创建时间并登记该session
     */
    public void sessionCreated(HttpSessionEvent se) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // this runs on many request threads; the stored text has the form year-month-day
        // hour:minute:second on a 24-hour clock.
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            String mDateTime = formatter.format(cal.getTime());
            HttpSession session = se.getSession();
            String sessionId = session.getId();
            session.setAttribute("sessioncreatetime",mDateTime);
            sessionMaps.put(sessionId,session);
        // The lock is needed because ++ on a volatile int is not atomic; sessionDestroyed
        // decrements under the same class lock.
        synchronized (SysListener.class) {
            sessionCount++;
        }
    }
    /**
     * 按sessionId注销对应的Session
     */
    public static String sessionInvalidate(String sessionId) {
            // An unknown or already removed id gives null and the "not found" message.
            // Invalidating makes the container call sessionDestroyed, which removes the entry and
            // lowers the count.
            HttpSession session = (HttpSession)sessionMaps.get(sessionId);
            String ret = "";
            if(session!=null){
                session.invalidate();
                ret = "Session【" + sessionId + "】注销动作已执行";
            }else{
                ret = "Session【" + sessionId + "】未发现";
            }
            return ret;
    }
    /**
     * Session被销毁时激发
     */
    public void sessionDestroyed(HttpSessionEvent se) {
        synchronized (SysListener.class) {
            // The guard keeps the count from dropping below zero.
            if (sessionCount > 0) {
                sessionCount--;
            }
        }
        String sessionId = se.getSession().getId();
        sessionMaps.remove(sessionId);
    }
    /**
     * Session中属性被加入时激发
     */
    public void attributeAdded(HttpSessionBindingEvent se) {
    }
    /**
     * Session中属性被删除时激发
     */
    public void attributeRemoved(HttpSessionBindingEvent se) {}
    /**
     * Session中属性值被替换时激发
     */
    public void attributeReplaced(HttpSessionBindingEvent se) {}
    /**
     * 得到系统当前在线的Session数目
     */
    public static int getSessionCount() {
        // The volatile read returns the most recently written count without taking the lock.
        return sessionCount;
    }
    public static Map getSessionMaps(){
        // The live shared map itself is returned, so any change a caller makes alters the registry
        // used by sessionInvalidate.
        return sessionMaps;
    }
}
