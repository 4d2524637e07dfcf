/*
 * Keeps downloaded bitmaps in two static caches shared by every ImageLoader. The first is an
 * access-ordered hard map of at most ten entries, and entries it evicts move into a soft-reference
 * map. loadImage shows a cached bitmap or the placeholder. On a miss it starts an ImageLoadTask
 * that downloads in the background, stores the result in the hard cache and calls
 * notifyDataSetChanged, so the adapter rebinds and then hits the cache. Each loadImage call pushes
 * back a 15-second timer after which both caches are emptied.
 */
package com.quanofen.saomabijia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quanofen.saomabijia.hw.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 图片的缓存和异步加载
 * 
 */

public class ImageLoader {
	/** 调试log */
	private static final String TAG = "ImageLoader";
	/** 硬缓存图片的最大个数，超出后移入软缓存 */
	private static final int MAX_CAPACITY = 10;
	/** 硬引用缓存 */
	public static HashMap<String, Bitmap> mHardCache = new LinkedHashMap<String, Bitmap>(MAX_CAPACITY / 2, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		// Runs after each put. Because the map is access-ordered, the eldest entry is the least
		// recently used one, so adding an eleventh bitmap moves that entry into mSoftCache and
		// keeps ten in the hard cache.
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			if (size() > MAX_CAPACITY) {
				mSoftCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			} else
				return false;
		}
	};
	/** 软引用的缓存队列 */
	public static ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			MAX_CAPACITY / 2);
	/** 如果15s内没有再次访问缓存，则清空缓存 */
	private static final long DELAY_BEFORE_PURGE = 15 * 1000;
	/** 清理缓存时所执行的任务 */
	private Runnable mClearCache = new Runnable() {
		// Posted through mPurgeHandler, so it runs on the Looper thread that created this
		// ImageLoader.
		public void run() {
			clear();
		}
	};
	/** 处理Runnable和message的管理者 */
	private Handler mPurgeHandler = new Handler();

	/** 重置缓存清除时间 */
	private void resetPurgeTimer() {
		// Removing the pending clear first keeps only one scheduled, so the caches are emptied
		// only after 15 seconds with no loadImage call.
		mPurgeHandler.removeCallbacks(mClearCache);
		mPurgeHandler.postDelayed(mClearCache, DELAY_BEFORE_PURGE);
	}

	/** 从缓存中获取Bitmap，先查硬缓存，再查软缓存。 */
	public Bitmap getBitmapFromCache(String key) {
		Bitmap bitmap = null;
		SoftReference<Bitmap> bitmapReference = null;
		// Locked because on an access-ordered LinkedHashMap even get changes the map's order.
		synchronized (mHardCache) {
			bitmap = mHardCache.get(key);
			if (bitmap != null) {
				// 如果找到的话，把元素移到链表末尾（最近使用）
				mHardCache.remove(key);
				mHardCache.put(key, bitmap);
				return bitmap;
			}
		}
		try {
			bitmapReference = mSoftCache.get(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A soft hit is returned without being moved back into the hard cache.
		if (bitmapReference != null) {
			bitmap = bitmapReference.get();
			if (bitmap == null) { // 清除软引用
				mSoftCache.remove(key);
			}
		}
		return bitmap;
	}

	/** 异步加载图片 */
	public void loadImage(String url, BaseAdapter adapter, ImageView mImageView) {
		// 重置缓存清除时间
		resetPurgeTimer();
		// 根据url从缓存中获取Bitmap
		Bitmap bitmap = getBitmapFromCache(url);
		if (bitmap == null) {
			// 缓存中没有的话，就启动ImageLoadTask连接网络获取数据，这里先显示默认图片
			mImageView.setImageResource(R.drawable.empty_photo);
			String fileName = "";
			if (url != null && url.length() != 0)
				fileName = url.substring(url.lastIndexOf("/") + 1);
			if (!fileName.equals("")) {
				try {
					ImageLoadTask imageLoadTask = new ImageLoadTask();
					// If the executor refuses the task, the placeholder stays until a later
					// loadImage call for this URL.
					imageLoadTask.execute(url, adapter, mImageView);
				} catch (RejectedExecutionException e) {

				}
			}
		} else {
			// 把得到的Bitmap显示在ImageView中
			mImageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * 把图片加入硬缓存
	 * 
	 * @param key
	 * @param bitmap
	 */
	public void addImage2Cache(String key, Bitmap bitmap) {
		if (bitmap == null || key == null) {
			return;
		}
		synchronized (mHardCache) {
			// 加入硬缓存
			mHardCache.put(key, bitmap);
		}
	}

	/**
	 * 从网络上获取图片
	 * 
	 * @param url
	 *            图片的url
	 * @return 获得的Bitmap
	 */
	public Bitmap loadImageFromInternet(String url) {
		Bitmap d = null;
		HttpParams httpParameters = new BasicHttpParams();
		HttpClient httpClient = new DefaultHttpClient(httpParameters);// 获取HttpClient对象
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 3000);
		// 设置数据的传输的最大间隔,即连接着如果超过3秒传不出数据就是中断
		HttpConnectionParams.setSoTimeout(params, 3000);
		HttpResponse httpResponse = null;
		HttpEntity httpEntity = null;
		InputStream inputStream = null;
		HttpGet request = null;
		try {
			request = new HttpGet(url);
			httpResponse = httpClient.execute(request);
			// 请求httpClient，取得HttpResponse
			int stateCode = httpResponse.getStatusLine().getStatusCode();
			// Any status other than 200 gives null; the finally blocks still close the stream and
			// shut the client down.
			if (stateCode != HttpStatus.SC_OK) {
				Log.d(TAG, "func [loadImage] stateCode=" + stateCode);
				return null;
			}
			httpEntity = httpResponse.getEntity();
			// 请求成功
			if (httpEntity != null) {
				// 获取返回结果
				inputStream = httpEntity.getContent();
				d = BitmapFactory.decodeStream(inputStream);

			}
		} catch (ClientProtocolException e) {
			// On a protocol or I/O failure the request is aborted and null is returned.
			if (request != null) {
				request.abort();
			}
			e.printStackTrace();
		} catch (IOException e) {
			if (request != null) {
				request.abort();
			}
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (httpEntity != null) {
					httpEntity.consumeContent();
					// 关闭inputStream and consume content
				}
			} catch (IOException e) {
				if (request != null) {
					request.abort();
				}
				e.printStackTrace();
			} finally {
				// Each call creates its own DefaultHttpClient, so its connection manager is shut
				// down here whatever happened above.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return d;
	}

	/** 立即清空缓存 */
	public static void clear() {
		// Static, so it empties the caches shared by every ImageLoader instance.
		if (mHardCache != null) {
			mHardCache.clear();
		}

		if (mSoftCache != null) {
			mSoftCache.clear();
		}
	}

	/**
	 * 异步加载图片
	 * */
	class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
		String url;
		BaseAdapter adapter;

		@Override
		protected Bitmap doInBackground(Object... params) {
			// Parameters arrive in loadImage's order: the URL, then the adapter to refresh.
			url = (String) params[0];
			adapter = (BaseAdapter) params[1];
			// 在方法中实现从网络上获取图片，是耗时操作
			return loadImageFromInternet(url);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// 加载到缓存中，再次使用就非常快了
			if (result != null) {
				// Runs on the UI thread. Notifying the adapter makes it call getView again, and
				// loadImage then finds the bitmap in the hard cache. A null result leaves the
				// placeholder, and the next loadImage for that URL downloads again.
				addImage2Cache(url, result);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
