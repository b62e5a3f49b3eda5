/*
 * Checks the database and image rules under editing, on the app database opened raw so rows can be
 * inserted with SQL. Deleting a firm, group or item sets fl_upd to 2 on the row, on its link rows
 * and images, and on what hangs under it. getDelFromBaseStr lists those rows, and getUpdTableStr
 * types each uploaded cell as it is stored. checkImgSize on each editing screen shrinks large
 * images and turns them by an orientation. Native graphics mode lets the tests encode and measure
 * real JPEGs.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import info.ixtetia.toris.R;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules editing rests on: delete flags, the upload body, image size and turn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditRulesTest {

	Context context = RuntimeEnvironment.getApplication();
	DatabaseHelper db;
	SQLiteDatabase sql;

	@Before
	public void openTheAppsDatabase() {
		// This handle stays open for the raw inserts and for the flagged query.
		sql = new ExternalDbOpenHelper(context, context.getString(R.string.db_name)).openDataBase();
		db = new DatabaseHelper(context);
	}

	@Test
	public void deletingFlagsTheRowItsLinksAndWhatHangsUnderIt() throws Exception {
		// firm P: group G and item A through the link tables; group G: child group G2 and item B by
		// link, image g.jpg; item C in firm Q and group H, images c.jpg and cp.jpg; K stays
		exec("insert into predpr (p_id, p_name) values ('P','P'),('Q','Q'),('K','K')",
				"insert into tov_gr (g_id, p_id, g_name, g_image) values ('G','P','G','g.jpg'),('G2','G','G2',''),('H','Q','H',''),('KG','K','KG','')",
				"insert into tov_art (t_article, g_id, t_name, t_image, t_imageprev) values ('A','G','A','',''),('B','G','B','',''),('C','H','C','c.jpg','cp.jpg'),('KA','KG','KA','','')",
				"insert into predpr_tov_gr (p_id, g_id) values ('P','G')", "insert into predpr_tov_art (p_id, t_article) values ('P','A'),('Q','C')",
				"insert into tov_gr_tov_art (g_id, t_article) values ('G','B'),('H','C')",
				"insert into tov_img (filename) values ('g.jpg'),('c.jpg'),('cp.jpg'),('k.jpg')");
		// Deleting P flags P and its own group G, which has p_id P. It also flags A, linked to P,
		// and P's link rows, but not G's child G2 or its item B.
		db.delCbx1("P");
		assertEquals("P G A", flagged("predpr", "p_id") + " " + flagged("tov_gr", "g_id") + " " + flagged("tov_art", "t_article"));
		assertEquals("P P", flagged("predpr_tov_gr", "p_id") + " " + flagged("predpr_tov_art", "p_id"));
		// Deleting G adds its child G2 and B, linked to G, plus G's link row and its image g.jpg.
		db.delCbx2("G");
		assertEquals("G G2", flagged("tov_gr", "g_id"));
		assertEquals("A B", flagged("tov_art", "t_article"));
		assertEquals("G g.jpg", flagged("tov_gr_tov_art", "g_id") + " " + flagged("tov_img", "filename"));
		// Deleting C flags C, both its images and its link rows to Q and H.
		db.delCbx3("C"); // its firm Q and group H stay, marked changed
		assertEquals("P", flagged("predpr", "p_id"));
		assertEquals("G G2", flagged("tov_gr", "g_id"));
		assertEquals("A B C", flagged("tov_art", "t_article"));
		assertEquals("g.jpg c.jpg cp.jpg", flagged("tov_img", "filename"));
		assertEquals("P Q G H", flagged("predpr_tov_art", "p_id") + " " + flagged("tov_gr_tov_art", "g_id"));
		// flagged rows are no longer listed, and go up as rows to delete by key and second key
		assertEquals(2, db.getCbx1("").size());
		assertEquals(0, db.getCbx2("P", "").size() + db.getCbx3("G", "").size() + db.getCbx3("H", "").size());
		assertTrue(db.flUpdBase());
		JSONArray rows = new JSONObject(db.getDelFromBaseStr()).getJSONArray("rowsToDelete");
		// 14 = 1 firm + 2 groups + 3 items + 1 firm-group link + 2 firm-item links + 2 group-item
		// links + 3 images.
		assertEquals(14, rows.length());
		assertTrue(rows.toString(), rows.toString().contains(
				"{\"tableName\":\"tov_art\",\"keyName\":\"t_article\",\"keyValue\":\"C\",\"key2Name\":\"g_id\",\"key2Value\":\"H\"}"));
		db.resetUpdateFlags();
		assertFalse(db.flUpdBase());
		// KA under KG was never touched, so it is still listed after the reset.
		assertEquals(1, db.getCbx3("KG", "").size());
		assertEquals("", db.getDelFromBaseStr());
	}

	@Test
	public void theUploadBodyTypesEachCellAsStoredAndListsTheImageNames() throws Exception {
		// A and B are pending (fl_upd 1) and C is not. Their cells cover text, integer, null, BLOB
		// and real values.
		exec("insert into tov_art (t_article, g_id, t_name, t_cost, t_description, fl_mark, fl_upd) values ('A','G','Rose','3,50',null,1,1),('B','G','Tulip','2',x'0102',2.5,1),('C','G','Synced','1','',0,0)",
				"insert into tov_img (filename, img, fl_upd) values ('a.jpg', x'FFD8', 1), ('old.jpg', x'FFD8', null)");
		JSONObject art = new JSONObject(db.getUpdTableStr("tov_art"));
		assertEquals("tov_art", art.getString("tableName"));
		JSONArray rows = art.getJSONArray("tov_art");
		assertEquals(2, rows.length());
		JSONObject a = rows.getJSONObject(0), b = rows.getJSONObject(1);
		// Each value keeps its stored type: the comma price stays text, 1 stays an integer, and
		// SQL null becomes JSON null.
		assertEquals("3,50", a.get("t_cost"));
		assertEquals(1, a.get("fl_mark"));
		assertEquals(JSONObject.NULL, a.get("t_description"));
		assertFalse(a.has("fl_upd"));
		assertEquals(2.5, b.get("fl_mark"));
		assertEquals("AQI=", b.get("t_description")); // a BLOB cell goes as Base64
		// A table with no pending rows gives an empty string.
		assertEquals("", db.getUpdTableStr("predpr"));
		// images: only the names go in the body, and they are listed for UploadPhoto
		JSONObject all = new JSONObject(db.getUpdBaseStr());
		// tov_img is the second table in the body, and it carries only the file name, never the
		// bytes. old.jpg has a null flag, so it is left out.
		assertEquals("[{\"filename\":\"a.jpg\"}]", all.getJSONArray("tables").getJSONObject(1).getJSONArray("tov_img").toString());
		assertEquals(Arrays.asList("a.jpg"), db.imgUpdNames);
		db.getUpdBaseStr();
		// A second call still gives one name, so imgUpdNames is rebuilt rather than added to on
		// each call.
		assertEquals(Arrays.asList("a.jpg"), db.imgUpdNames);
	}

	@Test
	public void checkImgSizeScalesLargeImagesDownAndTurnsThem() {
		// 700x1000 is small enough to pass through, and 1000x2000 is large enough to be scaled.
		byte[] small = jpeg(700, 1000), large = jpeg(1000, 2000);
		for (Class<? extends Activity> screen : Arrays.asList(Combobox1.class, Combobox2.class, Combobox3.class, ItemDetails.class)) {
			Activity activity = Robolectric.buildActivity(screen).get();
			String name = screen.getSimpleName();
			// A small image comes back as the same array, not turned, even with orientation 90.
			assertSame(name, small, check(activity, small, "90"));
			BitmapFactory.Options upright = size(check(activity, large, "0")), turned = size(check(activity, large, "90"));
			// The large image is halved to 500x1000 and stays a JPEG. With orientation 90 it also
			// turns to 1000x500.
			assertEquals(name, "image/jpeg 500x1000", upright.outMimeType + " " + upright.outWidth + "x" + upright.outHeight);
			assertEquals(name, "1000x500", turned.outWidth + "x" + turned.outHeight);
		}
	}

	/**
	 * Each screen has its own checkImgSize, so the call is dispatched by the screen's class.
	 */
	static byte[] check(Activity screen, byte[] img, String orientation) {
		if (screen instanceof Combobox1) return ((Combobox1) screen).checkImgSize(img, orientation);
		if (screen instanceof Combobox2) return ((Combobox2) screen).checkImgSize(img, orientation);
		if (screen instanceof Combobox3) return ((Combobox3) screen).checkImgSize(img, orientation);
		return ((ItemDetails) screen).checkImgSize(img, orientation);
	}

	/**
	 * The bitmap is blank, so only the size matters. Quality 80 keeps the encoding ordinary.
	 */
	static byte[] jpeg(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	static BitmapFactory.Options size(byte[] img) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding fills in width, height and MIME type without decoding the pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(img, 0, img.length, options);
		return options;
	}

	void exec(String... statements) {
		for (String statement : statements) {
			sql.execSQL(statement);
		}
	}

	/** The keys of the table's rows flagged for deletion, in insertion order. */
	String flagged(String table, String key) {
		StringBuilder keys = new StringBuilder();
		// fl_upd=2 marks a row deleted, and rowid order matches the order of the inserts.
		try (Cursor cursor = sql.rawQuery("select " + key + " from " + table + " where fl_upd=2 order by rowid", null)) {
			while (cursor.moveToNext()) {
				keys.append(keys.length() > 0 ? " " : "").append(cursor.getString(0));
			}
		}
		return keys.toString();
	}
}
