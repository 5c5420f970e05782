package com.mivorio.dev654108.app650243;

/**
 * Passes lookup results to the owner for its item. Errors leave the owner's state alone, apart
 * from the URL kept for two codes.
 */
final class TrackLoadListener implements ShoutcastInfoTask.LoadListener
{
  private final Audio188183 owner;
  private final AudioItem item;

  TrackLoadListener(final Audio188183 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata2 lookupResult)
  {
    owner.showTrackInfo(item, lookupResult);
  }

  @Override
  public final void onError(String url, int code)
  {
    // only these error codes keep the URL
    switch (code)
    {
      case ShoutcastInfoTask.ERROR_PARSE:
      case ShoutcastInfoTask.ERROR_CONNECTION:
        owner.lastBadHtml = url;
        break;
      default:
        break;
    }
  }
}
