/*
 * Turns the text of a stream server's status page into listener counts and a title. Tags are
 * stripped, the rest is split at commas, and the first six fields must each parse as an integer.
 */
package com.mivorio.dev626263.app689520;

/**
 * A live stream's status as its server's /7.html page gives it: one line of
 * "current,online,peak,max,unique,bitrate,title" inside the page's body.
 */
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();
    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String title = "";

    // The shared instance that stands for "no stats".
    public static ListenerStats empty() {
        return EMPTY;
    }

    // Throws NumberFormatException or IndexOutOfBoundsException when the page is not a status page.
    public static ListenerStats parse(final String html) {
        // The (?s) flag lets a tag span line breaks. The trim drops whitespace around the body so
        // that the first field parses.
        final String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title. For example, "5,1,9,100,7,128,Rock, Live"
        // gives the title "Rock, Live".
        final String[] fields = body.split(",", 7);
        final ListenerStats stats = new ListenerStats();
        stats.currentListeners = Integer.parseInt(fields[0].trim());
        stats.online = Integer.parseInt(fields[1].trim());
        stats.peakListeners = Integer.parseInt(fields[2].trim());
        stats.maxListeners = Integer.parseInt(fields[3].trim());
        stats.uniqueListeners = Integer.parseInt(fields[4].trim());
        stats.bitrate = Integer.parseInt(fields[5].trim());
        // A title is set only when six commas were found. Otherwise it stays empty.
        stats.title = fields.length > 6 ? fields[6] : "";
        return stats;
    }

    public String getTitle() {
        return this.title;
    }
}
