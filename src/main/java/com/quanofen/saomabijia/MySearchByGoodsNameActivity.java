/*
 * Keeps a local history of product-name searches and lets the user rerun or clear it. Each search
 * appends the typed text to one '&'-joined string in the "lgygoodsname" preferences, then opens
 * TaoByNameActivity with it. onResume splits that string back into tiaoma, which feeds both the
 * list adapter and the row click handler, so the list is rebuilt each time the screen returns.
 */
package com.quanofen.saomabijia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanofen.saomabijia.hw.R;

/**
 * 我的搜索
 */
public class MySearchByGoodsNameActivity extends Activity {
	private Button btn_search, btn_clear;
	private ImageView iv_return;
	private EditText et_name;
	private ListView lv_tiaoma;
	private LinearLayout ll_list;
	private TextView tv_nodata;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchbygoodsname_activity);
		App.SetSatus(this);
		findViewId();
		setEvents();
		// setEvents only installs handlers, which read sp and editor later at click time; loadData
		// reads sp from onResume, which runs after onCreate.
		sp = getSharedPreferences("lgygoodsname", MODE_PRIVATE);
		editor = sp.edit();
	}

	protected void onResume() {
		super.onResume();
		loadData();
	}

	private void findViewId() {
		iv_return = (ImageView) findViewById(R.id.iv_return);
		et_name = (EditText) findViewById(R.id.et_name);
		btn_search = (Button) findViewById(R.id.btn_search);
		ll_list = (LinearLayout) findViewById(R.id.ll_list);
		btn_clear = (Button) findViewById(R.id.btn_clear);
		lv_tiaoma = (ListView) findViewById(R.id.lv_tiaoma);
		tv_nodata = (TextView) findViewById(R.id.tv_nodata);
		/**
		 * Description : 进行详细查看
		 */
		lv_tiaoma.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// tiaoma holds the entries from the last loadData, so position indexes the same
				// array the adapter shows.
				if (tiaoma != null) {
					Intent intent = new Intent(MySearchByGoodsNameActivity.this,
							TaoByNameActivity.class);
					intent.putExtra("name", tiaoma[position]);
					startActivity(intent);
				}

			}
		});
	}

	String[] tiaoma = null;

	private void setEvents() {
		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a completely empty field is rejected; whitespace-only text is saved and
				// searched.
				if (et_name.getText().toString().equals("")) {
					Toast.makeText(MySearchByGoodsNameActivity.this, "条形码不能为空",
							Toast.LENGTH_SHORT).show();
				} else {
					// The first entry is stored alone and later ones follow an '&', e.g. "milk"
					// then "tea" gives "milk&tea". Nothing checks for duplicates, so a repeated
					// search appears twice.
					if (sp.getString("goodsname", "").equals("")) {
						editor.putString("goodsname", et_name.getText()
								.toString());
					} else {
						editor.putString("goodsname", sp.getString("goodsname",
								"")
								+ "&"
								+ et_name.getText()
										.toString());
					}
					editor.commit();
					Intent intent = new Intent(MySearchByGoodsNameActivity.this,
							TaoByNameActivity.class);
					intent.putExtra("name", et_name.getText().toString());
					startActivity(intent);
				}

			}
		});
		btn_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(MySearchByGoodsNameActivity.this)
						.setTitle("操作提示")
						.setMessage("是否清空历史记录")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// clear removes every key in this preferences file; the
										// views are switched here because loadData runs only on
										// resume.
										editor.clear();
										editor.commit();
										ll_list.setVisibility(View.GONE);
										tv_nodata.setVisibility(View.VISIBLE);
									}
								}).setNegativeButton("取消", null).create()
						.show();
			}
		});
		iv_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}

	/**
	 * Description : 加载缓存数据
	 */
	private void loadData() {
		// An empty history splits to one empty string, which the next check catches; a value made
		// only of '&' splits to an empty array, which the final else handles.
		tiaoma = sp.getString("goodsname", "").split("&");
		if (tiaoma.length > 0) {
			if (tiaoma[0].equals("")) {
				ll_list.setVisibility(View.GONE);
				tv_nodata.setVisibility(View.VISIBLE);
			} else {
				ll_list.setVisibility(View.VISIBLE);
				tv_nodata.setVisibility(View.GONE);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						R.layout.sousuohistroy_items, tiaoma);
				lv_tiaoma.setAdapter(adapter);
			}

		} else {
			ll_list.setVisibility(View.GONE);
			tv_nodata.setVisibility(View.VISIBLE);
		}

	}

}
