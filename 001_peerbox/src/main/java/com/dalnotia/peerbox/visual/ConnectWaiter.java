/*
 * Runs on its own thread: it shows a progress form and polls every 50 ms until MobilBoom has a
 * connection object. It then asks that object to reload from the server and polls again until it
 * reports loading. Last, it shows the connection screen, unless the owning MainScreen's waitDone
 * flag has been set.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;

/**
 * Help wait for the connection process
 *
 */
final class ConnectWaiter implements Runnable {
	
	final MainScreen owner;
	
	ConnectWaiter(MainScreen owner) {
		this.owner = owner;
	}

	public void run() {
		   ReturnToDisplayAction a = new ReturnToDisplayAction(this);
		   
		   ProgressForm form = new ProgressForm(a, LocalizedStrings.getInstance().getString("wfrmm"));
		   
		   MobilBoom.getInstance().show(form);
		   
		   while( MobilBoom.getInstance().getConnection() == null) {
			   try {
				   Thread.sleep(50);
			   } catch( Exception ex) {
			   }
		   }
		   
		   MobilBoom.getInstance().getConnection().reloadFromServer();
		   
		   while( !MobilBoom.getInstance().getConnection().isLoading()) {
			   try {
				   Thread.sleep(50);
			   } catch( Exception ex) {
			   }		   
		   }
		   
		   if( !owner.waitDone) {
			   MobilBoom.getInstance().show(MobilBoom.getInstance().getConnection());			   
		   }
	}

}
