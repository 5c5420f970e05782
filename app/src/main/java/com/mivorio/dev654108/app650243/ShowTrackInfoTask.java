package com.mivorio.dev654108.app650243;

final class ShowTrackInfoTask implements Runnable
{
  private final Audio188183 owner;
  private final AudioItem item;

  ShowTrackInfoTask(final Audio188183 owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.showCover();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
