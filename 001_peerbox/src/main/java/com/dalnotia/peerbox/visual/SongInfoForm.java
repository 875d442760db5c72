/*
 * Shows a song's artist and name taken from a DownloadTask and offers actions to buy it, wishlist
 * it or manage it. The constructor builds commands and labels, then asks the server for a catalog
 * match. The reply sets remoteSong and copies its index onto the song and the task, or sets the
 * index to 0 when nothing matches. commandAction routes each command: buying goes through
 * confirmBuy or confirmVariantPurchase to a ConfirmForm, then to purchase. purchase checks the
 * PurchaseManager queue, bills through BillingManager and enqueues a DownloadTask via
 * showPurchaseResult, while pendingScreen carries the screen to return to between these steps.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.domain.PromoItem;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.net.DownloadTask;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.Billing.BillingException;
import com.dalnotia.peerbox.util.Billing.BillingManager;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.FileItem;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.view.BaseScreen;
import com.dalnotia.peerbox.view.EntryListForm;
import com.dalnotia.peerbox.view.TitledCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public final class SongInfoForm extends TitledCanvas implements CommandListener {

	// Purchase/view context
	private DownloadTask purchaseSource;

	// Controls
	/** Command. Open the options menu for this song */
	private Command buyCommand;

	/** Command. Return to the previous screen */
	private Command backCommand;

	/** Command. Add this song to the wishlist */
	private Command addCommand;

	/** Command. Open management form for songs */
	private Command manageCommand;

	/** Command. Return to the list of variants */
	private Command menuCommand;

	/** Command. Purchase the selected variant */
	private Command streamCommand;

	/**
	 * List of variants. Its selection picks the variant to purchase
	 */
	private BaseScreen variantList;

	/** Command. Return from internal menu to parent. */
	private Command returnCommand;

	/** Command. Close the menu and return to this screen */
	private Command closeCommand;

	/** Command. Purchase the selected variant */
	private Command playCommand;

	/** Command. Buy now */
	private Command buyNowCommand;

	/**
	 * Song for which is displaying the information. Taken from the task
	 * passed to constructor
	 */
	private Song song;

	/**
	 * Catalog song matched to {@link #song}, or null if not found
	 */
	private Song remoteSong;

	/**
	 * Screen shown again by the back command.
	 */
	private Displayable previousScreen;

	/**
	 * Variants indexed by the variant list's selected id, in step with offers;
	 * confirmVariantPurchase and its callback read both arrays at that same index.
	 */
	private Song[] songs = null;

	/**
	 * Set by confirmBuy to the screen that was current when buying started, and by
	 * confirmVariantPurchase to the displayable that sent the command. purchase shows it again
	 * when the item is already queued and passes it to BillingManager.
	 */
	private Displayable pendingScreen;

	/**
	 * Parallel to songs. A promo value of 1 marks a free variant: the confirmation text changes,
	 * no price is passed, and billing is skipped when there is no catalog match.
	 */
	private PromoItem[] offers;

	/**
	 * song is the task's own rights info, so the later catalog reply updates that same object's
	 * index. Only the buy and back commands are added to the canvas; the other commands appear
	 * only through the menus opened in commandAction.
	 */
	public SongInfoForm(DownloadTask item, Displayable prev) {
		super(LocalizedStrings.getInstance().getString("idcm"), MobilBoom.getInstance().getMainScreen()
				.getTopBackground(), MobilBoom.getInstance().getMainScreen().getBottomBackground(), MobilBoom.getInstance()
				.getMainScreen().getTitleBackground());
		previousScreen = prev;
		purchaseSource = item;
		song = item.getRightsInfo();

		buyCommand = new Command(LocalizedStrings.getInstance().getString("fsfdt"), Command.SCREEN, 1);
		backCommand = new Command(LocalizedStrings.getInstance().getString("latr"), Command.BACK, 1);
		addCommand = new Command(LocalizedStrings.getInstance().getString("awhc"), Command.SCREEN, 1);
		manageCommand = new Command(LocalizedStrings.getInstance().getString("gesm"), Command.ITEM, 3);
		// This command is created but not kept
		new Command(LocalizedStrings.getInstance().getString("fsfdt"), Command.ITEM, 2);
		menuCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
		playCommand = new Command(LocalizedStrings.getInstance().getString("fsfdl"), Command.SCREEN, 1);
		closeCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
		addCommand(buyCommand);
		addCommand(backCommand);

		Font font = Font.getFont(0, Font.STYLE_BOLD, 0);
		addElementIfPresent(null, LocalizedStrings.getInstance().getString("cprgh"), 5, 15, font, true);
		addElementIfPresent(null, song.getArtistName(), 5, 30, font, true);
		addElementIfPresent(null, song.getName(), 5, 50, font, true);

		setCommandListener(this);
		// Updating the information from store
		fetchSongs(song);
	}

	/**
	 * The three if-chains are independent, so one command is tested against each of them; for
	 * example, closeCommand falls through the first two and only reshows this form in the last.
	 */
	public void commandAction(Command c, final Displayable d) {
		if (c == backCommand) {
			MobilBoom.getInstance().show(previousScreen);
		} else if (c == buyCommand) {
			// With a catalog match, the menu offers buy-now for remoteSong; otherwise it offers
			// the manager and wishlist actions on the task's source item.
			if (remoteSong != null) {
				FileItem item = new FileItem(remoteSong);
				// A new buyNowCommand is created each time the menu opens, and the identity test
				// below matches only this latest instance.
				buyNowCommand = new Command(LocalizedStrings.getInstance().getString("bycm"), Command.SCREEN, 1);
				Command[] commands = new Command[]{buyNowCommand, closeCommand};
				item.showMenu(commands, this);
			} else {
				Command[] commands = new Command[]{manageCommand, addCommand, closeCommand};
				purchaseSource.getSource().showMenu(commands, this);
			}
		}

		// The alert is shown right after the request is made; no result from it is checked first.
		if (c == addCommand) {
			ServerRequests.addToWishList(song);
			String label = LocalizedStrings.getInstance().getString("cfrmt");
			String message = LocalizedStrings.getInstance().getString("atws");
			Alert info = new Alert(label, message, null, AlertType.INFO);
			MobilBoom.getInstance().show(info);
		} else if (c == manageCommand) {
			openManager();
		} else if (c == menuCommand) {
			MobilBoom.getInstance().show(variantList);
		}
		/*
		 * The variant purchase is confirmed on a separate thread
		 */
		if ((c == streamCommand || c == playCommand)) {
			// d, the displayable that delivered the command, becomes pendingScreen inside
			// confirmVariantPurchase.
			new Thread(new Runnable() {

				public void run() {
					confirmVariantPurchase(d);
				}
			}).start();
		} else if (c == returnCommand) {
			MobilBoom.getInstance().show(this);
		} else if (c == closeCommand) {
			MobilBoom.getInstance().show(this);
		} else if (c == buyNowCommand) {
			confirmBuy();
			return;
		}
	}

	/**
	 * A null reply and a null or empty decoded array both mean "not in catalog"; otherwise the
	 * first song returned is taken as the match.
	 */
	private void fetchSongs(Song song) {
		ServerRequests.requestSongByMetaInfo(new ByteCallback() {

			public void onData(byte[] data) {
				// Processing the request and receiving the information from
				// server

				if (data == null) {
					onSongNotInCatalog();
					return;
				}

				Song[] songs = (Song[]) PacketParser.decode(data);
				if (songs == null || songs.length == 0) {
					onSongNotInCatalog();
					return;
				}
				remoteSong = songs[0];
				onSongInCatalog(remoteSong.getIndex());
			}
		}, song);
	}

	private void onSongNotInCatalog() {
		DebugLog.log("Song not in catalog ");
		// Index 0 marks the song as not found in the catalog.
		song.setIndex(0);
	}

	/**
	 * Also swaps the task's rights info for the catalog song and repaints PurchaseManager so the
	 * change is visible there.
	 */
	private void onSongInCatalog(long uniqueIndex) {
		DebugLog.log("We have that song in catalog ! ID :" + uniqueIndex);
		song.setIndex(uniqueIndex);
		purchaseSource.setRightsInfo(remoteSong);
		PurchaseManager.getInstance().repaint();
	}

	/**
	 * Here we are opening the manager for this song variant
	 */
	private void openManager() {
		// The manager screen gets the task's source item, with this form as its screen to return
		// to.
		SimilarSongsScreen mngForm = new SimilarSongsScreen(purchaseSource.getSource(), this);
		mngForm.show();
	}

	/**
	 * Method to prepare buy request !
	 */
	private void confirmBuy() {
		// Does nothing until the catalog lookup has set remoteSong. If the setting is off,
		// EntryListForm's confirmation is shown instead. Declining returns to the screen that was
		// current when buying started.
		if (remoteSong == null) {
			return;
		}

		if (!SettingsManager.enabled) {
			EntryListForm.showConfirm();
			return;
		}

		final Displayable current = MobilBoom.getDisplay().getCurrent();
		pendingScreen = current;

		String message;
		final Song songToBuy = remoteSong;
		message = LocalizedStrings.getInstance().getString("cnfpr1") + LocalizedStrings.getInstance().getString("cnfpr2");

		BooleanCallback callback = new BooleanCallback() {

			public void onToggled(boolean purchaseApproved) {
				if (purchaseApproved) {
					purchase(remoteSong);
				} else {
					MobilBoom.getInstance().show(current);
				}
			}
		};
		ConfirmForm cf = new ConfirmForm(message, callback, this);
		cf.showDetails(songToBuy.getName() + " - " + songToBuy.getArtistName(), LocalizedStrings
				.getInstance().getString("prc")
				+ ": " + songToBuy.getPriceStr());
		MobilBoom.getInstance().show(cf);
	}

	/**
	 * This method is called when user wants to buy one of variants
	 */
	private void confirmVariantPurchase(final Displayable parent) {
		if (!SettingsManager.enabled) {
			EntryListForm.showConfirm();
			return;
		}

		final Displayable current = MobilBoom.getDisplay().getCurrent();
		this.pendingScreen = parent;

		String message;
		// Requires songs and offers to follow the variant list's order, since both are read at the
		// selected id.
		final Song selected = songs[variantList.getSelectedId()];

		message = LocalizedStrings.getInstance().getString("cnfpr1");
		// Promo type 1 is a free promo offer
		if (offers[variantList.getSelectedId()].getPromo() == 1) {
			message += LocalizedStrings.getInstance().getString("cnfpr3");
		} else {
			message += LocalizedStrings.getInstance().getString("cnfpr2");
		}

		BooleanCallback callback = new BooleanCallback() {

			public void onToggled(boolean purchaseApproved) {
				if (purchaseApproved) {
					purchase(songs[variantList.getSelectedId()]);
				} else {
					MobilBoom.getInstance().show(current);
				}
			}
		};
		ConfirmForm cf = new ConfirmForm(message, callback, this);
		String details = null;
		String price = null;
		// For a free variant only name and artist are given, and price stays null.
		if (offers[variantList.getSelectedId()].getPromo() == 1) {
			details = selected.getName() + " - " + selected.getArtistName();
		} else {
			details = selected.getName() + " - " + selected.getArtistName();
			price = LocalizedStrings.getInstance().getString("prc") + ": " + selected.getPriceStr();
		}
		cf.showDetails(details, price);
		MobilBoom.getInstance().show(cf);
	}

	/**
	 * Checks run in order: already queued, then queue full, then free promo without a catalog
	 * match (enqueued without billing), then billing. The item is enqueued only if BillingManager
	 * returns true; a false result shows nothing here.
	 */
	private void purchase(Song selected) {
		FileItem item = new FileItem(selected);

		if (PurchaseManager.getInstance().contains(item)) {
			String message = LocalizedStrings.getInstance().getString("rerm2");
			Alert info = new Alert("", message, null, AlertType.INFO);
			MobilBoom.getInstance().show(pendingScreen);
			MobilBoom.getInstance().show(info);
			return;
		} else if (!PurchaseManager.getInstance().hasCapacity()) {
			String message = LocalizedStrings.getInstance().getString("fsfl2");
			Alert info = new Alert("", message, null, AlertType.INFO);
			MobilBoom.getInstance().show(info);
			return;
		}

		/*
		 * If song is out of catalog but the variant is a free promo, the
		 * download is scheduled without billing
		 */
		if (remoteSong == null && offers[variantList.getSelectedId()].getPromo() == 1) {
			showPurchaseResult(item, true);
			return;
		}

		try {

			boolean buyResult = BillingManager.purchase(selected.getIndex(), item.getFormattedSize(), selected
					.getPriceStr(), pendingScreen);
			if (buyResult) {
				showPurchaseResult(item, true);
			}
		} catch (BillingException e) {
			// There was error during purchase process
			String message = null;
			// Error code 7 is treated as already purchased: the download is still enqueued without
			// a result alert, and "alrdp" is shown. Any other code shows "unker", and both
			// messages close back to this form.
			if (e.getCode() == 7) {
				showPurchaseResult(item, false);
				message = LocalizedStrings.getInstance().getString("alrdp");
			} else {
				message = LocalizedStrings.getInstance().getString("unker");
			}

			BooleanCallback confirm = new BooleanCallback() {

				public void onToggled(boolean ok) {
					MobilBoom.getInstance().show(SongInfoForm.this);
				}
			};
			ConfirmForm cf = new ConfirmForm(message, confirm, this, false);
			MobilBoom.getInstance().show(cf);
		}
	}

	/**
	 * Enqueues a new DownloadTask and maps the returned code 0 to 3 onto an info alert. Code 0
	 * reuses the "fsfl2" text of the full-queue check and code 2 the "rerm2" text of the
	 * already-queued check. With showResultScreen false the task is only enqueued.
	 */
	private static void showPurchaseResult(BaseItem item, boolean showResultScreen) {
		DownloadTask task = new DownloadTask(item);

		Alert info = null;
		int code = PurchaseManager.getInstance().enqueue(task, true);
		switch (code) {
			case 0 :
				// Displaying the result of file purchase
				String message = LocalizedStrings.getInstance().getString("fsfl2");
				info = new Alert("", message, null, AlertType.INFO);
				break;
			case 1 :
				// Displaying the result of file purchase
				message = LocalizedStrings.getInstance().getString("fsfl1");
				info = new Alert("", message, null, AlertType.INFO);
				break;
			case 2 :
				// Displaying the result of file purchase
				message = LocalizedStrings.getInstance().getString("rerm2");
				info = new Alert("", message, null, AlertType.INFO);
				break;
			case 3 :
				message = LocalizedStrings.getInstance().getString("cmpwar");
				info = new Alert("", message, null, AlertType.INFO);
				break;
		}
		if (showResultScreen) {
			MobilBoom.getInstance().show(info);
		}
	}
}
