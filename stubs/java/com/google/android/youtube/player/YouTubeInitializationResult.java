// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: the failure reasons the app
// compares against.
package com.google.android.youtube.player;

/**
 * The real enum also has SUCCESS and more reasons.
 */
public enum YouTubeInitializationResult {
	DEVELOPER_KEY_INVALID,
	SERVICE_INVALID,
	INVALID_APPLICATION_SIGNATURE
}
