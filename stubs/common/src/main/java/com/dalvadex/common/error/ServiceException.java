// Stand-in for the maker's library com.dalvadex.common: the unchecked error of a failed service
// call.
package com.dalvadex.common.error;

public class ServiceException extends RuntimeException {

    public ServiceException() {
        super();
    }
}
