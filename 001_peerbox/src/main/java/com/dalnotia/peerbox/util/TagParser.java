/*
 * Reads one element at an offset in a simple markup string into a Tag holding its name, its inner
 * text and the full length of its span. A caller can advance by that length.
 */
package com.dalnotia.peerbox.util;

public final class TagParser {
	public static Tag parseTag (String str, int startIndex) {
		if(startIndex >= str.length()){
			 return null;
			 }

		if(str.substring(startIndex, (startIndex+6)).equals("</itm>") || str.substring(startIndex, (startIndex+6)).equals("</htd>")){
			 return null;
		}

		 int gt, eq;
		 gt = str.indexOf(">", startIndex);
		 eq = str.indexOf("=", startIndex);
		 if (eq > gt){
			 eq = -1;
		 }
		 // For "<n=5>hi</n>" at offset 0, the name is "n", the text is "hi", and the length is 7 +
		 // 4 = 11.
		 final String tagName = (eq==-1) ? str.substring(startIndex+1, gt) : str.substring(startIndex+1, eq);
		 final String endTag  = "</"+ tagName +">";

		 int endTagIndex = str.indexOf(endTag, gt);

		 final String text = str.substring(gt+1, endTagIndex);

		 Tag parsedTag = new Tag();

		 parsedTag.name = tagName;
		 parsedTag.value = text;
		 parsedTag.length = (endTagIndex - startIndex) + endTag.length();

		 return parsedTag;
	}
}
