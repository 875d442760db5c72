/*
 * Asks the server to rate a file's content, then lets the user choose whether to open it.
 * checkContent shows a progress form and sends the file's display name and check type. The decoded
 * reply string goes to showCheckResult, which picks a message and shows a confirm form. Accepting
 * calls handler.openItem with the same record and parent screen. Declining shows the parent screen
 * again.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.InternalContainers.FileRecord;
import com.dalnotia.peerbox.visual.ConfirmForm;
import com.dalnotia.peerbox.visual.ProgressForm;

import javax.microedition.lcdui.Displayable;

/**
 * Asks the server whether a file has offensive or copyrighted content
 *
 */

public final class ContentChecker {

	private FileRecord callback;
	private Displayable parentScreen;
	private int checkType;
	CommandMenu handler;
	
	public ContentChecker(FileRecord callback, int checkType, Displayable parentScreen, CommandMenu handler) {
		this.handler = handler;
		this.callback = callback;
		this.checkType = checkType;
		this.parentScreen = parentScreen;
	}
	
	public final void checkContent() {

		ProgressForm pf = new ProgressForm(new Action() {
			public final void run() {
			}
		}, LocalizedStrings.getInstance().getString("wfrmt"));

		MobilBoom.getInstance().show(pf);

		ServerRequests.checkContentOffensive(new ByteCallback() {
			public final void onData(byte[] data) {
				// A null reply means the request failed. It is handled as "OK", so the user is
				// still offered to open the file.
				if (data != null) {
					showCheckResult((String) PacketParser.decode(data));
				} else {
					DebugLog.log("Error ! Can't complete offensive check !");
					showCheckResult("OK");
				}
			}
		}, callback.getDisplayName(), checkType);
	}

	private void showCheckResult(String result) {
		
		
		
		// The codes are tested with indexOf in a fixed order, so "OK" anywhere in the reply wins
		// over "PA" or "CP". For example, "PA" alone gives 1.
		int errorType = -1;
		
		if (result.indexOf("OK") != -1) {
			errorType = 0;
		} else if (result.indexOf("PA") != -1) {
			errorType = 1;
		} else if (result.indexOf("CP") != -1) {
			errorType = 2;
		}
		
		String resText = null;
		
		

		// A reply with none of the three codes gets the same message as "OK".
		if (errorType == -1) {
			DebugLog.log("Error, Can't understand the answer for content check");
			errorType = 0;
		}
		
		switch (errorType) {
		
		case 0:
			resText =LocalizedStrings.getInstance().getString("cnfpr1")+LocalizedStrings.getInstance().getString("cnfpr3");
			break;
			
		case 1:
			resText = LocalizedStrings.getInstance().getString(" offc");
			break;
			
		case 2:
			resText = LocalizedStrings.getInstance().getString("copt");
			break;
			
		}
		
		ConfirmForm cf = new ConfirmForm(resText, new BooleanCallback() {
			public final void onToggled(boolean state) {
				if (state) {
					handler.openItem(callback, parentScreen);
				} else {
					MobilBoom.getInstance().show(parentScreen);
				}
			}
		}, parentScreen,errorType!=2);

		MobilBoom.getInstance().show(cf);
	}

}
