/*
 * Signs in, walks into a media group and opens three item cards, checking their media. For the
 * sound card, the synced mp3 is copied to a temp file and played and paused by one button, and the
 * player is released on leaving. For the video card, a file is kept on the server only while the
 * card is open, and playback needs an app that resolves the view intent. For the YouTube card, the
 * video id is cued in its view, while a link without a video id hides the view and warns. The
 * static open helper taps a list row by its text and is used to move between screens.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import info.ixtetia.toris.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** An item's sound, video and YouTube link on its card. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	@Test
	public void itemMediaPlays() throws Exception {
		// Gives every media source a 1000 ms duration and no preparation delay, so the shadow
		// player can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AppHost host = new AppHost();
		host.signIn("shop1", "shop1.example");
		open(host, "Northwind Motors");
		open(host, "Media");

		// The sound is the synced engine.mp3 from the database; the audio button plays and pauses it.
		ItemDetails card = (ItemDetails) open(host, "Engine sound");
		assertEquals(View.VISIBLE, card.findViewById(R.id.itemdetails_b_audio).getVisibility());
		// The card copies the database blob into a temp*mp3 file in its cache dir; the bytes must
		// match exactly.
		File[] temp = card.getCacheDir().listFiles((dir, name) -> name.startsWith("temp") && name.endsWith("mp3"));
		assertArrayEquals(new DatabaseHelper(card).getImage("engine.mp3"), Files.readAllBytes(temp[0].toPath()));
		host.click(R.id.itemdetails_b_audio);
		assertTrue(card.mediaPlayer.isPlaying());
		host.click(R.id.itemdetails_b_audio);
		assertFalse(card.mediaPlayer.isPlaying());
		host.back();
		// END means release() was called when the card was left.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(card.mediaPlayer).getState()); // released

		// The video is saved on the server for the card, played by a player app, deleted when the card is left.
		card = (ItemDetails) open(host, "Installation video");
		String video = card.tempPath;
		assertTrue(video, video.startsWith("http://server.example/video/"));
		// The video URL answers 200 while the card is open and 404 once it is left, showing it was
		// deleted.
		assertEquals(200, status(video));
		assertEquals(View.VISIBLE, card.findViewById(R.id.ib_video).getVisibility());
		host.click(R.id.ib_video);
		assertEquals(card.getString(R.string.al_NoVideoPlayersFound), ShadowToast.getTextOfLatestToast());
		// With no app to play video, only a toast appears and no intent leaves the app.
		assertTrue(host.external.isEmpty());
		host.back();
		assertEquals(404, status(video));
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = player.activityInfo.name = "player.example";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(video), "video/*"), player);
		open(host, "Installation video");
		host.click(R.id.ib_video);
		Intent play = host.external.get(0);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(video, play.getDataString());
		assertEquals("video/*", play.getType());
		host.back();

		// A YouTube link cues its video in the player view; a malformed link (the sample has none) warns.
		card = (ItemDetails) open(host, "Video review");
		assertEquals(View.VISIBLE, card.youTubeView.getVisibility());
		assertEquals("AbCdEfGhIjK", card.youTubeView.getPlayer().getCuedVideoId());
		host.back();
		// Rewrites A10's link to a channel address that contains no video id.
		new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("update tov_art set t_image=? where t_article=?",
				new Object[] {"http://www.youtube.com/user/AbCdEfGhIjK/playlists", "A10"});
		card = (ItemDetails) open(host, "Video review");
		assertEquals(View.GONE, card.youTubeView.getVisibility());
		assertEquals(card.getString(R.string.al_WrongYoutubeAddress), ShadowToast.getTextOfLatestToast());
	}

	static int status(String url) throws Exception {
		// Opens a plain connection and returns only its HTTP status code.
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	/** Clicks the list row that shows the text, as a user taps it. */
	static Activity open(AppHost host, String text) {
		Activity a = host.front();
		AppHost.rows(a);
		ListView list = AppHost.find(a.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHost.texts(list.getChildAt(i)).contains(text)) {
				// Children cover only the visible rows, so the adapter position is the first
				// visible position plus the child index.
				int pos = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
				return host.settle();
			}
		}
		// Fails with the row texts, so a missing row shows what the list held.
		throw new AssertionError(text + " not in " + AppHost.rows(a));
	}
}
