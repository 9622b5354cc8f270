/*
 * Plain mutable holder; TrackInfoTask fills all five fields from one retriever.
 */
package com.mivorio.dev626263.app689520;

/** A track's tags as TrackInfoTask reads them; null where the track has none. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
