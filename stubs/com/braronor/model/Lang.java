// Stand-in for the maker's model library (com.braronor.model), which no registry serves.
package com.braronor.model;

public enum Lang {

	EN, RU

}
