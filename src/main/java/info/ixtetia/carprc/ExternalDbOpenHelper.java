/*
 * Builds the app's SQLite database from a bundled SQL script the first time the file is opened.
 * openDataBase calls getWritableDatabase, which runs onCreate only when the database does not
 * exist yet. onUpgrade does nothing, so a version change leaves the existing schema as it is.
 */
package info.ixtetia.carprc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Opens the app's database, creating it on first start from the schema in assets/schema.sql.
 * DatabaseHelper opens the same file but creates no tables, so this must open it first.
 */
public class ExternalDbOpenHelper extends SQLiteOpenHelper {
	// The same as DatabaseHelper's version, so DatabaseHelper finds nothing to upgrade.
	private static final int DATABASE_VERSION = 33;
	private static final String SCHEMA = "schema.sql";

	Context c;

	public ExternalDbOpenHelper(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
		c = context;
	}

	public SQLiteDatabase openDataBase() {
		return this.getWritableDatabase();
	}

	/**
	 * Runs every statement of the schema; comment lines are left out before splitting on ';'.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(c.getAssets().open(SCHEMA), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Only whole lines that start with "--" are dropped; a "--" comment after SQL on
				// the same line stays in the text.
				if (!line.trim().startsWith("--")) {
					sb.append(line).append('\n');
				}
			}
			reader.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// The script is cut at every ';', so no statement in it may contain a ';' of its own.
		// Blank pieces, such as the text after the last ';', are skipped.
		for (String statement : sb.toString().split(";")) {
			if (statement.trim().length() > 0) {
				db.execSQL(statement);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
