/*
 * Turns one binary response packet into domain objects. decode reads a header made of a signature
 * byte, a type byte and a four-byte little-endian length, then hands the shared DataInputStream to
 * the parser for that type. Container parsers (all catalogs, app entry, root arrays) read nested
 * headers and call the same parsers again. Every parser must consume exactly its own fields in
 * wire order, or every later field is misread. Some parsers return objects, while others only
 * write static state in SettingsManager, MobilBoom and BillingManager. Most failures are logged
 * and become null or a partly filled result rather than an exception.
 */
package com.dalnotia.peerbox.protocol;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.domain.Album;
import com.dalnotia.peerbox.domain.AlbumDetails;
import com.dalnotia.peerbox.domain.Artist;
import com.dalnotia.peerbox.domain.Category;
import com.dalnotia.peerbox.domain.NamedItem;
import com.dalnotia.peerbox.domain.Navigator;
import com.dalnotia.peerbox.domain.Page;
import com.dalnotia.peerbox.domain.PromoItem;
import com.dalnotia.peerbox.domain.Section;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.domain.StringPair;
import com.dalnotia.peerbox.util.Billing.BillingManager;
import com.dalnotia.peerbox.util.Billing.PurchaseInfo;
import com.dalnotia.peerbox.util.CryptoUtil;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.InternalContainers.DialogData;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.util.InternalContainers.IconEntry;
import com.dalnotia.peerbox.util.InternalContainers.ItemBatch;
import com.dalnotia.peerbox.util.InternalContainers.KeyValueLists;
import com.dalnotia.peerbox.util.InternalContainers.LabelIdLists;
import com.dalnotia.peerbox.util.InternalContainers.ListEntry;
import com.dalnotia.peerbox.util.InternalContainers.MediaItem;
import com.dalnotia.peerbox.util.InternalContainers.ProfileInfo;
import com.dalnotia.peerbox.util.InternalContainers.TrackRecord;
import com.dalnotia.peerbox.util.InternalContainers.VectorPair;
import com.dalnotia.peerbox.util.MessageRecord;
import com.dalnotia.peerbox.visual.Channels.ChannelItem;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Holds no state of its own; every parser is static, so decode is called without an instance.
 */
public final class PacketParser {

	public PacketParser() {
	}

	/**
	 * Returns null for null input, for a header that readHeader rejects, for an unhandled type, or
	 * for undecodable image data. Otherwise it returns whatever the chosen parser returns, which
	 * may itself be null or only partly filled.
	 */
	public static Object decode(final byte[] data) {
		if(data == null) {
			return null;
		}

		Object response = null;

		// Byte array Input Stream
		final ByteArrayInputStream bais = new ByteArrayInputStream(data);

		// Data Input Stream
		final DataInputStream dis = new DataInputStream(bais);

		// Only the type from this header steers parsing. Each parser finds the extent of its body
		// from counts and flags inside it, not from the header's length field.
		final SequenceHolder packetHeader = readHeader(dis);

		if(packetHeader == null) {
			return null;
		}

		try {
		// For example, a packet starting 0xAA 0x06 followed by four length bytes is dispatched to
		// parseAlbum.
		switch(packetHeader.getSequence()) {
			case 1: {
				response = parseAllCatalogs(dis);
				break;
			}
			case 2: {
				response = parseSongs(dis);
				break;
			}
			case 6: {
				response = parseAlbum(dis);
				break;
			}
			case 5: {
				response = parseListData(dis);
				break;
			}
			case 10: {
				response = parseAlbumArtistArray(dis);
				break;
			}
			case 12: {
                response = parseBuffer(dis);
				break;
			}
			case 14: {
				response = parseMessages(dis);
				break;
			}
			case 7: {
				response = parseErrorMessage(dis);
				break;
			}
			case 33: {
				response = parseBrowse(dis);
				break;
			}
			case 34: {
				response = parseVideoList(dis);
				break;
			}
			case 37: {
				response = parseUserProfiles(dis);
				break;
			}
			case 32: {
				response = parseChannelsRoot(dis);
				break;
			}
			case 49: {
				response = parseRingtoneRoot(dis);
				break;
			}
			case 50: {
				response = parseRingtoneList(dis);
				break;
			}
			case 36: {
				response = parseRating(dis);
				break;
			}
			case 17: {
				response = parseInterests(dis);
				break;
			}
			case 38: {
				response = parseUserStats(dis);
				break;
			}
			case 18: {
				response = parseStringPairs(dis);
				break;
			}
			case 66: {
				response = parseTrivia(dis);
				break;
			}
			case 16: {
				response = parseAppEntry(dis);
			}
			default: {
				break;
			}
		}
		}
		catch(final IllegalArgumentException iae) {
			// Image.createImage throws IllegalArgumentException for bytes it can't decode. Because
			// no parser catches it, one bad thumbnail discards the whole response.
			DebugLog.log("Invalid image data in packet");
			response = null;
		}

		// A failure to close is only logged, so an already parsed result is still returned.
		try {
			dis.close();
		}
		catch(final Exception e) {
			DebugLog.log("exception in closing stream");
		}

		return response;
	}

	/**
	 * Layout: an id, the question id, one skipped byte, a format byte used as the timeout, then a
	 * string count followed by title, text, hint and the options. Any IOException gives null.
	 */
	private static DialogData parseTrivia(final DataInputStream dis) {
		final DialogData tq;
		try {
			tq = new DialogData((int)readLength(dis));
			final int questionId = (int)readLength(dis);
			tq.setSelected(questionId);
			dis.readByte();
			final byte format = dis.readByte();
			tq.setTimeout(format);
			// The count covers title, text and hint plus the options, so four is the least that
			// leaves one option. For example, a count of 6 yields the three header strings and 3
			// options.
			final int ansCount = readCount(dis);
			if(ansCount < 4) {
				DebugLog.log("Trivia contains less than 4 strings !");
				return null;
			}
			tq.setTitle(readString(dis));
			tq.setText(readString(dis));
			tq.setHint(readString(dis));
			final String[] ans = new String[ansCount - 3];
			for(int i = 0; i < (ansCount - 3); i++) {
				ans[i] = readString(dis);
			}
			tq.setOptions(ans);
			return tq;
		}
		catch(final IOException iox) {
			DebugLog.log("Error in parsing trivia question");
		}
		return null;
	}

	/**
	 * Each pair arrives id first and label second.
	 */
	private static LabelIdLists parseStringPairs(final DataInputStream dis) {
		final LabelIdLists sp = new LabelIdLists();

		try {
			final int tanglesCount = readCount(dis);

			sp.labels = new String[tanglesCount];
			sp.ids = new String[tanglesCount];

			for(int i = 0; i < tanglesCount; i++) {
				sp.ids[i] = readString(dis);
				sp.labels[i] = readString(dis);
			}
		}
		catch(final IOException iox) {
			return null;
		}

		return sp;
	}

	/**
	 * Reads a composite startup packet made of two nested packets (types 8 and 65) and three
	 * type-12 buffers. Its results go only into static fields, and the return value just signals
	 * success or failure.
	 */
	private static Object parseAppEntry(final DataInputStream dis) {
		try {
			// A leading four-byte value is read and dropped.
			readLength(dis);

			// config files and billing list, in either order
			for(int j = 0; j < 2; j++) {
				// Exactly two nested packets are read here. A null header makes getSequence throw
				// NullPointerException, which the catch-all below turns into a null result.
				final SequenceHolder sh = readHeader(dis);

				switch(sh.getSequence()) {
					case 8: {
						final StringPair[] pairs = parseConfigFiles(dis);
						SettingsManager.getInstance().setPeers(pairs);
						break;
					}
					case 65: {
						parseBillingList(dis);
						break;
					}
					default: {
						break;
					}
				}
			}

			SequenceHolder sh = readHeader(dis);
			if(sh.getSequence() != 12) {
				DebugLog.log("Incorrect packet type is received. Buffer is expected ");
				throw(new IOException());
			}

			// Each of the three buffers is trimmed and parsed as a decimal int. Text such as "
			// 42\n" gives 42, while non-numeric or null text fails the whole entry.
			final String loadReachedString = parseBuffer(dis);
			SettingsManager.loadCount = Integer.parseInt(loadReachedString.trim());

			sh = readHeader(dis);
			if(sh.getSequence() != 12) {
				DebugLog.log("Incorrect packet type is received. Buffer is expected ");
				throw(new IOException());
			}

			final String loadResetString = parseBuffer(dis);
			SettingsManager.pendingCount = Integer.parseInt(loadResetString.trim());

            sh = readHeader(dis);
            if(sh.getSequence() != 12) {
                DebugLog.log("Incorrect packet type is received. Buffer is expected ");
                throw(new IOException());
            }

            final String appVersion = parseBuffer(dis);
            MobilBoom.getInstance().appVersion = Integer.parseInt(appVersion.trim());
		}
		catch(final Exception e) {
			DebugLog.log("Problem in parsing AppEntry handler");
			return null;
		}

		// A fresh Object is only a non-null success marker; the data itself lives in the static
		// fields set above.
		return new Object();
	}

	private static KeyValueLists parseInterests(final DataInputStream dis) {
		// Keys and values arrive interleaved, key first, into two parallel arrays of the same
		// length. Any exception in the loop returns null rather than a partial result.
		final KeyValueLists kvl = new KeyValueLists();

		try {
			final int interestsCount = readCount(dis);
			kvl.keys = new String[interestsCount];
			kvl.values = new String[interestsCount];
			for(int i = 0; i < interestsCount; i++) {
				kvl.keys[i] = readString(dis);
				kvl.values[i] = readString(dis);
			}
		}

		catch(final Exception e) {
			DebugLog.log("Critical error in parsing interests");
			return null;
		}

		return kvl;
	}

	/**
	 * The first field goes into count. The second sizes the array and sets how many profile
	 * records follow in this packet, and an IOException in any record drops the whole batch.
	 */
	private static ItemBatch parseUserProfiles(final DataInputStream dis) {
		final ItemBatch pbi;
		try {
			int pageSize;
			int userCount;

			pbi = new ItemBatch();
			pbi.count = (int)(readLength(dis));
			pageSize = readCount(dis);
			userCount = pageSize;
			pbi.entries = new ProfileInfo[userCount];

			for(int i = 0; i < userCount; i++) {
				pbi.entries[i] = parseUserProfile(dis);
			}
		}
		catch(final IOException iox) {
			DebugLog.log(("IOError in parsing user profiles : ") + iox.toString());
			return null;
		}
		return pbi;
	}

	/**
	 * Fields come in fixed order: seven strings, age and post count as four-byte values, then an
	 * optional photo. After that come single bytes for level, status, friend count, online and
	 * verified flags, plus one trailing byte.
	 */
	private static ProfileInfo parseUserProfile(final DataInputStream dis) throws IOException {
		final ProfileInfo pi = new ProfileInfo();
		pi.setUserKey(readString(dis));
		pi.setName(readString(dis));
		pi.setHeadline(readString(dis));
		pi.setCity(readString(dis));
		pi.setCountry(readString(dis));

		pi.setInterests(readString(dis));
		pi.setAbout(readString(dis));

		pi.setAge((int)(readLength(dis)));
		pi.setPostCount((int)(readLength(dis)));
		final boolean hasPhoto = (dis.readByte() == 1);
		// Photo bytes follow only when the flag byte is exactly 1. Any other value means the next
		// byte is already the level.
		if(hasPhoto) {
			final byte[] ba = readBytes(dis);
			final Image photo = Image.createImage(ba, 0, ba.length);
			pi.setAvatar(photo);
		}

		pi.setLevel(dis.readByte());
		pi.setStatus(dis.readByte());

		pi.setFriendCount(dis.readByte());

		pi.setOnline((dis.readByte() == 1));
		pi.setVerified((dis.readByte() == 1));
		pi.setLoaded(true);
		// The trailing byte ends each record and is skipped, so the next profile starts on its own
		// first field.
		dis.readByte();

		return pi;
	}

	/**
	 * Reads exactly five four-byte little-endian values, in wire order, into a fresh array.
	 */
	private static int[] parseUserStats(final DataInputStream dis) {
		final int[] data = new int[5];
		try {
			for(int i = 0; i < 5; i++) {
				data[i] = (int)(readLength(dis));
			}
		}
		catch(final IOException iox) {
			DebugLog.log("Error in parsing user stats");
			return null;
		}
		return data;
	}

	/**
	 * The first field goes into count and the entries come from parseRingtones. An IOException in
	 * any entry drops the whole batch.
	 */
	private static ItemBatch parseRingtoneList(final DataInputStream dis) {
		final ItemBatch rba;
		try {
			rba = new ItemBatch();
			rba.count = (int)readLength(dis);
			rba.entries = parseRingtones(dis);
		}
		catch(final IOException iox) {
			DebugLog.log("Error in ringtone list parsing");
			return null;
		}
		return rba;
	}

	private static TrackRecord[] parseRingtones(final DataInputStream dis) throws IOException {
		final int count = readCount(dis);
		final TrackRecord[] ringtones = new TrackRecord[count];
		// Every ringtone parsed from this list is marked online.
		for(int i = 0; i < count; i++) {
			ringtones[i] = parseRingtone(dis);
			ringtones[i].setOnline(true);
		}
		return ringtones;
	}

	private static TrackRecord parseRingtone(final DataInputStream dis) throws IOException {
		final TrackRecord mi = new TrackRecord();
		mi.setId(readLength(dis));
		mi.setTrackNumber(dis.readByte());
		// Six bytes are joined without zero padding: bytes 12, 5, 9, 14, 30, 0 give "12/5/9
		// 14:30:0". Bytes are signed, so values above 127 print as negatives.
		final StringBuffer uploadDate = new StringBuffer();
		uploadDate.append(dis.readByte());
		uploadDate.append("/");
		uploadDate.append(dis.readByte());
		uploadDate.append("/");
		uploadDate.append(dis.readByte());
		uploadDate.append(" ");
		uploadDate.append(dis.readByte());
		uploadDate.append(":");
		uploadDate.append(dis.readByte());
		uploadDate.append(":");
		uploadDate.append((dis).readByte());
		final String sUploadDate = uploadDate.toString();
		// The assembled date text is stored through setGenre.
		mi.setGenre(sUploadDate);
		mi.setVolume((dis.readByte()));
		mi.setLocked(dis.readByte() != 0);
		mi.setStarred(dis.readByte() != 0);
		mi.setYear(dis.readByte());
		mi.setDuration((int)(readLength(dis)));
		mi.setSize(readLength(dis));
		mi.setTitle(readString(dis));
		mi.setArtist(readString(dis));
		return mi;
	}

	private static int[] parseRating(final DataInputStream dis) {
		// Two four-byte values in order, the first at index 0 and the second at index 1; null on
		// IOException.
		final int[] rate = new int[2];
		try {
			rate[0] = (int)(readLength(dis));
			rate[1] = (int)(readLength(dis));
		}
		catch(final IOException iox) {
			DebugLog.log("Error in rating packet parsing");
			return null;
		}
		return rate;
	}

	/**
	 * A leading total is read first, then a count that sizes the array. Every entry must parse, or
	 * the method returns null.
	 */
	private static ChannelItem[] parseBrowse(final DataInputStream dis) {
		ChannelItem[] videos = null;
		try {
			final int total = (int)(readLength(dis));

			final int portionSize = readCount(dis);
			videos = new ChannelItem[portionSize];
			for(int i = 0; i < portionSize; i++) {
				videos[i] = parseBrowseEntry(dis);
			}
		}
		catch(final IOException iox) {
			DebugLog.log("Error in browse parsing");
			return null;
		}
		return videos;
	}

	/**
	 * Only the position, the author (stored as the name) and an optional thumbnail go into the
	 * item. The byte after the position, the six date bytes, the title and the album title are
	 * still read so the stream stays in step for the next entry.
	 */
	private static ChannelItem parseBrowseEntry(final DataInputStream dis) throws IOException {
		final ChannelItem mrr = new ChannelItem();
		mrr.setPosition((int)(readLength(dis)));
		dis.readByte();

		final StringBuffer uploadDate = new StringBuffer();
		uploadDate.append(dis.readByte());
		uploadDate.append("/");
		uploadDate.append(dis.readByte());
		uploadDate.append("/");
		uploadDate.append(dis.readByte());
		uploadDate.append(" ");
		uploadDate.append(dis.readByte());
		uploadDate.append(":");
		uploadDate.append(dis.readByte());
		uploadDate.append(":");
		uploadDate.append((dis).readByte());
		final String sUploadDate = uploadDate.toString();

		final String author = readString(dis);
		mrr.setName(author);
		final String title = readString(dis);
		final String albumTitle = readString(dis);

		final boolean isExistThumb = (dis.readByte() == 1);
		if(isExistThumb) {
			final byte[] buffer = readBytes(dis);
			final Image thumb = Image.createImage(buffer, 0, buffer.length);
			mrr.setIcon(thumb);
		}
		return mrr;
	}

	/**
	 * The server error is returned as a normal decoded object, not thrown, so callers must check
	 * for an ErrorResponse themselves. Layout is a four-byte code followed by a text string.
	 */
	private static ErrorResponse parseErrorMessage(final DataInputStream dis) {
		ErrorResponse sm;
		try {
			sm = new ErrorResponse();
			final int code = (int)(readLength(dis));
			sm.setCode(code);
			final String text = readString(dis);
			sm.setMessage(text);

			DebugLog.log("Sermer message text: " + sm.getMessage() + " Code: " + sm.getCode());
		}
		catch(final IOException iox) {
			DebugLog.log("Error in parsing erro message");
			return null;
		}

		return sm;
	}

	/**
	 * count comes from the first field and entries from parseVideos. An IOException in any video
	 * drops the whole batch.
	 */
	private static ItemBatch parseVideoList(final DataInputStream dis) {
		final ItemBatch vba;
		try {
			vba = new ItemBatch();
			vba.count = (int)(readLength(dis));
			vba.entries = parseVideos(dis);
		}
		catch(final IOException iox) {
			DebugLog.log("Error in video list parsing");
			return null;
		}
		return vba;
	}

	private static MediaItem[] parseVideos(final DataInputStream dis) throws IOException {
		MediaItem[] videos = null;

		// Every video parsed from this list is marked online.
		final int portionSize = readCount(dis);
		videos = new MediaItem[portionSize];
		for(int i = 0; i < portionSize; i++) {
			videos[i] = parseVideo(dis);
			videos[i].setOnline(true);
		}
		return videos;
	}

	/**
	 * The title and thumbnail strings are consumed ahead of the categories, but only the category
	 * array is returned. The category whose index equals defaultCat is marked selected: with
	 * defaultCat 3 and categories 1, 3, 7, the second one is selected, and if none matches, none
	 * is.
	 */
	private static ListEntry[] parseChannelsRoot(final DataInputStream dis) {
		ListEntry[] categories = null;
		String title = null;
		String thumbnail = null;
		try {
			title = readString(dis);
			thumbnail = readString(dis);
			final int defaultCat = (int)readLength(dis);
			final int catCount = readCount(dis);
			categories = new ListEntry[catCount];
			for(int i = 0; i < categories.length; i++) {
				categories[i] = parseCategory(dis);
				if(categories[i].getIndex() == defaultCat) {
					categories[i].setSelected(true);
				}
			}
		}
		catch(final IOException iox) {
			DebugLog.log("Error in parsing channels root header");
			return null;
		}
		return categories;
	}

	/**
	 * Mixes two integer encodings: most four-byte fields use readLength, while size and content
	 * type go through readUnsignedInt.
	 */
	private static MediaItem parseVideo(final DataInputStream dis) throws IOException {
		final MediaItem mi = new MediaItem();
		final long id = readLength(dis);
		mi.setId(id);
		final StringBuffer uploadDate = new StringBuffer();
		// A signed byte is at most 127, so the year byte always gets 2000 added; 9 becomes 2009.
		int year = dis.readByte();
		if(year < 2000) {
			year += 2000;
		}
		final int month = dis.readByte();
		// The day byte is read third but printed first, giving day/month/year. Bytes 9, 4, 25, 18,
		// 5 become "25/4/2009 18:5".
		uploadDate.append(dis.readByte());
		uploadDate.append("/");
		uploadDate.append(month);
		uploadDate.append("/");
		uploadDate.append(year);
		uploadDate.append(" ");
		uploadDate.append(dis.readByte());
		uploadDate.append(":");
		uploadDate.append(dis.readByte());
		// The seconds byte is read only to advance the stream and does not enter the note.
		final byte seconds = dis.readByte();
		final String sUploadDate = uploadDate.toString();
		mi.setNote(sUploadDate);
		// Duration is kept as the decimal text of the four-byte value.
		mi.setDuration(String.valueOf(readLength(dis)));
		// The size and the content type use little-endian unsigned reads, not readLength.
		final long size = readUnsignedInt(dis);
		mi.setSize(size);
		mi.setContentType((int)readUnsignedInt(dis));
		mi.setCount((int)(readLength(dis)));
		final byte canRate = dis.readByte();
		mi.setIndex(dis.readByte());
		mi.setRank(dis.readByte());
		mi.setTitle(readString(dis));
		mi.setHint(readString(dis));
		mi.setGenre(readString(dis));

		// Any nonzero flag byte means thumbnail bytes follow.
		if(dis.readByte() != 0) {
			final byte[] buffer = readBytes(dis);
			final Image thumb = Image.createImage(buffer, 0, buffer.length);
			mi.setThumbnail(thumb);
		}
		return mi;
	}

	/**
	 * Two counted lists arrive back to back: categories (id and title), then root entries. Both
	 * vectors are returned together, or null if either list fails.
	 */
	private static VectorPair parseRingtoneRoot(final DataInputStream dis) {
		Vector rlist = null;
		Vector rootList = null;

		DebugLog.log("Starting to parse Ringtone root packet");

		try {
			int listSize = readCount(dis);
			rlist = new Vector(listSize);
			for(int i = 0; i < listSize; i++) {
				final ListEntry category = parseCategory(dis);
				rlist.addElement(category);
				DebugLog.log("Category has been added");
			}

			listSize = readCount(dis);
			rootList = new Vector(listSize);
			for(int i = 0; i < listSize; i++) {
				final IconEntry rootEntry = parseRootEntry(dis);
				rootList.addElement(rootEntry);
				DebugLog.log("Root entry has been added");
			}
		}
		catch(final IOException iox) {
			iox.printStackTrace();
			return null;
		}

		return new VectorPair(rlist, rootList);
	}

	private static ListEntry parseCategory(final DataInputStream dis) throws IOException {
		final int catId = (int)readLength(dis);
		final String catTitle = readString(dis);
		return new ListEntry(catId, catTitle);
	}

	/**
	 * The icon is decoded only when the flag byte is nonzero; otherwise the entry carries a null
	 * icon.
	 */
	private static IconEntry parseRootEntry(final DataInputStream dis) throws IOException {
		final int id = (int)readLength(dis);

		final String title = readString(dis);

		final String description = readString(dis);
		final byte canDownload = dis.readByte();
		Image icon = null;
		if(canDownload != 0) {
			final byte[] data = readBytes(dis);
			icon = Image.createImage(data, 0, data.length);
		}

		return new IconEntry(id, title, description, icon);
	}

	/**
	 * The entry count is a raw four-byte value. An IOException ends the loop and the messages
	 * gathered so far are still returned, so the result is never null. Records that parseMessage
	 * skips come back null and are left out, so the vector can be shorter than the count.
	 */
	private static Vector parseMessages(final DataInputStream dis) {
		final Vector res = new Vector();

		try {
			final long entryCount = readLength(dis);

			for(int i = 0; i < entryCount; i++) {
				final MessageRecord mri = parseMessage(dis);
				if(mri != null) {
					res.addElement(mri);
				}
			}
			DebugLog.log("");
		}
		catch(final IOException iox) {
			DebugLog.log(("Error parsing messages : ") + iox.toString());
		}
		return res;
	}

	private static MessageRecord parseMessage(final DataInputStream dis) throws IOException {
		final MessageRecord mri = new MessageRecord();

		// messageSize counts the whole record, including its own four bytes. The 4 size, 4 id, 6
		// date, 1 flags and 1 content-type bytes total the 16 read before the content-type check.
		final int messageSize = (int)readLength(dis);
		mri.setId((int)readLength(dis));

		// Calendar months are zero-based, hence the minus 1, and the year byte is an offset from
		// 2000: bytes 9, 12, 31 give 31 December 2009. Fields not set here, such as milliseconds,
		// keep the current time's values from getInstance.
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 2000 + dis.readByte());
		cal.set(Calendar.MONTH, dis.readByte() - 1);
		cal.set(Calendar.DAY_OF_MONTH, dis.readByte());
		cal.set(Calendar.HOUR_OF_DAY, dis.readByte());
		cal.set(Calendar.MINUTE, dis.readByte());
		cal.set(Calendar.SECOND, dis.readByte());
		mri.setDate(cal.getTime());
		DebugLog.log("Date of message is " + mri.getDate().toString());

		final byte flags = dis.readByte();
		mri.setType(flags);

		mri.setContentType(dis.readByte());

		// For example, an unknown record with messageSize 40 leaves 24 bytes to skip before the
		// next record.
		if((mri.getContentType() > 11)) {
			DebugLog.log("Skipping message with unknown content type: " + mri.getContentType());
			// skip the rest of the message; 16 bytes of it are already read
			if(messageSize < 16 || messageSize - 16 > dis.available()) {
				throw new IOException("Invalid message size: " + messageSize);
			}
			final byte[] mBytes = new byte[messageSize - 16];
			dis.read(mBytes);
			return null;
		}

		// From here on, the fields go in fixed order to setters whose names differ from the local
		// names. The setters, not the locals, show where each value lands.
		mri.setItemId((int)readLength(dis));

		final String authorName = readString(dis);
		mri.setImei(authorName);

		final String largeThumb = readString(dis);
		mri.setSenderUid(largeThumb);

		final String title = readString(dis);
		mri.setSenderNick(title);

		final String albumName = readString(dis);
		mri.setFileName(albumName);
		final String albumArtist = readString(dis);
		mri.setHash(albumArtist);

		final String artistThumb = readString(dis);
		mri.setText(artistThumb);
		mri.setSize((int)readLength(dis));
		mri.setDuration((int)readLength(dis));
		mri.setBitrate((int)readLength(dis));
		mri.setAvailable((int)readLength(dis));

		// Called last, once every field of the record has been stored.
		mri.applyContent();
		return mri;
	}

	/**
	 * Returns null on IOException. Integer.parseInt(null) then throws NumberFormatException in
	 * parseMccMnc, and trim on null throws NullPointerException in parseAppEntry.
	 */
	private static String parseBuffer(final DataInputStream dis) {
		DebugLog.log("parsing Buffer");
		String bufferData = null;
		try {
			bufferData = readString(dis);
			DebugLog.log("bufferData " + bufferData);
		}
		catch(final IOException iox) {
			DebugLog.log(("Error in parsing Buffer.") + iox.toString());
		}
		return bufferData;
	}

	/**
	 * Returns the album even after an IOException, holding whatever was set before the failure;
	 * the songs are set only if the loop finishes. Album songs take the album's name and have no
	 * cover. Unlike parseSongs, their records carry no album-name or icon fields.
	 */
	private static AlbumDetails parseAlbum(final DataInputStream dis) {
		DebugLog.log("parsing Album");

		final AlbumDetails album = new AlbumDetails();

		try {
			album.setName(readString(dis));
			album.setId(readLength(dis));
			album.setSongsCount(readCount(dis));
			album.setIsIcon(dis.readUnsignedByte());

			if(album.getIsIcon() != 0) {
				final byte[] ba = readBytes(dis);
				final Image cover = Image.createImage(ba, 0, ba.length);
				album.setImageData(cover);
			}

			final Song[] songs = new Song[(int)album.getSongsCount()];

			for(int i = 0; i < album.getSongsCount(); i++) {
				final Song song = new Song();
				song.setAlbumName(album.getName());
				song.setUseIcon(0);
				song.setImageData(null);
				song.setIndex(readLength(dis));
				song.setName(readString(dis));
				song.setArtistName(readString(dis));
				song.setDuration(readLength(dis));
				song.setPriceStr(readShortUtf8(dis));
				song.setFileSize(readLength(dis));
				song.setYear(readLength(dis));
				song.setBitrate(readLength(dis));
				song.setParental(dis.readUnsignedByte());
				song.setUrl(readString(dis));
				songs[i] = song;
			}
			album.setSongs(songs);

			// Navigator.animationsEnabled only gates extra debug logging in this class.
			if(Navigator.animationsEnabled) {
				DebugLog.log("album: " + album.toString());
			}
		}
		catch(final IOException iox) {
			DebugLog.log(("Error in parsing Album."));
		}
		return album;
	}

	/**
	 * Returns null if the count can't be read. If an entry fails, it returns a partly filled array
	 * whose later slots are null.
	 */
	private static NamedItem[] parseListData(final DataInputStream dis) {
		if(Navigator.animationsEnabled) {
			DebugLog.log("parsing List Data Array");
		}

		NamedItem ld[] = null;

		try {
			final long entriesCount = readCount(dis);

			DebugLog.log("entriesCount " + entriesCount);

			ld = new NamedItem[(int)entriesCount];

			for(int i = 0; i < entriesCount; i++) {
				ld[i] = new NamedItem();
				ld[i].setId(readLength(dis));
				ld[i].setName(readString(dis));
				DebugLog.log("list data = " + ld[i].toString());
			}
		}
		catch(final IOException iox) {
			DebugLog.log(("Error in parsing List Data Array."));
		}

		return ld;
	}

	/**
	 * Each record holds a type byte, id and name, a second type byte, id and name, a promo byte
	 * and an image flag. Cover bytes follow only when the flag is nonzero. A failure returns a
	 * partly filled array with null slots at the end.
	 */
	private static PromoItem[] parseAlbumArtistArray(final DataInputStream dis) {
		if(Navigator.animationsEnabled) {
			DebugLog.log("parsing Album And Artist Array");
		}

		PromoItem aaa[] = null;

		try {
			final long entriesCount = readCount(dis);

			DebugLog.log("entriesCount " + entriesCount);

			aaa = new PromoItem[(int)entriesCount];

			for(int i = 0; i < entriesCount; i++) {
				aaa[i] = new PromoItem();
				aaa[i].setType(dis.readUnsignedByte());
				aaa[i].setId(readLength(dis));
				aaa[i].setName(readString(dis));
				aaa[i].setType2(dis.readUnsignedByte());
				aaa[i].setId2(readLength(dis));
				aaa[i].setName2(readString(dis));
				aaa[i].setPromo(dis.readUnsignedByte());
				aaa[i].setImageFlag(dis.readUnsignedByte());

				if(aaa[i].getImageFlag() != 0) {
					final byte[] ba = readBytes(dis);
					final Image cover = Image.createImage(ba, 0, ba.length);
					aaa[i].setImageData(cover);
				}

				if(Navigator.animationsEnabled) {
					DebugLog.log("custom Array: " + aaa[i].toString());
				}
			}
		}
		catch(final IOException iox) {
			DebugLog.log("Error in parsing Album And Artist Array. " + iox);

		}

		return aaa;
	}

	/**
	 * Only type 4 sections are collected into the page. Types 2 and 8 are parsed and their results
	 * dropped, 12 and 65 update static settings and billing, and 9 reads no body. If an
	 * IOException occurs, the page keeps its id but gets no items.
	 */
	private static Page parseAllCatalogs(final DataInputStream dis) {
		if(Navigator.animationsEnabled) {
			DebugLog.log("parsing All Catalogs");
		}

		final Page p = new Page();

		try {
			final long catalogId = readLength(dis);

			p.setId(catalogId);

			final long waitingCats = readLength(dis);
			final Vector sl = new Vector();

			if(Navigator.animationsEnabled) {
				DebugLog.log("waiting catalogs count " + waitingCats);
			}

			for(int i = 0; i < waitingCats; i++) {
				final SequenceHolder sh = readHeader(dis);
				if(sh == null)
				{ // stop at a missing or foreign header
					break;
				}
				switch(sh.getSequence()) {
					case 4: {
						final Section s = parseRootArrays(dis);
						sl.addElement(s);
						break;
					}
					case 2: {
						parseSongs(dis);
						break;
					}
					case 8: {
						parseConfigFiles(dis);
						break;
					}
					case 12: {
						parseMccMnc(dis);
						break;
					}
					case 65: {
						parseBillingList(dis);
						break;
					}
					case 9: {
						break;
					}
					default: {
						DebugLog.log("Error in parsing AllCatalogs handler ! Unknown packet is inside :" + sh.getSequence());
						break;
					}
				}
			}
			if(Navigator.animationsEnabled) {
				DebugLog.log("size " + sl.size());
			}
			p.setItems(sl);
		}
		catch(final IOException iox) {
			DebugLog.log(("Error in parsing all catalogs."));

		}

		return p;
	}

	/**
	 * The first buffer goes to loadCount and sets verboseLogging, and every later one goes to
	 * pendingCount. The flag is static and is never cleared here, so the switch carries over to
	 * later decode calls.
	 */
	private static void parseMccMnc(final DataInputStream dis) {
		try {
			if(!SettingsManager.verboseLogging) {
				SettingsManager.loadCount = Integer.parseInt(parseBuffer(dis));
				SettingsManager.verboseLogging = true;
			}
			else {
				SettingsManager.pendingCount = Integer.parseInt(parseBuffer(dis));
			}
		}
		catch(final NumberFormatException nfe) {
			DebugLog.log("Can't parse MCC/MNC value");
		}
	}

	/**
	 * Each purchase is registered with BillingManager as soon as it is parsed, so entries before a
	 * failure stay registered.
	 */
	private static void parseBillingList(final DataInputStream dis) throws IOException {
		final int count = (int)readLength(dis);
		// purchases are available only where the billing list has prices
		SettingsManager.enabled = count > 0;
		for(int i = 0; i < count; i++) {
			parseBilling(dis);
		}
	}

	/**
	 * After the id, one four-byte value, two bytes and one string are read and dropped. Then come
	 * title, description and a counted list of (code byte, message) pairs that are attached as
	 * errors.
	 */
	private static void parseBilling(final DataInputStream dis) throws IOException {
		final PurchaseInfo info = new PurchaseInfo();
		info.setId((int)readLength(dis));
		readLength(dis);
		dis.readByte();
		dis.readByte();
		readString(dis);
		info.setTitle(readString(dis));
		info.setDescription(readString(dis));
		final int errCnt = (int)readLength(dis);
		for(int i = 0; i < errCnt; i++) {
			info.addError(dis.readByte(), readString(dis));
		}

		BillingManager.addPurchase(info);
	}

	/**
	 * A content-type byte becomes the section id. The nested packets are then sorted by type: type
	 * 3 goes to the alternate entries and type 11 to the main entries. Other types are passed over
	 * without reading a body, and a failure keeps whatever was collected only if the loop
	 * finished.
	 */
	private static Section parseRootArrays(final DataInputStream dis) {
		if(Navigator.animationsEnabled) {
			DebugLog.log("parsing Root Arrays");
		}

		final Section rms = new Section();

		try {
			final int ctype = dis.readUnsignedByte();
			if(Navigator.animationsEnabled) {
				DebugLog.log("content type " + ctype);
			}

			rms.setSectionId(ctype);

			final long rootsCount = readLength(dis);

			if(Navigator.animationsEnabled) {
				DebugLog.log("roots count " + rootsCount);
			}

			final Vector roots = new Vector();
			final Vector roots_pages = new Vector();

			for(int i = 0; i < rootsCount; i++) {
				final SequenceHolder sh = readHeader(dis);
				if(sh == null)
				{ // stop at a missing or foreign header
					break;
				}
				switch(sh.getSequence()) {
					case 3: {
						final Artist rms_root = parseRootArray(dis);
						roots_pages.addElement(rms_root);
						break;
					}
					case 11: {
						final Category rms_root = parseSection(dis);
						roots.addElement(rms_root);
						break;
					}
					default: {
						break;
					}
				}
			}

			rms.setAltEntries(roots_pages);
			rms.setEntries(roots);
		}
		catch(final IOException iox) {
			DebugLog.log(("Error in parsing Root Arrays."));
		}

		return rms;
	}

	/**
	 * Each record has an index, name, artist, album, duration, a one-byte-length price string,
	 * size, year, bitrate, a parental byte and a URL. An icon flag closes the record, and cover
	 * bytes follow when it is nonzero. Returns a partly filled array on failure.
	 */
	private static Song[] parseSongs(final DataInputStream dis) {
		if(Navigator.animationsEnabled) {
			DebugLog.log("parsing Songs Array");
		}

		Song songs[] = null;

		try {
			final long songsCount = readCount(dis);

			songs = new Song[(int)songsCount];

			if(Navigator.animationsEnabled) {
				DebugLog.log("songs count " + songsCount);
			}

			for(int i = 0; i < songsCount; i++) {
				songs[i] = new Song();
				songs[i].setIndex(readLength(dis));
				songs[i].setName(readString(dis));
				songs[i].setArtistName(readString(dis));
				songs[i].setAlbumName(readString(dis));
				songs[i].setDuration(readLength(dis));
				songs[i].setPriceStr(readShortUtf8(dis));
				songs[i].setFileSize(readLength(dis));
				songs[i].setYear(readLength(dis));
				songs[i].setBitrate(readLength(dis));
				songs[i].setParental(dis.readUnsignedByte());
				songs[i].setUrl(readString(dis));
				songs[i].setUseIcon(dis.readUnsignedByte());

				if(songs[i].getUseIcon() != 0) {
					final byte[] ba = readBytes(dis);
					final Image cover = Image.createImage(ba, 0, ba.length);
					songs[i].setImageData(cover);
				}
				if(Navigator.animationsEnabled) {
					DebugLog.log("song: " + songs[i].toString());
				}
			}
		}
		catch(final IOException iox) {
			DebugLog.log(("Error in parsing Songs Array."));

		}

		return songs;
	}

	/**
	 * The count is one unsigned byte, so there are at most 255 files. Names use the
	 * one-byte-length string form (up to 255 bytes), while contents use the four-byte form.
	 */
	private static StringPair[] parseConfigFiles(final DataInputStream dis) {
		DebugLog.log("parsing Config Files");

		StringPair configFiles[] = null;

		try {
			final int configFilesCount = dis.readUnsignedByte();

			configFiles = new StringPair[configFilesCount];

			for(int i = 0; i < configFilesCount; i++) {
				configFiles[i] = new StringPair();

				final String fileName = readShortUtf8(dis);
				DebugLog.log("fileName " + fileName);
				configFiles[i].setFirst(fileName);

				final String fileContent = readString(dis);
				DebugLog.log("fileContent " + fileContent);
				configFiles[i].setSecond(fileContent);
			}
		}
		catch(final IOException iox) {
			DebugLog.log(("Error in parsing Config Files."));


		}

		return configFiles;
	}

	/**
	 * The id is always set. The names array stays null when readStringArray finds no pages.
	 */
	private static Category parseSection(final DataInputStream dis) {
		if(Navigator.animationsEnabled) {
			DebugLog.log("parsing Section");
		}

		final Category rms_root = new Category();

		try {
			final long catalogId = readLength(dis);

			if(Navigator.animationsEnabled) {
				DebugLog.log("catalog id " + catalogId);
			}

			rms_root.setId(catalogId);

			final String[] pages = readStringArray(dis);


			rms_root.setNames(pages);
		}
		catch(final IOException iox) {
			DebugLog.log(("Error in parsing Section."));


		}


		return rms_root;
	}

	/**
	 * Each album entry holds an id, a one-byte-length name and an optional page-name array. The
	 * count is bounded by readCount before the array is allocated.
	 */
	private static Artist parseRootArray(final DataInputStream dis) {
		if(Navigator.animationsEnabled) {
			DebugLog.log("parsing Root Array");
		}

		Artist rms_pages = new Artist();

		try {
			long catalogId = readLength(dis);

			if(Navigator.animationsEnabled) {
				DebugLog.log("catalog id " + catalogId);
			}

			rms_pages.setId(catalogId);

			long rootNumber = 0;

			// get root number
			rootNumber = readCount(dis);

			if(Navigator.animationsEnabled) {
				DebugLog.log("root Number " + rootNumber);
			}

			final Album[] section_root = new Album[(int)rootNumber];

			for(int i = 0; i < rootNumber; ++i) {
				section_root[i] = new Album();

				catalogId = readLength(dis);

				if(Navigator.animationsEnabled) {
					DebugLog.log("criterian Id " + catalogId);
				}

				section_root[i].setId(catalogId);


				String criterianName = readShortUtf8(dis);

				if(Navigator.animationsEnabled) {
					DebugLog.log("criterian name " + criterianName);
				}

				section_root[i].setName(criterianName);


				String[] pages = readStringArray(dis);


				section_root[i].setArtists(pages);
			}

			rms_pages.setAlbums(section_root);
		}
		catch(final IOException iox) {
			DebugLog.log(("Error in parsing Root Array."));
		}
		return rms_pages;
	}

	/**
	 * The length is a single unsigned byte, from 0 to 255. readFully throws EOFException if fewer
	 * bytes remain.
	 */
	private static String readShortUtf8(final DataInputStream dis) throws IOException {

		final int fileNameLength = dis.readUnsignedByte();
		final byte[] fileNameBuffer = new byte[fileNameLength];
		dis.readFully(fileNameBuffer);
		final String name = new String(fileNameBuffer, "UTF-8");
		return name;
	}

	/**
	 * The length passes through readCount, so an oversized length throws before the buffer is
	 * allocated.
	 */
	private static String readString(final DataInputStream dis) throws IOException {
		final int length = readCount(dis);
		final byte[] buffer = new byte[length];
		dis.readFully(buffer);
		final String result = new String(buffer, "UTF-8");
		return result;
	}

	/**
	 * Same bounded length prefix as readString, but the raw bytes are returned for image decoding.
	 */
	private static byte[] readBytes(final DataInputStream dis) throws IOException {
		final int length = readCount(dis);
		final byte[] buffer = new byte[length];
		dis.readFully(buffer);
		return buffer;
	}

	private static String[] readStringArray(final DataInputStream dis) throws IOException {
		// Returns null, not an empty array, when this flag byte is 0. Otherwise a bounded count of
		// one-byte-length strings follows.
		final int isPages = dis.readUnsignedByte();

		if(Navigator.animationsEnabled) {
			DebugLog.log("is pages " + isPages);
		}

		String[] pages = null;

		if(isPages != 0) {
			final long pagesNumber = readCount(dis);

			if(Navigator.animationsEnabled) {
				DebugLog.log("pages Number " + pagesNumber);
			}

			pages = new String[(int)pagesNumber];

			for(int i = 0; i < pagesNumber; ++i) {
				final String pageName = readShortUtf8(dis);

				if(Navigator.animationsEnabled) {
					DebugLog.log("page name = " + pageName);
				}

				pages[i] = pageName;
			}
		}
		return pages;
	}

	/**
	 * Never throws. A signature other than 170 (0xAA) and an IOException both give null, which
	 * decode and the container loops treat as the end of usable data.
	 */
	private static SequenceHolder readHeader(final DataInputStream dis) {
		try {
			final int signature = dis.readUnsignedByte();
			if(signature != 170) {
				DebugLog.log("Not a PeerBox packet");
				return null;
			}

			final int packetType = dis.readUnsignedByte();

			if(Navigator.animationsEnabled) {
				DebugLog.log("packet type = " + Integer.toHexString(packetType));
			}

			final long packetLength = readLength(dis);

			if(Navigator.animationsEnabled) {
				DebugLog.log("packet length = " + packetLength);
			}

			return new SequenceHolder(packetType, packetLength);

		}
		catch(final IOException iox) {
			DebugLog.log(iox.getMessage());
		}

		return null;
	}

	/**
	 * Reads four bytes as an unsigned little-endian value from 0 to 4294967295.
	 */
	private static long readLength(final DataInputStream dis) throws IOException {
		final byte[] buffer = new byte[4];
		dis.read(buffer);
		return bytesToLong(buffer);
	}

	/**
	 * With 10 bytes left, a count of 10 passes and 12 throws. Because the value is unsigned and no
	 * larger than the int from available(), the cast can't go negative.
	 */
	private static int readCount(final DataInputStream dis) throws IOException {
		// a count or length can never exceed the bytes left in the packet
		final long count = readLength(dis);
		if(count > dis.available()) {
			throw new IOException("Count exceeds remaining packet data: " + count);
		}
		return (int)count;
	}

	private static long readUnsignedInt(final DataInputStream dis) throws IOException {
		// four bytes in little-endian order
		final byte[] buffer = new byte[4];
		dis.read(buffer);
		return CryptoUtil.bytesToIntLE(buffer, 0);
	}

	/**
	 * buffer[0] is the least significant byte, and each & 0xFFL strips sign extension. Bytes 0x2C
	 * 0x01 0x00 0x00 give 44 + 256 = 300.
	 */
	private static long bytesToLong(final byte buffer[]) {
		long i = 0;

		i |= (buffer[3] & 0xFFL);
		i <<= 8;
		i |= (buffer[2] & 0xFFL);
		i <<= 8;
		i |= (buffer[1] & 0xFFL);
		i <<= 8;
		i |= (buffer[0] & 0xFFL);

		return i;
	}
}
