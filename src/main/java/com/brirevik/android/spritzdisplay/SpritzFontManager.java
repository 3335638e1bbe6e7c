/*
 * Chooses a typeface for each word by checking which registered font's character map covers every
 * char of the word. addFont loads a font asset once per path into a cache shared by all managers.
 * Loading reads the first font's cmap with sfntly to collect the supported chars, and creates the
 * Android Typeface from the same asset. Each manager keeps its own ordered list of these fonts,
 * and getTypefaceForWord scans it, falling back to the constructor's default typeface when no font
 * covers the word.
 */
package com.brirevik.android.spritzdisplay;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.core.CMap;
import com.google.typography.font.sfntly.table.core.CMapTable;
import com.google.typography.font.sfntly.table.core.NameTable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deals with fonts used in the SpritzDisplay
 * 
 */
public class SpritzFontManager {

    private static final Logger logger = LoggerFactory.getLogger(SpritzFontManager.class);

    /**
     * Keyed by asset path only, so a later addFont with the same path but another name reuses the
     * first load; being static, loaded fonts are shared by every manager instance.
     */
    private static ConcurrentMap<String, SpritzFont> cache = new ConcurrentHashMap<String, SpritzFont>();

    /**
     * Kept in the order added, which matters because getTypefaceForWord keeps the last match.
     */
    private ArrayList<SpritzFont> fonts;
    private Typeface defaultTypeFace;

    public SpritzFontManager(Typeface defaultTypeFace) {
        this.defaultTypeFace = defaultTypeFace;
        fonts = new ArrayList<SpritzFont>();
    }

    /**
     * Loads the font only on a cache miss. If two threads miss at once both may load, but
     * putIfAbsent keeps the first stored value and the other load is dropped, so each path maps to
     * one SpritzFont. Adding the same path twice lists it twice in this manager.
     */
    public void addFont(AssetManager am, String fontName, String fontPath) {

        SpritzFont font = cache.get(fontPath);

        if (font == null) {
            SpritzFont newFont = loadFont(am, fontName, fontPath);
            font = cache.putIfAbsent(fontPath, newFont);
            
            if (font == null) {
                font = newFont;
            }
        }

        fonts.add(font);
    }

    /**
     * Builds the supported-char set from the first font in the asset only; an IOException from
     * opening or reading becomes a RuntimeException. The platform, encoding and language values
     * below are looked up only for debug logging.
     */
    private SpritzFont loadFont(AssetManager am, String fontName, String fontPath) {
        Font font[];
        try {
            InputStream fontStream = am.open(fontPath);
            try {
                font = FontFactory.getInstance().loadFonts(fontStream);
            } finally {
                fontStream.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot open font stream");
        }
        SortedSet<Character> supportedChars = new TreeSet<Character>();
        CMapTable cmapTable = (CMapTable) font[0].getTable(Tag.cmap);
        for (CMap cmap : cmapTable) {
            // Only Unicode and Macintosh CMaps are included
            boolean importChars = false;
            Object platformId, encodingId, language;
            switch (Font.PlatformId.valueOf(cmap.platformId())) {
                case Unicode:
                    platformId = Font.PlatformId.Unicode;
                    encodingId = Font.UnicodeEncodingId.valueOf(cmap.encodingId());
                    language = NameTable.UnicodeLanguageId.valueOf(cmap.language());
                    importChars = true;
                    break;
                case Macintosh:
                    platformId = Font.PlatformId.Macintosh;
                    encodingId = Font.MacintoshEncodingId.valueOf(cmap.encodingId());
                    language = NameTable.MacintoshLanguageId.valueOf(cmap.language());
                    importChars = true;
                    break;
                // Windows cmaps are logged, but importChars stays false, so their chars are never
                // added.
                case Windows:
                    platformId = Font.PlatformId.Windows;
                    encodingId = Font.WindowsEncodingId.valueOf(cmap.encodingId());
                    language = NameTable.WindowsLanguageId.valueOf(cmap.language());
                    break;
                default:
                    platformId = Font.PlatformId.valueOf(cmap.platformId());
                    encodingId = cmap.encodingId();
                    language = cmap.language();
                    break;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("platformId: {}", platformId);
                logger.debug("encodingId: {}", encodingId);
                logger.debug("language: {}", language);
            }
            if (importChars) {
                // Each mapped code of the basic plane is stored as a char; words are checked a char
                // at a time, so codes above it are not stored.
                for (int i : cmap) {
                    if (i <= Character.MAX_VALUE) {
                        supportedChars.add((char) i);
                    }
                }
            } else {
                logger.debug("Skipping cmap table");
            }
        }

        logger.info("Font {} contains {} total characters", fontName, supportedChars.size());
        // Android opens the asset again here, separately from the stream parsed above.
        Typeface fontFace = Typeface.createFromAsset(am, fontPath);

        return new SpritzFont(fontFace, supportedChars);
    }

    /**
     * Every font is checked with no early exit, so when several cover the word the one added last
     * wins. An empty word is covered by every font, so it also gets the last added font, or the
     * default when none were added.
     */
    public Typeface getTypefaceForWord(String word) {
        // Unless we find a better font, we go with the default one
        Typeface typeFace = defaultTypeFace;
        for (SpritzFont font : fonts) {
            if (font.supportsWord(word)) {
                typeFace = font.getTypeface();
            }
        }
        return typeFace;
    }

    private class SpritzFont {
        private final Typeface typeface;
        private final Set<Character> supportedChars;

        private SpritzFont(Typeface typeface, Set<Character> supportedChars) {
            this.typeface = typeface;
            this.supportedChars = supportedChars;
        }

        /**
         * True only when each char of s is in the set; for example "ab" with only 'a' supported
         * fails at index 1.
         */
        public boolean supportsWord(String s) {
            for (int i = 0; i < s.length(); i++) {
                if (!supportedChars.contains(s.charAt(i))) {
                    return false;
                }
            }
            return true;
        }

        public Set<Character> getSupportedChars() {
            return supportedChars;
        }

        public Typeface getTypeface() {
            return typeface;
        }
    }
}
