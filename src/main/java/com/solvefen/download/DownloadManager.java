/*
 * Runs file downloads on background threads, one per package name, keeping the active tasks in a
 * concurrent map and showing progress in a status-bar notification. download() checks connectivity
 * and duplicates, then starts a DownloadTask whose run() resolves one redirect, picks a file name,
 * resumes a partial .tmp file with an HTTP Range request and copies it to its final name.
 * Finishing removes the task from the map; success launches DownloadActivity in install mode, and
 * failure posts a notification that relaunches it in redownload mode. Refresh requests go through
 * a RefreshHandler to one optional UI callback, and on some mobile networks every request is
 * routed through a fixed HTTP proxy.
 */
package com.solvefen.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class DownloadManager implements RefreshHandler.IRefreshListener {
	/**
	 * A key being present is what marks a package as downloading, and it blocks a second task for
	 * the same package.
	 */
	private ConcurrentHashMap<String, DownloadTask> taskMap; // 用于存储正在下载app列表，key为packageName
	private Context appContext;
	/**
	 * Static and set lazily in download(); each task is created there, so it is already set when a
	 * task posts or cancels notifications.
	 */
	public static NotificationManager notificationManager;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the manager;
	 * postNotify runs its work there.
	 */
	private Handler mUiHandler = new Handler();
	private static DownloadManager downloadManager;

	private RefreshHandler mRefreshHandler = new RefreshHandler();
	private IUiCallBack mUiCallBack = null;

	private DownloadManager(Context context) {
		// Keeps the application context rather than the caller's, so the singleton does not hold
		// on to an activity.
		appContext = context.getApplicationContext();
		mRefreshHandler.setOnResfreshListener(this);
		taskMap = new ConcurrentHashMap<String, DownloadTask>();
	}

	/**
	 * Created on the first call; later calls ignore their context argument.
	 */
	public static DownloadManager getInstanse(Context context) {
		if (downloadManager == null) {
			downloadManager = new DownloadManager(context);
		}
		return downloadManager;
	}

	public static interface IUiCallBack extends RefreshHandler.IRefreshListener {
		void onApkExist(DownloadTask task, File file);
	}

	public static interface IDownloadLinstener {
		void onStartDownload(String url);

		void onDownloadCompleted(String url, File file);
	}

	/**
	 * Holds a single listener; passing null clears it, and refreshes are then dropped.
	 */
	public void setOnRefreshListener(IUiCallBack listener) {
		mUiCallBack = listener;
	}

	public boolean isDownloading(String packageName) {
		return taskMap.containsKey(packageName);
	}

	/**
	 * Returns null for a package with no active task.
	 */
	public DownloadTask getDownloadTask(String packageName) {
		if (taskMap.containsKey(packageName)) {
			return taskMap.get(packageName);
		} else {
			return null;
		}
	}

	/**
	 * Offline: show a toast and return. Already in the map: show a toast only. Otherwise the task
	 * is registered before its thread starts, so a repeat call sees it at once.
	 */
	public void download(Context context, DownloadParams params, IDownloadLinstener iDownloadLinstener) {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if (!isConnect(context)) {
			Toast.makeText(context, "网络连接失败,请重试", Toast.LENGTH_SHORT).show();
			return;
		}
		if (taskMap.containsKey(params.packageName)) {
			Toast.makeText(context, "正在下载,请稍侯留意提示", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "开始下载,请稍侯留意提示", Toast.LENGTH_SHORT).show();
			DownloadTask t = new DownloadTask(params, iDownloadLinstener);
			taskMap.put(params.packageName, t);
			new Thread(t).start();
		}
	}

	/**
	 * Runs chmod as a child process and waits for it; returns true only on exit status 0, and
	 * false on a nonzero status or on any IO or interrupt exception.
	 */
	public static boolean setFileMode(File f, String mode) {
		try {
			String path = f.getPath();
			String command = "chmod " + mode + " " + path;
			Runtime runtime = Runtime.getRuntime();
			Process proc = runtime.exec(command);
			int status = proc.waitFor();
			if (status == 0) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onRefresh() {
		if (mUiCallBack != null) {
			mUiCallBack.onRefresh();
		}
	}

	/**
	 * Returns the live map, not a copy, so callers see and can change the active tasks.
	 */
	public ConcurrentHashMap<String, DownloadTask> getTaskMap() {
		return taskMap;
	}

	/**
	 * Inner class, so each task shares the manager's map, handler, notification manager and UI
	 * callback.
	 */
	public class DownloadTask implements Runnable {
		DownloadParams downloadParams;
		public String message;
		public int point;
		/**
		 * Whole-number percentage 0 to 100, computed in downloading().
		 */
		public long rate;
		public long fileSize;
		public long received = 0;
		private String url;
		private IDownloadLinstener iDownloadLinstener;
		public String packageName;
		public String fileName;
		private String notifyFileName;
		private File fileDir;
		private NotificationCompat.Builder builderProgress;
		private int startPos;
		/**
		 * The last time and byte count at which progress was published; downloading() uses them to
		 * limit updates.
		 */
		private long updateTime;
		private long updateDownloaded;

		public DownloadTask(DownloadParams downloadParams, IDownloadLinstener iDownloadLinstener) {
			this.iDownloadLinstener = iDownloadLinstener;
			// The notification title is the app's own label from getAppName.
			builderProgress = new NotificationCompat.Builder(appContext).setContentTitle(getAppName(appContext)).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("正在下载...")
					.setWhen(System.currentTimeMillis()).setOngoing(true).setProgress(100, 0, false);
			// Writes a new notification ID into the shared params object, which is the one later
			// put into the resume and install intents.
			downloadParams.setNotificationID((int) SystemClock.elapsedRealtime());
			this.rate = downloadParams.getRate();
			this.fileSize = 0;
			this.downloadParams = downloadParams;
			this.url = downloadParams.url;
			this.packageName = downloadParams.packageName;
			this.notifyFileName = downloadParams.notifyFileName;
			// A provisional name; run() replaces it with the name from getFileName.
			this.fileName = downloadParams.packageName;
			this.fileDir = downloadParams.fileDir;
			this.startPos = downloadParams.startPos;
			this.received = downloadParams.startPos;
		}

		public synchronized String getAppName(Context context) {
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				int labelRes = packageInfo.applicationInfo.labelRes;
				// Returns null if the label cannot be looked up.
				return context.getResources().getString(labelRes);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		public DownloadParams getDownloadParams() {
			return downloadParams;
		}

		// 连接网络
		private HttpResponse connect(String url, boolean redirecting) {
			// Returns null if any exception is thrown during the request, and callers treat that
			// as a failed download.
			HttpResponse response = null;
			if (!isCmwap(appContext)) {
				// Direct path: spaces become %20, with a 20 s connect timeout and a 30 s read
				// timeout.
				String uriTemp = url.replaceAll(" ", "%20");
				try {
					HttpGet httpRequest = new HttpGet(uriTemp);
					BasicHttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
					HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
					HttpClient client = new DefaultHttpClient(httpParams);
					HttpClientParams.setRedirecting(httpParams, redirecting);
					response = client.execute(httpRequest);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				URL urlObj;
				try {
					urlObj = new URL(url);
					HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
					HttpHost target = new HttpHost(urlObj.getHost(), urlObj.getPort(), "http");
					String uriTemp = url.replaceFirst("http://" + urlObj.getHost(), "");
					HttpGet httpRequest = new HttpGet(uriTemp);
					BasicHttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, 15 * 1000);
					HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
					DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
					httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
					HttpClientParams.setRedirecting(httpParams, redirecting);
					response = httpClient.execute(target, httpRequest);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return response;
		}

		public void run() {
			// Background priority keeps the transfer thread from competing with the UI thread.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			start();
			try {
				// 自动探测联网方式
				if (isCmwap(appContext)) {
					URL urlObj = new URL("http://wap.baidu.com/");
					HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
					HttpHost target = new HttpHost(urlObj.getHost(), urlObj.getPort(), "http");
					String uriTemp = "http://wap.baidu.com/".replaceFirst("http://" + urlObj.getHost(), "");
					HttpGet httpRequest = new HttpGet(uriTemp);
					BasicHttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, 15 * 1000);
					HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
					DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
					httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
					HttpClientParams.setRedirecting(httpParams, false);
					httpClient.execute(target, httpRequest);
				}

				String finalUrl = url;
				// The first request has redirects turned off so that a Location header can be
				// read; for example, a 302 with Location X makes X the finalUrl, and without the
				// header the original URL stays.
				HttpResponse response = connect(finalUrl, false);
				if (response != null && response.getStatusLine() != null && response.getStatusLine().getStatusCode() < 400) {
					Header redirectionLocation = response.getFirstHeader("location");
					if (redirectionLocation != null) {
						finalUrl = redirectionLocation.getValue();
					}
				}

				// The second request follows redirects and is used only for the name and size
				// checks below; each failing check ends in completed(null).
				response = connect(finalUrl, true);
				if (response == null) {
					completed(null);
					return;
				} else if (response.getStatusLine() == null) {
					completed(null);
					return;
				} else if (response.getStatusLine().getStatusCode() >= 400) {
					completed(null);
					return;
				} else if (response.getEntity() == null) {
					completed(null);
					return;
				}

				fileName = getFileName(finalUrl, response);
				// Storing the name in the params means later intents built from them carry it.
				downloadParams.setFilename(fileName);
				if (TextUtils.isEmpty(notifyFileName)) {
					notifyFileName = fileName;
				}

				// A missing length reads as -1, so an unknown size fails the download before any
				// file is touched.
				this.fileSize = (int) response.getEntity().getContentLength();
				if (fileSize <= 0) {
					completed(null);
					return;
				}

				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}

				File file = new File(fileDir, fileName);
				// A final file whose length equals the size counts as complete. With a UI
				// callback, the task is dropped and the user is asked; without one,
				// completed(file) starts the install. A different length means the file is
				// deleted.
				if (file.exists()) {
					if (file.length() == fileSize) {
						if (mUiCallBack != null) {
							taskMap.remove(packageName);
							notificationManager.cancel(downloadParams.getNotificationID());
							mRefreshHandler.postRefreshRequst();
							mUiCallBack.onApkExist(this, file);
						} else {
							completed(file);
						}
						return;
					} else {
						file.delete();
					}
				}

				// Partial data lives in name plus ".tmp". With a size of 1000, a 400-byte tmp
				// resumes at 400, while a tmp of 1000 or more is recreated empty.
				file = new File(fileDir, fileName + ".tmp");
				if (!file.exists()) {
					file.createNewFile();
				} else {
					if (file.length() >= fileSize) {
						file.delete();
						file.createNewFile();
					}
				}

				startPos = (int) file.length();
				RandomAccessFile tmpFile = new RandomAccessFile(file, "rw");
				tmpFile.seek(startPos);

				response = null;
				// 创建情求
				if (!isCmwap(appContext)) {
					String uriTemp = finalUrl.replaceAll(" ", "%20");
					try {
						HttpGet httpRequest = new HttpGet(uriTemp);
						// Requests from the resume offset to the end; for example, startPos 400
						// gives "bytes=400-".
						httpRequest.addHeader("Range", "bytes=" + startPos + "-");
						BasicHttpParams httpParams = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParams, 15 * 1000);
						HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
						HttpClient client = new DefaultHttpClient(httpParams);
						response = client.execute(httpRequest);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						URL urlObj = new URL(finalUrl);
						HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
						HttpHost target = new HttpHost(urlObj.getHost(), urlObj.getPort(), "http");
						String uriTemp = finalUrl.replaceFirst("http://" + urlObj.getHost(), "");
						HttpGet httpRequest = new HttpGet(uriTemp);
						httpRequest.addHeader("Range", "bytes=" + startPos + "-");
						BasicHttpParams httpParams = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParams, 15 * 1000);
						HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);

						DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
						httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

						response = httpClient.execute(target, httpRequest);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				if (response == null) {
					completed(null);
					return;
				} else if (response.getStatusLine() == null) {
					completed(null);
					return;
				} else if (response.getStatusLine().getStatusCode() >= 400) {
					completed(null);
					return;
				} else if (response.getEntity() == null) {
					completed(null);
					return;
				}

				// Only a 206 means the server honoured the range; any other success status sends
				// the whole body, so the tmp file is truncated and writing restarts at 0.
				if (response.getStatusLine().getStatusCode() != 206) {
					startPos = 0;
					tmpFile.setLength(0);
				}
				// Counting starts at the offset, so progress includes bytes already on disk: 400
				// of 1000 reads as 40%.
				this.received = startPos;
				int read;
				byte[] dataBuffer = new byte[1024];
				InputStream readStream = response.getEntity().getContent();
				while ((read = readStream.read(dataBuffer)) > 0) {
					tmpFile.write(dataBuffer, 0, read);
					this.received += read;
					downloading(this.received, this.fileSize);
				}

				tmpFile.close();
				readStream.close();

				// Copies the tmp file to the final name and reports that file, or null if the copy
				// failed.
				completed(moveTo(new File(fileDir, fileName), file) ? new File(fileDir, fileName) : null);
				return;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only after a caught exception; the tmp file is kept so a later redownload
			// can resume from it.
			completed(null);
		}

		private void postNotify() {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					notificationManager.notify(downloadParams.getNotificationID(), builderProgress.build());
				}
			});
		}

		public String getFileName(String url, HttpResponse response) {
			// Takes the last URL path segment; a URL ending in "/" gives an empty segment, so
			// baseName rejects it and the header is tried next.
			String fileName = baseName(url.substring(url.lastIndexOf('/') + 1));
			if (fileName == null) {
				Header header = response.getFirstHeader("content-disposition");
				if (header != null) {
					// Captures everything after "filename=" to the end of the header value, quotes
					// included.
					Pattern pattern = Pattern.compile(".*filename=(.*)");
					Matcher matcher = pattern.matcher(header.getValue());
					if (matcher.find()) {
						String headerName = baseName(matcher.group(1));
						if (headerName != null) {
							return headerName;
						}
					}
				}
				// If no usable name is found, a random UUID with ".tmp" is used.
				fileName = UUID.randomUUID() + ".tmp";
			}
			return fileName;
		}

		private String baseName(String name) {
			if (name == null) {
				return null;
			}
			// Removes any directory part split by either slash, for example a/b\c.apk becomes
			// c.apk; blank, "." and ".." are rejected.
			String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
			if ("".equals(base.trim()) || ".".equals(base.trim()) || "..".equals(base.trim())) {
				return null;
			}
			return base;
		}

		private void start() {
			if (iDownloadLinstener != null) {
				iDownloadLinstener.onStartDownload(url);
			}
			// Resets the throttle so the first progress update waits 1.5 s from the start.
			updateTime = System.currentTimeMillis();
			updateDownloaded = 0;
			mRefreshHandler.postRefreshRequst();
		}

		private void downloading(long downloaded, long total) {
			// Integer percentage, for example 512000 of 2048000 bytes gives 25.
			rate = downloaded * 100 / total;
			downloadParams.setRate(rate);

			// 至多每1.5秒且每4KB发送一次下载进度
			if (rate != 100) {
				long updateTime_temp = System.currentTimeMillis();
				// An update goes out only when both 1500 ms and 4096 bytes have passed since the
				// last one; at 100% it always goes out.
				if ((updateTime_temp - updateTime) < 1500) {
					return;
				} else {
					if ((downloaded - updateDownloaded) < 4096) {
						return;
					}
					updateTime = updateTime_temp;
				}
			}
			updateDownloaded = downloaded;
			builderProgress.setProgress(100, (int) rate, false);
			postNotify();
			mRefreshHandler.postRefreshRequst();
		}

		private void completed(File file) {
			// The task leaves the map before the listener is called, so a new download for the
			// same package can start from the callback.
			mRefreshHandler.postRefreshRequst();
			taskMap.remove(packageName);
			if (iDownloadLinstener != null) {
				iDownloadLinstener.onDownloadCompleted(url, file);
			}
			if (file == null) {
				// On failure the progress notification becomes a resume prompt that shows the
				// reached rate; its tap intent carries the same params, and its request code is
				// the notification ID.
				builderProgress.setDefaults(Notification.DEFAULT_SOUND);
				builderProgress.setSmallIcon(android.R.drawable.stat_sys_download_done);

				Intent mainIntent = new Intent(appContext, DownloadActivity.class);
				mainIntent.putExtra(DownloadActivity.EXTRA_MODE, DownloadActivity.ACTION_REDOWNLOAD);
				mainIntent.putExtra(DownloadParams.NAME, downloadParams);
				builderProgress.setTicker("下载中断,已下载:" + rate + "%...点击续传");
				PendingIntent pi = PendingIntent.getActivity(appContext, downloadParams.getNotificationID(), mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builderProgress.setContentIntent(pi);
				postNotify();
				mRefreshHandler.postRefreshRequst();
			} else {
				builderProgress.setDefaults(Notification.DEFAULT_SOUND);
				builderProgress.setSmallIcon(android.R.drawable.stat_sys_download_done);
				// On success the file is made world-readable, DownloadActivity is started in
				// install mode (NEW_TASK is needed because this is not an activity context), and
				// the progress notification is removed.
				setFileMode(file, "644");
				Intent mainIntent = new Intent(appContext, DownloadActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mainIntent.putExtra(DownloadActivity.EXTRA_MODE, DownloadActivity.ACTION_INSTALL);
				mainIntent.putExtra(DownloadParams.NAME, downloadParams);
				appContext.startActivity(mainIntent);
				notificationManager.cancel(downloadParams.getNotificationID());
			}
		}
	}

	public static boolean isConnect(Context context) {
		// True when an active network exists and reports itself available.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isCmwap(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		// False with no network, on Wi-Fi, or with no extra info; true only when the extra info
		// equals one of the three listed names.
		if (info == null) {
			return false;
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return false;
		}

		String proxyHost = info.getExtraInfo();
		if (proxyHost == null) {
			return false;
		}

		return proxyHost.equals("cmwap") || proxyHost.equals("3gwap") || proxyHost.equals("uniwap");
	}

	/**
	 * 将源文件移动到目标文件
	 */
	public static synchronized boolean moveTo(File file, File fileTmp) {
		// Copies the second file into the first in 1 KB chunks, overwriting the destination, and
		// deletes the source only after the copy succeeds; on an exception it returns false and
		// the source is kept.
		try {
			byte[] dataBuffer = new byte[1024];
			FileInputStream fis = new FileInputStream(fileTmp);
			FileOutputStream fos = new FileOutputStream(file);
			int read;
			while ((read = fis.read(dataBuffer)) != -1) {
				fos.write(dataBuffer, 0, read);
			}
			fos.flush();
			fos.close();
			fis.close();
			fileTmp.delete();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
