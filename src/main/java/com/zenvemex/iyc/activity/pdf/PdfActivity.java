/*
 * Shows the PDF named by the "title" and "url" intent extras. A local copy in the external storage
 * root, named after the URL's hash code, is handed to whatever app handles "application/pdf"; if
 * there is no copy, DownloadTask fetches it behind a progress dialog and opens it on success. When
 * no viewer app can be started, the copy is deleted, an error dialog is shown, and the page is
 * replaced by a WebView that loads the Google Docs viewer for the remote URL. onResume closes the
 * activity once the copy exists, so coming back from the external viewer ends this screen.
 */
package com.zenvemex.iyc.activity.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.custom.CustomToCustomButton;
import com.zenvemex.iyc.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("SetJavaScriptEnabled") public class PdfActivity extends BaseActionBarActivity {

	/**
	 * Shared by onCreate and DownloadTask; it starts indeterminate and switches to 0–100 once the
	 * server reports a content length.
	 */
	ProgressDialog mProgressDialog;
	DownloadTask downloadTask;
	/**
	 * Cached copy of the PDF; onResume checks it to decide whether to finish.
	 */
	File file;
	String url;
	/**
	 * Built once in onCreate and reused by every open path; its only button finishes the activity,
	 * and setCancelable(false) keeps back from dismissing it.
	 */
	AlertDialog errorAlertDialog;
	CustomToCustomButton button_open_pdf;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pdf);

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		url = intent.getStringExtra("url");

		// Opened button
		button_open_pdf = (CustomToCustomButton) findViewById(R.id.button_open_pdf_document);
		button_open_pdf.setVisibility(CustomToCustomButton.INVISIBLE);

		getSupportActionBar().setTitle(title);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.downloading));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(true);

		// Cancelling while the download runs stops the task; otherwise it removes the cached file.
		// The download branch below replaces this listener.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
					downloadTask.cancel(true);
				}
				else {
					deletePDFFile();
				}
			}
		});

		errorAlertDialog = Utils.toast(this, getString(R.string.error_pdf_corrupted), new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		errorAlertDialog.setCancelable(false);

		// The path depends on the url field, so this must come after the extras are read.
		file = new File(getPDFFilePath(this));

		if (file.exists()) {
			// startActivity throws when no installed app handles application/pdf, which leads to
			// the web fallback.
			try {
				Intent targetIntent = new Intent(Intent.ACTION_VIEW);
				targetIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
				startActivity(targetIntent);
			}
			catch (Exception e) {
				file.delete();
				if (!errorAlertDialog.isShowing()) errorAlertDialog.show();

				WebView webviewer = new WebView(this);
				webviewer.getSettings().setJavaScriptEnabled(true);
				webviewer.getSettings().setBuiltInZoomControls(true);
				
				// On API 11 and above this hides the on-screen zoom buttons and keeps pinch zoom;
				// setDisplayZoomControls does not exist below 11.
				if (android.os.Build.VERSION.SDK_INT > 10) {
					webviewer.getSettings().setDisplayZoomControls(false);
				}
				
				webviewer.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url));
				setContentView(webviewer);
			}
		}
		else {
			downloadTask = new DownloadTask(this);
			// On API 11+ the thread pool lets this download run alongside other AsyncTasks instead
			// of queueing behind them on the serial default.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			}
			else {
				downloadTask.execute(url);
			}

			// Replaces the first cancel listener, so here cancelling only stops the task;
			// onCancelled then deletes the partial file.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					downloadTask.cancel(true);
				}
			});
		}
		
		// Checked after both branches, so in the download branch the button stays hidden unless
		// the file is already on disk at this point.
		if (file.exists()) {
			button_open_pdf.setVisibility(CustomToCustomButton.VISIBLE);
			button_open_pdf.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					File localfile = new File(getPDFFilePath(PdfActivity.this));

					try {
						Intent targetIntent = new Intent(Intent.ACTION_VIEW);
						targetIntent.setDataAndType(Uri.fromFile(localfile), "application/pdf");
						startActivity(targetIntent);
					}
					catch (Exception e) {
						localfile.delete();
						if (!errorAlertDialog.isShowing()) errorAlertDialog.show();

						WebView webviewer = new WebView(PdfActivity.this);
						webviewer.getSettings().setJavaScriptEnabled(true);
						webviewer.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url));
						setContentView(webviewer);
					}
				}
			});
		}
	}

	/**
	 * Example: a URL whose hashCode is -12345 maps to "<external root>/-12345.pdf". The ctx
	 * parameter is not read.
	 */
	private String getPDFFilePath(Context ctx) {
		File sdCard = Environment.getExternalStorageDirectory();
		return sdCard.getAbsolutePath() + "/" + String.valueOf(url.hashCode()) + ".pdf";
	}

	// usually, subclasses of AsyncTask are declared inside the activity class.
	// that way, you can easily modify the UI thread from here
	private class DownloadTask extends AsyncTask<String, Integer, String> {

		private Context context;
		private PowerManager.WakeLock mWakeLock;

		public DownloadTask(Context context) {
			this.context = context;
		}

		@Override protected void onPreExecute() {
			super.onPreExecute();
			// take CPU lock to prevent CPU from going off if the user presses the power button during download
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the screen is off; it is released in
			// onPostExecute or onCancelled, whichever ends the task.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			mWakeLock.acquire();
			mProgressDialog.show();
		}

		@Override protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// if we get here, length is known, now set indeterminate to false
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			// Example: 2048 of 8192 bytes read gives 25, shown on the 0–100 bar.
			mProgressDialog.setProgress(progress[0]);
		}

		@Override protected void onPostExecute(String result) {
			mWakeLock.release();
			mProgressDialog.dismiss();
			// result is null on success and holds an error text otherwise; a cancelled task
			// reaches onCancelled instead.
			if (result != null) {
				// A download broken off part way leaves no file that a later open would take as whole.
				deletePDFFile();
				Utils.toast(context, getString(R.string.error_pdf_corrupted) + "\n" + result, new DialogInterface.OnClickListener() {

					@Override public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
			}
			else {
				File localfile = new File(getPDFFilePath(context));

				try {
					Intent targetIntent = new Intent(Intent.ACTION_VIEW);
					targetIntent.setDataAndType(Uri.fromFile(localfile), "application/pdf");
					// CLEAR_TOP removes activities above an existing instance of the target from
					// the task.
					targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(targetIntent);
				}
				catch (Exception e) {
					localfile.delete();
					if (!errorAlertDialog.isShowing()) errorAlertDialog.show();

					WebView webviewer = new WebView(PdfActivity.this);
					webviewer.getSettings().setJavaScriptEnabled(true);
					webviewer.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url));
					setContentView(webviewer);
				}
			}
		}

		@Override protected void onCancelled() {
			mWakeLock.release();
			// Deletes the partly written file so a later visit downloads it again instead of
			// opening a truncated copy.
			deletePDFFile();
			super.onCancelled();
		}

		/**
		 * Returns null on success or when cancelled, and otherwise returns a message such as
		 * "Server returned HTTP 404 Not Found" or the exception text, which onPostExecute appends
		 * to the error dialog.
		 */
		@Override protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(sUrl[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
				}

				// this will be useful to display download percentage might be -1: server did not report the length
				int fileLength = connection.getContentLength();

				// download the file
				input = connection.getInputStream();
				File sdCard = Environment.getExternalStorageDirectory();
				// Builds the same name as getPDFFilePath, because the activity passes its url
				// field as sUrl[0].
				output = new FileOutputStream(sdCard.getAbsolutePath() + "/" + String.valueOf(sUrl[0].hashCode()) + ".pdf");

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// allow canceling with back button
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					// publishing the progress....
					if (fileLength > 0) {
						// only if total length is known
						publishProgress((int) (total * 100 / fileLength));
					}
					output.write(data, 0, count);
				}
			}
			catch (Exception e) {
				return e.toString();
			}
			finally {
				try {
					if (output != null) output.close();
					if (input != null) input.close();
				}
				catch (IOException ignored) {
				}

				if (connection != null) connection.disconnect();
			}
			return null;
		}
	}

	private void deletePDFFile() {
		// Only the file for the current URL is removed; a missing file is left alone.
		File file = new File(getPDFFilePath(this));
		if (file.exists()) {
			file.delete();
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * The title and the home/up button both finish with RESULT_OK.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case android.R.id.title:
				setResult(Activity.RESULT_OK);
				finish();
				break;
			case android.R.id.home:
				setResult(Activity.RESULT_OK);
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override protected void onResume() {
		super.onResume();
		if (file.exists()) {
			finish();
		}
	}

}
