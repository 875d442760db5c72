/*
 * Holds and paints one purchase-list row for a download task, using the owning manager's highlight
 * color, row size and icons. setIndex sets the row's top y before painting. Tasks with source type
 * 2 or state 6 get a two-line song layout with an icon chosen from the source's kind or type code.
 * All other tasks get a file layout with name, formatted size and status. Further methods open a
 * similar-songs screen for the source or send it to the wish list.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.DownloadTask;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.InternalContainers.FileItem;
import com.dalnotia.peerbox.util.InternalContainers.MediaItem;
import com.dalnotia.peerbox.util.InternalContainers.SearchResult;
import com.dalnotia.peerbox.util.InternalContainers.TrackRecord;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a single entry in the purchase list.
 */
final class SongListItem {
	private int index;
	private Image icon;
	private DownloadTask item;
	private String sizeText;
	private int backgroundColor;
	private int textColor;
	private final PurchaseManager manager;
	
	public SongListItem(PurchaseManager manager, DownloadTask item, Image icon) {
		this.manager = manager;
		backgroundColor = 0x00FFFFFF;
		textColor = 0;
		this.item = item;
		this.icon = icon;
		manager.repaint();
	}
	
	/**
	 * Toggle the background color of this item.
	 */
	public final void toggleHighlight() {
		// The two states swap colors: a white background with black text becomes highlightColor
		// with white text, and back again.
		if (backgroundColor == manager.highlightColor) {
			backgroundColor = 0xFFFFFF;
			textColor = 0;
		} else {
			backgroundColor = manager.highlightColor;
			textColor = 0xFFFFFF;
		}
	}
	
	private void paintSongRow(Graphics g) {
		// entries in state 6 wrap a search result
		if (item.getState() == 6) {
			// These checks run in order and each can overwrite icon, so the last match wins; for
			// example, a source type 2 item with type code 10 always ends with the picture bullet,
			// whatever its kind.
			icon = manager.getStateIcon();
		}
		if (item.getSourceType() == 2 && item.getSource().getKind() == 1) {
			icon = manager.getAlbumIcon();
		}
		if (item.getSourceType() == 2 &&
				(item.getSource().getTypeCode() == 5 ||
						item.getSource().getTypeCode() == 11)) {
					icon = manager.getVideoIcon();
		}
		if (item.getSourceType() == 2 &&
				item.getSource().getKind() == 6) {
			icon = manager.getPlaylistIcon();
		}
		if (item.getSourceType() == 2 &&
						item.getSource().getTypeCode() == 10) {
			icon = ImageCache.getInstance().loadImage(
					"/bullet_picture.png");
		}
		
		g.setColor(backgroundColor);
		// Only highlighted rows get a filled rounded rectangle; normal rows paint no background.
		if (backgroundColor == manager.highlightColor) {
			g.fillRoundRect(3, index, manager.getListWidth() - 6,
						manager.getRowHeight(), 7, 7);
		}
		
		g.setColor(textColor);
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		g.drawImage(icon, 7, index + 5, Graphics.TOP | Graphics.LEFT);
		
		// The second line starts just past half the row height; with a row height of 30 it sits 16
		// pixels below the first.
		int vertFontGap = manager.getRowHeight()/2 + 1;
		
		// The bold first line is the artist or display name, chosen by source kind 1, 5 or 6;
		// state 6 rows draw the search result's artists instead.
		if (item.getSourceType() == 2 && item.getState() != 6) {
			if (item.getSource().getKind() == 1) {
				g.drawString(((FileItem)getItem().getSource()).getArtist(), 25, index, Graphics.TOP | Graphics.LEFT);
			}
			if (item.getSource().getKind() == 5) {
				g.drawString(((MediaItem)getItem().getSource()).getDisplayName(), 25, index, Graphics.TOP | Graphics.LEFT);
			}
			if (item.getSource().getKind() == 6) {
				g.drawString(((TrackRecord)getItem().getSource()).getArtist(), 25, index, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		if (item.getState() == 6) {
			g.drawString(((SearchResult)getItem().getSource()).getArtists(),
					25, index, Graphics.TOP | Graphics.LEFT);
		}
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		// For source type 2 the small second line joins the progress text with the song or title.
		// Any other row reaching here has state 6 and gets the localized hld label with the search
		// result's songs.
		if (item.getSourceType() == 2) {
			if (item.getSource().getKind() == 1) {
				g.drawString(item.getProgressText() + " | " + ((FileItem)getItem().getSource()).getSong(), 25, index + vertFontGap, Graphics.TOP | Graphics.LEFT);
			}
			if (item.getSource().getKind() == 5) {
				g.drawString(item.getProgressText() + " | " + ((MediaItem)getItem().getSource()).getDisplayName(), 25, index + vertFontGap, Graphics.TOP | Graphics.LEFT);
			}
			if (item.getSource().getKind() == 6) {
				g.drawString(item.getProgressText() + " | " + ((TrackRecord)getItem().getSource()).getDisplayTitle(), 25, index + vertFontGap, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.drawString(LocalizedStrings.getInstance().getString("hld") + " | " + ((SearchResult)getItem().getSource()).getSongs(), 25, index + vertFontGap, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public final void paintItem(Graphics g) {
		if (item.getSourceType() == 2 || item.getState() == 6) {
			paintSongRow(g);
			return;
		}
		
		g.setColor(backgroundColor);
		if (backgroundColor == manager.highlightColor) {
			g.fillRoundRect(3, index, manager.getListWidth() - 6,
						manager.getRowHeight(), 7, 7);
		}
		
		boolean kb = false;
		
		// Sizes under 1024*1024 bytes are shown in kilobytes, others in megabytes.
		if (item.getFileSize() < (1024*1024)) {
			kb = true;
		}
		
		double size = kb ? (item.getFileSize()/((double)1024)) : (item.getFileSize()/((double)(1024*1024)));
		
		sizeText = "" + size;
		
		int dotIndex = sizeText.indexOf('.');
		
		// The text is cut one digit after the point: 1536 bytes gives 1.5 Kb, and 2,500,000 bytes
		// gives 2.384185791015625, which is cut to 2.3 mb.
		dotIndex = (dotIndex + 2 < sizeText.length()) ? (dotIndex + 2) : (sizeText.length()); 
		sizeText = kb ? (sizeText.substring(0, dotIndex) + " " + LocalizedStrings.getInstance().getString("Kb")) : (sizeText.substring(0, dotIndex) + " " + LocalizedStrings.getInstance().getString("mb"));
		
		g.setColor(textColor);
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		g.drawImage(icon, 7, index + 5, Graphics.TOP | Graphics.LEFT);
		
		String str = item.getFileName();
		
		if (str.length() > 20) {
			str = str.substring(0, 20).trim() + "...";
		}
		
		int vertFontGap = manager.getRowHeight()/2 + 1;
		
		g.drawString(str, 25, index, Graphics.TOP | Graphics.LEFT);
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		// When isStale() is true the line shows size, separator, status and progress; otherwise it
		// shows the flunv label in red instead.
		if (item.isStale()) {
			g.drawString(sizeText + " | ", 25, index + vertFontGap, Graphics.TOP | Graphics.LEFT);
			// 20 plus 5 equals the size text's x of 25, so the status begins exactly where the
			// measured size part ends.
			int startOffset = 20 + g.getFont().stringWidth(sizeText + " | ");
			g.drawString(LocalizedStrings.getInstance().getString("stslbl") + item.getProgressText(), startOffset + 5, index + vertFontGap, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0x00F90706);
			g.drawString(LocalizedStrings.getInstance().getString("flunv"), 25, index + vertFontGap, Graphics.TOP | Graphics.LEFT);
			
		}
	}

	/**
	 * index is used as the row's top y coordinate in painting, not as a list position.
	 */
	public final void setIndex(int index) {
		this.index = index;
	}

	public final DownloadTask getItem() {
		return item;
	}

	public final void openSimilarSongs(Displayable prevs) {
		SimilarSongsScreen similar = new SimilarSongsScreen(getItem().getSource(), prevs);
		similar.show();
	}
	
	/**
	 * Asks the server to add this item to the wish list and informs the user.
	 */
	private void deleteItem() {
		// Nothing is removed from the list here; the source goes to the wish-list request and a
		// confirmation alert is shown.
		ServerRequests.addItemToWishList(getItem().getSource());
		Alert deleteAlert = new Alert(LocalizedStrings.getInstance().getString("cfrmt"), LocalizedStrings.getInstance().getString("atws"),
				null, AlertType.INFO);
		MobilBoom.getInstance().show(deleteAlert);
	}

	static void deleteEntry(SongListItem entry) {
		entry.deleteItem();
	}
}
