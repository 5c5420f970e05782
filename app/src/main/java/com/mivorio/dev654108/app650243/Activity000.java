package com.mivorio.dev654108.app650243;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: the dashboard lists the pages by title. A click starts the page's activity, or
 * runs a store link item.
 */
public class Activity000 extends ActionBarListDashboardActivity {

	/** A list entry that is no activity, such as a store link. */
	interface Item {
		void runIntent(Context context);
	}

	/** The pages, one line each: its title, and its activity class or its Item. */
	static final Object[][] PAGES = {
			{ R.string.About56336_activity_title, About56336.class },
			{ R.string.About56338_activity_title, About56338.class },
			{ R.string.Market124167_title, (Item) new Market124167()::runIntent },
			{ R.string.Market124168_title, (Item) new Market124168()::runIntent },
			{ R.string.Audio175415_activity_title, Audio175415.class },
			{ R.string.Audio188180_activity_title, Audio188180.class },
			{ R.string.Audio188183_activity_title, Audio188183.class },
			{ R.string.Audio188184_activity_title, Audio188184.class },
			{ R.string.Audio188186_activity_title, Audio188186.class },
			{ R.string.Audio188187_activity_title, Audio188187.class },
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard_list);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[PAGES.length];
		for (int i = 0; i < PAGES.length; i++)
			titles[i] = getString((Integer) PAGES[i][0]);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object page = PAGES[position][1];
		if (page instanceof Item)
			((Item) page).runIntent(this);
		else
			startActivity(new Intent(this, (Class<?>) page));
	}
}
