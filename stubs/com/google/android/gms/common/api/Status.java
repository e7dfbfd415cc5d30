/*
 * Stand-in for Google Play services (a host: the Play services app and its servers). Written from
 * the app's calls; it answers from what the app gave it, in this process.
 */
package com.google.android.gms.common.api;

/** Success (code 0) or failure with a message. */
public final class Status implements Result {

	public static final Status SUCCESS = new Status(0, null);

	private final int statusCode;
	private final String statusMessage;

	public Status(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	public boolean isSuccess() {
		return statusCode == 0;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	@Override
	public Status getStatus() {
		return this;
	}

	@Override
	public String toString() {
		return "Status{" + statusCode + (statusMessage == null ? "" : ", " + statusMessage) + "}";
	}
}
