/*
 * Loads and lists songs similar to a file item or search result, then lets the user open details
 * and buy or claim a song. show() displays the cached list, or shows a progress form and requests
 * similar songs by artist and title. The reply becomes promo items plus a songDetails array of the
 * same length that starts empty. Details for a row are fetched on first use and cached, then a
 * menu offers buy or pay. Buy and pay go through a confirmation form to purchase(), which checks
 * the queue, bills non-promo songs and queues the download.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.domain.PromoItem;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.net.DownloadTask;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.Billing.BillingException;
import com.dalnotia.peerbox.util.Billing.BillingManager;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.FileItem;
import com.dalnotia.peerbox.util.InternalContainers.SearchResult;
import com.dalnotia.peerbox.view.EntryListForm;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Shows the list of songs similar to the selected one.
 */
public final class SimilarSongsScreen extends BaseForm implements CommandListener {
	private PromoItem[] similarSongs;
	private Song[] songDetails;
	private Displayable previousScreen;
	private BaseItem item;
	private Command backCommand;
	private Command detailsCommand;
	private Command buyCommand;
	private Command returnCommand;
	private Command payCommand;
	/**
	 * Set when the loading progress form runs its action; a reply that arrives after that is
	 * stored but not listed.
	 */
	private boolean songsLoaded = false;

	public SimilarSongsScreen(BaseItem it, Displayable prevs) {
		super(LocalizedStrings.getInstance().getString("smsngs"),
			 MobilBoom.getInstance().getMainScreen().getTopBackground(),
			 MobilBoom.getInstance().getMainScreen().getBottomBackground(),
			 MobilBoom.getInstance().getMainScreen().getTitleBackground(), false);
		item = it;
		previousScreen = prevs;
		backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
		detailsCommand = new Command(LocalizedStrings.getInstance().getString("fsfdt"), Command.OK, 1);
		buyCommand = new Command(LocalizedStrings.getInstance().getString("bycm"), Command.ITEM, 1);
		returnCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
		payCommand = new Command(LocalizedStrings.getInstance().getString("fsfdl"), Command.OK, 5);
		
		addCommand(backCommand);
		setDefaultCommand(detailsCommand);
		setCommandListener(this);
	}

	/**
	 * Shows a list of similar songs.
	 */
	public final void show() {
		// A non-null array means a reply was already decoded, so the screen is shown without a new
		// request, even when that reply held no songs.
		if (similarSongs == null) {
			Action act = new Action() {
				public final void run() {
					songsLoaded = true;
					MobilBoom.getInstance().show(previousScreen);
				}
			};
			ProgressForm songLoad = new ProgressForm(act, LocalizedStrings.getInstance().getString("smsngs"));
			MobilBoom.getInstance().show(songLoad);
			requestSimilarSongs();
		} else {
			MobilBoom.getInstance().show(this);
		}
	}

	private void requestSimilarSongs() {
		String name = null;
		String artist = null;

		/**
		 *  Title and artist are taken from either a file item
		 *  or a search result.
		 */
		if (item.getKind() == 1) {
			name = ((FileItem)item).getSong();
			artist = ((FileItem)item).getArtist();
		} else if (item.getKind() == 2) {
			name = ((SearchResult)item).getSongs();
			artist = ((SearchResult)item).getArtists();
		}

		ServerRequests.requestSimilarSongsByTitle(
				new ByteCallback() {
					public final void onData(byte[] data) {
						handleSimilarSongs(data);
					} }, artist, name, this);
	}

	private void handleSimilarSongs(byte[] data) {
		// A null reply leaves similarSongs null, so the next show() sends the request again.
		if (data == null) {
			EntryListForm.showUnavailable(previousScreen);
		} else {
			DebugLog.log("Printing similar songs");
			similarSongs = (PromoItem[])PacketParser.decode(data);
			// songDetails is sized to match, so each song's details are stored at the same index
			// as its promo item.
			songDetails = new Song[similarSongs.length];
			// An empty result stops before any rows are added or the screen is shown.
			if (similarSongs.length == 0) {
				return;
			}
			DebugLog.log("Number of similar songs is : " + similarSongs.length);
			if (songsLoaded) {
				return;
			}
			populateList(similarSongs);
		}
	}

	private void populateList(PromoItem[] songs) {
		Image icon = null;

		/**
		 * Check for free songs.
		 */
		icon = ImageCache.getInstance().loadImage("/free.png");
		
		for (int i = 0; i < songs.length; i++) {
			Image iconUsed = null;

			if (songs[i].getPromo() == 1) {
				iconUsed = icon;
			}

			// Rows without image data fall back to the default music picture.
			if (songs[i].getImageData() == null) {
				addItem(songs[i].getName(),
							songs[i].getName2(),
							ImageCache.getInstance().loadImage("/default_music.png"),
							iconUsed);
			} else {
				addItem(songs[i].getName(),
							songs[i].getName2(),
							songs[i].getImageData(),
							iconUsed);
			}
		}

		addCommand(detailsCommand);
		MobilBoom.getInstance().show(this);
	}

	/**
	 * Set when the details progress form runs its action; requestDetails clears it at the start of
	 * each attempt.
	 */
	private boolean detailsRequested = false;

	private void requestDetails() {
		detailsRequested = false;
		// Details are fetched only once per index; later selections take the else branch and reuse
		// the cached Song.
		if (songDetails[getSelectedIndex()] == null) {
			DebugLog.log("Requesting details for song with id " + getSelectedIndex());

			Action act = new Action() {
				public final void run() {
					detailsRequested = true;
					MobilBoom.getInstance().show(SimilarSongsScreen.this);
				}
			};

			ProgressForm getDetails = new ProgressForm(act, LocalizedStrings.getInstance().getString("wfrmm"));
			MobilBoom.getInstance().show(getDetails);

			ServerRequests.requestSongDetails(new ByteCallback() {
				public final void onData(byte[] data) {
					handleDetails(data);
				}
			}, similarSongs[getSelectedIndex()].getId2(), this);
		} else {
			Song res = songDetails[getSelectedIndex()];
			// For promo songs the cached Song's price string is replaced by a localized label each
			// time the menu opens.
			if (similarSongs[getSelectedIndex()].getPromo() == 1) {
				res.setPriceStr(LocalizedStrings.getInstance().getString("frlb"));
			}
			
			FileItem fl = new FileItem(songDetails[getSelectedIndex()]);
			Command[] coms = new Command[2];
			// Promo songs get the pay command and all others the buy command; both lead to
			// confirmDownload with the promo flag.
			coms[0] = similarSongs[getSelectedIndex()].getPromo() == 1
			           ? payCommand : buyCommand;
			coms[1] = returnCommand;
			fl.showMenu(coms, this);
		}
	}

	private void handleDetails(byte[] data) {
		Song[] response = null;
		// A reply that decodes to null or to an empty array is ignored, and no other screen is
		// shown.
		if ((response = (Song[])PacketParser.decode(data)) == null ||
			response.length == 0) {
			return;
		} else {
			// The reply is stored at the index selected when it arrives. requestDetails then runs
			// again to take the cached branch and open the menu, unless the progress action has
			// already run.
			songDetails[getSelectedIndex()] = response[0];
			if (detailsRequested) {
				return;
			}
			requestDetails();
		}
	}

	/**
	 * A song already in the purchase queue, or a queue with no capacity, ends with an info alert
	 * before any billing.
	 */
	public final void purchase(Song sg, final boolean promo, final Displayable returnScreen) {
		final FileItem fl = new FileItem(sg);

		if (PurchaseManager.getInstance().contains(fl)) {
			Alert alrt = new Alert("", LocalizedStrings.getInstance().getString("rerm2"),
					null, AlertType.INFO);
			MobilBoom.getInstance().show(alrt);
			return;
		}

		if (!PurchaseManager.getInstance().hasCapacity()) {
			Alert alrt = new Alert("", LocalizedStrings.getInstance().getString("fsfl2"),
					null, AlertType.INFO);
			MobilBoom.getInstance().show(alrt);
			return;
		}

		if (!promo) {
			try {
				// The price comes from the currently selected song's details. Only a true result
				// queues the download with its alert; a false result does nothing more.
				if (BillingManager.purchase(sg.getIndex(), BaseItem.mapTypeCode(100),
						songDetails[getSelectedIndex()].getPriceStr(), returnScreen)) {
					showResultAlert(fl, true);
				}
			} catch (BillingException e) {
				String errorCode;

				// Error code 7 still queues the download, with its alert suppressed, and chooses a
				// different message. Every billing error ends on a confirmation form that returns
				// to returnScreen whichever answer is given.
				if (e.getCode() == 7) {
					showResultAlert(fl, false);
					errorCode = LocalizedStrings.getInstance().getString("alrdp");
				} else {
					errorCode = LocalizedStrings.getInstance().getString("unker");
				}
				ConfirmForm cr = new ConfirmForm(errorCode, new BooleanCallback() {
					public final void onToggled(boolean value) {
						MobilBoom.getInstance().show(returnScreen);
					}
				}, returnScreen, false);
				MobilBoom.getInstance().show(cr);
				return;
			}
		} else {
			// Promo songs are not billed. The bonus is registered with an empty callback, so its
			// reply is ignored, and the download is queued at once.
			ServerRequests.registerBonus(new ByteCallback() {
				public final void onData(byte[] data) {
				}
			}, sg.getIndex(), 1);
			showResultAlert(fl, true);
		}
	}

	public final void commandAction(Command c, Displayable s) {
		if (c == backCommand) {
			MobilBoom.getInstance().show(previousScreen);
		} else if (c == detailsCommand) {
			requestDetails();
		} else if (c == returnCommand) {
			MobilBoom.getInstance().show(this);
		} else if (c == buyCommand || c == payCommand) {
			confirmDownload(songDetails[getSelectedIndex()],
							similarSongs[getSelectedIndex()].getPromo() == 1);
		}
	}

	private void confirmDownload(final Song sg, final boolean promo) {
		// Non-promo purchases stop here when the enabled setting is off; promo songs skip this
		// check.
		if (!SettingsManager.enabled && !promo) {
			EntryListForm.showConfirm();
			return;
		}
		String message = LocalizedStrings.getInstance().getString("cnfpr1") +
						(promo ? LocalizedStrings.getInstance().getString("cnfpr3")
								: LocalizedStrings.getInstance().getString("cnfpr2"));
		// The screen that is current now is captured, so both a refusal and the purchase flow
		// return to it.
		final Displayable currentScreen = MobilBoom.getDisplay().getCurrent();
		
		ConfirmForm cr = new ConfirmForm(message, new BooleanCallback() {
				public final void onToggled(boolean value) {
					if (value) {
						purchase(sg, promo, currentScreen);
					} else {
						MobilBoom.getInstance().show(currentScreen);
					}
				}
			}, currentScreen);
		cr.showDetails(sg.getName() + " - " + sg.getArtistName(),
					promo ? null : LocalizedStrings.getInstance().getString("prc") + ": " + sg.getPriceStr());
		MobilBoom.getInstance().show(cr);
	}

	/**
	 * A helper function which queues the download and decides what alert
	 * to show based on the returned code.
	 * 
	 * @param fl selected item 
	 * @param showAlert whether the chosen alert is shown
	 */
	private static void showResultAlert(BaseItem fl, boolean showAlert) {
		DownloadTask dw = new DownloadTask(fl);
		// The download is always enqueued, whether or not an alert is shown; the returned code
		// from 0 to 3 picks the alert's message.
		int position = PurchaseManager.getInstance().enqueue(dw, true);
		Alert second = null;

		switch (position) {
			case 0:
				second = new Alert("", LocalizedStrings.getInstance().getString("fsfl2"),
						null, AlertType.INFO);
				break;
			case 1:
				second = new Alert("", LocalizedStrings.getInstance().getString("fsfl1"),
					null, AlertType.INFO);
				break;
			case 2:
				second = new Alert("", LocalizedStrings.getInstance().getString("rerm2"),
						null, AlertType.INFO);
				break;
			case 3:
				second = new Alert("", LocalizedStrings.getInstance().getString("cmpwar"),
						null, AlertType.INFO);
				break;
		}

		if (showAlert) {
			MobilBoom.getInstance().show(second);
		}
	}
}
