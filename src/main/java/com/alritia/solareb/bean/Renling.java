/*
 * Carries one power-station claim as text fields and passes it between Android components through
 * the Parcelable contract. writeToParcel writes every String field in a fixed sequence, then an
 * attachment count followed by four values per attachment. CREATOR.createFromParcel reads the same
 * values back in exactly that sequence into a fresh instance, appending the attachments to its
 * empty list. Any field added later must be written and read at the same position in both methods,
 * or every value after it shifts into the wrong field.
 */
package com.alritia.solareb.bean;

import java.util.ArrayList;
import java.util.List;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One claim (认领) of a power-station topic. RenlingParser fills it from GetPowerStation (its
 * keys "Id", "nickName", "comment", "pro" and "phoneid" land in id, name, message, province and
 * phoneId); the claim forms fill it for SavePowerStationEx / UpdatePowerStationEx. It travels
 * inside a parcelled Theme.
 */
public class Renling implements Parcelable {

	public String id = "";
	public String userId = "";
	public String name = "";
	public String figure = "";
	public String message = "";
	public String createTime = "";
	public String clientType = "";
	public String status = "";
	public String vip = "";

	public String address = "";
	public String area = "";
	public String province = "";
	public String city = "";
	public String longitude = "";
	public String latitude = "";

	public String phoneId = "";
	public String email = "";
	public String epccontact = "";
	public String epccontacts = "";
	public String pvstatus = "";
	public String pvvolume = "";
	public String pvpower = "";
	public String pvefficient = "";
	public String mbrand = "";
	public String inverterfirm = "";
	public String systemsuppliers = "";
	public String investor = "";
	public String investorcontact = "";
	public String pvservice = "";
	public String pvcontact = "";
	/**
	 * "1" = saved as a draft (the form was incomplete), "0" = complete.
	 */
	public String isedit = "0";

	/**
	 * Starts empty rather than null: writeToParcel calls size() on it and createFromParcel appends
	 * to the new instance's list, so a null here would throw when the claim is parcelled.
	 */
	public List<ThemeAttach> listAttach = new ArrayList<ThemeAttach>();

	@Override
	public int describeContents() {
		// No file descriptors are written into the parcel, so the contents flag is 0.
		return 0;
	}

	// Attachments are parcelled without their data, like Theme's own attachments.
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The write order here is the read order in createFromParcel.
		dest.writeString(id);
		dest.writeString(userId);
		dest.writeString(name);
		dest.writeString(figure);
		dest.writeString(message);
		dest.writeString(createTime);
		dest.writeString(clientType);
		dest.writeString(status);
		dest.writeString(vip);
		dest.writeString(address);
		dest.writeString(area);
		dest.writeString(province);
		dest.writeString(city);
		dest.writeString(longitude);
		dest.writeString(latitude);
		dest.writeString(phoneId);
		dest.writeString(email);
		dest.writeString(epccontact);
		dest.writeString(epccontacts);
		dest.writeString(pvstatus);
		dest.writeString(pvvolume);
		dest.writeString(pvpower);
		dest.writeString(pvefficient);
		dest.writeString(mbrand);
		dest.writeString(inverterfirm);
		dest.writeString(systemsuppliers);
		dest.writeString(investor);
		dest.writeString(investorcontact);
		dest.writeString(pvservice);
		dest.writeString(pvcontact);
		dest.writeString(isedit);
		// The count goes before the entries so the reader knows how many four-value groups follow;
		// a claim with no attachments writes just 0.
		dest.writeInt(listAttach.size());
		for (ThemeAttach attach : listAttach) {
			// Only these four values are written, so a rebuilt attachment holds aid, filename,
			// filesize and filepath and nothing else.
			dest.writeInt(attach.aid);
			dest.writeString(attach.filename);
			dest.writeInt(attach.filesize);
			dest.writeString(attach.filepath);
		}
	}

	/**
	 * Android finds this public static CREATOR field by name when rebuilding a Renling, as Theme
	 * does through readParcelable with Renling's class loader.
	 */
	public final static Parcelable.Creator<Renling> CREATOR = new Parcelable.Creator<Renling>() {

		@Override
		public Renling[] newArray(int size) {
			return new Renling[size];
		}

		@Override
		public Renling createFromParcel(Parcel source) {

			// new Renling() supplies an empty listAttach to append to; every String is then
			// overwritten, so a field that was written as null comes back null, not empty.
			Renling renling = new Renling();
			renling.id = source.readString();
			renling.userId = source.readString();
			renling.name = source.readString();
			renling.figure = source.readString();
			renling.message = source.readString();
			renling.createTime = source.readString();
			renling.clientType = source.readString();
			renling.status = source.readString();
			renling.vip = source.readString();
			renling.address = source.readString();
			renling.area = source.readString();
			renling.province = source.readString();
			renling.city = source.readString();
			renling.longitude = source.readString();
			renling.latitude = source.readString();
			renling.phoneId = source.readString();
			renling.email = source.readString();
			renling.epccontact = source.readString();
			renling.epccontacts = source.readString();
			renling.pvstatus = source.readString();
			renling.pvvolume = source.readString();
			renling.pvpower = source.readString();
			renling.pvefficient = source.readString();
			renling.mbrand = source.readString();
			renling.inverterfirm = source.readString();
			renling.systemsuppliers = source.readString();
			renling.investor = source.readString();
			renling.investorcontact = source.readString();
			renling.pvservice = source.readString();
			renling.pvcontact = source.readString();
			renling.isedit = source.readString();
			// Example: a claim with two attachments wrote 2 here, so the loop reads two groups of
			// int, String, int, String.
			int count = source.readInt();
			for (int i = 0; i < count; i++) {
				ThemeAttach attach = new ThemeAttach();
				attach.aid = source.readInt();
				attach.filename = source.readString();
				attach.filesize = source.readInt();
				attach.filepath = source.readString();
				renling.listAttach.add(attach);
			}

			return renling;
		}
	};
}
