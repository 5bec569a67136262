/*
 * Uploads one file, with optional text fields, as a multipart POST on a new background thread, and
 * reports start, byte progress and completion to a listener on the main thread. One shared
 * instance holds that listener, so every upload reports to whichever listener was set last. The
 * body is built by hand: one part per text field, then a file part streamed in 8 KB chunks, then
 * the closing boundary. The status field of the JSON reply decides success.
 */
package com.lannovia.tuoba.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lannovia.tuoba.TuobaApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 文件上传(multipart/form-data)，在后台线程上传，结果回到主线程
 */
public class UploadUtil {

	private static final String TAG = "UploadUtil";
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";
	/**
	 * Ten seconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIME_OUT = 10 * 1000;
	// 上传成功
	private static final int UPLOAD_SUCCESS_CODE = 1;
	// 文件不存在
	private static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;
	// 服务器出错
	private static final int UPLOAD_SERVER_ERROR_CODE = 3;

	private static UploadUtil instance;
	/**
	 * Read on the main thread inside each posted callback, so a listener replaced during an upload
	 * receives the remaining events.
	 */
	private OnUploadProcessListener mListener;

	private UploadUtil() {
	}

	public synchronized static UploadUtil getInstance() {
		if (instance == null) {
			instance = new UploadUtil();
		}
		return instance;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener listener) {
		this.mListener = listener;
	}

	/**
	 * @param filePath 要上传的文件
	 * @param fileKey  表单中文件的字段名
	 * @param url      上传地址
	 * @param params   其它表单字段
	 */
	public void uploadFile(final String filePath, final String fileKey, final String url,
			final Map<String, String> params) {
		// Each call starts its own thread and calls are not queued, so two uploads can run at once
		// and their callbacks can interleave.
		new Thread(new Runnable() {
			@Override
			public void run() {
				toUploadFile(filePath, fileKey, url, params);
			}
		}).start();
	}

	private void toUploadFile(String filePath, String fileKey, String url, Map<String, String> params) {
		File file = filePath == null ? null : new File(filePath);
		// A null path or a missing file ends with code 2 before any connection is opened.
		if (file == null || !file.exists()) {
			sendDone(UPLOAD_FILE_NOT_EXISTS_CODE, "file not exists");
			return;
		}
		// A random UUID as the boundary makes it unlikely that the boundary text appears inside
		// the file bytes or the field values.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(TuobaApplication.serverUrl(url)).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			StringBuilder sb = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					sb.append(PREFIX).append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"")
							.append(LINE_END).append(LINE_END);
					sb.append(entry.getValue()).append(LINE_END);
				}
			}
			sb.append(PREFIX).append(boundary).append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"").append(fileKey).append("\"; filename=\"")
					.append(file.getName()).append("\"").append(LINE_END);
			sb.append("Content-Type: application/octet-stream").append(LINE_END).append(LINE_END);
			dos.write(sb.toString().getBytes("UTF-8"));

			// The length is cast to int, so sizes above Integer.MAX_VALUE bytes wrap around.
			sendInit((int) file.length());
			InputStream is = new FileInputStream(file);
			byte[] buffer = new byte[8 * 1024];
			int len;
			int uploaded = 0;
			// Progress is posted once per chunk read; for example, a 20 KB file read in full 8 KB
			// chunks reports 8192, 16384 and then 20480.
			while ((len = is.read(buffer)) != -1) {
				dos.write(buffer, 0, len);
				uploaded += len;
				sendProcess(uploaded);
			}
			is.close();
			// CRLF, two dashes, the boundary and two more dashes end both the file part and the
			// whole body.
			dos.write((LINE_END + PREFIX + boundary + PREFIX + LINE_END).getBytes("UTF-8"));
			dos.flush();
			dos.close();

			int responseCode = conn.getResponseCode();
			// Any status other than 200 is reported as code 3 with the status in the message, and
			// the reply body is not read.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				sendDone(UPLOAD_SERVER_ERROR_CODE, "response code: " + responseCode);
				return;
			}
			InputStream input = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((len = input.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			input.close();
			// {"status":1,"message":"<图片地址>"}
			JSONObject json = new JSONObject(bos.toString("UTF-8"));
			int status = json.optInt("status");
			String message = json.optString("message");
			// Only status 1 counts as success. A missing status reads as 0 through optInt and so
			// fails. The reply's message is passed on in both cases.
			sendDone(status == 1 ? UPLOAD_SUCCESS_CODE : UPLOAD_SERVER_ERROR_CODE, message);
		} catch (Exception e) {
			Log.e(TAG, "upload failed: " + e);
			// Any exception, including a timeout or malformed JSON, ends as code 3.
			sendDone(UPLOAD_SERVER_ERROR_CODE, "upload failed: " + e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void post(Runnable r) {
		// A new Handler on the main looper for each event runs listener calls on the UI thread, in
		// the order they were posted.
		new Handler(Looper.getMainLooper()).post(r);
	}

	private void sendInit(final int fileSize) {
		post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.initUpload(fileSize);
				}
			}
		});
	}

	private void sendProcess(final int uploadSize) {
		post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onUploadProcess(uploadSize);
				}
			}
		});
	}

	private void sendDone(final int responseCode, final String message) {
		post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onUploadDone(responseCode, message);
				}
			}
		});
	}

	public interface OnUploadProcessListener {
		/**
		 * 上传结束
		 *
		 * @param responseCode 1 成功，其它为失败
		 * @param message      成功时为图片地址，失败时为原因
		 */
		void onUploadDone(int responseCode, String message);

		/**
		 * 已上传的字节数
		 */
		void onUploadProcess(int uploadSize);

		/**
		 * 开始上传，文件大小
		 */
		void initUpload(int fileSize);
	}
}
