/*
 * Caches prayer times read from text files in the muis asset folder and looks them up by calendar
 * day. A single shared instance comes from newInstance. loadData must run before getPrayerTimes,
 * because the map stays null until then. Each valid file line becomes one map entry keyed by its
 * first token.
 */
package com.cynevel.islamiccalendar;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class SGPrayTime {

    private static SGPrayTime instance;
    public static String MUIS_FILES_FOLDER = "muis";
    /**
     * Maps a date string to seven times in order: Fajr start and end, Zohr start and end, Asr
     * start and end, and Maghrib end.
     */
    private HashMap<String, ArrayList<String>> dataMap = null;

    private SGPrayTime() {
    }

    public static SGPrayTime newInstance() {
        if (instance == null) {
            instance = new SGPrayTime();
        }
        return instance;
    }

    /**
     * Loads only once per instance; later calls return at once. A folder that cannot be listed or
     * a file that cannot be opened is skipped, and a read error ends that file while keeping the
     * lines already read.
     */
    public void loadData(AssetManager assetManager) {
        if (dataMap == null) {
            dataMap = new HashMap<String, ArrayList<String>>();
            String[] fileNames = new String[0];
            try {
                fileNames = assetManager.list(MUIS_FILES_FOLDER);
            } catch (IOException ioe) {
            }
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    InputStream is = null;
                    try {
                        is = assetManager.open(MUIS_FILES_FOLDER + File.separator + fileName);
                    } catch (IOException ioe) {
                    }
                    if (is != null) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        String line = null;
                        try {
                            while ((line = br.readLine()) != null) {
                                // Tokens are separated by single spaces: token 0 is the date key,
                                // token 1 is not used, and tokens 2 to 13 form six hour/minute
                                // pairs. Lines with fewer than 14 tokens are ignored.
                                String[] lineData = line.split(" ");
                                if (lineData.length >= 14) {
                                    String date = lineData[0];
                                    // Fixed suffixes turn each pair into a 12-hour time, e.g.
                                    // tokens 5 and 30 become "5:30 am"; both Fajr times get am and
                                    // every other time gets pm.
                                    String fajrStart = lineData[2] + ":" + lineData[3] + " am";
                                    String fajrEnd = lineData[4] + ":" + lineData[5] + " am";
                                    String zohrStart = lineData[6] + ":" + lineData[7] + " pm";
                                    String zohrEnd = lineData[8] + ":" + lineData[9] + " pm";
                                    // Asr start reuses tokens 8 and 9, the same pair as Zohr end.
                                    String asrStart = lineData[8] + ":" + lineData[9] + " pm";
                                    String asrEnd = lineData[10] + ":" + lineData[11] + " pm";
                                    String mahgribEnd = lineData[12] + ":" + lineData[13] + " pm";
                                    ArrayList<String> list = new ArrayList<String>();
                                    list.add(fajrStart);
                                    list.add(fajrEnd);
                                    list.add(zohrStart);
                                    list.add(zohrEnd);
                                    list.add(asrStart);
                                    list.add(asrEnd);
                                    list.add(mahgribEnd);
                                    // A date that appears again in a later line or file replaces
                                    // the earlier entry.
                                    dataMap.put(date, list);
                                }
                            }
                            is.close();
                        } catch (IOException ioe) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the key without zero padding, e.g. day 5 with Calendar.MONTH 2 gives "5/3/" plus the
     * year, so file dates must use that form. Returns null for a null calendar or an unknown day,
     * and otherwise a copy, so callers can change the list without altering the cache.
     */
    public ArrayList<String> getPrayerTimes(Calendar todayCal) {
        ArrayList<String> prayList = null;
        if (todayCal != null) {
            int date = todayCal.get(Calendar.DATE);
            int month = todayCal.get(Calendar.MONTH) + 1;
            int year = todayCal.get(Calendar.YEAR);
            prayList = dataMap.get(date + "/" + month + "/" + year);
            if (prayList != null) {
                prayList = (ArrayList<String>) prayList.clone();
            }
        }
        return prayList;
    }

}
