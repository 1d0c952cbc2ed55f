package com.branerix.souidane;

final class Audio157560$16 implements PlaylistFetcher.PlaylistListener {
	final Audio157560 outer;
	final AudioItem item;

	Audio157560$16(Audio157560 audio157560, AudioItem paramAudioItem) {
		this.outer = audio157560;
		this.item = paramAudioItem;
	}

	/*
	 * @see com.branerix.souidane.PlaylistFetcher.PlaylistListener#onStreamMetadata(com.branerix.souidane.StreamMetadata)
	 */
	@Override
	public final void onStreamMetadata(StreamMetadata paramStreamMetadata) {
		// Forwards the metadata together with the item captured when this listener was created.
		Audio157560.access$3300(this.outer, this.item, paramStreamMetadata);
	}

	/*
	 * @see com.branerix.souidane.PlaylistFetcher.PlaylistListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String html, int fileError) {
		// Only codes -3 and -1 keep the returned html on the activity. Other codes are dropped
		// without any notice.
		if (fileError == -3 || fileError == -1) {
			this.outer.lastBadHtml = html;
		}
	}
}
