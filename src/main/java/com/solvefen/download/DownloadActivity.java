/*
 * Works as a screenless dispatcher: it reads a mode extra and a serialized DownloadParams from the
 * launching intent, then starts, resumes or installs a download and finishes at once. Download and
 * redownload pass the params to the DownloadManager singleton, which runs the transfer on its own
 * thread and later relaunches this activity in install mode. A failed transfer leaves a
 * notification whose intent relaunches it in redownload mode. While resumed, the activity is
 * registered as the manager's UI callback, so the manager can ask it to offer an already-complete
 * package.
 */
package com.solvefen.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

public final class DownloadActivity extends Activity implements Runnable, DownloadManager.IUiCallBack {
	/**
	 * Values accepted under EXTRA_MODE, each picking one branch of onCreate; DownloadManager
	 * builds its intents with these same keys, so both sides must change together.
	 */
	public static final String EXTRA_MODE = "mode";
	public static final String ACTION_DOWNLOAD = "download";
	public static final String ACTION_INSTALL = "install";
	public static final String ACTION_REDOWNLOAD = "redownload";
	/**
	 * Assigned in onCreate, so haveInstalledBefor cannot be used before then.
	 */
	public SharedPreferences sharedPreferences;
	public static final String EXTRA_SHOWPOINTS = "showPoints";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the window being created.
		setTheme(android.R.style.Theme_Light_NoTitleBar);
		super.onCreate(savedInstanceState);

		sharedPreferences = getSharedPreferences("applist_" + getPackageName(), MODE_PRIVATE);
		String mode = getIntent().getStringExtra(EXTRA_MODE);
		// With no mode, no branch runs and finish() is never called, so the activity stays open.
		if (!TextUtils.isEmpty(mode)) {
			if (mode.equals(ACTION_REDOWNLOAD)) {
				DownloadParams downloadParams = (DownloadParams) getIntent().getSerializableExtra(DownloadParams.NAME);
				// Resume offset comes from the file name plus ".apk" in fileDir; for example, a
				// 400-byte file gives startPos 400, and a missing file gives 0.
				File file = new File(downloadParams.fileDir, downloadParams.getFilename() + ".apk");
				if (file.exists()) {
					downloadParams.startPos = (int) file.length();
				} else {
					downloadParams.startPos = 0;
				}
				// When offline, the resume notification is posted again instead of starting a
				// task, so the user can tap it later.
				if (!DownloadManager.isConnect(this)) {
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setContentTitle(downloadParams.getFilename()).setSmallIcon(android.R.drawable.stat_sys_download_done)
							.setTicker("正在下载...").setWhen(System.currentTimeMillis()).setOngoing(true).setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND)
							.setTicker("下载中断,已下载:" + downloadParams.getRate() + "%...点击续传").setProgress(100, 0, false);
					// A fresh ID from elapsed milliseconds is also used as the PendingIntent
					// request code, so FLAG_UPDATE_CURRENT replaces extras only on an intent with
					// this same code.
					downloadParams.setNotificationID((int) SystemClock.elapsedRealtime());
					Intent downloadIntent = new Intent(this, DownloadActivity.class);
					downloadIntent.putExtra(EXTRA_MODE, ACTION_REDOWNLOAD);
					downloadIntent.putExtra(DownloadParams.NAME, downloadParams);
					mBuilder.setContentIntent(PendingIntent.getActivity(this, downloadParams.getNotificationID(), downloadIntent, PendingIntent.FLAG_UPDATE_CURRENT));
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(downloadParams.getNotificationID(), mBuilder.build());
					Toast.makeText(this, "网络连接失败,请重试", Toast.LENGTH_SHORT).show();
				} else {
					DownloadManager.getInstanse(this).download(this, downloadParams, null);
				}
				finish();
			} else if (mode.equals(ACTION_INSTALL)) {
				DownloadParams downloadParams = (DownloadParams) getIntent().getSerializableExtra(DownloadParams.NAME);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Hands the file to the package installer through a file URI with the APK MIME
				// type.
				intent.setDataAndType(Uri.fromFile(new File(downloadParams.fileDir, downloadParams.getFilename())), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			} else if (mode.equals(ACTION_DOWNLOAD)) {
				DownloadParams downloadParams = (DownloadParams) getIntent().getSerializableExtra(DownloadParams.NAME);
				// Overwrites any fileDir the sender set: the external download folder when storage
				// is mounted, otherwise the app cache dir.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					downloadParams.fileDir = new File(Environment.getExternalStorageDirectory(), "download");
				} else {
					downloadParams.fileDir = getCacheDir();
				}
				DownloadManager.getInstanse(this).download(this, downloadParams, null);
				finish();
			}
		}
	}

	/**
	 * Keys that were never stored read as false.
	 */
	protected boolean haveInstalledBefor(String str) {
		return sharedPreferences.getBoolean(str, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The callback is registered only between onResume and onPause; while no callback is set,
		// the manager installs an existing complete file directly instead of asking.
		DownloadManager.getInstanse(this).setOnRefreshListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DownloadManager.getInstanse(this).setOnRefreshListener(null);
	}

	@Override
	public void onApkExist(final DownloadManager.DownloadTask task, final File apkFile) {
		// onApkExist is called from the download thread, so the dialog is built on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// 提示安装
				AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);
				builder.setTitle("温馨提示");
				builder.setMessage("该程序安装文件已存在于/sdcard/download/目录下，您可以直接安装或删除安装包！");
				builder.setPositiveButton("直接安装", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						install(task, apkFile);
					}
				});
				builder.setNeutralButton("删除安装包", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deleting only removes the file; no new download is started.
						apkFile.delete();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
		});
	}

	private void install(final DownloadManager.DownloadTask task, File file) {
		// Mode 644 makes the file readable by other processes before it is passed to another app
		// for install.
		DownloadManager.setFileMode(file, "644");
		// Install goes through this activity's install mode rather than firing the installer
		// intent here.
		Intent intent = new Intent(this, DownloadActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_MODE, ACTION_INSTALL);
		intent.putExtra(DownloadParams.NAME, task.getDownloadParams());
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Refresh events are accepted but ignored.
	 */
	@Override
	public void onRefresh() {
	}

	@Override
	public void run() {
	}
}
