package com.mivorio.dev601399.app1014738;

final class OfflineCallback implements Runnable {
	final Audio592651 activity;
	final AudioItem item;

	OfflineCallback(Audio592651 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTrackInfoTimeout();
		activity.releaseTrackInfoTask();
		// Show the track info dialog with only the item's own details.
		activity.infoTitle = item.title;
		// These activity fields may still hold values from an earlier lookup, so they are cleared
		// for this item.
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.updateTrackInfoText();
		activity.showTrackInfo = true;
		activity.showDialog(2);
	}
}
