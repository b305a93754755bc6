/*
 * Shows a browsable set of numbered text entries read from an XML properties asset chosen by the
 * device language. Once the activity exists, populateHadeesView loads the properties a single time
 * and styles the Arabic and translation views from font-size settings. It then fills a spinner
 * with one title per entry. Spinner selection drives displayDua, and left or right swipes step the
 * selection with wraparound; the spinner listener then redraws the entry.
 * currentDisplayedDuaPosition is zero-based, while property keys are one-based.
 */
package com.cynevel.islamiccalendar;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class HadeesDuaFragment extends Fragment {

	TextView duaContent;
	TextView duaNarrator;
	TextView duaTranslation;

	/**
	 * Zero-based index of the shown entry; property keys use this value plus one.
	 */
	int currentDisplayedDuaPosition = 0;
	/**
	 * Translation code inside the "translation.<code>.<n>" keys; it stays "en" unless the device
	 * language matches one of the codes checked in populateHadeesView or changeTranslation picks
	 * another.
	 */
	String currentTranslation = "en";
	int totalDuas = 0;
	Spinner spinnerTitle;
	Properties prop;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.hadeesdua_layout, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		populateHadeesView(savedInstanceState);
		setHasOptionsMenu(true);
	}

	public void populateHadeesView(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String language = getResources().getConfiguration().locale.getLanguage();
		
		// Only these three languages switch the translation code; any other language keeps the
		// current value, which starts as "en".
		if("in".equals(language)){
			currentTranslation="in";
		}else if("ms".equals(language)){
			currentTranslation="ms";
		}else if("ar".equals(language)){
			currentTranslation="ar";
		}
		// loadDuas returns early once prop is set, so a recreated view reuses the file loaded for
		// the first language this fragment instance saw.
		loadDuas(language);
		duaContent = (TextView) getActivity().findViewById(R.id.hadeescontent);
		duaNarrator = (TextView) getActivity().findViewById(
				R.id.hadeesNarratorLabel);
		duaTranslation = (TextView) getActivity().findViewById(
				R.id.hadeestranslation);
		// Below Ice Cream Sandwich the Arabic text view is hidden, and every later write to it
		// first checks its visibility; the asset font is skipped only on Jelly Bean and Jelly Bean
		// MR1.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			duaContent.setVisibility(View.GONE);
		}else if(Build.VERSION.SDK_INT!=Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT!=Build.VERSION_CODES.JELLY_BEAN_MR1){
			// Typeface
			Typeface tf1 = Typeface.createFromAsset(getActivity().getAssets(),
					"fonts/pdmssaleem.ttf");
			duaContent.setTypeface(tf1);
		}
		if(duaContent.getVisibility()!=View.GONE){
			// Sizes come from settings keys, with "26" and "14" passed as defaults, and are
			// applied in scale-independent pixels.
			int fontsize = CalendarUtil.getFontSize(getActivity(),"settings_dua_hadees_arabic_font_size", "26");
			duaContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize);
			duaContent.setTextColor(Color.WHITE);
		}
		duaTranslation.setTextColor(Color.WHITE);
		int fontsize = CalendarUtil.getFontSize(getActivity(),"settings_dua_hadees_translation_font_size", "14");
		duaTranslation.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontsize);
		// If the asset failed to load, prop is null, so the spinner, titles and swipe handling are
		// never set up and only the styled views remain.
		if (prop != null) {
			spinnerTitle = (Spinner) getActivity().findViewById(
					R.id.hadeestitle);
			// "dua.total" gives the entry count; titles are read from "title.1" through
			// "title.<total>", so a total of 3 gives a three-item spinner.
			totalDuas = Integer.parseInt(prop.getProperty("dua.total"));
			List<String> items = new ArrayList<String>();
			for (int i = 1; i <= totalDuas; i++) {
				items.add(prop.getProperty("title." + i));
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerTitle.setAdapter(adapter);
			displayDua(1);
			spinnerTitle
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parentView,
								View selectedView, int position, long id) {
							currentDisplayedDuaPosition=position;
							// The spinner is zero-based, so selecting position 0 displays the keys
							// ending in ".1".
							displayDua(position + 1);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parentView) {
						}
					});
			// Swipes only move the spinner selection; the spinner listener then updates
			// currentDisplayedDuaPosition and the shown text.
			getActivity().findViewById(R.id.hadeesLayout).setOnTouchListener(
					new OnSwipeTouchListener(getActivity()) {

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

	}

	private void displayNextDua() {
		// Wraps from the last entry back to the first: with 5 entries, index 4 goes to 0.
		if (currentDisplayedDuaPosition < totalDuas - 1) {
			currentDisplayedDuaPosition++;
		} else {
			currentDisplayedDuaPosition = 0;
		}
		spinnerTitle.setSelection(currentDisplayedDuaPosition);
	}

	private void displayPreviousDua() {
		// Wraps from the first entry to the last: with 5 entries, index 0 goes to 4.
		if (currentDisplayedDuaPosition > 0) {
			currentDisplayedDuaPosition--;
		} else {
			currentDisplayedDuaPosition = totalDuas - 1;
		}
		spinnerTitle.setSelection(currentDisplayedDuaPosition);
	}

	@SuppressWarnings("deprecation")
	private void displayDua(int position) {
		if (prop != null) {
			if(duaContent.getVisibility()!=View.GONE){
				// "**" in stored text marks a line break.
				duaContent.setText(prop.getProperty("content." + position).replace("**", "\n"));
			}
			if(duaTranslation.getVisibility()!=View.GONE){
				duaTranslation.setText(prop.getProperty("translation."
						+ currentTranslation + "." + position).replace("**", "\n"));
			}
			duaNarrator.setText(prop.getProperty("narrator." + position));
		}
	}

	private void changeTranslation(int position) {
		if (prop != null) {
			// Positions 0, 1 and 2 map to "en", "in" and "ms"; any other position keeps the
			// current code, and the shown entry's translation is reloaded with it.
			if (position == 0) {
				currentTranslation = "en";
			} else if (position == 1) {
				currentTranslation = "in";
			} else if (position == 2) {
				currentTranslation = "ms";

			}
			String transKey = "translation." + currentTranslation + "."
					+ (currentDisplayedDuaPosition + 1);
			duaTranslation.setText(prop.getProperty(transKey).replace("**",
					"\n"));
		}
	}

	private void loadDuas(String language) {
		try {
			// Get the filename
			if (prop == null) {
				String fileName = "hadeesdua/duafilexml.xml";
				// The file choice mirrors the language codes matched in populateHadeesView; any
				// other language uses the default file.
				if("in".equals(language)){
					fileName = "hadeesdua/duafilexml_in.xml";
				}else if("ms".equals(language)){
					fileName = "hadeesdua/duafilexml_ms.xml";
				}else if("ar".equals(language)){
					fileName = "hadeesdua/duafilexml_ar.xml";
				}
				// Get the asset manager
				AssetManager assetManager = getActivity().getAssets();
				// Open the InputStream to the file
				InputStream inputStream = assetManager.open(fileName);
				prop = new Properties();
				prop.loadFromXML(inputStream);
				inputStream.close();
			}
		} catch (IOException e) {
			// A read failure leaves prop null, and each display method checks for that before use.
			prop = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void setActionBarProperties() {
		((AppCompatActivity) getActivity()).getSupportActionBar()
				.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Drops the calendar-selection and new-event items, when present, from the menu while this
		// fragment adds options.
		if(menu!=null){
			if(menu.findItem(R.id.menu_select_calendars)!=null){
				menu.removeItem(R.id.menu_select_calendars);
			}
			if(menu.findItem(R.id.menu_calendar_new_event)!=null){
				menu.removeItem(R.id.menu_calendar_new_event);
			}
		}
	}

	
}
