/*
 * Struts form bean carrying the four dictionary fields between the dictionary maintenance page and
 * its action, each starting as an empty string rather than null.
 */
package com.app.sys.form;

import org.apache.struts.action.ActionForm;

/**
 * 字典维护表单
 */
public class DictForm extends ActionForm {
    private String dictcode = "";// 字典编码
    /**
     * Serial number identifying one dictionary row; the action's edit and delete requests pick
     * their row by this value.
     */
    private String xlh = "";// 序列号
    private String dictvalue = "";// 字典值
    private String dictname = "";// 字典名称

    public String getDictcode() {
        return dictcode;
    }

    public void setDictcode(String dictcode) {
        this.dictcode = dictcode;
    }

    public String getXlh() {
        return xlh;
    }

    public void setXlh(String xlh) {
        this.xlh = xlh;
    }

    public String getDictvalue() {
        return dictvalue;
    }

    public void setDictvalue(String dictvalue) {
        this.dictvalue = dictvalue;
    }

    public String getDictname() {
        return dictname;
    }

    public void setDictname(String dictname) {
        this.dictname = dictname;
    }
}
