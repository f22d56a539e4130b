package com.dravonor.mine;

/** What version.xml announces: the newest version, its message and the download address. */
public class UpdataInfo {
	/**
	 * Each stays null when version.xml has no tag of that name.
	 */
	private String version, message, uri;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
