package com.lorleren.services;

import android.text.TextUtils;
import android.util.Log;

import com.lorleren.mystock.StockApplication;
import com.lorleren.tools.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP client of the app (called from the tasks' background threads). It returns the
 * response body as UTF-8 text, or one of the sentinel strings below.
 *
 * When the system property "stockapp.server" is set (e.g. http://localhost:8080), every request
 * goes to that base URL with the original path and query; otherwise to the URL as written.
 * Every request carries the header USER_AGENT: Android, and, while a user is logged in
 * (StockApplication.token non-empty), the headers "uid" and "token".
 *
 * HTTP 401 gives REQ_RESULT_LOGINREDICT, a connection failure REQ_RESULT_NETERROR, any other
 * non-200 answer its body (REQ_RESULT_NETERROR when it has none).
 */
public class HttpService {

	public static final String REQ_RESULT_LOGINREDICT = "REQ_RESULT_LOGINREDICT";
	public static final String REQ_RESULT_NETERROR = "REQ_RESULT_NETERROR";
	public static final String UPLOAD_RESULT_SUCCESS = "UPLOAD_RESULT_SUCCESS";
	public static final String UPLOAD_RESULT_FILE_ERROR = "UPLOAD_RESULT_FILE_ERROR";
	public static final String SERVER_PROPERTY = "stockapp.server";

	private static final String TAG = "HttpService";
	private static HttpService instance;

	private HttpService() {
	}

	public static synchronized HttpService getInstance() {
		if (instance == null) {
			instance = new HttpService();
		}
		return instance;
	}

	/** Form POST (application/x-www-form-urlencoded, UTF-8); params may be null. */
	public String doPost(String url, Map<String, String> params) {
		StringBuilder form = new StringBuilder();
		try {
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (form.length() > 0) {
						form.append('&');
					}
					form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
					if (entry.getValue() != null) {
						form.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
					}
				}
			}
			return request(url, "application/x-www-form-urlencoded; charset=UTF-8", form.toString().getBytes("UTF-8"),
					false);
		} catch (IOException e) {
			Log.e(TAG, "POST " + url + " failed: " + e);
			return REQ_RESULT_NETERROR;
		}
	}

	public String doGet(String url) {
		try {
			return request(url, null, null, false);
		} catch (IOException e) {
			Log.e(TAG, "GET " + url + " failed: " + e);
			return REQ_RESULT_NETERROR;
		}
	}

	/**
	 * Uploads one file as multipart/form-data in the part "file". UPLOAD_RESULT_FILE_ERROR when
	 * the file cannot be read, UPLOAD_RESULT_SUCCESS when the server answers 200.
	 */
	public String doUpload(String url, String localFilePath) {
		byte[] content;
		File file = TextUtils.isEmpty(localFilePath) ? null : new File(localFilePath);
		if (file == null || !file.isFile()) {
			return UPLOAD_RESULT_FILE_ERROR;
		}
		try {
			content = readAll(new FileInputStream(file));
		} catch (IOException e) {
			return UPLOAD_RESULT_FILE_ERROR;
		}
		String boundary = "----StockAppBoundary" + System.currentTimeMillis();
		String type = URLConnection.guessContentTypeFromName(file.getName());
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream(content.length + 512);
			String head = "--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName().replace("\"", "") + "\"\r\n" + "Content-Type: "
					+ (type == null ? "application/octet-stream" : type) + "\r\n\r\n";
			body.write(head.getBytes("UTF-8"));
			body.write(content);
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			return request(url, "multipart/form-data; boundary=" + boundary, body.toByteArray(), true);
		} catch (IOException e) {
			Log.e(TAG, "upload " + url + " failed: " + e);
			return REQ_RESULT_NETERROR;
		}
	}

	/** The URL actually requested: the written one, or its path and query on the configured server. */
	static String targetUrl(String url) throws IOException {
		String server = System.getProperty(SERVER_PROPERTY);
		if (TextUtils.isEmpty(server)) {
			return url;
		}
		String file = new URL(url).getFile();
		if (file.length() == 0) {
			file = "/";
		}
		while (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		return server + file;
	}

	/**
	 * Sends the request (GET when body is null) and maps the answer as described on the class;
	 * for an upload a 200 answer becomes UPLOAD_RESULT_SUCCESS.
	 */
	private String request(String url, String contentType, byte[] body, boolean upload) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(targetUrl(url)).openConnection();
		try {
			conn.setConnectTimeout(Constant.REQUEST_TIMEOUT);
			conn.setReadTimeout(Constant.SO_TIMEOUT);
			conn.setUseCaches(false);
			conn.setRequestProperty(Constant.HTTP_HEADER_USER_AGENT, Constant.HTTP_HEADER_ANDROID_FLAG);
			if (!TextUtils.isEmpty(StockApplication.token)) {
				conn.setRequestProperty("uid", String.valueOf(StockApplication.uid));
				conn.setRequestProperty("token", StockApplication.token);
			}
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			} else {
				conn.setRequestMethod("GET");
			}
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				return REQ_RESULT_LOGINREDICT;
			}
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String text = in == null ? "" : new String(readAll(in), "UTF-8");
			if (status == HttpURLConnection.HTTP_OK) {
				return upload ? UPLOAD_RESULT_SUCCESS : text;
			}
			Log.e(TAG, url + " answered " + status);
			return text.length() > 0 ? text : REQ_RESULT_NETERROR;
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
