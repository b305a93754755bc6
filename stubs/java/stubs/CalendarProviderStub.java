/*
 * Keeps both tables in a private in-memory SQLite database made in onCreate, so each registered
 * provider starts empty.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's calendar provider, not part of the app (Robolectric has none). It holds
 * calendars and single events in an in-memory database. Calendars queries answer the calendars;
 * Instances queries (Instances.CONTENT_URI/begin/end) answer the events overlapping that span,
 * with their calendar's colour and access level, filtered by the caller's selection.
 */
public class CalendarProviderStub extends ContentProvider {

    private static final String INSTANCES = "(SELECT e._id AS event_id, e.calendar_id AS calendar_id, e.title AS title,"
            + " e.description AS description, e.eventTimezone AS eventTimezone, e.eventColor AS eventColor,"
            + " e.dtstart AS begin, e.dtend AS \"end\", e.allDay AS allDay, c.calendar_color AS calendar_color,"
            + " c.calendar_access_level AS calendar_access_level"
            + " FROM events e JOIN calendars c ON c._id = e.calendar_id)";

    private SQLiteDatabase db;

    /**
     * Registers a new, empty provider for CalendarContract's authority in this Robolectric run.
     */
    public static CalendarProviderStub register() {
        return Robolectric.buildContentProvider(CalendarProviderStub.class).create(CalendarContract.AUTHORITY).get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, visible INTEGER DEFAULT 1, calendar_displayName TEXT,"
                + " name TEXT, calendar_color INTEGER, account_name TEXT, account_type TEXT, calendar_timezone TEXT,"
                + " calendar_access_level INTEGER)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
                + " eventTimezone TEXT, eventColor INTEGER DEFAULT 0, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.get(0).equals("calendars")) {
            return db.query("calendars", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (segments.get(0).equals("instances")) {
            // instances/when/<begin>/<end>
            List<String> args = new ArrayList<String>(Arrays.asList(segments.get(3), segments.get(2)));
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
            String where = "begin < ? AND \"end\" > ?" + (selection == null ? "" : " AND (" + selection + ")");
            return db.query(INSTANCES, projection, where, args.toArray(new String[0]), null, null, sortOrder);
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        return ContentUris.withAppendedId(uri, db.insert(table, null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted or changed and 0 is returned, unlike the platform provider, which
        // acts on the matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
