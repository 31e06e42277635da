/*
 * Edits the free-text comment of the current order, with buttons that append preset phrases. The
 * EditText is the single store: its watcher re-splits the text into the comments list and
 * broadcasts the joined result as comments_update. Typed edits, preset buttons and the comment
 * loaded in onResume all pass through that watcher. A button adds its phrase to the list, rewrites
 * the field from the list and broadcasts once more.
 */
package ru.evnotor.nexi.nexitaxi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.utils.StringUtil;

public class CommentsFragment extends Fragment implements View.OnClickListener {
	public static final String FRAGMENT_TAG = "CommentsFragment";
	/**
	 * Used to join the items in the broadcast and in the field, and as the split pattern; a phrase
	 * containing it becomes two items when the field is re-read.
	 */
	public static final String SEPARATOR = "; ";

	private EditText commentsEditText;
	/**
	 * Rebuilt from the field text on every edit, so onClick appends to what the field currently
	 * shows.
	 */
	private ArrayList<String> comments;
	private LocalBroadcastManager mLocalBroadcastManager;

	private Button buttonEntrance;
	private Button buttonAnimals;
	private Button buttonBuster;
	private Button buttonPaymentTerminal;
	private Button buttonFordGalaxy;
	private Button buttonSkiBicycle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		comments = new ArrayList<>();

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_comments, container, false);

		commentsEditText = view.findViewById(R.id.commentsEditText);
		commentsEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// The typed text is the source of truth: it is re-split on every edit and replaces
				// the list, so manual edits and button additions stay in step. A trailing
				// separator leaves an empty last item only if followed by spaces. split drops
				// trailing empty strings; an empty field gives an empty list, not one empty item.
				String[] coms = s.length() == 0 ? new String[0] : s.toString().split(SEPARATOR);
				comments = new ArrayList<>(Arrays.asList(coms));
				setComments();
			}
		});

		buttonEntrance = view.findViewById(R.id.buttonEntrance);
		buttonEntrance.setOnClickListener(this);

		buttonAnimals = view.findViewById(R.id.buttonAnimals);
		buttonAnimals.setOnClickListener(this);

		buttonBuster = view.findViewById(R.id.buttonBuster);
		buttonBuster.setOnClickListener(this);

		buttonPaymentTerminal = view.findViewById(R.id.buttonPaymentTerminal);
		buttonPaymentTerminal.setOnClickListener(this);

		buttonFordGalaxy = view.findViewById(R.id.buttonFordGalaxy);
		buttonFordGalaxy.setOnClickListener(this);

		buttonSkiBicycle = view.findViewById(R.id.buttonSkiBicycle);
		buttonSkiBicycle.setOnClickListener(this);

		setHasOptionsMenu(false);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Loaded on each resume; setText fires the watcher, which rebuilds the list and
		// broadcasts. An empty order comment leaves the field as it was.
		String comment = NexiApplication.getActiveProfile().getCurrentOrder().getComment();
		if (!TextUtils.isEmpty(comment)) {
			commentsEditText.setText(comment);
		}
	}

	private void setComments() {
		Intent intent = new Intent("comments_update");
		// The joined list travels under the description extra.
		intent.putExtra("description", StringUtil.join(comments, SEPARATOR));
		mLocalBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onClick(View view) {
		// An id outside the switch adds nothing but still rewrites the field and broadcasts.
		switch (view.getId())
		{
			case R.id.buttonEntrance:
				comments.add(getString(R.string.entrance));
				break;

			case R.id.buttonAnimals:
				comments.add(getString(R.string.animals_transportation));
				break;

			case R.id.buttonBuster:
				comments.add(getString(R.string.buster));
				break;

			case R.id.buttonPaymentTerminal:
				comments.add(getString(R.string.payment_terminal));
				break;

			case R.id.buttonFordGalaxy:
				comments.add(getString(R.string.ford_galaxy));
				break;

			case R.id.buttonSkiBicycle:
				comments.add(getString(R.string.ski_bicycle));
				break;
		}

		// The setText inside updateComments already fires the watcher, which re-splits the field
		// and broadcasts; setComments then sends the same description once more.
		updateComments();
		setComments();
	}

	private void updateComments() {
		StringBuilder builder = new StringBuilder();

		for (String comment : comments)
		{
			// Each item, the last included, is followed by the separator, so items a and b give
			// "a; b; ", ready for the next phrase.
			builder.append(comment).append(SEPARATOR);
		}

		String text = builder.toString();
		commentsEditText.setText(text);
		// The cursor moves to the end so typing continues after the last separator.
		commentsEditText.setSelection(text.length());
	}
}
