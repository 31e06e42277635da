/*
 * Fills a RecyclerView with a fixed-layout price table for one rate type, built from a list of
 * tariffs and a page number: page 0 shows city pricing, and any other page value shows airport
 * pricing. onBindViewHolder maps each adapter position, by rate type and page, to one builder:
 * table header, section header, section footer, or a priced row. getItemCount has to agree with
 * those position maps. Priced rows find their tariff by its work start and end through
 * tariffForSection, read per-zone costs from the tariff's counter maps through valueForKey, and
 * ask the active profile for airport prices. refill swaps the tariff list in place and rebinds
 * every row, while setRate changes the rate without rebinding.
 */
package ru.evnotor.nexi.nexitaxi.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.allavia.rostaxiclient.Rate;
import com.allavia.rostaxiclient.RosTaxiTariff;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.model.ActiveProfile;
import ru.evnotor.nexi.nexitaxi.utils.LogUtil;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;

/**
 * Rows are addressed only by adapter position, not by tariff index. Each rate type and page has a
 * hard-coded layout, and the same row builders serve every type, branching on rate type inside.
 */
public class TariffAdapter extends SelectableAdapter<TariffAdapter.ViewHolder> {

    /**
     * Stored by reference, not copied, so the list the caller passed in is the one that refill
     * clears and refills. Rows never index it by position. They search it for the tariff with
     * matching work start and end values.
     */
    private final ArrayList<RosTaxiTariff> mValues;
    /**
     * Page 0 selects the city layout. Every other value selects the airport layout, both here in
     * binding and in getItemCount.
     */
    private final int mPage;
    /**
     * The rate type of this Rate picks the row layout and the item count. It is read on every
     * bind, so a replacement through setRate affects the next bind.
     */
    private Rate mRate;

    /**
     * Keeps the caller's list object itself. Later changes through refill are visible to whoever
     * else holds that list.
     */
    public TariffAdapter(ArrayList<RosTaxiTariff> items, Rate rate, int page) {
        mValues = items;
        mPage = page;
        mRate = rate;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself. The
        // parent is still passed so that the root's layout params are resolved.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tariff_price, parent, false);
        // The parent's context is stored in the holder because every builder needs it for string
        // resources, colors and font assets.
        return new ViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Every position of every layout goes to exactly one builder. A position missing from an
        // inner switch is bound with nothing, so its recycled holder keeps its old text and
        // visibility.
        switch ( mRate.getRateType() ) {
            case Econom:
            case Comfort:
            case Minivan:
                // Page 0 for these three types has 14 rows. Row 0 is the table header. Rows 1–5
                // are a section header plus four rows from the tariff with work start 8 and end
                // 21. Rows 6–10 are a header plus four rows from the tariff with work start 21 and
                // end 8. Row 11 is the footer, row 12 a header, and row 13 the child-seat row.
                if ( mPage == 0 ) {
                    switch ( position ) {
                        case 0:
                            setTableHeader(holder, mRate.getRateType(), mPage);
                            break;

                        // daytime section
                        case 1:
                            setSectionHeader(holder, mRate.getRateType(), mPage, position);
                            break;
                        case 2:
                            setSectionRowForPage0Section0(holder, mRate.getRateType(), position);
                            break;
                        case 3:
                            setSectionRowForPage0Section0(holder, mRate.getRateType(), position);
                            break;
                        case 4:
                            setSectionRowForPage0Section0(holder, mRate.getRateType(), position);
                            break;
                        case 5:
                            setSectionRowForPage0Section0(holder, mRate.getRateType(), position);
                            break;

                        // night time section
                        case 6:
                            setSectionHeader(holder, mRate.getRateType(), mPage, position);
                            break;
                        case 7:
                            setSectionRowForPage0Section1(holder, mRate.getRateType(), position);
                            break;
                        case 8:
                            setSectionRowForPage0Section1(holder, mRate.getRateType(), position);
                            break;
                        case 9:
                            setSectionRowForPage0Section1(holder, mRate.getRateType(), position);
                            break;
                        case 10:
                            setSectionRowForPage0Section1(holder, mRate.getRateType(), position);
                            break;
                        case 11:
                            setSectionFooter(holder, mRate.getRateType(), mPage, position);
                            break;

                        // other services
                        case 12:
                            setSectionHeader(holder, mRate.getRateType(), mPage, position);
                            break;
                        case 13:
                            setSectionRowForPage0Section2(holder, mRate.getRateType(), position);
                            break;
                    }
                }
                else {
                    // The airport page has 8 rows: the table header at 0, then seven priced rows
                    // at positions 1–7. This matches getItemCount's value of 8 for any page other
                    // than 0.
                    switch ( position ) {
                        case 0:
                            setTableHeader(holder, mRate.getRateType(), mPage);
                            break;

                        // airport
                        case 1:
                            setSectionRowForPage1Section0(holder, mRate.getRateType(), position);
                            break;
                        case 2:
                            setSectionRowForPage1Section0(holder, mRate.getRateType(), position);
                            break;
                        case 3:
                            setSectionRowForPage1Section0(holder, mRate.getRateType(), position);
                            break;
                        case 4:
                            setSectionRowForPage1Section0(holder, mRate.getRateType(), position);
                            break;
                        case 5:
                            setSectionRowForPage1Section0(holder, mRate.getRateType(), position);
                            break;
                        case 6:
                            setSectionRowForPage1Section0(holder, mRate.getRateType(), position);
                            break;
                        case 7:
                            setSectionRowForPage1Section0(holder, mRate.getRateType(), position);
                            break;
                    }
                }
                break;
            // The Business city page has only 6 rows. There are no section headers, so its four
            // priced rows sit at positions 1–4, one lower than for the other types. The footer is
            // at 5. The row builders carry separate position checks for Business to match.
            case Business:
                if ( mPage == 0 ) {
                    switch ( position ) {
                        case 0:
                            setTableHeader(holder, mRate.getRateType(), mPage);
                            break;

                        // daytime section
                        case 1:
                            setSectionRowForPage0Section0(holder, mRate.getRateType(), position);
                            break;
                        case 2:
                            setSectionRowForPage0Section0(holder, mRate.getRateType(), position);
                            break;
                        case 3:
                            setSectionRowForPage0Section0(holder, mRate.getRateType(), position);
                            break;
                        case 4:
                            setSectionRowForPage0Section0(holder, mRate.getRateType(), position);
                            break;
                        case 5:
                            setSectionFooter(holder, mRate.getRateType(), mPage, position);
                            break;
                    }
                }
                else {
                    switch ( position ) {
                        case 0:
                            setTableHeader(holder, mRate.getRateType(), mPage);
                            break;

                        // airport
                        case 1:
                            setSectionRowForPage1Section0(holder, mRate.getRateType(), position);
                            break;
                        case 2:
                            setSectionRowForPage1Section0(holder, mRate.getRateType(), position);
                            break;
                        case 3:
                            setSectionRowForPage1Section0(holder, mRate.getRateType(), position);
                            break;
                        case 4:
                            setSectionRowForPage1Section0(holder, mRate.getRateType(), position);
                            break;
                        case 5:
                            setSectionRowForPage1Section0(holder, mRate.getRateType(), position);
                            break;
                        case 6:
                            setSectionRowForPage1Section0(holder, mRate.getRateType(), position);
                            break;
                        case 7:
                            setSectionRowForPage1Section0(holder, mRate.getRateType(), position);
                            break;
                    }
                }
                break;
            // Rate types not listed here get no row content, and getItemCount returns 0 for them.
            default:
                LogUtil.Loge("unknown position " + mRate.getRateType() + ", " + mPage + ", " + position);
        }
    }

    /**
     * Builds the four city-page rows priced from the tariff with work start 8 and end 21. They
     * are: the minimum fare for the first minutes, the per-minute (and maybe per-km) rate after
     * that, the surcharge outside the city, and the per-km cost to reach the area. The position
     * that selects each row differs by rate type because Business has no section header before
     * these rows.
     */
    private void setSectionRowForPage0Section0(final ViewHolder holder, Rate.RateType rateType, int position) {
        holder.desc.setVisibility(View.VISIBLE);
        holder.value.setVisibility(View.VISIBLE);

        // If no tariff matches, only visibility is set and the log line runs. The recycled holder
        // then keeps whatever text it last showed.
        RosTaxiTariff tariff = tariffForSection(8, 21);
        if ( tariff == null ) {
            LogUtil.Loge("unknown position " + mRate.getRateType() + ", " + mPage + ", " + position);
        }
        else {
            String desc = null;
            String value = null;
            switch ( rateType ) {
                case Econom:
                case Comfort:
                case Minivan:
                    // The first row shows the tariff's limit time in the description and its
                    // minimum amount as the price.
                    if (position == 2) {
                        desc = holder.context.getString(R.string.FIRST__MIN_OF_TRIP, tariff.getLimitTime());
                        value = holder.context.getString(R.string.ROUB, tariff.getMinimumAmount());
                    } else if (position == 3) {
                        // The row after the included time starts one minute later. A limit time of
                        // 10 gives the argument 11.
                        desc = holder.context.getString(R.string.AFTER__MIN_OF_TRIP, tariff.getLimitTime() + 1);
                        Double cityCostTime = valueForKey("CostTime", holder.context.getString(R.string.CITY), tariff);
                        Double cityCostDistance = valueForKey("CostDistance", holder.context.getString(R.string.CITY), tariff);
                        // The null test comes first so that the == 0 comparison never unboxes
                        // null. Example: CostTime 15.0 and CostDistance 0.0 pick the time-only
                        // ROUB_AND_MIN format with 15.0. CostDistance 20.0 instead picks the
                        // combined format with 15.0 and 20.0.
                        if (cityCostDistance == null || cityCostDistance == 0) {
                            value = holder.context.getString(R.string.ROUB_AND_MIN, cityCostTime);
                        } else {
                            value = holder.context.getString(R.string.ROUB_AND_MIN_ROUB_AND_KM, cityCostTime, cityCostDistance);
                        }
                    } else if (position == 4) {
                        desc = holder.context.getString(R.string.AREA_TRIP_ADDITIONAL);
                        Double cityLimitsCostDistance = valueForKey("CostDistance", holder.context.getString(R.string.CITY_LIMITS), tariff);
                        Double cityCostDistance = valueForKey("CostDistance", holder.context.getString(R.string.CITY), tariff);
                        // The surcharge is the CITY_LIMITS counter's distance cost minus the CITY
                        // counter's distance cost. With 25.0 and 15.0 that gives 10.0. If either
                        // counter or key is missing, the row shows 0.
                        Double outsideCityCostDistance = 0d;
                        if (cityCostDistance != null && cityLimitsCostDistance != null) {
                            outsideCityCostDistance = cityLimitsCostDistance - cityCostDistance;
                        }
                        value = holder.context.getString(R.string.ROUB_AND_KM, outsideCityCostDistance);
                    } else if (position == 5) {
                        desc = holder.context.getString(R.string.TO_AREA);
                        Double serveCostDistance = valueForKey("CostDistance", holder.context.getString(R.string.SERVE), tariff);
                        // A missing SERVE counter shows 0 instead of passing null into the format.
                        value = holder.context.getString(R.string.ROUB_AND_KM, serveCostDistance == null ? 0 : serveCostDistance);
                    }
                    break;
                // Same four rows and formulas as above, shifted to positions 1–4 to match the
                // Business layout.
                case Business:
                    if (position == 1) {
                        desc = holder.context.getString(R.string.FIRST__MIN_OF_TRIP, tariff.getLimitTime());
                        value = holder.context.getString(R.string.ROUB, tariff.getMinimumAmount());
                    } else if (position == 2) {
                        desc = holder.context.getString(R.string.AFTER__MIN_OF_TRIP, tariff.getLimitTime() + 1);
                        Double cityCostTime = valueForKey("CostTime", holder.context.getString(R.string.CITY), tariff);
                        Double cityCostDistance = valueForKey("CostDistance", holder.context.getString(R.string.CITY), tariff);
                        if (cityCostDistance == null || cityCostDistance == 0) {
                            value = holder.context.getString(R.string.ROUB_AND_MIN, cityCostTime);
                        } else {
                            value = holder.context.getString(R.string.ROUB_AND_MIN_ROUB_AND_KM, cityCostTime, cityCostDistance);
                        }
                    } else if (position == 3) {
                        desc = holder.context.getString(R.string.AREA_TRIP_ADDITIONAL);
                        Double cityLimitsCostDistance = valueForKey("CostDistance", holder.context.getString(R.string.CITY_LIMITS), tariff);
                        Double cityCostDistance = valueForKey("CostDistance", holder.context.getString(R.string.CITY), tariff);
                        Double outsideCityCostDistance = 0d;
                        if (cityCostDistance != null && cityLimitsCostDistance != null) {
                            outsideCityCostDistance = cityLimitsCostDistance - cityCostDistance;
                        }
                        value = holder.context.getString(R.string.ROUB_AND_KM, outsideCityCostDistance);
                    } else if (position == 4) {
                        desc = holder.context.getString(R.string.TO_AREA);
                        Double serveCostDistance = valueForKey("CostDistance", holder.context.getString(R.string.SERVE), tariff);
                        value = holder.context.getString(R.string.ROUB_AND_KM, serveCostDistance == null ? 0 : serveCostDistance);
                    }
                    break;
            }

            // Text is written only when both strings were produced. Positions that matched no
            // branch leave both null and only log.
            if ( desc != null && value != null ) {
                // Descriptions use the condensed regular font in the default accent color. Values
                // use the slab bold font in the dark accent color. Both are 16, where the true
                // flag makes AbsoluteSizeSpan read it as dip. The other priced-row builders use
                // this same styling.
                Typeface typeFace = Typeface.createFromAsset(holder.context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
                Spannable spannable = new SpannableString(desc);
                // Every span covers the whole string, from 0 to its length. EXCLUSIVE_EXCLUSIVE
                // keeps the spans from growing over text inserted at either end.
                spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", typeFace), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(holder.context, R.color.colorAccentDefault)), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new AbsoluteSizeSpan(16, true), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.desc.setText(spannable);

                typeFace = Typeface.createFromAsset(holder.context.getAssets(), "fonts/RobotoSlab-Bold.ttf");
                spannable = new SpannableString(value);
                spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", typeFace), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(holder.context, R.color.colorAccentDark)), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new AbsoluteSizeSpan(16, true), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.value.setText(spannable);
            }
            else {
                // Also reached for a known rate type when the position is not one this builder
                // handles.
                LogUtil.Loge("empty text " + mRate.getRateType() + ", " + mPage + ", " + position);
            }
        }
    }

    /**
     * The child-seat price is ActiveProfile.CHILD_SEAT_PRICE and does not come from any tariff. Only
     * position 13 of the non-Business page 0 produces text.
     */
    private void setSectionRowForPage0Section2(final ViewHolder holder, Rate.RateType rateType, int position) {
        holder.desc.setVisibility(View.VISIBLE);
        holder.value.setVisibility(View.VISIBLE);

        String desc = null;
        String value = null;
        // Business and any position other than 13 leave desc and value null, so only the log line
        // runs and the holder keeps its previous text.
        switch ( rateType ) {
            case Econom:
            case Comfort:
            case Minivan:
                if ( position == 13 ) {
                    desc = holder.context.getString(R.string.CHILD_SEAT_OR_BUSTER);
                    // The price goes through the ROUB format like the tariff-based prices, so it
                    // looks the same as the other value cells.
                    value = holder.context.getString(R.string.ROUB, ActiveProfile.CHILD_SEAT_PRICE);
                }
                break;
        }

        if ( desc != null && value != null ) {
            Typeface typeFace = Typeface.createFromAsset(holder.context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
            Spannable spannable = new SpannableString(desc);
            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", typeFace), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(holder.context, R.color.colorAccentDefault)), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new AbsoluteSizeSpan(16, true), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.desc.setText(spannable);

            typeFace = Typeface.createFromAsset(holder.context.getAssets(), "fonts/RobotoSlab-Bold.ttf");
            spannable = new SpannableString(value);
            spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", typeFace), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(holder.context, R.color.colorAccentDark)), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new AbsoluteSizeSpan(16, true), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.value.setText(spannable);
        }
        else {
            LogUtil.Loge("empty text " + mRate.getRateType() + ", " + mPage + ", " + position);
        }
    }

    /**
     * Builds the seven airport-page rows. All of them use the tariff with work start 8 and end 21.
     * Prices for transfer rows come from the active profile, computed for that tariff, and a null
     * price is shown as 0. Rows that carry only a description set value to the empty string. That
     * still passes the null check, so the value view stays visible but blank.
     */
    private void setSectionRowForPage1Section0(final ViewHolder holder, Rate.RateType rateType, int position) {
        holder.desc.setVisibility(View.VISIBLE);
        holder.value.setVisibility(View.VISIBLE);

        RosTaxiTariff tariff = tariffForSection(8, 21);
        if ( tariff == null ) {
            LogUtil.Loge("unknown position " + mRate.getRateType() + ", " + mPage + ", " + position);
        }
        else {
            String desc = null;
            String value = null;
            switch ( rateType ) {
                case Econom:
                case Comfort:
                case Minivan:
                    if (position == 1) {
                        desc = holder.context.getString(R.string.TRANSFER_TO_AIRPORT);
                        // The active profile is fetched on every bind, so prices follow whichever
                        // profile is active when the row is drawn.
                        Double priceToAirport = NexiApplication.getActiveProfile().priceToAirportWithTariff(tariff);
                        value = holder.context.getString(R.string.ROUB, priceToAirport != null ? priceToAirport : 0);
                    } else if (position == 2) {
                        desc = holder.context.getString(R.string.TRANSFER_FROM_AIRPORT);
                        Double priceFromAirport = NexiApplication.getActiveProfile().priceFromAirportWithTariff(tariff);
                        value = holder.context.getString(R.string.ROUB, priceFromAirport != null ? priceFromAirport : 0);
                    } else if (position == 3) {
                        // The free waiting times for trips to and from the airport both come from
                        // the tariff and fill the description's two format arguments.
                        desc = holder.context.getString(R.string.FREE_WAITING_AIRPORT, tariff.getWaitingToAirport(), tariff.getWaitingAirport());
                        value = "";
                    } else if (position == 4) {
                        desc = holder.context.getString(R.string.COMPLEX_AIRPORT_TRANSFER);
                        value = "";
                    } else if (position == 5) {
                        desc = holder.context.getString(R.string.PAYMENT_PARKING);
                        value = "";
                    } else if (position == 6) {
                        desc = holder.context.getString(R.string.AIRPORT_TO_AIRPORT_TRANSFER);
                        Double priceAirportToAirport = NexiApplication.getActiveProfile().priceAirportToAirportWithTariff(tariff);
                        value = holder.context.getString(R.string.ROUB, priceAirportToAirport != null ? priceAirportToAirport : 0);
                    } else if (position == 7) {
                        desc = holder.context.getString(R.string.SHEREMETEVO_TRANSFER);
                        Double priceSheremetevoToSheremetevo = NexiApplication.getActiveProfile().priceSheremetevoToSheremetevoWithTariff(tariff);
                        value = holder.context.getString(R.string.ROUB, priceSheremetevoToSheremetevo != null ? priceSheremetevoToSheremetevo : 0);
                    }
                    break;
                // The Business airport page shares positions 1–4 with the other types. Position 5
                // is airport-to-airport. Position 6 shows the SERVE distance cost through the
                // plain ROUB format, not ROUB_AND_KM. Position 7 is description only. There is no
                // paid-parking row.
                case Business:
                    if (position == 1) {
                        desc = holder.context.getString(R.string.TRANSFER_TO_AIRPORT);
                        Double priceToAirport = NexiApplication.getActiveProfile().priceToAirportWithTariff(tariff);
                        value = holder.context.getString(R.string.ROUB, priceToAirport != null ? priceToAirport : 0);
                    } else if (position == 2) {
                        desc = holder.context.getString(R.string.TRANSFER_FROM_AIRPORT);
                        Double priceFromAirport = NexiApplication.getActiveProfile().priceFromAirportWithTariff(tariff);
                        value = holder.context.getString(R.string.ROUB, priceFromAirport != null ? priceFromAirport : 0);
                    } else if (position == 3) {
                        desc = holder.context.getString(R.string.FREE_WAITING_AIRPORT, tariff.getWaitingToAirport(), tariff.getWaitingAirport());
                        value = "";
                    } else if (position == 4) {
                        desc = holder.context.getString(R.string.COMPLEX_AIRPORT_TRANSFER);
                        value = "";
                    } else if (position == 5) {
                        desc = holder.context.getString(R.string.AIRPORT_TO_AIRPORT_TRANSFER);
                        Double priceAirportToAirport = NexiApplication.getActiveProfile().priceAirportToAirportWithTariff(tariff);
                        value = holder.context.getString(R.string.ROUB, priceAirportToAirport != null ? priceAirportToAirport : 0);
                    } else if (position == 6) {
                        desc = holder.context.getString(R.string.AFTER_MKAD_SERVE);
                        Double serveCostDistance = valueForKey("CostDistance", holder.context.getString(R.string.SERVE), tariff);
                        // A missing SERVE counter shows 0 here as well.
                        value = holder.context.getString(R.string.ROUB, serveCostDistance == null ? 0 : serveCostDistance);
                    } else if (position == 7) {
                        desc = holder.context.getString(R.string.SHEREMETEVO_TRANSFER_BUSSINESS);
                        value = "";
                    }
                    break;
            }

            if ( desc != null && value != null ) {
                Typeface typeFace = Typeface.createFromAsset(holder.context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
                Spannable spannable = new SpannableString(desc);
                spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", typeFace), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(holder.context, R.color.colorAccentDefault)), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new AbsoluteSizeSpan(16, true), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.desc.setText(spannable);

                typeFace = Typeface.createFromAsset(holder.context.getAssets(), "fonts/RobotoSlab-Bold.ttf");
                spannable = new SpannableString(value);
                spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", typeFace), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(holder.context, R.color.colorAccentDark)), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new AbsoluteSizeSpan(16, true), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.value.setText(spannable);
            }
            else {
                LogUtil.Loge("empty text " + mRate.getRateType() + ", " + mPage + ", " + position);
            }
        }
    }

    /**
     * Builds the four night-section rows from the tariff with work start 21 and end 8, the reverse
     * of the day section's pair. The rows are at positions 7–10 of the city page. Unlike the day
     * section, the first row also includes the tariff's limit distance in its description.
     */
    private void setSectionRowForPage0Section1(final ViewHolder holder, Rate.RateType rateType, int position) {
        holder.desc.setVisibility(View.VISIBLE);
        holder.value.setVisibility(View.VISIBLE);

        RosTaxiTariff tariff = tariffForSection(21, 8);
        if ( tariff == null ) {
            LogUtil.Loge("unknown position " + mRate.getRateType() + ", " + mPage + ", " + position);
        }
        else {
            String desc = null;
            String value = null;
            switch ( rateType ) {
                case Econom:
                case Comfort:
                case Minivan:
                    if (position == 7) {
                        // The description takes two arguments, the limit time and then the limit
                        // distance. The price is the minimum amount.
                        desc = holder.context.getString(R.string.FIRST__MIN_AND__KM_OF_TRIP, tariff.getLimitTime(), tariff.getLimitDistance());
                        value = holder.context.getString(R.string.ROUB, tariff.getMinimumAmount());
                    } else if (position == 8) {
                        // Same offset as the day section: a limit time of 10 describes the rate
                        // from minute 11.
                        desc = holder.context.getString(R.string.AFTER__MIN_OF_TRIP, tariff.getLimitTime() + 1);
                        Double cityCostTime = valueForKey("CostTime", holder.context.getString(R.string.CITY), tariff);
                        Double cityCostDistance = valueForKey("CostDistance", holder.context.getString(R.string.CITY), tariff);
                        if (cityCostDistance == null || cityCostDistance == 0) {
                            value = holder.context.getString(R.string.ROUB_AND_MIN, cityCostTime);
                        } else {
                            value = holder.context.getString(R.string.ROUB_AND_MIN_ROUB_AND_KM, cityCostTime, cityCostDistance);
                        }
                    } else if (position == 9) {
                        desc = holder.context.getString(R.string.AREA_TRIP_ADDITIONAL);
                        Double cityLimitsCostDistance = valueForKey("CostDistance", holder.context.getString(R.string.CITY_LIMITS), tariff);
                        Double cityCostDistance = valueForKey("CostDistance", holder.context.getString(R.string.CITY), tariff);
                        // As in the day section, the value is CITY_LIMITS minus CITY distance
                        // cost, or 0 when either is missing.
                        Double outsideCityCostDistance = 0d;
                        if (cityCostDistance != null && cityLimitsCostDistance != null) {
                            outsideCityCostDistance = cityLimitsCostDistance - cityCostDistance;
                        }
                        value = holder.context.getString(R.string.ROUB_AND_KM, outsideCityCostDistance);
                    } else if (position == 10) {
                        desc = holder.context.getString(R.string.TO_AREA);
                        Double serveCostDistance = valueForKey("CostDistance", holder.context.getString(R.string.SERVE), tariff);
                        value = holder.context.getString(R.string.ROUB_AND_KM, serveCostDistance == null ? 0 : serveCostDistance);
                    }
                    break;
                case Business:
                    tariff = tariffForSection(8, 21);
                    desc = holder.context.getString(R.string.DESC_TARIFF_BUSSINESS, tariff.getWaitingFree());
                    break;
            }

            if ( desc != null && value != null ) {
                Typeface typeFace = Typeface.createFromAsset(holder.context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
                Spannable spannable = new SpannableString(desc);
                spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", typeFace), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(holder.context, R.color.colorAccentDefault)), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new AbsoluteSizeSpan(16, true), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.desc.setText(spannable);

                typeFace = Typeface.createFromAsset(holder.context.getAssets(), "fonts/RobotoSlab-Bold.ttf");
                spannable = new SpannableString(value);
                spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", typeFace), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(holder.context, R.color.colorAccentDark)), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new AbsoluteSizeSpan(16, true), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.value.setText(spannable);
            }
            else {
                LogUtil.Loge("empty text " + mRate.getRateType() + ", " + mPage + ", " + position);
            }
        }
    }

    /**
     * Looks up one numeric field of a named counter in the tariff's counters. The counters are a
     * Gson LinkedTreeMap whose values are maps. Entries are scanned in map order, and the first
     * counter whose "Name" equals the city text, ignoring case, supplies the value. Gson's default
     * object mapping stores JSON numbers as Double, so the cast works for numeric fields. Example:
     * a counter {Name: "City", CostTime: 15.0} looked up with "CITY" and "CostTime" returns 15.0.
     * The result is null when no name matches or the key is absent.
     */
    private Double valueForKey(String key, String city, RosTaxiTariff tariff) {
        LinkedTreeMap<String, LinkedTreeMap<String, Object>> counters = (LinkedTreeMap<String, LinkedTreeMap<String, Object>>)tariff.getCounters();
        for(Map.Entry<String, LinkedTreeMap<String, Object>> entry : counters.entrySet()) {
            LinkedTreeMap<String, Object> counter = entry.getValue();
            String name = (String)counter.get("Name");
            // Calling equalsIgnoreCase on the city string means a counter with no "Name" entry
            // just fails to match instead of throwing.
            if ( city.equalsIgnoreCase(name) ) {
                return (Double)counter.get(key);
            }
        }
        return null;
    }

    /**
     * Writes the small note under a price section, filled with the tariff's free waiting time.
     * Non-Business types take it from the tariff with work start 21 and end 8, and Business from
     * the one with start 8 and end 21. The value view is hidden and cleared first so that a
     * recycled holder shows no stale price.
     */
    private void setSectionFooter(final ViewHolder holder, Rate.RateType rateType, int page, int position) {
        holder.desc.setVisibility(View.VISIBLE);
        holder.value.setVisibility(View.GONE);
        holder.value.setText("");

        String desc = null;

        RosTaxiTariff tariff;
        switch ( rateType ) {
            case Econom:
            case Comfort:
            case Minivan:
                tariff = tariffForSection(21, 8);
                // With no matching tariff the method returns before setting text, so the
                // description keeps the recycled holder's previous text.
                if ( tariff == null ) {
                    LogUtil.Loge("unknown position " + mRate.getRateType() + ", " + mPage + ", " + position);
                    return;
                }
                desc = holder.context.getString(R.string.DESC_TARIFF, tariff.getWaitingFree());
                break;
            case Business:
                tariff = tariffForSection(8, 21);
                if ( tariff == null ) {
                    LogUtil.Loge("unknown position " + mRate.getRateType() + ", " + mPage + ", " + position);
                    return;
                }
                desc = holder.context.getString(R.string.DESC_TARIFF_BUSSINESS, tariff.getWaitingFree());
                break;
        }

        // Footer styling differs from the rows: light italic condensed font, black, 10 dip.
        Typeface typeFace = Typeface.createFromAsset(holder.context.getAssets(), "fonts/RobotoCondensed-LightItalic.ttf");
        Spannable spannable = new SpannableString(desc);
        spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", typeFace), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan(10, true), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.desc.setText(spannable);
    }

    /**
     * Returns the first tariff in mValues whose work start and end both equal the arguments, or
     * null when none does, which is IterableUtils.find's result for no match. The order matters:
     * (8, 21) and (21, 8) select different tariffs.
     */
    private RosTaxiTariff tariffForSection(final int workStart, final int workEnd) {
        return IterableUtils.find(mValues, new Predicate<RosTaxiTariff>() {
            @Override
            public boolean evaluate(RosTaxiTariff object) {
                return object.getWorkStart() == workStart && object.getWorkEnd() == workEnd;
            }
        });
    }

    /**
     * Draws a section title on the city page of the non-Business types: the day heading at
     * position 1, the night heading at 6, and additional services at 12. As with the footer, the
     * value view is hidden and cleared.
     */
    private void setSectionHeader(final ViewHolder holder, Rate.RateType rateType, int page, int position) {
        holder.desc.setVisibility(View.VISIBLE);
        holder.value.setVisibility(View.GONE);
        holder.value.setText("");

        String desc = null;
        switch ( rateType ) {
            case Econom:
            case Comfort:
            case Minivan:
                if ( page == 0 && position == 1 ) desc = holder.context.getString(R.string.DAY_8_20);
                else if ( page == 0 && position == 6 ) desc = holder.context.getString(R.string.DAY_21_7);
                else if ( page == 0 && position == 12 ) desc = holder.context.getString(R.string.ADDITIONAL_SERVICES);
                break;
        }

        Typeface typeFace = Typeface.createFromAsset(holder.context.getAssets(), "fonts/RobotoSlab-Regular.ttf");
        Spannable spannable = new SpannableString(desc);
        spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", typeFace), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(holder.context, R.color.colorAccentDark)), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Section titles use slab regular in the dark accent color at 18 dip, between the 16 of
        // rows and the 20 of the table header.
        spannable.setSpan(new AbsoluteSizeSpan(18, true), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.desc.setText(spannable);
    }

    /**
     * Chooses the title at the top of each page. Page 0 shows a city title specific to each rate
     * type. Every other page shows the same airport title for all four types.
     */
    private void setTableHeader(final ViewHolder holder, Rate.RateType rateType, int page) {
        holder.desc.setVisibility(View.VISIBLE);
        holder.value.setVisibility(View.GONE);
        holder.value.setText("");

        String desc = null;
        switch ( rateType ) {
            case Econom:
                if ( page == 0 ) desc = holder.context.getString(R.string.TARIFF_CITY_LITE);
                else desc = holder.context.getString(R.string.TARIFF_AIRPORT);
                break;
            case Comfort:
                if ( page == 0 ) desc = holder.context.getString(R.string.TARIFF_CITY);
                else desc = holder.context.getString(R.string.TARIFF_AIRPORT);
                break;
            case Minivan:
                if ( page == 0 ) desc = holder.context.getString(R.string.TARIFF_CITY_MINIVAN);
                else desc = holder.context.getString(R.string.TARIFF_AIRPORT);
                break;
            case Business:
                if ( page == 0 ) desc = holder.context.getString(R.string.TARIFF_BUSSINESS_CITY);
                else desc = holder.context.getString(R.string.TARIFF_AIRPORT);
                break;
        }

        // The table header has the same font and color as the section headers but is larger, at 20
        // dip.
        Typeface typeFace = Typeface.createFromAsset(holder.context.getAssets(), "fonts/RobotoSlab-Regular.ttf");
        Spannable spannable = new SpannableString(desc);
        spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", typeFace), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(holder.context, R.color.colorAccentDark)), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan(20, true), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.desc.setText(spannable);
    }

    @Override
    public int getItemCount() {
        switch ( mRate.getRateType() ) {
            case Econom:
                return mPage == 0 ? 14 : 8;
            case Comfort:
                return mPage == 0 ? 14 : 8;
            case Minivan:
                return mPage == 0 ? 14 : 8;
            case Business:
                return mPage == 0 ? 6 : 8;
        }

        // Reached for rate types not listed above, which then show an empty list.
        return 0;
    }

    /**
     * Holds the description and value text views plus the context that the builders use for
     * resources and assets. Both views are looked up once, when the holder is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView desc;
        public final TextView value;
        public Context context;

        public ViewHolder(View view, Context context) {
            super(view);
            desc = view.findViewById(R.id.desc);
            value = view.findViewById(R.id.value);
            this.context = context;
        }

        @Override
        public String toString() {
            // Adds the value view's current text to the default description, so a logged holder
            // shows which price it holds.
            return super.toString() + " '" + value.getText() + "'";
        }
    }

    /**
     * Empties and refills the same list object the constructor received, then rebinds every row. A
     * full rebind is needed because rows find their tariffs by work start and end, so any row may
     * change.
     */
    public void refill(ArrayList<RosTaxiTariff> tariffs) {
        mValues.clear();
        mValues.addAll(tariffs);
        notifyDataSetChanged();
    }

    public Rate getRate() {
        return mRate;
    }

    /**
     * No notify call is made here. Rows already on screen and the item count keep the old rate
     * type until the adapter is told to rebind.
     */
    public void setRate(Rate rate) {
        mRate = rate;
    }

    /**
     * Indexes the tariff list directly. That order is unrelated to the row positions used by
     * onBindViewHolder, and an index outside the list throws.
     */
    public RosTaxiTariff getItem(int position) {
        return mValues.get(position);
    }
}
