/*
 * Runs one HTTP request on a worker and reports each stage to a Handler as Message objects. The
 * caller adds parameters with addParam, then calls one of get, post, postReturn, put, delete,
 * bitmap or upload; these record the method, URL and data and push this object to
 * ConnectionManager. run builds a fresh DefaultHttpClient backed by the shared
 * DatabaseCookieStore, so cookies persist across requests. It executes the request by method type
 * and turns the response into a DID_* message, or sends DID_ERROR on any exception.
 * ConnectionManager.didComplete is then called in both cases.
 */
package net.dradebex.android.forumrunner.utils.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.dradebex.android.forumrunner.Branding;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public class HttpConnection implements Runnable {
	/**
	 * Request kinds; run treats every value below BITMAP as a text response, so BITMAP must stay
	 * the highest.
	 */
	private static final int GET = 0;
	private static final int POST = 1;
	private static final int PUT = 2;
	private static final int DELETE = 3;
	private static final int UPLOAD = 4;
	private static final int POST_RETURN = 5;
	private static final int BITMAP = 6;
	
    /**
     * Message "what" codes: DID_START carries nothing, DID_ERROR the exception, DID_SUCCEED a
     * String or Bitmap, and the other three a Bundle.
     */
    public static final int DID_START = 0;
    public static final int DID_ERROR = 1;
    public static final int DID_SUCCEED = 2;
    public static final int DID_PROGRESS = 3;
    public static final int DID_UPLOAD_SUCCEED = 4;
    public static final int DID_SUCCEED_RETURN = 5;
    
    /**
     * Checked only after the response has arrived, so a cancelled request still runs but sends no
     * success message.
     */
    public boolean cancelRequest = false;

	private String url;
	private int method;
	private DefaultHttpClient httpClient;
	private List<NameValuePair> params;
	/**
	 * The body text for PUT and POST, or the local file path for UPLOAD.
	 */
	private String data;
	private Handler handler;
	private DatabaseCookieStore cookieStore;
	/**
	 * Echoed back in the POST_RETURN bundle; a non-Serializable value causes a ClassCastException
	 * inside run's try, which is reported as DID_ERROR.
	 */
	private Object object;

    public HttpConnection(Handler _handler, DatabaseCookieStore store) {
    	this.handler = _handler;
    	this.params = new ArrayList<NameValuePair>(2);
    	this.cookieStore = store;
    }

    public HttpConnection(DatabaseCookieStore store) {
        // new Handler() binds to the calling thread's Looper, so that thread needs one.
        this(new Handler(), store);
    }

    public Runnable create(int _method, String _url, String _data, Object obj) {
    	this.method = _method;
    	this.url = _url;
    	this.data = _data;
    	this.object = obj;
    	
    	ConnectionManager.getInstance().push(this);
    	
    	return this;
    }

    public Runnable get(String _url) {
    	return this.create(GET, _url, null, null);
    }

    public Runnable post(String _url) {
    	return this.create(POST, _url, null, null);
    }
    
    public Runnable postReturn(String _url) {
    	return this.create(POST_RETURN, _url, null, null);
    }
    
    public Runnable postReturn(String _url, Object obj) {
    	return this.create(POST_RETURN, _url, null, obj);
    }
    
    /**
     * Parameters must be added before run; they become the form body for POST, string parts for
     * UPLOAD, and bundle entries for POST_RETURN.
     */
    public void addParam(String name, String value) {
    	if (Branding.DEBUGGING) {
    		Log.d("FR", String.format("Parameter: %s=%s", name, value));
    	}
    	
    	this.params.add(new BasicNameValuePair(name, value));
    }

    public Runnable put(String _url, String obj) {
    	return this.create(PUT, _url, obj, null);
    }

    public Runnable delete(String _url) {
    	return this.create(DELETE, _url, null, null);
    }
    
    public Runnable bitmap(String _url) {
    	return this.create(BITMAP, _url, null, null);
    }
    
    public Runnable upload(String _url, String filename) {
    	return this.create(UPLOAD, _url, filename, null);
    }

    public void run() {
    	handler.sendMessage(Message.obtain(handler, DID_START));
    	
        httpClient = new DefaultHttpClient();
        // Responses' Set-Cookie headers are written through addCookie into the database.
        httpClient.setCookieStore(this.cookieStore);
        
        // Connect and read timeouts of 10 seconds each; a timeout throws and ends in DID_ERROR.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
        
        // Make sure we don't send expect/continue
        httpClient.getParams().setParameter("http.protocol.expect-continue", false);
        
        if (Branding.DEBUGGING) {
        	Log.d("FR", String.format("Host: %s", url));
        }
        
        try {
        	HttpResponse response = null;

        	switch(method) {
	            case GET:
	            	HttpGet hget = new HttpGet(url);
	            	hget.setHeader("user-agent", "Forum Runner for Android");
	            	response = httpClient.execute(hget);
	                break;
	            case POST:
	            case POST_RETURN:
	            	HttpPost hpost = new HttpPost(url);
	            	
	            	hpost.setHeader("user-agent", "Forum Runner for Android");
	            	
	            	// These are appended to params on every run, so they are also sent and also
	            	// appear in the POST_RETURN bundle.
	            	this.addParam("frv", Branding.FR_VERSION);
	            	this.addParam("frp", "a");
	            	
	            	if (!this.params.isEmpty()) {
	            		// The body is form-encoded as UTF-8.
	            		hpost.setEntity(new UrlEncodedFormEntity(this.params, "UTF-8"));
	            	} else {
	            		hpost.setEntity(new StringEntity(this.data));
	            	}
	            	
	            	response = httpClient.execute(hpost);
	                break;
	            case PUT:
	            	HttpPut hput = new HttpPut(url);
	            	hput.setHeader("user-agent", "Forum Runner for Android");
	                hput.setEntity(new StringEntity(data));
	                
	            	response = httpClient.execute(hput);
	                break;
	            case DELETE:
	            	HttpDelete hdelete = new HttpDelete(url);
	            	hdelete.setHeader("user-agent", "Forum Runner for Android");
	            	response = httpClient.execute(hdelete);
	                break;
	            case UPLOAD:
	            	HttpPost hpost2 = new HttpPost(url);
	            	
	            	hpost2.setHeader("user-agent", "Forum Runner for Android");
	            	
	            	// For uploads, data holds the path of the file to send.
	            	File file = new File(this.data);
	            	FileBody fileBody = new FileBody(file);
	            	
	            	final long fileSize = file.length();
	            	
	                CountingMultipartEntity.ProgressListener listener = new CountingMultipartEntity.ProgressListener(){
	                                  @Override
	                                  public void transferred(long num) {
	                                	  long actualNum = num;
	                                	  
	                                	  // The counted total can exceed the file's length, so it
	                                	  // is clamped. With fileSize 2000, num 500 gives 25 and
	                                	  // num 2100 gives 100. An empty file gives 0/0 = NaN,
	                                	  // which Math.round turns into 0.
	                                	  if (num > fileSize) {
	                                		  actualNum = fileSize;
	                                	  }
	                                	  
	                                	  long progress = Math.round((actualNum * 1.0 / fileSize * 1.0) * 100);
	                                	  
	                                	  Bundle b = new Bundle();
	                                	  b.putLong("percentage", progress);
	                                	  // The filename lets the handler tell apart progress from
	                                	  // concurrent uploads.
	                                	  b.putString("filename", data);
	                                	  
	                                	  Message msg = Message.obtain(handler, DID_PROGRESS, b);
	                                	  handler.sendMessage(msg);
	                                	  
	                                  }
	                };
	                
	                MultipartEntity multipartContent = new CountingMultipartEntity(listener);
	                
	                // The file goes in the "attachment" part, and each added parameter follows as
	                // a string part.
	                multipartContent.addPart("attachment", fileBody);
	                
	                if (!this.params.isEmpty()) {
	                	for (NameValuePair cpar : this.params) {
	                		multipartContent.addPart(cpar.getName(), new StringBody(cpar.getValue()));
	                	}
	                }
	                
	                hpost2.setEntity(multipartContent);
	                response = httpClient.execute(hpost2);
	                break;
	            case BITMAP:
	            	HttpGet hget2 = new HttpGet(url);
	            	hget2.setHeader("user-agent", "Forum Runner for Android");
	            	
	            	response = httpClient.execute(hget2);
	            	
	            	// Bitmap responses send their own message here instead of going through
	            	// processEntity.
	            	this.processBitmapEntity(response.getEntity());
	            	
	            	break;
	        }
        	
        	// This isn't great, but getting the bitmap entity replaces the
        	// processing of the regular response.
        	if (method < BITMAP) {
	        	this.processEntity(response.getEntity());
        	}
        } catch (Exception e) {
        	// Sent for network failures and for errors thrown while processing the response.
        	handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
        }

        // Reached after both success and error, because the catch above swallows the exception.
        ConnectionManager.getInstance().didComplete(this);
    }
    
    private void processEntity(HttpEntity entity) throws IllegalStateException, IOException {
    	if (this.cancelRequest) {
    		return;
    	}
    	
    	// InputStreamReader uses the platform default charset.
    	BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
    	
    	String line;
    	String result = "";
    	try {
    		while ((line = br.readLine()) != null) {
    			// readLine drops line breaks, so a body "a\nb" becomes "ab".
    			result += line;
    		}
    	} finally {
    		br.close();
    	}
    	
    	Message msg;
    	if (method == UPLOAD) {
    		Bundle b = new Bundle();
    		b.putString("result", result);
    		b.putString("filename", data);
    		
    		msg = Message.obtain(handler, DID_UPLOAD_SUCCEED, b);
    	} else if (method == POST_RETURN) {
    		Bundle b = new Bundle();
    		// The bundle carries every request parameter, including frv and frp, next to "result",
    		// so the handler can tell which request this answer belongs to.
    		for (NameValuePair cur : this.params) {
    			b.putString(cur.getName(), cur.getValue());
    		}
    		
    		if (this.object != null) {
    			b.putSerializable("object", (Serializable) this.object);
    		}
    		
    		b.putString("result", result);
    		
    		msg = Message.obtain(handler, DID_SUCCEED_RETURN, b);
    	} else {
    		// Plain GET, POST, PUT and DELETE responses deliver the body as a bare String.
    		msg = Message.obtain(handler, DID_SUCCEED, result);
    	}
    	
    	if (Branding.DEBUGGING) {
    		Log.d("FR", "Received: " + result);
    	}
    	
    	handler.sendMessage(msg);
    }
    
    private void processBitmapEntity(HttpEntity entity) throws IOException {
    	if (this.cancelRequest) {
    		return;
    	}
    	
    	// Buffer the entity to get the content length
    	BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
    	// decodeStream returns null for data it cannot decode, and that null is still sent as
    	// DID_SUCCEED.
    	Bitmap bm = BitmapFactory.decodeStream(bufHttpEntity.getContent());
    	
    	Message msg = Message.obtain(handler, DID_SUCCEED, bm);
    	
    	handler.sendMessage(msg);
    }
}
