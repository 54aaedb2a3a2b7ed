// Stand-in for the maker's concurrency library (com.braronor.concurrent), which no registry serves.
package com.braronor.concurrent;

public enum PoolType implements BasePoolType {

	LOCALITY(5);

	private final int size;

	PoolType(int size) {
		this.size = size;
	}

	@Override
	public int getSize() {
		return size;
	}

}
