/*
 * Sends JSON over HTTP with Apache DefaultHttpClient and turns the replies into ResponseEntity
 * objects. Each instance builds its client lazily, but the JSESSIONID value is a static field that
 * every instance shares and sends as a cookie on later posts. post(String, String) sends raw JSON
 * and returns the body on status 200, otherwise it throws ZBoxException. post(RequestEntity) fills
 * in missing fields, serialises through JsonUtil, and turns every failure into an error response.
 * The sendParameter methods build that request and return the result, hand it to a listener, or do
 * so on a new thread.
 */
package org.brivilix.mobile.net;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.brivilix.mobile.exception.ZBoxException;
import org.brivilix.mobile.util.JsonUtil;

public class RemoteService {
	private static String TAG = "RemoteService";
    private DefaultHttpClient client;
    private HttpParams httpParams;
    /**
     * Both timeouts are in milliseconds; 60000 is 60 seconds.
     */
    private int timeoutConnection = 60000;
    private int timeoutSocket = 60000;
    /**
     * Static and volatile, so the session ID one instance receives is sent by every other instance
     * and thread afterwards.
     */
    private static volatile String sessionid;
    private String vcode;
    private String loginname;
    private String requestUrl;

    public RemoteService(String url){
    	this.requestUrl =url;
    }
    public RemoteService(String url,int timeoutConnection,int timeoutSocket){
    	this.timeoutConnection = timeoutConnection;
    	this.timeoutSocket = timeoutSocket;
    	this.requestUrl =url;
    }
    public RemoteService(String url,int timeoutConnection,int timeoutSocket,String username,String vcode){
    	this.timeoutConnection = timeoutConnection;
    	this.timeoutSocket = timeoutSocket;
    	this.vcode = vcode;
    	this.requestUrl =url;
    	this.loginname = username;
    }
    
    public int getTimeoutConnection() {
        return timeoutConnection;
    }

    public void setTimeoutConnection(int timeoutConnection) {
        this.timeoutConnection = timeoutConnection;
    }


    public int getTimeoutSocket() {
        return timeoutSocket;
    }

    public void setTimeoutSocket(int timeoutSocket) {
        this.timeoutSocket = timeoutSocket;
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

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }
    
    private DefaultHttpClient getHttpClient() {

        // The client is built once per instance. The lines after this block reapply the current
        // timeout fields each call, so setters still take effect on an existing client.
        if (client == null) {
            httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams,
                    timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
            client = new DefaultHttpClient(httpParams);
        }

        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeoutConnection);
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, timeoutSocket);
        return client;
    }

    private static HttpGet getHttpGet(String url) {
        return new HttpGet(url);
    }

    private static HttpPost getHttpPost(String url) {
        return new HttpPost(url);
    }
    /**
     * post数据。同一实例的请求依次进行，共用一个连接。
     * @param url
     * @param content
     * @return
     */
    public synchronized String post(String url,String content){
    	String result = null;
    	int code = 0;

            try{
                
                HttpPost request = getHttpPost(url);
                StringEntity entity = new StringEntity(content,HTTP.UTF_8);
                entity.setContentEncoding(HTTP.UTF_8);
                entity.setContentType("application/json; charset=UTF-8");
                request.setEntity(entity);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-Type", "application/json; charset=UTF-8");
                request.setHeader("Content-Encoding", HTTP.UTF_8);

                // Once any instance has received a session ID, it goes on every request as a
                // manual Cookie header.
                if(sessionid!=null){
                	request.setHeader("Cookie", "JSESSIONID="+sessionid);
                }
                
                HttpResponse hr = getHttpResponse(request);

                code = hr.getStatusLine().getStatusCode();
                // The cookie store is read only after a 200. The first JSESSIONID cookie found
                // replaces the shared session ID, and if there is none the previous value is kept.
                if(code==HttpStatus.SC_OK){
                    CookieStore cStore = getHttpClient().getCookieStore();
                    List<Cookie> cookies = cStore.getCookies();
                    for(int i=0;i<cookies.size();i++){
                    	if("JSESSIONID".equals(cookies.get(i).getName())){
                    		sessionid = cookies.get(i).getValue();
                    		break;
                    	}
                    }

                    result = EntityUtils.toString(hr.getEntity(), HTTP.UTF_8);
                }
            } catch (UnsupportedEncodingException e) {
            	Log.e(TAG, e.getMessage());
            	throw new ZBoxException("\u5b57\u7b26\u7f16\u7801\u9519\u8bef", e);
            } catch (ClientProtocolException e) {
            	Log.e(TAG, e.getMessage());
            	throw new ZBoxException("\u7f51\u7edc\u534f\u8bae\u9519\u8bef", e);
            }catch (IOException e) {
            	Log.e(TAG, e.getMessage());
            	throw new ZBoxException("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25", e);
            } catch (Exception e) {
            	Log.e(TAG, e.getMessage());
            	throw new ZBoxException("\u7cfb\u7edf\u5f02\u5e38", e);
            }
        // Reached only when no exception was thrown. Any status other than 200 throws with the
        // status code in the message.
        if(code!=HttpStatus.SC_OK){
        	Log.e(TAG, "\u8bbf\u95ee\u670d\u52a1\u5668\u5931\u8d25");
        	throw new ZBoxException("\u8bbf\u95ee\u670d\u52a1\u5668\u5931\u8d25,code="+code);
        }

    	return result;
    }
    
    private String getLocalIpAddress() {
        return "mobile";
    }

    /**
     * 发送请求
     * @param req
     * @return
     */
    public ResponseEntity post(RequestEntity req){
    	ResponseEntity res = null;
        try{
        	if(req.getVcode()==null){
        		req.setVcode(vcode);
        	}
        	if(req.getLoginname()==null){
        		req.setLoginname(loginname);
        	}
            if (req.getRemoteaddress() == null) {
                req.setRemoteaddress(getLocalIpAddress());
            }
            
            String content = JsonUtil.request2json(req);
			// Turns the JSON into bytes with the platform default charset and decodes them as
			// UTF-8. This leaves the text unchanged when the default is UTF-8.
			String content1 = new String(content.getBytes(), HTTP.UTF_8);
			String response = post(this.requestUrl, content1);
            res = JsonUtil.json2response(response);
            
            // An error response whose message contains "org.dom4j." gets a fixed replacement
            // message.
            if(res.getType().equals("error")){
            	if(res.getMessage().indexOf("org.dom4j.")>=0){
            		res.setMessage("\u670d\u52a1\u5668\u6b63\u5728\u7ef4\u62a4");
            	}
            }
        }catch(Exception e){
            res = new ResponseEntity();
    		res.setType("error");
    		res.setMessage("\u8fd4\u56de\u4fe1\u606f\u9519\u8bef"+e.getMessage());
        }
        if(res==null){
            res = new ResponseEntity();
    		res.setType("error");
    		res.setMessage("\u8fd4\u56de\u4fe1\u606f\u9519\u8bef");
        }
        return res;
    }

    private HttpResponse getHttpResponse(HttpGet request)
            throws ClientProtocolException, IOException {
        return getHttpClient().execute(request);

    }

    private HttpResponse getHttpResponse(HttpPost request)
            throws ClientProtocolException, IOException {
        return getHttpClient().execute(request);

    }
    /**
     * 发送请求
     * @param serviceid
     * @param params
     * @return
     */
    public ResponseEntity sendParameter(String serviceid,Map params){
    	// The instance's login name and vcode are set explicitly. Since post(RequestEntity)
    	// catches its own failures, ZBoxException comes from here only if building the request
    	// throws.
    	try{
    		RequestEntity req = new RequestEntity();
    		req.setServiceid(serviceid);
    		req.setLoginname(this.loginname);
    		req.setVcode(this.vcode);
            req.setParams(params);
            return post(req);

        } catch (Exception e){
        	throw new ZBoxException(e);
        }
    }
    /**
     * 发送请求
     * @param serviceid
     * @param params
     * @param listener
     */
    public void sendParameter(String serviceid,Map params,IResponseListener listener){
    	try{
    		RequestEntity req = new RequestEntity();
    		req.setServiceid(serviceid);
    		req.setLoginname(this.loginname);
    		req.setVcode(this.vcode);
            req.setParams(params);
            // An error-type response still goes to success. An exception thrown by
            // listener.success itself is caught and routed to listener.fault.
            ResponseEntity res = post(req);
            listener.success(res);
        } catch (Exception e){
        	listener.fault(new ZBoxException(e.getMessage(),e));
        }
    }

    /**
     * 发送请求(新线程)
     * @param serviceid
     * @param params
     * @param listener
     */
    public void sendParameterInThread(final String serviceid,final Map params,final IResponseListener listener){
    	// Both listener callbacks run on the new thread, not the caller's. The request leaves
    	// login name and vcode unset, so post fills them from this instance. success is called
    	// outside the try, so an exception it throws ends the worker thread rather than reaching
    	// fault.
    	Thread thread = new Thread(new Runnable(){
			public void run() {
				ResponseEntity res = null;
				try{
					RequestEntity req = new RequestEntity();
			    		req.setServiceid(serviceid);
			    		req.setParams(params);
			            res = post(req);
			        } catch (Exception e){
			        	listener.fault(new ZBoxException(e.getMessage(),e));
			        	return;
			        }
				listener.success(res);
			}
    		
    	});
    	thread.start();
    }
    
}
