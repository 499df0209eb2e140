// Stand-in for the Umeng social SDK exception (the type of UMAuthListener.onError's argument).
package com.umeng.socialize.exception;

public class SocializeException extends Exception {
}
