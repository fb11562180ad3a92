package com.welvirex.lagurohani;

/**
 * Shows the item's own title and description, with artist, album and year left empty.
 */
final class Audio309221$18 implements Runnable
{
    final Audio309221 activity;
    final AudioItem item;
    
    Audio309221$18(Audio309221 activity, AudioItem item)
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
        // Here the dialog is prepared before the fields are set, while the InfoListener path
        // prepares it after updateTrackInfoViews.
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

        activity.showDialog(2);
    }
  
}
