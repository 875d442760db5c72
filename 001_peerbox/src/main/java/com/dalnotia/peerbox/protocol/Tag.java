/*
 * Writes and reads the typed name/value fields carried inside Packet payloads. The writers emit a
 * type byte, a name length of 1, a one-byte name id, then the value (a length-prefixed string or a
 * four-byte int), advancing the packet cursor. readTag reverses this starting at the packet's
 * current position: it reads the type, then either a one-byte name id or a length-prefixed name,
 * then dispatches on the type to fill the matching field, skip the value, or log it. Because each
 * tag consumes bytes from the shared cursor, tags must be read in sequence and a misread length
 * shifts every later tag.
 */
package com.dalnotia.peerbox.protocol;

import com.dalnotia.peerbox.util.ByteUtil2;
import com.dalnotia.peerbox.util.CryptoUtil;
import com.dalnotia.peerbox.util.DebugLog;

/**
 * Implementation of eDonkey Tag.
 */
public final class Tag 
{
	
	public byte type;
	public String name;
    /**
     * 0xFF means no one-byte name id was read; readTag's string branch tests this sentinel.
     */
    public byte specialTag = (byte)0xFF; //Illegal tag
    
    public String stringValue;
    /**
     * Holds the raw 32 bits read for type 4 tags; no float conversion is done.
     */
    public int floatValue;
    public long intValue;
        
    
	/**
	 * Writes string tag into packet.
	 */
	public static void writeStringTag(Packet packet, byte tagType, String value){
		
		// Layout: type marker, name length 1, name id byte, then a 16-bit byte count and the
		// default-charset bytes of the value.
		packet.writeByte(ByteUtil2.toByte(2));
		packet.writeShort((short)1);
		packet.writeByte(tagType);
		// Write the value
		byte[] valueBytes = value.getBytes();
		packet.writeShort((short)valueBytes.length);
		packet.writeBytes(valueBytes);
	}
	
	/**
	 * Writes integer tag into packet.
	 */
	public static void writeIntTag(Packet packet, byte tagType, int value){
		
		// Same header as the string tag, followed by the value as four little-endian bytes.
		packet.writeByte(ByteUtil2.toByte(3));
		packet.writeShort((short)1);
		packet.writeByte(tagType);
		// Write the value
		packet.writeInt(value);
	}
	
	/**
	 * General Tag reading method.
	 */
	public static Tag readTag(Packet packet){
		
	    Tag tag     = new Tag();
		tag.type    = Tag.readTagType(packet);
		tag.name    = "";
	    int mNameId = 0;
		
	    // A set high bit means the name id byte follows directly; clearing it leaves just the base
	    // type for the switch.
	    if((tag.type & 0x80)!=0) {
	      tag.type   &= 0x7F;
	      mNameId     = Tag.readSpecialTag(packet);
	      tag.specialTag = (byte)mNameId;
	      tag.name    = tag.tagName((byte)mNameId);
	    } else {
	      int mLen    = Tag.readNameCode(packet);
	      // A name length of exactly 1 means a one-byte id follows; any other length is a literal
	      // name string.
	      if(mLen==1) {
	        mNameId     = Tag.readSpecialTag(packet);
	        tag.specialTag = (byte)mNameId;
	        tag.name    = tag.tagName((byte)mNameId);
	      } else {      
	        tag.name    = packet.readString(mLen);
	      }
	    }
	    
		switch(tag.type) {
	      case 0x02:
	      case (byte)0x82:
	    	  if(tag.specialTag!=(byte)0xFF){
	    		
	    		  int len = packet.readUnsignedShort();
	    		  byte[] buffer =  packet.getBuffer();
	    		  
	    		  if(tag.specialTag==(byte)0x01){
	    			  // scan forward to the next tag type byte to find the real string end
	    			  int tmp = packet.position+4;
	    			  while(tmp<buffer.length)
	    			  {
	    				  if(buffer[tmp]==(byte)0x83 ||
	    					 buffer[tmp]==(byte)0x89 ||
	    					 buffer[tmp]==(byte)0x84 ||
	    					 buffer[tmp]==(byte)0x86  ||
	    					 buffer[tmp]==(byte)0x88   )
	    				        break;
	    				tmp++;
	    			  }
	    			  int newlen = tmp - packet.position;
	    			  if(newlen!=len)
	    			  {
	    			    // here is bug possibility				  
	    				DebugLog.log("Lengths are not equals :" +len+"    "+newlen);
	    			  }
	    			  // The larger length wins; a declared 10 with a marker found 12 bytes on
	    			  // reads 12, and with no marker the string runs to the buffer end.
	    			  len = newlen>len?newlen:len;
	    		  }
	    		  
	    		  tag.stringValue = packet.readString(len);    			  
	    	  }else{ // probably different format 
	    		  // Tags without a one-byte id store the name, a space, the value and "; "
	    		  // together in stringValue.
	    		  tag.stringValue =  tag.name+" "+packet.readString(packet.readUnsignedShort())+"; ";
	    	  }
	    	  
	    	 
	        return tag;
	      case 0x03     :
	      case (byte)0x83 :
	        tag.intValue = packet.readUnsignedInt();
	        return tag;
	      case 0x04   :
	      case (byte)0x84:
	        tag.floatValue = (int)packet.readUnsignedInt();
	        return tag;
	      case (byte)0x88:
	      case 0x08 :
	        tag.intValue = packet.readUnsignedShort();
	        return tag;
	      case 0x09   :
	      case (byte)0x89:
		        // readByte is signed, so a byte of 0xFF gives intValue -1.
		        tag.intValue = packet.readByte();
		        return tag;
	      case 0x05 :
	      case (byte)0x85 :
	    	  // The value byte overwrites specialTag, replacing the name id read earlier.
	    	  tag.specialTag = packet.readByte();
	    	  return tag;
	      case 0x06 :
	      case (byte)0x86 :
	    	  short length = (short) packet.readUnsignedShort();
	    	  // The blob is skipped so the cursor lands on the next tag; its content is discarded.
	    	  packet.readBytes(length);
		        return tag;
	      case 0x01 :
	      case (byte)0x81 :
	    	  DebugLog.log("Warning ! Hash in tags ! "+tag.type);
		      packet.readBytes(16);
	    	  return tag;
	      case 0 :
	    	  DebugLog.log("Undefined tag : "+tag.type);
	    	  return tag;
	      default:
	    	  if(tag.type>=0x11 & tag.type<=0x20)
	    	  {
	    		  DebugLog.log("Warning ! Special string is received ! -> Tag type : "+tag.type);
	    		  // Types 0x11 to 0x20 carry a string of type - 0x10 bytes with no length prefix;
	    		  // type 0x15 reads 5 bytes.
	    		  int stringLength = tag.type - 0x11;
	    		  DebugLog.log("Special string length is : "+stringLength);
	    		  tag.stringValue = packet.readString(stringLength+1); 
	    		  // Retyping as a string lets toString show the value.
	    		  tag.type = 0x02;
	    		  return tag;
	    	  }else{
	    		  String stringHex = "\n!!!! Tag Type \""+CryptoUtil.toHex(tag.type)+"\" was not defined !!!!";
	    		  DebugLog.log(stringHex);
	    	  }
	    }// switch
		
		return tag;
	}
	
	/**
	 * Reads type of the tag.
	 */
	private static byte readTagType(Packet packet){
		return packet.readByte();
	}
	
	/**
	 * Reads code/type of tag name.
	 */
	private static int readNameCode(Packet packet){
		return packet.readUnsignedShort();
	}
	
	/**
	 * Reads special tag name code.
	 */
	private static int readSpecialTag(Packet packet){
		return packet.readByte();
	}
	
	/**
	 * Converts special tag name to string, if name is unknown, then it 
	 * shows hex value of the type.
	 */
	private static String tagName(byte typeId){

		
		switch(typeId){
			case 0x01:	return "Name"; 
			case 0x02:	return "Filesize";
			case 0x30:	return "Done Sources"; 
			case 0x03:	return "Filetype";
			case 0x0A:  return "Gapend";
			case 0x0C:	return "Ping";
			case 0x0E:	return "Preference";
			case 0x09:	return "Gapstart";
			case 0x0F:	return "Port";
			case 0x11:	return "Version";
			case 0x12:  return "Partfilename";
			case 0x13:  return "Priority";
			case 0x14:  return "Status";
			case 0x04:  return "Fileformat";
			case 0x0b:  return "Description";
			case 0x08:  return "Transfered";
			case 0x15:	return "Avaliable Sources";
			case (byte)0xfb: return "emule version"; //(internal) Emule versions
			case (byte)0xfa: return "eMule misc. opt.1"; //(internal) Misc Options
			case (byte)0xf9: return "eMule udp Port"; //(internal) Kad Port		
			case (byte)0xd3: return "Length"; //(internal) Media_Length(seconds)
			case (byte)0xd5: return "Codec";

			case (byte)0xd4: return  "Bitrate";   
		}
		// Unknown ids still get a readable name containing their hex value.
		String str = CryptoUtil.toHex(typeId).trim();
		return "Unknown!(0x"+str+")";
	}
    
    public String toString(){
      
    	StringBuffer str = new StringBuffer();
      str.append("\n type=" + this.type);
      str.append("\n name="+ this.name);
      if(this.specialTag != (byte)0xFF)
    	  str.append("\n specialTag= "+this.specialTag);
      
      // Only types 0 to 4 get a value line; tags read as types 8 or 9 fall through to the default
      // message even though intValue is set.
      switch(type){
          case 0x03:
        	  str.append("\n intValue= "+intValue);
        	  break;
          case 0x04:
        	  str.append("\n floatValue= "+floatValue);
        	  break;
          case 0x02:
          	  str.append("\n string= "+stringValue);
          	  break;
          case 0x01:
        	  str.append("\n Hash Tag type");
        	  break;
          case 0x00:
        	  str.append("\n Unknow ot Tag type");
        	  break;
          default:
        	  str.append("\n !!! Not defined type: "+this.type);
      }
      return str.toString();
    }
}
