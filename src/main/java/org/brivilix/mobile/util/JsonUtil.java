/*
 * Converts a RequestEntity to JSON text and JSON text to a ResponseEntity with org.json, copying
 * each record of the reply's datas array into a HashMap.
 */
package org.brivilix.mobile.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.brivilix.mobile.net.RequestEntity;
import org.brivilix.mobile.net.ResponseEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求、返回消息与 JSON 文本的转换
 */
public class JsonUtil {

    public static String request2json(RequestEntity req) throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null serviceid, loginname, vcode
        // or remoteaddress is left out, while params keys are kept by sending JSONObject.NULL.
        json.put("serviceid", req.getServiceid());
        json.put("loginname", req.getLoginname());
        json.put("vcode", req.getVcode());
        json.put("remoteaddress", req.getRemoteaddress());
        JSONObject params = new JSONObject();
        if (req.getParams() != null) {
            for (Object o : req.getParams().entrySet()) {
                Map.Entry e = (Map.Entry) o;
                params.put(String.valueOf(e.getKey()), e.getValue() == null ? JSONObject.NULL : e.getValue());
            }
        }
        json.put("params", params);
        return json.toString();
    }

    /**
     * 没有返回内容时返回 null
     */
    public static ResponseEntity json2response(String text) throws JSONException {
        // Null or blank text returns null instead of throwing, so callers must handle a null
        // reply; malformed text throws JSONException.
        if (text == null || text.trim().equals("")) {
            return null;
        }
        JSONObject json = new JSONObject(text);
        ResponseEntity res = new ResponseEntity();
        res.setType(json.optString("type", null));
        res.setMessage(json.optString("message", null));
        res.setResult(json.optInt("result"));
        List datas = new ArrayList();
        JSONArray array = json.optJSONArray("datas");
        // A missing or non-array datas leaves the list empty; an element that is not an object
        // makes getJSONObject throw.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject record = array.getJSONObject(i);
            Map m = new HashMap();
            Iterator<String> keys = record.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Nested values stay as org.json objects such as JSONArray, and JSON null becomes
                // Java null rather than JSONObject.NULL.
                m.put(key, record.isNull(key) ? null : record.get(key));
            }
            datas.add(m);
        }
        res.setDatas(datas);
        return res;
    }
}
