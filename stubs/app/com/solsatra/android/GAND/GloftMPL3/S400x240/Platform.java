package com.solsatra.android.GAND.GloftMPL3.S400x240;

/**
 * Stand-in for the seller's purchase service behind the game's buy screens (regions, then a list
 * of offers, each bought by SMS or over HTTP). It has one region and one offer of each kind; the
 * SMS offer goes out through PaySMS, the HTTP offer through PurchaseRequest to the billing server
 * that the setting "billing.server.url" names; nothing is ever paid.
 */
final class Platform {
    static final String URL_SETTING = "billing.server.url";
    private static int status;
    private static int requestStatus = 4;
    private static PurchaseRequest request;

    static boolean isAvailable() {
        return true;
    }

    static String getName(int region) {
        return "Local";
    }

    static String getDetail(int entry) {
        return "";
    }

    static void select(int region) {
    }

    static void start(String languageCode) {
        status = 6;
    }

    static int getStatus() {
        return status;
    }

    static int getErrorCode() {
        return 0;
    }

    /** Registered: the unlock check of the title (state 33, status 6) opens the code screen 30, as StartupCheck says. */
    static boolean isRegistered() {
        return true;
    }

    static int getRequestStatus() {
        if (request != null && request.checkResult()) {
            requestStatus = request.getStatus() == 0 ? 2 : 3;
            request = null;
        }
        return requestStatus;
    }

    static String[] getEntries() {
        return new String[] {"SMS"};
    }

    static String[] getAlternateEntries() {
        return new String[] {"HTTP"};
    }

    static boolean sendEntry(String entry) {
        if (!PaySMS.buy(System.getProperty("billing.sms.number", "5550100"), "BUY " + entry)) {
            return false;
        }
        requestStatus = 1;
        return true;
    }

    static boolean sendAlternateEntry(String entry) {
        String url = System.getProperty(URL_SETTING);
        if (url == null) {
            return false;
        }
        request = new PurchaseRequest();
        request.requestPurchase(url, entry, "1", "EUR", "game", "");
        requestStatus = 1;
        return true;
    }

    /** Reached only after a paid purchase, which never happens here. */
    static int getRewardLevel() {
        return 0;
    }
}
