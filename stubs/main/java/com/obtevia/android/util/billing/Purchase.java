package com.obtevia.android.util.billing;

/**
 * STAND-IN: the purchase record of the maker's billing library, which is not rebuilt here. It
 * stands for no purchase: it carries no developer payload.
 */
public class Purchase {

	public String getDeveloperPayload() {
		return null;
	}
}
