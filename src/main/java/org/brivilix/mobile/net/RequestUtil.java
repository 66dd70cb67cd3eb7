/*
 * Static helpers that build a fresh RemoteService per call, join the base URL with the service ID,
 * and send either on a new thread with a listener or blocking on the caller's thread. Both send
 * variants use the shared timeout field for connect and socket timeouts.
 */
package org.brivilix.mobile.net;

import java.util.Map;

/**
 * 消息请求工具类
 */
public class RequestUtil {
    /**
     * 连接超时时间
     */
    public static int timeout = 600000;

    /**
     * Returns the token unchanged; loginname and params do not affect the result.
     */
    private static String getVcode(String loginname, String token, Map params) {
        return token;
    }
    
    public static String postJson(String url,String json){
        // Uses RemoteService's default 60-second timeouts. On a non-200 status or a network
        // failure it throws ZBoxException instead of returning.
        RemoteService rs = new RemoteService(url);
        return rs.post(url,json);
    }

    /**
     * 发送请求并返回值（新线程请求，无阻塞）
     *
     * @param url
     * @param serviceid
     * @param params
     * @param loginname
     * @param token
     * @param listener
     */
    public static void send(String url, String serviceid, Map params,
                            final String loginname, final String token, final IResponseListener listener) {
        String requestUrl = url;
        if (serviceid != null && !serviceid.trim().equals("")) {
        	if (!url.endsWith("/") && !serviceid.startsWith("/")) {
        		requestUrl = url + "/" + serviceid;
        	}else if (url.endsWith("/") && serviceid.startsWith("/")) {
        		requestUrl = url + serviceid.substring(1);
        	}else{
        		requestUrl = url + serviceid;
        	}
        }
        final String vcode = getVcode(loginname, token, params);
        // Each call builds a new RemoteService, so no HTTP client is reused between calls, though
        // the static session ID is.
        RemoteService rs = new RemoteService(requestUrl, timeout, timeout, loginname, vcode);
        rs.sendParameterInThread(serviceid, params, listener);
    }

    /**
     * 发送请求并返回值（当前线程请求，有阻塞）
     *
     * @param url
     * @param serviceid
     * @param params
     * @param loginname
     * @param token
     * @return ResponseEntity
     */
    public static ResponseEntity send(String url, String serviceid, Map params,
                                      final String loginname, final String token) {
        String requestUrl = url;
        if (serviceid != null && !serviceid.trim().equals("")) {
        	if (!url.endsWith("/") && !serviceid.startsWith("/")) {
        		requestUrl = url + "/" + serviceid;
        	}else if (url.endsWith("/") && serviceid.startsWith("/")) {
        		requestUrl = url + serviceid.substring(1);
        	}else{
        		requestUrl = url + serviceid;
        	}
        }
        final String vcode = getVcode(loginname, token, params);
        RemoteService rs = new RemoteService(requestUrl, timeout, timeout, loginname, vcode);
        // Blocks the caller. Network and parse failures come back as an error ResponseEntity
        // rather than an exception.
        return rs.sendParameter(serviceid, params);
    }

}
