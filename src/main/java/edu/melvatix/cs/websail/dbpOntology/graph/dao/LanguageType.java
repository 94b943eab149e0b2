/*
 * Maps two-letter language abbreviations onto a fixed set of twenty languages. Each constant has
 * exactly one abbreviation in findByAbbr, so adding a constant needs a matching branch there or it
 * can never be returned from an abbreviation.
 */
package edu.melvatix.cs.websail.dbpOntology.graph.dao;

public enum LanguageType {
    ENGLISH,
    FRENCH,
    GREEK,
    GERMAN,
    POLISH,
    SLOVENIAN,
    ITALIAN,
    TURKISH,
    BENGALI,
    RUSSIAN,
    IRISH,
    KOREAN,
    PORTUGUESE,
    SPANISH,
    CATALAN,
    JAPANESE,
    DUTCH,
    Basque,
    Indonesian,
    Arabic;

    /**
     * Checks the abbreviations one by one, ignoring case, so "EN" and "en" both give ENGLISH; an
     * unknown code such as "xx" returns null, so callers must check for null, and a null abbr
     * throws NullPointerException on the first comparison.
     */
    public static LanguageType findByAbbr(String abbr){
        if (abbr.equalsIgnoreCase("en"))
            return ENGLISH;

        if (abbr.equalsIgnoreCase("fr"))
            return FRENCH;

        if (abbr.equalsIgnoreCase("el"))
            return GREEK;

        if (abbr.equalsIgnoreCase("de"))
            return GERMAN;

        if (abbr.equalsIgnoreCase("ko"))
            return KOREAN;

        if (abbr.equalsIgnoreCase("pt"))
            return PORTUGUESE;

        if (abbr.equalsIgnoreCase("es"))
            return SPANISH;

        if(abbr.equalsIgnoreCase("pl"))
            return POLISH;

        if (abbr.equalsIgnoreCase("sl"))
            return SLOVENIAN;

        if (abbr.equalsIgnoreCase("it"))
            return ITALIAN;

        if(abbr.equalsIgnoreCase("tr"))
            return TURKISH;

        if(abbr.equalsIgnoreCase("bn"))
            return BENGALI;

        if(abbr.equalsIgnoreCase("ru"))
            return RUSSIAN;

        if(abbr.equalsIgnoreCase("ga"))
            return IRISH;

        if(abbr.equalsIgnoreCase("ca"))
            return CATALAN;

        if(abbr.equalsIgnoreCase("ja"))
            return JAPANESE;

        if(abbr.equalsIgnoreCase("nl"))
            return LanguageType.DUTCH;

        if(abbr.equalsIgnoreCase("eu"))
            return LanguageType.Basque;

        if(abbr.equalsIgnoreCase("id"))
            return LanguageType.Indonesian;

        if(abbr.equalsIgnoreCase("ar"))
            return LanguageType.Arabic;

        return null;
    }
}
