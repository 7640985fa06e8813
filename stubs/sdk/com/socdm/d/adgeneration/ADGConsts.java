/* Stand-in for the ADG ad SDK's constants (the SDK is not served by any registry). */
package com.socdm.d.adgeneration;

public class ADGConsts {
    public enum ADGErrorCode { NO_AD, NEED_CONNECTION, EXCEED_LIMIT }
}
