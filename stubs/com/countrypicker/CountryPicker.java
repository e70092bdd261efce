/*
 * Stand-in for the country picker library the app was built with (no registry serves it): a
 * search field over a list of country names; a tap on one reports its name and ISO code. The
 * names come from java.util.Locale.
 */
package com.countrypicker;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class CountryPicker extends LinearLayout {

	private CountryPickerListener listener;

	/**
	 * @param codes the ISO 3166 two-letter codes of the countries to list
	 */
	public CountryPicker(Context context, Collection<String> codes) {
		super(context);
		setOrientation(VERTICAL);
		final Map<String, String> codeByName = new TreeMap<String, String>();
		for (String code : codes) {
			codeByName.put(new Locale("", code).getDisplayCountry(), code);
		}
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				new ArrayList<String>(codeByName.keySet()));
		EditText search = new EditText(context);
		search.setHint(android.R.string.search_go);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				adapter.getFilter().filter(s);
			}
		});
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
				String name = adapter.getItem(position);
				if (listener != null) {
					listener.onSelectCountry(name, codeByName.get(name));
				}
			}
		});
		addView(search, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(list, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setListener(CountryPickerListener listener) {
		this.listener = listener;
	}
}
