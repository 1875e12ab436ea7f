// Stand-in for the Android host's calendar provider (CalendarContract, authority com.android.calendar),
// which Robolectric does not supply: the calendars and events tables in memory, one per first path segment,
// answering queries (every row, in the projection's columns), inserts (the new row's uri) and updates and
// deletes of a row by its uri, as the app's calendar code makes them. The host (a test) fills it through insert.
package provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CalendarProviderStandIn extends ContentProvider {

	private final Map<String, TreeMap<Long, ContentValues>> tables = new HashMap<>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	private TreeMap<Long, ContentValues> table(Uri uri) {
		return tables.computeIfAbsent(uri.getPathSegments().get(0), t -> new TreeMap<>());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map.Entry<Long, ContentValues> row : table(uri).entrySet()) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = "_id".equals(projection[i]) ? row.getKey() : row.getValue().get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = nextId++;
		table(uri).put(id, new ContentValues(values));
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		ContentValues row = table(uri).get(ContentUris.parseId(uri));
		if (row == null) {
			return 0;
		}
		row.putAll(values);
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return table(uri).remove(ContentUris.parseId(uri)) == null ? 0 : 1;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
