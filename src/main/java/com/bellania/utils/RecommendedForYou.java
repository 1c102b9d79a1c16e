/*
 * Holds one recommended entry's logo URL, market link and seven localized names, filled from a
 * positional string array, and returns the name that matches a locale's language, defaulting to
 * English.
 */
package com.bellania.utils;

import java.util.Locale;

public class RecommendedForYou {

    /**
     * Needs at least nine strings in the order logo, link, en, ru, de, es, fr, it, pt; fewer
     * throws ArrayIndexOutOfBoundsException.
     */
    public RecommendedForYou(String... array) {
        logoUrl = array[0];
        marketLink = array[1];
        name_en = array[2];
        name_ru = array[3];
        name_de = array[4];
        name_es = array[5];
        name_fr = array[6];
        name_it = array[7];
        name_pt = array[8];
    }

    public String logoUrl;
    public String marketLink;
    public String name_en;
    public String name_ru;
    public String name_de;
    public String name_es;
    public String name_fr;
    public String name_it;
    public String name_pt;

    public String getNameAccordingToLocale(Locale locale) {

        // Only the language part is compared, so pt_BR gives name_pt, and an unlisted language
        // such as ja falls back to name_en.
        String language = locale.getLanguage();
        String result =
                language.equals("en")
                        ? name_en
                        : language.equals("ru")
                        ? name_ru
                        : language.equals("de")
                        ? name_de
                        : language.equals("es")
                        ? name_es
                        : language.equals("fr")
                        ? name_fr
                        : language.equals("it")
                        ? name_it
                        : language.equals("pt")
                        ? name_pt
                        : name_en;
        return result;
    }

    @Override
    public String toString() {
        // Fields appear in constructor order.
        return "["
                + logoUrl + ", "
                + marketLink + ", "
                + name_en + ", "
                + name_ru + ", "
                + name_de + ", "
                + name_es + ", "
                + name_fr + ", "
                + name_it + ", "
                + name_pt
                + "]";
    }
}
