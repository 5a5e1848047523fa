// 替代 proudlion 数据库访问库（DBFactory），基于 JDBC 的简易实现
package com.proudlion.db;

/**
 * 按数据源名取数据库操作对象，连接参数取自 classpath 下的 db.properties
 */
public class DBFactory {

    /**
     * 默认数据源
     */
    public static DBImpl getDBImpl() {
        return getDBImpl("");
    }

    /**
     * 指定数据源，""为默认数据源，其余读取 名称.driver、名称.url 等
     */
    public static DBImpl getDBImpl(String name) {
        return new DBImpl(name == null ? "" : name);
    }
}
