/*
 * Plain holder for one outgoing request; JsonUtil.request2json writes the four string fields under
 * their own names and the params map as a nested params object.
 */
package org.brivilix.mobile.net;

import java.util.Map;

/**
 * 请求消息：服务号、用户、校验码、来源地址和参数
 */
public class RequestEntity {
    private String serviceid;
    private String loginname;
    private String vcode;
    private String remoteaddress;
    /**
     * Raw map: request2json turns each key into text with String.valueOf and sends a null value as
     * JSON null; a null map becomes an empty object.
     */
    private Map params;

    public String getServiceid() {
        return serviceid;
    }

    public void setServiceid(String serviceid) {
        this.serviceid = serviceid;
    }

    public String getLoginname() {
        return loginname;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    public String getVcode() {
        return vcode;
    }

    public void setVcode(String vcode) {
        this.vcode = vcode;
    }

    public String getRemoteaddress() {
        return remoteaddress;
    }

    public void setRemoteaddress(String remoteaddress) {
        this.remoteaddress = remoteaddress;
    }

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }
}
