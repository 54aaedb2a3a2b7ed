// Stand-in for the maker's model library (com.braronor.model), which no registry serves.
package com.braronor.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Organisation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private Map<Lang, String> name;
	private Map<Lang, String> address;
	private String tradeMark;
	private List<String> phones;
	private List<String> emails;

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

	public String getTradeMark() {
		return tradeMark;
	}

	public void setTradeMark(String tradeMark) {
		this.tradeMark = tradeMark;
	}

	public List<String> getPhones() {
		return phones;
	}

	public void setPhones(List<String> phones) {
		this.phones = phones;
	}

	public List<String> getEmails() {
		return emails;
	}

	public void setEmails(List<String> emails) {
		this.emails = emails;
	}

}
