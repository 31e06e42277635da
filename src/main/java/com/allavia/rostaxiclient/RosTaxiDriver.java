package com.allavia.rostaxiclient;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Driver record parsed by Gson. The server can send either flat fields or nested driver and car
 * objects; the getters fall back to the nested objects when a flat field is null.
 */
public class RosTaxiDriver{

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("status")
    private Integer status;
    @Expose
    @SerializedName("lat")
    private double lat;
    @Expose
    @SerializedName("lon")
    private double lon;
    @Expose
    @SerializedName("distance")
    private Integer distance;
    @Expose
    @SerializedName("like")
    private Integer like;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("photos")
    private Boolean photos;
    @Expose
    @SerializedName("company")
    private String company;
    @Expose
    @SerializedName("carName")
    private String car;
    @Expose
    @SerializedName("color")
    private String color;
    @Expose
    @SerializedName("year")
    private Integer year;

    @Expose
    @SerializedName("carnumber")
    private String carnumber;

    /**
     * Nested object used only when the flat name is missing.
     */
    @Expose
    @SerializedName("driver")
    Driver driver;
    @Expose
    @SerializedName("car")
    Car carObj;
    @Expose
    @SerializedName("carId")
    String carId;

    /**
     * @return
     *     The like
     */
    public Integer getLike() {
        return like;
    }

    /**
     * @param like
     *     The like
     */
    public void setLike(Integer like) {
        this.like = like;
    }

    /**
     * @return
     *     The name
     */
    public String getName() {
        // With no flat name this needs the nested driver object; if both are missing it throws. A
        // missing first or last name shows as the text "null".
        return name == null ? driver.firstName+" "+driver.lastName : name;
    }

    /**
     * @param name
     *     The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return
     *     The company
     */
    public String getCompany() {
        return company;
    }

    /**
     * @param company
     *     The company
     */
    public void setCompany(String company) {
        this.company = company;
    }


    /**
     * @return
     *     The car
     */
    public String getCar() {
        // With no flat car name, the nested car object must be present or this throws. The same
        // holds for color, year and carnumber below.
        return car == null ? carObj.mark+" "+carObj.modelName : car;
    }

    /**
     * @param car
     *     The car
     */
    public void setCar(String car) {
        this.car = car;
    }

    /**
     * @return
     *     The color
     */
    public String getColor() {
        return color == null ? carObj.color : color;
    }

    /**
     * @param color
     *     The color
     */
    public void setColor(String color) {
        this.color = color;
    }

    /**
     * @return
     *     The year
     */
    public Integer getYear() {
        return year == null ? carObj.year : year;
    }

    /**
     * @param year
     *     The year
     */
    public void setYear(Integer year) {
        this.year = year;
    }

    /**
     * @return
     *     The id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id
     *     The id
     */
    public void setId(String id) {
        this.id = id;
    }
    /**
     * Kept by setLat and setLon, and filled from lat and lon by getLocation, since Gson fills the
     * fields directly without calling the setters.
     */
    private Location location;

    /**
     * @return
     *     The lat
     */
    public double getLat() {
        return lat;
    }

    /**
     * @param lat
     *     The lat
     */
    public void setLat(double lat) {
        this.lat = lat;
        // The first setter to run creates the location; getLocation fills in the other coordinate.
        if(location==null) location = new Location("driver");
        location.setLatitude(lat);
    }

    /**
     * @return
     *     The lon
     */
    public double getLon() {
        return lon;
    }

    /**
     * @param lon
     *     The lon
     */
    public void setLon(double lon) {
        this.lon = lon;
        if(location==null) location = new Location("driver");
        location.setLongitude(lon);
    }

    /**
     * @return
     *     The distance
     */
    public Integer getDistance() {
        return distance;
    }

    /**
     * @param distance
     *     The distance
     */
    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    /**
     * @return
     *     Always false
     */
    public Boolean hasPhotos() {
        // Ignores the parsed photos field.
        return false;
    }

    /**
     * @param photos
     *     The photos
     */
    public void setPhotos(Boolean photos) {
        this.photos = photos;
    }

    /**
     * @return
     *     The status
     */
    public Integer getStatus() {
        return status;
    }

    /**
     * @param status
     *     The status
     */
    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * @return
     *     The carnumber
     */
    public String getCarnumber() {
        return carnumber == null ? carObj.number : carnumber;
    }

    /**
     * @param carnumber
     *     The carnumber
     */
    public void setCarnumber(String carnumber) {
        this.carnumber = carnumber;
    }

    public Location getLocation() {
        if(location==null) location = new Location("driver");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    /**
     * Driver details nested under the driver key; only the first and last name are read here.
     */
    public class Driver {

        @Expose
        @SerializedName("Surname")
        String surname;
        @Expose
        @SerializedName("FirstName")
        String firstName;
        @Expose
        @SerializedName("LastName")
        String lastName;
        @Expose
        @SerializedName("Phones")
        String phones;
        @Expose
        @SerializedName("LicenseNumber")
        String licenseNumber;
        @Expose
        @SerializedName("LicenseDateOf")
        String licenseDateOf;
        @Expose
        @SerializedName("LicenseDateEnd")
        String licenseDateEnd;
        @Expose
        @SerializedName("WorkStatusType")
        Integer workStatusType;
        @Expose
        @SerializedName("licenseSeries")
        String licenseSeries;
        @Expose
        @SerializedName("RuleId")
        String ruleId;
        @Expose
        @SerializedName("DateCreate")
        String dateCreate;
        @Expose
        @SerializedName("PersonalPostTermital")
        Boolean personalPostTermital;
        @Expose
        @SerializedName("dateStart")
        String dateStart;

    }

    /**
     * Car details nested under the car key, read by the car, color, year and number getters.
     */
    class Car {

        @Expose
        @SerializedName("Mark")
        String mark;
        @Expose
        @SerializedName("Color")
        String color;
        @Expose
        @SerializedName("Year")
        Integer year;
        @Expose
        @SerializedName("Number")
        String number;
        @Expose
        @SerializedName("ModelName")
        String modelName;

    }
}
