/*
 * Holds one taxi order on the client side and passes it between components as an Android
 * Parcelable. An order starts in one of four ways: empty through clearOrder, as a field-by-field
 * copy of another order, from a RosTaxiOrder returned by the service client, or from a Parcel
 * written by writeToParcel. writeToParcel and the Parcel constructor share one fixed field
 * sequence, so a field added, removed or moved in one must change the same way in the other. The
 * nested enums turn integer codes back into constants, and each has a fallback for codes outside
 * its range. toString builds a multi-line text summary of the main fields.
 */
package ru.evnotor.nexi.nexitaxi.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.allavia.rostaxiclient.Rate;
import com.allavia.rostaxiclient.RosTaxiOrder;
import com.allavia.rostaxiclient.RosTaxiOrderStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Order implements Parcelable {

    public static final String DATE_FORMAT = "dd.MM.yyyy";
    public static final String DATE_FORMAT_APIV6 = "yyyy-MM-dd";
    /**
     * Only this pattern is used inside the class: the RosTaxiOrder constructor formats the
     * deadline with it in the ru-RU locale. The Cyrillic word is copied as a literal, because
     * SimpleDateFormat treats only the letters A–Z and a–z as pattern letters.
     */
    public static final String DATE_TIME_FORMAT = "d MMMM yyyy в HH:mm";
    public static final String DAY_NAME_DATE_TIME_FORMAT = "EEEE, d MMMM yyyy в HH:mm";
    public static final String TIME_FORMAT = "HH:mm";

    /**
     * Codes stored as strings in deadline, and clearOrder sets AFTER_0_MIN. The values are not
     * consecutive (there is no "3"), so they cannot serve as array indexes.
     */
    public static final String AFTER_0_MIN = "0";
    public static final String AFTER_15_MIN = "1";
    public static final String AFTER_20_MIN = "2";
    public static final String AFTER_30_MIN = "4";

    private String orderId;

    /**
     * Holds either one of the AFTER_ codes (after clearOrder) or formatted date-time text (after
     * the RosTaxiOrder constructor), so code that reads it must handle both forms.
     */
    private String deadline;

    /**
     * writeToParcel calls date.getTime(), so date must be non-null whenever the order is
     * parcelled.
     */
    private Date date;

    private Rate category;

    private Payment payment;

    private Place from;

    private Place to;

    private boolean sv_check;

    private boolean sv_universal;

    private boolean sv_animal_transport;

    /**
     * Boxed, but writeToParcel unboxes it through writeInt, so it must be non-null at that point;
     * clearOrder sets 0.
     */
    private Integer sv_child_chair;

    private String driver;

    private RosTaxiOrderStatus status;

    private String comment;

    private double sum;

    private int distance;

    private int time;

    private boolean notified;

    /**
     * Not written to the Parcel, so an order rebuilt by the Parcel constructor has a null
     * location.
     */
    private Location location;

    /**
     * Key strings spelled the same as the matching field names.
     */
    public static final String kOrderId = "orderId";
    public static final String kDeadline = "deadline";
    public static final String kCategory = "category";
    public static final String kPayment = "payment";
    public static final String kFrom = "from";
    public static final String kTo = "to";
    public static final String kSv_check = "sv_check";
    public static final String kSv_universal = "sv_universal";
    public static final String kSv_animal_transport = "sv_animal_transport";
    public static final String kSv_child_chair = "sv_child_chair";
    public static final String kDriver = "driver";
    public static final String kStatus = "status";
    public static final String kComment = "comment";
    public static final String kSum = "sum";
    public static final String kDistance = "distance";
    public static final String kTime = "time";
    public static final String kNotified = "notified";



    /**
     * Can be null after the RosTaxiOrder constructor, which does not set it; writeToParcel then
     * writes Urgent's ordinal in its place.
     */
    private TimeType timeType;


    public enum TimeType {

        Urgent,

        Preliminary;

        /**
         * Overloads the implicit valueOf(String) with an ordinal lookup. 0 gives Urgent, 1 gives
         * Preliminary, and any other value gives Urgent, so the ordinal from writeToParcel
         * round-trips and an unexpected code reads back as urgent.
         */
        public static TimeType valueOf(int value) {
            TimeType result;
            switch(value) {
                case 0:
                    result = Urgent;
                    break;
                case 1:
                    result = Preliminary;
                    break;
                default:
                    result = Urgent;
            }
            return result;
        }
    }

    public enum Payment {
        Cash,
        Cashless,
        Card;

        /**
         * Maps an ordinal back to a constant: 2 gives Card, and any value outside 0..2, such as -1
         * or 3, gives Cash. The RosTaxiOrder constructor also passes the server's payment integer
         * through here, so server codes are read in this same order.
         */
        public static Payment valueOf(int value) {
            Payment result;
            switch(value) {
                case 0:
                    result = Cash;
                    break;
                case 1:
                    result = Cashless;
                    break;
                case 2:
                    result = Card;
                    break;
                default:
                    result = Cash;
            }
            return result;
        }
    }

    public enum CancelOrderReasons {
        OrderAccidentally,
        OrderHasError,
        TooLongToWait,
        DoNotLikeDriver,
        DriverCancelled,
        WillGoLater,
        TooExpensive,
        GetAnotherCab,
        OtherReason,
        /**
         * Sentinel whose ordinal, 9, equals the number of real reasons; valueOf(int) returns it
         * for any code outside 0..8.
         */
        SizeOfCancelOrderReasons;

        public static CancelOrderReasons valueOf(int value) {
            CancelOrderReasons result;
            switch(value) {
                case 0:
                    result = OrderAccidentally;
                    break;
                case 1:
                    result = OrderHasError;
                    break;
                case 2:
                    result = TooLongToWait;
                    break;
                case 3:
                    result = DoNotLikeDriver;
                    break;
                case 4:
                    result = DriverCancelled;
                    break;
                case 5:
                    result = WillGoLater;
                    break;
                case 6:
                    result = TooExpensive;
                    break;
                case 7:
                    result = GetAnotherCab;
                    break;
                case 8:
                    result = OtherReason;
                    break;
                default:
                    result = SizeOfCancelOrderReasons;
            }
            return result;
        }
    }
    public enum OrderParam {
        From,
        To,
        Time,
        PaymentWay,
        ChildSeat,
        Comments,
        /**
         * Sentinel whose ordinal, 6, equals the number of real parameters; valueOf(int) returns it
         * for any code outside 0..5, such as 6 or -1.
         */
        SizeOfEnumOrderParam;

        public static OrderParam valueOf(int value) {
            OrderParam result;
            switch(value) {
                case 0:
                    result = From;
                    break;
                case 1:
                    result = To;
                    break;
                case 2:
                    result = Time;
                    break;
                case 3:
                    result = PaymentWay;
                    break;
                case 4:
                    result = ChildSeat;
                    break;
                case 5:
                    result = Comments;
                    break;
                default:
                    result = SizeOfEnumOrderParam;
            }
            return result;
        }
    }

    /**
     * Resets the order to a fresh urgent cash order dated now, with a null id, new empty Places
     * and an unknown status. category, driver, sv_animal_transport, time and location are left as
     * they were, so calling this on a used order keeps those values.
     */
    public void clearOrder() {
        orderId = null;
        from = new Place();
        to = new Place();
        payment = Payment.Cash;
        sv_child_chair = 0;
        deadline = AFTER_0_MIN;
        date = new Date();
        sv_universal = false;
        sv_check = false;
        notified = false;
        status = RosTaxiOrderStatus.DKRosTaxiOrderStatusUnknown;
        comment = "";
        sum = 0;
        distance = 0;
        timeType = TimeType.Urgent;
    }
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Starts from clearOrder, so date, payment, sv_child_chair and status are all set before
     * writeToParcel dereferences them.
     */
    public Order() {
        clearOrder();
    }

    /**
     * Copies every field except orderId, which stays null. The Date, Rate, Place and Location
     * objects are shared by reference rather than cloned, so changing them through one order also
     * changes the other.
     */
    public Order(Order order) {
        this.deadline = order.deadline;
        this.date = order.date;
        this.category = order.category;
        this.payment = order.payment;
        this.from = order.from;
        this.to = order.to;
        this.sv_check = order.sv_check;
        this.sv_universal = order.sv_universal;
        this.sv_animal_transport = order.sv_animal_transport;
        this.sv_child_chair = order.sv_child_chair;
        this.driver = order.driver;
        this.status = order.status;
        this.comment = order.comment;
        this.sum = order.sum;
        this.distance = order.distance;
        this.time = order.time;
        this.notified = order.notified;
        this.location = order.location;
        this.timeType = order.timeType;
    }

    /**
     * Requires getFrom() to be non-null, because its fields are read without a check; a null
     * getTo() leaves to null. distance, time, notified, location and timeType are not set here, so
     * they keep their Java defaults of 0, false and null.
     */
    public Order(RosTaxiOrder rosTaxiOrder) {
        orderId = rosTaxiOrder.getId();
        Locale locale = new Locale("ru", "RU");
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT, locale);
        // A fixed GMT+03:00 offset makes the text show the same clock time whatever the device's
        // time zone is. The Date built on the next line keeps the same instant.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        deadline = sdf.format(rosTaxiOrder.getDeadline());
        date = new Date(rosTaxiOrder.getDeadline());
        // The server's category bit code (1, 2, 4, 8; 128 is what placeOrder sends for Minivan)
        // becomes a RateType ordinal; other codes fall back to Comfort, as Rate(String...) does.
        int code = rosTaxiOrder.getCategory();
        category = new Rate(code == 1 ? 0 : code == 8 || code == 128 ? 2 : code == 4 ? 3 : 1);
        // Unknown server payment codes become Cash through Payment.valueOf(int).
        payment = Payment.valueOf(rosTaxiOrder.getPayment());

        Place f = new Place(rosTaxiOrder.getFrom().getAddress(),  rosTaxiOrder.getFrom().getLat(), rosTaxiOrder.getFrom().getLon());
        f.setComment(rosTaxiOrder.getFrom().getComment());
        from = f;

        com.allavia.rostaxiclient.Place rosTaxiTo = rosTaxiOrder.getTo();
        if (rosTaxiTo != null) {
            Place to = new Place(rosTaxiTo.getAddress(), rosTaxiTo.getLat(), rosTaxiTo.getLon());
            to.setComment(rosTaxiTo.getComment());
            this.to = to;
        }

        sv_check = rosTaxiOrder.getSvCheck();
        sv_universal = rosTaxiOrder.getSvUniversal();
        sv_animal_transport = rosTaxiOrder.getSvAnimalTransport();
        sv_child_chair = rosTaxiOrder.getSvChildChair();
        driver = rosTaxiOrder.getDriver();
        // Status is not taken from the server order: it starts as unknown, and only setStatus
        // changes it.
        status = RosTaxiOrderStatus.DKRosTaxiOrderStatusUnknown;
        comment = rosTaxiOrder.getComment();
        // intValue drops any fraction, so a cost of 349.9 is stored as 349.0.
        sum = rosTaxiOrder.getCost().intValue();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; location is not part of the
     * stream.
     */
    protected Order(Parcel in) {
        orderId = in.readString();
        deadline = in.readString();
        date = new Date(in.readLong());
        // The class loaders let the framework create the Rate and Place instances stored in the
        // parcel.
        category = in.readParcelable(Rate.class.getClassLoader());
        payment = Payment.valueOf(in.readInt());
        from = in.readParcelable(Place.class.getClassLoader());
        to = in.readParcelable(Place.class.getClassLoader());
        sv_check = in.readByte() != 0x00;
        sv_universal = in.readByte() != 0x00;
        sv_animal_transport = in.readByte() != 0x00;
        sv_child_chair = in.readInt();
        driver = in.readString();
        // Maps back the int that writeToParcel wrote through status.getValue().
        status = RosTaxiOrderStatus.valueOf(in.readInt());
        comment = in.readString();
        sum = in.readDouble();
        distance = in.readInt();
        time = in.readInt();
        notified = in.readByte() != 0x00;
        // writeToParcel always writes an ordinal here, substituting Urgent's when timeType is
        // null, so this read stays aligned with the stream.
        timeType = TimeType.valueOf(in.readInt());
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public Rate getCategory() {
        return category;
    }

    public void setCategory(Rate category) {
        this.category = category;
    }

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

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

    public boolean isSv_check() {
        return sv_check;
    }

    public void setSv_check(boolean sv_check) {
        this.sv_check = sv_check;
    }

    public boolean isSv_universal() {
        return sv_universal;
    }

    public void setSv_universal(boolean sv_universal) {
        this.sv_universal = sv_universal;
    }

    public boolean isSv_animal_transport() {
        return sv_animal_transport;
    }

    public void setSv_animal_transport(boolean sv_animal_transport) {
        this.sv_animal_transport = sv_animal_transport;
    }

    public Integer getSv_child_chair() {
        return sv_child_chair;
    }

    public void setSv_child_chair(Integer sv_child_chair) {
        this.sv_child_chair = sv_child_chair;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public RosTaxiOrderStatus getStatus() {
        return status;
    }

    public void setStatus(RosTaxiOrderStatus status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public double getSum() {
        return sum;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public boolean getNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public TimeType getTimeType() {
        return timeType;
    }

    public void setTimeType(TimeType timeType) {
        this.timeType = timeType;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(deadline);
        dest.writeLong(date.getTime());
        // If writing category fails, the error is printed to standard error and writing continues
        // with the next field.
        try {
            dest.writeParcelable(category, flags);
        } catch (Exception e) {
            System.err.println("categoryerr");
            System.err.print(e);
        }
        // This ordinal matches Payment.valueOf(int) only while the constants keep the order Cash,
        // Cashless, Card.
        dest.writeInt(payment.ordinal());
        dest.writeParcelable(from, flags);
        dest.writeParcelable(to, flags);
        dest.writeByte((byte) (sv_check ? 0x01 : 0x00));
        dest.writeByte((byte) (sv_universal ? 0x01 : 0x00));
        dest.writeByte((byte) (sv_animal_transport ? 0x01 : 0x00));
        dest.writeInt(sv_child_chair);
        dest.writeString(driver);
        // Written as status.getValue() rather than the ordinal, and read back through
        // RosTaxiOrderStatus.valueOf(int).
        dest.writeInt(status.getValue());
        dest.writeString(comment);
        dest.writeDouble(sum);
        dest.writeInt(distance);
        dest.writeInt(time);
        dest.writeByte((byte) (notified ? 0x01 : 0x00));
        // A null timeType is written as Urgent, so the reader always finds an int at this
        // position.
        if (timeType != null)
            dest.writeInt(timeType.ordinal());
        else
            dest.writeInt(TimeType.Urgent.ordinal());
    }

    @Override
    public String toString() {
        // Null-safe: a missing category, Place or Location appears as a null text or as 0
        // coordinates instead of throwing.
        String cat = category != null ? String.valueOf(category.getRateType()) : null;

        String f = null;
        double flat = 0;
        double flon = 0;
        if (from != null) {
            f = from.getAddress();
            Location l = from.getLocation();
            if (l != null) {
                flat = l.getLatitude();
                flon = l.getLongitude();
            }
        }

		String t = null;
        double tlat = 0;
        double tlon = 0;
        if (to != null) {
            t = to.getAddress();
            Location l = to.getLocation();
            if (l != null) {
                tlat = l.getLatitude();
                tlon = l.getLongitude();
            }
        }

	    // timeType prints as a Russian label: Urgent gives the first label, and any other value,
	    // null included, gives the second.
	    return new StringBuffer()
				    .append("orderId: ").append(orderId)
				    .append("\n").append("deadline: ").append(deadline)
				    .append("\n").append("status: ").append(status)
				    .append("\n").append("category: ").append(cat)
				    .append("\n").append("from: ").append(f).append(", lat: ").append(flat).append(", lon: ").append(flon)
				    .append("\n").append("to: ").append(t).append(", lat: ").append(tlat).append(", lon: ").append(tlon)
				    .append("\n").append("driver: ").append(driver)
				    .append("\n").append("timeType: ").append(timeType == TimeType.Urgent?"Срочный":"Предварительный")
				    .append("\n").append("\n").toString();
    }
    /**
     * Required by Parcelable; the framework uses it to rebuild single orders through the Parcel
     * constructor and to size arrays of orders.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
}
