/*
 * Shows one scan result (image, time and text) and offers web search, browser and share actions
 * for the text. A new scan takes its bitmap from the static MainActivity.RESULT_BITMAP, saves it
 * as a timestamped PNG under external storage and stores an AccessInfo record through InfoHelper.
 * A history entry instead reloads that PNG into the same static field. Call order matters:
 * saveImageTosd sets imagename before the record is filled, and findViewId runs after the extras
 * are read, so number, time and the bitmap are ready to display.
 */
package com.quanofen.saomabijia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanofen.saomabijia.hw.R;
import com.quanofen.saomabijia.util.CharPanduan;
import com.quanofen.saomiaobijia.db.AccessInfo;
import com.quanofen.saomiaobijia.db.InfoHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 名字：TxtResultActivity 描述：显示文本结果与图片
 */
public class TxtResultActivity extends Activity implements View.OnClickListener {

	
	private ImageView iv_return;
	private TextView tv_title;
	private ImageView iv_result;
	private TextView tv_time;
	private TextView tv_result;
	private Button btn_baidu;
	private Button btn_liulanqi;
	private Button btn_share;

	/**
	 * Filled from the intent extras and shown by findViewId; number is also stored as the record's
	 * type content.
	 */
	private String time;
	private String number;//存入数据库的
	private InfoHelper infoHelper;
	/**
	 * Set only by saveImageTosd, so it stays null when there is no bitmap or storage is not
	 * mounted, and the record then gets a null ID and image name.
	 */
	private String imagename;

	/**
	 * The pattern gives 14-digit names, so two saves within the same second produce the same file
	 * name and record ID.
	 */
	private SimpleDateFormat sdf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.txtresult_activity);

		infoHelper = new InfoHelper(this);
		sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// 获取intent里面的信息
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// getBoolean returns false when the key is absent, so a bundle without it is handled
			// as a new scan.
			boolean isLiShi = bundle.getBoolean("islishi");
			// 判断是否为历史信息
			if (isLiShi) {
				number = bundle.getString("number");
				time = bundle.getString("time");
				// The extra holds the base name that saveImageTosd wrote, so ".png" is appended;
				// the result is null if storage is unmounted or the file is gone, which leaves the
				// image view empty.
				MainActivity.RESULT_BITMAP = getBitmap(bundle.getString("image")+".png");
			} else {
				// 将信息存储到数据库里面去了
				number = bundle.getString("number");
				time = bundle.getString("time");
				// 将图片转变为Bitmap保存到本地sd卡上
				if (MainActivity.RESULT_BITMAP != null) {
					// Must run before the record is filled, because this call is what sets
					// imagename.
					saveImageTosd(MainActivity.RESULT_BITMAP);// 将Bitmap保存到sd卡上面去了
				}
				// 保存到数据库
				AccessInfo accessInfo = new AccessInfo();
				accessInfo.setSaoMaID(imagename);
				accessInfo.setSaoMaImageName(imagename);
				accessInfo.setSaoMaPrice("");
				accessInfo.setSaoMaPlace("");
				accessInfo.setSaoMaTime(time);
				// The numeric check comes first, then the http check: text accepted by isNum gets
				// type "1" with empty content, text accepted by isHttp gets "2", and anything else
				// gets "3".
				if (CharPanduan.isNum(number)) {
					
					accessInfo.setSaoMaType("1");//条形码
					accessInfo.setSaoMaContent("");					
				} else {
		
					if (CharPanduan.isHttp(number)) {
						accessInfo.setSaoMaType("2");//链接			
						accessInfo.setSaoMaContent("链接");
					} else {
						accessInfo.setSaoMaType("3");//文本			
						accessInfo.setSaoMaContent("文本");
					}
				}
				accessInfo.setSaoMaTypeContent(number);

				storeDB(accessInfo);
			}
		}
		// Runs after the extras are parsed so the views show the final number, time and bitmap;
		// setEvents needs the buttons found here.
		findViewId();
		setEvents();
	}

	private void findViewId() {
		iv_return = (ImageView) findViewById(R.id.iv_return);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("扫描结果");
		iv_result = (ImageView) findViewById(R.id.iv_result);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_result = (TextView) findViewById(R.id.tv_result);
		// Lets long results scroll inside the TextView instead of being cut off.
		tv_result.setMovementMethod(ScrollingMovementMethod.getInstance());
		btn_baidu = (Button) findViewById(R.id.btn_baidu);
		btn_liulanqi = (Button) findViewById(R.id.btn_liulanqi);
		btn_share = (Button) findViewById(R.id.btn_share);

		// 显示出来
		iv_result.setImageBitmap(MainActivity.RESULT_BITMAP);
		tv_result.setText(number);
		tv_time.setText(time);

	}

	/**
	 * 保存到数据库的方法
	 * 
	 * @param ainfo
	 */
	private void storeDB(AccessInfo ainfo) {
		infoHelper.create(ainfo);
	}

	private void setEvents() {
		btn_baidu.setOnClickListener(this);
		btn_liulanqi.setOnClickListener(this);
		btn_share.setOnClickListener(this);
		iv_return.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_return:
			finish();
			break;
		case R.id.btn_baidu:
	        Intent brwIntent = new Intent();                         // 创建Intent      
	        brwIntent.setAction("android.intent.action.VIEW");       // 设置Action属性       
	        // Uri.encode escapes spaces, '&' and non-ASCII characters, so the whole result stays
	        // one query value.
	        Uri brwUri = Uri.parse("http://www.baidu.com/s?wd="+Uri.encode(tv_result.getText().toString()));              // 解析地址并创建Uri
	        brwIntent.setData(brwUri);                               // 设置Data属性
	        startActivity(brwIntent);
			
			break;
		case R.id.btn_liulanqi:
	        Intent brwIntent1 = new Intent();                         // 创建Intent      
	        brwIntent1.setAction("android.intent.action.VIEW");
	        // isNetworkUrl accepts only http and https URLs, so other schemes and plain text get
	        // the toast instead.
	        if (URLUtil.isNetworkUrl(tv_result.getText().toString())) {
	        	  Uri brwUri1 = Uri.parse(tv_result.getText().toString());              // 解析地址并创建Uri
			        brwIntent1.setData(brwUri1);                               // 设置Data属性
			        startActivity(brwIntent1);	  
			}else{
				Toast.makeText(this, "您扫描的不是标准网址不能通过浏览器打开", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_share:
			 Intent intent=new Intent(Intent.ACTION_SEND); 
			  intent.setType("text/plain"); 
			  // 通过系统选择器分享扫描结果文本
			  intent.putExtra(Intent.EXTRA_SUBJECT, "分享"); 
			  intent.putExtra(Intent.EXTRA_TEXT,  
			    tv_result.getText().toString()); 
			  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  // The chooser lists apps that accept plain text and uses the activity title as its
			  // heading.
			  startActivity(Intent.createChooser(intent, getTitle())); 
			break;
		default:
			break;
		}
	}

	/**
	 * Writes the bitmap to SaoMaBiJia/<timestamp>.png on external storage, creating the folder if
	 * needed. A failed createNewFile only shows a toast and the open is still tried; if the stream
	 * cannot be opened the method returns without writing.
	 */
	public void saveImageTosd(Bitmap mBitmap) {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {

			imagename = sdf.format(new Date());

			File dir = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/SaoMaBiJia");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File f = new File("/" + Environment.getExternalStorageDirectory()
					.getPath() + "/SaoMaBiJia/" + imagename + ".png");
			try {
				f.createNewFile();
			} catch (IOException e) {
				Toast.makeText(this, "在保存图片时出错", Toast.LENGTH_SHORT).show();
			}
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (fOut == null) {
				return;
			}
			// 将处理过的图片Bitmap对象写到指定路径
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			try {
				fOut.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, "无sd卡,保存图片失败", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * pathName is relative to the SaoMaBiJia folder and includes the extension; returns null when
	 * storage is not mounted or the file cannot be decoded.
	 */
	public Bitmap getBitmap(String pathName) {
		Bitmap bitmap = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			String pathname = Environment.getExternalStorageDirectory()
					.getPath() + "/SaoMaBiJia/"+pathName;
			 bitmap = BitmapFactory.decodeFile(pathname);
		}
		return bitmap;
	}

}
