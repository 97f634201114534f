/*
 * Holds fixed colour sets for six theme ids, parsed from hex strings into ARGB ints when a palette
 * is built. allowed() checks an id. isLightVariant and isDarkVariant split the four non-base
 * themes by brightness, and name() gives their Swedish display names. forId() builds the matching
 * palette. "precision" and any unknown id both get the final dark palette, and name() likewise
 * falls back to "Mörk precision".
 */
package se.pelridex.app;

import android.graphics.Color;

final class NativeThemePalette {
    /**
     * True for the light-background palettes: light, nordisk-ritning and arbetsblad.
     */
    final boolean light;
    final int background;
    final int surface;
    final int text;
    final int muted;
    final int border;
    final int accent;
    final int accentText;
    final int hover;
    final int error;
    final int success;

    private NativeThemePalette(boolean light, String background, String surface, String text,
                               String muted, String border, String accent, String accentText,
                               String hover, String error, String success) {
        this.light = light;
        this.background = color(background);
        this.surface = color(surface);
        this.text = color(text);
        this.muted = color(muted);
        this.border = color(border);
        this.accent = color(accent);
        this.accentText = color(accentText);
        this.hover = color(hover);
        this.error = color(error);
        this.success = color(success);
    }

    /**
     * Color.parseColor accepts these #RRGGBB literals in either letter case and gives fully opaque
     * ints.
     */
    private static int color(String value) {
        return Color.parseColor(value);
    }

    static boolean allowed(String id) {
        return "light".equals(id) || "dark".equals(id) || "precision".equals(id) || "verkstad".equals(id)
                || "arbetsblad".equals(id) || "nordisk-ritning".equals(id);
    }

    /**
     * The base "light" and "dark" ids are not variants, so isVariant is false for them.
     */
    static boolean isLightVariant(String id) {
        return "nordisk-ritning".equals(id) || "arbetsblad".equals(id);
    }

    static boolean isDarkVariant(String id) {
        return "precision".equals(id) || "verkstad".equals(id);
    }

    static boolean isVariant(String id) {
        return isLightVariant(id) || isDarkVariant(id);
    }

    /**
     * "light", "dark" and unrecognised ids also fall through to "Mörk precision".
     */
    static String name(String id) {
        if ("nordisk-ritning".equals(id)) return "Nordisk ritning";
        if ("arbetsblad".equals(id)) return "Arbetsblad";
        if ("verkstad".equals(id)) return "Verkstad";
        return "Mörk precision";
    }

    static NativeThemePalette forId(String id) {
        if ("light".equals(id)) {
            return new NativeThemePalette(true, "#F4F5F7", "#FFFFFF", "#1B2635", "#556575",
                    "#768596", "#176B60", "#FFFFFF", "#E8EFED", "#AD3434", "#236C42");
        }
        if ("dark".equals(id)) {
            return new NativeThemePalette(false, "#111821", "#1C2633", "#F3F6FA", "#BDC9D6",
                    "#73869B", "#8BD6C6", "#102C27", "#293B48", "#FFB4B4", "#86EFAC");
        }
        if ("nordisk-ritning".equals(id)) {
            return new NativeThemePalette(true, "#F3F6F7", "#FFFFFF", "#17282D", "#51646B",
                    "#667E85", "#176B60", "#FFFFFF", "#E4EFED", "#AD3434", "#236C42");
        }
        if ("arbetsblad".equals(id)) {
            return new NativeThemePalette(true, "#eee9de", "#fffdf8", "#302f28", "#68645a",
                    "#315e50", "#315e50", "#fffdf8", "#e8e4d9", "#a12626", "#315e50");
        }
        if ("verkstad".equals(id)) {
            return new NativeThemePalette(false, "#14181b", "#1e252a", "#eff2f4", "#b9c3c9",
                    "#778790", "#edcd90", "#31230d", "#303a41", "#ffb4b4", "#86efac");
        }
        // Reached for "precision" and for any id outside the five above, so an unknown id gets
        // this palette rather than an error.
        return new NativeThemePalette(false, "#10191e", "#18252c", "#f0f4f3", "#b2c1c5",
                "#738C95", "#a8dfd1", "#102c27", "#233740", "#ffb4b4", "#86efac");
    }
}
