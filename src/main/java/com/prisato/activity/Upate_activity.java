/*
 * Downloads an update APK from the configured base URL to external storage on a worker thread,
 * then offers to install it. The worker reports to the UI thread through mHandler with message
 * codes: 2 sets the progress bar maximum, 3 refreshes progress, 5 signals the end and 6 shows an
 * error. The volatile flags isdownload and istop are shared between the two threads: istop pauses
 * the write loop while the cancel dialog is open, and clearing isdownload stops it. Before the
 * installer starts, the file must carry this app's package name and the same signatures, or it is
 * deleted.
 */
package com.prisato.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnemex.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Upate_activity extends BaseActivity {

	private TextView update_tv_jd;
	private Button btn;
	private TextView update_tv_download;
	private ProgressBar pb;
	private mHandler handle;

	/**
	 * Written on the UI thread and read by the download loop, hence volatile. It is cleared by a
	 * confirmed cancel and by install().
	 */
	private volatile boolean isdownload = true;
	/**
	 * Serves as the divisor in changeStatus and as the target size in install(). It is replaced by
	 * the entity's content length before any progress message.
	 */
	private int totalsize = 1;
	private int downloadsize = 0;

	private String url;
	private String fileName = "BustripApp.apk";

	private volatile boolean istop = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_update);

		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
		android.view.WindowManager.LayoutParams p = getWindow()
				.getAttributes(); // 获取对话框当前的参数值
		// Sizes the window to 90% of the screen width with no background dimming.
		p.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9
		p.alpha = 1.0f; // 设置本身透明度
		p.dimAmount = 0.0f; // 设置黑暗度
		getWindow().setAttributes(p); // 设置生效

		url = getString(R.string.app_url);

		btn = (Button) findViewById(R.id.update_btn);
		update_tv_jd = (TextView) findViewById(R.id.update_tv_jd);
		update_tv_download = (TextView) findViewById(R.id.update_tv_download);
		pb = (ProgressBar) findViewById(R.id.progressBar1);

		handle = new mHandler(this);

		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Raised before the dialog opens, so the worker stalls between chunks. Confirming
				// stops the download and closes the screen; declining lowers the flag and writing
				// resumes.
				istop = true;
				BaseActivity.IDialogCallBack ok = new BaseActivity.IDialogCallBack() {

					public void callBack() {
						isdownload = false;
						istop = false;

						finish();
					}
				};

				BaseActivity.IDialogCallBack cancel = new BaseActivity.IDialogCallBack() {

					public void callBack() {
						istop = false;
					}
				};

				ShowDialog("确定要取消更新？", ok, cancel);

			}
		});

		download();
	}

	private void download() {
		new Thread() {
			public void run() {

				HttpClient client = new DefaultHttpClient();

				HttpGet get = new HttpGet(url + "/resource/BustripApp.apk");
				try {
					HttpResponse response = client.execute(get);

					HttpEntity entity = response.getEntity();
					// Content length is cast to int. Message 2 hands it to the progress bar on the
					// UI thread.
					totalsize = (int) entity.getContentLength();

					Message msg = new Message();
					msg.what = 2;
					handle.sendMessage(msg);

					InputStream is = entity.getContent();

					FileOutputStream fos = null;

					if (is != null) {
						File file = new File(
								Environment.getExternalStorageDirectory(),
								fileName);
						// Any earlier file with the same name is removed before writing, so old
						// bytes never mix with new ones.
						if (file.exists())
							file.delete();

						fos = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;

						int c = 0;

						// Each pass checks for cancel, waits while paused, then writes the chunk
						// already read. Message 3 is posted after every chunk with the running
						// byte total.
						while ((ch = is.read(buf)) != -1) {
							if (!isdownload)
								break;

							// 暂停期间等待用户确认
							while (istop) {
								try {
									Thread.sleep(200);
								} catch (Exception e) {

								}
							}

							fos.write(buf, 0, ch);
							c += ch;

							downloadsize = c;
							Message msg1 = new Message();
							msg1.what = 3;
							handle.sendMessage(msg1);
						}
					}

					fos.flush();

					// Message 5 is also sent after a cancel break. install() shows its prompt only
					// if isdownload is still true and the byte count equals totalsize, so for 1024
					// of 2048 bytes nothing is shown.
					Message msg1 = new Message();
					msg1.what = 5;
					handle.sendMessage(msg1);

					if (fos != null) {
						fos.close();
					}

				} catch (Exception e) {
					// Any failure during request, read or write is reported as message 6, the
					// error dialog.
					Message msg1 = new Message();
					msg1.what = 6;
					handle.sendMessage(msg1);
				}

			}
		}.start();
	}

	private void changeStatus() {
		pb.setProgress(downloadsize);
		// For 512000 of 1024000 bytes this shows 50% and "500k/1000k", using integer division.
		update_tv_jd.setText("进度：" + downloadsize * 100 / totalsize + "%");

		update_tv_download.setText("已完成：" + downloadsize / 1024 + "k/"
				+ totalsize / 1024 + "k");
	}

	private void install() {
		if (isdownload && totalsize == downloadsize) {
			// Cleared at once so a repeated message 5 cannot raise a second install prompt.
			isdownload = false;

			BaseActivity.IDialogCallBack ok = new BaseActivity.IDialogCallBack() {

				public void callBack() {
					File apk = new File(Environment
							.getExternalStorageDirectory(), fileName);
					// The file is checked again when the user agrees. On a mismatch it is deleted
					// and the error dialog is shown instead of the installer.
					if (!isSignedAsThisApp(apk)) {
						apk.delete();
						Message msg = new Message();
						msg.what = 6;
						handle.sendMessage(msg);
						return;
					}

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(
							Uri.fromFile(apk),
							"application/vnd.android.package-archive");
					startActivity(intent);

					finish();
				}
			};

			BaseActivity.IDialogCallBack cancel = new BaseActivity.IDialogCallBack() {

				public void callBack() {
					finish();
				}
			};

			ShowDialog("下载完成，是否安装更新？", ok, cancel);
		}
	}

	private void intiProcessBar() {
		pb.setMax(totalsize);
	}

	/**
	 * Returns false if the archive cannot be parsed, has no signatures, or names another package.
	 * Otherwise it compares the archive's signature array with the installed app's, element by
	 * element in order. Any exception also gives false.
	 */
	private boolean isSignedAsThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName))
				return false;
			PackageInfo own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, own.signatures);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Holds the activity only through a WeakReference, so queued messages do not keep a finished
	 * activity strongly reachable.
	 */
	static class mHandler extends Handler {
		WeakReference<Upate_activity> mactivity;

		public mHandler(Upate_activity a) {
			mactivity = new WeakReference<Upate_activity>(a);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 3)
				mactivity.get().changeStatus();
			else if (msg.what == 2)
				mactivity.get().intiProcessBar();
			else if (msg.what == 5)
				mactivity.get().install();
			else if (msg.what == 6) {
				// Either button on the error dialog closes the update screen.
				BaseActivity.IDialogCallBack ok = new BaseActivity.IDialogCallBack() {

					public void callBack() {
						mactivity.get().finish();
					}
				};

				BaseActivity.IDialogCallBack cancel = new BaseActivity.IDialogCallBack() {

					public void callBack() {
						mactivity.get().finish();
					}
				};

				mactivity.get().ShowDialog("下载更新出错！", ok, cancel);
			}
		}
	}

}
