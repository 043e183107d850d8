package com.mivorio.dev601399.app1014738;

final class Audio574713InfoCallback implements com.mivorio.dev601399.app1014738.InfoCallback {
  final Audio574713 owner;

  final AudioItem item;

  Audio574713InfoCallback(Audio574713 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Closes dialog 3 and stops the metadata timer, fills the info fields, then shows dialog 2. A
   * null info leaves artist, album and genre empty.
   */
  @Override
  public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(3);
    owner.cancelMetadataTimer();
    owner.infoTitle = item.title;
    if (info != null) {
      owner.infoArtist = info.artist;
      owner.infoAlbum = info.album;
      owner.infoGenre = info.genre;
    }
    else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
    }
    owner.infoComment = "";
    owner.infoLocation = item.location;
    owner.updateFavoriteMenuItem();
    owner.trackInfoShown = true;
    owner.removeWholeAlbumMenuItem();
    owner.showDialog(2);
  }
}
