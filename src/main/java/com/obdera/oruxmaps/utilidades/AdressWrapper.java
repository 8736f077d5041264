/*
 * Joins the non-null parts of an Android Address into one string separated by commas, from feature
 * name through to country; a null address yields an empty string.
 */
package com.obdera.oruxmaps.utilidades;

import android.location.Address;

public class AdressWrapper {

	public String extrae(Address ad) {
		if (ad==null) return "";
		StringBuilder sb = new StringBuilder();
		String val;
		val = ad.getFeatureName();
		if (val!=null){
			sb.append(val).append(", ");
		}
		val = ad.getThoroughfare();
		if (val!=null){
			sb.append(val).append(", ");
		}
		val = ad.getSubThoroughfare();
		if (val!=null){
			sb.append(val).append(", ");
		}
		val = ad.getLocality();
		if (val!=null){
			sb.append(val).append(", ");
		}
		val = ad.getSubLocality();
		if (val!=null){
			sb.append(val).append(", ");
		}
		val = ad.getPostalCode();
		if (val!=null){
			sb.append(val).append(", ");
		}
		// The country is appended without a separator, so when it is null the text ends with a
		// comma and a space.
		val = ad.getCountryName();
		if (val!=null){
			sb.append(val);
		}
		return sb.toString();
	}
}
