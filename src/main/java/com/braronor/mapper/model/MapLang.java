/*
 * Serializable bean that pairs an optional language with a string map. Jackson skips unknown JSON
 * fields when reading it, and clear() resets the object.
 */
package com.braronor.mapper.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.braronor.model.Lang;

import java.io.Serializable;
import java.util.Map;

/**
 * Значения маппинга на одном языке; без языка - свойства маппинга
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class MapLang implements Serializable {

	private static final long serialVersionUID = 4217306694418520511L;

	private Lang lang;
	private Map<String, String> value;

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}

	public Map<String, String> getValue() {
		return value;
	}

	public void setValue(Map<String, String> value) {
		this.value = value;
	}

	/**
	 * The map is emptied in place before the reference is dropped, so any other holder of the same
	 * map instance also sees it empty.
	 */
	public void clear() {
		lang = null;
		if (value != null) {
			value.clear();
			value = null;
		}
	}

}
