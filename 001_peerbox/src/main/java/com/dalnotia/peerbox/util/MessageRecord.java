package com.dalnotia.peerbox.util;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.DialogData;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.util.InternalContainers.FileItem;
import com.dalnotia.peerbox.util.InternalContainers.FileRecord;
import com.dalnotia.peerbox.util.InternalContainers.MediaItem;
import com.dalnotia.peerbox.util.InternalContainers.TrackRecord;
import com.dalnotia.peerbox.view.TitledCanvas;
import com.dalnotia.peerbox.visual.MessageInbox;
import com.dalnotia.peerbox.visual.UserProfile.SendMessageForm;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * Defines a single message in the inbox. Messages can be text messages,
 * trivia questions, replies or single purchased files
 */
public final class MessageRecord {
	
	/** The type of this message */
	private int type;
	
	/** Identifier for this message */
	private int messageId;
	
	/** Date of this message */
	private Date date;
	
	/** Content type of this message */
	private int contentType;

	/** Sender identifier (imei) */
	private String imei;
	
	/** Filename if it is a purchased file */
	private String fileName;
	
	/** Hash of the file if it is a purchased file */
	private String hash;
	
	/** Size of the purchased file */
	private int size;
	
	/** Duration (video/audio) of the purchased file */
	private int duration;
	
	/** Bitrate (video/audio) of the purchased file */
	private int bitrate;
	
	/** Availability of the purchased file */
	private int available;
	
	/** Identifier of the purchased file (if any) */
	private int itemId;
	
	/** Text message or extra information about trivia/purchase */
	private String text;
	
	/** Marks if it is new message */
	private boolean isNew = true;
	
	/** Primary content inside the message (for trivia/purchased file) */
	private BaseItem content;
	
	/** If it is true, we will show only media stream form */
	private boolean isStreamOnly = false;
	
	/** Uid of incoming message */
	private String senderUid;
	
	/** Nick of the incoming message's sender */
	private String senderNick;
	
	/** Trivia data, downloaded on first display and kept in memory */
	private DialogData trivia;
	
	/**
	 * Constructs a default message record
	 */
	public MessageRecord() {
		return;
	} // MessageRecord
	
	/**
	 * Constructs message record from the compressed data
	 * @param content Compressed data		
	 */
	public MessageRecord(final byte [] content) {
		// The first byte picks the format: '<' means the tagged form written by toString, anything
		// else the backslash-separated form. An empty array throws ArrayIndexOutOfBoundsException
		// here, outside the try below.
		if(content[0] == '<') {
			// Parsing XML
			parseXml(content);
			return;
		} // if
		// Parsing backslash-separated data
		int i = 0;
		int offset = 0;
		try {
			// Each field runs up to the next backslash or the end of the array, so a field value
			// must never contain a backslash. For "1\\42\\..." the first call returns 1 and type
			// becomes 1.
			i = findSeparator(content, offset);
			// Type
			type = Integer.parseInt(new String(content, 0, i-0));
			offset = i+1;
			// Id
			i = findSeparator(content, offset);
			messageId = Integer.parseInt(new String(content, offset, i-offset));
			offset = i+1;
			// Date
			i = findSeparator(content, offset);
			// The date is stored as milliseconds since the epoch, as given by Date.getTime.
			date = new Date(Long.parseLong(
					new String(content, offset, i-offset)));
			offset = i+1;
			// ContentType
			i = findSeparator(content, offset);
			contentType = Integer.parseInt(new String(content, offset, i-offset));
			offset = i+1;
			// Imei
			i = findSeparator(content, offset);
			imei = new String(content, offset, i-offset);
			offset = i+1;
			// FileName
			i = findSeparator(content, offset);
			fileName = new String(content, offset, i-offset);
			offset = i+1;
			// Hash
			i = findSeparator(content, offset);
			hash = new String(content, offset, i-offset);
			offset = i+1;
			// Size
			i = findSeparator(content, offset);
			size = Integer.parseInt(new String(content, offset, i-offset));
			offset = i+1;
			// Duration
			i = findSeparator(content, offset);
			duration = Integer.parseInt(new String(content, offset, i-offset));
			offset = i+1;
			// Bitrate
			i = findSeparator(content, offset);
			bitrate = Integer.parseInt(new String(content, offset, i-offset));
			offset = i+1;
			// Availability
			i = findSeparator(content, offset);
			available = Integer.parseInt(new String(content, offset, i-offset));
			offset = i+1;
			// ItemId
			i = findSeparator(content, offset);
			itemId = Integer.parseInt(new String(content, offset, i-offset));
			offset = i+1;
			// Text
			i = findSeparator(content, offset);
			text = new String(content, offset, i-offset);
			offset = i+1;
			// isNew
			i = findSeparator(content, offset);
			// Only the exact lowercase "true" marks the message as new; a missing field leaves an
			// empty string, so the message reads as old.
			isNew = (new String(content, offset, i-offset)).equals("true");
			// Runs only after every field has parsed. On any exception the catch below swallows
			// it, leaving the fields read so far set and content null.
			applyContent();
		} catch (Exception e) {
			// The record is still built when parsing fails, so callers receive a partly filled
			// message with no error signalled.
			DebugLog.log("Warning ! Exception in loading messages from storage: "+
					e.toString());
		} // catch
	} // MessageRecord
	
	/**
	 * Sets the uid of a sender
	 * @param senderUid The uid of incoming message's sender		
	 */
	public void setSenderUid(final String senderUid) {
		this.senderUid = senderUid;
		return;
	} // setSenderUid
	
	/**
	 * Sets the nickname of the message's sender
	 * @param senderNick Nick of the sender if present		
	 */
	public void setSenderNick(final String senderNick) {
		this.senderNick = senderNick;
		return;
	} // setSenderNick
	
	/**
	 * Returns the nickname of the message's sender
	 * @return Nick of the sender, may be null
	 */
	String getSenderNick() {
		return senderNick;
	} // getSenderNick
	
	/**
	 * Returns visible sender (correctly resolving nick/anonymous)
	 * @return Acceptable sender name
	 */
	public String getSenderName() {
		// First, trying to supply nick for message
		if(null != senderNick && false == "".equals(senderNick)) {
			return senderNick;
		} // if
		return LocalizedStrings.getInstance().getString("anoni");
	} // getSenderName
	
	/**
	 * Returns true if message is from anonymous user
	 * @return True if message is from anonymous
	 */
	private boolean isAnonymous() {
		// The reply and view-sender commands depend on this check, so it must treat null and empty
		// the same way getSenderName does.
		return null == senderNick || "".equals(senderNick);
	} // isAnonymous
	
	/**
	 * Returns true if message should be opened only in stream format
	 * @return True or false depending on the content
	 */
	public boolean isStreamOnly() {
		// Return true if our content is in stream-only mode
		return isStreamOnly;
	} // isStreamOnly
	
	/**
	 * Creates the content item of this message from its fields
	 */
	public void applyContent() {
		 // Now parsing the content
        if(type != 1) {
        	// Nothing to do here
        	return;
        } // if
        // A non-zero itemId means a catalogue item; zero means a single purchased file described
        // by the file fields. Only type 1 messages get content.
        if(itemId != 0) {
        	if(contentType == 5 ||
        			contentType == 10 ||
        			contentType == 11) {
	       		 // This is media
	   			MediaItem media = new MediaItem();
	   			media.setId(itemId);
	   			media.setContentType(contentType);
	   			// Throws NullPointerException if text was never set. A leading '>' marks a label,
	   			// so ">Song" gives the label "Song".
	   			if(text.startsWith(">")) {
	   				// Text after '>' is the label of the item
	   				media.setLabel(text.substring(1));
	   			} // if
	   			content = media;
	   		} else if(contentType == 6) {
	   			// Track
	   			TrackRecord track = new TrackRecord();
	   			track.setId(itemId);
	   			if(text.startsWith(">")) {
	   				// Text after '>' is the label of the item
	   				track.setLabel(text.substring(1));
	   			} // if
	   			// Content type 7 sets no content, so getContent stays null; showTriviaView would
	   			// then fail when it calls showMenu.
	   			content = track;
	   		} else if(contentType == 7) {
	   			// No item is created, the content is opened as a stream
	   			isStreamOnly = true;
	   		} else {
	   			// Other files
	   			Song song = new Song();
	   			song.setIndex((long)itemId);
	   			FileItem record = new FileItem(song);
	   			content = record;
	   			if(text.startsWith(">")) {
	   				// Text after '>' is the label of the item
	   				record.setLabel(text.substring(1));
	   			} // if
	   		}
        } else {
    		// This is a single purchased file, need to convert to FileRecord
    		FileRecord record = new FileRecord();
    		record.setAvailability(available);
    		record.setBitrate(bitrate);
    		record.setFileName(fileName);
    		record.setHash(hash);
    		record.setLength(duration);
    		record.setSize(size);
    		content = record;
    	} // if
	} // applyContent
	
	/**
	 * Finds separator in a byte array
	 * @param where Where we search it
	 * @param offset From which position
	 * @return Position of next separator
	 */
	private static int findSeparator(final byte [] where, int offset) {
		// Returns where.length when no separator remains, so the last field runs to the end of the
		// array and an offset past the end yields an empty field.
		while(offset < where.length && where[offset] != '\\') {
				offset++;
		} // while
		return offset;
	} // findSeparator
	
	/**
	 * Defines the type of this message
	 * @param type Type of the message		
	 */
	public void setType(final int type) {
		this.type = type;
		return;
	} // setType
	
	/**
	 * Defines the identifier of this message
	 * @param messageId Identifier of the message		
	 */
	public void setId(final int messageId) {
		this.messageId = messageId;
		return;
	} // setId
	
	/**
	 * Sets the date of receiving this message
	 * @param date A date		
	 */
	public void setDate(final Date date) {
		this.date = date;
		return;
	} // setDate
	
	/**
	 * Defines the content type of this message
	 * @param contentType Special type of content		
	 */
	public void setContentType(final int contentType) {
		this.contentType = contentType;
		return;
	} // setContentType
	
	/**
	 * Defines the imei for this message
	 * @param imei Full imei for this message		
	 */
	public void setImei(final String imei) {
		this.imei = imei;
		return;
	} // setImei
	
	/**
	 * Defines the filename if it was purchased / sent to us file
	 * @param fileName Name of received / purchased file		
	 */
	public void setFileName(final String fileName) {
		this.fileName = fileName;
		return;
	} // setFileName
	
	/**
	 * Hash of purchased file
	 * @param hash Hash of file		
	 */
	public void setHash(final String hash) {
		this.hash = hash;
		return;
	} // setHash
	
	/**
	 * Size of awarded file
	 * @param size Size of file		
	 */
	public void setSize(final int size) {
		this.size = size;
		return;
	} // setSize
	
	/**
	 * Duration of file (if any)
	 * @param duration Duration of purchased file		
	 */
	public void setDuration(final int duration) {
		this.duration = duration;
		return;
	} // setDuration
	
	/**
	 * Bitrate of file if any
	 * @param bitrate Bitrate (video/audio) of purchased file		
	 */
	public void setBitrate(final int bitrate) {
		this.bitrate = bitrate;
		return;
	} // setBitrate
	
	/**
	 * Availability of awarded file
	 * @param available Availability of awarded file		
	 */
	public void setAvailable(final int available) {
		this.available = available;
		return;
	} // setAvailable
	
	/**
	 * Identifier of awarded file
	 * @param itemId Identifier of purchased file		
	 */
	public void setItemId(final int itemId) {
		this.itemId = itemId;
		return;
	} // setItemId
	
	/**
	 * Text or extra message of this message
	 * @param text Text of this message		
	 */
	public void setText(final String text) {
		this.text = text;
		return;
	} // setText
	
	/**
	 * Marks this message as new or old
	 * @param isNew True if the message is new		
	 */
	public void setNew(final boolean isNew) {
		this.isNew = isNew;
	} // setNew
	
	/**
	 * Returns type of this message
	 * @return Type of the message
	 */
	public int getType() {
		return type;
	} // getType
	
	/**
	 * Returns date of this message
	 * @return Date object contains receive date of this message
	 */
	public Date getDate() {
		return date;
	} // getDate
	
	/**
	 * Returns content type of this message
	 * @return Content type
	 */
	public int getContentType() {
		return contentType;
	} // getContentType
	
	/**
	 * Returns item identifier of this message (if defined)
	 * @return Identifier of the attached item
	 */
	public int getItemId() {
		return itemId;
	} // getItemId
	
	/**
	 * Returns extra data / text of this message
	 * @return Text or extra data if exists
	 */
	public String getText() {
		return text;
	} // getText
	
	/**
	 * Returns true if this message is new
	 * @return True if message is new
	 */
	public boolean isNew() {
		return isNew;
	} // isNew

	/**
	 * Returns primary content of this message
	 * @return Content of this message (like trivia)
	 */
	public BaseItem getContent() {
		return content;
	} // getContent
	
	/**
	 * Returns message record as xml text
	 * @return Message as xml
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<tp>");
		sb.append(type);
		sb.append("</tp>");
		sb.append("<id>");
		sb.append(messageId);
		sb.append("</id>");
		sb.append("<date>");
		sb.append(date.getTime());
		sb.append("</date>");
		sb.append("<ct>");
		sb.append(contentType);
		sb.append("</ct>");
		sb.append("<imei>");
		sb.append(imei);
		sb.append("</imei>");
		sb.append("<senderuid>");
		sb.append(senderUid);
		sb.append("</senderuid>");
		sb.append("<sendernick>");
		sb.append(null == senderNick ? "" : senderNick);
		sb.append("</sendernick>");
		sb.append("<fname>");
		sb.append(fileName);
		sb.append("</fname>");
		sb.append("<hash>");
		sb.append(hash);
		sb.append("</hash>");
		sb.append("<size>");
		sb.append(size);
		sb.append("</size>");
		sb.append("<dur>");
		sb.append(duration);
		sb.append("</dur>");
		sb.append("<bit>");
		sb.append(bitrate);
		sb.append("</bit>");
		sb.append("<avail>");
		sb.append(available);
		sb.append("</avail>");
		sb.append("<iid>");
		sb.append(itemId);
		sb.append("</iid>");
		sb.append("<txt>");
		sb.append(text);
		sb.append("</txt>");
		sb.append("<new>");
		sb.append(isNew);
		sb.append("</new>");
		// The length starts as a character count and is replaced by the UTF-8 byte count, which is
		// larger when the text holds non-ASCII characters.
		int length = sb.toString().length();
		try {
			length = sb.toString().getBytes("UTF-8").length;
		} catch (Exception e) {
			// UTF-8 not available, keeping the character count
			DebugLog.log("Error getting UTF size, using ascii");
		} // catch
		// The prefix carries the payload length, for example "<m=120>...</m>". Values are not
		// escaped, so a text containing tag markup would break parsing. A null date throws
		// NullPointerException.
		return "<m="+length+">"+sb.toString()+"</m>"; 
	} // toString
	
	/**
	 * Parses XML tags of this message
	 * @param originalSource This message as xml
	 */
	private void parseXml(final byte [] originalSource) {
		try {
			// Assumes the input holds only the inner tags; the "<m=...>" wrapper written by
			// toString is handled before this point.
			String source = new String(originalSource, "UTF-8");
			Tag tmp;
			int offset = 0;
			while(null != (tmp=TagParser.parseTag(source, offset))) {
				// Advances past "<name>value</name>": 2 + name + 1 + value + 3 + name, that is
				// 2*name + value + 5. For "<tp>1</tp>" this is 4+1+5 = 10. It matches only when no
				// whitespace separates tags and the value length equals its source length.
				offset += 2*tmp.name.length() + tmp.value.length() + 5;
				if(tmp.name.equals("tp")) {
					type = Integer.parseInt(tmp.value);
				} else if (tmp.name.equals("id")) {
					messageId = Integer.parseInt(tmp.value);
				} else if (tmp.name.equals("date")) {
					date = new Date(Long.parseLong(tmp.value));
				} else if (tmp.name.equals("ct")) {
					contentType = Integer.parseInt(tmp.value);
				} else if (tmp.name.equals("imei")) {
					imei = tmp.value;
				} else if (tmp.name.equals("fname")) {
					fileName = tmp.value;
				} else if (tmp.name.equals("hash")) {
					hash = tmp.value;
				} else if (tmp.name.equals("size")) {
					size = Integer.parseInt(tmp.value);
				} else if (tmp.name.equals("dur")) {
					duration = Integer.parseInt(tmp.value);
				} else if (tmp.name.equals("bit")) {
					bitrate = Integer.parseInt(tmp.value);
				} else if (tmp.name.equals("avail")) {
					available = Integer.parseInt(tmp.value);
				} else if (tmp.name.equals("iid")) {
					itemId = Integer.parseInt(tmp.value);
				} else if (tmp.name.equals("txt")) {
					text = tmp.value;
				} else if (tmp.name.equals("new")) {
					isNew = tmp.value.equalsIgnoreCase("true");
				} else if (tmp.name.equals("senderuid")) {
					senderUid = tmp.value;
				} else if (tmp.name.equals("sendernick")) {
					senderNick = tmp.value;
				} else {
					DebugLog.log("Error in xml ! Unknown tag is found : "+
							tmp.name + "  - "+tmp.value);
				} // if
			} // while
			// Content is rebuilt only after all tags are read, because it depends on type, itemId,
			// contentType and text together.
			applyContent();

		} catch (Exception ex) {
			DebugLog.log("Error in message loading "+ex.toString());
		} // catch
	} // parseXml
	
	/**
	 * Shows this message in the most appropriate way
	 * @param inbox Our managing inbox		
	 */
	public void showFor(final MessageInbox inbox, final boolean nextExist, final boolean previousExist) {
		// Types 3 and 4 both use the reply view; only type 3 from a named sender offers a reply.
		// Unknown types show nothing.
		if(type == 3 || type == 4) {
			// This is reply message
			showReplyView(inbox, nextExist, previousExist);
			return;
		} // if
		if(type == 1) {
			// Message with an attached item
			showTriviaView(inbox, nextExist, previousExist);
			return;
		} // if
		if(type == 2) {
			// This is usual text message
			showTextView(inbox, nextExist, previousExist);
			return;
		} // if
		if(type == 5) {
			// Trivia downloaded by item identifier
			showContent(inbox, nextExist, previousExist);
			return;
		} // if
		// Nothing special to do here
		return;
	} // showFor
	
	/**
	 * Shows the reply message and offers to send again
	 * @param inbox Our managing inbox		
	 */
	private void showReplyView(final MessageInbox inbox, final boolean nextExist, final boolean previousExist) {
		final TitledCanvas view = new TitledCanvas(
    				LocalizedStrings.getInstance().getString("msgtl"),
    				MobilBoom.getInstance().getMainScreen().getTopBackground(),
    				MobilBoom.getInstance().getMainScreen().getBottomBackground(),
    				MobilBoom.getInstance().getMainScreen().getTitleBackground());
    	final Font headFont = Font.getFont(Font.FACE_SYSTEM,
    			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    	final Font dataFont = Font.getFont(Font.FACE_SYSTEM,
		    	Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	int y = 15;
    	view.addElementIfPresent(null,
		    	LocalizedStrings.getInstance().getString("sndr"), 5, y,
		    	headFont, false);
    	view.addElementIfPresent(null,
		    		getSenderName(), 5 + headFont.stringWidth(
		    		LocalizedStrings.getInstance().getString("sndr")), y,
		    		dataFont, false);
    	y += headFont.getHeight() + 10;
    	view.addElementIfPresent(null, text, 5, y, dataFont, true);
    	final Command replyCommand = new Command(
    			LocalizedStrings.getInstance().getString("reply"), Command.OK,
    			1);
    	final Command backCommand = new Command(
    			LocalizedStrings.getInstance().getString("back"), Command.BACK,
    			1);
    	// Type 4 and anonymous messages get no reply command, since the reply form needs a nick to
    	// address.
    	if(type != 4 && false == isAnonymous()) {
    		// This is reply message and not from anonymous
    		view.addCommand(replyCommand);
    	} // if
    	final Command viewSenderCommand = new Command(
    			LocalizedStrings.getInstance().getString("viwsnd"),
    			Command.OK, 2);
    	if(nextExist) {
    		view.addCommand(inbox.getNextCommand());
    	} // if
    	if(previousExist) {
    		view.addCommand(inbox.getPreviousCommand());
    	} // if
    	view.addCommand(backCommand);
    	view.addCommand(inbox.getForwardCommand());
    	if(false == isAnonymous()) {
    		view.addCommand(viewSenderCommand);
    	} // if
    	view.setCommandListener(new CommandListener() {
			public void commandAction(final Command arg0, final Displayable arg1) {
				if(arg0 == backCommand) {
					// User wants to go back
					MobilBoom.getInstance().show(inbox);
				} else if(arg0 == replyCommand) {
					// User wants to reply to this message
					MobilBoom.getInstance().show(new SendMessageForm(view, getSenderNick()));
				} else if(arg0 == viewSenderCommand) {
					// User wants to view the sender's profile
					showDialogAsync(view);
				} else {
					// Other navigation commands
					inbox.commandAction(arg0, arg1);
				} // else
			} // commandAction
		});
    	MobilBoom.getInstance().show(view);
	} // showReplyView
	
	/**
	 * Shows the menu of the attached content of this message
	 * @param inbox Our managing inbox		
	 */
	private void showTriviaView(final MessageInbox inbox, final boolean nextExist, final boolean previousExist) {
		// Slots stay null when next or previous do not exist, so showMenu receives an array that
		// may contain null entries.
		final Command [] headMenu = new Command[5];
    	// Note that only types 5 and 10 fall to the buy branch; type 11 media gets details, unlike
    	// applyContent, which groups 5, 10 and 11 together.
    	if(getItemId() != 0
    			&& getContentType() != 5
    			&& getContentType() != 10) {
    		// Item that is not media: offering details
    		headMenu[0] = inbox.getDetailsCommand();
    	} else {
    		// Otherwise offering to buy
    		headMenu[0] = inbox.getBuyCommand();
    	} // headMenu
    	headMenu[1] = inbox.getBackCommand();
    	if(nextExist) {
    		headMenu[2] = inbox.getNextCommand();
    	} // if
    	if(previousExist) {
    		headMenu[3] = inbox.getPreviousCommand();
    	} // if
    	headMenu[4] = inbox.getForwardCommand();
    	// Wait for show content to handle user actions
    	getContent().showMenu(headMenu, inbox);
	} // showTriviaView
	
	/**
	 * Shows the usual text message with defined arguments
	 * @param inbox Our managing inbox		
	 */
	private void showTextView(final MessageInbox inbox, final boolean nextExist, final boolean previousExist) {
		// Creating title
    	final TitledCanvas view = new TitledCanvas(
    				LocalizedStrings.getInstance().getString("msgtl"),
    				MobilBoom.getInstance().getMainScreen().getTopBackground(),
    				MobilBoom.getInstance().getMainScreen().getBottomBackground(),
    				MobilBoom.getInstance().getMainScreen().getTitleBackground());
    	Font headFont = Font.getFont(Font.FACE_SYSTEM,
    			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    	Font dataFont = Font.getFont(Font.FACE_SYSTEM,
	    			Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	int y = 15;
    	view.addElementIfPresent(null,
	    			LocalizedStrings.getInstance().getString("sndr"), 5, y,
	    			headFont, false);
    	// Plain text messages always show a fixed sender name rather than the sender's nick.
    	view.addElementIfPresent(null,
	    			"PeerBox", 5 + headFont.stringWidth(
    				LocalizedStrings.getInstance().getString("sndr")), y,
	    			dataFont, false);
    	y += headFont.getHeight() + 10;
    	view.addElementIfPresent(null, getText(), 5, y, dataFont, true);
    	view.addCommand(inbox.getBackCommand());
    	view.addCommand(inbox.getForwardCommand());
    	if(nextExist) {
    		view.addCommand(inbox.getNextCommand());
    	} // if
    	if(previousExist) {
    		view.addCommand(inbox.getPreviousCommand());
    	} // if
    	view.setCommandListener(inbox);
    	MobilBoom.getInstance().show(view);
	} // showTextView
	
	/**
	 * Shows the trivia of this message, downloading it first if needed
	 * @param inbox Our managing inbox		
	 */
	private void showContent(final MessageInbox inbox, final boolean nextExist, final boolean previousExist) {
		// Content downloaded ?
		if(trivia != null) {
			// Yes
			trivia.show(inbox);
		} else {
			// No - downloading from the server
			downloadTrivia(inbox, nextExist, previousExist);
		} // else 
	} // showContent

	/**
	 * Shows the sender's profile, loaded in a background thread
	 * @param toReturn Where to return after finish		
	 */
	private void showDialogAsync(final Displayable toReturn) {
		MobilBoom.getInstance().runAction((new Action() {
			public void run() {
				MobilBoom.getInstance().show(toReturn);
			}
		}));
		// The profile is built on its own thread so the progress screen stays responsive; its
		// cancel action only returns to the reply view.
		Thread thread = new Thread(new DialogTask(this, toReturn));
		thread.start();
	} // showDialogAsync
	
	/**
	 * Downloads trivia question from the server
	 * @param inbox Where to place the results
	 * @param nextExist Should we show next command?
	 * @param previousExist Should we show previous command?
	 */
	private void downloadTrivia(final MessageInbox inbox, final boolean nextExist, final boolean previousExist) {
		// Starting progress bar, cancel does nothing
		MobilBoom.getInstance().runAction(new Action() {
			public void run() {
				return;
			} // run
		});
		// Loading question from the server
		ServerRequests.getTriviaQuestion(new ByteCallback() {
			public void onData(byte[] data) {
				// Decoding the result
				Object result = PacketParser.decode(data);
				if(result == null) {
					// Critical error - can not parse result
					DebugLog.log("Critical error in downloading trivia");
					MobilBoom.getInstance().show(inbox);
					return;
				} else if (result instanceof ErrorResponse) {
					DebugLog.log("Error message received: "+
							((ErrorResponse)result).getMessage());
					// Error code 11 is not treated as a failure: the trivia is built locally from
					// itemId and shown as an alert.
					if(((ErrorResponse)result).getCode()==11) {
						// On error code 11 the trivia is built from the item identifier
						trivia = new DialogData(itemId);
						trivia.setUseAlert(true);
						showContent(inbox, nextExist, previousExist);
						return;
					} // if
					MobilBoom.getInstance().show(inbox);
					return;
				} // if
				// The trivia is cached, so later views of this message skip the download; a failed
				// download leaves it null and retries next time.
				trivia = (DialogData)result;
				showContent(inbox, nextExist, previousExist);
				return;
			} // onData
		}, itemId);
		return;
	} // downloadTrivia
	
}
// MessageRecord
