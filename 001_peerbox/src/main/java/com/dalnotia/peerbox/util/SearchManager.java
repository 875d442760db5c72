/*
 * Static coordinator for searches. startSearch queues a protocol request, and a shared CustomTimer
 * calls processQueue every two seconds. processQueue sends only the newest request, as a catalog
 * request plus, when settings are initialised, a server search packet. The catalog callback fills
 * catalogResults and sets catalogDone. buildResults then merges catalog items and filtered
 * searchResults onto the ItemListCanvas.
 */
package com.dalnotia.peerbox.util;

import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.net.DonkeyServer;
import com.dalnotia.peerbox.net.ServerConnector;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.Packet;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.Downloadable;
import com.dalnotia.peerbox.util.InternalContainers.FileItem;
import com.dalnotia.peerbox.util.InternalContainers.FileRecord;
import com.dalnotia.peerbox.util.InternalContainers.ItemBatch;
import com.dalnotia.peerbox.visual.ItemListCanvas;
import com.dalnotia.peerbox.visual.SearchForm;

import java.util.Vector;

public final class SearchManager {

	// search state = 0 : a search is running; 1: idle
	private static int searchState = 1;

	private static int searchType = 2;

	private static int resultCount = 0;
	/**
	 * Set while results are pending. buildResults reuses the cached canvas only while this is
	 * false, and clears it after rebuilding.
	 */
	private static boolean searching = false;

	private static ItemListCanvas resultCanvas = null;

	private static String searchTerm = "";

	private static Vector searchResults = new Vector(0, 1);
	private static Vector history = new Vector(0, 1);

	private static int addedResults = 0;
	private static Vector displayedResults;

	/**
	 * One mebibyte (1048576 bytes), the unit for the per-type size limits in buildResults.
	 */
	private static int maxFileSize = 1048576;

	/**
	 * When true, buildResults blocks until catalogDone is set. catalogDone is cleared just before
	 * each catalog request and set by the catalog callback.
	 */
	private static boolean catalogSearching = false;
	private static boolean catalogDone = false;

	private static Vector catalogResults;

	/**
	 * Cleared when processQueue starts a search and set again only by resetSearchState, so new
	 * requests wait in the queue until the current search is reset.
	 */
	private static boolean canRunQueue = true;

	/**
	 * Collects requests between timer ticks. processQueue sends only the last one and discards the
	 * rest.
	 */
	private static Vector requestQueue = new Vector();

	// execution thread
	private static CustomTimer searchTimer = null;

	public static int getResultCount() {
		return resultCount;
	}

	public static void setResultCount(int newResultCount) {
		resultCount = newResultCount;
	}

	public static void startSearch(String searchText, int type) {
		searchTerm = searchText;
		queueRequest(type);
	}

	public static void stopTimer() {
		if (searchTimer != null) {
			searchTimer.stopTimer();
			searchTimer = null;
		}
	}

	/**
	 * Creates the polling timer on first use; it first fires after 2 s and then every 2 s. Types 4
	 * and 5 share the app search packet, and any other unknown type gets the general search
	 * request.
	 */
	private static void queueRequest(final int type) {
		// create execution thread if it is not set already
		if (searchTimer == null) {
			searchTimer = new CustomTimer();
			searchTimer.setListener(new Task() {
				@Override
				public void run() {
					processQueue();
				}
			});
			searchTimer.startTimer(2000L, false, 2000L);
		}
		switch (type) {
		case 0:
			requestQueue.addElement(new ProtocolRequest(Packet
					.createMp3Search(searchTerm), type, searchTerm));
			break;
		case 1:
			requestQueue.addElement(new ProtocolRequest(Packet
					.createVideoSearch(searchTerm), type, searchTerm));
			break;
		case 2:
			requestQueue.addElement(new ProtocolRequest(Packet
					.createImageSearch(searchTerm), type, searchTerm));
			break;
		case 3:
			requestQueue.addElement(new ProtocolRequest(Packet
					.createMidiSearch(searchTerm), type, searchTerm));
			break;
		case 4:
		case 5:
			requestQueue.addElement(new ProtocolRequest(Packet
					.createAppSearch(searchTerm), type, searchTerm));
			break;
		default:
			requestQueue.addElement(new ProtocolRequest(Packet
					.createSearchRequest(searchTerm), type, searchTerm));
			break;
		}
	}

	private static void beginSearching() {
		setSearching(true);
	}

	private static void setSearching(boolean val) {
		searching = val;
	}

	/**
	 * Returns the cached canvas when no search is pending; otherwise it rebuilds it. Catalog items
	 * go first, followed by at most 50 search results that pass the extension and size filters.
	 */
	public static ItemListCanvas buildResults() {
		if (!searching && resultCanvas != null)
			return resultCanvas;

		resultCanvas = null;
		System.gc();

		DebugLog.log("New result canvas has been created");

		int counter = -1;
		resultCanvas = ItemListCanvas.getInstance();
		resultCanvas.clear();

		int startIndex = searchResults.size() > 0 ? searchResults.size() : 0;
		counter = 0;
		addedResults = 0;
		displayedResults = new Vector();

		if (catalogSearching) {
			// wait until the catalog response has arrived
			while (!catalogDone) {
				try {
					// Sleeps 200 ms per check on the calling thread. The loop ends only when the
					// catalog callback sets catalogDone.
					Thread.sleep(200L);
				} catch (Exception ex) {
				}
			}

			if (catalogResults != null) {
				for (int i = 0; i < (catalogResults.size()); i++) {

					// Catalog songs are wrapped in a FileItem for display; other entries are cast
					// to BaseItem directly.
					if (catalogResults.elementAt(i) instanceof Song) {
						DebugLog
								.log("Adding to search results songs from catalog : "
										+ ((Song) catalogResults.elementAt(i))
												.getName()
										+ "_"
										+ ((Song) catalogResults.elementAt(i))
												.getArtistName() + ".mp3");

						FileItem fileItem = new FileItem(
								((Song) catalogResults.elementAt(i)));
						resultCanvas.addItem(fileItem);
						displayedResults.addElement(fileItem);

					} else {
						resultCanvas.addItem((BaseItem) catalogResults
								.elementAt(i));
						displayedResults.addElement(catalogResults
								.elementAt(i));
					}

					addedResults++;
					// Only catalog items raise resultCount here. Search results added below raise
					// addedResults alone.
					resultCount++;

				}
			}
		}
		// Without initialised settings no server search was sent, so only catalog items are shown.
		if (!SettingsManager.initialised) {
			searching = false;
			catalogResults = null;
			return resultCanvas;
		}

		// display at most 50 files at once
		int bound = addedResults + (searchResults.size() > 49 ? 50 : searchResults.size());
		DebugLog.log("Number of results :" + searchResults.size()
				+ "    counter will be set to  " + bound);
		DebugLog.log("<380>");

		for (; counter < searchResults.size() && addedResults < bound; counter++) {

			// check file type and size
			String fileName = ((FileRecord) searchResults.elementAt(counter))
					.getDisplayName();

			// A null name becomes a placeholder that matches none of the accepted extensions, so
			// the record is skipped.
			if (fileName == null)
				fileName = "1";

			if (!fileName.endsWith("mp3") && !fileName.endsWith(".mid")
					&& !fileName.endsWith(".midi") && !fileName.endsWith(".3gp")
					&& !fileName.endsWith(".jpg") && !fileName.endsWith(".jpeg")
					&& !fileName.endsWith(".bmp") && !fileName.endsWith(".gif")
					&& !fileName.endsWith(".png") && !fileName.endsWith(".mp4")
					&& !fileName.endsWith(".jar") && !fileName.endsWith(".sis"))
				// do not include in results
				continue;

			// Oversized files are logged and skipped: mp3 and mid over 10 MiB, 3gp and mp4 over 30
			// MiB, and image types over 20 MiB. For example, a 12582912-byte .mp3 exceeds 10485760
			// and is dropped.
			if ((((FileRecord) searchResults.elementAt(counter)).getSize() > 10
					* maxFileSize)
					&& (fileName.endsWith(".mp3") || fileName.endsWith(".mid"))) {
				DebugLog
						.log("Skipping file ,filesize is : "
								+ ((FileRecord) searchResults.elementAt(counter))
										.getSize());
			} else if ((((FileRecord) searchResults.elementAt(counter))
					.getSize() > 30 * maxFileSize)
					&& (fileName.endsWith(".3gp") || fileName.endsWith(".mp4"))) {
				DebugLog
						.log("Skipping file ,filesize is : "
								+ ((FileRecord) searchResults.elementAt(counter))
										.getSize());
			} else if ((((FileRecord) searchResults.elementAt(counter))
					.getSize() > 20 * maxFileSize)
					&& (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")
							|| fileName.endsWith(".png")
							|| fileName.endsWith(".gif") || fileName
							.endsWith(".bmp"))) {
				DebugLog
						.log("Skipping file ,filesize is : "
								+ ((FileRecord) searchResults.elementAt(counter))
										.getSize());
			} else {
				addedResults++;
				resultCanvas
						.addItem((BaseItem) searchResults.elementAt(counter));
				displayedResults.addElement(searchResults.elementAt(counter));

			}
		}

		searching = false;
		catalogResults = null;

		return resultCanvas;
	}

	public static int getAddedResults() {
		return addedResults;
	}

	public static Vector getDisplayedResults() {
		return displayedResults;
	}

	public static Vector getSearchResults() {
		return searchResults;
	}

	public static int getSearchState() {
		return searchState;
	}

	// reset search state
	public static void resetSearchState() {
		searchState = 1;
		canRunQueue = true;
	}

	public static void setSearchType(int type) {
		searchType = type;
	}

	public static int getSearchType() {
		return searchType;
	}

	public static Vector getHistory() {
		return history;
	}

	/**
	 * Resets the term, type, count and cached canvas, and empties results and history. The queue,
	 * catalog flags, addedResults and displayedResults are left as they are.
	 */
	public static void clearSearch() {
		searchTerm = "";

		searchType = 2;
		resultCount = 0;
		searching = false;

		resultCanvas = null;
		searchResults.removeAllElements();

		history.removeAllElements();
	}

	// catalog response handler
	private static void catalogRequestHandler(final byte[] catalogResponse) {
		String catalogMessage = "";

		// A null response means the catalog request failed. Only a problem message is logged and
		// catalogResults keeps its prior value, but catalogDone is still set so buildResults stops
		// waiting.
		if (catalogResponse != null) {
			Object response;
			response = PacketParser.decode(catalogResponse);

			catalogResults = new Vector();

			// A Song array is copied element by element. Any other decoded result is cast to
			// ItemBatch, and its Downloadable entries are copied in order.
			if (response instanceof Song[]) {
				for (int i = 0; i < ((Song[]) response).length; i++) {
					catalogResults.addElement(((Song[]) response)[i]);
				}
			} else {
				ItemBatch result = (ItemBatch) response;

				Downloadable[] list = (Downloadable[]) result.entries;

				for (int i = 0; i < list.length; i++) {
					catalogResults.addElement(list[i]);
				}
			}
			catalogMessage = "Got " + catalogResults.size()
					+ " results from catalog";
		} else
			catalogMessage = "Problems during catalog search !";

		DebugLog.log(catalogMessage);

		catalogDone = true;
		// Without initialised settings the catalog is the only source, so the search ends here and
		// the form is notified.
		if (!SettingsManager.initialised) {
			resetSearchState();
			SearchForm.getInstance().onSearchDone();
			return;
		}
	}

	public static synchronized void processQueue() {
		if ((!requestQueue.isEmpty()) && canRunQueue) {

			if (SettingsManager.initialised) {
				ServerConnector.getInstance().sendEmptyOfferFiles();
				ServerConnector.getInstance().setListener(
						SearchForm.getInstance());
			}

			clearSearch();
			canRunQueue = false;

			SearchForm.getInstance().clearCancel();

			searchState = 0;
			catalogSearching = false;

			searchResults.removeAllElements();
			resultCount = 0;

			final DonkeyServer connection = ServerConnector.getInstance()
					.getConnection();

			// In this branch the request stays queued and canRunQueue stays false, so it is sent
			// only after resetSearchState.
			if (connection == null
					&& SettingsManager.initialised) {
				DebugLog.log("Error ! Trying to search when disconnected !");
				searchState = 1;
				ServerConnector.getInstance().setListener(null);
			} else {
				// send message and set protocol reader
				final ProtocolRequest request = (ProtocolRequest) requestQueue
						.lastElement();

				// Types 1 and 2 use /Upload and type 3 uses /Ringtones. Types 0, 4, 5 and any
				// others keep /Catalog.
				String catalogPath = "/Catalog";

				switch (request.getIndex()) {
				case 1:
				case 2:
					catalogPath = "/Upload";
					break;
				case 3:
					catalogPath = "/Ringtones";
					break;
				case 4:
				case 5:
					catalogPath = "/Catalog";
				}

				final String path = catalogPath;

				requestQueue.removeAllElements();

				// reset before the request goes out, as its callback may set it at once
				catalogDone = false;
				ServerRequests.searchCatalog(new ByteCallback() {
					@Override
					public void onData(byte[] data) {
						onCatalogData(data);
					}
				}, request.getLabel(), request.getIndex(), path);

				// for these types the results wait for the catalog response
				switch (request.getIndex()) {
				case 0:
				case 1:
				case 2:
				case 3:
					if (SettingsManager.initialised) {
						connection.sendMessage(request.getProtocol());
					}
					// For types 0 to 3, buildResults must wait for the catalog answer.
					catalogSearching = true;
					break;
				default:
					if (SettingsManager.initialised) {
						connection.sendMessage(request.getProtocol());
					}
				}
				beginSearching();
			}
		} else if (requestQueue.isEmpty() && canRunQueue) {

			// An empty queue while running is allowed stops the timer. queueRequest creates a new
			// one on the next search.
			if (searchTimer != null)
				searchTimer.stopTimer();

			searchTimer = null;
		}
	}

	static void onCatalogData(final byte[] data) {
		catalogRequestHandler(data);
	}
}
