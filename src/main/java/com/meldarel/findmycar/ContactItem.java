/*
 * Carries one contact's name, phone and checked flag between activities as a Parcelable. The
 * private Parcel constructor reads the fields in exactly the order writeToParcel writes them.
 */
package com.meldarel.findmycar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A quick-send contact. Passed back to MyLocationActivity in the "contacts" extra.
 */
public class ContactItem implements Parcelable {

	public String name;
	public String phone;
	/**
	 * checked travels through writeByte and readByte; the public constructor leaves it at 0.
	 */
	public byte checked;

	public ContactItem(String name, String phone) {
		this.name = name;
		this.phone = phone;
	}

	/**
	 * The read order must match writeToParcel (name, phone, checked), or the values land in the
	 * wrong fields.
	 */
	private ContactItem(Parcel in) {
		name = in.readString();
		phone = in.readString();
		checked = in.readByte();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(phone);
		dest.writeByte(checked);
	}

	public static final Parcelable.Creator<ContactItem> CREATOR = new Parcelable.Creator<ContactItem>() {
		public ContactItem createFromParcel(Parcel in) {
			return new ContactItem(in);
		}

		public ContactItem[] newArray(int size) {
			return new ContactItem[size];
		}
	};
}
