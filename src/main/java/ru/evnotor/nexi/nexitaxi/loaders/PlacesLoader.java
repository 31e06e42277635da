/*
 * AsyncTaskLoader runs the load on a background thread. It parses places.json into a map from
 * category name to entries, then turns the entries for this loader's PlaceParam into Places with
 * location, city and street set.
 */
package ru.evnotor.nexi.nexitaxi.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.evnotor.nexi.nexitaxi.model.Place;
import ru.evnotor.nexi.nexitaxi.utils.LogUtil;

/**
 * Loads the metro stations, airports or train stations of assets/places.json, keyed there by the
 * Place.PlaceParam name. Returns null when the file cannot be read.
 */
public class PlacesLoader extends AsyncTaskLoader<List<Place>> {
    private final Place.PlaceParam placeParam;

    /**
     * Gson target of one entry in places.json.
     */
    private static class Item {
        String address;
        String city;
        double lat;
        double lon;
    }

    public PlacesLoader(Context context, int placeParamOrdinal) {
        super(context);
        // An out-of-range ordinal becomes Near through PlaceParam.valueOf.
        placeParam = Place.PlaceParam.valueOf(placeParamOrdinal);
    }

    @Override
    public List<Place> loadInBackground() {
        try (Reader reader = new InputStreamReader(getContext().getAssets().open("places.json"), "UTF-8")) {
            Map<String, List<Item>> all = new Gson().fromJson(reader, new TypeToken<Map<String, List<Item>>>() {}.getType());
            List<Place> places = new ArrayList<>();
            // A category missing from the file gives null here. Looping over that null throws, the
            // catch below takes it, and the loader returns null.
            for (Item item : all.get(placeParam.name())) {
                Place place = new Place(item.address, item.lat, item.lon);
                place.setCity(item.city);
                // The entry's address is used as the street too.
                place.setStreet(item.address);
                places.add(place);
            }
            return places;
        } catch (Exception e) {
            LogUtil.Loge(e);
            return null;
        }
    }
}
