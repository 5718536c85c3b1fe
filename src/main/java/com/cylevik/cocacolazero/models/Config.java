package com.cylevik.cocacolazero.models;

/**
 * The campaign server's config: the commercial's address and the campaign and version flags.
 */
public class Config {

	private String baseURL;
	private boolean activeCampaign;
	private boolean needNewVersion;

	public Config(String url, boolean activeCampaign, boolean needNewVersion) {
		this.baseURL = url;
		this.activeCampaign = activeCampaign;
		this.needNewVersion = needNewVersion;
	}

	public String getBaseURL() {
		return baseURL;
	}
}
