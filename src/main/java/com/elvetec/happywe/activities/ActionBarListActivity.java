package com.elvetec.happywe.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An AppCompat activity built around a list: the content view set by the subclass must hold a
 * ListView with id android:id/list, whose clicks and long clicks go to the two hooks.
 */
public class ActionBarListActivity extends AppCompatActivity {

	private ListView mListView;
	private ListAdapter mAdapter;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mListView = (ListView) findViewById(android.R.id.list);
		if (mListView == null) {
			return;
		}
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick((ListView) parent, view, position, id);
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return onListItemLongClick((ListView) parent, view, position, id);
			}
		});
	}

	public ListView getListView() {
		return mListView;
	}

	public ListAdapter getListAdapter() {
		return mAdapter;
	}

	public void setListAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		mListView.setAdapter(adapter);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	protected boolean onListItemLongClick(ListView l, View v, int position, long id) {
		return false;
	}
}
