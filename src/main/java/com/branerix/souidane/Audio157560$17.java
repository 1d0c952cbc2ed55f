package com.branerix.souidane;

final class Audio157560$17 implements TrackInfoCallback {
	final Audio157560 outer;
	final AudioItem item;

	Audio157560$17(Audio157560 teiskeilene, AudioItem p_ai) {
		this.outer = teiskeilene;
		this.item = p_ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.outer.removeDialog(3);
		Audio157560.access$5300(this.outer);
		this.outer.trackTitle = this.item.title;
		// Null info blanks the fields, so the previous track's artist, album and year never show.
		if (paramTrackInfo != null) {
			this.outer.trackArtist = paramTrackInfo.artist;
			this.outer.trackAlbum = paramTrackInfo.album;
			this.outer.trackYear = paramTrackInfo.year;
		} else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
		}
		// The shoutcast field is always cleared for items handled here.
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		Audio157560.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		Audio157560.access$5500(this.outer);
		// Shown only after all fields and showingTrackInfo are set.
		this.outer.showDialog(2);
	}
}
