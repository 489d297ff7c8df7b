/*
 * Drives the update screen: one test lets the download finish, confirms installing and expects an
 * error dialog with the saved archive gone; the other cancels and expects the screen to close once
 * the question is confirmed.
 */
package com.prisato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.galnemex.activity.R;

import org.junit.Test;

import java.io.File;

public class UpdateTest extends AppTest {

	@Test
	public void downloadsUpdateButRefusesForeignArchive() throws Exception {
		Upate_activity update = open(Upate_activity.class);
		await(() -> "下载完成，是否安装更新？".equals(dialog()));
		assertEquals("进度：100%", text(update, R.id.update_tv_jd));
		File apk = new File(Environment.getExternalStorageDirectory(), "BustripApp.apk");
		// Equal length to the local archive shows the download arrived whole.
		assertEquals(new File("stubs/BustripApp.apk").length(), apk.length());
		confirm();
		await(() -> "下载更新出错！".equals(dialog()));
		assertFalse(apk.exists());
	}

	@Test
	public void cancelAsksThenCloses() throws Exception {
		Upate_activity update = open(Upate_activity.class);
		update.findViewById(R.id.update_btn).performClick();
		assertEquals("确定要取消更新？", dialog());
		confirm();
		assertTrue(update.isFinishing());
	}
}
