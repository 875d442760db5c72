package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.InternalContainers.DetailsView;
import com.dalnotia.peerbox.util.InternalContainers.Downloadable;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.util.InternalContainers.ItemBatch;
import com.dalnotia.peerbox.util.InternalContainers.MediaItem;
import com.dalnotia.peerbox.util.InternalContainers.TrackRecord;
import com.dalnotia.peerbox.visual.UserProfile.CatalogVotingList;
import com.dalnotia.peerbox.visual.RingTones.RingtoneListForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * This class shows the list of channel items underside a channel.
 * It supports paging as well as only displaying a list.
 * 
 */
public final class ChannelListForm implements CommandListener {
	/**
	 * Channel server address.
	 * This variable caches the channel server address which the data will be requested from.
	 */
	private String url;

	private Displayable screen;
	private DetailsView view;

	/**
	 * this variable indicates if paging should be used.
	 */
	private boolean paged = false;
	private int page;
	private int previousPage;
	private int pageCount;
	private int totalItems;
	private Command nextCommand;
	private Command prevCommand;
	private Command gotoCommand;
	private int loadedPage = -1;
	private boolean pageCountFixed = false;
	private String title;
	private Command[] extraCommands;
	private CommandListener itemListener;
	private Downloadable[] items;
	private boolean cancelled=false;
	private boolean fullView = false;
	private ChannelItemsForm menu;
	private int cachedPage = -1;
	private Downloadable[] cachedItems;
	private int iconSize;
	private int pageSize;
	private Command[] footerCommands;

	/**
	 * This constructor will create a channel list which supports paging.
	 *
	 * @param url URL to obtain data from.
	 * @param screen Previous screen to return on exited.
	 * @param title Title of the show.
	 * @param pageSize Count of items on each page.
	 */
	public ChannelListForm(String url, Displayable screen, String title, int pageSize){
		// Fields initialise the paging state; pages are numbered from 0.
		this.url = url;
		this.title = title;
		this.screen = screen;
		this.page = 0;
		// The first response's count is compared against this value. Any count other than pageSize
		// drops the (still empty) cache.
		totalItems = pageSize;

		// One value is sent as both iconH and iconW, so icons are square and 4 pixels narrower
		// than the screen.
		iconSize = MobilBoom.getInstance().getMainScreen().getWidth()-4;

		this.pageSize = pageSize;
	}

	/**
	 * This constructor will create a channel list with default paging properties
	 *
	 * @param url URL to obtain data from.
	 * @param screen Previous screen to return on exited.
	 * @param title Title of the show.
	 */
	public ChannelListForm(String url, Displayable screen, String title){
		this(url,screen,title,20);
	}

	/**
	 * This method will enable full screen mode in showing channel list.
	 */
	public final void enableFullView() {
		fullView = true;
	}

	public final void reload() {
		previousPage = page;
		loadPage();
	}

	/**
	 * This method will add a command listener to a channel item list.
	 * 
	 * @param itemListener The command listener to add on form.
	 */
	public final void setItemListener(final CommandListener itemListener) {
		this.itemListener = itemListener;
	}

	/**
	 * Adds some extra commands on list form.
	 * These Commands will be shown on forem as direct commands.
	 *
	 * @param extraCommands An array of extra commands which should be added on channel item list.
	 */
	public final void setExtraCommands(final Command[] extraCommands) {
		this.extraCommands = extraCommands;
	}

	/**
	 * Sets some <i>footer</i> commands on channel list.
	 * @param footerCommands Command list as footer commands.
	 */
	public final void setFooterCommands(final Command[] footerCommands) {
		this.footerCommands = footerCommands;
	}

	/**
	 * This method will load item list, if not exists in the cache.
	 */
	private void loadPage() {
		// The requested page is already in the view, so it is shown again without a request.
		if(loadedPage == page && view!= null) {
			MobilBoom.getInstance().show((Displayable) view);
			return;
		}
		// This is a one-entry cache swap: the cached page becomes current and the current page
		// becomes the cache. Moving back and forth between two pages then costs no request.
		if (page == cachedPage) {
			cachedPage = loadedPage;
			Downloadable[] swap = items;
			items = cachedItems;
			cachedItems = swap;
			showPage();
			return;
		}
		// Clear any earlier cancel so this response is not dropped. The progress thread and the
		// request run at the same time.
		cancelled = false;
		(new Thread(new PagedItemListLoader(this))).start();
		// Start is 1-based. With pageSize 20, page 0 asks Start=1 and page 2 asks Start=41.
		final int start = (page * pageSize) + 1;
		final int count = pageSize;
		ServerRequests.runHandlerByUrl(new ByteCallback() {
			public void onData(final byte[] data) {
	            onPageReceived(data);
            }
		},url+"&Start="+start+"&Count="+count+"&iconH="+iconSize+"&iconW="+iconSize);
	}

	/**
	 * This method will be called after receiving items from server for current page.
	 *
	 * @param data Received raw data.
	 */
	private void onPageReceived(final byte[] data) {

		// cancelled is set through setCancelled by the loading task, so a late response is
		// ignored.
		if(cancelled) {
			return;
		} else if(data == null) {
			DebugLog.log("Some error is occured in page downloading");
			ChannelListScreen.getInstance().showNotAvailable(screen);
			return;
		}
		Object resp = PacketParser.decode(data);
		if(resp instanceof ErrorResponse) {
			DebugLog.log("Critical error in paging !");
			MobilBoom.getInstance().show(screen);
			return;
		}
		ItemBatch response = (ItemBatch) resp;

		// The page being replaced becomes the single cached page.
		if(items != null) {
			cachedItems = items;
			cachedPage = loadedPage;
		}
		items = response.entries;
		// Lists whose URL contains "favorite" or "getfriends.ashx" (any case) have every item
		// marked hidden.
		if(url.toLowerCase().indexOf("favorite") != -1 || url.toLowerCase().indexOf("getfriends.ashx") != -1) {
			for (int i = 0; i < items.length; i++) {
				items[i].setHidden(true);
			}
		}
		// A changed total means the cached page may be out of date, so it is discarded.
		if (totalItems != -1 && totalItems != response.count) {
			cachedItems = null;
			cachedPage = -1;
		}

		totalItems = response.count;
		// Ceiling division: 45 items at 20 per page gives 3 pages. A count of 0 gives 0 pages.
		pageCount = totalItems/pageSize;
		if(totalItems % pageSize != 0){
			pageCount++;
		}
		if(pageCount == 1){
			paged = false;
		}
		// Paging is switched on only once, when the total differs from the number of items
		// returned. After that, pageCountFixed blocks it from happening again.
		if (totalItems != -1 && totalItems != items.length &&
		        !pageCountFixed) {
			paged = true;
			resetPaging(totalItems);
		}
		showPage();
	}

	/**
	 * Shows current downloaded saved item list.
	 * This method set upping of commands on list.
	 */
	private void showPage(){
		if(view == null){
			// The view type is picked from the runtime array type of the first page and never
			// changes later.
			view = (items instanceof MediaItem[]) ?
				(DetailsView) new ChannelList(title, screen, fullView)
					: (items instanceof TrackRecord[]) ?
			(DetailsView) new RingtoneListForm(title, screen, fullView)
			    : (DetailsView) new CatalogVotingList(title, screen);

			view.setCommandListener(this);
		} else {
			view.setTitle(title);
		}
		if(paged) {
			// Shows the page 1-based, e.g. index 1 of 3 reads as page 2.
			view.setSubtitle(LocalizedStrings.getString("page" +
					"") + ": " + (page + 1) + LocalizedStrings.getString("of")+pageCount);
		} else {
			view.setSubtitle("       ");
		}
		// Set before the commands are built so that loadPage's short-circuit and updateCommands
		// see the shown page.
		loadedPage = page;

		// Paging commands are created once. commandAction matches them by identity.
		if(nextCommand == null){
			nextCommand = new Command(LocalizedStrings.getString("nxtpg"),Command.OK,4);
			prevCommand = new Command(LocalizedStrings.getString("prvpg"),Command.OK,4);
			gotoCommand = new Command(LocalizedStrings.getString("gtpg"),Command.OK,4);
		}
		// Previous is offered only past the first page, next only before the last.
		view.setBackCommand(page != 0 ?
			prevCommand : null);
		view.setDefaultCommand(page < pageCount-1 ? nextCommand : null);

		view.setItems(items);

		updateCommands();
		view.clearItems();
		view.repaint();
		MobilBoom.getInstance().show((Displayable) view);
	}

	/**
	 * Readjust pager parameters.
	 *
	 * @param items Total count of items.
	 */
	private void resetPaging(final int items) {
		pageCount = items/pageSize;
		if(items % pageSize != 0){
			pageCount++;
		}
		page = 0;
		pageCountFixed = true;
	}

	public final void refresh() {
		// If the last page, other than the first, holds one item, the refresh targets the page
		// before it.
		if(loadedPage == pageCount-1 && loadedPage> 0 && items.length ==1){
			page--;
		}
		// Clearing both markers forces loadPage to make a server request.
		loadedPage = -1;
		cachedPage = -1;
		loadPage();
	}

	/**
	 * Paging commands are handled here; others go to itemListener, or are dropped if none is set.
	 */
	public final void commandAction(final Command c, final Displayable d) {
		if(c == nextCommand){
			previousPage = page;
			page++;
			loadPage();
		} else if(c== prevCommand){
			previousPage = page;
			page--;
			loadPage();
		} else if(c == gotoCommand) {
			showMenu();
		} else if(itemListener != null) {
			itemListener.commandAction(c,d);
		}
	}

	/**
	 * Gets The current active item of active screen.
	 *
	 * @return Active item.
	 */
	public final Downloadable getCurrentItem() {
		// Past the first page of a paged list, the view index is one ahead of items: index 5 maps
		// to items[4].
		int shift = (page != 0 && paged) ? 1 : 0;
		return items[view.getSelectedIndex()-shift];
	}

	public final int getPageCount() {
		return pageCount;
	}

	/**
	 * The page is not range-checked; i must lie in 0..pageCount-1.
	 */
	public final void gotoPage(final int i) {
		previousPage = page;
		page = i;
		loadPage();
	}

	private void showMenu() {
		// The menu is created once and refilled by loadItems on every show.
		if(menu == null) {
			menu = new ChannelItemsForm(this, (Displayable) view);
		}
		menu.loadItems();
		MobilBoom.getInstance().show(menu);
	}

	/**
	 * Adds or remove some commands on screen as a result of user action.
	 */
	private void updateCommands() {
		// Extra commands are removed first, then re-added only when the view has items.
		if(extraCommands != null) {
			for (int i = 0; i < extraCommands.length; i++) {
				view.removeCommand(extraCommands[i]);
            }
			if(view.getItemCount() != 0) {
				for (int i = 0; i < extraCommands.length; i++) {
	                view.addCommand(extraCommands[i]);
                }
			}
		}
		view.addCommands(footerCommands);
		if(!paged){
			view.removeCommand(prevCommand);
			view.removeCommand(nextCommand);
			view.removeCommand(gotoCommand);
			return;
		}
		// Remove before adding so repeated calls never duplicate paging commands.
		view.removeCommand(prevCommand);
		view.removeCommand(nextCommand);
		view.removeCommand(gotoCommand);
		if(page != 0){
			view.addCommand(prevCommand);
		}
		if(page < pageCount-1){
			view.addCommand(nextCommand);
		}
		view.addCommand(gotoCommand);
	}

	/*
	 * Accessors used by the page loading task.
	 */
	static boolean setCancelled(final ChannelListForm list, final boolean cancelled) {
		list.cancelled = cancelled;
		return cancelled;
	}

	static int setPage(final ChannelListForm list, final int page) {
		list.page = page;
		return page;
	}

	static int getPreviousPage(final ChannelListForm list) {
		return list.previousPage;
	}

	static DetailsView getView(final ChannelListForm list) {
		return list.view;
	}

	static Displayable getScreen(final ChannelListForm list) {
		return list.screen;
	}
}
