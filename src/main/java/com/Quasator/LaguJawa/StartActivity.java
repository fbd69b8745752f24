/*
 * Builds the start screen's list in code from TITLES, then maps a tapped row's position to an
 * action. The first SCREENS.length rows start the activity named at that position in SCREENS. The
 * next row opens the first store link, and any row after it opens the second.
 */
package com.Quasator.LaguJawa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: lists the nine playlist screens by their titles, then the two store links.
 */
public class StartActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Class names relative to the app's package. Their order must match the first nine TITLES,
	 * since onItemClick indexes both by the same position.
	 */
	private static final String[] SCREENS = {"Audio277552", "Audio277553", "Audio277554", "Audio277555",
			"Audio277558", "Audio277559", "Audio277561", "Audio277562", "Audio277563"};
	/**
	 * Two entries longer than SCREENS: positions 9 and 10 are the store links.
	 */
	private static final int[] TITLES = {R.string.Audio277552_activity_title, R.string.Audio277553_activity_title,
			R.string.Audio277554_activity_title, R.string.Audio277555_activity_title, R.string.Audio277558_activity_title,
			R.string.Audio277559_activity_title, R.string.Audio277561_activity_title, R.string.Audio277562_activity_title,
			R.string.Audio277563_activity_title, R.string.Market235057_title, R.string.Market235058_title};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MarketUtils.store = getString(R.string.market_store);

		List<String> entries = new ArrayList<>();
		for (int title : TITLES) {
			entries.add(getString(title));
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < SCREENS.length) {
			// Example: position 2 starts the package name plus ".Audio277554", so each screen
			// class must sit in the package named by getPackageName().
			startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
		} else if (position == SCREENS.length) {
			new Market235057().runIntent(this);
		} else {
			new Market235058().runIntent(this);
		}
	}
}
