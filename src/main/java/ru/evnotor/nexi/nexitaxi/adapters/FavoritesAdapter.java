/*
 * Bridges a support-library CursorAdapter to a RecyclerView to list saved favourite addresses,
 * with one extra footer row holding an add button after the last favourite. The cursor arrives
 * through swapCursor. Binding moves the cursor to the row, stores the holder in mViewHolder, and
 * lets the CursorAdapter's bindView call back into that holder. Swiping a row away deletes it
 * through dbOpenHelper and requeries the cursor. Taps and long presses on favourite rows go to the
 * fragment, which must implement SelectableAdapter.OnItemClickListener.
 */
package ru.evnotor.nexi.nexitaxi.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.database.dbOpenHelper;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;
import ru.evnotor.nexi.nexitaxi.views.ItemTouchHelperAdapter;

/**
 * Adapter used to show the list of favorite addresses with an add button at the end.
 */
public class FavoritesAdapter<T> extends SelectableAdapter<FavoritesAdapter<T>.ViewHolder> implements ItemTouchHelperAdapter {

    /**
     * The two view-type codes returned by getItemViewType and compared when holders are created
     * and bound.
     */
    private static final int TYPE_FOOTER = -0x7FFFFFFF;
    private static final int TYPE_ITEM = -0x7FFFFFFE;
    /**
     * The holder being bound right now; onBindViewHolder sets it just before bindView, which is
     * given no view of its own.
     */
    private FavoritesAdapter<T>.ViewHolder mViewHolder;
    protected CursorAdapter mCursorAdapter;
    protected final Context mContext;
    private final SelectableAdapter.OnItemClickListener mListener;

    public FavoritesAdapter(Fragment fragment) {
        // The cast throws ClassCastException if the fragment does not implement the listener.
        mListener = (SelectableAdapter.OnItemClickListener) fragment;
        mContext = fragment.getContext();
        // Starts with no cursor, so the list stays empty until swapCursor supplies one.
        setupCursorAdapter(null, 0, R.layout.item_address_place, false);
    }

    /**
     * newView inflates the given layout; bindView ignores its view argument and binds through
     * mViewHolder instead.
     */
    protected void setupCursorAdapter(Cursor c, int flags, final int resource, final boolean attachToRoot) {
        mCursorAdapter = new CursorAdapter(mContext, c, flags) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(resource, parent, attachToRoot);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                mViewHolder.bindCursor(cursor);
            }
        };
    }

    public void swapCursor(Cursor cursor) {
        // CursorAdapter.swapCursor does not close the previous cursor; the full notify then
        // redraws every row and the footer.
        mCursorAdapter.swapCursor(cursor);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // getCount is 0 without a cursor, so an empty or missing cursor shows no rows and no
        // footer; 3 favourites give 4 items.
        int count = mCursorAdapter.getCount();
        if (count > 0) count++;
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The position just past the last cursor row is the footer: with 3 favourites, that is
        // position 3.
        return (position == mCursorAdapter.getCount()) ? TYPE_FOOTER : TYPE_ITEM;
    }

    protected void setViewHolder(ViewHolder viewHolder) {
        mViewHolder = viewHolder;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        ViewHolder holder;
        if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(context).inflate(R.layout.add_button, parent, false);
            holder = new ViewHolder(view, context, viewType);
        }
        else {
            // Row views come from the CursorAdapter's newView, using the layout passed to
            // setupCursorAdapter.
            holder = new ViewHolder(mCursorAdapter.newView(mContext, mCursorAdapter.getCursor(), parent), context, viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // For the footer the position equals the count, so the move fails and the footer's
        // bindCursor reads nothing.
        mCursorAdapter.getCursor().moveToPosition(position);
        // Must come before bindView, which binds through mViewHolder.
        setViewHolder(holder);
        mCursorAdapter.bindView(null, mContext, mCursorAdapter.getCursor());
    }

    /**
     * Sets the text in the light typeface and the given colour over its whole length.
     */
    private void setText(Context context, TextView textView, String text, int color) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Light.ttf");
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", typeface),
                0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(color),
                0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
    }

    /**
     * Returns the shared cursor moved to the row, unmoved if it is closed, or null if there is
     * none; any later move by binding changes the row it points at.
     */
    public Cursor getItem(int position) {
        Cursor cursor = mCursorAdapter.getCursor();
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToPosition(position);
        }
        return cursor;
    }

    /**
     * Returning false refuses every drag to reorder.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return false;
    }

    @Override
    public void onItemDismiss(int position) {
        Cursor cursor = getItem(position);
        // Deletes by the row's _ID in the database and requeries the cursor, so the count already
        // lacks the row when its removal is announced; the footer goes with the last favourite.
        int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
        SQLiteDatabase db = NexiApplication.getDB();
        dbOpenHelper.removeFavorite(db, id);
        cursor.requery();
        // With one favourite there are two items; deleting it leaves a count of 0, so positions 0
        // and 1 are removed together.
        notifyItemRangeRemoved(position, mCursorAdapter.getCount() == 0 ? 2 : 1);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public int viewType;
        public TextView displayName;
        public TextView value;
        public ImageView trash;
        public Context context;

        public ViewHolder(View view, Context context, int viewType) {
            super(view);
            this.viewType = viewType;
            // The footer only looks up its add button and gets no click listeners here.
            if (viewType == TYPE_FOOTER) {
                value = view.findViewById(R.id.addButton);
            } else {
                displayName = view.findViewById(R.id.id);
                value = view.findViewById(R.id.content);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }
            // Looked up for both kinds of row; it stays null if the inflated layout has no view
            // with that id.
            trash = view.findViewById(R.id.trash);
            this.context = context;
        }

        public void bindCursor(Cursor c) {
            if (viewType != TYPE_FOOTER) {
                String name = c.getString(c.getColumnIndex("name"));
                String address = c.getString(c.getColumnIndex("address"));
                // With a name, the name is shown above the address, which is drawn in gray.
                // Without one, the address takes the name's place and the second line is hidden
                // but keeps its space.
                if (!TextUtils.isEmpty(name)) {
                    setText(context, displayName, name, ContextCompat.getColor(
                            context, R.color.colorAccentDark));
                    displayName.setVisibility(View.VISIBLE);
                    setText(context, value, address, ContextCompat.getColor(context, R.color.gray));
                    value.setVisibility(View.VISIBLE);
                } else {
                    setText(context, displayName, address, ContextCompat.getColor(
                            context, R.color.colorAccentDark));
                    displayName.setVisibility(View.VISIBLE);
                    value.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public String toString() {
            // Appends the second text line, or the add button's text for the footer.
            return super.toString() + " '" + value.getText() + "'";
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) mListener.onListItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (mListener != null) mListener.onListItemLongClick(getAdapterPosition());
            return true;
        }
    }
}
