package com.dalnotia.peerbox.util.Billing;

import com.dalnotia.peerbox.core.SettingsManager;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Purchases, the server's billing list and the bonus songs.
 */
public final class BillingManager {

	/** PurchaseInfo entries received from the server. */
	private static final Vector purchases = new Vector();

	/**
	 * Buys an item. There is no payment channel in this build, so the answer is always "not
	 * purchased" and the caller queues nothing.
	 */
	public static boolean purchase(long itemId, int contentType, String price, Displayable returnScreen)
			throws BillingException {
		return false;
	}

	/**
	 * The price text of a content type from the billing list, or "" if the server sent none.
	 */
	public static String getPurchaseParam(int contentType) {
		for (int i = 0; i < purchases.size(); i++) {
			PurchaseInfo info = (PurchaseInfo) purchases.elementAt(i);
			if (info.getId() == contentType) {
				return info.getTitle();
			}
		}
		return "";
	}

	public static void addPurchase(PurchaseInfo info) {
		purchases.addElement(info);
	}

	/**
	 * Spends one bonus song; false when there is none left.
	 */
	public static boolean useBonusPoint() {
		int left = Integer.parseInt(SettingsManager.getInstance().getBonusSongs());
		if (left < 1) {
			return false;
		}
		SettingsManager.getInstance().setBonusSongs("" + (left - 1));
		return true;
	}

	public static void addBonusPoints(int n) {
		int left = Integer.parseInt(SettingsManager.getInstance().getBonusSongs());
		SettingsManager.getInstance().setBonusSongs("" + (left + n));
	}
}
