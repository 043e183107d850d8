package com.mivorio.dev601399.app1014738;

/**
 * Callback bound to one audio item. The result is passed back to the owning screen together with
 * that item.
 */
final class Audio592652$16
  implements AudioCallbacks.AudioCallback
{
  final Audio592652 this$0;
  final AudioItem val$item;

  Audio592652$16(Audio592652 paramAudio592652, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio592652;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(AudioResult paramAudioResult)
  {
    Audio592652.access$3300(this.this$0, this.val$item, paramAudioResult);
  }

  @Override
  public final void onPageLoaded(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the page text in lastHtml. Any other code leaves the previous
    // value.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastHtml = paramString;
  }
}
