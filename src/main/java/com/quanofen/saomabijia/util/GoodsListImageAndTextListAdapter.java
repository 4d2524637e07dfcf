/*
 * Binds a list of product rows to taobao_listitems views for a ListView, reading each row from a
 * HashMap by the keys img2, name, price, originalPrice, act and area. getView reuses recycled rows
 * through a ViewHolder stored as the view's tag. It hands each image URL to its ImageLoader, whose
 * finished downloads call notifyDataSetChanged on this adapter, so the rows are rebound from the
 * cache.
 */
package com.quanofen.saomabijia.util;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanofen.saomabijia.hw.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GoodsListImageAndTextListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;// 动态布局映射
	private ArrayList<HashMap<String, Object>> gArrayList;
	private boolean mBusy = false;// 屏幕状态标志位
	private ListView listview;
	private ImageLoader imageLoaders;

	public GoodsListImageAndTextListAdapter(Activity activity,
			ArrayList<HashMap<String, Object>> gArrayList, ListView listview) {
		super();
		this.listview = listview;
		this.inflater = activity.getLayoutInflater();
		this.gArrayList = gArrayList;
		this.context = activity;
		imageLoaders = new ImageLoader();
	}

	public void setFlagBusy(boolean flagBusy) {
		mBusy = flagBusy;
	}

	@Override
	public int getCount() {
		return gArrayList.size(); // 返回数组的长度
	}

	static class ViewHolder {
		public ImageView iv_goodsimage;
		public TextView tv_goodsname, tv_goodsprice, tv_goodsyunfei,
				tv_goodsxiaoliang, tv_goodsmorep, tv_goodsplace;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// A new row is inflated only when no recycled view is given; its child views are looked up
		// once and kept in the holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.taobao_listitems, null);
			holder.iv_goodsimage = (ImageView) convertView
					.findViewById(R.id.iv_goodsimage);
			holder.tv_goodsname = (TextView) convertView
					.findViewById(R.id.tv_goodsname);
			holder.tv_goodsprice = (TextView) convertView
					.findViewById(R.id.tv_goodsprice);
			holder.tv_goodsmorep = (TextView) convertView
					.findViewById(R.id.tv_goodsmorep);
			// The strike-through is set on the paint once, at creation, and stays when the row is
			// recycled.
			holder.tv_goodsmorep.getPaint().setStrikeThruText(true);
			holder.tv_goodsyunfei = (TextView) convertView
					.findViewById(R.id.tv_goodsyunfei);
			holder.tv_goodsxiaoliang = (TextView) convertView
					.findViewById(R.id.tv_goodsxiaoliang);
			holder.tv_goodsplace = (TextView) convertView
					.findViewById(R.id.tv_goodsplace);
			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();

		}
		// Every row map needs each key read below; calling toString on an absent key throws
		// NullPointerException.
		String img = gArrayList.get(position).get("img2").toString();
		if(img==null||img.equals("")){
			holder.iv_goodsimage.setImageResource(R.drawable.empty_photo);
		}else{
			// The loader shows the cached bitmap at once, or the placeholder while a download
			// runs.
			imageLoaders.loadImage(img, this, holder.iv_goodsimage);
		}
		// The name is parsed as HTML, so any markup in it is rendered rather than shown as text.
		holder.tv_goodsname.setText(Html.fromHtml(gArrayList.get(position)
				.get("name").toString()));
		holder.tv_goodsprice.setText("￥"
				+ gArrayList.get(position).get("price").toString());
		holder.tv_goodsmorep.setText("￥"
				+ gArrayList.get(position).get("originalPrice").toString());
		// Prices are compared as strings, so "9.9" and "9.90" count as different and the
		// struck-through original price stays visible.
		if (gArrayList.get(position).get("originalPrice").toString().equals(gArrayList.get(position).get("price").toString())) {
			holder.tv_goodsmorep.setVisibility(View.GONE);
		} else {
			holder.tv_goodsmorep.setVisibility(View.VISIBLE);
		}
		holder.tv_goodsxiaoliang.setText("30天销量:" + gArrayList.get(position).get("act").toString());
		holder.tv_goodsplace.setText(gArrayList.get(position).get("area")
				.toString());
		return convertView;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position as an Integer, not the row map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
