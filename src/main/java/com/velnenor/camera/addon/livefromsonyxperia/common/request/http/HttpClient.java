/*
 * Sends POST, PUT, GET and DELETE requests with Apache HttpClient, adding each header from the
 * given map and, for POST and PUT, an optional UTF-8 string body. Every verb funnels into
 * getHttpResponse, which applies a 60-second connect and read timeout, builds a new
 * DefaultHttpClient per call, and returns the response or null when execution throws. Callers must
 * pass a non-null header map and check the result for null.
 */
package com.velnenor.camera.addon.livefromsonyxperia.common.request.http;

import android.net.Uri;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClient {
    
    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout.
     */
    private static final int TIMEOUT = 60000; 
    
    public HttpResponse post(Uri uri, String content, Map<String, String> headerList) {
        HttpPost request = new HttpPost(uri.toString());
        // The map is iterated directly, so a null map throws NullPointerException; pass an empty
        // map to send no extra headers.
        for(Map.Entry<String, String> entry : headerList.entrySet()) {
            request.addHeader(entry.getKey(), entry.getValue());
        }
        // A null body sends the request without an entity.
        if (content != null) {
            HttpEntity params = getEntityParams(content);
            request.setEntity(params);
        }
        return getHttpResponse(request);                
    }
    
    public HttpResponse put(Uri uri, String content, Map<String, String> headerList) {
        HttpPut request = new HttpPut(uri.toString());
        for(Map.Entry<String, String> entry : headerList.entrySet()) {
            request.addHeader(entry.getKey(), entry.getValue());
        }
        if (content != null) {
            HttpEntity params = getEntityParams(content);
            request.setEntity(params);
        }
        return getHttpResponse(request); 
    }

    public HttpResponse get(Uri uri, Map<String, String> headerList) {
        HttpGet request = new HttpGet(uri.toString());
        for(Map.Entry<String, String> entry : headerList.entrySet()) {
            request.addHeader(entry.getKey(), entry.getValue());
        }

        return getHttpResponse(request);
    }
    
    public HttpResponse delete(Uri uri, Map<String, String> headerList) {
        HttpDelete request = new HttpDelete(uri.toString());
        for(Map.Entry<String, String> entry : headerList.entrySet()) {
            request.addHeader(entry.getKey(), entry.getValue());
        }
        return getHttpResponse(request);
    }
    
    protected HttpEntity getEntityParams(String content) {
        StringEntity entity = null;
        try {
            // If this constructor throws, entity stays null and the request goes out with no body.
            entity = new StringEntity(content, "UTF-8");
        } catch (UnsupportedEncodingException e) {
           
        }
        return entity;
    }

    protected HttpResponse getHttpResponse(HttpRequestBase request) {
        HttpResponse httpResponse = null;
        try {
            HttpParams httpParameters = request.getParams();
            // Set on the request's own params, which are then handed to a fresh DefaultHttpClient,
            // so the timeouts apply to this call only.
            HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // Any HTTP status, including error codes such as 404 or 500, yields a response; only a
            // thrown exception leads to null.
            httpResponse = httpClient.execute(request);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return httpResponse;
    }

}
