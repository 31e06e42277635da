/*
 * Shows a horizontal strip of place categories plus a search field for one end of the current
 * order, either pickup or destination, chosen by the ORDER_PARAM argument. Touching the search
 * field opens AddressSearchActivity, pre-filled with that end's current address. Picking a
 * category replaces the child fragment in innerContainer: favourites for Love, nearby places for
 * Near, and a predefined list for Metro, Airport and Train. Each child is given the same order
 * end, and predefined lists also get the category ordinal.
 */
package ru.evnotor.nexi.nexitaxi.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.solovyev.android.views.llm.LinearLayoutManager;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.activities.AddressSearchActivity;
import ru.evnotor.nexi.nexitaxi.adapters.PlacesAdapter;
import ru.evnotor.nexi.nexitaxi.adapters.SelectableAdapter;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;

public class PlaceFragment extends Fragment implements SelectableAdapter.OnItemClickListener {
    public static final String FRAGMENT_TAG = "PlaceFragment";
    /**
     * Used both as the startActivityForResult request code and as the "request_code" extra, so the
     * search activity sees the same value.
     */
    public static final int ACTIVITY_SEARCH_CODE = 105;
    /**
     * Argument keys shared with the child fragments, which read them back with getInt.
     */
    public static final String ORDER_PARAM = "order_param";
    public static final String PLACE_PARAM = "place_param";
    private Order.OrderParam orderParam;
    /**
     * Last chosen category. setCurrentParam compares it by reference, so picking the same object
     * again does nothing.
     */
    private PlacesAdapter.PlaceParams currentParam;
    private EditText mSearchEditText;
    private TextView mNoAddressTextView;
    protected RecyclerView.LayoutManager mPlacesLayoutManager;
    protected PlacesAdapter mPlacesAdapter;
    protected RecyclerView mPlacesRecyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set before this runs; a missing ORDER_PARAM key reads as 0.
        int param = getArguments().getInt(ORDER_PARAM);
        setOrderParam(Order.OrderParam.valueOf(param));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        View view = inflater.inflate(R.layout.fragment_place, container, false);

        mSearchEditText = view.findViewById(R.id.searchEditText);
        // On ACTION_DOWN this opens the search screen and returns true. That consumes the touch,
        // so the EditText's own touch handling is skipped and the field works as a button. Other
        // actions fall through to the EditText.
        mSearchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    Intent intent = new Intent(getActivity(), AddressSearchActivity.class);

                    // The enum is sent as its ordinal so the receiving activity can rebuild it.
                    intent.putExtra("orderparam", getOrderParam().ordinal());
                    // Needs an active profile with a current order. Any value other than From uses
                    // the destination address.
                    if(getOrderParam() == Order.OrderParam.From) {
                        intent.putExtra("address_text", NexiApplication.getActiveProfile().getCurrentOrder().getFrom().getAddress());
                    } else {
                        intent.putExtra("address_text", NexiApplication.getActiveProfile().getCurrentOrder().getTo().getAddress());
                    }
                    intent.putExtra("request_code", ACTIVITY_SEARCH_CODE);
                    startActivityForResult(intent, ACTIVITY_SEARCH_CODE);

                    handled = true;
                }

                return handled;
            }
        });
        mSearchEditText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);

        mPlacesRecyclerView = view.findViewById(R.id.placesRecyclerView);

        mPlacesAdapter = new PlacesAdapter(this);
        mPlacesRecyclerView.setAdapter(mPlacesAdapter);

        // Horizontal strip of categories.
        mPlacesLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mPlacesRecyclerView.setLayoutManager(mPlacesLayoutManager);
        // Runs 500 ms later, once the adapter has items, and scrolls so the middle of the strip
        // sits near the start. With 10 items, mid is 5 and the list jumps to position 3. The list
        // is shown only after that jump.
        mPlacesRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int mid = mPlacesAdapter.getItemCount()/2;
                mPlacesRecyclerView.scrollToPosition(mid - 2);
                mPlacesRecyclerView.setVisibility(View.VISIBLE);
            }
        }, 500);

        mNoAddressTextView = view.findViewById(R.id.noAddressTextView);
        // The font is read from assets each time the view is created.
        Typeface RobotoSlabRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoSlab-Regular.ttf");

        String defaultText = getString(R.string.ENTER_ADDRESS_OR_CHOOSE_FROM_LIST);
        Spannable spannableText = new SpannableString(defaultText);
        int accentColor = ContextCompat.getColor(getContext(), R.color.colorAccentDefault);
        // Both spans cover the whole hint text, giving it the slab font and the accent colour.
        spannableText.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabRegular), 0, defaultText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(new ForegroundColorSpan(accentColor), 0, defaultText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mNoAddressTextView.setText(spannableText);

        return view;
    }

    @Override
    public void onPause(){
        super.onPause();

        // Drops focus from the search field when the screen leaves the foreground.
        mSearchEditText.clearFocus();
    }

    public void setOrderParam(Order.OrderParam orderParam) {
        this.orderParam = orderParam;
    }

    public Order.OrderParam getOrderParam() {
        return orderParam;
    }

    @Override
    public boolean onListItemClick(int position) {
        // The tapped item is looked up from the adapter by position and handled like any other
        // category change.
        setCurrentParam(mPlacesAdapter.getItem(position));

        return false;
    }

    @Override
    public void onListItemLongClick(int position) {/* DO NOTHING */}

    /**
     * Does nothing if newParam is the same reference as the current one. The fragment swap is
     * posted to the search field's queue, so it runs later. That is why the activity and its
     * fragment manager are checked again inside the runnable.
     */
    public void setCurrentParam(final PlacesAdapter.PlaceParams newParam) {
        if(currentParam != newParam) {
            currentParam = newParam;

            mSearchEditText.post(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = getActivity();
                    if(activity != null) {
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        if(!fragmentManager.isDestroyed()) {
                            // The "enter address" hint is hidden before the switch, so it
                            // disappears for any category, even one with no case below.
                            mNoAddressTextView.setVisibility(View.INVISIBLE);

                            switch (newParam.getParam()) {
                                case Love:
                                    FavoritePlacesFragment favoritesFragment = new FavoritePlacesFragment();

                                    Bundle bundle = new Bundle();
                                    // The child gets the same order end as this fragment, by
                                    // ordinal.
                                    bundle.putInt(ORDER_PARAM, orderParam.ordinal());
                                    favoritesFragment.setArguments(bundle);

                                    // commitAllowingStateLoss lets the swap go through even after
                                    // the activity has saved its state; the swap is then lost if
                                    // that state is restored.
                                    fragmentManager.beginTransaction().replace(R.id.innerContainer, favoritesFragment, "FavoritePlacesFragment").commitAllowingStateLoss();

                                    break;
                                case Near:
                                    NearByFragment nearByFragment = new NearByFragment();

                                    bundle = new Bundle();
                                    bundle.putInt(ORDER_PARAM, orderParam.ordinal());
                                    nearByFragment.setArguments(bundle);

                                    fragmentManager.beginTransaction().replace(R.id.innerContainer, nearByFragment, "NearByFragment").commitAllowingStateLoss();

                                    break;
                                case Metro:
                                case Airport:
                                case Train:
                                    PredefinedPlacesFragment predefinedPlacesFragment = new PredefinedPlacesFragment();

                                    bundle = new Bundle();
                                    bundle.putInt(ORDER_PARAM, orderParam.ordinal());
                                    // PredefinedPlacesFragment decodes this with
                                    // Place.PlaceParam.valueOf, so the ordinal has to match that
                                    // enum.
                                    bundle.putInt(PLACE_PARAM, newParam.getParam().ordinal());
                                    predefinedPlacesFragment.setArguments(bundle);

                                    fragmentManager.beginTransaction().replace(R.id.innerContainer, predefinedPlacesFragment, PredefinedPlacesFragment.FRAGMENT_TAG).commitAllowingStateLoss();

                                    break;
                            }
                        }

                    }
                }
            });
        }
    }
}
