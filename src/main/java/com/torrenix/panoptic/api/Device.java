/*
 * Holds a device's id and name and converts them to and from JSON under the keys duid and name,
 * and to and from a Parcel.
 */
package com.torrenix.panoptic.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device of the user's account, as the backend lists it (duid, name).
 */
public class Device implements Parcelable {

	private String mId;
	private String mName;

	public Device(String id, String name) {
		mId = id;
		mName = name;
	}

	public Device(JSONObject json) throws JSONException {
		// getString throws when duid is missing, while a missing name becomes an empty string.
		this(json.getString("duid"), json.optString("name"));
	}

	/** Reads back toJson(); an empty or broken string gives a device without id and name. */
	public Device(String json) {
		try {
			JSONObject o = new JSONObject(json);
			mId = o.optString("duid", null);
			mName = o.optString("name", null);
		} catch (JSONException e) {
		}
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String toJson() {
		try {
			// org.json drops a key whose value is null, so a null name is left out here and reads
			// back as null.
			return new JSONObject().put("duid", mId).put("name", mName).toString();
		} catch (JSONException e) {
			return "";
		}
	}

	@Override
	public String toString() {
		return mName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mName);
	}

	public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
		@Override
		public Device createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so the first readString is the id, matching
			// the write order above.
			return new Device(in.readString(), in.readString());
		}

		@Override
		public Device[] newArray(int size) {
			return new Device[size];
		}
	};
}
