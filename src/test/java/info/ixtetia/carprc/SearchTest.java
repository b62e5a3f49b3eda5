/*
 * Signs in, types queries into the firm list's search dialog and then into a group list's search
 * field, and after each change checks which activity settle() leaves in front. A two-letter query
 * keeps the current list in front, while a full word opens Combobox3 listing the matching goods in
 * the order shown.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import info.ixtetia.toris.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The search dialog of the firm list and the search field of a group list open the matching items. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void searchDialogAndFieldOpenMatchingItems() {
		AppHost host = new AppHost();
		host.signIn("shop1", "shop1.example");
		host.click(R.id.cbx2_b_search);
		EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.editTextDialogUserInput);
		input.setText("OI");
		assertTrue(host.settle() instanceof Combobox1);
		input.setText("OIL");
		assertTrue(host.settle() instanceof Combobox3);
		assertEquals(Arrays.asList("Engine oil 5W-30 | 1200 RUB", "Gear oil 75W-90 | 800 RUB"), AppHost.rows(host.front()));
		host.back();

		// Opens the firm row named Northwind Motors through BrowseTest's helper; its screen holds
		// the cbx2_tb_search field read next.
		BrowseTest.row(host, "Northwind Motors");
		EditText field = host.front().findViewById(R.id.cbx2_tb_search);
		field.setText("ty");
		assertTrue(host.settle() instanceof Combobox2);
		field.setText("tyre");
		assertTrue(host.settle() instanceof Combobox3);
		assertEquals(Arrays.asList("Summer tyre R16 | 3900 RUB", "Winter tyre R16 | 4500 RUB"), AppHost.rows(host.front()));
	}
}
