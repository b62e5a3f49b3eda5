/*
 * Checks the database rules under browsing, search and the basket, straight through DatabaseHelper
 * with no screens. Before each test a small catalogue of two firms, two groups and three items is
 * written. The item prices use both a comma decimal mark and whole numbers. The tests cover basket
 * sums and lines, the removal of deleted rows from lists, case-insensitive search, group and item
 * counts, and how prices are shown in a list and in the basket.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import info.ixtetia.toris.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules browsing, search and the basket rest on: comma prices, deleted rows, search text. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueRulesTest {

	private DatabaseHelper db;

	@Before
	public void catalogue() {
		Context context = RuntimeEnvironment.getApplication();
		// The database is opened and closed once through ExternalDbOpenHelper so that it exists
		// before DatabaseHelper works on it.
		new ExternalDbOpenHelper(context, context.getString(R.string.db_name)).openDataBase().close();
		db = new DatabaseHelper(context);
		for (String[] f : new String[][] {{"F1", "Northwind Motors"}, {"F2", "Southwind Parts"}}) {
			Cbx1Model m = new Cbx1Model();
			m.p_id = f[0];
			m.p_name = f[1];
			db.addCbx1(m);
		}
		for (String[] g : new String[][] {{"G1", "Oils"}, {"G2", "Tyres"}}) {
			Cbx2Model m = new Cbx2Model();
			m.g_id = g[0];
			m.g_name = g[1];
			m.p_id = "F1";
			db.addCbx2(m);
		}
		for (String[] t : new String[][] {{"A3", "Engine oil 5W-30", "1200,50"}, {"A4", "Gear oil 75W-90", "800"}, {"A5", "Brake fluid", "350"}}) {
			Cbx3Model m = new Cbx3Model();
			m.g_id = "G1";
			m.t_article = t[0];
			m.t_name = t[1];
			m.t_cost = t[2];
			// The ctlg_id "1" is the same catalogue value the basket calls pass beside each
			// article.
			m.ctlg_id = "1";
			db.addCbx3(m);
		}
	}

	@Test
	public void basketSumReadsACommaAsTheDecimalMark() {
		db.addItem("A3", "1");
		db.updQnt("A3", "1", 2);
		db.addItem("A4", "1");
		// A9 has a basket row but no catalogue row, so it adds nothing to the sum.
		db.addItem("A9", "1"); // not in the catalogue: left out
		// 1200,50 is read as 1200.50: 1200.50 × 2 + 800 × 1 = 3201.00.
		assertEquals(3201.0, db.getBasketSum().doubleValue(), 1e-9);
		db.addItem("A5", "1");
		// delItem1 removes the A5 line, so its quantity reads 0 and it is not among the lines
		// below.
		db.delItem1("A5", "1");
		assertEquals(0, db.getQnt("A5", "1"));
		List<String> lines = new ArrayList<>();
		for (BasketModel b : db.getBasket()) {
			lines.add(b.getName() + " " + b.getPrc() + " x" + b.getQnt() + " = " + b.getSum());
		}
		assertEquals(List.of("Engine oil 5W-30 1200.50 x2 = 2401.00", "Gear oil 75W-90 800.00 x1 = 800.00"), lines);
	}

	@Test
	public void listsLeaveOutDeletedRowsAndFilterBySearchText() {
		db.delCbx1("F2");
		db.delCbx2("G2");
		db.delCbx3("A5");
		assertEquals(List.of("F1"), ids1(db.getCbx1("")));
		// Search ignores case: NORTH matches Northwind Motors.
		assertEquals(List.of("F1"), ids1(db.getCbx1("NORTH")));
		// parts matched only F2, which is deleted, so nothing comes back.
		assertEquals(List.of(), ids1(db.getCbx1("parts")));
		assertEquals(List.of("G1"), ids2(db.getCbx2("F1", "")));
		assertEquals(List.of(), ids2(db.getCbx2("F1", "tyr")));
		assertEquals(List.of("A3", "A4"), ids3(db.getCbx3("G1", "")));
		// An empty group id searches items across all groups.
		assertEquals(List.of("A4"), ids3(db.getCbx3("", "GEAR"))); // an empty group searches all items
		// fluid matched only A5, which is deleted.
		assertEquals(List.of(), ids3(db.getCbx3("", "fluid")));
	}

	@Test
	public void countsTakeEachGroupAndItemOnce() {
		// F1 has groups G1, G2 and two group links; G1 has items A3-A5 and two child groups
		SQLiteDatabase sql = db.getWritableDatabase();
		// G7 and G8 have G1 as their p_id, which makes them child groups of G1.
		sql.execSQL("insert into tov_gr (g_id, p_id, g_name) values ('G7','G1','Synthetic'),('G8','G1','Mineral')");
		// These link rows repeat groups F1 already owns directly. The count of 2 shows each group
		// is counted once.
		sql.execSQL("insert into predpr_tov_gr (p_id, g_id) values ('F1','G1'),('F1','G2')");
		sql.close();
		assertEquals(2, db.getCbx1("north").get(0).getGrCnt());
		Cbx2Model oils = db.getCbx2("F1", "oils").get(0);
		// G1 has the three items A3 to A5 and the two child groups G7 and G8.
		assertEquals("3 items, 2 groups", oils.getArtCnt() + " items, " + oils.getChCnt() + " groups");
	}

	@Test
	public void pricesAreFormattedForListAndBasket() {
		Cbx3Model item = new Cbx3Model();
		BasketModel line = new BasketModel();
		// Each case gives the stored cost, the list price rounded to a whole number, and the
		// basket price with two decimals. For example 12,6 gives 13 and 12.60, and an empty cost
		// stays empty in both.
		String[][] cases = {{"1200,50", "1200", "1200.50"}, {"12,6", "13", "12.60"}, {"800", "800", "800.00"}, {"", "", ""}};
		for (String[] c : cases) {
			item.t_cost = c[0];
			line.t_cost = c[0];
			assertEquals(c[1], item.getPrc());
			assertEquals(c[2], line.getPrc());
		}
	}

	/**
	 * Collect the ids, or the articles for items, in list order so a whole list can be compared at
	 * once.
	 */
	private static List<String> ids1(List<Cbx1Model> list) {
		List<String> ids = new ArrayList<>();
		list.forEach(m -> ids.add(m.getId()));
		return ids;
	}

	private static List<String> ids2(List<Cbx2Model> list) {
		List<String> ids = new ArrayList<>();
		list.forEach(m -> ids.add(m.getId()));
		return ids;
	}

	private static List<String> ids3(List<Cbx3Model> list) {
		List<String> ids = new ArrayList<>();
		list.forEach(m -> ids.add(m.getArt()));
		return ids;
	}
}
