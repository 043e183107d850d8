package com.mivorio.dev601399.app1014738;

final class Audio574712$18 implements Runnable
{
    final Audio574712 outer;
    final AudioItem audioItem;

    Audio574712$18(Audio574712 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        // Like the track info callback with null info, except access$5500 runs before the fields
        // are filled rather than after.
        this.outer.removeDialog(3);
        Audio574712.access$5300(this.outer);
        Audio574712.access$5500(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoExtra = "";
        this.outer.infoDetails = this.audioItem.details;
        Audio574712.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
