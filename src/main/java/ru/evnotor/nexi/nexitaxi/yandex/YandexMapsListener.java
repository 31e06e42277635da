package ru.evnotor.nexi.nexitaxi.yandex;

import java.util.ArrayList;

import ru.evnotor.nexi.nexitaxi.model.Place;

/**
 * Answers of YandexMaps; they may arrive off the UI thread.
 */
public interface YandexMapsListener {
    void onSuccessResponse(Place place);

    void onSuccessResponse(ArrayList<Place> places);

    void onFailure(int statusCode);
}
