package com.prisato.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 公共变量定义
 */
public class StaticVar {
	/**
	 * 出发城市
	 */
	public static String from_city_id = "";// 出发城市id
	public static String from_city_pinying = "";// 出发城市拼音
	public static String from_city_fullname = "";// 出发城市全称
	public static String from_city = "";// 出发城市

	/**
	 * 到达城市
	 */
	public static String to_city_id = "";// 到达城市id
	public static String to_city_pinying = "";// 到达城市拼音
	public static String to_city = "";// 到达城市

	public static String price = "";// 价格标签 （ ：150元以下）
	public static String time = "";// 出发时间标签 （：06:00-12:00）

	public static String date = "";// ："2014-06-09"
	public static String week = "";// ："星期一"
	public static String queryTag = "不限";// ：[全部班次] :[午班] [晚班]

	public static String stationName = "";// 承运商
	public static String toStation = "";// 到达车站

	/**
	 * 时间轴是否加载
	 */
	public static boolean flag = true;

	/**
	 * 通过出发地查询出来的城市列表
	 */
	public static List<Map<String, Object>> to_city_list = new ArrayList<Map<String, Object>>();

	/**
	 * 需要根据直达班次再次查询出来的城市列表
	 */
	public static List<Map<String, Object>> to_city_list_new = new ArrayList<Map<String, Object>>();
}
