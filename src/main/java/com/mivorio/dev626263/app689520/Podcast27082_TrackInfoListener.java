/*
 * Takes the TrackInfoTask result for one item and shows it in dialog 2. Title and description
 * always come from the AudioItem and never from the tags; only artist, album and year come from
 * trackInfo.
 */
package com.mivorio.dev626263.app689520;

/**
 * Replaces dialog 3 with dialog 2 once the track info arrives.
 */
final class Podcast27082_TrackInfoListener
   implements TrackInfoCallback
{
   final Podcast27082 podcast;
   final AudioItem item;

   Podcast27082_TrackInfoListener(Podcast27082 podcast, AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onTrackInfoReceived(TrackInfo trackInfo)
   {
      podcast.removeDialog(3);
      // The finished task is dropped before any field is set; trackInfoItem is cleared further
      // down, just before the dialog opens.
      podcast.trackInfoTask = null;
      podcast.trackInfoTitle = item.title;
      // A null trackInfo blanks artist, album and year, so values from a previous item are never
      // shown.
      if (trackInfo != null)
      {
         // A non-null trackInfo can still hold null for tags the track lacks; those are copied as
         // null, not blanked.
         podcast.trackInfoArtist = trackInfo.artist;
         podcast.trackInfoAlbum = trackInfo.album;
         podcast.trackInfoYear = trackInfo.year;
      }
      else
      {
         podcast.trackInfoArtist = "";
         podcast.trackInfoAlbum = "";
         podcast.trackInfoYear = "";
      }
      // The Shoutcast field is always cleared for podcast items.
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.description;
      podcast.trackInfoScrollY = 0;
      podcast.showingTrackInfo = true;
      podcast.trackInfoItem = null;
      podcast.showDialog(2);
   }
}
