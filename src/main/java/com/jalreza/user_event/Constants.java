/*
 * Names shared by the user-event code. They cover the keys written into an event's default JSON
 * object, the timestamp pattern used for both install time and send time, and the public values
 * that callers pass as event names and payment rates.
 */
package com.jalreza.user_event;

public final class Constants {

    private Constants() {
    }

    /**
     * These are package-visible only, so code outside the package sets these fields through the
     * Builder methods rather than by key.
     */
    protected static final String EVENT = "EVENT";
    protected static final String CATEGORY = "CATEGORY";
    protected static final String EPISODE = "EPISODE";
    protected static final String INSTALL_DATETIME = "INSTALL_DATETIME";
    protected static final String PAYMENT_AMOUNT = "PAYMENT_AMOUNT";
    protected static final String PAYMENT_RATE = "PAYMENT_RATE";
    protected static final String TIMESTAMP = "TIMESTAMP";
    protected static final String TITLE = "TITLE";
    protected static final String USER_NAME = "USER_NAME";
    protected static final String MEDIA_SYMBOL = "MEDIA_SYMBOL";

    /**
     * A date format pattern string.
     */
    protected static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ssZ";

    /**
     * イベントの定義を保持する。
     */
    public static final class Event {

        private Event() {
        }

        /**
         * Pass these to Builder.build as the event name. build also accepts any other non-empty
         * string.
         */
        public static final String INSTALL = "INSTALL";
        public static final String LAUNCH = "LAUNCH";

        public static final String PAYMENT = "PAYMENT";
        public static final String FAVORITE = "FAVORITE";
        public static final String OFFER_WALL = "OFFER_WALL";

        public static final String START_READING = "START_READING";
        public static final String FINISH_READING = "FINISH_READING";
    }

    /**
     * payment rate
     *
     */
    public static final class PaymentRate {

        private PaymentRate() {
        }

        /**
         * Values for Builder.setPaymentRate, which stores whatever string it receives.
         */
        public static final String LOW = "LOW";
        public static final String MEDIUM = "MEDIUM";
        public static final String HEAVY = "HEAVY";
        public static final String NO = "NO";
    }
}
