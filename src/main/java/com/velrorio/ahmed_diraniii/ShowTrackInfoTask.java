/*
 * A Runnable that closes dialog 3 and clears the owner's loader, pending item and scroll position.
 * It then fills in only the item's title and description, leaving artist, album, year and
 * shoutcast empty, and opens dialog 2.
 */
package com.velrorio.ahmed_diraniii;

final class ShowTrackInfoTask
  implements Runnable
{
  private final Audio514611 owner;
  private final AudioItem item;

  ShowTrackInfoTask(Audio514611 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoLoader = null;
    this.owner.trackInfoItem = null;
    this.owner.trackInfoScrollY = 0;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
