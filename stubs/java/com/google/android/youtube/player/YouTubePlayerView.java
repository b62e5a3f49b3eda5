// Stand-in for the YouTube Android Player API's YouTubePlayerView: an empty FrameLayout whose
// initialize() at once hands the listener a RecordingYouTubePlayer (no player service exists here).
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
	private RecordingYouTubePlayer player;

	public YouTubePlayerView(Context context) {
		super(context);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		player = new RecordingYouTubePlayer();
		listener.onInitializationSuccess(this, player, false);
	}

	/** Stand-in only: the player handed out by the last initialize(), or null. */
	public RecordingYouTubePlayer getPlayer() {
		return player;
	}
}
