package com.branerix.souidane;

final class Audio157560$18 implements Runnable {
	final Audio157560 outer;
	final AudioItem item;

	Audio157560$18(Audio157560 audio157560, AudioItem paramAudioItem) {
		this.outer = audio157560;
		this.item = paramAudioItem;
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Same result as the track-info callback given null info, except that access$5500 runs
		// before the fields are filled.
		this.outer.removeDialog(3);
		Audio157560.access$5300(this.outer);
		Audio157560.access$5500(this.outer);
		this.outer.trackTitle = this.item.title;
		// Only the title and description come from the item; everything else is blank.
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		Audio157560.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
