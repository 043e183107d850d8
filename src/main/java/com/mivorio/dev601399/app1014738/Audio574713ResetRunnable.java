package com.mivorio.dev601399.app1014738;

final class Audio574713ResetRunnable implements Runnable {
  final Audio574713 owner;

  final AudioItem item;

  Audio574713ResetRunnable(Audio574713 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Same result as onTrackInfo with null info, except the whole-album menu item is removed before
   * the fields are filled.
   */
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.cancelMetadataTimer();
    owner.removeWholeAlbumMenuItem();
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoGenre = "";
    owner.infoComment = "";
    owner.infoLocation = item.location;
    owner.updateFavoriteMenuItem();
    owner.trackInfoShown = true;
    owner.showDialog(2);
  }
}
