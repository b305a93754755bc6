/*
 * Checks the start screen, SliderMainActivity: its first content, the permissions and daily alarm
 * it sets up at launch, its drawer and its options menu. Each test launches the app through
 * TestSupport.startApp after setUp has reset the shared state. Screens are told apart by the
 * fragment placed in content_frame.
 */
package com.cynevel.islamiccalendar;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.ListView;

import com.cynevel.islamiccalendar.places.PlacesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: SliderMainActivity, its drawer and its options menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
    }

    /**
     * Null when no fragment has been placed in the frame yet.
     */
    private static Fragment shown(SliderMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void startsOnTheMonthViewAndTheDrawerOpensEachScreen() {
        SliderMainActivity activity = TestSupport.startApp();
        assertTrue(shown(activity) instanceof MainFragment);
        // One permission request at launch must include location, calendar and storage; it may ask
        // for others too.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CALENDAR,
                        Manifest.permission.READ_EXTERNAL_STORAGE)));
        // The daily notification defaults to on, so launching schedules an alarm; the next test
        // shows the opposite case.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getNextScheduledAlarm());

        ListView drawer = activity.findViewById(R.id.left_drawer);
        Class<?>[] screens = {MainFragment.class, QiblahFragment.class, QuranDuaFragment.class, HadeesDuaFragment.class,
                PlacesFragment.class, HelpFragment.class};
        // Walks the drawer from the last item to the first. Each click therefore switches away
        // from a different screen, and the walk ends back on the month view.
        for (int i = screens.length - 1; i >= 0; i--) {
            shadowOf(drawer).performItemClick(i);
            ShadowLooper.idleMainLooper();
            assertSame(screens[i], shown(activity).getClass());
            // The activity title is the text of the drawer row that was clicked.
            assertEquals(drawer.getItemAtPosition(i), activity.getTitle().toString());
        }
    }

    @Test
    public void noDailyAlarmWhenNotificationsAreOff() {
        CalendarUtil.storePreferenceValue(app, "notification_on_off", false);
        TestSupport.startApp();
        assertNull(shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void optionsMenuOpensItsScreensAndSettingsResultReachesTheMonthView() {
        SliderMainActivity activity = TestSupport.startApp();
        ShadowActivity shadow = shadowOf(activity);
        Menu menu = shadow.getOptionsMenu();
        // The new-event item is present while the month view is shown.
        assertNotNull(menu.findItem(R.id.menu_calendar_new_event));

        shadow.clickMenuItem(R.id.menu_select_calendars);
        assertEquals(SelectCalendarsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        shadow.clickMenuItem(R.id.menu_settings);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.class.getName(), settings.intent.getComponent().getClassName());
        // The correction is written directly and the result intent is empty, so the month view has
        // to read the stored preference itself; with a correction of 2, the header ends with the
        // Hijri day of today plus two.
        CalendarUtil.storePreferenceValue(app, "days_correction", "2");
        shadow.receiveResult(settings.intent, Settings.HIJRI_CORRECTION, new Intent());
        ShadowLooper.idleMainLooper();
        int todayHijri = HijriCalendar.ummalQuraCalendar(CalendarUtil.getCorrectedCalendar(java.util.Calendar.getInstance(), 2))[1];
        assertTrue(TestSupport.text(activity, R.id.PrayerTimeDayHeader).endsWith(" " + todayHijri));

        // Item 1 is the Qibla screen in the order checked above, and its options menu has no
        // calendar-selection item.
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(1);
        ShadowLooper.idleMainLooper();
        // The menu is rebuilt so it matches the fragment now shown.
        activity.invalidateOptionsMenu();
        assertNull(shadow.getOptionsMenu().findItem(R.id.menu_select_calendars));
    }
}
