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
        
        // Reset track info variables
        activity.resetTrackInfo();

        // Prepare the track info dialog
        activity.prepareTrackInfoDialog();

        // Store the selected AudioItem data
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";

        // No Shoutcast info
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();

        // Set a flag so we know to respond as required to button clicks
        activity.showingTrackInfo = true;

        // Show the track info dialog
        activity.showDialog(2);
    }
  
}
