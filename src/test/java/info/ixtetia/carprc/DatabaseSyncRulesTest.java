/*
 * Checks the database rules that sync and upload depend on. updateTable replaces a table from a
 * server JSON array in one transaction, but keeps the user's own settings. Rows added or deleted
 * locally are flagged, and getUpdBaseStr and getDelFromBaseStr build the upload and delete bodies
 * from those flags. resetUpdateFlags then finishes the pending work, so both bodies are empty
 * again.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import info.ixtetia.toris.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules sync and upload rest on: DatabaseHelper.updateTable, getUpdBaseStr, getDelFromBaseStr, resetUpdateFlags. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSyncRulesTest {

	DatabaseHelper db;

	@Before
	public void openTheDatabase() {
		Context app = RuntimeEnvironment.getApplication();
		// Opening and closing once creates the app database before DatabaseHelper works on it.
		new ExternalDbOpenHelper(app, app.getString(R.string.db_name)).openDataBase().close();
		db = new DatabaseHelper(app);
	}

	@Test
	public void updateTableKeepsTheUsersSettingsAndRollsBackABadRow() throws Exception {
		db.addSetting("UserCode", "1234567890");
		db.addSetting("AppCodeMain", "100");
		db.addSetting("CanEdit", "1");
		db.addSetting("AppCode", "shop1");
		db.addSetting("Currency", "RUB");
		// Settings are replaced by the array, except UserCode, AppCodeMain and CanEdit. Currency
		// is not in the array, so it is gone afterwards.
		assertTrue(db.updateTable(new JSONArray("[{name:'AppCode',value:'shop2'},{name:'ProgramName',value:'Green Garden'}]"), "settings"));
		assertEquals("1234567890", db.getSetting("UserCode"));
		assertEquals("100", db.getSetting("AppCodeMain"));
		assertEquals("1", db.getSetting("CanEdit"));
		assertEquals("shop2", db.getSetting("AppCode"));
		assertEquals("Green Garden", db.getSetting("ProgramName"));
		// A missing setting reads as the empty string.
		assertEquals("", db.getSetting("Currency"));

		// the second row lacks p_name: none of the call's rows stay
		assertFalse(db.updateTable(new JSONArray("[{p_id:'F1',p_name:'Motors',p_catalog:'1',p_image:''},{p_id:'F2',p_catalog:'1',p_image:''}]"), "predpr"));
		// F1 was valid but is rolled back with F2, so the firm list is empty.
		assertEquals(0, db.getCbx1("").size());
	}

	@Test
	public void pendingRowsGoIntoTheUploadAndDeleteBodiesUntilTheFlagsAreReset() throws Exception {
		// Rows written by updateTable count as synced, so neither body holds them below.
		db.updateTable(new JSONArray("[{p_id:'F1',p_name:'Motors',p_catalog:'1',p_image:''}]"), "predpr");
		db.updateTable(new JSONArray("[{g_id:'G1',t_article:'A1',t_name:'Tyre',t_namebasket:'',t_cost:'10',ctlg_id:'1',t_image:'',t_imageprev:'',t_description:'',fl_mark:1}]"), "tov_art");
		assertEquals("", db.getUpdBaseStr());
		assertEquals("", db.getDelFromBaseStr());

		Cbx1Model firm = new Cbx1Model();
		firm.p_id = "F9";
		firm.p_name = "New firm";
		firm.p_catalog = "1";
		// Adding a firm flags it for upload, and deleting the item flags it for removal.
		db.addCbx1(firm);
		db.delCbx3("A1");

		// Only tables with pending rows appear, so predpr is the single entry.
		JSONArray tables = new JSONObject(db.getUpdBaseStr()).getJSONArray("tables");
		assertEquals(1, tables.length());
		assertEquals("predpr", tables.getJSONObject(0).getString("tableName"));
		JSONObject row = tables.getJSONObject(0).getJSONArray("predpr").getJSONObject(0);
		assertEquals("F9", row.getString("p_id"));
		assertEquals("New firm", row.getString("p_name"));
		// The flag column is left out of the uploaded row.
		assertFalse(row.has("fl_upd"));

		JSONArray deletes = new JSONObject(db.getDelFromBaseStr()).getJSONArray("rowsToDelete");
		assertEquals(1, deletes.length());
		// An item is deleted by its article and, as the second key, its group.
		assertEquals("{\"tableName\":\"tov_art\",\"keyName\":\"t_article\",\"keyValue\":\"A1\",\"key2Name\":\"g_id\",\"key2Value\":\"G1\"}",
				deletes.getJSONObject(0).toString());

		db.resetUpdateFlags();
		assertEquals("", db.getUpdBaseStr());
		assertEquals("", db.getDelFromBaseStr());
		// F1 and F9 remain: reset keeps added rows, marked as synced.
		assertEquals(2, db.getCbx1("").size());                                 // F9 stays, now synced
		// The deleted row is removed for real, and stringGet gives the empty string when no row
		// matches.
		assertEquals("", db.stringGet("tov_art", "t_article", "t_name", "A1")); // A1 is gone
	}
}
