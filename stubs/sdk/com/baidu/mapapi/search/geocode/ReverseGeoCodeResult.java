// Stand-in for the Baidu Map SDK reverse geocoding result.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

	public static class AddressComponent {
		public String province;
		public String city;
	}

	AddressComponent addressDetail;

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}
}
