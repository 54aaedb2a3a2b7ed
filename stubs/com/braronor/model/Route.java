// Stand-in for the maker's model library (com.braronor.model), which no registry serves.
package com.braronor.model;

import java.io.Serializable;
import java.util.Map;

public class Route implements Serializable {

	private static final long serialVersionUID = 1L;

	private String number;
	private Map<Lang, String> name;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Map<Lang, String> getName() {
		return name;
	}

	public void setName(Map<Lang, String> name) {
		this.name = name;
	}

}
