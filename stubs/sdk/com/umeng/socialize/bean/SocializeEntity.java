// Stand-in for the Umeng social SDK entity of a share descriptor (handed to share listeners).
package com.umeng.socialize.bean;

public class SocializeEntity {

	public final String descriptor;
	public final RequestType type;

	public SocializeEntity(String descriptor, RequestType type) {
		this.descriptor = descriptor;
		this.type = type;
	}
}
