/*
 * A plain record for one comment on an item, made Parcelable so Android components can pass it
 * between them. writeToParcel and CREATOR must handle the same fields in the same order.
 */
package com.quanofen.saomabijia.util;

import android.os.Parcel;
import android.os.Parcelable;

public class TxmCommentList implements Parcelable {
	public TxmCommentList() {

	}

	/**
	 * This field is never written to or read from the parcel, so a copy rebuilt by CREATOR always
	 * has false here.
	 */
	public boolean isAgree = false;

	public String id = "";
	public String ean = "";
	public String person = "";
	public String name = "";
	public String price = "";
	public String content = "";
	public int agree = 0;
	public String createTime = "";
	public String remark = "";

	public static final Parcelable.Creator<TxmCommentList> CREATOR = new Parcelable.Creator<TxmCommentList>() {

		@Override
		public TxmCommentList createFromParcel(Parcel source) {
			TxmCommentList comment = new TxmCommentList();
			// Reads must follow writeToParcel's order exactly: id, ean, person, name, price,
			// content, agree, createTime, remark. Reordering either side shifts every field after
			// it.
			comment.id = source.readString();
			comment.ean = source.readString();
			comment.person = source.readString();
			comment.name = source.readString();
			comment.price = source.readString();
			comment.content = source.readString();
			comment.agree = source.readInt();
			comment.createTime = source.readString();
			comment.remark = source.readString();
			return comment;
		}

		@Override
		public TxmCommentList[] newArray(int size) {
			return new TxmCommentList[size];
		}
	};

	@Override
	public int describeContents() {
		// Returning 0 means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.ean);
		dest.writeString(this.person);
		dest.writeString(this.name);
		dest.writeString(this.price);
		dest.writeString(this.content);
		dest.writeInt(this.agree);
		dest.writeString(this.createTime);
		dest.writeString(this.remark);
	}

}
