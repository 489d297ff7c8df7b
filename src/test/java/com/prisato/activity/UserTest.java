package com.prisato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.RatingBar;

import com.galnemex.activity.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.BusServer;

public class UserTest extends AppTest {

	/** From a run's detail, "publish" with no session, then login by name and password. */
	static UserLoginActivity loginFromDetail() throws Exception {
		SiteDetailActivity site = SiteTest.detail("北京", "天津", 0);
		site.findViewById(R.id.btn_commit_comment).performClick();
		UserLoginActivity login = next(site, UserLoginActivity.class);
		type(login, R.id.edt_user_name, "zhangsan01");
		type(login, R.id.edt_user_password, "123456");
		((CheckBox) login.findViewById(R.id.cb_remuber_password)).setChecked(true);
		login.findViewById(R.id.btn_user_login).performClick();
		// Login finishes only after the server answers, so the test waits for the screen to close.
		await(login::isFinishing);
		return login;
	}

	/**
	 * Calls the field's focus listener directly with hasFocus false, because the form checks name
	 * and phone only when a field is left and no real focus moves in the test.
	 */
	static void leave(UserRegistActivity a, int id, String text) {
		type(a, id, text);
		a.findViewById(id).getOnFocusChangeListener().onFocusChange(a.findViewById(id), false);
	}

	/** The register form filled in, name and phone checked on leaving their fields. */
	static void fill(UserRegistActivity a, String name) {
		leave(a, R.id.edt_user_regist_name, name);
		leave(a, R.id.edt_user_regist_phone, "13912345678");
		type(a, R.id.edt_user_regist_password, "abcdef");
		type(a, R.id.edt_user_registok_password, "abcdef");
	}

	@Test
	public void loginStoresSessionAndOpensPublishing() throws Exception {
		UserLoginActivity login = loginFromDetail();
		assertStarted(login, PublishCommentActivity.class);
		// The session cookie is kept in the "cooke" preferences; only its JSESSIONID part is
		// checked, as the server makes its value random.
		assertTrue(login.getSharedPreferences("cooke", 0).getString("cookie", "").contains("JSESSIONID="));
		UserLoginActivity again = open(UserLoginActivity.class);
		// A fresh login screen shows the remembered name because loginFromDetail ticked
		// remember-password.
		assertEquals("zhangsan01", text(again, R.id.edt_user_name));
		assertTrue(((CheckBox) again.findViewById(R.id.cb_remuber_password)).isChecked());
	}

	@Test
	public void loginChecksFieldsAndPassword() throws Exception {
		UserLoginActivity login = open(UserLoginActivity.class);
		login.findViewById(R.id.btn_user_login).performClick();
		// Empty fields are refused by the screen itself, so no waiting is needed.
		assertEquals("用户名或密码不能为空！！", dialog());
		type(login, R.id.edt_user_name, "zhangsan01");
		type(login, R.id.edt_user_password, "654321");
		login.findViewById(R.id.btn_user_login).performClick();
		await(() -> "登录失败！".equals(dialog()));
		// A wrong password ends in a failure dialog with no activity started.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void smsCodeLogin() throws Exception {
		UserLoginActivity login = open(UserLoginActivity.class);
		login.findViewById(R.id.btn_phone).performClick();
		// Zero is View.VISIBLE: the phone button shows the code-login fields.
		assertEquals(0, login.findViewById(R.id.ll_phone).getVisibility());
		type(login, R.id.edt_user_phone, "13800138000");
		login.findViewById(R.id.btn_get_number).performClick();
		await(() -> "请输入验证码！".equals(dialog()));
		// BusServer.codes holds the code the server would have sent by SMS.
		String code = BusServer.codes.get("13800138000");
		// A code sure to differ from the real one: 000001 when the real code is 000000, otherwise
		// 000000.
		type(login, R.id.edt_user_number, code.equals("000000") ? "000001" : "000000");
		login.findViewById(R.id.btn_user_login).performClick();
		await(() -> "登录失败！".equals(dialog()));
		type(login, R.id.edt_user_number, code);
		login.findViewById(R.id.btn_user_login).performClick();
		await(login::isFinishing);
		assertStarted(login, PublishCommentActivity.class);
	}

	@Test
	public void smsCodeNeedsRegisteredMobile() throws Exception {
		UserLoginActivity login = open(UserLoginActivity.class);
		login.findViewById(R.id.btn_phone).performClick();
		type(login, R.id.edt_user_phone, "12345");
		login.findViewById(R.id.btn_get_number).performClick();
		// A five-digit number fails the screen's own format check, so the dialog shows without
		// waiting.
		assertEquals("手机号码有误，请重新输入！", dialog());
		type(login, R.id.edt_user_phone, "13900000000");
		login.findViewById(R.id.btn_get_number).performClick();
		// A well-formed number passes locally; the test expects the server to know no user with
		// it.
		await(() -> "输入用户手机号不存在，请重新输入！！".equals(dialog()));
	}

	@Test
	public void publishedCommentCountsOnRunDetail() throws Exception {
		PublishCommentActivity publish = next(loginFromDetail(), PublishCommentActivity.class);
		assertEquals("巴士订票网", text(publish, R.id.tv_webname));
		((RatingBar) publish.findViewById(R.id.ratingBar1)).setRating(2);
		type(publish, R.id.et_commit, "司机 开得稳");
		publish.findViewById(R.id.btn_user_comment).performClick();
		await(publish::isFinishing);
		assertEquals("发表成功！", toast());
		// Publishing reopens the run detail; its intent is replayed to see the new comment
		// counted.
		Intent back = shadowOf(publish).getNextStartedActivity();
		assertEquals(SiteDetailActivity.class.getName(), back.getComponent().getClassName());
		SiteDetailActivity site = open(SiteDetailActivity.class, back);
		await(() -> "3".equals(text(site, R.id.tv_comment_num)));
		// The count of 3 and average 3.5 include the new 2-star comment: the three ratings sum to
		// 10.5, so the two earlier ones sum to 8.5.
		assertEquals(3.5f, ((RatingBar) site.findViewById(R.id.ratingBar)).getRating(), 0.01);
	}

	@Test
	public void publishNeedsTextRatingAndSession() throws Exception {
		// stars given to an earlier site count for nothing here
		RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0).edit().putString("rating", "4.0").commit();
		PublishCommentActivity publish = open(PublishCommentActivity.class);
		assertEquals("暂无此信息！", text(publish, R.id.tv_webcontent));
		type(publish, R.id.et_commit, "好");
		publish.findViewById(R.id.btn_user_comment).performClick();
		// Text alone is refused: the rating is still 0 despite the 4.0 stored under "rating".
		assertEquals("请输入评论要内容！", dialog());
		((RatingBar) publish.findViewById(R.id.ratingBar1)).setRating(5);
		publish.findViewById(R.id.btn_user_comment).performClick();
		// With a rating the request goes out, and with no session the server's refusal shows as a
		// toast.
		await(() -> "请先登录！".equals(toast()));
		assertFalse(publish.isFinishing());
		// The screen stays open and no busy state is left after the refusal.
		assertFalse(busy());
	}

	@Test
	public void registerOpensLogin() throws Exception {
		UserLoginActivity login = open(UserLoginActivity.class);
		login.findViewById(R.id.ll_btn_regist).performClick();
		UserRegistActivity regist = next(login, UserRegistActivity.class);
		fill(regist, "lisi0001");
		regist.findViewById(R.id.btn_user_regist_regist).performClick();
		await(regist::isFinishing);
		assertStarted(regist, UserLoginActivity.class);
		// the new account is taken now
		UserRegistActivity again = open(UserRegistActivity.class);
		// Leaving the phone field runs the taken-number check against the account just created,
		// which disables the password field.
		leave(again, R.id.edt_user_regist_phone, "13912345678");
		await(() -> "*已注册".equals(text(again, R.id.tv_phone_over)));
		assertFalse(again.findViewById(R.id.edt_user_regist_password).isEnabled());
	}

	@Test
	public void registerChecksFields() throws Exception {
		UserRegistActivity regist = open(UserRegistActivity.class);
		// a name and phone an earlier visit left behind are not sent in place of the empty fields
		regist.getSharedPreferences("name", 0).edit().putString("username", "lisi0001").putString("userphone", "13912345678").commit();
		type(regist, R.id.edt_user_regist_password, "abcdef");
		type(regist, R.id.edt_user_registok_password, "abcdef");
		regist.findViewById(R.id.btn_user_regist_regist).performClick();
		// With name and phone fields empty the screen refuses at once, though the preferences hold
		// a valid pair.
		assertEquals("请核对输入信息！", dialog());
		leave(regist, R.id.edt_user_regist_name, "abc");
		// "abc" has three characters, below the 6-20 rule, so a dialog and the field's marker both
		// report it.
		assertEquals("请核对“用户名”是否为6-20位合法字符", dialog());
		assertEquals("*用户名不合法！", text(regist, R.id.tv_user_over));
		leave(regist, R.id.edt_user_regist_name, "wangwu01");
		leave(regist, R.id.edt_user_regist_phone, "12912345678");
		type(regist, R.id.edt_user_regist_password, "abcdef");
		type(regist, R.id.edt_user_registok_password, "abcdeg");
		regist.findViewById(R.id.btn_user_regist_regist).performClick();
		// The phone is checked before the passwords: 12912345678 is reported though the passwords
		// also differ.
		assertEquals("输入的手机号码不正确！", dialog());
		leave(regist, R.id.edt_user_regist_phone, "13912345678");
		type(regist, R.id.edt_user_regist_password, "abcdef");
		type(regist, R.id.edt_user_registok_password, "abcdeg");
		regist.findViewById(R.id.btn_user_regist_regist).performClick();
		assertEquals("两次密码输入不一致，请重新输入！", dialog());
	}

	@Test
	public void registerRefusedByServer() throws Exception {
		UserRegistActivity regist = open(UserRegistActivity.class);
		// submitted before the name check's reply arrives
		fill(regist, "zhangsan01");
		regist.findViewById(R.id.btn_user_regist_regist).performClick();
		// zhangsan01 is already registered, so the server refuses and the form stays open and
		// idle.
		await(() -> "用户注册失败！".equals(dialog()));
		assertFalse(busy());
		assertFalse(regist.isFinishing());
	}

	@Test
	public void registerWithServerDownFails() throws Exception {
		UserRegistActivity regist = open(UserRegistActivity.class);
		fill(regist, "lisi0001");
		// Stopping the server makes the request fail, which gives the same dialog as a refusal.
		BusServer.stop();
		regist.findViewById(R.id.btn_user_regist_regist).performClick();
		await(() -> "用户注册失败！".equals(dialog()));
		assertFalse(busy());
	}

	@Test
	public void registerTakenNameLocksForm() throws Exception {
		UserRegistActivity regist = open(UserRegistActivity.class);
		leave(regist, R.id.edt_user_regist_name, "zhangsan01");
		await(() -> "*已注册".equals(text(regist, R.id.tv_user_over)));
		// A taken name disables the phone field, so the form can't go on.
		assertFalse(regist.findViewById(R.id.edt_user_regist_phone).isEnabled());
	}

	@Test
	public void registerWithoutNetworkClearsForm() {
		UserRegistActivity regist = open(UserRegistActivity.class);
		type(regist, R.id.edt_user_regist_name, "lisi0001");
		ConnectivityManager cm = (ConnectivityManager) regist.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the register button clears the form; nothing waits on the server,
		// so no await is needed.
		shadowOf(cm).setActiveNetworkInfo(null);
		regist.findViewById(R.id.btn_user_regist_regist).performClick();
		assertEquals("", text(regist, R.id.edt_user_regist_name));
	}
}
