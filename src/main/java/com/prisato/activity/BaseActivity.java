/*
 * Shared base of the app's screens: subclasses call these methods on themselves to show a titled
 * alert with one or two buttons, a short toast, a loading dialog, a network check and the
 * installed version code. The progress dialog is the only state, so loading() goes before a
 * request and loadedSuccess() after its reply.
 */
package com.prisato.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * 所有界面的基类：对话框、提示、网络检测、加载框、版本号
 */
public class BaseActivity extends Activity {

	private ProgressDialog progressDialog;

	/**
	 * 对话框按钮回调
	 */
	public interface IDialogCallBack {
		void callBack();
	}

	public void ShowDialog(String msg, IDialogCallBack ok) {
		new AlertDialog.Builder(this).setTitle("提示").setMessage(msg)
				.setPositiveButton("确定", listener(ok)).show();
	}

	public void ShowDialog(String msg, IDialogCallBack ok, IDialogCallBack cancel) {
		new AlertDialog.Builder(this).setTitle("提示").setMessage(msg)
				.setPositiveButton("确定", listener(ok))
				.setNegativeButton("取消", listener(cancel)).show();
	}

	private DialogInterface.OnClickListener listener(final IDialogCallBack call) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A null callback is allowed; the button then only closes the dialog, which
				// AlertDialog does after any button click.
				if (call != null)
					call.callBack();
			}
		};
	}

	public void ShowMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 没有可用网络时提示并返回true
	 */
	public boolean checkNetWork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one not yet connected, counts as unavailable; callers go on only
		// when this returns false.
		if (info == null || !info.isConnected()) {
			ShowMessage("网络不可用，请检查网络设置！");
			return true;
		}
		return false;
	}

	public void loading() {
		// Reuses a dialog that is still showing, so repeated calls before loadedSuccess() never
		// stack dialogs.
		if (progressDialog == null || !progressDialog.isShowing())
			progressDialog = ProgressDialog.show(this, null, "正在加载...");
	}

	public void loadedSuccess() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/**
	 * 当前版本号（versionCode）
	 */
	public String getVersion() {
		try {
			return String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (Exception e) {
			return "0";
		}
	}
}
