// Stand-in for the maker's model library (com.braronor.model), which no registry serves.
package com.braronor.model;

import java.io.Serializable;
import java.util.Date;

public class Segment implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String tripRresourceId;
	private String number;
	private Route route;
	private Locality departure;
	private Locality arrival;
	private Date departureDate;
	private Date arrivalDate;
	private Organisation carrier;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTripRresourceId() {
		return tripRresourceId;
	}

	public void setTripRresourceId(String tripRresourceId) {
		this.tripRresourceId = tripRresourceId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Locality getDeparture() {
		return departure;
	}

	public void setDeparture(Locality departure) {
		this.departure = departure;
	}

	public Locality getArrival() {
		return arrival;
	}

	public void setArrival(Locality arrival) {
		this.arrival = arrival;
	}

	public Date getDepartureDate() {
		return departureDate;
	}

	public void setDepartureDate(Date departureDate) {
		this.departureDate = departureDate;
	}

	public Date getArrivalDate() {
		return arrivalDate;
	}

	public void setArrivalDate(Date arrivalDate) {
		this.arrivalDate = arrivalDate;
	}

	public Organisation getCarrier() {
		return carrier;
	}

	public void setCarrier(Organisation carrier) {
		this.carrier = carrier;
	}

}
