/*
 * Shows a help page read from a language-specific text asset, rendered as HTML with tappable
 * links. After the activity is created, populateHelpView picks one of eight language codes,
 * falling back to "en". It reads help/calendarhelp_<code>.txt line by line and renders the joined
 * text. The options menu drops the calendar-selection and new-event items.
 */
package com.cynevel.islamiccalendar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HelpFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.help_layout, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		populateHelpView(savedInstanceState);
		setHasOptionsMenu(true);
	}

	protected void populateHelpView(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView textView = (TextView) getActivity().findViewById(
				R.id.calendarhelp);
		// LinkMovementMethod makes links in the rendered HTML respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		String language = getResources().getConfiguration().locale
				.getLanguage();
		// Only the listed codes are kept; any other device language, such as "de", becomes "en".
		if ("ar".equals(language)) {
			language = "ar";
		} else if ("in".equals(language)) {
			language = "in";
		} else if ("ms".equals(language)) {
			language = "ms";
		} else if ("fr".equals(language)) {
			language = "fr";
		} else if ("tr".equals(language)) {
			language = "tr";
		} else if ("ru".equals(language)) {
			language = "ru";
		} else if ("es".equals(language)) {
			language = "es";
		} else {
			language = "en";
		}

		StringBuffer buf = new StringBuffer();
		InputStream helpStream;
		try {
			helpStream = getActivity().getAssets().open(
					"help/calendarhelp_" + language + ".txt");
			BufferedReader in = new BufferedReader(new InputStreamReader(helpStream,
					"UTF-8"));
			String str;
			while ((str = in.readLine()) != null) {
				// readLine strips line breaks and none are added back, so the page layout comes
				// from HTML tags in the file, not its line structure.
				buf.append(str);
			}
			helpStream.close();
		} catch (IOException e) {
			// do nothing
		}

		// If opening or reading failed, whatever was appended before the failure is rendered, so a
		// missing file yields an empty view.
		textView.setText(Html.fromHtml(buf.toString()));
	}

	private void setActionBarProperties() {
		((AppCompatActivity) getActivity()).getSupportActionBar()
				.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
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
