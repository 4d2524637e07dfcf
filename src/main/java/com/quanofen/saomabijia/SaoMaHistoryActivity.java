/*
 * Lists scan records stored through InfoHelper, in reverse of the order getAccessInfos returns
 * them, and lets the user open a record, delete one, or delete all. loadData copies each
 * AccessInfo into a map in arraylist. HistoryBaseAdapter reads that list by position to draw a
 * thumbnail from external storage, the time, the texts and, for type "1", a price. A tap opens
 * ResultActivity for type "1" records and TxtResultActivity for others, passing the record's
 * fields as extras. Deletions go to the database first; only when it reports success are the
 * matching png files and rows removed and the adapter refreshed.
 */
package com.quanofen.saomabijia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanofen.saomabijia.hw.R;
import com.quanofen.saomiaobijia.db.AccessInfo;
import com.quanofen.saomiaobijia.db.InfoHelper;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SaoMaHistoryActivity extends Activity implements
		View.OnClickListener {

	private ImageView iv_return;
	private TextView tv_title;
	private ListView lv_histroy;
	/**
	 * Database access that reads the records and deletes them, one at a time by saomaid or all at
	 * once.
	 */
	private InfoHelper infoHelper;
	private ArrayList<AccessInfo> accessinfolist;
	HistoryBaseAdapter historyBaseAdapter;
	/**
	 * One map per record in display order; the adapter and the click handlers index it by list
	 * position, so it must stay in step with the rows shown.
	 */
	private ArrayList<HashMap<String, Object>> arraylist;
	private TextView tv_nojilu;
	private TextView tv_delete;
	BannerView bv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saomahistory_activity);
		App.SetSatus(this);
		infoHelper = new InfoHelper(this);// 实例化数据库
		findViewId();// 找控件
		loadData();// 显示历史数据
		setEvents();// 事件

		// 广告
		if (App.isShowCp) {
			// initBanner has to run before loadAD because it creates bv and attaches it to the
			// rl_ad container.
			initBanner();
			bv.loadAD();
		}
	}

	private void initBanner() {
		this.bv = new BannerView(this, ADSize.BANNER,
				"YOUR_APP_ID", "YOUR_BANNER_POS_ID");
		// 横幅广告刷新间隔（秒）
		bv.setRefresh(30);
		bv.setADListener(new AbstractBannerADListener() {
			@Override
			public void onADReceiv() {
				Log.i("AD_DEMO", "ONBannerReceive");
			}

			@Override
			public void onNoAD(AdError arg0) {
				Log.i("AD_DEMO", "BannerNoAD，eCode=" + arg0);
			}

		});
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_ad);
		rl.addView(bv);
	}

	private void findViewId() {
		iv_return = (ImageView) findViewById(R.id.iv_return);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("历史记录");
		lv_histroy = (ListView) findViewById(R.id.lv_histroy);
		tv_nojilu = (TextView) findViewById(R.id.tv_nojilu);
		tv_delete = (TextView) findViewById(R.id.tv_delete);
	}

	private void loadData() {
		arraylist = new ArrayList<HashMap<String, Object>>();
		accessinfolist = infoHelper.getAccessInfos();
		// With no records, the list is hidden, the empty text is shown and no adapter is set.
		if (accessinfolist.size() > 0) {
			tv_nojilu.setVisibility(View.GONE);
			lv_histroy.setVisibility(View.VISIBLE);
			// Walks backwards so the last record from getAccessInfos is on top; with records at
			// indexes 0 to 2, row 0 shows index 2.
			for (int i = accessinfolist.size() - 1; i >= 0; i--) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				AccessInfo accessinfo = accessinfolist.get(i);
				map.put("id", accessinfo.getID());
				map.put("saomaid", accessinfo.getSaoMaID());
				map.put("time", accessinfo.getSaoMaTime());
				map.put("type", accessinfo.getSaoMaType());
				// A file name without extension; getBitmap and deleteImage both add ".png" under
				// the SaoMaBiJia folder.
				map.put("image", accessinfo.getSaoMaImageName());
				map.put("typecontent", accessinfo.getSaoMaTypeContent());
				map.put("content", accessinfo.getSaoMaContent());
				map.put("price", accessinfo.getSaoMaPrice());
				map.put("place", accessinfo.getSaoMaPlace());
				arraylist.add(map);
			}
			historyBaseAdapter = new HistoryBaseAdapter(this, arraylist);
			lv_histroy.setAdapter(historyBaseAdapter);
		} else {
			tv_nojilu.setVisibility(View.VISIBLE);
			lv_histroy.setVisibility(View.GONE);
		}
	}

	private void setEvents() {
		lv_histroy.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				// The dialog has one item, and picking it runs the delete.
				String[] str = { "点击删除" };
				new AlertDialog.Builder(SaoMaHistoryActivity.this)
						.setTitle("选择")
						.setItems(str,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int index) {
										// A record without a saomaid can't be deleted by key, so
										// picking the item does nothing.
										if (arraylist.get(position).get(
												"saomaid") != null) {
											boolean isdelete = infoHelper
													.delete(arraylist
															.get(position)
															.get("saomaid")
															.toString());
											if (isdelete) {
												// The image file is removed only after the database
												// row has been deleted.
												deleteImage(arraylist.get(
														position).get("image")
														.toString());
												// Checks the long-pressed position against the
												// current list before removing that row.
												if (position < arraylist.size()) {
													// 删除数据
													arraylist.remove(position);
													if (historyBaseAdapter != null) {
														historyBaseAdapter// 刷新数据
																.notifyDataSetChanged();
													}

												}
												Toast.makeText(
														SaoMaHistoryActivity.this,
														"删除成功",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												Toast.makeText(
														SaoMaHistoryActivity.this,
														"删除失败",
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									}
								}).setNegativeButton("取消", null).create().show();
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});
		lv_histroy.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {

				// 查看具体二维码
				if (arraylist.get(position).get("type").toString().equals("1")) {
					Intent intent = new Intent(SaoMaHistoryActivity.this,
							ResultActivity.class);
					intent.putExtra("islishi", true);
					intent.putExtra("price", arraylist.get(position)
							.get("price").toString());
					intent.putExtra("name", arraylist.get(position)
							.get("content").toString());
					intent.putExtra("image", arraylist.get(position)
							.get("image").toString());
					intent.putExtra("number", arraylist.get(position)
							.get("typecontent").toString());
					intent.putExtra("palce", arraylist.get(position)
							.get("place").toString());
					startActivity(intent);
				} else {
					Intent intent = new Intent(SaoMaHistoryActivity.this,
							TxtResultActivity.class);
					intent.putExtra("islishi", true);
					intent.putExtra("image", arraylist.get(position)
							.get("image").toString());
					intent.putExtra("time", arraylist.get(position).get("time")
							.toString());
					intent.putExtra("number", arraylist.get(position)
							.get("typecontent").toString());
					startActivity(intent);
				}

			}

		});

		iv_return.setOnClickListener(this);
		tv_delete.setOnClickListener(this);
	}

	/**
	 * Draws rows from the activity's arraylist, the same list that loadData passes in. Rows
	 * removed there disappear on notifyDataSetChanged.
	 */
	private class HistoryBaseAdapter extends BaseAdapter {
		Context mContext;
		ArrayList<HashMap<String, Object>> arrayList;

		public HistoryBaseAdapter(Context mContext,
				ArrayList<HashMap<String, Object>> arrayList) {
			super();
			this.mContext = mContext;
			this.arrayList = arrayList;
		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row map; the handlers in this class index
			// arraylist directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Views are looked up once per inflated row and kept in a ViewHolder on the tag, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.histroy_listitems, null);
				vh.iv_ewm = (ImageView) convertView.findViewById(R.id.iv_ewm);
				vh.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				vh.tv_typecontent = (TextView) convertView
						.findViewById(R.id.tv_typecontent);
				vh.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				vh.tv_price = (TextView) convertView
						.findViewById(R.id.tv_price);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// 从本地查找文件
			Bitmap btp = null;
			// A row shows empty_photo when it has no image name, when external storage isn't
			// mounted, or when decodeFile returns null for the file.
			if (arraylist.get(position).get("image") != null) {
				btp = getBitmap(arraylist.get(position).get("image")
						.toString()
						+ ".png");
			}
			if (btp == null) {
				vh.iv_ewm.setImageResource(R.drawable.empty_photo);
			} else {
				vh.iv_ewm.setImageBitmap(btp);
			}
			vh.tv_time.setText(arraylist.get(position).get("time").toString());
			vh.tv_typecontent.setText(arraylist.get(position).get("typecontent")
					.toString());
			vh.tv_content.setText(arraylist.get(position).get("content")
					.toString());
			String type = arraylist.get(position).get("type").toString();

			// The price shows only for type "1" rows with a non-empty price, prefixed with ￥; e.g.
			// "12.5" reads "￥12.5".
			if (type.equals("1")) {
				String price = arraylist.get(position).get("price").toString();
				if (price != null && !price.equals("")) {
					vh.tv_price.setVisibility(View.VISIBLE);
					vh.tv_price.setText("￥" + price);
				} else {
					vh.tv_price.setVisibility(View.GONE);
					// Also clears any price text left on a recycled row.
					vh.tv_price.setText("");
				}
			} else {
				vh.tv_price.setVisibility(View.GONE);
			}
			return convertView;
		}

		public class ViewHolder {// 内部类
			public ImageView iv_ewm;
			private TextView tv_time;
			private TextView tv_typecontent;
			private TextView tv_content;
			private TextView tv_price;
		}

		/**
		 * Decodes the whole file again on every getView call, and returns null when external
		 * storage is not mounted.
		 */
		public Bitmap getBitmap(String pathName) {
			Bitmap bmp = null;
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (sdCardExist) {
				bmp = BitmapFactory.decodeFile(Environment
						.getExternalStorageDirectory().getPath()
						+ "/SaoMaBiJia/" + pathName);
			}
			return bmp;
		}

	}

	// 根据图片名删除图片
	private void deleteImage(String imagename) {
		// Does nothing when external storage isn't mounted; the path is built the same way
		// getBitmap builds it.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			File f = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/SaoMaBiJia/" + imagename + ".png");
			f.delete();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_return:
			finish();
			break;
		case R.id.tv_delete:
			// The confirmation dialog opens only when there are rows to delete.
			if (arraylist != null && arraylist.size() > 0) {
				new AlertDialog.Builder(SaoMaHistoryActivity.this)
						.setTitle("删除历史记录")
						.setMessage("历史记录删除后无法恢复，是否删除所有记录？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int index) {
										// The rows and their images are removed only when delete() reports success.
										boolean isdelete = infoHelper.delete();
										if (isdelete) {
											// Each row's image file is deleted before the list is
											// cleared, since the file names come from the rows.
											for (HashMap<String, Object> row : arraylist) {
												deleteImage(row.get("image").toString());
											}
											arraylist.clear();
											if (historyBaseAdapter != null) {
												historyBaseAdapter
														.notifyDataSetChanged();
											}
											Toast.makeText(
													SaoMaHistoryActivity.this,
													"删除成功", Toast.LENGTH_SHORT)
													.show();
										} else {
											Toast.makeText(
													SaoMaHistoryActivity.this,
													"删除失败", Toast.LENGTH_SHORT)
													.show();
										}
									}
								}).setNegativeButton("取消", null).create().show();
			}
			break;

		default:
			break;
		}
	}
}
