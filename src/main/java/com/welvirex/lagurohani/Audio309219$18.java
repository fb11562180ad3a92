package com.welvirex.lagurohani;

/**
 * Shows the item's own title and description, with artist, album and year left empty.
 */
final class Audio309219$18 implements Runnable
{
    final Audio309219 activity;
    final AudioItem item;
    
    Audio309219$18(Audio309219 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    final public void run()
    {
        // Remove the progress dialog
        activity.removeDialog(3);
        
        // Forget the finished track info task
        activity.clearTrackInfoTask();

        // Forget the pending track info item
        activity.clearPendingTrackInfoItem();

        // Store the selected AudioItem data
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";

        // No Shoutcast info
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();

        // Set a flag so we know to respond as required to button clicks
        activity.showingTrackInfo = true;

        // Show the track info dialog
        activity.showDialog(2);
    }
  
}
