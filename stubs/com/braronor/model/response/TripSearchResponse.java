// Stand-in for the maker's model library (com.braronor.model), which no registry serves.
package com.braronor.model.response;

import com.braronor.model.Locality;
import com.braronor.model.Organisation;
import java.util.Map;

public class TripSearchResponse {

	private Map<String, Locality> localities;
	private Map<String, Organisation> organisations;

	public Map<String, Locality> getLocalities() {
		return localities;
	}

	public void setLocalities(Map<String, Locality> localities) {
		this.localities = localities;
	}

	public Map<String, Organisation> getOrganisations() {
		return organisations;
	}

	public void setOrganisations(Map<String, Organisation> organisations) {
		this.organisations = organisations;
	}

}
