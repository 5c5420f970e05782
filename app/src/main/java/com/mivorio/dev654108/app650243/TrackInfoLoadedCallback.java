/*
 * Fills the owner's track info fields once metadata for one item arrives: it dismisses the lookup
 * dialog, drops the owner's pending task and item, copies the item and metadata values, then opens
 * the track info dialog.
 */
package com.mivorio.dev654108.app650243;

final class TrackInfoLoadedCallback implements MetadataListener
{
  private final Audio188183 owner;
  private final AudioItem item;

  TrackInfoLoadedCallback(final Audio188183 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Title and description always come from the item. A null trackInfo clears artist, album and
   * year to empty strings.
   */
  @Override
  public final void onMetadata(TrackMetadata trackInfo)
  {
    owner.removeDialog(Audio188183.GET_TRACK_INFO_DIALOG_ID);
    owner.trackInfoTask = null; owner.pendingTrackItem = null;
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // This path never fills the Shoutcast field, so any earlier value is cleared.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Reset so each newly shown dialog starts scrolled to the top.
    owner.trackInfoScrollY = 0;
    // Set before showDialog so the flag is already true when the dialog is requested.
    owner.showingTrackInfo = true;
    owner.showDialog(Audio188183.TRACK_INFO_DIALOG_ID);
  }
}
