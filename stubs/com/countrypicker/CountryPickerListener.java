/*
 * Stand-in for the country picker library the app was built with (no registry serves it): the
 * callback of a pick.
 */
package com.countrypicker;

public interface CountryPickerListener {

	/**
	 * @param name the country's name, as listed
	 * @param code its ISO 3166 two-letter code
	 */
	void onSelectCountry(String name, String code);
}
