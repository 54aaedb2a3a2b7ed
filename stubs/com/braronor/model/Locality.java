// Stand-in for the maker's model library (com.braronor.model), which no registry serves.
package com.braronor.model;

import java.io.Serializable;
import java.util.Map;

public class Locality implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private Map<Lang, String> name;
	private Map<Lang, String> address;
	private String details;
	private String timezone;
	private Double latitude;
	private Double longitude;
	private Locality parent;

	public String getName(Lang lang) {
		return name == null ? null : name.get(lang);
	}

	public String getAddress(Lang lang) {
		return address == null ? null : address.get(lang);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(Map<Lang, String> name) {
		this.name = name;
	}

	public void setAddress(Map<Lang, String> address) {
		this.address = address;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Locality getParent() {
		return parent;
	}

	public void setParent(Locality parent) {
		this.parent = parent;
	}

}
