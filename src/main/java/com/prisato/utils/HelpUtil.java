/*
 * Checks mobile-number format, builds form-parameter maps for the posting and comment requests,
 * and fetches a site's comment list by posting through HttpUtil and parsing the reply with
 * JsonUtil. It also stores and reads back a username/password pair in a private app file as one
 * line joined by "##". The static pmMap is shared: each map builder replaces it with a fresh map.
 */
package com.prisato.utils;

import android.content.Context;
import android.text.TextUtils;

import com.galnemex.activity.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpUtil {
	private static Map<String, String> pmMap;

	/**
	 * 验证手机格式
	 */
	public static boolean isMobileNO(String mobiles) {
		// matches() must cover the whole string, so exactly 11 digits pass: "13812345678" is true,
		// while "12812345678" and "+8613812345678" are false.
		String telRegex = "[1][358]\\d{9}";// "[1]"代表第1位为数字1，"[358]"代表第二位可以为3、5、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
		if (TextUtils.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}

	/**
	 * 发布传递数据
	 */
	public static Map<String, String> GetMap(String websiteName,
			String starLevel, String content) {
		// A new map on each call means a map returned earlier is not changed by later calls; the
		// static field only points to the latest one.
		pmMap = new HashMap<String, String>();
		pmMap.put("websiteName", websiteName);
		pmMap.put("starLevel", starLevel);
		pmMap.put("content", content);
		return pmMap;
	}

	/**
	 * 评论
	 */
	public static Map<String, String> GetCommentMap(String websiteName) {
		pmMap = new HashMap<String, String>();
		pmMap.put("websiteName", websiteName);
		return pmMap;
	}

	/**
	 * 获取已发布评论信息
	 * 
	 * @throws Exception
	 */
	public static List<Map<String, Object>> GetPublishDetailList(
			Context context, String website) throws Exception {
		// 评论列表接口链接
		String url = new StringBuilder(context.getString(R.string.app_url))
				.append("/comment/listComment").toString();
		Map<String, Object> publishList = new HashMap<String, Object>();
		HttpUtil httpUtil = new HttpUtil();
		System.out.println("返回列表为===》》" + publishList);

		// 根据网站名称查询该站点的所有评论
		Map<String, String> umMap = GetCommentMap(website);
		// The reply is expected to be JSON whose "content" entry holds the comment list as a JSON
		// array string.
		String userdatasource = httpUtil.post(url, umMap);
		Map<String, Object> userdataMap = JsonUtil.toHashMap(userdatasource);
		// If the reply has no "content" entry, get returns null and toString throws; the method
		// passes this on to its caller.
		String attr = userdataMap.get("content").toString();
		List<Map<String, Object>> listMap = JsonUtil.toListMap(attr);
		return listMap;
	}

	/**
	 * 保存用户信息
	 * 
	 * @param context
	 * @param password
	 * @param username
	 */
	@SuppressWarnings("resource")
	public static boolean saveUserInfo(Context context, String username,
			String password) {
		boolean is_saved = false;
		try {
			File file = new File(context.getFilesDir(), "info.txt");
			// FileOutputStream without append overwrites any earlier file, so only the last saved
			// pair is kept.
			FileOutputStream fos = new FileOutputStream(file);
			fos.write((username + "##" + password).getBytes());
			fos.close();
			is_saved = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is_saved;
	}

	public static Map<String, String> getSavedUserInfo(Context context) {
		File file = new File(context.getFilesDir(), "info.txt");
		Map<String, String> map = null;
		try {
			// A missing file makes this constructor throw before the exists check, so the catch
			// returns null.
			FileInputStream fis = new FileInputStream(file);
			if (file.exists()) {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						fis));
				String userInfo = br.readLine();
				br.close();
				// "alice##secret" splits into ["alice", "secret"]. With an empty password, split
				// drops the trailing empty field, so infos[1] throws and the catch returns null.
				// An empty file gives a null line, which also ends in null.
				String[] infos = userInfo.split("##");
				map = new HashMap<String, String>();
				map.put("username", infos[0]);
				map.put("password", infos[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			map = null;
		}
		return map;
	}
}
