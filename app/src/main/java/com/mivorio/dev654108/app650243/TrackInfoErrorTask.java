/*
 * Closes the owner's track-info dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev654108.app650243;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
  private final Audio188183 owner;

  TrackInfoErrorTask(final Audio188183 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(Audio188183.GET_TRACK_INFO_DIALOG_ID);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
