// Stand-in for the Ionicons typeface for iconics (not served): the three icons the app uses, drawn from
// assets/fonts/ionicons.ttf, a copy of the machine's DejaVu Sans.
package com.mikepenz.ionicons_typeface_library;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.Collection;
import java.util.HashMap;

public class Ionicons implements ITypeface {
    private static Typeface typeface = null;

    @Override
    public IIcon getIcon(String key) {
        return Icon.valueOf(key);
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        HashMap<String, Character> characters = new HashMap<>();
        for (Icon icon : Icon.values()) characters.put(icon.name(), icon.character);
        return characters;
    }

    @Override
    public String getMappingPrefix() {
        return "ion";
    }

    @Override
    public String getFontName() {
        return "Ionicons";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public int getIconCount() {
        return Icon.values().length;
    }

    @Override
    public Collection<String> getIcons() {
        return getCharacters().keySet();
    }

    @Override
    public String getAuthor() {
        // The metadata getters give empty strings or a fixed "1" here, where the real typeface
        // reports its details.
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getLicense() {
        return "";
    }

    @Override
    public String getLicenseUrl() {
        return "";
    }

    @Override
    public Typeface getTypeface(Context context) {
        if (typeface == null) typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ionicons.ttf");
        return typeface;
    }

    public enum Icon implements IIcon {
        /**
         * The real enum has many icons mapped to the font's own glyphs; this stub lists three,
         * mapped to ordinary Unicode symbols.
         */
        ion_ios_play('\u25B6'),
        ion_play('\u25B6'),
        ion_pause('\u2016');

        char character;
        private static ITypeface typeface;

        Icon(char character) {
            this.character = character;
        }

        public String getFormattedName() {
            return "{" + name() + "}";
        }

        public char getCharacter() {
            return character;
        }

        public String getName() {
            return name();
        }

        public ITypeface getTypeface() {
            if (typeface == null) typeface = new Ionicons();
            return typeface;
        }
    }
}
