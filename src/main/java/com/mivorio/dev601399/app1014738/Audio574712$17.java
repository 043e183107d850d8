package com.mivorio.dev601399.app1014738;

final class Audio574712$17 implements InfoCallback
{
    final Audio574712 outer;
    final AudioItem audioItem;

    Audio574712$17(Audio574712 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Removes dialog 3 before filling the info fields and showing dialog 2.
        this.outer.removeDialog(3);
        Audio574712.access$5300(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        // Null info blanks the metadata, so values from an earlier track are never shown.
        if (info != null)
        {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoGenre = info.genre;
        }
        else
        {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoExtra = "";
        this.outer.infoDetails = this.audioItem.details;
        Audio574712.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio574712.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
