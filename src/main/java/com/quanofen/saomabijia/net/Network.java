/*
 * Wraps the app's network access: static helpers send HTTP GET or POST requests through a newly
 * built Apache DefaultHttpClient, keep that client and the response stream in static fields, and
 * return the raw stream, or null on a non-200 status or an exception. Callers read the stream,
 * often through inputStreamTOString, and then call clean() to close it and shut the client down.
 * Higher-level helpers build query strings with encodeParam, fetch through getResponse, parse
 * plain text or JSON, and report the outcome in a Bundle. That Bundle holds "Result" "1" or "0", a
 * "Reason" text and any parsed data. Separately, each instance opens a raw TCP socket in its
 * constructor and releases it in destroy(), and getAPNType classifies the active connection.
 */
package com.quanofen.saomabijia.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.quanofen.saomabijia.util.CommentListParcelable;
import com.quanofen.saomabijia.util.TxmCommentList;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Network {
	private static final String NAMESPACE = "http://tempuri.org/";
	// WIFI状态
	private static final int WIFI = 1;
	// CMWAP状态
	private static final int CMWAP = 2;
	// CMNET状态
	private static final int CMNET = 3;
	public static String START_URL = "http://m.u12580.com/bussinesstone/";
	/**
	 * Host that the constructor's socket connects to; since it is public, static and non-final, a
	 * change affects only instances constructed afterwards.
	 */
	public static String ip = "203.0.113.9";
	public static int getaddress = 1;
	public static String VersionType = "0201016";
	/**
	 * Port paired with ip for the constructor's socket.
	 */
	public static int duankou = 2332;
	/**
	 * Charset used by inputStreamTOString for the comment and barcode responses below, while the
	 * version and page helpers decode with gb2312 or UTF-8 instead.
	 */
	private static String code = "gbk";
	public String mUserId = "0";
	public String mObjectId = "0";
	private Context mContext;
	/**
	 * Socket and its two streams stay null when the constructor's connect fails; destroy() relies
	 * on mSocket being null in that case.
	 */
	private Socket mSocket;
	private InputStream mSocketReader;
	private OutputStream mSocketWriter;
	/**
	 * Shared by every static request helper: each getResponse, getResponse1 or postResponse call
	 * replaces mClient, and each 200 response replaces mInputStream, so clean() releases only the
	 * most recent ones.
	 */
	private static DefaultHttpClient mClient;
	private static InputStream mInputStream;

	/**
	 * Connects immediately, so construction blocks on network I/O and must run off Android's main
	 * thread, where network calls are rejected.
	 */
	public Network(Context context) {
		mContext = context;
		try {
			mSocket = new Socket(ip, duankou);
			mSocket.setKeepAlive(true);
			mSocket.setTcpNoDelay(true);
			// Reads on mSocketReader throw a SocketTimeoutException after 10 s without data,
			// instead of blocking forever.
			mSocket.setSoTimeout(10000);
			mSocketReader = mSocket.getInputStream();
			mSocketWriter = mSocket.getOutputStream();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when the constructor failed to connect.
	 */
	public void destroy() {
		if (mSocket == null) {
			return;
		}
		try {
			mSocketReader.close();
			mSocketWriter.close();
			mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通过URL得到请求
	 * 
	 * @param url
	 * @return
	 */
	public static InputStream getResponse(String url) {
		InputStream response_inputStream = null;
		try {
			// Both the connect timeout and the read timeout are 20 s; getResponse1 is the same
			// request with 10 s limits.
			final HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);
			// A fresh client per call, stored statically so clean() can shut its connection
			// manager down after the caller finishes reading.
			mClient = new DefaultHttpClient(httpParameters);
			HttpGet getMethod = new HttpGet(url);

			HttpResponse response = mClient.execute(getMethod);
			StatusLine state = response.getStatusLine();
			// On any status other than 200 the request is aborted and null is returned, so callers
			// cannot tell an HTTP error from an exception.
			if (state.getStatusCode() != HttpStatus.SC_OK) {
				getMethod.abort();
			} else {
				HttpEntity entry;
				entry = response.getEntity();
				// The content stream is also kept in mInputStream so clean() can close it; the
				// caller must finish reading before calling clean().
				mInputStream = entry.getContent();
				response_inputStream = mInputStream;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response_inputStream;
	}

	/**
	 * Same GET flow as getResponse, but with 10 s connect and read timeouts.
	 */
	public static InputStream getResponse1(String url) {
		InputStream response_inputStream = null;
		try {
			final HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			mClient = new DefaultHttpClient(httpParameters);
			HttpGet getMethod = new HttpGet(url);

			HttpResponse response = mClient.execute(getMethod);
			StatusLine state = response.getStatusLine();
			if (state.getStatusCode() != HttpStatus.SC_OK) {
				getMethod.abort();
			} else {
				HttpEntity entry;
				entry = response.getEntity();
				mInputStream = entry.getContent();
				response_inputStream = mInputStream;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response_inputStream;
	}

	/**
	 * Releases what the last request left behind: closes the stored response stream, then shuts
	 * down the client's connection manager.
	 */
	public static void clean() {
		try {
			if (mInputStream != null) {
				mInputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (mClient != null) {
			mClient.getConnectionManager().shutdown();
			// Reset so a second clean() skips the shutdown; mInputStream is not reset and would be
			// closed again.
			mClient = null;
		}

	}

	/**
	 * 判断网络连接状态
	 * 
	 * @param context
	 * @return
	 */
	public static int getAPNType(Context context) {
		// Returns -1 when there is no active network and also for any type other than mobile or
		// Wi-Fi; Wi-Fi gives WIFI (1).
		int netType = -1;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo == null) {
			return netType;
		}
		int nType = networkInfo.getType();

		// Logs the extra info, which on mobile holds the APN name that the branch below compares.
		System.out.println("networkInfo.getExtraInfo() is "
				+ networkInfo.getExtraInfo());
		if (nType == ConnectivityManager.TYPE_MOBILE) {
			// On mobile, only an APN named "cmnet" (any case) counts as CMNET; every other APN, or
			// none, is treated as CMWAP.
			if ("cmnet".equalsIgnoreCase(networkInfo.getExtraInfo())) {
				netType = CMNET;
			} else {
				netType = CMWAP;
			}
		} else if (nType == ConnectivityManager.TYPE_WIFI) {
			netType = WIFI;
		}
		return netType;
	}

	/**
	 * Reads the whole body, joining lines with their line breaks dropped, and parses it as one
	 * JSON object; any failure yields an empty JSONObject, never null.
	 */
	private static JSONObject geocodeAddr(String urlString) {
		StringBuilder sTotalString = new StringBuilder();
		String sCurrentLine;
		try {
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			// Only a 5 s connect timeout is set; the read uses the platform default.
			connection.setConnectTimeout(5000); // 单位为ms
			InputStream urlStream = httpConnection.getInputStream();
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(urlStream));
			while ((sCurrentLine = bufferedReader.readLine()) != null) {
				sTotalString.append(sCurrentLine);
			}
			bufferedReader.close();
			httpConnection.disconnect();
		} catch (Exception failure) {
			failure.printStackTrace();
		}
		// Stays empty when the fetch failed or the body is not valid JSON, because the parse below
		// then throws and is only logged.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(sTotalString.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * POSTs a UTF-8 form with 15 s timeouts and returns the body stream or null, sharing the
	 * static client and stream with the GET helpers.
	 */
	public static InputStream postResponse(String url,
			HashMap<String, Object> paramsitems) {
		InputStream response_inputStream = null;
		try {
			final HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
			HttpConnectionParams.setSoTimeout(httpParameters, 15000);
			mClient = new DefaultHttpClient(httpParameters);
			HttpPost postMethod = new HttpPost(url);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Entries with null values are skipped and the rest are sent via toString(); for
			// example {a=1, b=null} sends only "a=1".
			if (paramsitems != null && paramsitems.size() > 0) {
				Iterator<String> it = paramsitems.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					if (paramsitems.get(key) != null) {
						params.add(new BasicNameValuePair(key, paramsitems.get(
								key).toString()));
					}
				}
			}
			// Field order follows HashMap iteration, not the order in which the caller put the
			// entries.
			postMethod.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse response = mClient.execute(postMethod);
			StatusLine state = response.getStatusLine();
			if (state.getStatusCode() != HttpStatus.SC_OK) {
				postMethod.abort();
			} else {
				HttpEntity entry;
				entry = response.getEntity();
				mInputStream = entry.getContent();
				response_inputStream = mInputStream;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return response_inputStream;
	}

	/**
	 * A null value becomes the text "null" through String.valueOf before encoding.
	 */
	private static String encodeParam(String value) {
		String text = String.valueOf(value);
		try {
			// URLEncoder writes spaces as '+', which is then turned into %20; for example "a b"
			// gives "a%20b". A literal '+' is already "%2B" at this point, so it is unaffected.
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// UTF-8 is always supported by Java, so this raw fallback is not expected to run.
			return text;
		}
	}

	/**
	 * Posts the two values as form fields "gtin" and "pass" and returns the raw response stream,
	 * or null.
	 */
	public static InputStream JsonData(String gtin, String pass) {
		String url = "http://search.anccnet.com/baidu/Default.aspx/GetDataByGTIN";
		HashMap<String, Object> paramsitems = new HashMap<String, Object>();
		paramsitems.put("gtin", gtin);
		paramsitems.put("pass", pass);
		return postResponse(url, paramsitems);
	}

	/**
	 * read data from inputstream , and transform them to string
	 * 
	 * @param in
	 *            the inputstream
	 * 
	 * @return a string
	 * @throws Exception
	 */
	public static String inputStreamTOString(InputStream in, String encoding)
			throws Exception {

		// Collects every byte in 1 KB chunks before decoding once, so a multibyte character split
		// across two chunks still decodes correctly; the stream is left open for clean().
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int count = -1;
		while ((count = in.read(data, 0, 1024)) != -1)
			outStream.write(data, 0, count);

		return new String(outStream.toByteArray(), encoding);
	}

	/**
	 * Fetches the URL and returns the gb2312-decoded body with its line breaks removed, or "" when
	 * the request failed or reading threw.
	 */
	public static String getNewTxm(String iurl) {

		InputStream input = null;
		String response = "";
		input = Network.getResponse(iurl);
		try {
			StringBuffer buff = new StringBuffer();
			if (input != null) {
				BufferedReader bf = new BufferedReader(
						new InputStreamReader(input, "gb2312"));
				String temp;

				while ((temp = bf.readLine()) != null) {
					buff.append(temp);
				}

				bf.close();
				if (buff != null) {
					response = buff.toString();
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * 获取最新版本
	 * 
	 * @param iurl
	 * @return
	 */
	public static Bundle getSoftVersion(String iurl) {
		// Puts Result "1" and the split fields under "versionInfo" on success; otherwise it puts
		// Result "0" with a Reason, which has a separate text for an IO error while reading.
		InputStream input = null;
		Bundle bundle = new Bundle();
		String[] versionInfo = null;
		input = Network.getResponse(iurl);
		try {
			StringBuffer buff = new StringBuffer();
			if (input != null) {
				BufferedReader bf = new BufferedReader(new InputStreamReader(
						input, "gb2312"));
				String temp;

				while ((temp = bf.readLine()) != null) {
					buff.append(temp);
				}

				bf.close();
				if (buff != null) {
					String t = buff.toString();
					// split drops trailing empty strings, so "a&&&b&&&" yields only 2 parts and
					// fails the check below.
					versionInfo = t.split("&&&");
					if (versionInfo != null) {
						// At least three "&&&"-separated fields are required: "2.1&&&url&&&notes"
						// gives 3 parts and Result "1".
						if (versionInfo.length > 2) {
							bundle.putString("Result", "1");
							bundle.putStringArray("versionInfo", versionInfo);
						} else {
							bundle.putString("Result", "0");
							bundle.putString("Reason", "新版本检测失败");
						}

					} else {
						bundle.putString("Result", "0");
						bundle.putString("Reason", "新版本检测失败");
					}
				} else {
					bundle.putString("Result", "0");
					bundle.putString("Reason", "新版本检测失败");
				}
			} else {
				bundle.putString("Result", "0");
				bundle.putString("Reason", "新版本检测失败");
			}
		} catch (IOException e) {
			bundle.putString("Result", "0");
			bundle.putString("Reason", "网络连接失败");
			e.printStackTrace();
		}

		return bundle;
	}
	
	
	/**
	 * 获取最新版本
	 * 
	 * @param iurl
	 * @return
	 */
	public static Bundle getZFBVersion(String iurl) {
		// Same flow as getSoftVersion, but two "&&&"-separated fields are enough.
		InputStream input = null;
		Bundle bundle = new Bundle();
		String[] versionInfo = null;
		input = Network.getResponse(iurl);
		try {
			StringBuffer buff = new StringBuffer();
			if (input != null) {
				BufferedReader bf = new BufferedReader(new InputStreamReader(
						input, "gb2312"));
				String temp;

				while ((temp = bf.readLine()) != null) {
					buff.append(temp);
				}

				bf.close();
				if (buff != null) {
					String t = buff.toString();
					versionInfo = t.split("&&&");
					if (versionInfo != null) {
						// For example, "x&&&y" splits into 2 parts and gives Result "1".
						if (versionInfo.length > 1) {
							bundle.putString("Result", "1");
							bundle.putStringArray("versionInfo", versionInfo);
						} else {
							bundle.putString("Result", "0");
							bundle.putString("Reason", "新版本检测失败");
						}

					} else {
						bundle.putString("Result", "0");
						bundle.putString("Reason", "新版本检测失败");
					}
				} else {
					bundle.putString("Result", "0");
					bundle.putString("Reason", "新版本检测失败");
				}
			} else {
				bundle.putString("Result", "0");
				bundle.putString("Reason", "新版本检测失败");
			}
		} catch (IOException e) {
			bundle.putString("Result", "0");
			bundle.putString("Reason", "网络连接失败");
			e.printStackTrace();
		}

		return bundle;
	}

	// 获取评论列表
	public static Bundle GetCommentList(int webPage, int pageSize,
			String iVideoid) {
		String url = "http://comment-service.example/CommentList";
		Bundle bundle = new Bundle();
		// Page numbers are formatted with %d and only the video id needs encoding.
		String finalurl = String.format("%s?p=%d&psize=%d&videoid=%s", url,
				webPage, pageSize, encodeParam(iVideoid));
		InputStream input = Network.getResponse(finalurl);
		JSONObject jsonTopObject = null;
		try {
			if (input != null) {
				// The body is decoded with the gbk charset held in code.
				String detail = inputStreamTOString(input, code);

				if (detail != null) {
					try {
						jsonTopObject = (JSONObject) (new JSONTokener(
								detail).nextValue());
						// Expected shape: "nba" is an array whose element 0 holds "count" and "p"
						// and whose element 1 holds a "comment" array of records.
						JSONArray jsonshow = jsonTopObject.getJSONArray("nba");
						JSONObject checkcount = (JSONObject) jsonshow.opt(0);
						// A count of "0" means no comments, so Result "0" is set and no list is
						// added.
						if (!checkcount.get("count").toString().equals("0")) {
							bundle.putString("count", checkcount
									.get("count").toString());
							bundle.putString("p", checkcount.get("p")
									.toString());
							bundle.putString("Result", "1");

							// opt returns null when element 1 is missing; the resulting
							// NullPointerException falls to the outer catch and gives Result "0".
							checkcount = (JSONObject) jsonshow.opt(1);
							JSONArray array1 = checkcount
									.getJSONArray("comment");
							ArrayList<CommentListParcelable> videolist = new ArrayList<CommentListParcelable>();

							for (int i = 0; i < array1.length(); i++) {
								checkcount = (JSONObject) array1.opt(i);
								CommentListParcelable data = new CommentListParcelable();
								// Every field is required: a missing key throws JSONException, and
								// Result is overwritten with "0" while the "count" and "p" already
								// put stay in the bundle.
								data.id = checkcount.get("id").toString();
								data.username = checkcount.get("username")
										.toString();
								data.content = checkcount.get("content")
										.toString();
								data.createtime = checkcount.get(
										"createtime").toString();
								data.remark = checkcount.get("remark")
										.toString();
								videolist.add(data);
							}
							bundle.putParcelableArrayList("commentlist",
									videolist);
						} else {
							bundle.putString("Result", "0");
							bundle.putString("Reason", "暂无评论");
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						bundle.putString("Result", "0");
						bundle.putString("Reason", "暂无评论");
					}
				} else {
					bundle.putString("Result", "0");
					bundle.putString("Reason", "暂无评论");
				}
			} else {
				bundle.putString("Result", "0");
				bundle.putString("Reason", "暂无评论");
			}
		} catch (Exception e) {
			e.printStackTrace();
			bundle.putString("Result", "0");
			bundle.putString("Reason", "暂无评论");
		}
		return bundle;
	}

	// 添加评论
	public static Bundle InsertComment(String iUsername, String iContent,
			String iVideoid, String iRemark) {
		Bundle bundle = new Bundle();
		// All four values are percent-encoded by encodeParam before they are joined into the
		// query.
		String finalurl = "http://comment-service.example/InsertComment?username="
				+ encodeParam(iUsername) + "&content=" + encodeParam(iContent)
				+ "&videoid=" + encodeParam(iVideoid)
				+ "&remark=" + encodeParam(iRemark);
		InputStream input = Network.getResponse(finalurl);
		JSONObject jsonTopObject = null;
		try {
			String detail = null;

			if (input != null) {
				detail = inputStreamTOString(input, code);

				if (detail != null) {
					try {
						jsonTopObject = (JSONObject) (new JSONTokener(
								detail).nextValue());

						// Success requires a "comment" array whose first object has "result" equal
						// to "1"; any other value gives Result "0".
						JSONArray array1 = jsonTopObject
								.getJSONArray("comment");
						JSONObject checkcount = (JSONObject) array1.opt(0);
						String isSuccess = checkcount.getString("result");
						if (isSuccess.equals("1")) {
							bundle.putString("Result", "1");
							bundle.putString("Reason", "评论成功");
						} else {
							bundle.putString("Result", "0");
							bundle.putString("Reason", "评论失败");
						}

					} catch (JSONException e1) {
						e1.printStackTrace();
						bundle.putString("Result", "0");
						bundle.putString("Reason", "解析失败");
					}
				} else {
					bundle.putString("Result", "0");
					bundle.putString("Reason", "解析失败");
				}

			} else {
				// Each Reason names a separate stage: no response, JSON parse failure, or another
				// exception during reading or decoding.
				bundle.putString("Result", "0");
				bundle.putString("Reason", "连接失败");
			}

		} catch (Exception e) {
			e.printStackTrace();
			bundle.putString("Result", "0");
			bundle.putString("Reason", "转换失败");
		}

		return bundle;
	}

	/**
	 * 通过HTTP get方式获取一个页面
	 * 
	 * @param httpurl
	 * @return
	 */

	public static String executeHttpGet(String httpurl) {
		// Returns the gb2312-decoded body with line breaks removed, or null on any failure; the
		// finally block disconnects and closes the reader on both paths.
		HttpURLConnection connection = null;
		InputStreamReader input = null;
		String result = null;
		try {
			URL url = new URL(httpurl);
			connection = (HttpURLConnection) url.openConnection();
			// A fixed Referer header is sent with every request from this method.
			connection.setRequestProperty("Referer",
					"http://www.anccnet.com/");

			input = new InputStreamReader(connection.getInputStream(), "gb2312");
			BufferedReader bufReader = new BufferedReader(input);
			StringBuffer temp = new StringBuffer();
			String line = bufReader.readLine();
			while (line != null) {
				temp.append(line);
				line = bufReader.readLine();
			}
			result = temp.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Same flow as executeHttpGet, but the body is decoded as UTF-8 and no Referer header is sent.
	 */
	public static String executeTaobaoHttpGet(String httpurl) {
		HttpURLConnection connection = null;
		InputStreamReader input = null;
		String result = null;
		try {
			URL url = new URL(httpurl);
			connection = (HttpURLConnection) url.openConnection();
			input = new InputStreamReader(connection.getInputStream(), "UTF-8");
			BufferedReader bufReader = new BufferedReader(input);
			StringBuffer temp = new StringBuffer();
			String line = bufReader.readLine();
			while (line != null) {
				temp.append(line);
				line = bufReader.readLine();
			}
			result = temp.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	// 获取商品评论列表
	public static Bundle GetTxmPlList(int webPage, int pageSize, String iEan) {
		String url = "http://barcode-service.example/GetTxmCommentList";
		Bundle bundle = new Bundle();
		// Uses the same paging query as GetCommentList, with the barcode passed as "ean".
		String finalurl = String.format("%s?p=%d&psize=%d&ean=%s", url,
				webPage, pageSize, encodeParam(iEan));
		InputStream input = Network.getResponse(finalurl);
		JSONObject jsonTopObject = null;
		try {
			if (input != null) {
				String detail = inputStreamTOString(input, code);

				if (detail != null) {
					try {
						jsonTopObject = (JSONObject) (new JSONTokener(
								detail).nextValue());
						// Expected shape: "data" is an array whose element 0 holds "count" and
						// whose element 1 holds a "lists" array of records.
						JSONArray jsonshow = jsonTopObject.getJSONArray("data");
						// Unlike GetCommentList, get throws a JSONException for a missing element,
						// which leads to the parse-failure Reason.
						JSONObject checkcount = (JSONObject) jsonshow.get(0);
						if (!checkcount.get("count").toString().equals("0")) {
							bundle.putString("count", checkcount
									.get("count").toString());
							bundle.putString("Result", "1");

							checkcount = (JSONObject) jsonshow.get(1);
							JSONArray array1 = checkcount
									.getJSONArray("lists");
							ArrayList<TxmCommentList> txmPlList = new ArrayList<TxmCommentList>();

							for (int i = 0; i < array1.length(); i++) {
								checkcount = (JSONObject) array1.opt(i);
								TxmCommentList data = new TxmCommentList();
								data.id = checkcount.get("id").toString();
								data.person = checkcount.get("person")
										.toString();
								data.name = checkcount.get("name")
										.toString();
								data.ean = checkcount.get("ean").toString();
								data.price = checkcount.get("price")
										.toString();
								data.content = checkcount.get("content")
										.toString();
								// "agree" is optional: a missing or non-integer value leaves
								// data.agree at its default while the rest of the record is kept.
								try {
									data.agree = checkcount.getInt("agree");
								} catch (Exception e) {
									e.printStackTrace();
								}
								data.createTime = checkcount.get(
										"createTime").toString();
								data.remark = checkcount.get("remark")
										.toString();
								txmPlList.add(data);
							}
							bundle.putParcelableArrayList("txmpllist",
									txmPlList);
						} else {
							bundle.putString("Result", "0");
							bundle.putString("Reason", "评论加载失败");
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						bundle.putString("Result", "0");
						bundle.putString("Reason", "解析失败");
					}
				} else {
					bundle.putString("Result", "0");
					bundle.putString("Reason", "连接失败，请检测网络连通性");
				}
			} else {
				bundle.putString("Result", "0");
				bundle.putString("Reason", "连接失败，请检测网络连通性");
			}
		} catch (Exception e) {
			e.printStackTrace();
			bundle.putString("Result", "0");
			bundle.putString("Reason", "转换JSON失败");
		}
		return bundle;
	}

	// 评论点赞
	public static Bundle ClickZan(String iId) {
		String url = "http://barcode-service.example/AgreeTxmComment";
		Bundle bundle = new Bundle();
		// Sends only the comment id; the response body is the whole answer.
		String finalurl = String.format("%s?id=%s", url, encodeParam(iId));
		InputStream input = Network.getResponse(finalurl);
		if (input != null) {
			try {
				String detail = inputStreamTOString(input, code);

				if (detail != null) {
					// The body must equal "1" exactly, with no trimming, so "1\n" counts as a
					// failure.
					if (detail.equals("1")) {
						bundle.putString("Result", "1");
						bundle.putString("Reason", "点赞成功");
					} else {
						bundle.putString("Result", "0");
						bundle.putString("Reason", "点赞失败");
					}
				} else {
					bundle.putString("Result", "0");
					bundle.putString("Reason", "连接失败，请检测网络连通性");
				}
			} catch (Exception e) {
				e.printStackTrace();
				bundle.putString("Result", "0");
				bundle.putString("Reason", "连接失败，请检测网络连通性");
			}

		} else {
			bundle.putString("Result", "0");
			bundle.putString("Reason", "连接失败，请检测网络连通性");
		}
		return bundle;
	}

	// 添加商品评论
	public static Bundle InsertTXMComment(String iEan, String iPerson,
			String iName, String iPrice, String iContent, String iRemark) {
		String url = "http://barcode-service.example/InsertTxmComment";
		Bundle bundle = new Bundle();
		// "agree" is always sent as 0 for a new comment; every caller-supplied value goes through
		// encodeParam.
		String finalurl = url + "?" + "ean=" + encodeParam(iEan) + "&person="
				+ encodeParam(iPerson) + "&name=" + encodeParam(iName)
				+ "&price=" + encodeParam(iPrice) + "&content="
				+ encodeParam(iContent) + "&agree=0" + "&remark="
				+ encodeParam(iRemark);
		finalurl = finalurl.replace(" ", "%20");
		InputStream input = Network.getResponse(finalurl);
		if (input != null) {
			// Like AgreeTxmComment, the service answers exactly "1" when it took the comment.
			try {
				if (inputStreamTOString(input, code).equals("1")) {
					bundle.putString("Result", "1");
					bundle.putString("Reason", "评论成功");
				} else {
					bundle.putString("Result", "0");
					bundle.putString("Reason", "评论失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
				bundle.putString("Result", "0");
				bundle.putString("Reason", "连接失败，请检测网络连通性");
			}
		} else {
			bundle.putString("Result", "0");
			bundle.putString("Reason", "连接失败，请检测网络连通性");
		}
		return bundle;
	}
}
