package com.E.L.I.lab.dev3939.andapps011;

/**
 * A Shoutcast server's status as its 7.html page gives it. The shared empty() instance stands for
 * "no stream metadata"; callers compare against it by identity.
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int currentListeners;
    /**
     * 1 while the server has a source feeding the stream, 0 otherwise.
     */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /**
     * In kbps.
     */
    public int bitrate;
    private String title = "";

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * The song now playing; "" when the server gives none, never null.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Reads a 7.html body such as
     * "&lt;html&gt;&lt;body&gt;3,1,5,32,2,64,Artist - Song, Live&lt;/body&gt;&lt;/html&gt;": current listeners,
     * status, peak, max, unique listeners, bitrate and the song title, which is the rest of the
     * line and may itself contain commas. Anything else gives empty().
     */
    static ShoutcastMetadata parse(String html) {
        String text = html.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        metadata.title = fields[6].trim();
        return metadata;
    }
}
