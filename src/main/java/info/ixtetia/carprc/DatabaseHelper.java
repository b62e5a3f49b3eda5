/*
 * Keeps a local SQLite catalogue of firms, item groups and items, with their link tables, images,
 * contacts, settings, styles and a shopping basket. Read queries build model lists, and the
 * catalogue write methods track sync state in each row's fl_upd column: 1 means changed locally
 * and 2 means marked for deletion, and read queries hide rows marked 2. updateTable replaces a
 * table's rows from a server JSON array, and for image rows it then fetches the bytes through
 * updateImages. getUpdBaseStr and getDelFromBaseStr turn flagged rows into JSON, and
 * resetUpdateFlags then sets 1s to 0 and deletes the 2s. Most methods open the writable database
 * themselves and close it before returning.
 */
package info.ixtetia.carprc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import info.ixtetia.toris.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Passed to SQLiteOpenHelper. Raising it makes onUpgrade run on an existing database, and
	 * onUpgrade only calls the empty onCreate.
	 */
	private static final int DATABASE_VERSION = 33;
	
	/**
	 * Type codes returned by getType, with the same values as the FIELD_TYPE constants of
	 * android.database.Cursor. getUpdTableStr switches on them to choose the JSON form of each
	 * column.
	 */
	protected static final int FIELD_TYPE_NULL = 0;
	protected static final int FIELD_TYPE_INTEGER = 1;
	protected static final int FIELD_TYPE_FLOAT = 2;
	protected static final int FIELD_TYPE_STRING = 3;
	protected static final int FIELD_TYPE_BLOB = 4;

	/**
	 * Table names are non-final statics joined straight into SQL text, so changing one at run time
	 * redirects every query that uses it.
	 */
	public static String
	CBX1TABLE = "predpr";
	public static String
	CBX2TABLE = "tov_gr";
	public static String
	CBX3TABLE = "tov_art";
	public static String
	BASKET = "basket";
	public static String
	ITEMDETAILS = "tov_kart";
	public static String
	ITEMIMAGES = "tov_img";
	public static String
	PREDPRDETAILS = "predpr_kart";
	public static String
	CBX1_CBX2 = "predpr_tov_gr";
	public static String
	CBX1_CBX3 = "predpr_tov_art";
	public static String
	CBX2_CBX3 = "tov_gr_tov_art";
	public static String
	SETTINGS = "settings";
	public static String
	TOVCONTACTS = "tov_contacts";
	public static String
	STYLES = "styles";

	/**
	 * Result lists are reused across calls. Each getter clears its list, refills it and returns
	 * the same instance, so a list a caller already holds changes when that getter, or another one
	 * sharing the list, runs again. getDetails, getPredprDetails and getRcpDetails share
	 * detailsList; getCbx3 and getCbx3ForCheckNext share cbx3List.
	 */
	private ArrayList<Cbx1Model> cbx1List = new ArrayList<Cbx1Model>();
	private ArrayList<Cbx2Model> cbx2List = new ArrayList<Cbx2Model>();
	private ArrayList<Cbx3Model> cbx3List = new ArrayList<Cbx3Model>();
	private ArrayList<DetailsModel> detailsList = new ArrayList<DetailsModel>();
	private ArrayList<BasketModel> basketList = new ArrayList<BasketModel>();
	private ArrayList<TovContactsModel> tovContactsList = new ArrayList<TovContactsModel>();
	
	/**
	 * File names of the image rows put into the last upload string. getUpdBaseStr replaces it with
	 * a new list, and getUpdTableStr appends to it while reading the images table.
	 */
	public List<String>
	imgUpdNames = new ArrayList<String>();

	Context c;
	
	/**
	 * The database file name comes from the db_name string resource. With a null factory, queries
	 * return SQLiteCursor objects, which the cast in getType relies on.
	 */
	public DatabaseHelper(Context context) {
		super(context, context.getString(R.string.db_name), null, DATABASE_VERSION);
		c = context;
	}
	
	/**
	 * Creates no tables, so every query in this class expects its tables and columns to exist
	 * already in the database file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	/**
	 * Delegates to onCreate, which does nothing, so a version bump leaves the existing tables and
	 * data as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
	
	/**
	 * Inserts a firm row with fl_upd=1, so the next getUpdTableStr picks it up for upload.
	 */
	public void addCbx1(Cbx1Model productitem) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("p_id", productitem.p_id);
		contentValues.put("p_name", productitem.p_name);
		contentValues.put("p_catalog", productitem.p_catalog);
		contentValues.put("fl_upd", 1);
		db.insert(CBX1TABLE, null, contentValues);
		db.close();
	}

	/**
	 * Adds a firm-to-group link flagged for upload. The one argument fills both the p_id and g_id
	 * columns.
	 */
	public void addCbx1Cbx2(String p_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("p_id", p_id);
		contentValues.put("g_id", p_id);
		contentValues.put("fl_upd", 1);
		db.insert(CBX1_CBX2, null, contentValues);
		db.close();
	}

	/**
	 * Adds a firm-to-item link flagged for upload. The one argument fills both p_id and t_article.
	 */
	public void addCbx1Cbx3(String p_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("p_id", p_id);
		contentValues.put("t_article", p_id);
		contentValues.put("fl_upd", 1);
		db.insert(CBX1_CBX3, null, contentValues);
		db.close();
	}

	/**
	 * Inserts an item with all its catalogue fields and fl_upd=1. This includes the two image file
	 * names that delCbx3 later uses to flag the image rows.
	 */
	public void addCbx3(Cbx3Model productitem) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("g_id", productitem.g_id);
		contentValues.put("t_article", productitem.t_article);
		contentValues.put("t_name", productitem.t_name);
		contentValues.put("t_namebasket", productitem.t_namebasket);
		contentValues.put("t_cost", productitem.t_cost);
		contentValues.put("ctlg_id", productitem.ctlg_id);
		contentValues.put("t_image", productitem.t_image);
		contentValues.put("t_imageprev", productitem.t_imageprev);
		contentValues.put("t_description", productitem.t_description);
		contentValues.put("fl_mark", productitem.fl_mark);
		contentValues.put("fl_upd", 1);

		db.insert(CBX3TABLE, null, contentValues);
		db.close();
	}

	/**
	 * Inserts a group. p_id is its parent, which getCbx2 matches against a firm id and, for child
	 * groups, against another group's g_id.
	 */
	public void addCbx2(Cbx2Model productitem) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("g_id", productitem.g_id);
		contentValues.put("g_name", productitem.g_name);
		contentValues.put("p_id", productitem.p_id);
		contentValues.put("fl_upd", 1);
		db.insert(CBX2TABLE, null, contentValues);
		db.close();
	}

	/**
	 * Adds a group-to-item link flagged for upload. The one argument fills both g_id and
	 * t_article.
	 */
	public void addCbx2Cbx3(String g_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("g_id", g_id);
		contentValues.put("t_article", g_id);
		contentValues.put("fl_upd", 1);
		db.insert(CBX2_CBX3, null, contentValues);
		db.close();
	}

	/**
	 * Soft-deletes a firm by setting fl_upd=2 on its row, its link rows, and then every group and
	 * item it is linked to. The links are flagged before they are read back below, which still
	 * works because flagging removes nothing; rows are only removed by resetUpdateFlags.
	 */
	public void delCbx1(String p_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("fl_upd", 2);
		db.update(CBX1TABLE, contentValues, "p_id=?", new String[] { p_id });

		ContentValues contentValues1 = new ContentValues();
		contentValues1.put("fl_upd", 2);
		db.update(CBX1_CBX2, contentValues1, "p_id=?", new String[] { p_id });

		ContentValues contentValues2 = new ContentValues();
		contentValues2.put("fl_upd", 2);
		db.update(CBX1_CBX3, contentValues2, "p_id=?", new String[] { p_id });

		String querystr = "";
		Cursor cursor;

		// Finds the groups linked to the firm through the link table. A group that is also linked
		// to another firm is flagged as well.
		querystr = "select g_id from " + CBX1_CBX2 + " where p_id=?";
		cursor = db.rawQuery(querystr, new String[] { p_id });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					String g_id = cursor.getString(cursor.getColumnIndex("g_id"));
					ContentValues contentValues3 = new ContentValues();
					contentValues3.put("fl_upd", 2);
					db.update(CBX2TABLE, contentValues3, "g_id=?", new String[] { g_id });
				} while (cursor.moveToNext());
			}
		}
		cursor.close();

		// Does the same for the items linked directly to the firm.
		querystr = "select t_article from " + CBX1_CBX3 + " where p_id=?";
		cursor = db.rawQuery(querystr, new String[] { p_id });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					String t_article = cursor.getString(cursor.getColumnIndex("t_article"));
					ContentValues contentValues3 = new ContentValues();
					contentValues3.put("fl_upd", 2);
					db.update(CBX3TABLE, contentValues3, "t_article=?", new String[] { t_article });
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();
	}

	/**
	 * Soft-deletes a group with fl_upd=2, together with its link rows, its direct child groups,
	 * the items linked to it and its image row.
	 */
	public void delCbx2(String g_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("fl_upd", 2);
		db.update(CBX2TABLE, contentValues, "g_id=?", new String[] { g_id });

		ContentValues contentValues1 = new ContentValues();
		contentValues1.put("fl_upd", 2);
		db.update(CBX1_CBX2, contentValues1, "g_id=?", new String[] { g_id });

		ContentValues contentValues2 = new ContentValues();
		contentValues2.put("fl_upd", 2);
		db.update(CBX2_CBX3, contentValues2, "g_id=?", new String[] { g_id });

		String querystr = "";
		Cursor cursor;

		// Child groups are those whose p_id is this group's id. Only one level down is flagged;
		// groups further down keep their flag.
		querystr = "select g_id from " + CBX2TABLE + " where p_id=?";
		cursor = db.rawQuery(querystr, new String[] { g_id });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					String c_g_id = cursor.getString(cursor.getColumnIndex("g_id"));
					ContentValues contentValues3 = new ContentValues();
					contentValues3.put("fl_upd", 2);
					db.update(CBX2TABLE, contentValues3, "g_id=?", new String[] { c_g_id });
				} while (cursor.moveToNext());
			}
		}
		cursor.close();

		querystr = "select t_article from " + CBX2_CBX3 + " where g_id=?";
		cursor = db.rawQuery(querystr, new String[] { g_id });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					String t_article = cursor.getString(cursor.getColumnIndex("t_article"));
					ContentValues contentValues3 = new ContentValues();
					contentValues3.put("fl_upd", 2);
					db.update(CBX3TABLE, contentValues3, "t_article=?", new String[] { t_article });
				} while (cursor.moveToNext());
			}
		}
		cursor.close();

		// ifnull turns a missing image name into '', so the length check skips groups without an
		// image instead of reading null.
		querystr = "select ifnull(g_image,'') g_image from " + CBX2TABLE + " where g_id=?";
		cursor = db.rawQuery(querystr, new String[] { g_id });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				String g_image = cursor.getString(cursor.getColumnIndex("g_image"));
				if (g_image.length() > 0) {
					ContentValues contentValues3 = new ContentValues();
					contentValues3.put("fl_upd", 2);
					db.update(ITEMIMAGES, contentValues3, "filename=?", new String[] { g_image });
				}
			}
		}
		cursor.close();
		db.close();
	}

	/**
	 * Besides the item and its links, this also flags both of its image rows. Every firm and group
	 * linked to the item is marked changed (fl_upd=1), not deleted.
	 */
	public void delCbx3(String t_article) {
		// The item and both link tables are flagged first. The link rows read back below are still
		// present, because rows with fl_upd=2 are only removed by resetUpdateFlags.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("fl_upd", 2);
		db.update(CBX3TABLE, contentValues, "t_article=?", new String[] { t_article });

		ContentValues contentValues1 = new ContentValues();
		contentValues1.put("fl_upd", 2);
		db.update(CBX1_CBX3, contentValues1, "t_article=?", new String[] { t_article });

		ContentValues contentValues2 = new ContentValues();
		contentValues2.put("fl_upd", 2);
		db.update(CBX2_CBX3, contentValues2, "t_article=?", new String[] { t_article });

		String querystr = "";
		Cursor cursor;

		querystr = "select p_id from " + CBX1_CBX3 + " where t_article=?";
		cursor = db.rawQuery(querystr, new String[] { t_article });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					String p_id = cursor.getString(cursor.getColumnIndex("p_id"));
					ContentValues contentValues3 = new ContentValues();
					// Parents get 1 rather than 2, so they are sent again with the next upload
					// instead of being deleted.
					contentValues3.put("fl_upd", 1);
					db.update(CBX1TABLE, contentValues3, "p_id=?", new String[] { p_id });
				} while (cursor.moveToNext());
			}
		}
		cursor.close();

		querystr = "select g_id from " + CBX2_CBX3 + " where t_article=?";
		cursor = db.rawQuery(querystr, new String[] { t_article });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					String g_id = cursor.getString(cursor.getColumnIndex("g_id"));
					ContentValues contentValues3 = new ContentValues();
					contentValues3.put("fl_upd", 1);
					db.update(CBX2TABLE, contentValues3, "g_id=?", new String[] { g_id });
				} while (cursor.moveToNext());
			}
		}
		cursor.close();

		querystr = "select ifnull(t_image,'') t_image, ifnull(t_imageprev,'') t_imageprev from " + CBX3TABLE
				+ " where t_article=?";
		cursor = db.rawQuery(querystr, new String[] { t_article });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				// Each image name is checked on its own, so an item that has only a preview still
				// flags that preview row.
				String t_image = cursor.getString(cursor.getColumnIndex("t_image"));
				if (t_image.length() > 0) {
					ContentValues contentValues3 = new ContentValues();
					contentValues3.put("fl_upd", 2);
					db.update(ITEMIMAGES, contentValues3, "filename=?", new String[] { t_image });
				}

				String t_imageprev = cursor.getString(cursor.getColumnIndex("t_imageprev"));
				if (t_imageprev.length() > 0) {
					ContentValues contentValues3 = new ContentValues();
					contentValues3.put("fl_upd", 2);
					db.update(ITEMIMAGES, contentValues3, "filename=?", new String[] { t_imageprev });
				}

			}
		}
		cursor.close();
		db.close();
	}

	/**
	 * Rewrites only the name. fl_upd is left unchanged, so this edit alone does not put the firm
	 * into the next upload.
	 */
	public void updateCbx1(Cbx1Model productitem) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("p_id", productitem.p_id);
		contentValues.put("p_name", productitem.p_name);
		db.update(CBX1TABLE, contentValues, "p_id=?", new String[] { productitem.p_id });
		db.close();
	}

	/**
	 * Hard-deletes every firm row with no sync flagging. Errors are printed and swallowed.
	 */
	public void emptyCbx1() {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("delete from " + CBX1TABLE);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Hard-deletes one firm by id. Only p_id is used, and failures are printed, not thrown.
	 */
	public void removeCbx1(String p_id,String p_name, String p_catalog) {

		try {
			SQLiteDatabase database = this.getWritableDatabase();
			String[] args = { p_id};
			database.delete(CBX1TABLE, "p_id=?", args);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Lists visible firms (fl_upd not 2) sorted by name, one row per firm because of group by
	 * p.p_id. g_cnt counts distinct groups whose p_id is the firm: a firm with groups A and B
	 * gives 2, even though the other joins multiply the rows. p_id_kart, g_id and t_article are ''
	 * when no detail or link row exists; when there are several link rows, one of them is taken.
	 */
	public ArrayList<Cbx1Model> getCbx1(String searchstr) {
		cbx1List.clear();
		SQLiteDatabase db = this.getWritableDatabase();
		String querystr = "select p.p_id, p_name, p_catalog, ifnull(p.p_image,'') as p_image, COUNT(DISTINCT g.g_id) as g_cnt, ifnull(pk.p_id,'') as p_id_kart, ifnull(pg.g_id,'') as g_id, ifnull(pt.t_article,'') as t_article from "
				+ CBX1TABLE
				+ " p left outer join "
				+ CBX2TABLE
				+ " g on p.p_id=g.p_id left outer join "
				+ PREDPRDETAILS
				+ " pk on p.p_id=pk.p_id left outer join "
				+ CBX1_CBX2
				+ " pg on p.p_id=pg.p_id left outer join "
				+ CBX1_CBX3
				+ " pt on p.p_id=pt.p_id where ifnull(p.fl_upd,0)<>2 group by p.p_id order by p_name";
		
		Cursor cursor = db.rawQuery(querystr, null);
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					// The search is a case-insensitive substring match done in Java. An empty
					// search string keeps every row, since any name contains the empty string.
					if (searchstr == "" || cursor.getString(cursor.getColumnIndex("p_name")).toLowerCase().contains(searchstr.toLowerCase())) { 
						Cbx1Model item = new Cbx1Model();
						item.p_id = cursor.getString(cursor.getColumnIndex("p_id"));
						item.p_name = cursor.getString(cursor.getColumnIndex("p_name"));
						item.p_catalog = cursor.getString(cursor.getColumnIndex("p_catalog"));
						item.p_id_kart = cursor.getString(cursor.getColumnIndex("p_id_kart"));
						item.g_id = cursor.getString(cursor.getColumnIndex("g_id"));
						item.t_article = cursor.getString(cursor.getColumnIndex("t_article"));
						item.g_cnt = cursor.getInt(cursor.getColumnIndex("g_cnt"));
						item.p_image = cursor.getString(cursor.getColumnIndex("p_image"));
						cbx1List.add(item);
					}
				} while (cursor.moveToNext());
			}

		}

		cursor.close();
		db.close();
		return cbx1List;
	}

	/**
	 * Lists the visible child groups of p_id sorted by name; p_id may be a firm id or a parent
	 * group id. ta_cnt counts distinct items whose g_id is the group, and ch_cnt counts groups
	 * whose p_id is this group. For a group with items X and Y and one subgroup, ta_cnt=2 and
	 * ch_cnt=1.
	 */
	public ArrayList<Cbx2Model> getCbx2(String p_id, String searchstr) {
		cbx2List.clear();
		SQLiteDatabase db = this.getWritableDatabase();
		String querystr = "select g.p_id, g.g_id, g.g_name, ifnull(g.g_image,'') as g_image, ifnull(gt.t_article,'') as t_article, COUNT(DISTINCT ta.t_article) as ta_cnt, COUNT(DISTINCT g2.g_id) as ch_cnt from "
				+ CBX2TABLE
				+ " g left outer join "
				+ CBX2_CBX3
				+ " gt on g.g_id=gt.g_id left outer join "
				+ CBX3TABLE
				+ " ta on g.g_id=ta.g_id left outer join "
				+ CBX2TABLE
				+ " g2 on g.g_id=g2.p_id where g.p_id=?"
				+ " and ifnull(g.fl_upd,0)<>2 group by g.g_id order by g.g_name";
		
		Cursor cursor = db.rawQuery(querystr, new String[] { p_id });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					if (searchstr == "" || cursor.getString(cursor.getColumnIndex("g_name")).toLowerCase().contains(searchstr.toLowerCase())) { 
						Cbx2Model item = new Cbx2Model();
						item.p_id = cursor.getString(cursor.getColumnIndex("p_id"));
						item.g_id = cursor.getString(cursor.getColumnIndex("g_id"));
						item.g_name = cursor.getString(cursor.getColumnIndex("g_name"));
						item.t_article = cursor.getString(cursor.getColumnIndex("t_article"));
						item.ta_cnt = cursor.getInt(cursor.getColumnIndex("ta_cnt"));
						item.ch_cnt = cursor.getInt(cursor.getColumnIndex("ch_cnt"));
						item.g_image = cursor.getString(cursor.getColumnIndex("g_image"));
						cbx2List.add(item);
					}
				} while (cursor.moveToNext());
			}

		}

		cursor.close();
		db.close();
		return cbx2List;
	}

	/**
	 * Lists the visible items of group g_id sorted by name. g_id must not be null, because its
	 * length is read.
	 */
	public ArrayList<Cbx3Model> getCbx3(String g_id, String searchstr) {
		cbx3List.clear();
		SQLiteDatabase db = this.getWritableDatabase();
		String querystr = "select g_id, t_article, ifnull(t_name,'') t_name, ifnull(t_cost,'') t_cost, ctlg_id, ifnull(t_imageprev,'') as t_imageprev, ifnull(t_image,'') as t_image, ifnull(t_description,'') as t_description, ifnull(fl_mark,0) as fl_mark from "
				+ CBX3TABLE + " ta where g_id=? and ifnull(ta.fl_upd,0)<>2 order by t_name";
		String[] args = { g_id };
		// An empty g_id switches to a query over all items. It passes no arguments, since that
		// query has no placeholder.
		if(g_id.length() == 0){
			querystr = "select g_id, t_article, ifnull(t_name,'') t_name, ifnull(t_cost,'') t_cost, ctlg_id, ifnull(t_imageprev,'') as t_imageprev, ifnull(t_image,'') as t_image, ifnull(t_description,'') as t_description, ifnull(fl_mark,0) as fl_mark from "
					+ CBX3TABLE + " ta where ifnull(ta.fl_upd,0)<>2 order by t_name";
			args = null;
		}
		Cursor cursor = db.rawQuery(querystr, args);
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					// t_name is turned into '' by ifnull in the query, so lowercasing it here
					// never meets null.
					if (searchstr == "" || cursor.getString(cursor.getColumnIndex("t_name")).toLowerCase().contains(searchstr.toLowerCase())) {
						Cbx3Model item = new Cbx3Model();
						item.g_id = cursor.getString(cursor.getColumnIndex("g_id"));
						item.t_article = cursor.getString(cursor.getColumnIndex("t_article"));
						item.t_name = cursor.getString(cursor.getColumnIndex("t_name"));
						item.t_cost = cursor.getString(cursor.getColumnIndex("t_cost"));
						item.ctlg_id = cursor.getString(cursor.getColumnIndex("ctlg_id"));
						item.fl_mark = cursor.getInt(cursor.getColumnIndex("fl_mark"));
						item.t_image = cursor.getString(cursor.getColumnIndex("t_image"));
						item.t_imageprev = cursor.getString(cursor.getColumnIndex("t_imageprev"));
						item.t_description = cursor.getString(cursor.getColumnIndex("t_description"));
						cbx3List.add(item);
					}
				} while (cursor.moveToNext());
			}

		}
		cursor.close();
		db.close();
		return cbx3List;

	}

	/**
	 * Reuses cbx3List but fills only t_image and t_description for the item with this article; the
	 * other fields keep their Cbx3Model defaults. An empty list means the article is absent or
	 * flagged for deletion.
	 */
	public ArrayList<Cbx3Model> getCbx3ForCheckNext(String t_article) {
		cbx3List.clear();
		SQLiteDatabase db = this.getWritableDatabase();
		String querystr = "select g_id, t_article, ifnull(t_name,'') t_name, ifnull(t_cost,'') t_cost, ctlg_id, ifnull(t_imageprev,'') as t_imageprev, ifnull(t_image,'') as t_image, ifnull(t_description,'') as t_description, ifnull(fl_mark,0) as fl_mark from "
				+ CBX3TABLE + " ta where t_article=? and ifnull(ta.fl_upd,0)<>2 order by t_name";
		Cursor cursor = db.rawQuery(querystr, new String[] { t_article });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					Cbx3Model item = new Cbx3Model();
					item.t_image = cursor.getString(cursor.getColumnIndex("t_image"));
					item.t_description = cursor.getString(cursor.getColumnIndex("t_description"));
					cbx3List.add(item);
				} while (cursor.moveToNext());
			}

		}

		cursor.close();
		db.close();
		return cbx3List;
	}

	/**
	 * Joins the item to its contact row by article. The left join keeps an item that has no
	 * contact row, and ifnull then gives '' for the text fields, 0 for the minimum zoom and 20 for
	 * the maximum zoom.
	 */
	public ArrayList<DetailsModel> getDetails(String t_article) {
		detailsList.clear();
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db
				.rawQuery(
						"select ta.t_article, ifnull(t_description,'') t_description, ifnull(t_cost,'') t_cost, IFNULL(fl_mark,0) fl_mark, IFNULL(phone,'') as phone, IFNULL(email,'') as email, IFNULL(latitude,'') as latitude, IFNULL(longitude,'') as longitude, IFNULL(mapOfflineRadius,'') as mapOfflineRadius, IFNULL(mapOfflineZoomMin,0) as mapOfflineZoomMin, IFNULL(mapOfflineZoomMax,20) as mapOfflineZoomMax, IFNULL(newappcode,'') as newappcode, ctlg_id, ifnull(t_image,'') as t_image from "
								+ CBX3TABLE + " ta left outer join " + TOVCONTACTS
								+ " tc on ta.t_article=tc.t_article where ta.t_article=?", new String[] { t_article });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					DetailsModel item = new DetailsModel();
					item.t_article = cursor.getString(cursor.getColumnIndex("t_article"));
					item.t_description = cursor.getString(cursor.getColumnIndex("t_description"));
					item.t_cost = cursor.getString(cursor.getColumnIndex("t_cost"));
					item.fl_mark = cursor.getInt(cursor.getColumnIndex("fl_mark"));
					item.phone = cursor.getString(cursor.getColumnIndex("phone"));
					item.email = cursor.getString(cursor.getColumnIndex("email"));
					item.latitude = cursor.getString(cursor.getColumnIndex("latitude"));
					item.longitude = cursor.getString(cursor.getColumnIndex("longitude"));
					item.ctlg_id = cursor.getString(cursor.getColumnIndex("ctlg_id"));
					item.t_image = cursor.getString(cursor.getColumnIndex("t_image"));
					item.newAppCode = cursor.getString(cursor.getColumnIndex("newappcode"));
					
					item.mapOfflineZoomMin = cursor.getInt(cursor.getColumnIndex("mapOfflineZoomMin"));
					item.mapOfflineZoomMax = cursor.getInt(cursor.getColumnIndex("mapOfflineZoomMax"));
					item.mapOfflineRadius = cursor.getString(cursor.getColumnIndex("mapOfflineRadius"));					
					
					detailsList.add(item);
				} while (cursor.moveToNext());
			}

		}

		cursor.close();
		db.close();
		return detailsList;
	}

	/**
	 * Returns the phone from the last contact row read for the article, or '' when there is none.
	 */
	public String getPhone(String t_article, String ctlg_id) {
		String value = "";
		String querystr = "select ifnull(phone,'') as phone from " + TOVCONTACTS + " where t_article=?";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(querystr, new String[] { t_article });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					value = cursor.getString(cursor.getColumnIndex("phone"));
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();
		return value;
	}

	/**
	 * Fills detailsList from the firm's detail row, taking the picture bytes from the images table
	 * row whose filename equals p_image. img is null when no image row matches, and article and
	 * cost are set to ''.
	 */
	public ArrayList<DetailsModel> getPredprDetails(String p_id) {
		detailsList.clear();
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db
				.rawQuery(
						"select p_id, p_descr, img, ifnull(p_image,'') as p_image from " + PREDPRDETAILS + " pd left outer join "
								+ ITEMIMAGES + " ii on pd.p_image=ii.filename where p_id=?", new String[] { p_id });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					DetailsModel item = new DetailsModel();
					item.t_article = "";
					item.t_description = cursor.getString(cursor.getColumnIndex("p_descr"));
					item.img = cursor.getBlob(cursor.getColumnIndex("img"));
					item.t_cost = "";
					item.t_image = cursor.getString(cursor.getColumnIndex("p_image"));
					detailsList.add(item);
				} while (cursor.moveToNext());
			}

		}

		cursor.close();
		db.close();
		return detailsList;
	}

	/**
	 * Follows the same pattern for the item detail table, and sets fl_mark to 1 on every row
	 * returned.
	 */
	public ArrayList<DetailsModel> getRcpDetails(String t_article) {
		detailsList.clear();
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery("select t_article, t_description, img from " + ITEMDETAILS
				+ " td left outer join " + ITEMIMAGES + " ii on td.t_image=ii.filename where t_article=?",
				new String[] { t_article });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					DetailsModel item = new DetailsModel();
					item.t_article = cursor.getString(cursor.getColumnIndex("t_article"));
					item.t_description = cursor.getString(cursor.getColumnIndex("t_description"));
					item.img = cursor.getBlob(cursor.getColumnIndex("img"));
					item.t_cost = "";
					item.fl_mark = 1;
					detailsList.add(item);
				} while (cursor.moveToNext());
			}

		}

		cursor.close();
		db.close();
		return detailsList;
	}

	/**
	 * Loads every contact row with no filter, using the same defaults as getDetails for missing
	 * values.
	 */
	public ArrayList<TovContactsModel> getAllTovContacts() {
		tovContactsList.clear();
		SQLiteDatabase db = this.getWritableDatabase();
		
		String querystr = "select t_article, ifnull(phone,'') as phone, ifnull(email,'') as email, ifnull(newappcode,'') as newappcode, ifnull(latitude,'') as latitude, ifnull(longitude,'') as longitude, ifnull(mapOfflineRadius,'') as mapOfflineRadius,  ifnull(mapOfflineZoomMin,0) as mapOfflineZoomMin,  ifnull(mapOfflineZoomMax,20) as mapOfflineZoomMax from "
				+ TOVCONTACTS;
		Cursor cursor = db.rawQuery(querystr, null);
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					TovContactsModel item = new TovContactsModel();
					item.t_article = cursor.getString(cursor.getColumnIndex("t_article"));
					item.phone = cursor.getString(cursor.getColumnIndex("phone"));
					item.email = cursor.getString(cursor.getColumnIndex("email"));
					item.newappcode = cursor.getString(cursor.getColumnIndex("newappcode"));
					item.latitude = cursor.getString(cursor.getColumnIndex("latitude"));
					item.longitude = cursor.getString(cursor.getColumnIndex("longitude"));
					item.mapOfflineRadius = cursor.getString(cursor.getColumnIndex("mapOfflineRadius"));
					item.mapOfflineZoomMin = cursor.getInt(cursor.getColumnIndex("mapOfflineZoomMin"));
					item.mapOfflineZoomMax = cursor.getInt(cursor.getColumnIndex("mapOfflineZoomMax"));
					tovContactsList.add(item);
				} while (cursor.moveToNext());
			}

		}

		cursor.close();
		db.close();
		return tovContactsList;
	}

	/**
	 * Returns the stored bytes for filename. When the row is absent or its img is null it returns
	 * an empty array, so callers never get null.
	 */
	public byte[] getImage(String filename) {
		byte[] result = new byte[0];
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery("select img from " + ITEMIMAGES + " where filename=?", new String[] { filename });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				result = cursor.getBlob(cursor.getColumnIndex("img"));
			}

		}

		cursor.close();
		db.close();
		
		if(result == null){
			result = new byte[0];
		}
		
		return result;
	}

	/**
	 * Upserts by file name: an existing row gets the new bytes, otherwise a row is inserted.
	 * Either way fl_upd=1 puts it into the next upload, where getUpdTableStr sends the file name
	 * but not the bytes.
	 */
	public void setImage(byte[] img, String filename) {

		SQLiteDatabase db = this.getWritableDatabase();
		String querystr = "select * from " + ITEMIMAGES + " where filename=?";
		Cursor cursor = db.rawQuery(querystr, new String[] { filename });

		ContentValues contentValues = new ContentValues();
		contentValues.put("img", img);
		contentValues.put("fl_upd", 1);
		if (cursor.getCount() != 0) {
			db.update(ITEMIMAGES, contentValues, "filename=?", new String[] { filename });
		} else {
			contentValues.put("filename", filename);
			db.insert(ITEMIMAGES, null, contentValues);
		}

		cursor.close();
		db.close();
	}

	/**
	 * Joins basket lines to items on both article and catalogue, so a basket row with no matching
	 * item is left out. The name falls back from t_namebasket to t_name to t_description, and the
	 * first non-empty one is used.
	 */
	public ArrayList<BasketModel> getBasket() {
		basketList.clear();
		SQLiteDatabase db = this.getWritableDatabase();

		// sumnum turns a decimal comma into a dot before the numeric cast: t_cost '12,50' with qnt
		// 2 gives 12.5 * 2 = 25.0. A cost text that is not a number casts to 0 in SQLite.
		String qs = "select b.t_article as t_article, b.p_catalog as p_catalog, ifnull(td.t_imageprev,'') as t_imageprev, case ifnull(td.t_namebasket,'') when '' then case ifnull(td.t_name,'') when '' then ifnull(td.t_description,'') else ifnull(td.t_name,'') end else ifnull(t_namebasket,'') end as t_name, ifnull(td.t_cost,'') as t_cost, b.qnt as qntint, (cast(replace(ifnull(td.t_cost,''),',','.') as numeric) * b.qnt) as sumnum from "
				+ CBX3TABLE
				+ " td join "
				+ BASKET
				+ " b on td.t_article=b.t_article and td.ctlg_id=b.p_catalog";

		Cursor cursor = db.rawQuery(qs, null);
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					BasketModel item = new BasketModel();
					item.t_article = cursor.getString(cursor.getColumnIndex("t_article"));
					
					item.p_catalog = cursor.getString(cursor.getColumnIndex("p_catalog"));
					item.t_name = cursor.getString(cursor.getColumnIndex("t_name"));
					item.qntint = cursor.getInt(cursor.getColumnIndex("qntint"));
					item.t_cost = cursor.getString(cursor.getColumnIndex("t_cost"));
					item.sumnum = cursor.getDouble(cursor.getColumnIndex("sumnum"));
					item.t_imageprev = cursor.getString(cursor.getColumnIndex("t_imageprev"));
					
					basketList.add(item);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();
		return basketList;
	}

	/**
	 * Deletes all basket rows. The basket has no sync flag and is not in tableNamesArray.
	 */
	public void clearBasket() {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("delete from " + BASKET);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Totals the same per-line amounts as getBasket inside SQL, so only a single aggregate row
	 * comes back.
	 */
	public Number getBasketSum() {
		Number sum = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		String qs = "select (cast(replace(ifnull(td.t_cost,''),',','.') as numeric) * b.qnt) as sumnum from "
				+ CBX3TABLE
				+ " td join "
				+ BASKET
				+ " b on td.t_article=b.t_article and td.ctlg_id=b.p_catalog";

		// sum() over no rows yields SQL NULL rather than a number.
		Cursor cursor = db.rawQuery("select sum(sumnum) as total from (" + qs + ")", null);
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				sum = cursor.getDouble(cursor.getColumnIndex("total"));
			}
		}
		cursor.close();
		db.close();
		return sum;
	}

	/**
	 * Returns the quantity for one article and catalogue, or 0 when that line is not in the
	 * basket.
	 */
	public int getQnt(String art, String ctlg) {
		int qnt = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery("select qnt from " + BASKET + " where t_article=? and p_catalog = ?",
				new String[] { art, ctlg });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				qnt = cursor.getInt(cursor.getColumnIndex("qnt"));
			}
		}

		cursor.close();
		db.close();
		return qnt;
	}

	/**
	 * Only updates an existing line. When nothing matches, nothing is written, so a new line has
	 * to go through addItem first.
	 */
	public void updQnt(String art, String ctlg, int qnt) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("qnt", qnt);
		db.update(BASKET, contentValues, "t_article=? and p_catalog=?", new String[] { art, ctlg });
		db.close();
	}

	/**
	 * Adds a line with quantity 1 without checking whether that article and catalogue are already
	 * in the basket.
	 */
	public void addItem(String art, String ctlg) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("t_article", art);
		contentValues.put("p_catalog", ctlg);
		contentValues.put("qnt", 1);
		db.insert(BASKET, null, contentValues);
		db.close();
	}

	/**
	 * Removes one basket line through raw SQL with bound arguments; delItem does the same through
	 * delete().
	 */
	public void delItem1(String art, String ctlg) {

		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("delete from " + BASKET + " where t_article=? and p_catalog=?", new String[] { art, ctlg });
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void delItem(String art, String ctlg) {

		try {
			SQLiteDatabase database = this.getWritableDatabase();
			String[] args = { art, ctlg};
			database.delete(BASKET, "t_article=? and p_catalog=?", args);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Drops the image bytes but keeps the row, flagged fl_upd=2, so that getDelFromTableStr
	 * reports it and resetUpdateFlags removes it.
	 */
	public void delImage(String filename) { 
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		byte[] img = null;
		contentValues.put("img", img);
		contentValues.put("fl_upd", 2);
		db.update(ITEMIMAGES, contentValues, "filename=?", new String[] { filename });
		db.close();		
	}
	
	/**
	 * Upserts a setting. When the name exists, this closes its cursor and connection before
	 * updateSetting opens its own; otherwise it inserts a new row. updateSetting calls back here
	 * in the opposite case, so the pair ends after one hop as long as the row does not change
	 * between the two checks.
	 */
	public void addSetting(String name, String value) {
		SQLiteDatabase db = this.getWritableDatabase();

		String querystr = "select * from " + SETTINGS + " where name=?";

		Cursor cursor = db.rawQuery(querystr, new String[] { name });
 
		if (cursor.getCount() != 0) {
			cursor.close();
			db.close();
			updateSetting(name, value);
		} else {
			ContentValues contentValues = new ContentValues();
			contentValues.put("name", name);
			contentValues.put("value", value);
			db.insert(SETTINGS, null, contentValues);
			cursor.close();
			db.close();
		}
	}

	/**
	 * Updates the value of an existing name. Otherwise it closes its own connection and falls back
	 * to addSetting.
	 */
	public void updateSetting(String name, String value) {
		SQLiteDatabase db = this.getWritableDatabase();
		String querystr = "select * from " + SETTINGS + " where name=?";

		Cursor cursor = db.rawQuery(querystr, new String[] { name });

		if (cursor.getCount() != 0) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("value", value);
			db.update(SETTINGS, contentValues, "name=?", new String[] { name });
			cursor.close();
			db.close();			
		} else {
			cursor.close();
			db.close();
			addSetting(name, value);
		}
	}

	public void emptySettings() {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("delete from " + SETTINGS);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Deletes every image row, then runs VACUUM so the freed blob pages go back to the file
	 * system. VACUUM cannot run inside an open transaction.
	 */
	public void emptyImages() {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("delete from " + ITEMIMAGES);
			db.execSQL("VACUUM");
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Sets the contact latitude as text. Unlike stringUpdate, it does not mark the row for upload;
	 * setItemLong below behaves the same way.
	 */
	public void setItemLat(String t_article, String latStr) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("latitude", latStr);
		db.update(TOVCONTACTS, contentValues, "t_article=?", new String[] { t_article });
		db.close();
	}

	public void setItemLong(String t_article, String longStr) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("longitude", longStr);
		db.update(TOVCONTACTS, contentValues, "t_article=?", new String[] { t_article });
		db.close();
	}
	
	public void vacuum(){
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("VACUUM");
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Hard-deletes one setting without sync flagging.
	 */
	public void removeSetting(String name) {

		try {
			SQLiteDatabase database = this.getWritableDatabase();
			String[] args = { name };
			database.delete(SETTINGS, "name=?", args);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the setting's value, or '' when the name is absent or its value is null. If several
	 * rows match, the last one read wins.
	 */
	public String getSetting(String name) {

		String value = "";
		SQLiteDatabase db = this.getWritableDatabase();
		String querystr = "select ifnull(value,'') as value from " + SETTINGS + " where name=?";

		Cursor cursor = db.rawQuery(querystr, new String[] { name });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					value = cursor.getString(cursor.getColumnIndex("value"));
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();

		return value;
	}

	/**
	 * Returns the style value for an element and property pair, or '' when there is none.
	 */
	public String getStyle(String element, String property) {

		String value = "";
		SQLiteDatabase db = this.getWritableDatabase();
		String querystr = "select ifnull(value,'') as value from " + STYLES + " where element=? and property=?";

		Cursor cursor = db.rawQuery(querystr, new String[] { element, property });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					value = cursor.getString(cursor.getColumnIndex("value"));
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();

		return value;
	}
	
	/**
	 * Looks up the group named in this group's g_sup column and returns that group's name. It
	 * returns '' when either step finds nothing.
	 */
	public String getSupplierName(String g_id) {
		
		String g_name = "";
		SQLiteDatabase db = this.getWritableDatabase();
		String querystr = "select ifnull(g_name,'') as g_name from " + CBX2TABLE +" where g_id=(select ifnull(g_sup,'') as g_sup from "+CBX2TABLE+" where g_id=?)";
		Cursor cursor = db.rawQuery(querystr, new String[] { g_id });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				g_name = cursor.getString(cursor.getColumnIndex("g_name"));
			}
		}
		cursor.close();
		db.close();
		
		return g_name;
	}
	
	/**
	 * Returns the cost text for an article and catalogue, or '' when absent.
	 */
	public String getPrice(String t_article, String ctlg_id) {
		String value = "";
		SQLiteDatabase db = this.getWritableDatabase();
		String querystr = "select ifnull(t_cost,'') as t_cost from " + CBX3TABLE
				+ " where t_article=? and  ctlg_id=?";

		Cursor cursor = db.rawQuery(querystr, new String[] { t_article, ctlg_id });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					value = cursor.getString(cursor.getColumnIndex("t_cost"));
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();

		return value;
	}
	
	/**
	 * Returns fl_mark for an article and catalogue, or 0 when the row is missing or the value is
	 * null.
	 */
	public int getMark(String t_article, String ctlg_id) {
		int value = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		String querystr = "select ifnull(fl_mark,0) as fl_mark from " + CBX3TABLE
				+ " where t_article=? and  ctlg_id=?";

		Cursor cursor = db.rawQuery(querystr, new String[] { t_article, ctlg_id });
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					value = cursor.getInt(cursor.getColumnIndex("fl_mark"));
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();

		return value;
	}
	
	/**
	 * screen selects the level: 1 reads a firm by p_id, 2 a group by g_id, and any other value an
	 * item by article and catalogue. For example, getName("A1", "C1", 3) returns t_name of the
	 * item with article A1 in catalogue C1.
	 */
	public String getName(String id, String ctlg_id, int screen) {
		String value = "";
		String querystr = "";
		String nameColumn = "";
		String[] args;
		SQLiteDatabase db = this.getWritableDatabase();
		if(screen == 1){
			querystr = "select ifnull(p_name,'') as p_name from " + CBX1TABLE + " where p_id=?";
			nameColumn = "p_name";
			args = new String[] { id };
		}else if(screen == 2){
			querystr = "select ifnull(g_name,'') as g_name from " + CBX2TABLE + " where g_id=?";
			nameColumn = "g_name";
			args = new String[] { id };
		}else{
			querystr = "select ifnull(t_name,'') as t_name from " + CBX3TABLE + " where t_article=? and ctlg_id=?";
			nameColumn = "t_name";
			args = new String[] { id, ctlg_id };
		}
		
		Cursor cursor = db.rawQuery(querystr, args);
		
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					value = cursor.getString(cursor.getColumnIndex(nameColumn));
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();

		return value;
	}

	/**
	 * Uses the same levels as getName, except that 3 returns the item's preview image name and any
	 * other value outside 1 and 2 returns the full image name.
	 */
	public String getImgName(String id, String ctlg_id, int screen) {
		String value = "";
		String querystr = "";
		String nameColumn = "";
		String[] args;
		SQLiteDatabase db = this.getWritableDatabase();
		if(screen == 1){
			querystr = "select ifnull(p_image,'') as p_image from " + CBX1TABLE + " where p_id=?";
			nameColumn = "p_image";
			args = new String[] { id };
		}else if(screen == 2){
			querystr = "select ifnull(g_image,'') as g_image from " + CBX2TABLE + " where g_id=?";
			nameColumn = "g_image";
			args = new String[] { id };
		}else if(screen == 3){
			querystr = "select ifnull(t_imageprev,'') as t_imageprev from " + CBX3TABLE + " where t_article=? and ctlg_id=?";
			nameColumn = "t_imageprev";
			args = new String[] { id, ctlg_id };
		}else{
			querystr = "select ifnull(t_image,'') as t_image from " + CBX3TABLE + " where t_article=? and ctlg_id=?";
			nameColumn = "t_image";		
			args = new String[] { id, ctlg_id };
		}
		
		Cursor cursor = db.rawQuery(querystr, args);
		
		
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					value = cursor.getString(cursor.getColumnIndex(nameColumn));
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();

		return value;
	}
	
	/**
	 * Returns the id one level up: '' for screen 1, the group's p_id for screen 2, and the item's
	 * g_id otherwise. For screen 1 no database is opened.
	 */
	public String getParentId(String id, String ctlg_id, int screen) {
		String value = "";
		
		if(screen != 1){
			String querystr = "";
			String parentIdColumn = "";
			String[] args;
			
			if(screen == 2){
				querystr = "select ifnull(p_id,'') as p_id from " + CBX2TABLE + " where g_id=?";
				parentIdColumn = "p_id";
				args = new String[] { id };
			}else{
				querystr = "select ifnull(g_id,'') as g_id from " + CBX3TABLE + " where t_article=? and ctlg_id=?";	
				parentIdColumn = "g_id";
				args = new String[] { id, ctlg_id };
			}
			
			SQLiteDatabase db = this.getWritableDatabase();		
			Cursor cursor = db.rawQuery(querystr, args);
			
			
			if (cursor.getCount() != 0) {
				if (cursor.moveToFirst()) {
					do {
						value = cursor.getString(cursor.getColumnIndex(parentIdColumn));
					} while (cursor.moveToNext());
				}
			}
			cursor.close();
			db.close();
		}

		return value;
	}

	/**
	 * Replaces a table's rows with those from the server JSON array and reports whether everything
	 * was loaded.
	 */
	public boolean updateTable(JSONArray jArray, String tablename) throws JSONException, IOException,
		URISyntaxException { 
		boolean result = false;
		SQLiteDatabase db = this.getWritableDatabase();

		try {
			// Settings are cleared except UserCode, AppCodeMain and CanEdit, which survive the
			// reload. The images table is not cleared, so stored bytes stay until updateImages
			// overwrites them.
			if (tablename.equals(DatabaseHelper.SETTINGS)) {
				db.execSQL("delete from " + tablename + " where name != 'UserCode' and name != 'AppCodeMain' and name != 'CanEdit'");
			} else if (!tablename.equals(ITEMIMAGES)) {
				db.execSQL("delete from " + tablename);
			}
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			db.close();
			return false;
		}

		// Basket rows are only cleared; the array is not loaded into them.
		if (tablename.equals(DatabaseHelper.BASKET)) {
			db.close();
			return result;
		}

		result = false;
		// table_info returns one row per column, with the name at index 1 and the declared type at
		// index 2. The arrays are sized by its row count and filled by cursor position.
		Cursor tableInfo = db.rawQuery("PRAGMA table_info(" + tablename + ")", null);
		String colNames[] = new String[tableInfo.getCount()];
		String colTypes[] = new String[tableInfo.getCount()];

		if (tableInfo.moveToFirst()) {
			do {
				colNames[tableInfo.getPosition()] = tableInfo.getString(1);
				colTypes[tableInfo.getPosition()] = tableInfo.getString(2);
			} while (tableInfo.moveToNext());
		}

		// The delete above is not part of this transaction; only the inserts are committed or
		// rolled back together.
		db.beginTransaction();
		try {
			try {
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject row = jArray.getJSONObject(i);
					ContentValues contentValues = new ContentValues();
					for (int j = 0; j < colNames.length; j++) {
						// fl_upd and BLOB columns are never taken from JSON, and columns with any
						// other declared type than BOOL, INTEGER or TEXT are skipped too. A row
						// missing any copied key makes getInt or getString throw, which ends the
						// loop with result false.
						if(!colNames[j].equals("fl_upd") && !colTypes[j].equals("BLOB")){
							if (colTypes[j].equals("BOOL")) {
								contentValues.put(colNames[j], row.getInt(colNames[j]));
							} else if (colTypes[j].equals("INTEGER")) {
								contentValues.put(colNames[j], row.getInt(colNames[j]));
							} else if (colTypes[j].equals("TEXT")) {
								contentValues.put(colNames[j], row.getString(colNames[j]));
							}							
						}
					}
					// image rows are only downloaded afterwards, not inserted here
					if(!tablename.equals(ITEMIMAGES)){
						db.insert(tablename, null, contentValues);					
					}
				}
				result = true;
				db.setTransactionSuccessful();
			} catch (Exception e) {
				// Without setTransactionSuccessful, endTransaction rolls back every insert from
				// this call.
				result = false;
			}
		} catch (Throwable e) {
		}
		db.endTransaction();

		// Image bytes are downloaded only when the image rows went through the loop without error.
		if (tablename.equals(ITEMIMAGES) && result) {
			result = updateImages(jArray);
		}
		
		tableInfo.close();
		db.close();

		return result;

	}

	/**
	 * Downloads each listed image and stores its bytes under its file name, creating the row first
	 * if needed. A failed download does not stop the loop; it only makes the result false, so the
	 * other images still arrive.
	 */
	public boolean updateImages(JSONArray jArray) throws JSONException, IOException, URISyntaxException {  
		boolean result = true;
		boolean fl_failed = false;
		
		SQLiteDatabase db = this.getWritableDatabase();

		
		for (int j = 0; j < jArray.length(); j++) {
			
			String filename = jArray.getJSONObject(j).getString("filename");			

			// The download address is built from the application code and the file name.
			String url = "http://images.example/ws/service.svc/GetImageMobile/" + MyApplication.appcode + "/" + filename;
			InputStream stream = JSONHelper.getHttpConnection(url);
			// A null stream counts as a failed download for this file.
			if (stream != null) {
				byte[] img = JSONHelper.streamToBytes(stream);

				String querystr = "select * from " + ITEMIMAGES + " where filename=?";
				Cursor cursor = db.rawQuery(querystr, new String[] { filename });
				// The row is inserted with only its file name, and fl_upd is not set here, so
				// downloaded images are not queued for upload.
				if (cursor.getCount() == 0) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("filename", filename);
					db.insert(ITEMIMAGES, null, contentValues);
				} 			
				cursor.close();

				ContentValues contentValues = new ContentValues();
				contentValues.put("img", img);
				db.update(ITEMIMAGES, contentValues, "filename=?", new String[] { filename });

			} else {
				fl_failed = true;
			}
		}
		
		db.close();
		
		if(fl_failed){
			result = false;
		}

		return result;
	}


	/**
	 * Joins the getUpdTableStr output for each table, in tableNamesArray order, into
	 * {"tables":[...]}. It returns '' when no table has rows with fl_upd=1. It resets imgUpdNames
	 * first, so that list holds only the images from this call.
	 */
	public String getUpdBaseStr() {
		String result = "";
		imgUpdNames = new ArrayList<String>();
		String tableResult = "";

		for (String tableName : tableNamesArray()) {
			tableResult = getUpdTableStr(tableName);
			if (tableResult.length() > 0) {
				if (result.length() > 0) {
					result += ",";
				}
				result += tableResult;
			}
		}
		if (result.length() > 0) {
			result = "{\"tables\":[" + result + "]}";
		}
		return result;
	}
	
	/**
	 * Builds the same kind of string for rows with fl_upd=2, wrapped as {"rowsToDelete":[...]}. It
	 * returns '' when nothing is flagged.
	 */
	public String getDelFromBaseStr() {
		String result = "";

		String tableResult = "";

		for (String tableName : tableNamesArray()) {
			tableResult = getDelFromTableStr(tableName);
			if (tableResult.length() > 0) {
				if (result.length() > 0) {
					result += ",";
				}
				result += tableResult;
			}
		}
		if (result.length() > 0) {
			result = "{\"rowsToDelete\":[" + result + "]}";
		}
		return result;
	}
	
	/**
	 * One JSON object per row flagged for deletion, with its key name and value. Tables that have
	 * a second key in key2Column also carry key2Name and key2Value; for the others both are "".
	 */
	public String getDelFromTableStr(String tableName) {
		String result = "";
		
		String keyName = keyColumn(tableName);
		String key2Name = key2Column(tableName);
		
		String querystr = "";
		if (key2Name.length() > 0){
			querystr = "select " + keyName + "," + key2Name + " from " + tableName + " where ifnull(fl_upd,0)=2";
		}
		else {
			querystr = "select " + keyName + " from " + tableName + " where ifnull(fl_upd,0)=2";
		}
		JSONObject row;
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(querystr, null);
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					row = new JSONObject();
					try {

						row.put("tableName", tableName);
						row.put("keyName", keyName);
						row.put("keyValue", cursor.getString(cursor.getColumnIndex(keyName)).toString());
						if(key2Name.length() > 0){
							row.put("key2Name", key2Name);
							row.put("key2Value", cursor.getString(cursor.getColumnIndex(key2Name)).toString());							
						}else{
							row.put("key2Name", "");
							row.put("key2Value", "");
						}
						

					} catch (JSONException e) {
					}

					// The object is appended whenever at least one field was put before any JSON
					// error.
					if (row.length() > 0) {
						if (result.length() > 0) {
							result += ",";
						}
						result += row.toString();
					}
				} while (cursor.moveToNext());
			}
		}

		cursor.close();
		db.close();
		

		return result;
	}
	
	/**
	 * Reads the storage class of column i in the current row from the cursor window, checking null
	 * first, and returns -1 when no check matches. The cursor must be an SQLiteCursor positioned
	 * on a row.
	 */
	static int getType(Cursor cursor, int i) {
	    SQLiteCursor sqLiteCursor = (SQLiteCursor)cursor;
	    int value = -1;
	    CursorWindow cursorWindow = sqLiteCursor.getWindow();
	    int pos = cursor.getPosition();
	    if (cursorWindow.isNull(pos, i))
	        value = FIELD_TYPE_NULL;
	    else if (cursorWindow.isLong(pos, i))
	        value = FIELD_TYPE_INTEGER;
	    else if (cursorWindow.isFloat(pos, i))
	        value = FIELD_TYPE_FLOAT;
	    else if (cursorWindow.isString(pos, i))
	        value = FIELD_TYPE_STRING;
	    else if (cursorWindow.isBlob(pos, i))
	        value = FIELD_TYPE_BLOB;
	    return value;
	}

	/**
	 * Serializes rows with fl_upd=1 as {"tableName":t, t:[rows]}, each row a JSON object of every
	 * column except fl_upd. A settings row with columns name 'x', value 'y' and fl_upd gives
	 * {"tableName":"settings","settings":[{"name":"x","value":"y"}]}. It returns '' when no row is
	 * flagged.
	 */
	public String getUpdTableStr(String tableName) {
		String result = "";

		SQLiteDatabase db = this.getWritableDatabase();

		String querystr = "select * from " + tableName + " where ifnull(fl_upd,0)=1";
		Cursor cursor = db.rawQuery(querystr, null);
		JSONObject row;
		JSONArray arr = new JSONArray();

		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					int nColumns = cursor.getColumnCount();
					String colName;
					row = new JSONObject();
					for (int i = 0; i < nColumns; i++) {
						colName = cursor.getColumnName(i);
						if (colName != null && !colName.equals("fl_upd")) {
							// For the images table, file names are collected into imgUpdNames as
							// the rows are read.
							if(tableName.equals(ITEMIMAGES)){
								if (colName.equals("filename")){
									imgUpdNames.add(cursor.getString(i));
								}
								
								// image data itself is not sent, only the file names
								if(colName.equals("img")){
									continue;									
								}
							}
							try {
									// Integers go out as long, floats as double, blobs as Base64
									// text and SQL NULL as JSON null. A column whose type getType
									// cannot tell is left out of the object.
									switch (getType(cursor, i)) {
							      case FIELD_TYPE_NULL:
							    	  row.put(colName, JSONObject.NULL);
							          break;
							      case FIELD_TYPE_BLOB:
							    	  row.put(colName, Base64.encode(cursor.getBlob(i)));
							          break;
							      case FIELD_TYPE_FLOAT:
							    	  row.put(colName, cursor.getDouble(i));
							    	  break;
							      case FIELD_TYPE_INTEGER:
							    	  row.put(colName, cursor.getLong(i));
							    	  break;
							      case FIELD_TYPE_STRING:
							    	  row.put(colName, cursor.getString(i)); 
							    	  break;
							      default:
							    	  break;
							   }
								
							} catch (JSONException e) {
							}
							
							
						}
					}
					arr.put(row);
				} while (cursor.moveToNext());
			}
		}
		
		cursor.close();
		db.close();

		if (arr.length() > 0) {
			JSONObject tbl = new JSONObject();
			try {
				tbl.put("tableName", tableName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				tbl.put(tableName, arr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			result = tbl.toString();
		}
		return result;
	}

	/**
	 * Settles the sync locally: rows flagged 1 become 0, then rows flagged 2 are deleted. Rows
	 * with a NULL flag are untouched, since fl_upd=1 is not true for NULL.
	 */
	public void resetUpdateFlags() {
		SQLiteDatabase db = this.getWritableDatabase();

		for (String tableName : tableNamesArray()) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("fl_upd", 0);
			db.update(tableName, contentValues, "fl_upd=1", null);

			try {
				db.delete(tableName, "fl_upd=2", null);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		db.close();
	}

	/**
	 * Returns true as soon as one table has a row with fl_upd 1 or 2; the tables after it are not
	 * checked.
	 */
	public boolean flUpdBase() {
		boolean result = false;
		for (String tableName : tableNamesArray()) {
			if (flUpdTable(tableName)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Finds flagged rows through a full select * cursor; only whether the count is above zero
	 * matters.
	 */
	public boolean flUpdTable(String tableName) {
		boolean result = false;
		String querystr = "select * from " + tableName + " where ifnull(fl_upd,0)=1 or ifnull(fl_upd,0)=2";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(querystr, null);
		if (cursor.getCount() > 0) {
			result = true;
		}
		cursor.close();
		db.close();
		return result;
	}
	
	/**
	 * Updates a single column generically: table and column names are joined into the SQL, and
	 * only the key and value are bound. It marks the row fl_upd=1, so the change goes into the
	 * next getUpdBaseStr.
	 */
	public void stringUpdate(String tableName, String keyName, String valueName, String key, String value){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(valueName, value);
		contentValues.put("fl_upd", 1);
		db.update(tableName, contentValues, keyName + "=?", new String[] { key });
		db.close();
	}
	
	/**
	 * Returns the first matching value as a string, or '' when there is no row or the value is
	 * null.
	 */
	public String stringGet(String tableName, String keyName, String valueName, String key){
		String result = "";
		SQLiteDatabase db = this.getWritableDatabase();
		
		String querystr = "select " +valueName+" from "+ tableName + " where " + keyName + "=?";
		
	    Cursor cursor = db.rawQuery(querystr, new String[] { key });
			
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex(valueName));
				if(result == null)
					result = "";
			}
		} 
		
		cursor.close();
		db.close();
	
		return result;
	}

	/**
	 * This order sets the order of tables in the upload JSON. BASKET is not listed, so the sync
	 * methods never upload it, flag-check it or reset it.
	 */
	public String[] tableNamesArray() {
		return new String[] { CBX1TABLE, CBX2TABLE, CBX3TABLE, ITEMIMAGES, PREDPRDETAILS, CBX1_CBX2, CBX1_CBX3, CBX2_CBX3, SETTINGS, TOVCONTACTS, STYLES };
	}

	/**
	 * Returns the first key column used in delete reports, or null for a table not in the map.
	 */
	public String keyColumn(String tableName) {
		Map<String, String> keyMap = new HashMap<String, String>();

		keyMap.put(CBX1TABLE, "p_id");
		keyMap.put(CBX2TABLE, "g_id");
		keyMap.put(CBX3TABLE, "t_article");
		keyMap.put(ITEMIMAGES, "filename");
		keyMap.put(PREDPRDETAILS, "p_id");
		keyMap.put(CBX1_CBX2, "p_id");
		keyMap.put(CBX1_CBX3, "p_id");
		keyMap.put(CBX2_CBX3, "g_id");
		keyMap.put(SETTINGS, "name");
		keyMap.put(TOVCONTACTS, "t_article");
		keyMap.put(STYLES, "element");

		return keyMap.get(tableName);
	}
	
	/**
	 * Returns the second key for delete reports. CBX2TABLE, for example, adds p_id, so a deleted
	 * group is reported together with its parent id.
	 */
	public String key2Column(String tableName) {
		Map<String, String> key2Map = new HashMap<String, String>();

		key2Map.put(CBX1TABLE, "");
		key2Map.put(CBX2TABLE, "p_id");
		key2Map.put(CBX3TABLE, "g_id");
		key2Map.put(ITEMIMAGES, "");
		key2Map.put(PREDPRDETAILS, "");
		key2Map.put(CBX1_CBX2, "g_id");
		key2Map.put(CBX1_CBX3, "t_article");
		key2Map.put(CBX2_CBX3, "t_article");
		key2Map.put(SETTINGS, "");
		key2Map.put(TOVCONTACTS, "");
		key2Map.put(STYLES, "property");

		return key2Map.get(tableName);
	}

}
