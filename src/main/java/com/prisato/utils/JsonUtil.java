/*
 * Parses server JSON into plain maps and lists for the screens, and reduces Chinese text to
 * lowercase pinyin initials with pinyin4j for city search.
 */
package com.prisato.utils;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * json解析与拼音转换
 */
public class JsonUtil {

	/**
	 * json对象转为Map，嵌套的对象和数组保持json（toString即其json文本），null为"null"
	 */
	public static Map<String, Object> toHashMap(String json) {
		try {
			return toMap(new JSONObject(json));
		} catch (JSONException e) {
			// Malformed JSON surfaces as an unchecked exception whose message is the whole input
			// text.
			throw new IllegalArgumentException(json, e);
		}
	}

	/**
	 * json对象数组转为List
	 */
	public static List<Map<String, Object>> toListMap(String json) {
		try {
			JSONArray array = new JSONArray(json);
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			// Every element must be an object or getJSONObject throws; an empty array gives an
			// empty list.
			for (int i = 0; i < array.length(); i++) {
				list.add(toMap(array.getJSONObject(i)));
			}
			return list;
		} catch (JSONException e) {
			throw new IllegalArgumentException(json, e);
		}
	}

	private static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, object.get(key));
		}
		return map;
	}

	/**
	 * 汉字转为拼音首字母（小写），其他字符不变
	 */
	public static String converterToFirstSpell(String chinese) {
		StringBuilder spell = new StringBuilder();
		for (char c : chinese.toCharArray()) {
			// pinyin4j returns null for characters that are not Chinese, and for a character with
			// several readings the first is used; "北京" gives "bj", while "s1" stays "s1".
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
			spell.append(pinyin == null || pinyin.length == 0 ? c : pinyin[0].charAt(0));
		}
		return spell.toString().toLowerCase();
	}
}
