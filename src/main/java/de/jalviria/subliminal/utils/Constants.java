package de.jalviria.subliminal.utils;

public class Constants {
    public static final boolean LOG_ENABLED = false;
    /** test switches: they stay false */
    public static final boolean TEST_FREE_TRIAL = false;
    public static final boolean TEST_SPECIALS = false;
    public static final boolean TEST_DAY_ENABLED = false;

    /** modules a user without premium may use */
    public static final int[] STARTER_MODULES = {2, 10, 13, 20, 310, 501};

    /** backend base addresses; the system property "subliminal.backend" (e.g. http://127.0.0.1:8080) replaces both hosts */
    private static final String BACKEND = System.getProperty("subliminal.backend");
    public static final String API_URL = BACKEND == null ? "https://backend.example/api/" : BACKEND + "/api/";
    public static final String DOWNLOAD_URL = BACKEND == null ? "https://downloads.example/api/getFile" : BACKEND + "/api/getFile";

    /** store product ids: [0] an older id still accepted, [1] the id queried and bought */
    public static class PREMIUM_VERSION {
        public static final String[] PREMIUM_MONTHLY_SKU = {"premium_monthly", "premium_monthly_2020"};
        public static final String[] PREMIUM_YEARLY_SKU = {"premium_yearly", "premium_yearly_2020"};
        public static final String[] PREMIUM_LIFETIME_SKU = {"premium_lifetime", "premium_lifetime_2020"};
    }
}
