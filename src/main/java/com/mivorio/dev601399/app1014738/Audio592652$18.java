package com.mivorio.dev601399.app1014738;

/**
 * Used when track info cannot be fetched. It shows the same info dialog with only the item's title
 * and description, and every fetched field blank.
 */
final class Audio592652$18
  implements Runnable
{
  final Audio592652 this$0;
  final AudioItem val$item;

  Audio592652$18(Audio592652 paramAudio592652, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio592652;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio592652.access$5300(this.this$0);
    Audio592652.access$5500(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoShoutcast = "";
    this.this$0.infoDescription = this.val$item.description;
    Audio592652.access$5100(this.this$0);
    this.this$0.showingInfo = true;
    this.this$0.showDialog(2);
  }
}
