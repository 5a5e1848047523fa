// 替代 proudlion 数据库访问库（DBExecResult），批量执行结果
package com.proudlion.db;

public class DBExecResult {
    private boolean successed;

    public DBExecResult(boolean successed) {
        this.successed = successed;
    }

    /**
     * 批量语句是否全部执行成功
     */
    public boolean isSuccessed() {
        return successed;
    }
}
