/*
 * Builds and parses eDonkey UDP datagrams in one byte array whose first five bytes are a header: a
 * marker byte and a four-byte little-endian length, with the opcode at index 5 and the payload
 * from index 6. Each static factory sizes a buffer for one request, sets the opcode, moves
 * position to 6 and appends fields with the little-endian write methods; finish then fills in the
 * header. The write methods advance the shared position cursor and keep length at its high-water
 * mark. For received data, the byte-array constructor copies the datagram and getOpcode moves
 * position to 6. The read methods then consume the payload, returning zeros instead of failing
 * once the buffer runs out.
 */
package com.dalnotia.peerbox.protocol;

import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.util.CryptoUtil;
import com.dalnotia.peerbox.util.DebugLog;

/**
 * eDonkey UDP packet implementation.
 */
public final class Packet 
{
	/**
	 * Total buffer size: the payload (opcode onward) plus the five header bytes.
	 */
	private int capacity;
	private byte[] buffer;
	private byte opcode;
	/**
	 * Next index to read or write; public so factories and Tag can reposition it directly.
	 */
	public int position;
	/**
	 * Highest index written so far; finish does not use it and derives the header length from
	 * buffer.length instead.
	 */
	public int length;
	
	/**
	 * Empty constructor
	 */
	public Packet(){
		// No buffer is allocated here, so any read or write on such a packet hits a null array; -1
		// marks the opcode as unset.
		capacity=0;
		position=0;
		length=position;
		opcode=-1;
	}
	
	/**
	 * Creates packet with specifig size
	 */
	public Packet(int packetLength){
		// packetLength counts the opcode and everything after it, and five more bytes are added
		// for the header; a keep-alive passes 1 and gets a 6-byte buffer.
		capacity = packetLength + 5;
		if(buffer==null || buffer.length<capacity){
			buffer = new byte[capacity];
			DebugLog.log("Creating new packet with size :  "+capacity);
		}
	}
	
	/**
	 * Packet constructor for parsing data from byte buffer.
	 */
	public Packet(byte[] data) {
		
		int length = data.length;		
		this.capacity = length;
		
		buffer = new byte[ capacity ];	// allocates data and zero-fills (so garbage ca't exists)
		DebugLog.log("3 New memory alocation "+capacity);
		System.arraycopy( data, 0, buffer, 0, length );	

		// Needs at least six bytes or this index throws; position stays 0, so getOpcode must be
		// called before reading the payload.
		this.opcode = buffer[5];
	}
	
	/** 
	 * Returns byte buffer of the packet 
	 */
	public final byte[] getBuffer(){
		return buffer;
	}
	
	/**
	 * Writes a byte into buffer of the packet.
	 */
	public final void writeByte(byte data){
		// No bounds check: a write past capacity throws, so every factory must size its buffer for
		// all the fields it appends.
		buffer[position++]=data;	
		length = position>length?position:length;
	}
	
	/**
	 * Writes short into buffer of the packet (little endian).
	 */
	public final void writeShort(short data){
		writeByte( (byte)(data&255) );
		// Masking to 16 bits before the shift stops sign extension; 4663 (0x1237) is written as
		// 0x37 then 0x12.
		writeByte( (byte)( ((data&65535)>>8) ) );
	}
	
	/**
	 * Writes int into buffer of the packet (little endian).
	 */
	public final void writeInt(int data){
		writeShort((short)(data&65535));
		// Low half first, then high half, gives four little-endian bytes; the short cast keeps
		// just the 16 bits needed from the shifted value.
		writeShort((short)(data>>16));
	}
	
	/**
	 * Writes byte array into buffer of packet. 
	 */
	public final void writeBytes(byte[] data){
		for(int i=0;i<data.length;i++)
			buffer[position++]=data[i];
		
		length = position>length?position:length;
	}
	
	/**
	 * Sets opcode of the packet.
	 */
	public final void setOpcode(byte opcode){
		buffer[5] = opcode;
		// The field mirrors buffer[5] so getOpcode can answer without touching the buffer.
		this.opcode = buffer[5];
	}
	
	/**
	 * Returns packet's opcode.
	 * Side effect: it sets start position to next 
	 * byte after operation code (6).
	 */
	public final byte getOpcode() {
		// Moving the cursor here is what lets a received packet be read from the first payload
		// byte.
		position = 6;
		return opcode;
	}
	
	/**
	 * Final method which sets packet length and protocol no.
	 */
	public final byte[] finish(){
		// The cursor is saved and restored so writing the header does not disturb a caller
		// mid-build.
		int localPosition = this.position;
		this.position = 0;
		writeByte((byte)0xE3);
		// The length always counts the whole buffer minus the header, however much was written; a
		// keep-alive of capacity 6 gets length 1, just the opcode.
		writeInt(buffer.length - 5);
		this.position = localPosition;
		return buffer;
	}
	
	/**
	 * Login packet to UDP port uses this method
	 */
	public static Packet createLoginPacket(boolean handshakeEnabled){
		
		String nick = SettingsManager.getInstance().getClientIdentifier();
		DebugLog.log("Username will be used :"+nick);
		
		// The 63 fixed bytes sit on top of the nick bytes; both this count and Tag.writeStringTag
		// take the nick via default-charset getBytes, so they agree.
		int capacity = 63 + nick.getBytes().length;
		Packet loginPacket = new Packet(capacity);
		
		loginPacket.setOpcode((byte)1);	
		loginPacket.position = 6; // after opcode - 6
		loginPacket.writeBytes(CryptoUtil.randomBytes());
		loginPacket.writeByte((byte)0);
		loginPacket.writeByte((byte)0);
		loginPacket.writeByte((byte)0);
		loginPacket.writeByte((byte)0);
		loginPacket.writeShort((short)4663);
		// write tags
		int tagcount = 4;
		// Must match the tags written below: name, the 0x11 tag, one of the two branch tags and
		// the 0xFB tag make four.
		loginPacket.writeInt(tagcount);
	
		Tag.writeStringTag(loginPacket,(byte)0x01,nick);
		Tag.writeIntTag   (loginPacket,(byte)0x11,60);
		
		if(handshakeEnabled)
			Tag.writeIntTag   (loginPacket,(byte)0x20,281);
		else
			Tag.writeIntTag   (loginPacket,(byte)0x0F,4663);
		
		Tag.writeIntTag   (loginPacket,(byte)0xFB,47360);
		return loginPacket;
	}
	
	/**
	 * Creates keep alive packet.
	 */
	public static Packet createKeepAlivePacket(){
		Packet packet = new Packet(1);
		packet.setOpcode((byte)24);
		return packet;
	}
	
	/**
	 * Creates search request to UDP port of server.
	 */
	public static Packet createSearchRequest(String keyword) {
		// Sized exactly: for keyword "abc" this is 25 (opcode plus 24 appended bytes), giving a
		// 30-byte buffer whose last write lands at index 29.
		int length = 4 + keyword.getBytes().length + 4 + 7 + 7;
		Packet searchPacket = new Packet(length);
		searchPacket.setOpcode((byte)22);
		
		searchPacket.position = 6;
		searchPacket.writeShort((short)0); //all types
		searchPacket.writeByte((byte)1);
		
		// The prefix holds only the low 16 bits of the byte count, and this count must match the
		// bytes written on the next line.
		searchPacket.writeShort((short)keyword.getBytes().length);
		searchPacket.writeBytes(keyword.getBytes());

		searchPacket.writeShort((short)256);
		searchPacket.writeByte((byte)1);
		
		searchPacket.writeShort((short)".mp3".length());
		searchPacket.writeBytes(".mp3".getBytes());
		
		searchPacket.writeByte((byte)1);
		searchPacket.writeShort((short)".mid".length());
		searchPacket.writeBytes(".mid".getBytes());
		return searchPacket;
	}
	
	/**
	 * MP3 search request of only mp3 files
	 */
	public static Packet createMp3Search(String keyword) {
		
		byte[] keywordBytes=null;
		byte[] fileTypeBytes=null;
		try{
			// UTF-8 is tried first; if the encoding call throws, both strings fall back to the
			// platform default charset.
			keywordBytes=keyword.getBytes("UTF-8");
			fileTypeBytes="mp3".getBytes("UTF-8");
		}catch(Exception e){
			DebugLog.log("MP3 search request creating error "+e.toString());
			keywordBytes=keyword.getBytes();
			fileTypeBytes="mp3".getBytes();
		}
		
		// 6 + keyword + 3 + 3 + 14 equals the opcode plus the keyword + 25 bytes appended below,
		// so the final write fills the last buffer slot.
		int length = 6 + keywordBytes.length + 3 + "mp3".length() + 14;
		
		Packet searchPacket = new Packet(length);
		searchPacket.setOpcode((byte)22);
		
		searchPacket.position = 6;
		searchPacket.writeByte((byte)0);
		searchPacket.writeByte((byte)0);
		searchPacket.writeByte((byte)1);
		// The keyword is length-prefixed with a 16-bit little-endian count of encoded bytes, not
		// of characters.
		searchPacket.writeShort((short)(keywordBytes.length));
		searchPacket.writeBytes(keywordBytes);
		
		searchPacket.writeByte((byte)0);
		searchPacket.writeByte((byte)0);
		searchPacket.writeByte((byte)3);
		searchPacket.writeInt(10485761);
		
		searchPacket.writeByte((byte)2);
		searchPacket.writeShort((short)1);
		searchPacket.writeByte((byte)2);
		searchPacket.writeByte((byte)2);
		searchPacket.writeShort((short)3);
		// The three literal bytes here match the short 3 written just before.
		searchPacket.writeBytes("mp3".getBytes());
		
		searchPacket.writeShort((short)(1));
		searchPacket.writeByte((byte)4);
		
		return searchPacket;
	}
	
	/**
	 * image search request of only image files
	 */
	public static Packet createImageSearch(String keyword) {
		
		byte[] keywordBytes=null;
		byte[] fileTypeBytes=null;
		try{
			keywordBytes=keyword.getBytes("UTF-8");
		}catch(Exception e){
			keywordBytes=keyword.getBytes();
		}
		
		String imageTypes="jpg,jpeg,bmp,png,gif";

		// The type list is ASCII, so length() equals the byte count written later; 20 characters
		// give keyword + 43 bytes after the header.
		int length = 6 + keywordBytes.length + 3 + imageTypes.length() + 14;
		
		Packet searchPacket = new Packet(length);
		searchPacket.setOpcode((byte)22);
		
		searchPacket.position = 6;
		searchPacket.writeByte((byte)0);
		searchPacket.writeByte((byte)0);
		searchPacket.writeByte((byte)1);
		searchPacket.writeShort((short)(keywordBytes.length));
		searchPacket.writeBytes(keywordBytes);
		
		searchPacket.writeByte((byte)0);
		searchPacket.writeByte((byte)0);
		searchPacket.writeByte((byte)3);
		searchPacket.writeInt(2097153);
		
		searchPacket.writeByte((byte)2);
		searchPacket.writeShort((short)1);
		searchPacket.writeByte((byte)2);
		searchPacket.writeByte((byte)2);
		// Same layout as the mp3 request, with the comma-separated list replacing the single
		// extension.
		searchPacket.writeShort((short)(imageTypes.length()));
		searchPacket.writeBytes(imageTypes.getBytes());
		
		searchPacket.writeShort((short)(1));
		searchPacket.writeByte((byte)4);
		
		return searchPacket;
	}
	
	/**
	 * video search request of only video files
	 */
	public static Packet createVideoSearch(String keyword) {
		
		byte[] keywordBytes=null;
		byte[] fileTypeBytes=null;
		try{
			keywordBytes=keyword.getBytes("UTF-8");
			fileTypeBytes="mp3".getBytes("UTF-8");
		}catch(Exception e){
			DebugLog.log("MP3 search request creating error "+e.toString());
			keywordBytes=keyword.getBytes();
			fileTypeBytes="mp3".getBytes();
		}
		
		String videoTypes="3gp,mp4";

		// Same sizing rule as the image request; the 7-character list gives keyword + 30 bytes
		// after the header.
		int length = 6 + keywordBytes.length + 3 + videoTypes.length() + 14;
		
		Packet searchPacket = new Packet(length);
		searchPacket.setOpcode((byte)22);
		
		searchPacket.position = 6;
		searchPacket.writeByte((byte)0);
		searchPacket.writeByte((byte)0);
		searchPacket.writeByte((byte)1);
		searchPacket.writeShort((short)(keywordBytes.length));
		searchPacket.writeBytes(keywordBytes);
		
		searchPacket.writeByte((byte)0);
		searchPacket.writeByte((byte)0);
		searchPacket.writeByte((byte)3);
		searchPacket.writeInt(31457281);
		
		searchPacket.writeByte((byte)2);
		searchPacket.writeShort((short)1);
		searchPacket.writeByte((byte)2);
		searchPacket.writeByte((byte)2);
		searchPacket.writeShort((short)(videoTypes.length()));
		searchPacket.writeBytes(videoTypes.getBytes());
		
		searchPacket.writeShort((short)(1));
		searchPacket.writeByte((byte)4);
		
		return searchPacket;
	}
	
	/**
	 * midi search request of only midi files
	 */
	public static Packet createMidiSearch(String keyword) {
		
		byte[] keywordBytes=null;
		try{
			keywordBytes=keyword.getBytes("UTF-8");
		}catch(Exception e){
			keywordBytes=keyword.getBytes();
		}
		
		String videoTypes="mid,midi";

		// Same layout as the other media searches; only the type list text differs here.
		int length = 6 + keywordBytes.length + 3 + videoTypes.length() + 14;
		
		Packet searchPacket = new Packet(length);
		searchPacket.setOpcode((byte)22);
		
		searchPacket.position = 6;
		searchPacket.writeByte((byte)0);
		searchPacket.writeByte((byte)0);
		searchPacket.writeByte((byte)1);
		searchPacket.writeShort((short)(keywordBytes.length));
		searchPacket.writeBytes(keywordBytes);
		
		searchPacket.writeByte((byte)0);
		searchPacket.writeByte((byte)0);
		searchPacket.writeByte((byte)3);
		searchPacket.writeInt(31457281);
		
		searchPacket.writeByte((byte)2);
		searchPacket.writeShort((short)1);
		searchPacket.writeByte((byte)2);
		searchPacket.writeByte((byte)2);
		searchPacket.writeShort((short)(videoTypes.length()));
		searchPacket.writeBytes(videoTypes.getBytes());
		
		searchPacket.writeShort((short)(1));
		searchPacket.writeByte((byte)4);
		
		return searchPacket;
	}
	
	/**
	 * Creates search request to UDP port of server.
	 */
	public static Packet createAppSearch(String keyword) {
		// Mirrors createSearchRequest byte for byte, with the two extension strings swapped.
		int length = 4 + keyword.getBytes().length + 4 + 7 + 7;
		Packet searchPacket = new Packet(length);
		searchPacket.setOpcode((byte)22);
		
		searchPacket.position = 6;
		searchPacket.writeShort((short)0); //all types
		searchPacket.writeByte((byte)1);
		
		searchPacket.writeShort((short)keyword.getBytes().length);
		searchPacket.writeBytes(keyword.getBytes());
		
		searchPacket.writeShort((short)256);
		searchPacket.writeByte((byte)1);
		
		searchPacket.writeShort((short)".jar".length());
		searchPacket.writeBytes(".jar".getBytes());
		
		searchPacket.writeByte((byte)1);
		searchPacket.writeShort((short)".sis".length());
		searchPacket.writeBytes(".sis".getBytes());
		return searchPacket;
	}
	
	/**
	 * Reads short (little endian) from buffer, increases start position.
	 */
	public final int readUnsignedShort(){
		// The scratch array starts zeroed, so with fewer than two bytes left the zeros are
		// converted and position does not move.
		byte[] shortBuffer = new byte[2];
		if((position+1)<buffer.length){
			shortBuffer[0] = buffer[position++];
			shortBuffer[1] = buffer[position++];
		}
		return (int)CryptoUtil.bytesToLong(shortBuffer);
	}
	
	/**
	 * Reads int (little endian) from buffer, increases start position.
	 */
	public final long readUnsignedInt(){
		byte[] uLongBuffer = new byte[4];
		// Same guard for four bytes: a short tail yields the value of four zero bytes and leaves
		// position unchanged.
		if((position+3)<buffer.length){
			uLongBuffer[0] = buffer[position++];
			uLongBuffer[1] = buffer[position++];
			uLongBuffer[2] = buffer[position++];
			uLongBuffer[3] = buffer[position++];
		}
		return CryptoUtil.bytesToLong(uLongBuffer);
	}
	
	/**
	 * Reads string from buffer.
	 */
	public final String readString(int length){
		
		// Clamping to the bytes left keeps the String constructors inside the array.
		if((length)>buffer.length-position)
			length = buffer.length-position;
		String res = new String(buffer,position,length);
		try{
			// The default-charset result above is kept only if the UTF-8 decode throws.
			res = new String(buffer,position,length,"UTF-8");
		}catch(Exception e){
			DebugLog.log(e.toString());
		}
		// Advances by the clamped length, so position stops at the buffer end rather than passing
		// it.
		position+=length;
		return res;
	}
	
	/**
	 * Reads one byte from buffer.
	 */
	public final byte readByte(){
		// Past the end this yields 0 without advancing, which a caller cannot tell apart from a
		// real zero byte.
		if(position<buffer.length)
			return buffer[position++];
		else
			return 0;
	}
	
	/**
	 * Reads byte[] of given length from packet buffer
	 */
	public final byte[] readBytes(int length){

		// The result always has the requested length; a clamped copy leaves its tail zero, and a
		// read past the end returns all zeros without moving position.
		byte[] getInt=new byte[length];
		if(position<buffer.length)	{

			if((length)>buffer.length-position)
				length = buffer.length-position;
			System.arraycopy(buffer,position,getInt,0,length);
			position+=length;
			return getInt;

		}


		return getInt;

	}

	/**
	 * read MD4 Hash
	 */
	public final byte[] readHash(){
		// Built from readByte, so any bytes beyond the buffer end come back as zero.
		byte[] getInt=new byte[16];
		for(int i=0;i<getInt.length;i++){

			getInt[i]=readByte();
		}
		return getInt;

	}
}
