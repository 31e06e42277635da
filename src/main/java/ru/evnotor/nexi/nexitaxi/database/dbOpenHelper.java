/*
 * Keeps saved favourite places and taxi orders in a local SQLite database and turns stored order
 * rows back into Order objects. The helper creates both tables on a fresh install, and on upgrade
 * from version 1 it adds the time_type column. Callers get a database from open() and pass it to
 * the static methods. Those methods build ContentValues and go through existRecord, insertRecord,
 * updateRecord and deleteRecords. Every order read goes through getOrder, which maps one cursor
 * row to an Order. Orders are matched for updates by their order_id text, not by the SQLite _id
 * row key.
 */
package ru.evnotor.nexi.nexitaxi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.allavia.rostaxiclient.LogUtil;
import com.allavia.rostaxiclient.Rate;
import com.allavia.rostaxiclient.RosTaxiOrderStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.model.Place;

@SuppressWarnings("ALL")
public class dbOpenHelper extends SQLiteOpenHelper {

    /**
     * Raising DB_VERSION makes SQLiteOpenHelper call onUpgrade on existing installs, so each raise
     * needs a matching branch there.
     */
    private static final String DB_NAME = "db_nexi_v2";
    private static final int DB_VERSION = 2;

    /**
     * The favourites table is addressed by _id, which is the key removeFavorite deletes by.
     */
    public static final String TABLE_FAVORITES = "favorites";
    public static final String FIELD_FAVORITES_ID = "_id";
    public static final String FIELD_FAVORITES_NAME = "name";
    public static final String FIELD_FAVORITES_ADDRESS = "address";
    public static final String FIELD_FAVORITES_LATITUDE = "latitude";
    public static final String FIELD_FAVORITES_LONGITUDE = "longitude";

    /**
     * In the orders table, _id is only the SQLite row key; every lookup and update here matches on
     * order_id instead.
     */
    public static final String TABLE_ORDERS = "orders";
    public static final String FIELD_ORDERS_ID = "_id";
    private static final String FIELD_ORDERS_SV_CHECK = "sv_check";
    private static final String FIELD_ORDERS_NOTIFIED = "notified";
    private static final String FIELD_ORDERS_ORDER_ID = "order_id";
    private static final String FIELD_ORDERS_STATUS = "status";
    private static final String FIELD_ORDERS_DEADLINE = "deadline";
    private static final String FIELD_ORDERS_CATEGORY = "category";
    private static final String FIELD_ORDERS_SV_UNIVERSAL = "sv_universal";
    private static final String FIELD_ORDERS_PAYMENT = "payment";
    private static final String FIELD_ORDERS_FROM_ADDRESS = "from_address";
    private static final String FIELD_ORDERS_FROM_COMMENT = "from_comment";
    private static final String FIELD_ORDERS_FROM_LAT = "from_lat";
    private static final String FIELD_ORDERS_FROM_LON = "from_lon";
    private static final String FIELD_ORDERS_TO_ADDRESS = "to_address";
    public static final String FIELD_ORDERS_TO_LON = "to_lon";
    private static final String FIELD_ORDERS_TO_LAT = "to_lat";
    private static final String FIELD_ORDERS_DISTANCE = "distance";
    private static final String FIELD_ORDERS_SUM = "sum";
    private static final String FIELD_ORDERS_TIME = "time";
    private static final String FIELD_ORDERS_DRIVER = "driver";
    private static final String FIELD_ORDERS_TIME_TYPE = "time_type";
    private static final String FIELD_ORDERS_SV_CHILD_CHAIR = "sv_child_chair";
    private static final String FIELD_ORDERS_SV_ANIMAL_TRANSPORT = "sv_animal_transport";

    /**
     * Version 2 adds time_type to existing orders tables; rows written before it hold NULL there,
     * which getOrder and the actual-order queries read as Urgent.
     */
    private static final String ALTER_ORDERS_VERSION_2
            = "ALTER TABLE " + TABLE_ORDERS + " ADD COLUMN " + FIELD_ORDERS_TIME_TYPE + " INTEGER;";

    /**
     * A null cursor factory makes queries return the platform's default cursors.
     */
    public dbOpenHelper(Context context) {
        this(context, null);
    }

    public dbOpenHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DB_NAME, factory, DB_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet. The orders schema here already includes
     * time_type, so fresh installs never run the ALTER in onUpgrade. A column added later must go
     * both here and into an upgrade step.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        // latitude and longitude are nullable because addFavorite leaves them out when no Place is
        // given.
        sql.append("CREATE TABLE ")
                .append(TABLE_FAVORITES)
                .append(" (")
                .append(FIELD_FAVORITES_ID).append(" INTEGER PRIMARY KEY,")
                .append(FIELD_FAVORITES_ADDRESS).append(" TEXT NOT NULL,")
                .append(FIELD_FAVORITES_LATITUDE).append(" DOUBLE,")
                .append(FIELD_FAVORITES_LONGITUDE).append(" DOUBLE,")
                .append(FIELD_FAVORITES_NAME).append(" TEXT);");
        db.execSQL(sql.toString());

        sql = new StringBuilder();
        // The NOT NULL columns (category, deadline, from_address, from_lat, from_lon, order_id,
        // payment, status) must be present in every insert, and addOrUpdateOrder supplies all of
        // them. SQLite maps the DOUBLE type name to REAL affinity and LONG to NUMERIC affinity.
        sql.append("CREATE TABLE ")
                .append(TABLE_ORDERS)
                .append(" (")
                .append(FIELD_ORDERS_ID).append(" INTEGER PRIMARY KEY,")
                .append(FIELD_ORDERS_CATEGORY).append(" INTEGER NOT NULL,")
                .append(FIELD_ORDERS_FROM_COMMENT).append(" TEXT,")
                .append(FIELD_ORDERS_DEADLINE).append(" LONG NOT NULL,")
                .append(FIELD_ORDERS_DISTANCE).append(" INTEGER,")
                .append(FIELD_ORDERS_DRIVER).append(" TEXT,")
                .append(FIELD_ORDERS_FROM_ADDRESS).append(" TEXT NOT NULL,")
                .append(FIELD_ORDERS_FROM_LAT).append(" DOUBLE NOT NULL,")
                .append(FIELD_ORDERS_FROM_LON).append(" DOUBLE NOT NULL,")
                .append(FIELD_ORDERS_NOTIFIED).append(" INTEGER,")
                .append(FIELD_ORDERS_ORDER_ID).append(" TEXT NOT NULL,")
                .append(FIELD_ORDERS_PAYMENT).append(" INTEGER NOT NULL,")
                .append(FIELD_ORDERS_STATUS).append(" INTEGER NOT NULL,")
                .append(FIELD_ORDERS_SUM).append(" INTEGER,")
                .append(FIELD_ORDERS_SV_ANIMAL_TRANSPORT).append(" INTEGER,")
                .append(FIELD_ORDERS_SV_CHECK).append(" INTEGER,")
                .append(FIELD_ORDERS_SV_CHILD_CHAIR).append(" INTEGER,")
                .append(FIELD_ORDERS_SV_UNIVERSAL).append(" INTEGER,")
                .append(FIELD_ORDERS_TIME).append(" INTEGER,")
                .append(FIELD_ORDERS_TO_ADDRESS).append(" TEXT,")
                .append(FIELD_ORDERS_TO_LAT).append(" DOUBLE,")
                .append(FIELD_ORDERS_TO_LON).append(" DOUBLE,")
                .append(FIELD_ORDERS_TIME_TYPE).append(" INTEGER" + ");");
        db.execSQL(sql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each schema step is guarded by the version it came in, so a version 1 database gets this
        // ALTER exactly once. A future version 3 step belongs in its own oldVersion < 3 check
        // after this one, so that upgrades chain.
        if (oldVersion < 2) {
            db.execSQL(ALTER_ORDERS_VERSION_2);
        }
    }

    /**
     * SQLiteOpenHelper caches the writable database, so repeated calls return the same open
     * instance until it is closed.
     */
    public SQLiteDatabase open() {
        return getWritableDatabase();
    }

    @Override
    public void close() {
        // Fetches the helper's cached database and closes it. Any exception is swallowed, so close
        // never throws to its caller.
        try {
            SQLiteDatabase db = getReadableDatabase();
            db.close();
        } catch (Exception ignored) {
        }

    }

    /**
     * Builds an AND of equality tests with every value bound as a string. For example {order_id:
     * "A17"} gives "order_id=?" with args ["A17"]. Each value must be non-null because toString is
     * called on it. An empty ContentValues returns false without running a query.
     */
    public static boolean existRecord(SQLiteDatabase db, String tableName, ContentValues checkRecord) {
        boolean result;
        String clause = "";
        String[] args = new String[checkRecord.size()];

        int i = 0;
        for (Map.Entry<String, Object> entry : checkRecord.valueSet()) {
            if (clause.length() > 0)
                clause += " and ";
            clause += entry.getKey() + "=?";
            args[i++] = entry.getValue().toString();
        }

        if (clause.length() > 0) {
            Cursor cursor = db.query(tableName,
                    null,
                    clause,
                    args,
                    null,
                    null,
                    null,
                    null
            );
            // Any matching row counts as existing, and the cursor is closed before returning.
            result = cursor.getCount() > 0;
            cursor.close();
        } else result = false;
        return result;
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
     */
    public static long insertRecord(SQLiteDatabase db, String tableName, ContentValues record) {
        return db.insert(tableName, null, record);
    }

    /**
     * Reads the key's value out of the record itself, so the record must contain keyField, and
     * that key column is also written back unchanged. keyField must be non-empty. It returns the
     * number of rows changed, which is 0 when no row has that key, so these updates never create a
     * row.
     */
    private static int updateRecord(SQLiteDatabase db, String tableName, String keyField, ContentValues record) {
        int result = 0;

        String clause = null;
        String[] args = null;

        if (keyField.length() > 0) {
            clause = keyField + "=?";
            args = new String[]{
                    record.getAsString(keyField)
            };
        }

        if (clause.length() > 0)
            result = db.update(tableName, record, clause, args);
        return result;
    }

    /**
     * Inlines each value unquoted and without binding, e.g. {_id: 5} gives "_id=5". The only
     * caller passes a numeric id. An empty ContentValues deletes nothing and returns 0.
     */
    private static int deleteRecords(SQLiteDatabase db, String tableName, ContentValues contentValues) {
        int result = 0;

        String where = "";
        if (contentValues.size() > 0) {

            for (String key : contentValues.keySet()) {
                if (where.length() > 0) where += " AND ";

                where += key + "=" + contentValues.getAsString(key);
            }
        }

        if (where.length() > 0)
            result = db.delete(tableName, where, null);
        return result;
    }

    /**
     * Returns the number of rows deleted, which is 0 or 1 because _id is the primary key.
     */
    public static long removeFavorite(SQLiteDatabase db, int id) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(FIELD_FAVORITES_ID, id);
        return deleteRecords(db, TABLE_FAVORITES, contentValues);
    }

    /**
     * Returns every column of every favourite in no set order. The caller owns the cursor and must
     * close it.
     */
    public static Cursor fetchFavorites(SQLiteDatabase db) {
        return db.query(TABLE_FAVORITES, null,
                null,
                null,
                null,
                null,
                null,
                null
        );
    }

    /**
     * When location is null the coordinates are stored as NULL. It returns the new row id, or -1
     * if the insert fails.
     */
    public static long addFavorite(SQLiteDatabase db, String name, String address, Place location) {
        ContentValues record = new ContentValues();
        record.put(FIELD_FAVORITES_NAME, name);
        record.put(FIELD_FAVORITES_ADDRESS, address);
        if (location != null) {
            record.put(FIELD_FAVORITES_LATITUDE, location.getLocation().getLatitude());
            record.put(FIELD_FAVORITES_LONGITUDE, location.getLocation().getLongitude());
        }

        return insertRecord(db, TABLE_FAVORITES, record);
    }

    /**
     * Returns -1 without writing when orderId or fromAddress is empty. Otherwise it returns either
     * the new row id from an insert or the count of updated rows, so a caller cannot tell the two
     * cases apart by value alone. category and timeType must be non-null, and they are stored as
     * enum ordinals, so reordering either enum changes what existing rows mean.
     */
    public static long addOrUpdateOrder(SQLiteDatabase db, String orderId, int status, long deadline, Rate.RateType category, boolean sv_universal, int payment, String fromAddress, double fromLat, double fromLon, String fromComment, String toAddress, double toLat, double toLon, int sv_child_chair, double sum, Order.TimeType timeType) {
        long result;
        ContentValues record = new ContentValues();
        ContentValues checkRecord = new ContentValues();

        if (TextUtils.isEmpty(orderId)) result = -1;
        else {
            record.put(FIELD_ORDERS_ORDER_ID, orderId);
            record.put(FIELD_ORDERS_STATUS, status);
            record.put(FIELD_ORDERS_DEADLINE, deadline);
            record.put(FIELD_ORDERS_CATEGORY, category.ordinal());
            // ContentValues stores a Boolean, which SQLite keeps as 1 or 0; getOrder reads it back
            // with != 0.
            record.put(FIELD_ORDERS_SV_UNIVERSAL, sv_universal);
            record.put(FIELD_ORDERS_PAYMENT, payment);

            if (TextUtils.isEmpty(fromAddress)) result = -1;
            else {
                record.put(FIELD_ORDERS_FROM_ADDRESS, fromAddress);
                record.put(FIELD_ORDERS_FROM_LAT, fromLat);
                record.put(FIELD_ORDERS_FROM_LON, fromLon);
                record.put(FIELD_ORDERS_FROM_COMMENT, fromComment);
                record.put(FIELD_ORDERS_SV_CHILD_CHAIR, sv_child_chair);

                record.put(FIELD_ORDERS_TO_ADDRESS, toAddress);
                record.put(FIELD_ORDERS_TO_LAT, toLat);
                record.put(FIELD_ORDERS_TO_LON, toLon);
                // sum is a double in a column declared INTEGER. SQLite's INTEGER affinity keeps a
                // value such as 150.5 as REAL and only turns whole numbers like 150.0 into
                // integers. getOrder reads it back with getDouble.
                record.put(FIELD_ORDERS_SUM, sum);

                record.put(FIELD_ORDERS_TIME_TYPE, timeType.ordinal());

                // Whether to insert or update is decided by order_id alone, so sending the same
                // order again overwrites every column put above.
                checkRecord.put(FIELD_ORDERS_ORDER_ID, orderId);

                if (!existRecord(db, TABLE_ORDERS, checkRecord)) {
                    LogUtil.Log("inserting record . . .");
                    result = insertRecord(db, TABLE_ORDERS, record);
                } else {
                    LogUtil.Log("updating record . . .");
                    result = updateRecord(db, TABLE_ORDERS, FIELD_ORDERS_ORDER_ID, record);
                }
            }
        }

        return result;
    }

    /**
     * Changes only driver on an already stored order and returns the affected row count, which is
     * 0 when order_id is unknown. The other single-column update methods below follow the same
     * pattern.
     */
    public static int updateDriver(SQLiteDatabase db, String orderId, String driver) {
        ContentValues record = new ContentValues();

        record.put(FIELD_ORDERS_ORDER_ID, orderId);
        record.put(FIELD_ORDERS_DRIVER, driver);

        return updateRecord(db, TABLE_ORDERS, FIELD_ORDERS_ORDER_ID, record);
    }

    /**
     * Any nonzero notified value is read back as true by getOrder and fetchNotified.
     */
    public static long updateNotified(SQLiteDatabase db, String orderId, int notified) {
        ContentValues record = new ContentValues();

        record.put(FIELD_ORDERS_ORDER_ID, orderId);
        record.put(FIELD_ORDERS_NOTIFIED, notified);

        return updateRecord(db, TABLE_ORDERS, FIELD_ORDERS_ORDER_ID, record);
    }

    public static long updateStatus(SQLiteDatabase db, String orderId, int status) {
        ContentValues record = new ContentValues();

        record.put(FIELD_ORDERS_ORDER_ID, orderId);
        record.put(FIELD_ORDERS_STATUS, status);

        return updateRecord(db, TABLE_ORDERS, FIELD_ORDERS_ORDER_ID, record);
    }


    public static long updateComment(SQLiteDatabase db, String orderId, String comment) {
        ContentValues record = new ContentValues();

        record.put(FIELD_ORDERS_ORDER_ID, orderId);
        record.put(FIELD_ORDERS_FROM_COMMENT, comment);

        return updateRecord(db, TABLE_ORDERS, FIELD_ORDERS_ORDER_ID, record);
    }

    public static long updateSum(SQLiteDatabase db, String orderId, double sum) {
        ContentValues record = new ContentValues();

        record.put(FIELD_ORDERS_ORDER_ID, orderId);
        record.put(FIELD_ORDERS_SUM, sum);

        return updateRecord(db, TABLE_ORDERS, FIELD_ORDERS_ORDER_ID, record);
    }

    /**
     * The time type is stored by ordinal, matching addOrUpdateOrder and the Urgent filter in the
     * fetch queries.
     */
    public static long updateTimeType(SQLiteDatabase db, String orderId, Order.TimeType timeType) {
        ContentValues record = new ContentValues();

        record.put(FIELD_ORDERS_ORDER_ID, orderId);
        record.put(FIELD_ORDERS_TIME_TYPE, timeType.ordinal());

        return updateRecord(db, TABLE_ORDERS, FIELD_ORDERS_ORDER_ID, record);
    }

    /**
     * Returns orders whose status is not canceled, driver-not-found-by-timeout or unknown, and
     * whose time_type is Urgent or NULL, sorted by earliest deadline first. The status numbers are
     * inlined into the SQL, while the time type is bound as a parameter. It returns an empty list
     * when nothing matches.
     */
    public static ArrayList<Order> fetchActualOrders(SQLiteDatabase db) {
        ArrayList<Order> result = new ArrayList<>();

        String where = FIELD_ORDERS_STATUS + "!=" + String.valueOf(RosTaxiOrderStatus.DKRosTaxiOrderStatusCanceled.getValue())
                + " AND "
                + FIELD_ORDERS_STATUS + "!=" + String.valueOf(RosTaxiOrderStatus.DKRosTaxiOrderStatusDriverNotFoundByTimeout.getValue())
                + " AND "
                + FIELD_ORDERS_STATUS + "!=" + String.valueOf(RosTaxiOrderStatus.DKRosTaxiOrderStatusUnknown.getValue())
                + " AND ("
                + FIELD_ORDERS_TIME_TYPE + " IS NULL OR " + FIELD_ORDERS_TIME_TYPE + "=?)";

        String orderBy = FIELD_ORDERS_DEADLINE + " ASC";

        final Cursor cursor = db.query(TABLE_ORDERS, null,
                where,
                new String[]{String.valueOf(Order.TimeType.Urgent.ordinal())},
                null,
                null,
                orderBy,
                null
        );

        // The count check keeps moveToFirst off an empty cursor; after that, each row is mapped by
        // getOrder in deadline order.
        if (0 < cursor.getCount()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                result.add(getOrder(cursor));

                cursor.moveToNext();
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Loads every stored order whatever its status or time type, earliest deadline first, and
     * returns an empty list when the table is empty.
     */
    public static ArrayList<Order> fetchOrders(SQLiteDatabase db) {
        ArrayList<Order> result = new ArrayList<>();

        String orderBy = FIELD_ORDERS_DEADLINE + " ASC";

        final Cursor cursor = db.query(TABLE_ORDERS, null,
                null, null, null, null, orderBy, null);

        if (0 < cursor.getCount()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                result.add(getOrder(cursor));

                cursor.moveToNext();
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Maps the cursor's current row without moving the cursor. Columns are looked up by name, so
     * any column order in the query result works.
     */
    @NonNull
    private static Order getOrder(Cursor cursor) {

        Order result = new Order();

        int idxOrderId = cursor.getColumnIndex(FIELD_ORDERS_ORDER_ID);
        String orderId = cursor.getString(idxOrderId);
        result.setOrderId(orderId);

        System.err.println("Fetching order: " + (orderId == null ? "null" : orderId));

        int idxCategory = cursor.getColumnIndex(FIELD_ORDERS_CATEGORY);
        // The stored category number is turned into a Rate through the active profile, so an
        // active profile must exist when orders are read.
        result.setCategory(NexiApplication.getActiveProfile().getRate(cursor.getInt(idxCategory)));

        int idxComment = cursor.getColumnIndex(FIELD_ORDERS_FROM_COMMENT);
        result.setComment(cursor.getString(idxComment));

        int idxDeadline = cursor.getColumnIndex(FIELD_ORDERS_DEADLINE);
        long deadline = cursor.getLong(idxDeadline);
        // Deadlines are epoch milliseconds. The same instant is kept both as a Date and as display
        // text.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(deadline);

        // The text is always formatted at a fixed GMT+03:00 offset with Russian month names,
        // whatever the device's zone. For example, a deadline of 0 ms formats as day 1 of January
        // 1970 at 03:00.
        Locale loc = new Locale("ru", "RU");
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy в HH:mm", loc);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));

        result.setDeadline(sdf.format(date.getTime()));
        result.setDate(new Date(deadline));

        int idxDistance = cursor.getColumnIndex(FIELD_ORDERS_DISTANCE);
        // No method in this class writes distance, time, driver, sv_check or sv_animal_transport,
        // so those values come from whatever else sets the columns.
        result.setDistance(cursor.getInt(idxDistance));

        int idxDriver = cursor.getColumnIndex(FIELD_ORDERS_DRIVER);
        result.setDriver(cursor.getString(idxDriver));

        Place fromPlace = new Place();
        // The Location provider names "from" and "to" are only labels on the point objects.
        Location fromLocation = new Location("from");

        int idxFromAddress = cursor.getColumnIndex(FIELD_ORDERS_FROM_ADDRESS);
        fromPlace.setAddress(cursor.getString(idxFromAddress));

        int idxFromLat = cursor.getColumnIndex(FIELD_ORDERS_FROM_LAT);
        fromLocation.setLatitude(cursor.getDouble(idxFromLat));

        int idxFromLon = cursor.getColumnIndex(FIELD_ORDERS_FROM_LON);
        fromLocation.setLongitude(cursor.getDouble(idxFromLon));
        fromPlace.setLocation(fromLocation);
        result.setFrom(fromPlace);

        int idxNotified = cursor.getColumnIndex(FIELD_ORDERS_NOTIFIED);
        result.setNotified(cursor.getInt(idxNotified) != 0);

        int idxPayment = cursor.getColumnIndex(FIELD_ORDERS_PAYMENT);
        // Payment and status are stored as integers and converted back through each enum's
        // valueOf(int).
        result.setPayment(Order.Payment.valueOf(cursor.getInt(idxPayment)));

        int idxStatus = cursor.getColumnIndex(FIELD_ORDERS_STATUS);
        result.setStatus(RosTaxiOrderStatus.valueOf(cursor.getInt(idxStatus)));

        int idxSum = cursor.getColumnIndex(FIELD_ORDERS_SUM);
        result.setSum(cursor.getDouble(idxSum));

        int idxSvAT = cursor.getColumnIndex(FIELD_ORDERS_SV_ANIMAL_TRANSPORT);
        result.setSv_animal_transport(cursor.getInt(idxSvAT) != 0);

        int idxSvCheck = cursor.getColumnIndex(FIELD_ORDERS_SV_CHECK);
        result.setSv_check(cursor.getInt(idxSvCheck) != 0);

        int idxSvCF = cursor.getColumnIndex(FIELD_ORDERS_SV_CHILD_CHAIR);
        result.setSv_child_chair(cursor.getInt(idxSvCF));

        int idxSvUni = cursor.getColumnIndex(FIELD_ORDERS_SV_UNIVERSAL);
        result.setSv_universal(cursor.getInt(idxSvUni) != 0);
        // a "universal" order always uses the minivan rate
        if (result.isSv_universal())
            result.setCategory(NexiApplication.getActiveProfile().getRate(Rate.RateType.Minivan.ordinal()));

        int idxTime = cursor.getColumnIndex(FIELD_ORDERS_TIME);
        result.setTime(cursor.getInt(idxTime));

        Place toPlace = new Place();
        Location toLocation = new Location("to");

        int idxToAddress = cursor.getColumnIndex(FIELD_ORDERS_TO_ADDRESS);
        toPlace.setAddress(cursor.getString(idxToAddress));

        int idxToLat = cursor.getColumnIndex(FIELD_ORDERS_TO_LAT);
        toLocation.setLatitude(cursor.getDouble(idxToLat));

        int idxToLon = cursor.getColumnIndex(FIELD_ORDERS_TO_LON);
        toLocation.setLongitude(cursor.getDouble(idxToLon));
        toPlace.setLocation(toLocation);
        result.setTo(toPlace);

        int idxTimeType = cursor.getColumnIndex(FIELD_ORDERS_TIME_TYPE);
        // Rows written before version 2 have NULL here, and they are treated as Urgent, just as
        // the NULL check in the actual-order queries does.
        if (cursor.isNull(idxTimeType))
            result.setTimeType(Order.TimeType.Urgent);
        else
            result.setTimeType(Order.TimeType.valueOf(cursor.getInt(idxTimeType)));

        return result;
    }

    /**
     * Returns the earliest-deadline Urgent or NULL-time-type order whose status lies numerically
     * between SearchingDriver and DriverCarriesClient inclusive, or null when none matches. The
     * range depends on those statuses having ascending numeric values.
     */
    public static Order fetchActualOrder(SQLiteDatabase db) {

        // only orders whose deadline lies within the last 24 hours or later
        Date now = new Date();
        // 1440 * 60 * 1000 = 86,400,000 ms, which is 24 hours and fits in an int before it is
        // subtracted from the long time.
        now.setTime(now.getTime() - 1440 * 60 * 1000);
        String where = FIELD_ORDERS_STATUS + ">=" + String.valueOf(RosTaxiOrderStatus.DKRosTaxiOrderStatusSearchingDriver.getValue())
                + " AND "
                + FIELD_ORDERS_STATUS + "<=" + String.valueOf(RosTaxiOrderStatus.DKRosTaxiOrderStatusDriverCarriesClient.getValue())
                + " AND " + FIELD_ORDERS_DEADLINE + ">" + now.getTime()
                + " AND ("
                + FIELD_ORDERS_TIME_TYPE + " IS NULL OR " + FIELD_ORDERS_TIME_TYPE + "=?)";

        String orderBy = FIELD_ORDERS_DEADLINE + " ASC";

        final Cursor cursor = db.query(TABLE_ORDERS, null,
                where,
                new String[]{String.valueOf(Order.TimeType.Urgent.ordinal())},
                null,
                null,
                orderBy,
                null
        );

        Order result = null;
        if (0 < cursor.getCount()) {
            cursor.moveToFirst();
            // Only the first row, the one with the nearest deadline, is mapped.
            if (!cursor.isAfterLast()) {
                result = getOrder(cursor);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Returns false when no row has this order_id. If several rows matched, only the first would
     * be read.
     */
    public static boolean fetchNotified(SQLiteDatabase db, String orderId) {
        boolean result = false;

        String where = FIELD_ORDERS_ORDER_ID + "=?";

        final Cursor cursor = db.query(TABLE_ORDERS, null,
                where,
                new String[]{orderId},
                null,
                null,
                null,
                null
        );

        if (0 < cursor.getCount()) {
            cursor.moveToFirst();

            int idxNotified = cursor.getColumnIndex(FIELD_ORDERS_NOTIFIED);
            result = ((cursor.getInt(idxNotified) != 0));
        }
        cursor.close();
        return result;
    }

    /**
     * Returns null when no row has this order_id; otherwise it maps the first matching row.
     */
    public static Order fetchOrder(SQLiteDatabase db, String orderId) {

        Order result = null;
        String where = FIELD_ORDERS_ORDER_ID + "=?";

        final Cursor cursor = db.query(TABLE_ORDERS, null,
                where,
                new String[]{orderId},
                null,
                null,
                null,
                null
        );

        if (0 < cursor.getCount()) {
            cursor.moveToFirst();
            result = getOrder(cursor);
        }
        cursor.close();
        return result;
    }
}
