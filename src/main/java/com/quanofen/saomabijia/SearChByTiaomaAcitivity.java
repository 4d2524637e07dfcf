/*
 * Keeps a history of searched barcodes in the "lgytiaoma" preferences as a single "&"-joined
 * string under the key "tiaoma", and shows it as a list. A search appends the typed code to that
 * string and opens ResultActivity with it. onResume calls loadData each time the screen shows, so
 * a code added before leaving appears on return. Tapping a row opens ResultActivity for that code,
 * and the clear button empties the preferences after the user confirms.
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

public class SearChByTiaomaAcitivity extends Activity {

	private ImageView iv_return;
	private Button btn_search;
	private EditText et_ewm;
	private Button btn_clear;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private LinearLayout ll_list;
	private ListView lv_tiaoma;
	private TextView tv_nodata;
	ArrayAdapter<String> adapter;
	/**
	 * Holds the array last produced by loadData; the adapter is built on this same array, so a
	 * list position indexes straight into it.
	 */
	String[] tiaoma = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchbytiaoma_activity);
		App.SetSatus(SearChByTiaomaAcitivity.this);
		findViewId();
		setEvents();
		// The click listeners set up earlier only read sp and editor when clicked, so assigning
		// them after setEvents still works; loadData in onResume runs after onCreate, so sp is set
		// by then.
		sp = getSharedPreferences("lgytiaoma", MODE_PRIVATE);
		editor = sp.edit();

	}

	@Override
	protected void onResume() {
		super.onResume();
		loadData();
	}

	private void findViewId() {
		iv_return = (ImageView) findViewById(R.id.iv_return);
		btn_search = (Button) findViewById(R.id.btn_search);
		et_ewm = (EditText) findViewById(R.id.et_ewm);
		ll_list = (LinearLayout) findViewById(R.id.ll_list);
		btn_clear = (Button) findViewById(R.id.btn_clear);
		lv_tiaoma = (ListView) findViewById(R.id.lv_tiaoma);
		tv_nodata = (TextView) findViewById(R.id.tv_nodata);
		lv_tiaoma.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(tiaoma!=null){
					Intent intent = new Intent(SearChByTiaomaAcitivity.this, ResultActivity.class);
					intent.putExtra("number", tiaoma[position]);
					intent.putExtra("islishi", false);
					startActivity(intent);
				}
			}
		});

	}

	private void setEvents() {
		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (et_ewm.getText().toString().equals("")) {
					Toast.makeText(SearChByTiaomaAcitivity.this, "条形码不能为空",
							Toast.LENGTH_SHORT).show();
				} else {
					// The first code is stored with no separator so the split never yields a
					// leading empty entry: "" plus "123" gives "123", then "456" gives "123&456".
					// A repeated code is appended again, not merged.
					if (sp.getString("tiaoma", "").equals(""))
						editor.putString("tiaoma", et_ewm.getText().toString());
					else
						editor.putString("tiaoma", sp.getString("tiaoma", "") + "&" + et_ewm.getText().toString());
					editor.commit();
					Intent intent = new Intent(
							SearChByTiaomaAcitivity.this,
							ResultActivity.class);
					intent.putExtra("number", et_ewm.getText().toString());
					startActivity(intent);
				}

			}
		});

		btn_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SearChByTiaomaAcitivity.this)
						.setTitle("操作提示").setMessage("是否清空历史记录")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// clear removes every key in this preferences file, not only
								// "tiaoma".
								editor.clear();
								editor.commit();
								ll_list.setVisibility(View.GONE);
								tv_nodata.setVisibility(View.VISIBLE);
							}
						}).setNegativeButton("取消", null).create().show();
			}
		});

		iv_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void loadData() {
		// Splitting an empty string gives a one-element array holding "", so an empty history
		// reaches the check below rather than the length test.
		tiaoma = sp.getString("tiaoma", "").split("&");
		if (tiaoma.length > 0) {
			if (tiaoma[0].equals("")) {
				ll_list.setVisibility(View.GONE);
				tv_nodata.setVisibility(View.VISIBLE);
			} else {
				ll_list.setVisibility(View.VISIBLE);
				tv_nodata.setVisibility(View.GONE);
				adapter = new ArrayAdapter<String>(SearChByTiaomaAcitivity.this,
						R.layout.sousuohistroy_items, tiaoma);
				lv_tiaoma.setAdapter(adapter);
			}
		} else {
			ll_list.setVisibility(View.GONE);
			tv_nodata.setVisibility(View.VISIBLE);
		}
	}
}
