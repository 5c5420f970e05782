package com.mivorio.dev654108.app650243;

final class TrackInfoLoadedCallback implements TrackInfoCallback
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
   * year to empty strings. showingTrackInfo is set before showCover runs.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.resetTrackInfo();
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
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showTrackInfo();
    owner.showingTrackInfo = true;
    owner.showCover();
    owner.showDialog(2);
  }
}
