/*
 * Carries one taxi order as Gson reads it from and writes it to JSON, with each field bound to its
 * JSON key by @SerializedName. The class has no logic. Every member is a plain getter or setter
 * over its field, so a value set by a caller or by Gson comes back unchanged. Fields typed Object
 * take whatever Gson builds for untyped JSON, and the from and to points are nested Place objects.
 */
package com.allavia.rostaxiclient;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RosTaxiOrder {
    @SerializedName("api")
    @Expose
    private String api;
    /**
     * Numeric and Boolean fields are boxed, so a key missing from the JSON leaves them null.
     * Unboxing that value, as in int c = getCost(), throws NullPointerException.
     */
    @SerializedName("cost")
    @Expose
    private Integer cost;
    /**
     * For a field typed Object, Gson builds a LinkedTreeMap for a JSON object, an ArrayList for an
     * array and a Double for any number, and a String or Boolean otherwise. Callers must test the
     * runtime type before casting.
     */
    @SerializedName("company")
    @Expose
    private Object company;
    @SerializedName("comment")
    @Expose
    private String comment;
    @SerializedName("company_passenger")
    @Expose
    private Object companyPassenger;
    @SerializedName("company_responsible")
    @Expose
    private Object companyResponsible;
    @SerializedName("deadline")
    @Expose
    private Long deadline;
    @SerializedName("discount")
    @Expose
    private Object discount;
    @SerializedName("driver")
    @Expose
    private String driver;
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("tariff")
    @Expose
    private Object tariff;
    @SerializedName("category")
    @Expose
    private Integer category;
    @SerializedName("payment")
    @Expose
    private Integer payment;
    /**
     * Unlike the three Boolean sv flags below, this one is an Integer, so a JSON true or false
     * under sv_child_chair makes Gson fail the whole parse.
     */
    @SerializedName("sv_child_chair")
    @Expose
    private Integer svChildChair;
    @SerializedName("sv_animal_transport")
    @Expose
    private Boolean svAnimalTransport;
    @SerializedName("sv_check")
    @Expose
    private Boolean svCheck;
    @SerializedName("sv_universal")
    @Expose
    private Boolean svUniversal;
    @SerializedName("typeorder")
    @Expose
    private Object typeorder;
    /**
     * Gson fills a nested Place from the JSON object under this key. The field stays null when the
     * key is absent.
     */
    @SerializedName("from")
    @Expose
    private Place from;
    @SerializedName("to")
    @Expose
    private Place to;

    public Place getFrom() {
        return from;
    }

    public void setFrom(Place from) {
        this.from = from;
    }

    public Place getTo() {
        return to;
    }

    public void setTo(Place to) {
        this.to = to;
    }

    public Long getDeadline() {
        return deadline;
    }

    public void setDeadline(Long deadline) {
        this.deadline = deadline;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public Integer getCategory() {
        return category;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public Integer getPayment() {
        return payment;
    }

    public void setPayment(Integer payment) {
        this.payment = payment;
    }

    public Integer getSvChildChair() {
        return svChildChair;
    }

    public void setSvChildChair(Integer svChildChair) {
        this.svChildChair = svChildChair;
    }

    public Boolean getSvAnimalTransport() {
        return svAnimalTransport;
    }

    public void setSvAnimalTransport(Boolean svAnimalTransport) {
        this.svAnimalTransport = svAnimalTransport;
    }

    public Boolean getSvCheck() {
        return svCheck;
    }

    public void setSvCheck(Boolean svCheck) {
        this.svCheck = svCheck;
    }

    public Boolean getSvUniversal() {
        return svUniversal;
    }

    public void setSvUniversal(Boolean svUniversal) {
        this.svUniversal = svUniversal;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the value exactly as Gson built it, so a JSON object here arrives as a
     * LinkedTreeMap, not as a RosTaxiTariff.
     */
    public Object getTariff() {
        return tariff;
    }

    public void setTariff(Object tariff) {
        this.tariff = tariff;
    }

    public Object getCompany() {
        return company;
    }

    public void setCompany(Object company) {
        this.company = company;
    }

    public Object getCompanyResponsible() {
        return companyResponsible;
    }

    public void setCompanyResponsible(Object companyResponsible) {
        this.companyResponsible = companyResponsible;
    }

    public Object getCompanyPassenger() {
        return companyPassenger;
    }

    public void setCompanyPassenger(Object companyPassenger) {
        this.companyPassenger = companyPassenger;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }


    public Object getDiscount() {
        return discount;
    }

    public void setDiscount(Object discount) {
        this.discount = discount;
    }

    public Integer getCost() {
        return cost;
    }

    public void setCost(Integer cost) {
        this.cost = cost;
    }

    public Object getTypeorder() {
        return typeorder;
    }

    public void setTypeorder(Object typeorder) {
        this.typeorder = typeorder;
    }
}
