/*
 * A Runnable that closes dialog 3 on the owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class ShowTrackErrorTask
  implements Runnable
{
  private final Audio514611 owner;

  ShowTrackErrorTask(Audio514611 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
