/*
 * Home screen that routes six buttons either to camera captures or to other screens. A plain
 * capture returns a thumbnail bitmap, which is kept in RESULT_BITMAP and decoded with ZXing.
 * Retail product codes (EAN-13, EAN-8, UPC-A, UPC-E) open the product screen, and any other code
 * opens the text result screen with the current time. If no code is found, a retry toast appears.
 * A capture written to a file opens the name screen instead.
 */
package com.quanofen.saomabijia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.baidu.ocr.ui.camera.ImageUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.quanofen.saomabijia.hw.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 首页：扫一扫、拍照识别商品名称、条形码搜索、商品名称搜索、扫描历史、设置
 */
public class MainActivity extends Activity implements View.OnClickListener {
	/** 最近一次扫描的图片 */
	public static Bitmap RESULT_BITMAP;

	private static final int REQUEST_SCAN = 1;
	private static final int REQUEST_PHOTO = 2;
	/** 商品条码，其余的码显示为文本结果 */
	private static final EnumSet<BarcodeFormat> PRODUCT_FORMATS = EnumSet.of(
			BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
			BarcodeFormat.UPC_E);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		App.SetSatus(this);
		int[] ids = { R.id.btn_scan, R.id.btn_photo, R.id.btn_tiaoma,
				R.id.btn_name, R.id.btn_history, R.id.btn_set };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_scan:
			// Without EXTRA_OUTPUT the camera puts a small bitmap in the result extras under
			// "data", which onActivityResult decodes.
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_SCAN);
			break;
		case R.id.btn_photo:
			Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The full-size picture goes to the file from ImageUtil.getSaveFile. Its result branch
			// only checks RESULT_OK and passes name "1" onward.
			photo.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(ImageUtil.getSaveFile(getApplicationContext())));
			startActivityForResult(photo, REQUEST_PHOTO);
			break;
		case R.id.btn_tiaoma:
			startActivity(new Intent(this, SearChByTiaomaAcitivity.class));
			break;
		case R.id.btn_name:
			startActivity(new Intent(this, MySearchByGoodsNameActivity.class));
			break;
		case R.id.btn_history:
			startActivity(new Intent(this, SaoMaHistoryActivity.class));
			break;
		case R.id.btn_set:
			startActivity(new Intent(this, SetActivity.class));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed captures are ignored for both request codes.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_PHOTO) {
			Intent intent = new Intent(this, TaoByNameActivity.class);
			intent.putExtra("name", "1");
			startActivity(intent);
		} else if (requestCode == REQUEST_SCAN && data != null && data.getExtras() != null) {
			RESULT_BITMAP = (Bitmap) data.getExtras().get("data");
			Result result = decode(RESULT_BITMAP);
			if (result == null) {
				Toast.makeText(this, "未识别到条码，请重新扫描", Toast.LENGTH_SHORT).show();
			} else if (PRODUCT_FORMATS.contains(result.getBarcodeFormat())) {
				Intent intent = new Intent(this, ResultActivity.class);
				intent.putExtra("number", result.getText());
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, TxtResultActivity.class);
				intent.putExtra("number", result.getText());
				// Timestamp taken when the code is read, in the same pattern used for saved
				// history times. islishi is passed as false for a new scan.
				intent.putExtra("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				intent.putExtra("islishi", false);
				startActivity(intent);
			}
		}
	}

	/**
	 * 用ZXing识别图片中的条码或二维码，识别不出返回null
	 */
	private static Result decode(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		// getPixels fills the ARGB array row by row with stride width, the layout
		// RGBLuminanceSource reads. A 160x120 thumbnail gives 19200 ints.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
		// TRY_HARDER spends more time for better accuracy, which suits a single small still image.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels))), hints);
		} catch (Exception e) {
			return null;
		}
	}
}
