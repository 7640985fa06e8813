/* Stand-in for the backend SDK's exception (the SDK is not served by any registry). */
package com.solrelor.mbaas.core;

public class NCMBException extends Exception {
    public NCMBException(Exception cause) {
        super(cause);
    }
}
