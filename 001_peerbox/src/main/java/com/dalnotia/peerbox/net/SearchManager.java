/*
 * Runs one media search at a time against two sources and shows the merged hits in a single list.
 * search resets the shared state, creates a ProxySearcher for the peer search and dispatches by
 * type: 0 videos, 1 music, 2 pictures, 3 ringtones. Each type sends a catalog request whose
 * handler fills results and the BaseForm list side by side, then sets searchDone and notifies the
 * static lock. addEd2kResults waits on that lock until the catalog part is finished, filters the
 * peer files by extension and appends them. Because both lists grow together, a list index always
 * points at the matching results element.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.util.InternalContainers.FileItem;
import com.dalnotia.peerbox.util.InternalContainers.FileRecord;
import com.dalnotia.peerbox.util.InternalContainers.ItemBatch;
import com.dalnotia.peerbox.util.InternalContainers.MediaItem;
import com.dalnotia.peerbox.util.InternalContainers.TrackRecord;
import com.dalnotia.peerbox.visual.BaseForm;
import com.dalnotia.peerbox.visual.ProgressForm;
import com.dalnotia.peerbox.visual.Details.DetailsScreenBase;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 *  Used to search for mobile compatible media in various categories
 */

public final class SearchManager {

	private Displayable returnScreen;
	/**
	 * Cleared when a catalog request is sent and set by its handler. addEd2kResults blocks while
	 * it is false.
	 */
	private boolean searchDone;
	private BaseForm resultList;
	/**
	 * Kept index-aligned with the rows of resultList. Every addItem is paired with one addElement,
	 * in the same order.
	 */
	private Vector results;
	private CommandMenu commandListener = new CommandMenu(this);
	private ProxySearcher client;
	private int searchType;
	/**
	 * Set by the cancel action, after which catalog callbacks drop their responses.
	 */
	private boolean cancelled;
	/**
	 * Stops the extra commands from being added twice when both the catalog part and the peer part
	 * produce rows.
	 */
	private boolean commandsAdded;

	private static SearchManager instance;

	private SearchManager() { }

	public static SearchManager getInstance() {
		if (instance == null) {
			instance = new SearchManager();
		}
		return instance;
	}

	/**
	 * Returns null when there is no list or it is empty. Otherwise the selected row index is
	 * looked up in results, which relies on the index alignment above.
	 */
	public final BaseItem getSelectedResult() {
		if (resultList == null || resultList.getItemCount() == 0) {
			return null;
		}
		return (BaseItem) results.elementAt(resultList.getSelectedIndex());
	}

	public final void setReturnScreen(Displayable s) {
		returnScreen = s;
	}

	/**
	 * While a details screen is showing, this only returns to the result list and keeps the search
	 * running. Otherwise it cancels the peer search and leaves for the return screen, or the main
	 * screen if none was set.
	 */
	public final void goBack() {

		if (MobilBoom.getDisplay().getCurrent() instanceof DetailsScreenBase) {
			MobilBoom.getInstance().show(resultList);
			return;
		}

		client.cancelSearch();

		if (returnScreen != null) {
			MobilBoom.getInstance().show(returnScreen);
		} else {
			MobilBoom.getInstance().show(
					MobilBoom.getInstance().getMainScreen());
		}
	}

	public final BaseForm getResultList() {
		return resultList;
	}

	/**
	 * The reset must come before dispatch. With resultList null, the first handler to get hits
	 * builds a fresh list instead of appending to the previous search's list.
	 */
	public final void search(String query, int resultType) {

		cancelled = false;
		results = new Vector();
		resultList = null;
		commandsAdded = false;

		commandListener.resetCommandState();

		client = new ProxySearcher(this);

		// When run, the action sets cancelled before cancelling the peer search, so a catalog
		// reply that arrives later is ignored.
		MobilBoom.getInstance().runAction(new Action() {
			public final void run() {
				cancelled = true;
				client.cancelSearch();
				goBack();
			}
		});

		searchType = resultType;

		switch (resultType) {

		case 1:
			searchMusic(query);
			break;

		case 0:
			searchVideos(query);
			break;

		case 2:
			searchPictures(query);
			break;

		case 3:
			searchRingtones(query);
			break;
			
		// An unknown type sends no request and goes straight back.
		default:
			DebugLog
					.log("Error ! Unknown search type requested in SearchManager: "
							+ resultType);
			goBack();
		}
	}

	private void searchMusic(String query) {

		searchDone = false;

		// Music is queried under "/Catalog" and decodes to Song[].
		ServerRequests.searchCatalog(new ByteCallback() {
			public final void onData(byte[] resp) {
				if (!cancelled) {
					handleMusicResult(PacketParser.decode(resp));
				}
			}
		}, query, 1, "/Catalog");

		client.search(query, 1);
	}

	/**
	 * A null or ErrorResponse result is only logged. In every branch searchDone is set and the
	 * lock is notified, so a waiting addEd2kResults never stays blocked on a failed catalog
	 * search.
	 */
	private void handleMusicResult(Object o) {

		if (o == null) {
			DebugLog.log("Problem during search in music catalog");
		} else {
			if (o instanceof ErrorResponse) {
				DebugLog.log("Error message received: "
						+ ((ErrorResponse) o).getMessage());
			} else {

				Song[] ch = (Song[]) o;

				// The list is created only when there is at least one hit. With none, it stays
				// null until addEd2kResults creates it.
				if (ch.length > 0) {
					createResultList();
				}

				for (int i = 0; i < ch.length; i++) {

					FileItem bi = new FileItem(ch[i]);

					results.addElement(bi);

					resultList.addItem(bi.getArtist(), bi.getSong(), bi
							.getSource().getImageData());
				}
			}
		}

		if (resultList != null && resultList.getItemCount() > 0) {
			addResultCommands();
		}

		searchDone = true;
		synchronized (lock) {
			lock.notifyAll();
		}

		if (resultList != null) {
			MobilBoom.getInstance().show(resultList);
		}

	}

	private void searchVideos(String query) {

		searchDone = false;

		ServerRequests.searchCatalog(new ByteCallback() {
			public final void onData(byte[] resp) {
				if (!cancelled) {
					handleVideoResult(PacketParser.decode(resp));
				}
			}
		}, query, 5, "/Upload");

		client.search(query, 0);
	}

	/**
	 * Serves both videos and pictures, since both decode to an ItemBatch of MediaItem entries.
	 */
	private void handleVideoResult(Object o) {

		if (o == null) {
			DebugLog.log("Problem during search in videos catalog");
		} else {
			if (o instanceof ErrorResponse) {
				DebugLog.log("Error message received: "
						+ ((ErrorResponse) o).getMessage());
			} else {
				ItemBatch batch = (ItemBatch) o;
				MediaItem[] ch = (MediaItem[]) batch.entries;

				if (ch.length > 0) {
					createResultList();
				}

				for (int i = 0; i < batch.entries.length; i++) {
					results.addElement(ch[i]);

					Image thb = ch[i].getThumbnail();

					// When there is no thumbnail, content types 5 and 11 get the video icon and
					// all other types get the image icon.
					if (thb == null) {
						if (ch[i].getContentType() == 5
								|| ch[i].getContentType() == 11
								) {
							thb = ImageCache.getInstance().loadImage(
									"/catalog_video.png");
						} else {
							thb = ImageCache.getInstance().loadImage(
									"/catalog_image.png");
						}
					}

					// This local hides the static lock field only inside the loop. The
					// synchronized block after the loop uses the field again.
					Image lock = null;
					if (ch[i].getContentType() == 11) {
						lock = ImageCache.getInstance().loadImage(
								"/bullet_dollar.png");
					}

					resultList.addItem(ch[i].getDisplayName(),
							LocalizedStrings.getInstance().getString("sizlbl")+ BaseItem.formatSize(ch[i].getSize()), thb,
							lock);
				}
			}
		}

		if (resultList != null && resultList.getItemCount() > 0) {
			addResultCommands();
		}

		searchDone = true;
		synchronized (lock) {
			lock.notifyAll();
		}

		if (resultList != null) {
			MobilBoom.getInstance().show(resultList);
		}
	}

	private void searchPictures(String query) {

		searchDone = false;

		// Pictures use the same "/Upload" path as videos, with a different number, and reuse
		// handleVideoResult.
		ServerRequests.searchCatalog(new ByteCallback() {
			public final void onData(byte[] resp) {
				if (!cancelled) {
					handleVideoResult(PacketParser.decode(resp));
				}
			}
		}, query, 10, "/Upload");

		client.search(query, 2);
	}

	/**
	 * Ringtones are queried under "/Ringtones", and every row gets the same ringtone icon.
	 */
	private void searchRingtones(String query) {

		searchDone = false;

		ServerRequests.searchCatalog(new ByteCallback() {
			public final void onData(byte[] resp) {
				if (!cancelled) {
					handleRingtoneResult(PacketParser.decode(resp));
				}
			}
		}, query, 6, "/Ringtones");

		client.search(query, 3);
	}

	private void handleRingtoneResult(Object o) {

		if (o == null) {
			DebugLog.log("Problem during search in ringtone catalog");
		} else if (o instanceof ErrorResponse) {
			DebugLog.log("Error message received: "
					+ ((ErrorResponse) o).getMessage());
		} else {

			ItemBatch batch = (ItemBatch) o;
			TrackRecord[] ch = (TrackRecord[]) batch.entries;

			if (ch.length > 0) {
				createResultList();
			}

			for (int i = 0; i < batch.entries.length; i++) {
				results.addElement(ch[i]);
				resultList.addItem(ch[i].getDisplayName(), LocalizedStrings.getInstance().getString("sizlbl")+ BaseItem
						.formatSize(ch[i].getSize()), ImageCache.getInstance()
						.loadImage("/ringtone_com.png"));
			}
		}

		if (resultList != null && resultList.getItemCount() > 0) {
			addResultCommands();
		}

		searchDone = true;
		synchronized (lock) {
			lock.notifyAll();
		}

		if (resultList != null) {
			MobilBoom.getInstance().show(resultList);
		}
	}

	/**
	 * Builds a new list wired to commandListener with only the main commands. Its subtitle stays
	 * until addEd2kResults clears it when the peer part arrives.
	 */
	private void createResultList() {
		resultList = new BaseForm(LocalizedStrings.getInstance().getString("fsft"), false);
		resultList.setCommandListener(commandListener);

		Command[] mainCommands = commandListener.getMainCommands();
		for (int i = 0; i < mainCommands.length; i++) {
			resultList.addCommand(mainCommands[i]);
		}
		resultList.setCommandMenu(commandListener);
		resultList.setSubtitle(LocalizedStrings.getInstance().getString("recmr"));
	}

	/**
	 * Adds the extra commands and makes the first one the default command, if there is one.
	 */
	private void addResultCommands() {
		Command[] extraCommands = commandListener.getExtraCommands();
		for (int i = 0; i < extraCommands.length; i++) {
			resultList.addCommand(extraCommands[i]);
		}
		if (extraCommands.length > 0) {
			resultList.setDefaultCommand(extraCommands[0]);
		}
		commandsAdded = true;
	}

	/**
	 * The shared monitor between the catalog handlers and addEd2kResults.
	 */
	public static final Object lock = new Object();

	public final void addEd2kResults(Vector files) {

		DebugLog.log("Addind ed2k results to the list");

		// checked while holding the lock, so a catalog answer that arrives just now cannot notify before the wait
		synchronized (lock) {
			// If the catalog part has already finished, no wait happens. An interrupt is swallowed
			// and the method carries on.
			if (!searchDone) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}

		// The catalog part found nothing, so the peer hits need a list of their own.
		if (resultList == null) {
			createResultList();
		}

		if (files != null) {
			for (int i = 0; i < files.size(); i++) {

				String fn = ((FileRecord) files.elementAt(i)).getDisplayName()
						.toLowerCase();

				// Only names with these media extensions are kept, compared in lower case. For
				// example, "Clip.MP4" becomes "clip.mp4" and is kept, while "notes.txt" is skipped
				// and added to neither list.
				if (!fn.endsWith(".3gp")
						&& !fn.endsWith(".mp4") 
						&& !fn.endsWith(".jpg")
						&& !fn.endsWith(".jpeg")
						&& !fn.endsWith(".png") 
						&& !fn.endsWith(".bmp")
						&& !fn.endsWith(".mp3") 
						&& !fn.endsWith(".mid") 
						&& !fn.endsWith(".midi")
					) {
					DebugLog.log("Skipping file: " + fn);
					continue;
				}

				results.addElement(files.elementAt(i));

				resultList.addItem(((FileRecord) files.elementAt(i))
						.getDisplayName(), LocalizedStrings.getInstance().getString("sizlbl")+ BaseItem
						.formatSize(((FileRecord) files.elementAt(i))
								.getSize()), getTypeIcon());
			}
		}

		// If the catalog part already added the extra commands, they are not added again.
		if (resultList.getItemCount() > 0 && !commandsAdded) {
			addResultCommands();
		}

		resultList.setSubtitle("");

		// A progress form still on screen means no catalog list was shown, so the list is shown
		// now. Otherwise the visible list is repainted with its new rows.
		if (MobilBoom.getDisplay().getCurrent() instanceof ProgressForm) {
			MobilBoom.getInstance().show(resultList);
		} else {
			resultList.repaint();
		}
	}

	/**
	 * Picks the row icon from the current search type. Unknown types get the music bullet.
	 */
	private Image getTypeIcon() {

		String iconFilename = "";
		switch (searchType) {
		case 1:
			iconFilename = "/bullet.png";
			break;

		case 0:
			iconFilename = "/bullet_video.png";
			break;

		case 2:
			iconFilename = "/bullet_picture.png";

			break;

		case 3:
			iconFilename = "/bullet_ringtone.png";

			break;
			
		default:
			iconFilename = "/bullet.png";

		}

		return ImageCache.getInstance().loadImage(iconFilename);
	}

}
