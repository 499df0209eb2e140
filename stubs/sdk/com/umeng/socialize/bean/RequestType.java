// Stand-in for the Umeng social SDK request type.
package com.umeng.socialize.bean;

public enum RequestType {
	SOCIAL
}
