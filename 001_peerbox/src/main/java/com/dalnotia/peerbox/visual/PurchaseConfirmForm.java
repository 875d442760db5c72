package com.dalnotia.peerbox.visual;

import javax.microedition.lcdui.Form;

/**
 * Confirmation of a purchase charge. ConfirmForm leaves it on screen instead of returning.
 */
public class PurchaseConfirmForm extends Form {

	public PurchaseConfirmForm(String title) {
		super(title);
	}
}
