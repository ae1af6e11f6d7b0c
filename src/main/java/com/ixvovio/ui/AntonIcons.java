package com.ixvovio.ui;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The app's own icon typeface for iconics. Its font, assets/fonts/antonicons.ttf, is a copy of
 * DejaVu Sans; each icon is one of that font's symbols.
 */
public class AntonIcons implements ITypeface {
    private static final String TTF_FILE = "fonts/antonicons.ttf";
    private static Typeface typeface = null;
    private static HashMap<String, Character> mChars;

    @Override
    public IIcon getIcon(String key) {
        return Icon.valueOf(key);
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        if (mChars == null) {
            HashMap<String, Character> aChars = new HashMap<>();
            for (Icon v : Icon.values()) {
                aChars.put(v.name(), v.character);
            }
            mChars = aChars;
        }
        return mChars;
    }

    /**
     * The icon names start with "as_", which iconics reads as the font's key.
     */
    @Override
    public String getMappingPrefix() {
        return "as_";
    }

    @Override
    public String getFontName() {
        return "AntonIcons";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public int getIconCount() {
        return getCharacters().size();
    }

    @Override
    public Collection<String> getIcons() {
        Collection<String> icons = new LinkedList<>();
        for (Icon value : Icon.values()) {
            icons.add(value.name());
        }
        return icons;
    }

    @Override
    public String getAuthor() {
        return "DejaVu fonts team";
    }

    @Override
    public String getUrl() {
        return "https://dejavu-fonts.github.io";
    }

    @Override
    public String getDescription() {
        return "Symbols of DejaVu Sans used as the app's icons";
    }

    @Override
    public String getLicense() {
        return "Bitstream Vera Fonts licence";
    }

    @Override
    public String getLicenseUrl() {
        return "https://dejavu-fonts.github.io/License.html";
    }

    @Override
    public Typeface getTypeface(Context context) {
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), TTF_FILE);
            } catch (Exception e) {
                return null;
            }
        }
        return typeface;
    }

    public enum Icon implements IIcon {
        as_audio_file('\u266B'),        // beamed eighth notes
        as_delete('\u2716'),            // heavy multiplication x
        as_fill_silence('\u2581'),      // lower one eighth block: a flat line
        as_folder('\u25AC'),            // black rectangle
        as_folder_system('\u2699'),     // gear
        as_freq_analysis('\u223F'),     // sine wave
        as_icon_paste('\u2750'),        // upper right drop-shadowed white square
        as_icon_sd('\u26C1'),           // stacked discs
        as_loop('\u21BB'),              // clockwise open circle arrow
        as_loop_all('\u27F3'),          // clockwise gapped circle arrow
        as_loop_one('\u278A'),          // dingbat negative circled digit one
        as_pause('\u2016'),             // double vertical line
        as_play('\u25B6'),              // black right-pointing triangle
        as_remove_selection('\u22A0'),  // squared times
        as_save('\u2B07'),              // downwards black arrow
        as_select('\u2B1A'),            // dotted square
        as_show_all('\u2B0C'),          // left right black arrow
        as_show_selected('\u22A1'),     // squared dot operator
        as_shuffle('\u21C4'),           // right arrow over left arrow
        as_spectral_analysis('\u25A6'), // square with orthogonal crosshatch fill
        as_trim('\u2702');              // black scissors

        char character;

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

        // remember the typeface so we can use it later
        private static ITypeface typeface;

        public ITypeface getTypeface() {
            if (typeface == null) {
                typeface = new AntonIcons();
            }
            return typeface;
        }
    }
}
