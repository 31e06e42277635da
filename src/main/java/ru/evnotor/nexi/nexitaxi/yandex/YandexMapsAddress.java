package ru.evnotor.nexi.nexitaxi.yandex;

/**
 * One suggestion of the map page's address search; Gson reads it from the page's JSON list, so the
 * field names are the page's keys.
 */
public class YandexMapsAddress {
    private String displayName;
    private String value;
    private double latitude;
    private double longitude;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
