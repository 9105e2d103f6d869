/*
 * Carries an int flag and a resource name string between Android components as a Parcelable.
 * writeToParcel writes the int and then the string, and the Parcel constructor, reached through
 * CREATOR, reads them back.
 */
package com.belrifen.meter.actions;

import android.os.Parcel;
import android.os.Parcelable;

public class ChooseIconImageInfo implements Parcelable {

	public int choosedFlag;
	public String resName;

	public ChooseIconImageInfo() {

	}

	/**
	 * Reads must stay in the same order as writeToParcel, int first, or the fields come back
	 * wrong.
	 */
	public ChooseIconImageInfo(Parcel in) {
		this.choosedFlag = in.readInt();
		this.resName = in.readString();
	}

	public static final Creator<ChooseIconImageInfo> CREATOR = new Creator<ChooseIconImageInfo>() {

		@Override
		public ChooseIconImageInfo[] newArray(int size) {
			return new ChooseIconImageInfo[size];
		}

		@Override
		public ChooseIconImageInfo createFromParcel(Parcel source) {
			return new ChooseIconImageInfo(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.choosedFlag);
		dest.writeString(this.resName);
	}

}
