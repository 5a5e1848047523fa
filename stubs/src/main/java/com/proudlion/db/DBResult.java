// 替代 proudlion 数据库访问库（DBResult），查询结果集
package com.proudlion.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONStringer;

/**
 * 查询结果，全部读入内存，SQL NULL 读作""
 */
public class DBResult {
    private String[] labels = new String[0];
    private List<String[]> rows = new ArrayList<String[]>();

    DBResult() {
    }

    DBResult(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        labels = new String[md.getColumnCount()];
        for (int j = 0; j < labels.length; j++) {
            labels[j] = md.getColumnLabel(j + 1);
        }
        while (rs.next()) {
            String[] row = new String[labels.length];
            for (int j = 0; j < labels.length; j++) {
                String value = rs.getString(j + 1);
                row[j] = value == null ? "" : value;
            }
            rows.add(row);
        }
    }

    public int getRecordCount() {
        return rows.size();
    }

    public String[] getColumnLabelList() {
        return labels;
    }

    /**
     * 按行号和列序号（从0开始）取值
     */
    public String getString(int row, int column) {
        return rows.get(row)[column];
    }

    /**
     * 按行号和列名取值，列名不区分大小写
     */
    public String getString(int row, String column) {
        for (int j = 0; j < labels.length; j++) {
            if (labels[j].equalsIgnoreCase(column)) {
                return getString(row, j);
            }
        }
        throw new IllegalArgumentException("列不存在：" + column);
    }

    public int getInt(int row, int column) {
        return Integer.parseInt(getString(row, column).trim());
    }

    public int getInt(int row, String column) {
        return Integer.parseInt(getString(row, column).trim());
    }

    /**
     * {"success":true,"total":N,"rows":[{小写列名:值,...}]}
     */
    public String toJSON() {
        JSONStringer json = new JSONStringer();
        json.object();
        json.key("success").value(true);
        json.key("total").value(rows.size());
        json.key("rows");
        json.array();
        for (String[] row : rows) {
            json.object();
            for (int j = 0; j < labels.length; j++) {
                json.key(labels[j].toLowerCase()).value(row[j]);
            }
            json.endObject();
        }
        json.endArray();
        json.endObject();
        return json.toString();
    }
}
