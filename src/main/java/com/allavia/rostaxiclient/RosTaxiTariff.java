/*
 * Holds one tariff's settings as Gson parses them, and carries the same data between Android
 * components through a Parcel. Gson fills the annotated fields from their JSON keys. writeToParcel
 * and the Parcel constructor copy every field in one fixed order, and CREATOR is what Android
 * calls to rebuild an instance. getCategory turns the numeric category code into a Russian label,
 * and getComparator returns a RosTaxiTariffComparator that sorts by minimum amount or by that
 * label.
 */
package com.allavia.rostaxiclient;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RosTaxiTariff implements Parcelable {
    /**
     * The numeric code arrives under the JSON key Category, while the text under CategoryText goes
     * into the String field named Category. getCategory reads only this numeric field.
     */
    @SerializedName("Category")
    @Expose
    private Integer CategoryID;
    @SerializedName("Counters")
    @Expose
    private Object Counters;
    /**
     * Starts as an empty list. Gson uses the public no-arg constructor, so this initializer runs,
     * and a missing Days key leaves the list empty rather than null.
     */
    @SerializedName("Days")
    @Expose
    private java.util.List<String> Days = new ArrayList<String>();
    @SerializedName("Description")
    @Expose
    private String Description;
    private Rate rate;
    /**
     * Gson's LinkedTreeMap keeps insertion order. The getter hands out this same map, so changes
     * made through it show here.
     */
    private LinkedTreeMap<String, Double> airports;

    public String getName() {
        return Name;
    }

    public String getUniqId() {
        return UniqId;
    }

    @SerializedName("Name")
    @Expose
    private String Name;
    @SerializedName("UniqId")
    @Expose
    private String UniqId;
    /**
     * This text is written to and read from the parcel and can be set through setCategory, but
     * getCategory never returns it.
     */
    @SerializedName("CategoryText")
    @Expose
    private String Category;
    private String ShortName;
    @SerializedName("WorkType")
    @Expose
    private String WorkType;
    @SerializedName("WorkStart")
    @Expose
    private Integer WorkStart;
    @SerializedName("WorkEnd")
    @Expose
    private Integer WorkEnd;
    @SerializedName("MinimumAmount")
    @Expose
    private Double MinimumAmount;
    @SerializedName("LimitTime")
    @Expose
    private Double LimitTime;
    @SerializedName("LimitDistance")
    @Expose
    private Double LimitDistance;
    @SerializedName("WaitingFree")
    @Expose
    private Double WaitingFree;
    @SerializedName("WaitingPay")
    @Expose
    private Double WaitingPay;
    @SerializedName("Compensation")
    @Expose
    private Integer Compensation;
    @SerializedName("WaitingPayInWay")
    @Expose
    private Integer WaitingPayInWay;
    @SerializedName("LimitTimeAirport")
    @Expose
    private Integer LimitTimeAirport;
    @SerializedName("WaitingAirport")
    @Expose
    private Double WaitingAirport;
    @SerializedName("WaitingToAirport")
    @Expose
    private Double WaitingToAirport;

    /**
     * Gson needs this constructor. Without a no-arg constructor, Gson allocates instances without
     * running field initializers such as the one for Days.
     */
    public RosTaxiTariff() {
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public void setUniqId(String UniqId) {
        this.UniqId = UniqId;
    }

    /**
     * Builds the label from the numeric CategoryID, whose codes are single powers of two. A
     * combined or unlisted code such as 3, or no code at all, returns "".
     */
    public String getCategory() {
        String ret = "";
        if (CategoryID == null) {
            return ret;
        }

        switch(CategoryID) {
            case 0:
                ret = "Нет";
                break;
            case 1:
                ret = "Эконом";
                break;
            case 2:
                ret = "Комфорт";
                break;
            case 4:
                ret = "Бизнес";
                break;
            case 8:
                ret = "Минивен";
                break;
            case 16:
                ret = "Лимузин";
                break;
            case 32:
                ret = "VIP";
                break;
            case 64:
                ret = "Грузоперевозки";
                break;
            case 128:
                ret = "Универсал";
                break;
            case 256:
                ret = "Микроавтобус";
                break;
            case 512:
                ret = "Комфорт+";
                break;

            default:
                break;
        }
        return ret;
    }

    /**
     * Sets only the text field. getCategory still derives its label from CategoryID, so this call
     * does not change what getCategory returns.
     */
    public void setCategory(String Category) {
        this.Category = Category;
    }

    public String getShortName() {
        return ShortName;
    }

    public void setShortName(String ShortName) {
        this.ShortName = ShortName;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String Description) {
        this.Description = Description;
    }

    public String getWorkType() {
        return WorkType;
    }

    public void setWorkType(String WorkType) {
        this.WorkType = WorkType;
    }

    public Integer getWorkStart() {
        return WorkStart;
    }

    public void setWorkStart(Integer WorkStart) {
        this.WorkStart = WorkStart;
    }

    public Integer getWorkEnd() {
        return WorkEnd;
    }

    public void setWorkEnd(Integer WorkEnd) {
        this.WorkEnd = WorkEnd;
    }

    /**
     * Returns the list itself, so a caller's edits change this tariff.
     */
    public List<String> getDays() {
        return Days;
    }

    public void setDays(List<String> Days) {
        this.Days = Days;
    }

    public Double getMinimumAmount() {
        return MinimumAmount;
    }

    public void setMinimumAmount(Double MinimumAmount) {
        this.MinimumAmount = MinimumAmount;
    }

    public Double getLimitTime() {
        return LimitTime;
    }

    public void setLimitTime(Double LimitTime) {
        this.LimitTime = LimitTime;
    }

    public Double getLimitDistance() {
        return LimitDistance;
    }

    public void setLimitDistance(Double LimitDistance) {
        this.LimitDistance = LimitDistance;
    }

    public Double getWaitingFree() {
        return WaitingFree;
    }

    public void setWaitingFree(Double WaitingFree) {
        this.WaitingFree = WaitingFree;
    }

    public Double getWaitingPay() {
        return WaitingPay;
    }

    public void setWaitingPay(Double WaitingPay) {
        this.WaitingPay = WaitingPay;
    }

    public Integer getCompensation() {
        return Compensation;
    }

    public void setCompensation(Integer Compensation) {
        this.Compensation = Compensation;
    }

    public Integer getWaitingPayInWay() {
        return WaitingPayInWay;
    }

    public void setWaitingPayInWay(Integer WaitingPayInWay) {
        this.WaitingPayInWay = WaitingPayInWay;
    }

    public Integer getLimitTimeAirport() {
        return LimitTimeAirport;
    }

    public void setLimitTimeAirport(Integer LimitTimeAirport) {
        this.LimitTimeAirport = LimitTimeAirport;
    }

    public Double getWaitingAirport() {
        return WaitingAirport;
    }

    public void setWaitingAirport(Double WaitingAirport) {
        this.WaitingAirport = WaitingAirport;
    }

    public Double getWaitingToAirport() {
        return WaitingToAirport;
    }

    public void setWaitingToAirport(Double WaitingToAirport) {
        this.WaitingToAirport = WaitingToAirport;
    }

    public Object getCounters() {
        return Counters;
    }

    public void setCounters(Object Counters) {
        this.Counters = Counters;
    }

    public Rate getRate() {
        return rate;
    }

    public void setRate(Rate rate) {
        this.rate = rate;
    }

    /**
     * Parameters apply in the order given, and each one only breaks ties left by the ones before
     * it. With no parameters, every pair compares equal.
     */
    public static Comparator<RosTaxiTariff> getComparator(RosTaxiTariffComparator.SortParameter... sortParameters)
    {
        return new RosTaxiTariffComparator(sortParameters);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in the Parcel constructor, field for field.
     * Reordering either side corrupts every value after the change. writeInt and writeDouble unbox
     * their arguments, so a null number here throws NullPointerException. CategoryID may be null.
     * Counters and airports go as their JSON, so a copy reads them back as Gson built them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue writes a type tag before the value, so a null CategoryID survives the trip,
        // and readValue in the constructor reverses this.
        dest.writeValue(CategoryID);
        dest.writeParcelable(rate, flags);
        dest.writeString(Name);
        dest.writeString(UniqId);
        dest.writeString(Category);
        dest.writeString(ShortName);
        dest.writeString(Description);
        dest.writeString(WorkType);
        dest.writeInt(WorkStart);
        dest.writeInt(WorkEnd);
        // Pairs with createStringArrayList in the constructor. A null Days is written as a null
        // list and read back as null.
        dest.writeStringList(Days);
        dest.writeDouble(MinimumAmount);
        dest.writeDouble(LimitTime);
        dest.writeDouble(LimitDistance);
        dest.writeDouble(WaitingFree);
        dest.writeDouble(WaitingPay);
        dest.writeInt(Compensation);
        dest.writeInt(WaitingPayInWay);
        dest.writeInt(LimitTimeAirport);
        dest.writeDouble(WaitingAirport);
        dest.writeDouble(WaitingToAirport);
        // Gson turns a null Counters into the JSON text null, which fromJson reads back as null.
        dest.writeString(new Gson().toJson(Counters));
        dest.writeString(new Gson().toJson(airports));
    }

    protected RosTaxiTariff(Parcel in) {
        // Each read below mirrors one write in writeToParcel, in the same position.
        CategoryID = (Integer) in.readValue(Integer.class.getClassLoader());
        rate = in.readParcelable(Rate.class.getClassLoader());
        Name = in.readString();
        UniqId = in.readString();
        Category = in.readString();
        ShortName = in.readString();
        Description = in.readString();
        WorkType = in.readString();
        // readInt returns a primitive that is boxed into the Integer field, so a restored tariff
        // never has null here.
        WorkStart = in.readInt();
        WorkEnd = in.readInt();
        Days = in.createStringArrayList();
        MinimumAmount = in.readDouble();
        LimitTime = in.readDouble();
        LimitDistance = in.readDouble();
        WaitingFree = in.readDouble();
        WaitingPay = in.readDouble();
        Compensation = in.readInt();
        WaitingPayInWay = in.readInt();
        LimitTimeAirport = in.readInt();
        WaitingAirport = in.readDouble();
        WaitingToAirport = in.readDouble();
        // Counters is rebuilt in Gson's untyped form, so a JSON object becomes a LinkedTreeMap and
        // each number a Double.
        Counters = new Gson().fromJson(in.readString(), Object.class);
        // The anonymous TypeToken subclass passes the full generic type, so Gson builds a
        // LinkedTreeMap with String keys and Double values that matches the field.
        airports = new Gson().fromJson(in.readString(), new TypeToken<LinkedTreeMap<String, Double>>() {
        }.getType());
    }

    /**
     * Android looks up this public static field by name to unparcel the class, and
     * createFromParcel delegates to the Parcel constructor above.
     */
    public static final Creator<RosTaxiTariff> CREATOR = new Creator<RosTaxiTariff>() {
        @Override
        public RosTaxiTariff createFromParcel(Parcel in) {
            return new RosTaxiTariff(in);
        }

        @Override
        public RosTaxiTariff[] newArray(int size) {
            return new RosTaxiTariff[size];
        }
    };

    public LinkedTreeMap<String, Double> getAirports() {
        return airports;
    }

    public void setAirports(LinkedTreeMap<String, Double> airports) {
        this.airports = airports;
    }
}
