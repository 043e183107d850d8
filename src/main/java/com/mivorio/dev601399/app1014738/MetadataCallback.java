package com.mivorio.dev601399.app1014738;

/**
 * Passes metadata for one item back to the activity. Errors other than -3 and -1 are dropped.
 */
final class MetadataCallback implements MetadataFetchTask.AudioCallback {
	final Audio592651 activity;
	final AudioItem item;

	MetadataCallback(Audio592651 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata metadata) {
		activity.onFetchedMetadata(item, metadata);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only these error codes keep the message.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastToken = message;
		}
	}
}
