/*
 * Map file reader whose localized names fall back from the chosen local language to English, and
 * then to the default name.
 */
package com.beldario.appid552.map;

import java.io.File;

import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.reader.MapFile;

class LocalizedMapFile extends MapFile {
    final MapOsmFragment fragment;
    final String language;

    LocalizedMapFile(MapOsmFragment fragment, File mapFile, String userLanguages, String localLanguage) {
        super(mapFile, userLanguages);
        this.fragment = fragment;
        this.language = localLanguage;
    }

    @Override
    protected String extractLocalized(String name) {
        String nameDefault = MapDataStore.extract(name, null);
        String localized = MapDataStore.extract(name, language);
        // If the local language gives the same text as the default and is not English, English is
        // tried. For example, a name that has only a default and an English variant resolves to
        // English for a German reader.
        if (localized.equals(nameDefault) && !language.equals("en")) {
            localized = MapDataStore.extract(name, "en");
            if (localized.equals(nameDefault))
                localized = nameDefault;
        }
        return localized;
    }
}
