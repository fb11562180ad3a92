package com.welvirex.lagurohani;

/**
 * Fills the activity's track info fields from the item and an optional TrackInfo, then shows
 * dialog 2.
 */
final class Audio309219$17 implements InfoListener
{
    final Audio309219 activity;
    final AudioItem item;
    
    Audio309219$17(Audio309219 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo data)
    {
        // Remove the progress dialog
        activity.removeDialog(3);
        
        // Forget the finished track info task
        activity.clearTrackInfoTask();
        // Store the selected AudioItem data
        activity.trackInfoTitle = item.title;
        
        // If there is TrackInfo, save it in variables to respond to track info buttons handlers
        if(data != null)
        {
            activity.trackInfoArtist = data.artist;
            activity.trackInfoAlbum = data.album;
            activity.trackInfoYear = data.year;
        }
        // Otherwise, set artist, album and year variables to empty string
        else
        {
            // Empty strings rather than null, so these fields hold the same kind of value whether
            // or not TrackInfo arrived.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        
        // Save other details
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        // Open the dialog scrolled to the top
        activity.resetTrackInfoScroll();

        // Set a flag so we know to respond as required to button clicks
        activity.showingTrackInfo = true;
        
        activity.clearPendingTrackInfoItem();
        // Show the track info dialog
        activity.showDialog(2);
    }
}
