package com.mivorio.dev601399.app1014738;

final class Audio592652$17
  implements InfoCallback
{
  final Audio592652 this$0;
  final AudioItem val$item;

  Audio592652$17(Audio592652 paramAudio592652, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio592652;
    this.val$item = paramAudioItem;
  }

  /**
   * Missing track info blanks artist, album and year so an earlier track's values never show. All
   * fields are set before showDialog(2) builds the dialog from them.
   */
  @Override
  public final void onInfoLoaded(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio592652.access$5300(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.infoArtist = paramTrackInfo.artist;
      this.this$0.infoAlbum = paramTrackInfo.album;
      this.this$0.infoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    }
    this.this$0.infoShoutcast = "";
    this.this$0.infoDescription = this.val$item.description;
    Audio592652.access$5100(this.this$0);
    this.this$0.showingInfo = true;
    Audio592652.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
