/*
 * Runs the whole editing path on shop2, an app code that may edit, against the server. Firms,
 * groups and items are created through text dialogs. Pictures are set from the gallery or the
 * camera, including missing files, content Uris, EXIF turns and an empty file. Everything is
 * uploaded, and the data is cleared so a fresh sign-in can sync the changes back. Helpers find
 * rows by text, tap or long-press them, fill the open dialog and answer the picker. The second
 * test covers a failing upload, which keeps the changes.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import info.ixtetia.toris.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A user of an app code that may edit (shop2) adds, renames, deletes and photographs
 * entries, and uploads them; a second user code then syncs the changes from the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTest {

	AppHost host = new AppHost();
	/**
	 * A per-run suffix makes the names unique, because the same server is shared by every run.
	 */
	String n = String.valueOf(System.nanoTime());

	@Test
	public void editUploadAndASecondUserSeesIt() throws Exception {
		Activity a = host.signIn("shop2", "shop2.example");
		// The update button shows only while there are local changes to upload.
		assertEquals(View.GONE, a.findViewById(R.id.combobox2_b_update).getVisibility());
		host.click(R.id.combobox2_b_new);
		a = type("Firm" + n, DialogInterface.BUTTON_POSITIVE);
		// The new firm is a pending change, so the update button appears.
		assertEquals(View.VISIBLE, a.findViewById(R.id.combobox2_b_update).getVisibility());
		click("Firm" + n); // a firm with nothing under it asks what to add
		assertEquals(Arrays.asList(a.getResources().getStringArray(R.array.s_newCbx1ItemType)),
				Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // sub-groups: an empty Combobox2 asks for one
		assertTrue(host.settle() instanceof Combobox2);
		type("Group" + n, DialogInterface.BUTTON_POSITIVE);
		// Pending changes and images are checked below through this helper.
		DatabaseHelper db = new DatabaseHelper(a);
		// a picture that can't be opened changes nothing; a camera answering with a content Uri alone is read from it
		Uri missing = Uri.fromFile(new File(a.getFilesDir(), "missing.jpg"));
		pickImage("Group" + n, DialogInterface.BUTTON_POSITIVE);
		host.reply(Activity.RESULT_OK, new Intent().setData(missing));
		// The failed pick leaves the group's image name empty.
		assertEquals("", db.stringGet("tov_gr", "g_name", "g_image", "Group" + n));
		Uri shot = Uri.parse("content://media/external/images/media/1" + n);
		byte[] jpeg = EditRulesTest.jpeg(20, 10);
		// The content resolver serves these JPEG bytes for the shot Uri, as a camera app returning
		// only a Uri would.
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(shot, () -> new ByteArrayInputStream(jpeg));
		pickImage("Group" + n, DialogInterface.BUTTON_NEGATIVE);
		host.reply(Activity.RESULT_OK, new Intent().setData(shot));
		// The 20-pixel-wide picture is small, so it is stored at its own size.
		assertEquals(20, size(db.getImage(db.stringGet("tov_gr", "g_name", "g_image", "Group" + n))).outWidth);
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		Intent camera = pickImage("Group" + n, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// This camera answer carries the picture as a Bitmap in the data extra.
		host.reply(Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The group has only its picture and nothing under it, so it asks what to add. Item 1
		// picks items.
		click("Group" + n);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // items
		assertTrue(host.settle() instanceof Combobox3);
		host.click(R.id.combobox2_b_new);
		type("Item" + n, DialogInterface.BUTTON_POSITIVE);
		pickImage("Item" + n, DialogInterface.BUTTON_POSITIVE);
		host.reply(Activity.RESULT_OK, new Intent().setData(missing));
		// The failed pick leaves the item's preview image empty.
		assertEquals("", db.stringGet("tov_art", "t_name", "t_imageprev", "Item" + n));
		a = click("Item" + n);
		assertTrue(a instanceof ItemDetails);
		// A long click on the description opens the text dialog that edits it.
		a.findViewById(R.id.itemdetails_t_descr).performLongClick();
		type("About" + n, DialogInterface.BUTTON_POSITIVE);
		// On the card, the photo button sits in the card's own layout.
		pickImage(a.findViewById(R.id.cbx3cell_ib_addimg), DialogInterface.BUTTON_POSITIVE);
		host.reply(Activity.RESULT_OK, new Intent().setData(missing));
		// a new photo shows at once, also when pictures otherwise come from the server
		MyApplication.downloadImage = true;
		pickImage(a.findViewById(R.id.cbx3cell_ib_addimg), DialogInterface.BUTTON_NEGATIVE);
		a = host.reply(Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// downloadImage is static, so it is set back before anything else runs.
		MyApplication.downloadImage = false;
		assertFalse(ShadowToast.showedToast(a.getString(R.string.al_imageLoadFailed)));
		// The card shows the 40-pixel photo itself, not an image fetched from the server.
		assertEquals(40, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.itemdetails_iv_item)).getDrawable()).getBitmap().getWidth());
		host.back();
		host.back();
		// Three backs leave the card, then the items, then the groups, ending on the firm list.
		a = host.back();
		assertTrue(a instanceof Combobox1);
		// a large landscape photo from the gallery whose EXIF says "turn 90 degrees"
		File file = new File(a.getFilesDir(), "photo" + n + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		// The EXIF tag asks for a 90-degree turn, so the stored image must come out portrait.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		Intent gallery = pickImage("Firm" + n, DialogInterface.BUTTON_POSITIVE);
		// The gallery request comes wrapped in a chooser, with GET_CONTENT inside.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		host.reply(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// the row shows the picture once Combobox1 resumes
		Bitmap shown = ((BitmapDrawable) ((ImageView) row("Firm" + n).findViewById(R.id.cbx3cell_iv_item)).getDrawable()).getBitmap();
		assertTrue(shown != null && shown.getHeight() > shown.getWidth());
		BitmapFactory.Options size = size(db.getImage(db.stringGet("predpr", "p_name", "p_image", "Firm" + n)));
		assertEquals("image/jpeg", size.outMimeType);
		// The stored image is a portrait JPEG no larger than 720x1280, though the photo is
		// 1600x1200 landscape.
		assertTrue(size.outWidth + "x" + size.outHeight, size.outWidth <= 720 && size.outHeight <= 1280 && size.outHeight > size.outWidth);
		// the same photo as a gallery hands it over, by a content Uri, is turned too
		Uri picked = Uri.parse("content://media/external/images/media/2" + n);
		// The same file bytes, EXIF included, are served again through a content Uri.
		byte[] exifJpeg = Files.readAllBytes(file.toPath());
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(exifJpeg));
		pickImage("Firm" + n, DialogInterface.BUTTON_POSITIVE);
		host.reply(Activity.RESULT_OK, new Intent().setData(picked));
		size = size(db.getImage(db.stringGet("predpr", "p_name", "p_image", "Firm" + n)));
		assertTrue(size.outWidth + "x" + size.outHeight, size.outHeight > size.outWidth);
		longPress("Firm" + n);
		// A long press and a positive answer rename the firm.
		a = type("Shop" + n, DialogInterface.BUTTON_POSITIVE); // rename
		assertTrue(AppHost.rows(a).toString(), AppHost.rows(a).contains("Shop" + n));

		a = host.click(R.id.combobox2_b_update); // UpdateBase, UploadPhoto for both images, SetUpdateAllFlag; then a new sync
		assertTrue(ShadowToast.showedToast(a.getString(R.string.al_UpdateSuccessfull)));
		assertEquals(View.GONE, a.findViewById(R.id.combobox2_b_update).getVisibility());
		assertFalse(db.flUpdBase());

		// a second user code: the app's data cleared, signed in again
		RuntimeEnvironment.getApplication().deleteDatabase(a.getString(R.string.db_name));
		host = new AppHost();
		host.signIn("shop2", "shop2.example");
		click("Shop" + n);
		a = click("Group" + n);
		// The group holds the one uploaded item.
		assertEquals(1, AppHost.rows(a).size());
		a = click("Item" + n);
		assertEquals("About" + n, AppHost.texts(a.findViewById(R.id.itemdetails_t_descr)));
		size = size(db.getImage(db.stringGet("predpr", "p_name", "p_image", "Shop" + n)));
		assertTrue(size.outWidth + "x" + size.outHeight, size.outHeight > size.outWidth);
		// The 40-pixel camera photo of the group came back through the server unchanged in width.
		assertEquals(40, size(db.getImage(db.stringGet("tov_gr", "g_name", "g_image", "Group" + n))).outWidth);
		// it deletes the firm by long press and uploads (DeleteFromBase); the new sync no longer has it
		host.back();
		host.back();
		a = host.back();
		longPress("Shop" + n);
		// In the long-press dialog the neutral button deletes the row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		a = host.settle();
		assertFalse(AppHost.rows(a).contains("Shop" + n));
		a = host.click(R.id.combobox2_b_update);
		// After the upload the new sync lists shop2's server firms, such as Tools, without the
		// deleted one.
		assertTrue(a.toString(), a instanceof Combobox1 && AppHost.rows(a).contains("Tools"));
		assertFalse(AppHost.rows(a).contains("Shop" + n));
		// No firm row has that name locally any more.
		assertEquals("", db.stringGet("predpr", "p_name", "p_id", "Shop" + n));
	}

	@Test
	public void uploadWarnsAndKeepsTheChangesWithoutNetworkOrOnAServerError() throws Exception {
		Activity a = host.signIn("shop2", "shop2.example");
		host.click(R.id.combobox2_b_new);
		type("Firm" + n, DialogInterface.BUTTON_POSITIVE);
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The real network info is kept so it can be restored after the offline attempt.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the update stops at once with the needs-internet toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		a = host.click(R.id.combobox2_b_update);
		assertEquals(a.getString(R.string.al_BaseUpdateFailedInetNeeded), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.combobox2_b_update).getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);
		// an empty picture, which the server refuses
		File empty = new File(a.getFilesDir(), "empty.jpg");
		// An empty file gives a zero-byte picture, which the server refuses.
		empty.createNewFile();
		pickImage("Firm" + n, DialogInterface.BUTTON_POSITIVE);
		host.reply(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
		a = host.click(R.id.combobox2_b_update);
		assertEquals(a.getString(R.string.al_BaseUpdateFailed), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.combobox2_b_update).getVisibility());
		// The failed upload leaves the changes pending.
		assertTrue(new DatabaseHelper(a).flUpdBase());
		// the kept changes go up once the picture is replaced; deleting the firm takes it off the shared server again
		pickImage("Firm" + n, DialogInterface.BUTTON_NEGATIVE);
		// An 8x8 camera bitmap replaces the empty picture, so the next upload can succeed.
		host.reply(Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		longPress("Firm" + n);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		a = host.click(R.id.combobox2_b_update);
		assertTrue(ShadowToast.showedToast(a.getString(R.string.al_UpdateSuccessfull)));
		assertFalse(new DatabaseHelper(a).flUpdBase());
	}

	View row(String text) {
		// The result is thrown away: the call lays the list out so the loop below can find the row
		// among the children.
		AppHost.rows(host.front());
		ListView list = AppHost.find(host.front().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHost.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(text + " not in " + AppHost.rows(host.front()));
	}

	Activity click(String text) {
		View view = row(text);
		ListView list = (ListView) view.getParent();
		// getPositionForView turns the child view into its adapter position for the click.
		int pos = list.getPositionForView(view);
		list.performItemClick(view, pos, list.getItemIdAtPosition(pos));
		return host.settle();
	}

	void longPress(String text) {
		View view = row(text);
		ListView list = (ListView) view.getParent();
		int pos = list.getPositionForView(view);
		// The long-click listener is called directly, with the same list, view, position and id a
		// long press would pass.
		list.getOnItemLongClickListener().onItemLongClick(list, view, pos, list.getItemIdAtPosition(pos));
		host.settle();
	}

	/** Types into the open text dialog and presses a button. */
	Activity type(String text, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(text);
		dialog.getButton(button).performClick();
		return host.settle();
	}

	/** Presses a row's photo button and the gallery (positive) or camera (negative) answer. */
	Intent pickImage(String rowText, int button) {
		return pickImage(row(rowText).findViewById(R.id.cbx3cell_ib_addimg), button);
	}

	Intent pickImage(View photoButton, int button) {
		photoButton.performClick();
		host.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		host.settle();
		// The last outgoing intent is the gallery chooser or camera request just started, which
		// callers check.
		return host.external.get(host.external.size() - 1);
	}

	static BitmapFactory.Options size(byte[] img) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(img, 0, img.length, options);
		return options;
	}
}
