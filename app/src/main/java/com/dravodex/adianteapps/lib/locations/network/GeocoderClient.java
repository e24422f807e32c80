/*
 * Looks up a street address for a latitude/longitude pair off the caller's thread and reports it
 * to a required listener. asyncGetAddress packs the coordinates into an input object and starts a
 * GetAddressTask. The task's background step asks the platform Geocoder for one result and
 * flattens it into a single string. Its onOk and onError hooks pass that string, or the failure,
 * to the listener along with the request id.
 */
package com.dravodex.adianteapps.lib.locations.network;

import android.location.Address;
import android.location.Geocoder;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.CustomAsyncTask;

import java.util.List;

public class GeocoderClient {

	public interface GeocoderClientListener {
		public void onGetAddressOk(int requestId, String address);
		public void onGetAddressError(int requestId);
	}
	
	private GeocoderClientListener listener = null;
	
	/**
	 * A null listener is rejected here, so the task callbacks can call it without a check.
	 */
	public GeocoderClient(GeocoderClientListener listener) {
		if (listener == null) {
			throw new RuntimeException("GeocoderClientListener cannot be null");
		}
		this.listener = listener;
	}
	
	/**
	 * The returned int is whatever CustomAsyncTask.executeAsync gives back for this task.
	 */
	public int asyncGetAddress(double lat, double lng) {
		GetAddressTaskInput input = new GetAddressTaskInput();
		input.lat = lat;
		input.lng = lng;
		return new GetAddressTask().executeAsync(input);
	}
	
	private class GetAddressTaskInput {
		double lat;
		double lng;
	}

	private class GetAddressTaskOutput {
		String address;
	}

	private class GetAddressTask extends CustomAsyncTask<GetAddressTaskInput, GetAddressTaskOutput> {
		
		@Override
		protected GetAddressTaskOutput executeInBackground(GetAddressTaskInput input) throws Throwable {
			GetAddressTaskOutput output = new GetAddressTaskOutput();
			output.address = "";
			Geocoder coder = new Geocoder(Configuration.getContext());
	        List<Address> addrs = coder.getFromLocation(input.lat, input.lng, 1);
	        if (addrs == null || addrs.size() == 0) {
	        	return output;
	        } else {
		        Address a = addrs.get(0);
		        output.address = getAddressString(a);
		        return output;
	        }
		}

		@Override
		protected void onError(int requestId, GetAddressTaskInput input, Throwable error) {
			listener.onGetAddressError(requestId);
		}

		@Override
		protected void onOk(int requestId, GetAddressTaskInput input, GetAddressTaskOutput output) {
			listener.onGetAddressOk(requestId, output.address);
		}
		
		private String getAddressString(Address address) {
			String addrStr = "";
			int maxIndex = address.getMaxAddressLineIndex();
			if (maxIndex > 0) {
				StringBuilder sb = new StringBuilder();
				// maxIndex is the index of the last line, so it is included
				for (int i=0; i<=maxIndex; i++) {
					if (i > 0) {
						sb.append(", ");
					}
					sb.append(address.getAddressLine(i));
				}
				addrStr = sb.toString();
			} else {
				try {
					addrStr = address.getAddressLine(0);
				} catch (Throwable t) {
				}
			}
			return addrStr;
		}
		
	}

}
