/*
 * Shows a browsable list of duas with Arabic text, a translation and optional audio. When the
 * activity is created, the device language picks a translation code and a localized XML properties
 * asset, which is loaded once. The code then fills a title spinner and wires swipes and a
 * play/pause button. Swipes only move currentDisplayedDuaPosition and call setSelection, leaving
 * the spinner listener to render the text and stop any audio. Audio uses a MediaPlayer held in
 * player together with playerPaused, and the window's keep-screen-on flag is set only while sound
 * is playing.
 */
package com.cynevel.islamiccalendar;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class QuranDuaFragment extends Fragment {

    /**
     * Dua texts read from the XML asset, keyed as dua.bismillah, dua.total, title.n, title.ar.n,
     * content.n and translation.code.n; it stays null if loading failed, which turns rendering
     * into a no-op and leaves the spinner and swipes unwired.
     */
    Properties prop;
    TextView duaContent, duaTranslation;

    /**
     * Zero-based spinner index of the shown dua; property keys and audio file names use this value
     * plus one.
     */
    int currentDisplayedDuaPosition = 0;
    /**
     * Language code used in translation.code.n keys; it stays en unless the device language is one
     * of the six codes handled below.
     */
    String currentTranslation = "en";
    /**
     * Read from dua.total; it bounds the wrap-around when swiping.
     */
    int totalDuas = 0;
    ImageButton playPause;
    MediaPlayer player;
    /**
     * True only between a pause and the next resume or release, so that releaseMediaPlayer and
     * playPauseDua can tell a paused player from an idle one.
     */
    boolean playerPaused = false;

    Spinner spinnerTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.qurandua_layout, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up through the activity, so population waits until the activity exists.
        populateQuranDuaView(savedInstanceState);
        setHasOptionsMenu(true);
    }

    private void populateQuranDuaView(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale language selects both the translation code and, in loadDuas, which XML file
        // is read; ar keeps the en translation but switches titles to the title.ar keys below.
        String currentLanguage = getResources().getConfiguration().locale.getLanguage();
        if ("in".equals(currentLanguage)) {
            currentTranslation = "in";
        } else if ("ms".equals(currentLanguage)) {
            currentTranslation = "ms";
        } else if ("fr".equals(currentLanguage)) {
            currentTranslation = "fr";
        } else if ("tr".equals(currentLanguage)) {
            currentTranslation = "tr";
        } else if ("ru".equals(currentLanguage)) {
            currentTranslation = "ru";
        } else if ("es".equals(currentLanguage)) {
            currentTranslation = "es";
        }
        loadDuas(currentLanguage);

        duaContent = (TextView) getActivity().findViewById(R.id.duacontent);
        TextView duaBismillah = (TextView) getActivity().findViewById(R.id.duabismillah);
        duaTranslation = (TextView) getActivity().findViewById(R.id.duatranslation);

        // Below API 14 the Arabic text and bismillah are hidden entirely, and every level other
        // than 16 and 17 uses the bundled font.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            duaContent.setVisibility(View.GONE);
            duaBismillah.setVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // keep the default font on API 16 and 17
        } else {
            Typeface kitabFont = Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/pdmssaleem.ttf");
            duaContent.setTypeface(kitabFont);
            duaBismillah.setTypeface(kitabFont);
        }
        // Sizing applies only while the Arabic views are visible; the Arabic size comes from the
        // stored setting, with 26 sp as the default string.
        if (duaContent.getVisibility() != View.GONE) {
            int fontSize = CalendarUtil.getFontSize(getActivity(), "settings_dua_quran_arabic_font_size", "26");
            duaContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            duaContent.setTextColor(Color.WHITE);
            duaBismillah.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        }
        duaTranslation.setTextColor(Color.WHITE);
        int fontSize = CalendarUtil.getFontSize(getActivity(), "settings_dua_quran_translation_font_size", "14");
        duaTranslation.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        // Everything that depends on the loaded texts is skipped when prop is null, so the screen
        // then shows no titles or text and swipes do nothing.
        if (prop != null) {
            duaBismillah.setText(prop.getProperty("dua.bismillah"));
            spinnerTitle = (Spinner) getActivity().findViewById(R.id.duatitle);
            // dua.total must parse as an integer; titles, contents and translations are numbered
            // from 1 up to that total.
            totalDuas = Integer.parseInt(prop.getProperty("dua.total"));
            List<String> list = new ArrayList<String>();
            String titlePrefix = "title.";
            if ("ar".equals(currentLanguage)) {
                titlePrefix = "title.ar.";
            }
            // Spinner index i-1 holds title i, e.g. index 0 shows title.1 (or title.ar.1),
            // matching the position+1 used everywhere else.
            for (int i = 1; i <= totalDuas; i++) {
                list.add(prop.getProperty(titlePrefix + i));
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, list);

            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerTitle.setAdapter(dataAdapter);
            // Renders the first dua directly instead of waiting for the spinner's selection
            // callback.
            displayDua(1);
            spinnerTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // Storing the position here keeps swipes and audio in step with choices made
                    // in the spinner itself.
                    currentDisplayedDuaPosition = position;
                    displayDua(position + 1);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // A right swipe goes back and a left swipe goes forward; both wrap around at the ends.
            getActivity().findViewById(R.id.duaLayout).setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
                public void onSwipeRight() {
                    displayPreviousDua();
                }

                public void onSwipeLeft() {
                    displayNextDua();
                }

                public void onSwipeBottom() {
                }

                public void onSwipeTop() {
                }

            });
        }

        /**** Audio Play Pause button ****/
        playPause = (ImageButton) getActivity().findViewById(R.id.duaPlayPause);
        // The play button is wired even when no texts loaded, since the audio comes from a
        // separate asset folder.
        playPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playPauseDua();
            }
        });
    }

    /**
     * Advances with wrap-around, e.g. with 10 duas index 9 goes to 0, then lets the spinner
     * listener render the new dua.
     */
    private void displayNextDua() {
        if (currentDisplayedDuaPosition < totalDuas - 1) {
            currentDisplayedDuaPosition++;
        } else {
            currentDisplayedDuaPosition = 0;
        }
        spinnerTitle.setSelection(currentDisplayedDuaPosition);
    }

    /**
     * Steps back with wrap-around, e.g. index 0 becomes totalDuas - 1, which is 9 for 10 duas.
     */
    private void displayPreviousDua() {

        if (currentDisplayedDuaPosition > 0) {
            currentDisplayedDuaPosition--;
        } else {
            currentDisplayedDuaPosition = totalDuas - 1;
        }
        spinnerTitle.setSelection(currentDisplayedDuaPosition);
    }

    /**
     * Takes a one-based number, and each ** in the stored text becomes a line break. Showing
     * another dua stops and releases any playing or paused audio, so it never plays under the
     * wrong text.
     */
    private void displayDua(int duaPosition) {
        if (prop != null) {
            if (duaContent.getVisibility() != View.GONE) {
                String duaContentText = prop.getProperty("content." + duaPosition);
                duaContentText = duaContentText.replace("**", "\n");
                duaContent.setText(duaContentText);
            }
            if (duaTranslation.getVisibility() != View.GONE) {
                String duaTranslationText = prop.getProperty("translation." + currentTranslation + "." + duaPosition);
                duaTranslationText = duaTranslationText.replace("**", "\n");
                duaTranslation.setText(duaTranslationText);
            }
            releaseMediaPlayer();
        }
    }

    /**
     * Maps index 0 to 6 onto en, in, ms, fr, tr, ru and es, and keeps the current code for other
     * values. It then rereads only the shown dua's translation, e.g. index 3 at position 4 reads
     * translation.fr.5.
     */
    private void changeTranslation(int translationIndex) {
        if (prop != null) {
            if (translationIndex == 0) {
                currentTranslation = "en";
            } else if (translationIndex == 1) {
                currentTranslation = "in";
            } else if (translationIndex == 2) {
                currentTranslation = "ms";
            } else if (translationIndex == 3) {
                currentTranslation = "fr";
            } else if (translationIndex == 4) {
                currentTranslation = "tr";
            } else if (translationIndex == 5) {
                currentTranslation = "ru";
            } else if (translationIndex == 6) {
                currentTranslation = "es";
            }
            String key = "translation." + currentTranslation + "." + (currentDisplayedDuaPosition + 1);
            String text = prop.getProperty(key);
            text = text.replace("**", "\n");
            duaTranslation.setText(text);
        }
    }

    /**
     * Reads the texts once per fragment instance; a later call keeps the existing prop. Languages
     * without their own file fall back to duafilexml.xml. Any IOException leaves prop null, which
     * the rest of the class treats as having no texts.
     */
    private void loadDuas(String currentLanguage) {
        if (prop == null) {
            try {
                String fileLocation = "qurandua/duafilexml.xml";
                if ("in".equals(currentLanguage)) {
                    fileLocation = "qurandua/duafilexml_in.xml";
                } else if ("ms".equals(currentLanguage)) {
                    fileLocation = "qurandua/duafilexml_ms.xml";
                } else if ("fr".equals(currentLanguage)) {
                    fileLocation = "qurandua/duafilexml_fr.xml";
                } else if ("tr".equals(currentLanguage)) {
                    fileLocation = "qurandua/duafilexml_tr.xml";
                } else if ("ru".equals(currentLanguage)) {
                    fileLocation = "qurandua/duafilexml_ru.xml";
                } else if ("es".equals(currentLanguage)) {
                    fileLocation = "qurandua/duafilexml_es.xml";
                }
                AssetManager assetManager = getActivity().getAssets();
                InputStream inputStream = assetManager.open(fileLocation);
                prop = new Properties();
                prop.loadFromXML(inputStream);
                inputStream.close();
            } catch (IOException e) {
                prop = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseMediaPlayer();
    }

    /**
     * Stops the player only when it is playing or paused; an idle player is kept for reuse. The
     * keep-screen-on flag is cleared in every case, so this also serves as cleanup on pause and on
     * a dua change.
     */
    private void releaseMediaPlayer() {
        if (player != null && (playerPaused || player.isPlaying())) {
            playerPaused = false;
            player.stop();
            player.release();
            player = null;
            playPause.setBackgroundResource(R.drawable.ic_action_play_over_video);
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Checks three cases in order: a playing player pauses, a paused one resumes, and anything
     * else loads and starts the audio for the shown dua. Preparation runs synchronously on the
     * calling thread.
     */
    private void playPauseDua() {
        if (player != null && player.isPlaying()) {
            player.pause();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            playerPaused = true;
            playPause.setBackgroundResource(R.drawable.ic_action_play_over_video);
            return;
        } else if (player != null && playerPaused) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            player.start();
            playPause.setBackgroundResource(R.drawable.ic_action_pause_over_video);
            return;
        }
        if (player == null) {
            player = new MediaPlayer();
        }
        try {
            // Audio file names are one-based, e.g. position 0 plays quranduaaudio/1.mp3. openFd
            // yields the descriptor, offset and length inside the asset that setDataSource needs,
            // and the descriptor is closed once the player holds them.
            AssetFileDescriptor afd = getActivity().getAssets().openFd("quranduaaudio/" + (currentDisplayedDuaPosition + 1) + ".mp3");
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.prepare();

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // When playback ends normally, the player is released and nulled, so the next
                    // tap reloads the current dua from its start.
                    playerPaused = false;
                    player.release();
                    player = null;
                    playPause.setBackgroundResource(R.drawable.ic_action_play_over_video);
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Released and cleared like on completion, so the next tap builds a new
                    // player. Returning true marks the error as handled, so MediaPlayer does not
                    // also call the completion listener.
                    playerPaused = false;
                    player.release();
                    player = null;
                    playPause.setBackgroundResource(R.drawable.ic_action_play_over_video);
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return true;
                }
            });
            // The screen is kept on only while audio plays; the pause, release, completion and
            // error paths all clear the flag again.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            player.start();
            playPause.setBackgroundResource(R.drawable.ic_action_pause_over_video);
        } catch (IOException e) {
            // A player that could not be prepared is dropped, so the next tap starts afresh.
            player.release();
            player = null;
        }
    }

    private void setActionBarProperties() {
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Removes two items that other screens add to the shared menu, so they do not show while the
     * duas are displayed; items that are absent are left alone.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            if (menu.findItem(R.id.menu_select_calendars) != null) {
                menu.removeItem(R.id.menu_select_calendars);
            }
            if (menu.findItem(R.id.menu_calendar_new_event) != null) {
                menu.removeItem(R.id.menu_calendar_new_event);
            }
        }
    }
}
