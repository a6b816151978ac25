/*
 * A plain holder, filled by its setters and read by its getters; nothing is validated or derived.
 */
package com.galvovik.advantage.models;

/**
 * The result of an ad download: the URL it came from, the HTML, an error message and whether the
 * ad server answered without a campaign.
 */
public class HtmlObject {

	/**
	 * All three strings start as "", so a getter returns null only after its setter was given
	 * null, and an unset error reads as empty rather than absent.
	 */
	private String url = "";
	private String source = "";
	private String error = "";
	private boolean noCampaign = false;

	public void setUrl(String _url) {
		this.url = _url;
	}

	public String getUrl() {
		return url;
	}

	public void setSource(String _source) {
		this.source = _source;
	}

	public String getSource() {
		return source;
	}

	public void setError(String _error) {
		this.error = _error;
	}

	public String getError() {
		return error;
	}

	public void setNoCampaign(boolean _noCampaign) {
		this.noCampaign = _noCampaign;
	}

	public boolean getNoCampaign() {
		return noCampaign;
	}
}
