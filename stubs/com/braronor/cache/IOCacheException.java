// Stand-in for the maker's cache library (com.braronor.cache), which no registry serves.
package com.braronor.cache;

public class IOCacheException extends Exception {

	private static final long serialVersionUID = 1L;

	public IOCacheException() {
	}

	public IOCacheException(Throwable cause) {
		super(cause);
	}

}
