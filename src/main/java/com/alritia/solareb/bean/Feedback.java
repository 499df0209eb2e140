package com.alritia.solareb.bean;

/**
 * A user's feedback, sent by Transport.submitFeedback.
 */
public class Feedback {

	/**
	 * Both values start empty and go out as text.
	 */
	public String type = "";
	public String message = "";
}
