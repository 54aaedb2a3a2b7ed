// Stand-in for the maker's concurrency library (com.braronor.concurrent), which no registry serves.
package com.braronor.concurrent;

public interface BasePoolType {

	int getSize();

	String name();

}
