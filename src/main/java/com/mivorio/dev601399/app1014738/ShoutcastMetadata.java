/*
 * Holds the numbers parsed from a stream server's statistics page. parse is the only way to fill
 * an instance from text, and empty() returns one shared instance with zero counts and an empty
 * title.
 */
package com.mivorio.dev601399.app1014738;

/**
 * A live stream server's statistics, as its page 7.html gives them: a body of comma-separated
 * values, current listeners, stream status, peak listeners, listener limit, unique listeners,
 * bitrate, then the title of what it plays (which may hold commas itself).
 */
public class ShoutcastMetadata
{
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int currentListeners;
    /** Non-zero while the stream is on the air. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int listenerLimit;
    public int bitrate;
    private String songTitle = "";

    public static ShoutcastMetadata empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }

    /** The statistics in a 7.html page, or null when the page does not hold them. */
    static ShoutcastMetadata parse(String page)
    {
        // The patterns ignore case and let the dot match newlines; they drop everything through
        // the opening body tag and from the closing one on, and a page without those tags is
        // parsed whole.
        String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        // The limit of 7 keeps commas inside the title: 3,1,5,32,4,64,Song A gives seven values
        // ending in Song A, and a title of A, B stays one value.
        String[] values = body.split(",", 7);
        if (values.length < 7)
            return null;
        try
        {
            ShoutcastMetadata metadata = new ShoutcastMetadata();
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.status = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.listenerLimit = metadata.maxListeners;
            metadata.bitrate = Integer.parseInt(values[5].trim());
            metadata.songTitle = values[6].trim();
            return metadata;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
