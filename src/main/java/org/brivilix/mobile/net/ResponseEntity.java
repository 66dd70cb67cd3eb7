/*
 * Plain holder for one reply; when built by JsonUtil.json2response, datas is a list, empty if the
 * reply has no datas array, and absent strings stay null.
 */
package org.brivilix.mobile.net;

import java.util.List;

/**
 * 返回消息：type 为 "success" 或 "error"，datas 每个元素是一条记录的 Map
 */
public class ResponseEntity {
    private String type;
    private String message;
    /**
     * 0 when the reply omits result, since json2response reads it with optInt.
     */
    private int result;
    private List datas;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public List getDatas() {
        return datas;
    }

    public void setDatas(List datas) {
        this.datas = datas;
    }
}
