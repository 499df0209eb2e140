// Stand-in for the Baidu Map SDK GeoCoder. reverseGeoCode hands the lookup to the device's
// android.location.Geocoder (made by SDKInitializer.initialize) and delivers the result to
// the listener on the main thread. No address found gives RESULT_NOT_FOUND; a failing lookup
// service gives NETWORK_ERROR.
package com.baidu.mapapi.search.geocode;

import java.io.IOException;
import java.util.List;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener mListener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		mListener = listener;
	}

	/**
	 * Returns nothing here, while the Baidu GeoCoder returns a boolean telling whether the request
	 * was sent.
	 */
	public void reverseGeoCode(ReverseGeoCodeOption option) {
		final double lat = option.location.latitude;
		final double lng = option.location.longitude;
		final Geocoder geocoder = SDKInitializer.getGeocoder();
		if (Build.VERSION.SDK_INT >= 33) {
			geocoder.getFromLocation(lat, lng, 1, new Geocoder.GeocodeListener() {
				@Override
				public void onGeocode(List<Address> addresses) {
					deliver(toResult(addresses));
				}

				@Override
				public void onError(String errorMessage) {
					deliver(failed(SearchResult.ERRORNO.NETWORK_ERROR));
				}
			});
		} else {
			new Thread() {
				public void run() {
					ReverseGeoCodeResult result;
					try {
						result = toResult(geocoder.getFromLocation(lat, lng, 1));
					} catch (IOException e) {
						result = failed(SearchResult.ERRORNO.NETWORK_ERROR);
					}
					deliver(result);
				}
			}.start();
		}
	}

	private static ReverseGeoCodeResult toResult(List<Address> addresses) {
		if (addresses == null || addresses.isEmpty()) {
			return failed(SearchResult.ERRORNO.RESULT_NOT_FOUND);
		}
		Address a = addresses.get(0);
		ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		result.addressDetail = new ReverseGeoCodeResult.AddressComponent();
		String province = a.getAdminArea() != null ? a.getAdminArea() : "";
		// Municipalities (e.g. 北京市) may come with no locality; the province then is the city.
		String city = a.getLocality() != null ? a.getLocality()
				: a.getSubAdminArea() != null ? a.getSubAdminArea() : province;
		result.addressDetail.province = province;
		result.addressDetail.city = city;
		return result;
	}

	private static ReverseGeoCodeResult failed(SearchResult.ERRORNO error) {
		ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		result.error = error;
		return result;
	}

	private void deliver(final ReverseGeoCodeResult result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onGetReverseGeoCodeResult(result);
			}
		});
	}
}
