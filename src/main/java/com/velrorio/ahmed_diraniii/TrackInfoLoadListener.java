/*
 * Callback for a finished track-info load. It closes dialog 3, clears the owner's loader, pending
 * item and scroll position, copies the item's title and description plus any loaded artist, album
 * and year, and opens dialog 2.
 */
package com.velrorio.ahmed_diraniii;

final class TrackInfoLoadListener
  implements TrackInfoCallback
{
  private final Audio514611 owner;
  private final AudioItem item;

  TrackInfoLoadListener(Audio514611 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoLoader = null;
    this.owner.trackInfoItem = null;
    this.owner.trackInfoScrollY = 0;
    this.owner.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with empty strings instead of nulls, so the dialog
    // then shows what ShowTrackInfoTask would show.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
