/*
 * Opens the app database through DatabaseHelper when created and closes it when destroyed. On
 * every resume it sets the parent activity's title. The URL and tag-name constants describe an XML
 * feed and its element names.
 */
package info.ixtetia.carprc;

import android.app.ListActivity;
import android.os.Bundle;

public class SheduleActivity extends ListActivity {

	// Путь к XML с афишей
	static final String URL = "http://events.example/afisha2xml.php?qt=1";
	// Имена тегов в XML документе
	static final String KEY_ITEM = "planb_afishas";
	static final String KEY_ID = "id";
	static final String KEY_NAME = "name";
	static final String KEY_DATE = "eventdate";
	static final String KEY_TIME = "eventtime";
	static final String KEY_DATETIME = "eventdatetime";
	static final String KEY_PRICE = "price";

	Cbx1Model pm;
	DatabaseHelper db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new DatabaseHelper(getApplicationContext());
		// Opens or creates the database and discards the returned handle.
		db.getWritableDatabase();
	}

	@Override
	public void onResume() {
		super.onResume();
		getParent().setTitle("Расписание");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the helper opened in onCreate.
		db.close();
	}
}
