/*
 * Drives the screens opened from the navigation drawer: the Qiblah compass, Quran duas, hadith
 * duas and help. Each test clicks a drawer entry, idles the main looper so the screen is shown,
 * then reads its views. Title changes are driven by swipes built as down, move and up touch
 * events, and by spinner selection. Dua audio runs on Robolectric's shadow media player. The
 * compass gets two shadow sensors and synthetic sensor events, with its place taken from
 * TestSupport.storeLocation.
 */
package com.cynevel.islamiccalendar;

import android.app.Application;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Qiblah, Quran duas, hadith duas and help, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    private Application app;
    private SliderMainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
    }

    /**
     * Entries used are 1 Qiblah, 2 Quran duas, 3 hadith duas and 5 help. Idling lets the click's
     * pending work on the main looper run before the test reads views.
     */
    private void open(int entry) {
        activity = TestSupport.startApp();
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(entry);
        ShadowLooper.idleMainLooper();
    }

    /**
     * A horizontal drag at y around 400 over 40 ms, with a midpoint move. In both dua tests,
     * dragging from 20 to 300 moves to another title and dragging back from 300 to 20 returns to
     * the first.
     */
    private void swipe(int layout, float fromX, float toX) {
        View view = activity.findViewById(layout);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 402, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 405, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Tells the play art from the pause art by the drawable resource the button background was
     * created from.
     */
    private int playPauseArt() {
        return shadowOf(activity.findViewById(R.id.duaPlayPause).getBackground()).getCreatedFromResId();
    }

    @Test
    public void quranDuasShowPickSwipeAndPlay() {
        // A stored font size of "30" gives the Arabic content a text size of 30, while the
        // translation keeps 14.
        CalendarUtil.storePreferenceValue(app, "settings_dua_quran_arabic_font_size", "30");
        // Every media source reports a 5000 ms duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        open(2);
        Spinner titles = activity.findViewById(R.id.duatitle);
        assertEquals(5, titles.getCount());
        assertEquals("Good in both worlds (2:201)", titles.getSelectedItem());
        // Checks the opening of the text, not the whole dua.
        assertTrue(TestSupport.text(activity, R.id.duabismillah).startsWith("بِسْمِ"));
        assertTrue(TestSupport.text(activity, R.id.duacontent).contains("حَسَنَةً\nوَفِي"));
        assertTrue(TestSupport.text(activity, R.id.duatranslation).startsWith("Our Lord, give us good in this world\n"));
        assertEquals(30f, ((TextView) activity.findViewById(R.id.duacontent)).getTextSize(), 0.01f);
        assertEquals(14f, ((TextView) activity.findViewById(R.id.duatranslation)).getTextSize(), 0.01f);

        swipe(R.id.duaLayout, 20, 300);
        // From the first title, dragging rightwards shows "Family (25:74)", and the translation
        // follows the new title.
        assertEquals("Family (25:74)", titles.getSelectedItem());
        assertTrue(TestSupport.text(activity, R.id.duatranslation).startsWith("Our Lord, grant us from among our spouses"));
        swipe(R.id.duaLayout, 300, 20);
        assertEquals("Good in both worlds (2:201)", titles.getSelectedItem());
        titles.setSelection(3);
        // Picking title 3 from the spinner takes effect only after the looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals("My Lord, increase me in knowledge.", TestSupport.text(activity, R.id.duatranslation));

        View play = activity.findViewById(R.id.duaPlayPause);
        play.performClick();
        assertEquals(R.drawable.ic_action_pause_over_video, playPauseArt());
        play.performClick();
        // Taps alternate between pause art (playing) and play art (paused).
        assertEquals(R.drawable.ic_action_play_over_video, playPauseArt());
        play.performClick();
        assertEquals(R.drawable.ic_action_pause_over_video, playPauseArt());
        titles.setSelection(0);
        ShadowLooper.idleMainLooper();
        // Changing the title while audio plays resets the button to play.
        assertEquals(R.drawable.ic_action_play_over_video, playPauseArt());

        // a playback error ends the audio, and the next tap plays afresh
        play.performClick();
        QuranDuaFragment duas = (QuranDuaFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Reaches the fragment's player field directly to raise an unknown media error.
        shadowOf(duas.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(R.drawable.ic_action_play_over_video, playPauseArt());
        // After the error the keep-screen-on flag is cleared as well as the icon reset.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        play.performClick();
        // Tapping after the error shows the pause art again, so playback starts afresh.
        assertEquals(R.drawable.ic_action_pause_over_video, playPauseArt());
    }

    @Test
    public void hadithDuasShowTheirNarratorAndWrap() {
        open(3);
        Spinner titles = activity.findViewById(R.id.hadeestitle);
        // Four hadith duas; the narrator line changes with the selected title.
        assertEquals(4, titles.getCount());
        assertEquals("Narrated by Hudhaifa (Sahih al-Bukhari)", TestSupport.text(activity, R.id.hadeesNarratorLabel));
        assertEquals("In Your name, O Allah, I die and I live.", TestSupport.text(activity, R.id.hadeestranslation));
        swipe(R.id.hadeesLayout, 20, 300);
        // Dragging rightwards from the first title shows "Entering the mosque", and dragging back
        // returns to "Before sleeping".
        assertEquals("Entering the mosque", titles.getSelectedItem());
        assertEquals("Narrated by Abu Humaid or Abu Usaid (Sahih Muslim)", TestSupport.text(activity, R.id.hadeesNarratorLabel));
        assertEquals("اللَّهُمَّ افْتَحْ لِي أَبْوَابَ رَحْمَتِكَ", TestSupport.text(activity, R.id.hadeescontent));
        swipe(R.id.hadeesLayout, 300, 20);
        assertEquals("Before sleeping", titles.getSelectedItem());
    }

    @Test
    public void helpShowsFormattedTextWithLinks() {
        open(5);
        TextView help = activity.findViewById(R.id.calendarhelp);
        assertTrue(help.getText().toString().startsWith("Calendar"));
        // The help text must carry URLSpans, not plain text, so links stay clickable.
        URLSpan[] links = ((Spanned) help.getText()).getSpans(0, help.length(), URLSpan.class);
        assertEquals("https://en.wikipedia.org/wiki/Islamic_calendar", links[0].getURL());
    }

    private ShadowSensorManager sensors(Sensor... added) {
        // Adds the given sensors to the shadow sensor manager so the compass screen finds them.
        ShadowSensorManager manager = shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE));
        for (Sensor sensor : added) {
            manager.addSensor(sensor);
        }
        return manager;
    }

    @Test
    public void qiblahShowsTheBearingAndFollowsTheSensors() {
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        ShadowSensorManager manager = sensors(gravity, magnetic);
        TestSupport.storeLocation(app, "London, England", 51.5074, -0.1278);
        open(1);
        // For London (51.5074, -0.1278) the bearing shows to two decimals with its compass point:
        // 118.99° ESE.
        assertEquals("118.99\u00b0 from North (ESE)", TestSupport.text(activity, R.id.QiblahDirection));
        assertEquals("London, England", TestSupport.text(activity, R.id.QiblahLocation));

        // Gravity straight along z means the phone lies flat. After both sensors report, pitch and
        // roll read 0 (with either sign) in green, and the compass image gets an animation.
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[] {0, 0, 9.81f}).build());
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[] {0, 22, -40}).build());
        TextView heading = activity.findViewById(R.id.tvHeading);
        assertTrue(heading.getText().toString().matches("Pitch= -?0 Roll= -?0"));
        assertEquals(Color.parseColor("#008000"), heading.getCurrentTextColor());
        assertNotNull(activity.findViewById(R.id.imageViewCompass).getAnimation());

        // Gravity split between y and z, about a 30° tilt, turns the heading text red.
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[] {0, 4.9f, 8.5f}).build());
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[] {0, 22, -40}).build());
        assertEquals(Color.RED, heading.getCurrentTextColor());

        QiblahFragment qiblah = (QiblahFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        View ring = activity.findViewById(R.id.accuracyRing);
        qiblah.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        // After only the magnetic sensor reports accuracy, the ring has no background yet.
        assertEquals(null, ring.getBackground());
        qiblah.onAccuracyChanged(gravity, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        // Once both sensors have reported, the ring shows the drawable for HIGH, then MEDIUM, LOW
        // and UNRELIABLE as those levels are reported in turn.
        assertEquals(R.drawable.qibla_accuracy_high_ring, shadowOf(ring.getBackground()).getCreatedFromResId());
        qiblah.onAccuracyChanged(gravity, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        assertEquals(R.drawable.qibla_accuracy_medium_ring, shadowOf(ring.getBackground()).getCreatedFromResId());
        qiblah.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals(R.drawable.qibla_accuracy_low_ring, shadowOf(ring.getBackground()).getCreatedFromResId());
        qiblah.onAccuracyChanged(gravity, SensorManager.SENSOR_STATUS_UNRELIABLE);
        assertEquals(R.drawable.qibla_accuracy_unreliable_ring, shadowOf(ring.getBackground()).getCreatedFromResId());
    }

    @Test
    public void qiblahBearingFromOtherPlacesAndWithoutOne() {
        sensors(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        open(1);
        // With no stored place, the direction label holds only its prefix and the location shows
        // location_unknown.
        assertEquals("Qiblah: ", TestSupport.text(activity, R.id.QiblahDirection));
        assertEquals(app.getString(R.string.location_unknown), TestSupport.text(activity, R.id.QiblahLocation));

        TestSupport.storeLocation(app, "New York, New York", 40.7128, -74.0060);
        // open restarts the app, so the newly stored New York place is read at start: 58.48° ENE.
        open(1);
        assertEquals("58.48\u00b0 from North (ENE)", TestSupport.text(activity, R.id.QiblahDirection));
    }
}
