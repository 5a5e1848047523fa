// 替代 proudlion 数据库访问库（DBImpl），基于 JDBC 的常用数据库操作
package com.proudlion.db;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 常用数据库操作，每次操作取一个新连接
 */
public class DBImpl {
    private static Logger logger = Logger.getLogger(DBImpl.class.getName());
    private String url;
    private String user;
    private String password;

    DBImpl(String name) {
        String prefix = name.length() > 0 ? name + "." : "";
        Properties props = new Properties();
        try (InputStream in = DBImpl.class.getClassLoader().getResourceAsStream("db.properties")) {
            if (in != null) {
                props.load(in);
            }
            String driver = props.getProperty(prefix + "driver", "");
            if (driver.length() > 0) {
                Class.forName(driver);
            }
        } catch (Exception e) {
            logger.error("读取数据源配置失败：" + name, e);
        }
        url = props.getProperty(prefix + "url", "");
        user = props.getProperty(prefix + "user", "");
        password = props.getProperty(prefix + "password", "");
    }

    private Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    /**
     * 查询，出错时记录日志并返回空结果
     */
    public DBResult getDataBySql(String sql) {
        try {
            return getDataBySqlT(sql);
        } catch (SQLException e) {
            logger.error("查询失败：" + sql, e);
            return new DBResult();
        }
    }

    /**
     * 查询，出错时抛给调用者
     */
    public DBResult getDataBySqlT(String sql) throws SQLException {
        return getDataBySqlPT(sql, new String[0]);
    }

    /**
     * 带 ? 参数的查询，出错时抛给调用者
     */
    public DBResult getDataBySqlPT(String sql, String[] params) throws SQLException {
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            return new DBResult(ps.executeQuery());
        }
    }

    /**
     * 带参数的更新，返回更新行数，出错时记录日志并返回-1
     */
    public int executeUpdate(String sql, Object[] params) {
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            logger.error("更新失败：" + sql, e);
            return -1;
        }
    }

    /**
     * 在一个事务中执行多条语句（跳过 null 和空串），全部成功才提交
     */
    public DBExecResult execSqlBatch(String[] sql) {
        try (Connection conn = getConnection()) {
            conn.setAutoCommit(false);
            try (Statement st = conn.createStatement()) {
                for (int i = 0; i < sql.length; i++) {
                    if (sql[i] != null && sql[i].length() > 0) {
                        st.executeUpdate(sql[i]);
                    }
                }
                conn.commit();
                return new DBExecResult(true);
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            logger.error("批量执行失败，已回滚", e);
            return new DBExecResult(false);
        }
    }
}
