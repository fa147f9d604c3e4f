/*
 * Plays one looping media resource at a time for the given context, releasing the previous player
 * before it creates the next; stop releases the current player.
 */
package app.core;

import android.content.Context;
import android.media.MediaPlayer;

public final class SoundPlayer {
	private Context context;
	private MediaPlayer player;
	boolean playing;
	int resId;

	public SoundPlayer(Context context) {
		this.context = context;
	}

	public final void stop() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	public final void play(int resId) {
		try {
            // A request for the resource already playing is ignored, so repeated calls with the
            // same id don't restart it. A different id, no player or a stopped player starts
            // playback again from the beginning.
            if (this.resId != resId || player == null || !player.isPlaying()) {
                stop();
                player = MediaPlayer.create(context, resId);
                player.setLooping(true);
                player.seekTo(0);
                player.start();
                this.resId = resId;
                playing = true;
            }
		} catch (IllegalStateException ignored) {
		}
	}
}
