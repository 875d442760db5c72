/*
 * Builds the XML text of the search and download requests. A search preset number picks the media
 * type, the format list and the size limit. A static counter numbers the searches.
 */
package com.dalnotia.peerbox.protocol;

/**
 * Builds search packets :)
 */
public final class PacketBuilder {
    /**
     * For generating unique search sessions
     */
    private static int searchCounter = 0;

    /**
     * Search one of predefined parameters
     * 
     * @param incoming
     * @param type
     *            Search presets
     * @return XML of search packet
     */
    public static String buildSearchPacket(final String incoming, int type) {
        // Each preset fixes the media type and the size limit; an unknown preset such as 7 gets
        // type 1 and the preset-1 size limit, but formatFilter gives it an empty format list.
        int metaType;
        long maxSize;

        switch (type) {
            case 0:
                metaType = 2;
                maxSize = 31457281L;
                break;
            case 1:
                metaType = 1;
                maxSize = 10485761L;
                break;
            case 2:
                metaType = 9;
                maxSize = 2097153L;
                break;
            case 3:
                metaType = 5;
                maxSize = 2097153L;
                break;
            default:
                metaType = 1;
                maxSize = 10485761L;
        }

        final StringBuffer packet = new StringBuffer();

        packet.append("<Packet>\n");
        packet.append("\t<Search>\n");
        packet.append("\t\t<SearchType>0</SearchType>\n");
        packet.append("\t\t<ClientId>");
        packet.append(1);
        packet.append("</ClientId>\n");
        packet.append("\t\t<SearchId>");
        // Post-increment: the first search gets SearchId 0, and each later call in the same run
        // gets the next number.
        packet.append(searchCounter++);
        packet.append("</SearchId>\n");
        packet.append("\t\t<KeyWords>");
        // The keywords are inserted as given, without any escaping.
        packet.append(incoming);
        packet.append("</KeyWords>\n");
        packet.append("\t\t<Meta>\n");
        packet.append("\t\t\t<Type>");
        packet.append(metaType);
        packet.append("</Type>\n");
        packet.append("\t\t\t<Format>");
        packet.append(formatFilter(type));
        packet.append("</Format>\n");
        packet.append("\t\t\t<Size>");
        packet.append(maxSize);
        packet.append("</Size>\n");
        packet.append("\t\t</Meta>\n");
        packet.append("\t\t<MaxReplies>");
        // Every search asks for at most 50 replies, with ClientId 1 and SearchType 0.
        packet.append(50);
        packet.append("</MaxReplies>\n");
        packet.append("\t</Search>\n");
        packet.append("</Packet>");

        return packet.toString();
    }

    /**
     * Download search results
     * 
     * @param fileHash
     * @param size
     *            Size of file to download
     * @return XML of download packet
     */
    public static String buildDownloadPacket(final String fileHash,
                                             final long size) {
        // The hash and the size are written as given, with a fixed ClientId of 1 and Network of 0.
        final StringBuffer packet = new StringBuffer();
        packet.append("<Packet>\n");
        packet.append("\t<Download>\n");
        packet.append("\t\t<ClientId>1</ClientId>\n");
        packet.append("\t\t<Network>0</Network>\n");
        packet.append("\t\t<Hash>");
        packet.append(fileHash);
        packet.append("</Hash>\n");
        packet.append("\t\t<Size>");
        packet.append(size);
        packet.append("</Size>\n");
        packet.append("\t</Download>\n");
        packet.append("</Packet>");
        return packet.toString();
    }

    /**
     * Converts filter type to the list of file formats
     * 
     * @param filterType
     * @return Filter
     */
    private static String formatFilter(final int filterType) {
        // Preset 0 gives video formats, 1 gives mp3, 2 gives image formats and 3 gives midi; any
        // other value gives the empty string.
        String result;

        switch (filterType) {
            case 0:
                result = "3gp,mp4";
                break;
            case 1:
                result = "mp3";
                break;
            case 2:
                result = "jpg,jpeg,bmp,png";
                break;
            case 3:
                result = "mid,midi";
                break;
            default:
                result = "";
        }

        return result;
    }
}
