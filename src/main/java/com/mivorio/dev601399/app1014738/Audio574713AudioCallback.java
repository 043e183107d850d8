package com.mivorio.dev601399.app1014738;

final class Audio574713AudioCallback implements com.mivorio.dev601399.app1014738.MetadataFetchTask.AudioCallback {
  final Audio574713 owner;

  final AudioItem item;

  Audio574713AudioCallback(Audio574713 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(ShoutcastMetadata metadata) {
    owner.updateUiWithMetadata(item, metadata);
  }

  @Override
  public final void onStreamInfo(String stationName, int bitrate) {
    // The station name is kept only for bitrate -3 or -1. Any other value leaves it unchanged.
    if (bitrate == -3 || bitrate == -1) {
      owner.stationName = stationName;
    }
  }
}
