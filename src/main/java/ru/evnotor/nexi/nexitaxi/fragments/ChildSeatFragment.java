/*
 * Lets the user pick a child's age for the current order from a horizontal list of numbers that
 * snaps its nearest item to the center. The starting age is read from the active profile's current
 * order in onCreate. After layout, a delayed task scrolls that age to the center and only then
 * shows the list. While the list moves, a scroll listener scales each item and switches its font
 * by its distance from the center. A tap only starts a scroll; once scrolling goes idle, the
 * centered item's value goes through setAge, which updates the label, sends a local broadcast and
 * stores the age.
 */
package ru.evnotor.nexi.nexitaxi.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import org.solovyev.android.views.llm.LinearLayoutManager;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.activities.OrderParamsActivity;
import ru.evnotor.nexi.nexitaxi.adapters.AgesAdapter;
import ru.evnotor.nexi.nexitaxi.adapters.SelectableAdapter;
import ru.evnotor.nexi.nexitaxi.listeners.RecyclerItemClickListener;
import ru.evnotor.nexi.nexitaxi.utils.RecyclerViewUtil;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;

public class ChildSeatFragment extends Fragment implements SelectableAdapter.OnItemClickListener {
	public static final String FRAGMENT_TAG = "ChildSeatFragment";

    protected RecyclerView mAgesRecyclerView;
    protected AgesAdapter mAgesAdapter;
    private Typeface RobotoSlabRegular;
    private Typeface RobotoSlabLight;
	private TextView mChildAgeTextView;
	protected LinearLayoutManager mAgesLayoutManager;
	/**
	 * Last age passed to setAge, or the order's value before the first call; setAge compares
	 * against it to detect a change from 0 to a positive age.
	 */
	private int age;
	private LocalBroadcastManager mLocalBroadcastManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read once per fragment instance, so a recreated view starts from the value last stored
		// by setAge.
		age = NexiApplication.getActiveProfile().getCurrentOrder().getSv_child_chair();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_child_seat, container, false);

		setHasOptionsMenu(false);

		RobotoSlabRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoSlab-Regular.ttf");
		RobotoSlabLight = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoSlab-Light.ttf");

		mChildAgeTextView = view.findViewById(R.id.childAgeTextView);

		// Called with the same value that this.age already holds, so it refreshes the label and
		// broadcasts but cannot open the dialog.
		setAge(age);

		mAgesRecyclerView = view.findViewById(R.id.agesRecyclerView);
		// Hidden so the list is not seen at position 0 before the delayed task below scrolls it to
		// the current age.
		mAgesRecyclerView.setVisibility(View.INVISIBLE);
		mAgesAdapter = new AgesAdapter(this);
		mAgesRecyclerView.setAdapter(mAgesAdapter);
		mAgesLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		mAgesRecyclerView.setLayoutManager(mAgesLayoutManager);
		mAgesRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				final android.support.v7.widget.LinearLayoutManager layoutManager = (android.support.v7.widget.LinearLayoutManager) mAgesRecyclerView.getLayoutManager();
				// The range test below accepts completely visible positions from first to last
				// inclusive; a partly visible or off-screen item is scrolled to directly.
				int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
				int lastVisiblePos = layoutManager.findLastCompletelyVisibleItemPosition();

				// A tap on a visible item moves the selection one step towards it
				if (((firstVisiblePos - 1) < position) && (position < (lastVisiblePos + 1))) {
					View centerView = RecyclerViewUtil.getCenterView(mAgesRecyclerView);
					int curPos = mAgesRecyclerView.getChildAdapterPosition(centerView);

					// Compared with the item nearest the center, a tap to its left scrolls towards
					// the first visible item and any other tap (the center item included) towards
					// the last visible one; the idle handler then snaps whichever item ends
					// nearest the center.
					final int direction = (position < curPos)? -1 : 1;

					if (direction == -1) {
						mAgesRecyclerView.smoothScrollToPosition(layoutManager.findFirstVisibleItemPosition());
					} else {
						mAgesRecyclerView.smoothScrollToPosition(layoutManager.findLastVisibleItemPosition());
					}
				} else {
					mAgesRecyclerView.smoothScrollToPosition(position);
				}
			}
		}));
		mAgesRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// Runs once motion stops: the item nearest the center is snapped exactly onto it
				// and its value becomes the new age; NO_POSITION, for a view with no adapter
				// position, is skipped.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					View centerView = RecyclerViewUtil.getCenterView(mAgesRecyclerView);
					RecyclerViewUtil.scrollToView(mAgesRecyclerView, centerView);

					int posParam = mAgesRecyclerView.getChildAdapterPosition(centerView);
					if(posParam != RecyclerView.NO_POSITION) {
						setAge(mAgesAdapter.getItem(posParam));
					}
				}
			}

			@Override
			public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
				// The width of child 0 is used for every item. padding is the left edge of a
				// centered item and padding2 is the list's midpoint; for a 1000 px list with 200
				// px items, padding is 400 and padding2 is 500.
				int childCount = mAgesRecyclerView.getChildCount();
				int childWidth = mAgesRecyclerView.getChildAt(0).getWidth();
				int padding = (mAgesRecyclerView.getWidth() - childWidth)/2;
				int padding2 = mAgesRecyclerView.getWidth()/2;

				// Items shrink and switch to the light font as they move away from the center
				for (int i=0; i < childCount; i++) {
					final View v = recyclerView.getChildAt(i);
					// With the pivot at the bottom, items shrink towards their bottom edge rather
					// than their middle.
					v.setPivotY(v.getHeight());
					final TextView text = (TextView)v;
					String sText = text.getText().toString();
					final Spannable spannable = new SpannableString(sText);

					// Left half: scaleRate is how far, in item widths, the item sits left of the
					// centered slot, capped at 1, so the scale runs from 1.0 to 0.75; in the
					// example a left edge of 300 gives rate 0.5 and scale 0.875. The item keeps
					// the regular font while its right edge is past the midpoint.
					if (v.getLeft() <= padding) {
						float scaleRate = 0.0f;

						if (v.getLeft() >= (padding - v.getWidth())) {
							scaleRate = (padding - v.getLeft()) * 1.0f/v.getWidth();
						} else {
							scaleRate = 1.0f;
						}
						v.setScaleX(1.0f - 0.25f*scaleRate);
						v.setScaleY(1.0f - 0.25f*scaleRate);

						if (v.getLeft() > (padding2 - v.getWidth())) {
							spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabRegular), 0, sText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabLight), 0, sText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					} else {
						// Right half: the rate is the item's overlap with the centered slot, whose
						// right edge is width - padding (600 in the example). A left edge of 500
						// gives rate 0.5 and scale 0.875, and any left edge beyond 600 keeps rate
						// 0 and scale 0.75. The item keeps the regular font while its left edge is
						// before the midpoint.
						float scaleRate = 0.0f;

						if (v.getLeft() <= (recyclerView.getWidth() - padding)) {
							scaleRate = (recyclerView.getWidth() - padding - v.getLeft()) * 1.0f / v.getWidth();
						}
						v.setScaleX(0.75f + 0.25f*scaleRate);
						v.setScaleY(0.75f + 0.25f*scaleRate);

						if (v.getLeft() < (recyclerView.getWidth() - padding2)) {
							spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoSlabRegular), 0, sText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoSlabLight), 0, sText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}

					// The text is replaced on a later pass of the message loop, not inside the
					// scroll callback.
					text.post(new Runnable() { public void run() {
						text.setText(spannable);
					}});
				}
			}
		});
		mAgesRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int childCount = mAgesRecyclerView.getChildCount();
				// With an odd child count, the middle child (index 2 of 5) counts as centered and
				// gets full size and the regular font; with an even count no child does, and every
				// child gets the light font at 0.75.
				final int center = (childCount % 2 != 0) ? childCount/2 : -1;

				for (int i=0; i < childCount; i++) {
					final View v0 = mAgesRecyclerView.getChildAt(i);
					if (v0 != null) {
						v0.setPivotY(v0.getHeight());
						final TextView text = (TextView) v0;
						String sText = text.getText().toString();
						final Spannable spannable = new SpannableString(sText);

						if (i == center) {
							spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoSlabRegular), 0, sText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							v0.setScaleX(1.0f);
							v0.setScaleY(1.0f);
						} else {
							spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoSlabLight), 0, sText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							v0.setScaleX(0.75f);
							v0.setScaleY(0.75f);
						}

						text.post(new Runnable() { public void run() {
							text.setText(spannable);
						}});
					}
				}
			}
		});
		mAgesRecyclerView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Center the list on the current age
				int agesCount = mAgesAdapter.getItemCount();
				// Assumes item values rise by one per position. If the middle item holds t = 5 and
				// age is 3, position moves back by 2 to the item holding 3.
				int position = agesCount/2;
				int t = mAgesAdapter.getItem(position);
				position += age - t;

	            View child = mAgesRecyclerView.getChildAt(0);
		        int childWidth = 0;
		        if (child != null) {
		            childWidth = child.getMeasuredWidth();
		        }

				// The offset puts the item's left edge half an item short of the midpoint, which
				// centers it. If no child is laid out, childWidth stays 0 and the left edge lands
				// on the midpoint.
				mAgesLayoutManager.scrollToPositionWithOffset(position, mAgesLayoutManager.getWidth()/2 - childWidth/2);

				mAgesRecyclerView.setVisibility(View.VISIBLE);
			}
		}, 5);

		return view;
	}

	/**
	 * Adapter click callbacks do nothing; taps are handled by the touch listener on the
	 * RecyclerView.
	 */
	@Override
	public boolean onListItemClick(int position) {
		return false;
	}

	@Override
	public void onListItemLongClick(int position) {
	}

	/**
	 * The label is rebuilt only while the fragment has a context; the broadcast and the stored age
	 * change either way.
	 */
	private void setAge(int age) {
		Context context = getContext();
		if (context != null) {
			Typeface RobotoCondensedLight = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Light.ttf");
			String ageLabel;
			// The suffix string is chosen for 1, for 2 to 4, or for any other count, and 0 shows
			// the bare label. Age 3 formats as the CHILD_AGE string, then "(3 ", then the YEAR234
			// string and ")".
			switch (age) {
				case 0:
					ageLabel = getString(R.string.CHILD_AGE);
					break;
				case 1:
					ageLabel = String.format(new Locale("ru-RU"), "%s (%d %s)", getString(R.string.CHILD_AGE), age, getString(R.string.YEAR1));
					break;
				case 2:
				case 3:
				case 4:
					ageLabel = String.format(new Locale("ru-RU"), "%s (%d %s)", getString(R.string.CHILD_AGE), age, getString(R.string.YEAR234));
					break;
				default:
					ageLabel = String.format(new Locale("ru-RU"), "%s (%d %s)", getString(R.string.CHILD_AGE), age, getString(R.string.YO));
					break;
			}

			Spannable sText = new SpannableString(ageLabel);
			int rgbColor = ContextCompat.getColor(context, R.color.colorAccentDefault);

			sText.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoCondensedLight), 0, ageLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sText.setSpan(new ForegroundColorSpan(rgbColor), 0, ageLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			mChildAgeTextView.setText(sText);
		}

		// Sent on every call, including the initial one from onCreateView, with the age under the
		// child_seat extra.
		Intent intent = new Intent("child_seat_update");
		intent.putExtra("child_seat", age);
		mLocalBroadcastManager.sendBroadcast(intent);

		// Only a change from 0 to a positive age opens dialog 15, and only when the host is
		// OrderParamsActivity. this.age is assigned after this check, so here it still holds the
		// previous value.
		if (this.age == 0 && age > 0) {
			Activity activity = getActivity();
			if (activity != null) {
				if (activity instanceof OrderParamsActivity) {
					((OrderParamsActivity) activity).showDialogById(15);
				}
			}
		}

		this.age = age;
	}
}
