package com.elmeren.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.elmeren.klib.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Update check: the update server publishes, under a folder, a text file named after the app that
 * holds the newest versionCode, beside the app's file. When that version is newer than the
 * installed one, the user is asked, and the file is downloaded and handed to the installer.
 * The server's address is the "update_server" meta-data of the manifest.
 */
public class Update {
	static public final String TAG = "Update";

	// Blocking: call it from a worker thread; the dialogs go to the UI thread.
	public void startCheck(final Activity activity, String appName, String fileType, String fileName, String folder) {
		try {
			PackageManager pm = activity.getPackageManager();
			// A manifest without meta-data gives null here, and the resulting exception is caught
			// below.
			String server = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("update_server");
			// The trailing slash makes later names resolve inside folder instead of replacing its
			// last segment.
			URL base = new URL(new URL(server), folder + "/");
			ByteArrayOutputStream version = new ByteArrayOutputStream();
			copy(new URL(base, appName + ".txt"), version, null);
			// trim drops a trailing newline. Text that is not a number throws and is caught, so no
			// dialog appears.
			int newest = Integer.parseInt(version.toString("UTF-8").trim());
			int installed = pm.getPackageInfo(activity.getPackageName(), 0).versionCode;
			Log.d(TAG, "installed:" + installed + " newest:" + newest);
			// An equal or older version shows nothing.
			if (newest > installed) {
				final URL url = new URL(base, fileName + "." + fileType);
				final File file = new File(activity.getFilesDir(), fileName + "." + fileType);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						ask(activity, url, file);
					}
				});
			}
		} catch (Exception e) {
			// Every failure (no network, a bad number, missing meta-data) is only logged, and the
			// user sees nothing.
			Log.e(TAG, "update check failed", e);
		}
	}

	private void ask(final Activity activity, final URL url, final File file) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.update_title)
			.setMessage(R.string.update_message)
			.setPositiveButton(R.string.update_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					download(activity, url, file);
				}
			})
			.setNegativeButton(R.string.update_no, null)
			.show();
	}

	private void download(final Activity activity, final URL url, final File file) {
		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setTitle(R.string.progress_wait);
		progress.setMessage(activity.getString(R.string.progress_downloading));
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog cannot be cancelled. It stays until the worker thread posts its result, and
		// the read timeouts in copy bound that wait.
		progress.setCancelable(false);
		progress.show();
		// The download runs off the UI thread, because Android rejects network access on the main
		// thread.
		new Thread(new Runnable() {
			public void run() {
				boolean done = false;
				try {
					OutputStream out = new FileOutputStream(file);
					try {
						copy(url, out, progress);
					} finally {
						out.close();
					}
					done = true;
				} catch (IOException e) {
					Log.e(TAG, "download failed", e);
				}
				// This is a final copy so the UI-thread Runnable can capture the result.
				final boolean downloaded = done;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						progress.dismiss();
						if (downloaded) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);
						} else {
							Toast.makeText(activity, R.string.update_error, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}

	// Copies the file at url to out; progress, when given, follows the bytes.
	private static void copy(URL url, OutputStream out, ProgressDialog progress) throws IOException {
		URLConnection connection = url.openConnection();
		// A silent server ends in a SocketTimeoutException after 10 s, either connecting or
		// between reads, rather than hanging the thread.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		if (progress != null) progress.setMax(connection.getContentLength());
		InputStream in = connection.getInputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 only at the end of the stream. Any shorter count is a partial
			// buffer, so only n bytes are written.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				if (progress != null) progress.incrementProgressBy(n);
			}
		} finally {
			in.close();
		}
	}
}
