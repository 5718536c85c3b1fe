/*
 * Callback for the campaign-done popup's exit button, called after the popup is dismissed.
 */
package com.cylevik.cocacolazero.utils;

public interface CampaignFinishedExitListener {

	void OnExitPopUpCampaign();
}
