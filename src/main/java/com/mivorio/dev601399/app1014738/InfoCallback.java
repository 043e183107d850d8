package com.mivorio.dev601399.app1014738;

final class InfoCallback implements TrackInfoCallback {
	final Audio592651 activity;
	final AudioItem item;

	InfoCallback(Audio592651 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.stopTrackInfoTimeout();
		activity.infoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year left blank.
		if (info != null) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoYear = info.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		// The comment is always cleared, and the description always comes from the item rather
		// than from the fetched info.
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.updateTrackInfoText();
		activity.showTrackInfo = true;
		activity.releaseTrackInfoTask();
		activity.showDialog(2);
	}
}
