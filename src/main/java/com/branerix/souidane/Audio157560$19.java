package com.branerix.souidane;

import android.widget.Toast;

final class Audio157560$19 implements Runnable {
	final Audio157560 outer;

	Audio157560$19(Audio157560 audio157560) {
		this.outer = audio157560;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
