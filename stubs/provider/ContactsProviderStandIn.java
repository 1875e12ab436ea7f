// Stand-in for the Android host's contacts provider (ContactsContract, authority com.android.contacts),
// which Robolectric does not supply: the data table in memory, answering queries with the rows whose columns
// equal the selection's "column=?" terms joined by AND (in the projection's columns, or all of them), as the
// app's phonebook code makes them. The host (a test) fills it through insert.
package provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ContactsProviderStandIn extends ContentProvider {

	private final List<ContentValues> rows = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] terms = selection == null ? new String[0] : selection.split(" AND ");
		Set<String> all = new LinkedHashSet<>();
		List<ContentValues> found = new ArrayList<>();
		for (ContentValues row : rows) {
			boolean match = true;
			for (int i = 0; i < terms.length; i++) {
				match &= selectionArgs[i].equals(row.getAsString(terms[i].replace("=?", "").trim()));
			}
			if (match) {
				found.add(row);
				all.addAll(row.keySet());
			}
		}
		String[] columns = projection != null ? projection : all.toArray(new String[0]);
		MatrixCursor cursor = new MatrixCursor(columns);
		for (ContentValues row : found) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = row.get(columns[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		rows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
