package com.alritia.solareb.bean;

import java.util.ArrayList;
import java.util.List;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One topic (主题). Lists and detail screens call methods on the String fields without null
 * checks, so they all start as the empty string (isFavorite as "0"), attachList as an empty list
 * and renling as an empty claim.
 */
public class Theme implements Parcelable {

	public int themeId = -1;
	public int postId = -1;
	public int forumId = -1;
	public int subtype = 0;
	public String url = "";
	public String vip = "";
	public String subject = "";
	public String message = "";
	public List<ThemeAttach> attachList = new ArrayList<ThemeAttach>();
	public String createTime = "";
	public String issuer = "";
	public String issuerId = "";
	public String figure = "";
	public int shareCount = 0;
	public int commentCount = 0;
	public int displayOrder = 0;
	public String lbs = "";
	public String clientType = "";
	/**
	 * "1" = in the user's favourites, "0" = not.
	 */
	public String isFavorite = "0";
	public String typeid = "";
	public String moduletype = "";
	public String powerurl = "";
	/**
	 * Points (云币) the server awarded for the post, from the submit reply.
	 */
	public String point = "";
	public String company = "";
	/**
	 * 1 = the station topic has been claimed, 0 = not; renling holds the claim.
	 */
	public int bRenling = 0;
	public Renling renling = new Renling();

	public Theme() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// Attachments are parcelled without their data (base64 photo), which no receiving screen
	// reads; the submit screens' photos would otherwise make the Intent too large.
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The write order here is the read order in createFromParcel; changing one requires
		// changing the other.
		dest.writeInt(themeId);
		dest.writeInt(postId);
		dest.writeInt(forumId);
		dest.writeInt(subtype);
		dest.writeString(url);
		dest.writeString(vip);
		dest.writeString(subject);
		dest.writeString(message);
		// The count goes first so createFromParcel knows how many four-value attachment groups
		// follow; an empty list writes only 0.
		dest.writeInt(attachList.size());
		for (ThemeAttach attach : attachList) {
			dest.writeInt(attach.aid);
			dest.writeString(attach.filename);
			dest.writeInt(attach.filesize);
			dest.writeString(attach.filepath);
		}
		dest.writeString(createTime);
		dest.writeString(issuer);
		dest.writeString(issuerId);
		dest.writeString(figure);
		dest.writeInt(shareCount);
		dest.writeInt(commentCount);
		dest.writeInt(displayOrder);
		dest.writeString(lbs);
		dest.writeString(clientType);
		dest.writeString(isFavorite);
		dest.writeString(typeid);
		dest.writeString(moduletype);
		dest.writeString(powerurl);
		dest.writeString(point);
		dest.writeString(company);
		dest.writeInt(bRenling);
		dest.writeParcelable(renling, flags);
	}

	/**
	 * Android finds the unparcelling code through this public static field named CREATOR; renaming
	 * it breaks every Intent or Bundle that carries a Theme.
	 */
	public final static Parcelable.Creator<Theme> CREATOR = new Parcelable.Creator<Theme>() {

		@Override
		public Theme[] newArray(int size) {
			return new Theme[size];
		}

		@Override
		public Theme createFromParcel(Parcel source) {

			Theme theme = new Theme();
			theme.themeId = source.readInt();
			theme.postId = source.readInt();
			theme.forumId = source.readInt();
			theme.subtype = source.readInt();
			theme.url = source.readString();
			theme.vip = source.readString();
			theme.subject = source.readString();
			theme.message = source.readString();
			// Adds to the empty list the constructor made, so the copy holds exactly count
			// attachments, each with only aid, filename, filesize and filepath set.
			int count = source.readInt();
			for (int i = 0; i < count; i++) {
				ThemeAttach attach = new ThemeAttach();
				attach.aid = source.readInt();
				attach.filename = source.readString();
				attach.filesize = source.readInt();
				attach.filepath = source.readString();
				theme.attachList.add(attach);
			}
			theme.createTime = source.readString();
			theme.issuer = source.readString();
			theme.issuerId = source.readString();
			theme.figure = source.readString();
			theme.shareCount = source.readInt();
			theme.commentCount = source.readInt();
			theme.displayOrder = source.readInt();
			theme.lbs = source.readString();
			theme.clientType = source.readString();
			theme.isFavorite = source.readString();
			theme.typeid = source.readString();
			theme.moduletype = source.readString();
			theme.powerurl = source.readString();
			theme.point = source.readString();
			theme.company = source.readString();
			theme.bRenling = source.readInt();
			// The Renling class loader is passed because the framework's default loader may not
			// find app classes.
			theme.renling = source.readParcelable(Renling.class.getClassLoader());

			return theme;
		}
	};
}
