/*
 * Builds the profile menu rows for a RecyclerView. There is one row per ProfileCellType value,
 * optionally leaving one out, and each row shows a localized label in a light condensed typeface
 * beside a grey icon. The constructor and both refill overloads rebuild the params list from the
 * enum's ordinals and notify the view. The adapter reports a fixed 1000 rows and maps each
 * position back to a real row through getActualPosition, so the few real rows repeat down the
 * list.
 */
package ru.evnotor.nexi.nexitaxi.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;

public class ProfileParamsAdapter extends RecyclerView.Adapter<ProfileParamsAdapter.ViewHolder> {

    /**
     * Holds the real rows. Every position the view asks for is wrapped into this list's range
     * before it is used as an index.
     */
    private List<ProfileCellTypeParams> params = new ArrayList<>();

    public ProfileParamsAdapter(ProfileCellType excludeParam){
        // SizeOfEnumProfileCellType is a sentinel whose ordinal, 2, counts the real values, so the
        // loop visits only Tariff and History. An excludeParam of null or the sentinel therefore
        // excludes nothing, while excluding Tariff leaves the single row History.
        for (int i = 0; i < ProfileCellType.SizeOfEnumProfileCellType.ordinal(); i++) {
            if(ProfileCellType.valueOf(i) != excludeParam){
                ProfileCellTypeParams p = new ProfileCellTypeParams();
                p.setParam(ProfileCellType.valueOf(i));
                params.add(p);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_param, parent,
                false);
        // Return a new holder instance
        return new ViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // With no rows a position cannot be wrapped and params.get would throw, so the holder is
        // left unbound.
        if(params.size() > 0){

            ProfileCellTypeParams cellParams = params.get(getActualPosition(position));
            String name = "";

            // Values other than Tariff and History leave name empty and keep whatever icon the
            // recycled holder last showed.
            switch (cellParams.getParam()) {
                case Tariff:
                    name = holder.getContext().getString(R.string.TARIFFS);
                    holder.getParamImageView().setImageResource(R.drawable.payment_grey);
                    break;
                case History:
                    name = holder.getContext().getString(R.string.ORDER_HISTORY);
                    holder.getParamImageView().setImageResource(R.drawable.history_order_grey);
                    break;
                default: break;
            }

            // The typeface is loaded from the app assets on every bind, and the span below covers
            // the whole label.
            Typeface RobotoCondensedLight = Typeface.createFromAsset(holder.getContext().getAssets(), "fonts/RobotoCondensed-Light.ttf");

            Spannable spannable = new SpannableString(name);
            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, name.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.getParamTextView().setText(spannable);
        }
    }

    public int getActualItemCount(){
        return params.size();
    }

    public int getActualItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public long getActualItemId(int position){
        return super.getItemId(position);
    }

    /**
     * Reports 1000 rows however many are real, so scrolling keeps cycling through params;
     * onBindViewHolder and getItem wrap positions back into range.
     */
    @Override
    public int getItemCount() {
        return 1000;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(getActualPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(getActualPosition(position));
    }

    public ProfileCellTypeParams getItem(int position){
        return params.get(getActualPosition(position));
    }

    /**
     * Positions below the real count pass through unchanged and larger ones wrap by modulo. For
     * example, with two rows position 5 becomes 5 % 2 = 1, which is History. With zero rows the
     * position is returned as is.
     */
    public int getActualPosition(int position){
        int actualPosition = position;
        int actualCount = getActualItemCount();
        if(position >= actualCount && actualCount > 0){
            actualPosition = position % actualCount;
        }
        return actualPosition;
    }

    public void refill(List<ProfileCellTypeParams> newItems){
        // Copies newItems into the existing list rather than keeping the caller's list, then
        // notifyDataSetChanged makes every visible row rebind.
        if(params != null){
            params.clear();
            params.addAll(newItems);
            notifyDataSetChanged();
        }
    }

    public void refillIfNeeded() {
        // Rebuilds the full list only when the real count differs from the two enum values, for
        // example after refill(Tariff) left one row; with both rows present it does nothing.
        if(getActualItemCount() != ProfileCellType.SizeOfEnumProfileCellType.ordinal()){
            ArrayList<ProfileCellTypeParams> ps = new ArrayList<>();
            for (int i = 0; i < ProfileCellType.SizeOfEnumProfileCellType.ordinal(); i++) {
                ProfileCellTypeParams p = new ProfileCellTypeParams();
                p.setParam(ProfileCellType.valueOf(i));
                ps.add(p);
            }
            this.refill(ps);
        }
    }

    /**
     * Builds the same list the constructor does, holding all real types except excludeParam, and
     * swaps it in through refill(List).
     */
    public void refill(ProfileCellType excludeParam){

        ArrayList<ProfileCellTypeParams> ps = new ArrayList<>();
        for (int i = 0; i < ProfileCellType.SizeOfEnumProfileCellType.ordinal(); i++) {
            if(ProfileCellType.valueOf(i) != excludeParam){
                ProfileCellTypeParams p = new ProfileCellTypeParams();
                p.setParam(ProfileCellType.valueOf(i));
                ps.add(p);
            }
        }

        this.refill(ps);
    }

    public enum ProfileCellType {
        Tariff, History, SizeOfEnumProfileCellType;

        /**
         * Overloads the enum's built-in valueOf(String) with an ordinal lookup. 0 and 1 give the
         * real values, and any other int, negative ones included, gives the sentinel.
         */
        public static ProfileCellType valueOf(int type) {
            switch (type) {
                case 0: return Tariff;
                case 1: return History;
                default: return SizeOfEnumProfileCellType;
            }
        }
    }

    /**
     * Looks up the row's text and icon views once at creation, and keeps the parent's context for
     * strings, assets and drawables.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        private final TextView paramTextView;
        private final ImageView paramImageView;
        private final Context context;

        public ViewHolder(Context context, View itemView) {
            super(itemView);

            paramTextView = itemView.findViewById(R.id.paramTextView);
            paramImageView = itemView.findViewById(R.id.paramImageView);

            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public TextView getParamTextView() {
            return paramTextView;
        }

        public ImageView getParamImageView() {
            return paramImageView;
        }
    }

    /**
     * Being a non-static inner class, each instance is tied to an enclosing adapter; it carries
     * only the row's cell type.
     */
    public class ProfileCellTypeParams{

        private ProfileCellType param;

        public ProfileCellType getParam() {
            return param;
        }

        public void setParam(ProfileCellType param) {
            this.param = param;
        }
    }
}
