/*
 * Holds one attachment's id, name, size, path and data string, passes it between Android
 * components through a Parcel, and turns it into JSON for sending. writeToParcel and
 * CREATOR.createFromParcel form a pair that must keep the same field order, while getJSONObject
 * carries only the data value.
 */
package com.alritia.solareb.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeAttach implements Parcelable {
	
	/**
	 * The -1 and empty-string defaults mark fields that were never set; createFromParcel
	 * overwrites all five from the parcel.
	 */
	public int aid = -1;
	public String filename = "";
	public int filesize = -1;
	public String filepath = "";

	public String data = "";
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "ThemeAttach [aid=" + aid + ", filename=" + filename + ", filesize=" + filesize + ", filepath="
				+ filepath + ", data=" + data + "]";
	}

	// Only the data is sent; the other keys go out empty
	public JSONObject getJSONObject() {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("aid", "");
			jObject.put("filename", "");
			jObject.put("filesize", "");
			jObject.put("filepath", "");
			jObject.put("data", data);
		} catch (JSONException e) {
			// A JSONException is only printed, so the caller still gets the object with whatever
			// keys were put before the failure.
			e.printStackTrace();
		}
		return jObject;
	}

	public final static Parcelable.Creator<ThemeAttach> CREATOR = new Parcelable.Creator<ThemeAttach>() {

		@Override
		public ThemeAttach[] newArray(int size) {
			return null;
		}

		@Override
		public ThemeAttach createFromParcel(Parcel source) {

			ThemeAttach attach = new ThemeAttach();
			// Reads must follow writeToParcel's order exactly (int, string, int, string, string);
			// a mismatch would shift every later field.
			attach.aid = source.readInt();
			attach.filename = source.readString();
			attach.filesize = source.readInt();
			attach.filepath = source.readString();
			attach.data = source.readString();

			return attach;
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(aid);
		dest.writeString(filename);
		dest.writeInt(filesize);
		dest.writeString(filepath);
		dest.writeString(data);
	}
}
