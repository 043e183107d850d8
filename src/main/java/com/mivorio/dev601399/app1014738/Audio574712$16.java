package com.mivorio.dev601399.app1014738;

final class Audio574712$16 implements AudioCallbacks.AudioCallback
{
    final Audio574712 outer;
    final AudioItem audioItem;

    Audio574712$16(Audio574712 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioResult)
    {
        Audio574712.access$3300(outer, audioItem, audioResult);
    }


    @Override
    public final void onError(String audioUri, int errorCode)
    {
        // Only error codes -3 and -1 record the failing URI; other codes are ignored here.
        if (errorCode == -3 || errorCode == -1)
        {
            this.outer.errorTrackUrl = audioUri;
        }
    }
}
