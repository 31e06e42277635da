/*
 * Carries an address, its parts, a comment, an airport flag and a Location between screens as a
 * Parcelable, and to Gson. The Parcel constructor must read the fields in exactly the order
 * writeToParcel writes them.
 */
package ru.evnotor.nexi.nexitaxi.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * An address with an optional location. The location is transient so gson.toJson(order) does not
 * reflect into android.location.Location.
 */
public class Place implements Parcelable {

    /**
     * The order of the constants matters, because ordinals are passed around as ints and turned
     * back into constants by valueOf.
     */
    public enum PlaceParam {
        Near,
        Love,
        Metro,
        Airport,
        Train,
        PlaceParamEnumSize;

        public static PlaceParam valueOf(int value) {
            // For example, 2 gives Metro, 5 gives PlaceParamEnumSize, and -1 or 6 give Near.
            return value >= 0 && value < values().length ? values()[value] : Near;
        }
    }

    private String address;
    private String city;
    private String street;
    private String house;
    private String comment;
    private boolean airport;
    /**
     * The location is written to a Parcel but skipped by Gson, so a Place rebuilt from JSON has no
     * location and isValid returns false.
     */
    private transient Location location;

    public Place() {
    }

    /**
     * Builds the Location with an empty provider; only latitude and longitude are set.
     */
    public Place(String address, double lat, double lon) {
        this.address = address;
        location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lon);
    }

    protected Place(Parcel in) {
        address = in.readString();
        city = in.readString();
        street = in.readString();
        house = in.readString();
        comment = in.readString();
        // The boolean travels as a byte: 1 for true, 0 for false.
        airport = in.readByte() != 0;
        // Location's own class loader is needed to rebuild it. A null location is written as null
        // and reads back as null.
        location = in.readParcelable(Location.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(street);
        dest.writeString(house);
        dest.writeString(comment);
        dest.writeByte((byte) (airport ? 1 : 0));
        dest.writeParcelable(location, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    /**
     * Requires a non-empty address and a location; city, street and house are not checked.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(address) && location != null;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean isAirport() {
        return airport;
    }

    public void setIsAirport(boolean airport) {
        this.airport = airport;
    }
}
