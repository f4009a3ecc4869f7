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
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
