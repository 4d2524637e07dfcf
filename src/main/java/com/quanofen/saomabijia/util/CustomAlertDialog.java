/*
 * Builds a two-button alert dialog from the dialog_custom_alert layout with the SW_Dialog theme.
 * Its setters return the dialog so calls can be chained before show(). Either button dismisses the
 * dialog and then calls onLeftBtnClick or onRightBtnClick, which do nothing here, so callers
 * override them to react. Back presses are ignored, so the buttons are the user's way to close it.
 */
package com.quanofen.saomabijia.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quanofen.saomabijia.hw.R;

public class CustomAlertDialog extends Dialog implements View.OnClickListener {
	private Button leftBtn;
	private Button rightBtn;
	private Context mContext;
	private TextView titleTV;
	private TextView msgTV;

	public CustomAlertDialog(Context context) {
		super(context, R.style.SW_Dialog);
		mContext = context;
		initDialog();
	}

	private View diView;

	/**
	 * Runs from the constructor, so every view field is set before any setter can run.
	 */
	private void initDialog() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_custom_alert, null);
		setContentView(view);

		titleTV = (TextView) view.findViewById(R.id.tv_title);
		msgTV = (TextView) view.findViewById(R.id.tv_msg);
		leftBtn = (Button) view.findViewById(R.id.btn_alert_left);
		rightBtn = (Button) view.findViewById(R.id.btn_alert_right);
		diView = view.findViewById(R.id.di_line);

		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
	}

	public CustomAlertDialog setCusTitle(int resId) {
		titleTV.setText(resId);
		return this;
	}

	public CustomAlertDialog setMsg(int resId) {
		// Both setMsg overloads make the message view visible before setting its text.
		msgTV.setVisibility(View.VISIBLE);
		msgTV.setText(resId);
		return this;
	}

	public CustomAlertDialog setMsg(CharSequence msg) {
		msgTV.setVisibility(View.VISIBLE);
		msgTV.setText(msg);
		return this;
	}

	public CustomAlertDialog setLeftBtnText(int resId) {
		leftBtn.setText(resId);
		return this;
	}

	public CustomAlertDialog setRightBtnText(int resId) {
		rightBtn.setText(resId);
		return this;
	}

	public CustomAlertDialog setLeftBtnColor(int color) {
		leftBtn.setTextColor(color);
		return this;
	}

	public CustomAlertDialog setRightBtnColor(int color) {
		rightBtn.setTextColor(color);
		return this;
	}

	public void setLeftButtonVisible(boolean flag) {
		leftBtn.setVisibility(flag ? View.VISIBLE : View.GONE);
		diView.setVisibility(flag ? View.VISIBLE : View.GONE);
		// Hiding the left button also hides the divider and gives the right button the
		// btn_dialog_bottom background; passing true again restores visibility only, not the
		// earlier background.
		if (!flag) {
			rightBtn.setBackgroundResource(R.drawable.btn_dialog_bottom);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_alert_left:
			// Dismissing first means the hook runs after the dialog is closed.
			dismiss();
			onLeftBtnClick();
			break;
		case R.id.btn_alert_right:
			dismiss();
			onRightBtnClick();
			break;
		}
	}

	/**
	 * Leaving this empty without calling super keeps the back key from cancelling the dialog.
	 */
	@Override
	public void onBackPressed() {

	}

	public void onLeftBtnClick() {

	}

	public void onRightBtnClick() {

	}

}
