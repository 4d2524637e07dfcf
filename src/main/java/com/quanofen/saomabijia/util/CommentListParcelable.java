/*
 * Carries one comment's five string fields across Android Parcel boundaries. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in the same order: id, username, content,
 * createtime, remark. A new field has to be written and read at the same position in both, or
 * every later field is read into the wrong member.
 */
package com.quanofen.saomabijia.util;

import android.os.Parcel;
import android.os.Parcelable;

public class CommentListParcelable implements Parcelable {
	public String id = "";
	public String username = "";
	public String content = "";
	public String createtime = "";
	public String remark ="";

	@Override
	public int describeContents() {
		// Zero means the parcel holds no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(username);
		dest.writeString(content);
		dest.writeString(createtime);
		dest.writeString(remark);
	}

	public static final Parcelable.Creator<CommentListParcelable> CREATOR = new Parcelable.Creator<CommentListParcelable>() {
		@Override
		public CommentListParcelable createFromParcel(Parcel source) {
			CommentListParcelable oBDParcelable = new CommentListParcelable();
			oBDParcelable.id = source.readString();
			oBDParcelable.username = source.readString();
			oBDParcelable.content = source.readString();
			oBDParcelable.createtime = source.readString();
			oBDParcelable.remark = source.readString();
			return oBDParcelable;
		}

		@Override
		public CommentListParcelable[] newArray(int size) {
			return new CommentListParcelable[size];
		}
	};
}
