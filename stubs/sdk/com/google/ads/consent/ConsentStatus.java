/* Stand-in for Google's consent library status (not served by the registries here). */
package com.google.ads.consent;

/**
 * Only UNKNOWN; the real enum also has PERSONALIZED and NON_PERSONALIZED.
 */
public enum ConsentStatus { UNKNOWN }
