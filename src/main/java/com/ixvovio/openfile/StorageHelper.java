/*
 * Finds device storage roots once, from the EXTERNAL_STORAGE and SECONDARY_STORAGE environment
 * variables, inside a lazily created singleton. Each root that exists on disk is registered as a
 * CardItem under an id from a counter. Callers map an id back to its path through
 * getPathFromSDcardId or read the whole map.
 */
package com.ixvovio.openfile;

import com.mikepenz.iconics.typeface.IIcon;
import com.ixvovio.ui.AntonIcons;

import java.io.File;
import java.util.HashMap;

public class StorageHelper {

    private static StorageHelper instance;

    private HashMap<Integer, CardItem> sdcards;

    /**
     * Next id to hand out: with both roots present internal gets 100 and external 101; with only
     * the external root it gets 100.
     */
    private int id = 100;

    private File internalSD;
    private File externalSD;


    private StorageHelper() {
        sdcards = new HashMap<>();

        // Internal SD
        internalSD = null;
        String sdcard = System.getenv("EXTERNAL_STORAGE");
        if (sdcard != null)
            internalSD = new File(sdcard);

        // External SD
        externalSD = null;
        sdcard = System.getenv("SECONDARY_STORAGE");
        // SECONDARY_STORAGE can list several paths separated by colons; only the first is used, so
        // "/a:/b" gives /a.
        if (sdcard != null)
            externalSD = new File(sdcard.split(":")[0]);

        if (internalSD != null && internalSD.exists()) {
            // Number is always 0 here; the Internal flag is what tells the two roots apart.
            sdcards.put(id++, new CardItem(AntonIcons.Icon.as_icon_sd, internalSD, 0, true));
        }

        if (externalSD != null && externalSD.exists()) {
            sdcards.put(id++, new CardItem(AntonIcons.Icon.as_icon_sd, externalSD, 0, false));
        }
    }

    public static StorageHelper getInstance(){
        synchronized (StorageHelper.class) {
            if (instance == null) {
                instance = new StorageHelper();
            }
            return instance;
        }
    }
    public class CardItem {
        public IIcon Icon;
        public File File;
        public int Number;
        public boolean Internal;

        public CardItem(IIcon icon, File file, int number, boolean internal) {
            Icon = icon;
            File = file;
            Number = number;
            Internal = internal;
        }
    }

    public File getExternalSD() {
        return externalSD;
    }

    public File getInternalSD() {
        return internalSD;
    }

    /**
     * An unknown id gives null rather than an exception.
     */
    public File getPathFromSDcardId(int id) {
        if (!sdcards.containsKey(id))
            return null;

        return sdcards.get(id).File;
    }

    /**
     * Returns the live map, not a copy, so any change a caller makes is seen by every user of the
     * singleton.
     */
    public HashMap<Integer, CardItem> getSdcards() {
        return sdcards;
    }

}
