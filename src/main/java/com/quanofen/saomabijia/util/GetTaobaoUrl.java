/*
 * Builds a signed GET URL for the Taobao open platform item search. Parameters go into a TreeMap
 * so they iterate sorted by name. The same pass appends each URL-encoded name=value pair to the
 * URL and each raw name and value to the signature text. That text is wrapped in the secret,
 * hashed with MD5 and uppercased as the final sign parameter.
 */
package com.quanofen.saomabijia.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * 淘宝客商品查询(taobao.tbk.item.get)的签名请求地址
 */
public class GetTaobaoUrl {
	public static String URL = "http://gw.api.taobao.com/router/rest";
	/** 淘宝开放平台的 app key 和 secret（占位设置） */
	public static String APP_KEY = "YOUR_TAOBAO_APP_KEY";
	public static String SECRET = "YOUR_TAOBAO_APP_SECRET";
	public static final int PAGE_SIZE = 20;

	/**
	 * @param timestamp yyyy-MM-dd HH:mm:ss
	 * @param keyword 商品名称
	 * @param sort 排序，如 tk_total_sales_des
	 * @param page 页码
	 */
	public static String GetTaoBaoQing(String timestamp, String keyword,
			String sort, String page) {
		// The sort order matters because the signature is computed over keys in ascending order,
		// e.g. app_key, fields, format, method.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("method", "taobao.tbk.item.get");
		params.put("app_key", APP_KEY);
		params.put("timestamp", timestamp);
		params.put("format", "json");
		params.put("v", "2.0");
		params.put("sign_method", "md5");
		params.put("fields", "num_iid,title,pict_url,reserve_price,zk_final_price,provcity,item_url,volume");
		params.put("q", keyword);
		params.put("sort", sort);
		params.put("page_no", page);
		params.put("page_size", String.valueOf(PAGE_SIZE));
		// 签名：secret + 按参数名排序的 key value 串 + secret，MD5后转大写
		StringBuilder sign = new StringBuilder(SECRET);
		StringBuilder url = new StringBuilder(URL).append('?');
		for (Map.Entry<String, String> e : params.entrySet()) {
			sign.append(e.getKey()).append(e.getValue());
			// Values are encoded only in the URL; the signature uses them raw, and the trailing &
			// is what sign follows.
			url.append(e.getKey()).append('=').append(encode(e.getValue())).append('&');
		}
		sign.append(SECRET);
		return url.append("sign=").append(MD5.md5(sign.toString()).toUpperCase()).toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
