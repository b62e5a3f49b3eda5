// Stand-in for the YouTube player service (no such class in the real API): a YouTubePlayer that only
// records what it was asked to cue and play, so a run can read it back.
package com.google.android.youtube.player;

public class RecordingYouTubePlayer implements YouTubePlayer {
	private String cuedVideoId;
	private boolean playing;
	private int fullscreenControlFlags;

	/**
	 * Listeners are dropped here, so the app gets no player events, unlike with the real player.
	 */
	@Override
	public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
	}

	@Override
	public void setPlaybackEventListener(PlaybackEventListener listener) {
	}

	@Override
	public void setOnFullscreenListener(OnFullscreenListener listener) {
	}

	@Override
	public int getFullscreenControlFlags() {
		return fullscreenControlFlags;
	}

	@Override
	public void setFullscreenControlFlags(int flags) {
		fullscreenControlFlags = flags;
	}

	@Override
	public void cueVideo(String videoId) {
		cuedVideoId = videoId;
		playing = false;
	}

	@Override
	public void play() {
		playing = true;
	}

	@Override
	public boolean isPlaying() {
		return playing;
	}

	public String getCuedVideoId() {
		return cuedVideoId;
	}
}
