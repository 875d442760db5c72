package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.Action;

/**
 * Cancel of the inbox wait: marks the wait done so the waiter does not switch screens, and shows
 * the main screen again.
 */
final class ReturnToDisplayAction extends Action {
	private final ConnectWaiter owner;

	ReturnToDisplayAction(ConnectWaiter owner) {
		this.owner = owner;
	}

	public void run() {
		owner.owner.waitDone = true;
		MobilBoom.getInstance().show(owner.owner);
	}
}
