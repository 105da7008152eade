/*
 * Runs two image jobs chosen by taskID: 18 downloads an image URL, decodes it to a size-limited
 * bitmap and saves it through FileUtils, and 20 uploads a local image file through HttpService.
 * httpExcute returns a status string: SUCCESS or ERROR for downloads, and the upload result for
 * uploads. result2Bundle turns that status into a Bundle for the same taskID.
 */
package com.lorleren.action;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;

import com.lorleren.services.HttpService;
import com.lorleren.tools.Constant;
import com.lorleren.tools.FileUtils;
import com.lorleren.tools.Task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageAction extends Task {

	public static final String PARAM_BITMAP_URL = "PARAM_BITMAP_URL";
	public static final String PARAM_BITMAP_PATH = "PARAM_BITMAP_PATH";
	public static final String PARAM_BITMAP_WIDTH = "PARAM_BITMAP_WIDTH";
	public static final String PARAM_BITMAP_HEIGHT = "PARAM_BITMAP_HEIGHT";
	public static final String UPLOADSUCCESS = "2";
	public static final String BUNDLE_KEY_DENSITYDPI = "DENSITYDPI";
	public static final String BUNDLE_KEY_BITMAP_SRC = "BUNDLE_KEY_BITMAP_SRC";
	public static final String BUNDLE_KEY_BITMAP_WIDTH = "BUNDLE_KEY_BITMAP_WIDTH";
	public static final String BUNDLE_KEY_BITMAP_HEIGHT = "BUNDLE_KEY_BITMAP_HEIGHT";
	public static final String BUNDLE_KEY_STATE = "BUNDLE_KEY_STATE";
	public static final String BUNDLE_KEY_MSG = "BUNDLE_KEY_MSG";
	public static final String BUNDLE_KEY_NOTIFICATIONID = "NOTIFICATIONID";
	public static final String BUNDLE_KEY_UPLOADIMAGESRC = "UPLOADIMAGESRC";
	private String TAG = "ImageAction";

	public ImageAction(int taskID, Handler handler) {
		super(taskID, handler);
	}

	/**
	 * Returns SUCCESS only if the response code is 200, the body decodes to a non-null bitmap, and
	 * the bitmap saves without an IOException; every other path returns ERROR. A bad URL raises
	 * MalformedURLException, which is an IOException and is handled the same way.
	 */
	public String getBitmapByUrl(String url, int bitmapWidth, int bitmapHeight) {
		String state = ERROR;
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			URL mImageUrl = new URL(url);// 创建URL对象
			conn = (HttpURLConnection) mImageUrl.openConnection();
			// Connect and read each time out after 30 seconds.
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setUseCaches(false);

			if (conn.getResponseCode() == 200) {
				in = conn.getInputStream();
				// 将输入流比特存储在字节数组里
				byte[] byteArr = toByteArray(in);
				if (byteArr != null) {
					// Decode options are computed from the raw bytes, the requested size and
					// Constant.densityDpi before the real decode.
					BitmapFactory.Options options = FileUtils.getInstance().setBitmapOption(byteArr, bitmapWidth, bitmapHeight, Constant.densityDpi);
					Bitmap bitmap = BitmapFactory.decodeByteArray(byteArr, 0, byteArr.length, options);
					if (bitmap != null) {
						String tag = url.replaceAll("[^\\w]", "");
						try {
							FileUtils.getInstance().saveBitmap(tag, bitmap);
							state = SUCCESS;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (IOException ioe) {
			// state is still ERROR here, and the finally block runs before returning.
			return state;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (conn != null)
				conn.disconnect();
		}
		return state;
	}

	/**
	 * Reads the whole stream into memory in 4096-byte chunks until read returns -1.
	 */
	private byte[] toByteArray(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
		}
		return output.toByteArray();
	}

	@Override
	public String httpExcute() {
		String httpResult = null;
		switch (this.taskID) {
		case 18:
			// A missing URL gives ERROR without touching the network. Width and height are
			// unboxed, so they must be present Integers.
			if (this.taskParam.get(PARAM_BITMAP_URL) == null) {
				httpResult = ERROR;
				break;
			}
			String downloadUrl = String.valueOf(this.taskParam.get(PARAM_BITMAP_URL));
			int bitmapWidth = (Integer) this.taskParam.get(PARAM_BITMAP_WIDTH);
			int bitmapHeight = (Integer) this.taskParam.get(PARAM_BITMAP_HEIGHT);
			httpResult = getBitmapByUrl(downloadUrl, bitmapWidth, bitmapHeight);
			break;
		case 20:
			// A missing path becomes the text "null" and is passed on to doUpload.
			String imagePath = String.valueOf(this.taskParam.get(PARAM_BITMAP_PATH));
			httpResult = HttpService.getInstance().doUpload("http://www.stockservice.example/mobile/user/UploadImage", imagePath);
			break;
		default:
			break;
		}
		return httpResult;
	}

	@Override
	public Bundle result2Bundle(String result) {
		// An unknown taskID returns null instead of a Bundle.
		Bundle bundle = null;
		switch (this.taskID) {
		case 18:
			bundle = new Bundle();
			bundle.putString(BUNDLE_KEY_STATE, result);
			// result must be non-null here. Size and source URL are echoed back only after a
			// successful download.
			if (result.equals(SUCCESS)) {
				bundle.putInt(BUNDLE_KEY_BITMAP_WIDTH, (Integer) this.taskParam.get(PARAM_BITMAP_WIDTH));
				bundle.putInt(BUNDLE_KEY_BITMAP_HEIGHT, (Integer) this.taskParam.get(PARAM_BITMAP_HEIGHT));
				bundle.putString(BUNDLE_KEY_BITMAP_SRC, String.valueOf(this.taskParam.get(PARAM_BITMAP_URL)));				
			}
			break;
		case 20:
			// Upload state defaults to 1 with a failure message, becomes 0 for a file-read error,
			// and becomes 2 for success. equals is called on the constants, so a null result stays
			// at state 1.
			int uploadState = 1;
			String uploadMsg = "\u4e0a\u4f20\u5934\u50cf\u5931\u8d25";
			if (HttpService.UPLOAD_RESULT_FILE_ERROR.equals(result)) {
				uploadMsg = "\u8bfb\u53d6\u6587\u4ef6\u5931\u8d25";
				uploadState = 0;
			} else if (HttpService.UPLOAD_RESULT_SUCCESS.equals(result)) {
				uploadState = 2;
				uploadMsg = "\u4e0a\u4f20\u5934\u50cf\u6210\u529f";
			}
			bundle = new Bundle();
			bundle.putInt(BUNDLE_KEY_STATE, uploadState);
			bundle.putString(BUNDLE_KEY_MSG, uploadMsg);
			break;
		default:
			break;
		}
		return bundle;
	}

}
