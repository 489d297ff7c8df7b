/*
 * Wraps the Apache HttpClient to send GET and form-encoded POST requests and returns each response
 * body as one string. The client and the session cookie are static, so every instance shares them.
 * The one-argument login keeps only the JSESSIONID part of Set-Cookie, the two-argument login
 * keeps each whole Set-Cookie value, and post sends whatever was stored as its Cookie header, so a
 * login must run before post for the session to carry over.
 */
package com.prisato.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 调用http服务
 */
public class HttpUtil {

	/**
	 * Shared by all instances; each constructor call replaces it.
	 */
	private static HttpClient http;

	/**
	 * Null until a login method sets it; post reads it for its Cookie header.
	 */
	private static String cookie;

	/**
	 * 构造方法
	 */
	public HttpUtil() {
		// Creating any HttpUtil swaps the client used by every existing instance. The timeout is
		// 40 × 1000 = 40000 ms and applies to opening the connection.
		http = new DefaultHttpClient();
		http.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				40 * 1000);// 设置访问超时为40秒
	}

	/**
	 * Get方式调用http服务
	 * 
	 * @param url
	 *            -接口地址
	 * @return
	 */
	public String get(String url) {
		HttpClient http = getHttp();
		HttpGet httpGet = new HttpGet(url);
		String html = "";
		try {
			HttpResponse response = http.execute(httpGet);
			HttpEntity entity = response.getEntity();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					entity.getContent(), "UTF-8"));
			// readLine drops line breaks, so a body of "a\nb" is returned as "ab".
			String s = br.readLine();
			while (s != null) {
				html += s;
				s = br.readLine();
			}
		} catch (Exception e) {
			// Any failure returns this fixed message instead of throwing, so callers get a
			// non-JSON string, and any partly read body is discarded.
			html = "访问数据接口出错！";
			e.printStackTrace();
			Log.e("HTTP_GET02", String.valueOf(e.getMessage()));
		}
		return html;
	}

	/**
	 * Post方式调用http服务
	 * 
	 * @param url
	 *            -接口地址
	 * @param paramMap
	 *            -请求参数集合
	 * @return
	 */
	public String post(String url, Map<String, String> paramMap) {
		HttpClient client = getHttp();
		HttpPost post = new HttpPost(url);
		// Sends the cookie saved by a login call, so the server sees the same session.
		post.setHeader("Cookie", getCookie());
		String html = "";
		try {
			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			// Each map entry becomes one UTF-8 form field; for example, {websiteName="a b"} is
			// sent as websiteName=a+b.
			for (String key : paramMap.keySet()) {
				NameValuePair param = new BasicNameValuePair(key,
						paramMap.get(key));
				qparams.add(param);
			}
			HttpEntity params = new UrlEncodedFormEntity(qparams, "UTF-8");
			post.setEntity(params);
			HttpResponse response = client.execute(post);
			HttpEntity entity = response.getEntity();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					entity.getContent(), "UTF-8"));
			String s = br.readLine();
			while (s != null) {
				html += s;
				s = br.readLine();
			}
		} catch (Exception e) {
			html = "访问数据接口出错！";
			Log.e("HTTP_POST", String.valueOf(e.getMessage()));
		}
		return html;
	}

	/**
	 * Post方式调用http服务/登录
	 * 
	 * @param url
	 *            -接口地址
	 * @return
	 */
	public String login(String url) {
		HttpClient http = getHttp();
		// Sends an empty POST with no Cookie header, only to obtain a session from the server.
		HttpPost post = new HttpPost(url);
		String html = "";
		try {
			HttpResponse response = http.execute(post);
			HttpEntity entity = response.getEntity();
			Header[] heads = response.getHeaders("Set-Cookie");
			for (Header h : heads) {
				// "JSESSIONID=ABC; Path=/" splits into "JSESSIONID=ABC" and " Path=/", and only
				// the first part is stored. The break ends the scan of one header only, so a later
				// header containing JSESSIONID overwrites it.
				String[] cs = h.getValue().split(";");
				for (String c : cs) {
					if (c.contains("JSESSIONID")) {
						this.setCookie(c);
						break;
					}
				}
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(
					entity.getContent(), "UTF-8"));
			String s = br.readLine();
			while (s != null) {
				html += s;
				s = br.readLine();
			}
		} catch (Exception e) {
			html = "访问数据接口出错！";
			Log.e("HTTP_LOGIN", String.valueOf(e.getMessage()));
		}
		return html;
	}

	/**
	 * Post方式调用http服务
	 * 
	 * @param url
	 *            -接口地址
	 * @param paramMap
	 *            -请求参数集合
	 * @return
	 */
	public String login(String url, Map<String, String> paramMap) {
		HttpClient client = getHttp();
		HttpPost post = new HttpPost(url);
		String html = "";
		try {
			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			for (String key : paramMap.keySet()) {
				NameValuePair param = new BasicNameValuePair(key,
						paramMap.get(key));
				qparams.add(param);
			}
			HttpEntity params = new UrlEncodedFormEntity(qparams, "UTF-8");
			post.setEntity(params);
			HttpResponse response = client.execute(post);
			HttpEntity entity = response.getEntity();
			// Stores each whole header value, attributes included. With several Set-Cookie
			// headers, the last one wins.
			Header[] heads = response.getHeaders("Set-Cookie");
			for (Header h : heads) {
				String cs = h.getValue();
				this.setCookie(cs);
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(
					entity.getContent(), "UTF-8"));
			String s = br.readLine();
			while (s != null) {
				html += s;
				s = br.readLine();
				System.out.println("xxxxxxx+=======" + html);
			}
		} catch (Exception e) {
			// Unlike the other methods, this does not substitute the error message; it returns
			// whatever was read so far, possibly an empty string.
			Log.e("HTTP_POST", String.valueOf(e.getMessage()));
		}
		return html;
	}

	public HttpClient getHttp() {
		return http;
	}

	/**
	 * Like the constructor, this changes the client for every instance because the field is
	 * static.
	 */
	public void setHttp(HttpClient http) {
		HttpUtil.http = http;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		HttpUtil.cookie = cookie;
	}

}
