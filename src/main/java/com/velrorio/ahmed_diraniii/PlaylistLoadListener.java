/*
 * Receives MetadataFetchTask results for one item. Metadata is passed to the owner's
 * showTrackInfo, and errors only store the returned text for two specific codes.
 */
package com.velrorio.ahmed_diraniii;

final class PlaylistLoadListener
  implements MetadataFetchTask.Callback
{
  private final Audio514611 owner;
  private final AudioItem item;

  PlaylistLoadListener(Audio514611 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.owner.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only the codes -3 and -1 keep the returned text.
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = html;
  }
}
