/*
 * Tests how device calendar events reach the month view and the select-calendars screen. A stubbed
 * calendar provider is seeded in setUp with two calendars and three events. Most tests grant
 * permissions, show March 2026 and touch one day cell. They then check the day markers, the event
 * list below the grid, or the intent a click starts. The selection tests check the comma-joined id
 * string kept under the selected_calendars preference, and the effect of that string on the month
 * view.
 */
package com.cynevel.islamiccalendar;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import com.cynevel.islamiccalendar.calendarcontract.Event;

import stubs.CalendarProviderStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device calendar events on the month view, and the select-calendars screen. */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventsTest {

    /**
     * The Personal calendar's colour. The meeting's own event colour is 0, and
     * monthViewMarksAndListsTheSelectedCalendarsEvents expects its day marker in this calendar
     * colour.
     */
    private static final int BLUE = 0xFF1565C0;
    /**
     * The holiday event's own colour, which the day-12 marker shows instead of the red of the
     * Holidays calendar.
     */
    private static final int ORANGE = 0xFFEF6C00;
    private Application app;
    /**
     * Replaced on every showMarchDay call, so a test that calls it twice inspects only the latest
     * activity.
     */
    private SliderMainActivity activity;
    private MainFragment month;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        // Must come before the GregorianCalendar values below are built. The meeting's 09:30 and
        // the April event are then New York local times, which the row text "09:30 AM - 10:30 AM"
        // relies on.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // The tests assume the stub numbers rows from 1 in insertion order. Personal is calendar 1
        // and Holidays is 2, while Team meeting and Public holiday are events 1 and 2 (content
        // URIs events/1 and events/2).
        CalendarProviderStub.register();
        addCalendar("Personal", BLUE, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        // Read-only access; allDayUtcEventsKeepTheirDayAndReadOnlyOnesDoNotOpen expects this
        // calendar's event not to open on click.
        addCalendar("Holidays", 0xFFC62828, CalendarContract.Calendars.CAL_ACCESS_READ);
        long meeting = new GregorianCalendar(2026, Calendar.MARCH, 10, 9, 30).getTimeInMillis();
        // 3600000 ms is one hour, so the meeting runs 09:30 to 10:30 on 10 March.
        addEvent(1, "Team meeting", meeting, meeting + 3600000, 0, null);
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the time fields; without it the current time of day would leak into the
        // all-day start.
        utc.clear();
        utc.set(2026, Calendar.MARCH, 12);
        // An all-day event from UTC midnight 12 March to UTC midnight 13 March. In New York that
        // start instant is the evening of 11 March, yet the test expects the event on day 12.
        addEvent(2, "Public holiday", utc.getTimeInMillis(), utc.getTimeInMillis() + 86400000, ORANGE, "UTC");
        // Lies outside March; it shows that a month's load stops at the month boundary.
        addEvent(1, "Next month", new GregorianCalendar(2026, Calendar.APRIL, 2, 9, 0).getTimeInMillis(),
                new GregorianCalendar(2026, Calendar.APRIL, 2, 10, 0).getTimeInMillis(), 0, null);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.freshApp();
    }

    private void addCalendar(String name, int color, int access) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, access);
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values);
    }

    /**
     * Zone null stores a timed event (ALL_DAY 0); any zone stores an all-day event. Colour 0
     * leaves the event with no colour of its own.
     */
    private void addEvent(int calendar, String title, long start, long end, int color, String zone) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendar);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.EVENT_COLOR, color);
        values.put(CalendarContract.Events.ALL_DAY, zone == null ? 0 : 1);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, zone);
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /** Shows March 2026 (1 March is a Sunday, in cell 0) and touches the given day. */
    private ListView showMarchDay(int day) {
        // Starts the app anew on every call, so a test that calls this twice sees a second
        // activity built from the current preferences.
        activity = TestSupport.startApp();
        month = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Pins the grid to March 2026 so the cell index does not depend on today's date.
        month.displaySpecifiedMonthYearCalendar(Calendar.MARCH, 2026);
        long t = SystemClock.uptimeMillis();
        // Cell index is day - 1 because 1 March sits in cell 0, for example day 12 is cell 11. A
        // lone ACTION_DOWN at (5, 5) is the touch the tests use to select the day.
        TestSupport.cell(activity, "tableRowL", day - 1, "").dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        return activity.findViewById(R.id.EventScroll);
    }

    /** The colour of the day's event marker. */
    private int markerColor(int day) {
        // The marker is the second child of the first TableRow inside the day cell.
        return fill(((TableRow) ((ViewGroup) TestSupport.cell(activity, "tableRowL", day - 1, "")).getChildAt(0)).getChildAt(1));
    }

    private static int fill(View marker) {
        // Reads the solid fill of a GradientDrawable background; any other background type fails
        // the cast.
        return ((GradientDrawable) marker.getBackground()).getColor().getDefaultColor();
    }

    private static String rowText(ListView events, int position) {
        // Renders a fresh row (no recycled view) and flattens its text views through
        // TestSupport.texts.
        return TestSupport.texts(events.getAdapter().getView(position, null, events));
    }

    @Test
    public void monthViewMarksAndListsTheSelectedCalendarsEvents() {
        TestSupport.grantAll(app);
        ListView events = showMarchDay(10);
        assertEquals(BLUE, markerColor(10));
        assertEquals(ORANGE, markerColor(12));
        // Day 10 lists only the meeting; the day-12 holiday and the April event are absent.
        assertEquals(1, events.getAdapter().getCount());
        assertEquals("09:30 AM - 10:30 AM:Team meeting|", rowText(events, 0));

        Uri meeting = Uri.parse("content://com.android.calendar/events/1");
        // The click on the row may start only an intent that has a handler, so a handler for this
        // view intent is registered first.
        TestSupport.handle(app, new Intent(Intent.ACTION_VIEW, meeting));
        events.performItemClick(events.getAdapter().getView(0, null, events), 0, 0);
        Intent viewed = shadowOf(activity).getNextStartedActivity();
        assertEquals(meeting, viewed.getData());
        // Besides the event URI, the started intent must carry the instance start as
        // EXTRA_EVENT_BEGIN_TIME.
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 10, 9, 30).getTimeInMillis(),
                viewed.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void eventRowsTakeEachEventsOwnColours() {
        Event eid = new Event();
        eid.setIslamicEvent(true);
        Event meeting = new Event();
        meeting.setCalendarColor(BLUE);
        Event plain = new Event();
        ListView list = new ListView(app);
        EventsListAdapter adapter = new EventsListAdapter(app, Arrays.asList(eid, meeting, plain));
        // Row 0 is built, then position 1 is rendered separately. Row 0's view is later passed
        // back in as convertView to check that recycling resets its colours.
        View row = adapter.getView(0, null, list);
        adapter.getView(1, null, list);
        // An event marked as Islamic is drawn with a fixed green rectangle.
        assertEquals(0xFF008000, fill(row.findViewById(R.id.calendar_event_color_rect)));

        row = adapter.getView(1, row, list);
        // Reusing row 0's view for a calendar event gives black title text and the calendar's
        // colour.
        assertEquals(Color.BLACK, ((TextView) row.findViewById(R.id.textEvent)).getCurrentTextColor());
        assertEquals(BLUE, fill(row.findViewById(R.id.calendar_event_color_rect)));
        row = adapter.getView(2, row, list);
        // An event with neither flag nor calendar colour falls back to the cell_border colour
        // resource.
        assertEquals(app.getResources().getColor(R.color.cell_border), fill(row.findViewById(R.id.calendar_event_color_rect)));
    }

    @Test
    public void allDayUtcEventsKeepTheirDayAndReadOnlyOnesDoNotOpen() {
        TestSupport.grantAll(app);
        ListView events = showMarchDay(12);
        // The all-day row shows only the title, with no time range.
        assertEquals("Public holiday|", rowText(events, 0));
        TestSupport.handle(app, new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/events/2")));
        events.performItemClick(events.getAdapter().getView(0, null, events), 0, 0);
        // A handler exists, but the event belongs to the read-only calendar, so the click starts
        // nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // the event of April is outside the month read
        assertEquals(1, CalendarUtil.loadMonthlyEventInstances(new GregorianCalendar(2026, Calendar.APRIL, 1), app).size());
        // March holds the meeting and the holiday; April holds only its own event.
        assertEquals(2, CalendarUtil.loadMonthlyEventInstances(new GregorianCalendar(2026, Calendar.MARCH, 1), app).size());
    }

    @Test
    public void newEventStartsTheInsertScreenForTheSelectedDay() {
        TestSupport.grantAll(app);
        showMarchDay(12);
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.menu_calendar_new_event);
        // No handler for the insert intent exists yet, so the menu item shows the no-calendars
        // toast instead of starting anything.
        assertEquals(app.getString(R.string.no_calendars_found), ShadowToast.getTextOfLatestToast());

        TestSupport.handle(app, new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI));
        shadow.clickMenuItem(R.id.menu_calendar_new_event);
        Intent insert = shadow.getNextStartedActivity();
        long begin = insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(begin);
        // The begin time falls on the touched day 12 in the default zone, and the end is one hour
        // later.
        assertEquals(12, day.get(Calendar.DAY_OF_MONTH));
        assertEquals(begin + 3600000, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void withoutThePermissionNoEventsAreRead() {
        ListView events = showMarchDay(10);
        // Without granted permissions no adapter is set, not even an empty one.
        assertNull(events.getAdapter());
    }

    @Test
    public void selectCalendarsTicksAndUnticksCalendars() {
        TestSupport.grantAll(app);
        // Calendars are loaded before the screen opens; both are then listed and shown ticked.
        CalendarUtil.loadCalendars(app);
        SelectCalendarsActivity select = Robolectric.buildActivity(SelectCalendarsActivity.class).setup().get();
        ListView list = select.findViewById(R.id.select_calendars_list);
        View personal = list.getAdapter().getView(0, null, list);
        View holidaysRow = list.getAdapter().getView(1, null, list);
        CheckBox holidays = holidaysRow.findViewById(R.id.calendar_item);
        assertEquals("Holidays", holidays.getText().toString());
        assertTrue(holidays.isChecked());
        assertEquals(BLUE, fill(personal.findViewById(R.id.calendar_color_rect)));
        assertEquals(0xFFC62828, fill(holidaysRow.findViewById(R.id.calendar_color_rect)));

        holidays.performClick();
        // Unticking Holidays leaves only Personal's id, so day 12 has no events and no adapter.
        assertEquals("1,", CalendarUtil.getPreferenceValue(app, "selected_calendars"));
        ListView events = showMarchDay(12);
        assertNull(events.getAdapter());

        holidays.performClick();
        // Ticking Holidays again gives "1,,2", and the holiday reappears on day 12.
        assertEquals("1,,2", CalendarUtil.getPreferenceValue(app, "selected_calendars"));
        events = showMarchDay(12);
        assertEquals(1, events.getAdapter().getCount());
    }

    @Test
    public void selectionKeepsItsIdsWhenTickedAndUnticked() {
        SelectCalendarsActivity select = Robolectric.buildActivity(SelectCalendarsActivity.class).setup().get();
        // With no permission granted, no calendars load and the screen shows the no-calendars
        // toast.
        assertEquals(app.getString(R.string.no_calendars_found), ShadowToast.getTextOfLatestToast());
        CheckBox box = new CheckBox(select);
        box.setTag("8");
        box.setChecked(true);
        select.onCheckboxClicked(box);
        // Ticking id 8 on an empty selection stores ",8".
        assertEquals(",8", CalendarUtil.getPreferenceValue(app, "selected_calendars"));
        select.onCheckboxClicked(box);
        // A second click while the box is still checked leaves ",8", with no duplicate id.
        assertEquals(",8", CalendarUtil.getPreferenceValue(app, "selected_calendars"));

        CalendarUtil.storePreferenceValue(app, "selected_calendars", ",3,5");
        box.setTag("3");
        box.setChecked(false);
        select.onCheckboxClicked(box);
        // Unticking 3 from ",3,5" leaves "5,".
        assertEquals("5,", CalendarUtil.getPreferenceValue(app, "selected_calendars"));
        ShadowLooper.idleMainLooper();
    }
}
