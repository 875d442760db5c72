package com.dalnotia.peerbox.util.Billing;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * Purchases, the server's billing list and the bonus songs.
 */
public final class BillingManager {

	/** PurchaseInfo entries received from the server. */
	private static final Vector purchases = new Vector();

	/**
	 * Buys an item: the charge is registered with the billing service (RegisterPurchase), and this
	 * waits for its answer, an error packet. Code 0 means paid (true); code 7 means already
	 * purchased (BillingException 7); any other code means not paid: its message is shown and the
	 * answer is false, so the caller queues nothing. No answer at all is a BillingException.
	 */
	public static boolean purchase(long itemId, int contentType, String price, Displayable returnScreen)
			throws BillingException {
		final Object[] reply = new Object[1];
		final boolean[] answered = new boolean[1];
		synchronized (answered) {
			// the billing list's entries are kept by content type, so that is also the map id
			ServerRequests.registerPurchase(new ByteCallback() {
				public void onData(byte[] data) {
					synchronized (answered) {
						reply[0] = data == null ? null : PacketParser.decode(data);
						answered[0] = true;
						answered.notify();
					}
				}
			}, itemId, contentType, contentType, price);
			while (!answered[0]) {
				try {
					answered.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		if (!(reply[0] instanceof ErrorResponse)) {
			throw new BillingException("No answer from billing", -1);
		}
		ErrorResponse answer = (ErrorResponse) reply[0];
		if (answer.getCode() == 7) {
			throw new BillingException(answer.getMessage(), 7);
		}
		if (answer.getCode() != 0) {
			MobilBoom.getInstance().show(new Alert("", answer.getMessage(), null, AlertType.INFO));
			return false;
		}
		return true;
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
