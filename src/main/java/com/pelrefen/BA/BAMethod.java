/*
 * Sends a remote method call as a form-encoded HTTP POST and returns the server's JSON reply. The
 * constructor fixes the target class name, the Cookie header value and the base URL. invoke then
 * reads the module ID, method name, callbackRely value and argument list from a map. It flattens
 * each argument into numbered form fields and posts them to the servlet path under base. Argument
 * values go into one shared sequence of ajaxParamsValue_N slots, and each ajaxParams_I field
 * records the argument's type tag and which slots or sub-fields hold its data.
 */
package com.pelrefen.BA;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BAMethod {
	
	final String BAMethod_SERVLET_URL = "/bacreatorServlet";
	/**
	 * Prefix of the per-argument descriptor fields; the value prefix below names the slots those
	 * descriptors point to.
	 */
	final String BAMethod_PARAMS_PRIFIX = "ajaxParams_";
	final String BAMethod_VALUE_PRIFIX = "ajaxParamsValue_";
	
	private String className;
	private String sessionId;
	private String base;
	
    /**
     * sessionid is sent verbatim as the Cookie header, so it must be a complete Cookie header
     * value. base is joined to the servlet path with no separator added.
     */
    public BAMethod(String classname, String sessionid, String base) {
		this.className = classname;
		this.sessionId = sessionid;
		this.base = base;
	}
    
	/**
	 * Both moduleid and methodName must be non-empty, or an Exception is thrown before any request
	 * is made; callbackRely may be null and is still added. On HTTP 200 the parsed JSONObject is
	 * returned; a non-200 status or an I/O or protocol failure returns an object holding only an
	 * error key. A 200 body that is not valid JSON makes the JSONObject constructor throw, and
	 * that exception is not caught here.
	 */
	@SuppressWarnings("unchecked")
	public Object invoke(Map properties) throws Exception{
    	String moduleid = (String)properties.get("moduleid");
    	String methodName = (String)properties.get("methodName");
    	String callbackRely = (String)properties.get("callbackRely");
    	
    	if(moduleid==null||"".equals(moduleid))
    		throw new Exception("模块ID不允许为空");
    	if(methodName==null||"".equals(methodName))
    		throw new Exception("该操作对应的方法名不能为空");
    	
    	List<NameValuePair> ajaxHttpParams = new ArrayList<NameValuePair>();
    	ajaxHttpParams.add(new BasicNameValuePair("className", className));
    	ajaxHttpParams.add(new BasicNameValuePair("moduleid", moduleid));
    	ajaxHttpParams.add(new BasicNameValuePair("methodName", methodName));
    	ajaxHttpParams.add(new BasicNameValuePair("callbackRely", callbackRely));
    	
    	// If present, params must be an ArrayList; if it is absent or empty, paramsLength stays 0
    	// and no argument fields are sent.
    	ArrayList params = (ArrayList)properties.get("params");
    	int paramsLength = 0;
    	if(params !=null&&params.size()>0){
    		paramsLength = params.size();
    		// ei counts value slots across all arguments, while i counts arguments. Example:
    		// params ["a", [1, 2], true] gives ajaxParams_0=String:ajaxParamsValue_0 and
    		// ajaxParams_1=StringArray:ajaxParams_1_0,ajaxParams_1_1, (trailing comma kept). Here
    		// ajaxParams_1_0 points at slot 1, ajaxParams_1_1 at slot 2, and
    		// ajaxParams_2=Boolean:ajaxParamsValue_3.
    		int ei=0;
    		for(int i=0;i<paramsLength;i++){
        		Object paramstype = params.get(i);
        		
        		// Every numeric wrapper listed is sent under the String tag as its toString text,
        		// so the numeric type is not carried in the descriptor.
        		if(paramstype  instanceof String||
        				paramstype instanceof Long||
        				paramstype instanceof Integer||
        				paramstype instanceof Double||
        				paramstype instanceof Float){
        			//基本参数类型
        			ajaxHttpParams.add(new BasicNameValuePair(BAMethod_VALUE_PRIFIX + ei, params.get(i).toString()));
                	ajaxHttpParams.add(new BasicNameValuePair(BAMethod_PARAMS_PRIFIX + i, "String:" + BAMethod_VALUE_PRIFIX + ei+""));
                	ei++;
        		}
        		else if(paramstype  instanceof List||
        				paramstype  instanceof ArrayList){
        			//list数组
        			List listparams = (List)params.get(i);
        			
        			int plength = listparams.size();
        			// an empty list has no first element to inspect
        			Object mapparamstype = plength > 0 ? listparams.get(0) : null;
        			// The element kind of the whole list is decided from the first element only.
        			// The later elements are handled the same way, and in the map branch each one
        			// is cast to Map.
        			String type = plength > 0 ? mapparamstype.getClass().getName() : null;
        			if(plength==0)type="emptyArray";
        			if(mapparamstype  instanceof String||
                			mapparamstype instanceof Long||
                			mapparamstype instanceof Integer||
                			mapparamstype instanceof Double||
                			mapparamstype instanceof Float){
        				//String数组
        				StringBuffer paramStr=new StringBuffer();
        				for(int m=0;m<plength;m++){
        					ajaxHttpParams.add(new BasicNameValuePair(BAMethod_VALUE_PRIFIX + ei, listparams.get(m).toString()));
                        	ajaxHttpParams.add(new BasicNameValuePair(BAMethod_PARAMS_PRIFIX + i+"_"+m, BAMethod_VALUE_PRIFIX + ei+""));
                        	paramStr.append(BAMethod_PARAMS_PRIFIX + i+"_"+m+",");
                        	ei++;
            			}
        				ajaxHttpParams.add(new BasicNameValuePair(BAMethod_PARAMS_PRIFIX + i, "StringArray:" + paramStr.toString()));
        				
        			}else if(mapparamstype  instanceof Map){
        				//Map数组
        				StringBuffer paramStr=new StringBuffer();
        				for(int m=0;m<plength;m++){
        					Map map = (Map)listparams.get(m);
                			
                			// Each entry adds "key,slot;" to this element's descriptor and puts
                			// its value in a slot. Values are cast to String, so a non-String
                			// value throws ClassCastException. Entries follow the map's key
                			// iteration order.
                			StringBuffer mapParamstr=new StringBuffer();
                			Iterator it = map.keySet().iterator();
                			while(it.hasNext()){
                				String key = (String)it.next();
                				String v = (String)map.get(key);
                				ajaxHttpParams.add(new BasicNameValuePair(BAMethod_VALUE_PRIFIX + ei, v));
                				mapParamstr.append(key+","+BAMethod_VALUE_PRIFIX + ei+";");
                				ei++;
                        	}
                			ajaxHttpParams.add(new BasicNameValuePair(BAMethod_PARAMS_PRIFIX + i+"_"+m,mapParamstr.toString()));
                			paramStr.append(BAMethod_PARAMS_PRIFIX + i+"_"+m+",");
        				}
                    	
        				ajaxHttpParams.add(new BasicNameValuePair(BAMethod_PARAMS_PRIFIX + i, "ObjectArray:" + paramStr.toString()));
        			}else if(type.equals("emptyArray")){
        				ajaxHttpParams.add(new BasicNameValuePair(BAMethod_PARAMS_PRIFIX + i, "emptyArray:"));
        			}else{
        				throw new Exception("类型"+type+"暂时不支持，请联系管理人员");
        			}
        		}
        		else if(paramstype  instanceof Map){
        			StringBuffer paramstr = new StringBuffer();
        			Map map = (Map)paramstype;
        			Iterator it = map.keySet().iterator();
        			while(it.hasNext()){
        				String key = (String)it.next();
        				String v = (String)map.get(key);
        				ajaxHttpParams.add(new BasicNameValuePair(BAMethod_VALUE_PRIFIX + ei, v));
                    	paramstr.append(key+","+BAMethod_VALUE_PRIFIX + ei+";");
                    	ei++;
                	}
        			// An empty map is sent as "Object:null", so the descriptor never has an empty
        			// body.
        			if(paramstr.length()==0)paramstr.append("null");
        			ajaxHttpParams.add(new BasicNameValuePair(BAMethod_PARAMS_PRIFIX + i, "Object:" + paramstr.toString()));
        		}
        		else if(paramstype  instanceof Boolean){
        			ajaxHttpParams.add(new BasicNameValuePair(BAMethod_VALUE_PRIFIX + ei, paramstype.toString()));
                	ajaxHttpParams.add(new BasicNameValuePair(BAMethod_PARAMS_PRIFIX + i, "Boolean:" + BAMethod_VALUE_PRIFIX + ei));
                	ei++;
        		}
        		else{
        			throw new Exception("类型"+paramstype.getClass().getName()+"暂时不支持，请联系管理人员");
        		}
        	}
    	}
    	
    	// Counts top-level arguments, not value slots: 3 in the example above, while 4 slots were
    	// used.
    	ajaxHttpParams.add(new BasicNameValuePair("paramsLength", String.valueOf(paramsLength)));
    	
		String httpUrl = base + BAMethod_SERVLET_URL;
		HttpPost request = new HttpPost(httpUrl);
		request.setHeader("Cookie", sessionId);
		
		JSONObject obj = null;
		try {
			HttpEntity entity = new UrlEncodedFormEntity(ajaxHttpParams,  HTTP.UTF_8);
			request.setEntity(entity);
			// A new client is built on every call, with a 60 000 ms connect timeout and a 120 000
			// ms socket read timeout.
			HttpClient client = new DefaultHttpClient();
			// 设置相应的超时时间
			client.getParams()
					.setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT,
							1000 * 60);
			client.getParams()
					.setParameter(
							CoreConnectionPNames.SO_TIMEOUT,
							1000 * 60 * 2);

			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String str = EntityUtils.toString(response.getEntity());
				obj = new JSONObject(str);
				
			} else {
				obj = new JSONObject();
				obj.put("error", "请求错误");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			obj = new JSONObject();
			obj.put("error", "请求错误");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			obj = new JSONObject();
			obj.put("error", "请求错误");
		} catch (IOException e) {
			e.printStackTrace();
			obj = new JSONObject();
			obj.put("error", "请求错误");
		}
		
    	
    	return obj;
    }
}
