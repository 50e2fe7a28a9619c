package com.solsatra.android.GAND.GloftMPL3.S400x240;

/**
 * Stand-in for the seller's purchase service behind the game's buy screens (regions, then a list
 * of offers, each bought by SMS or over HTTP). It has one region, one SMS offer and two HTTP
 * offers; the SMS offer goes out through PaySMS, an HTTP offer through PurchaseRequest to the
 * billing server that the setting "billing.server.url" names; nothing is ever paid.
 * Its status: 0 before start; 6 after the first start (nothing bought; registered, so the game
 * opens its code screen); 5 after a later start, such as the code screen's retry (the HTTP offers);
 * 1 while a purchase is out, then 3 (unpaid) or 2 (paid). A 6 or a 3 is answered once, after which
 * the service starts over.
 */
final class Platform {
    static final String URL_SETTING = "billing.server.url";
    private static int status;
    private static boolean started;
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
        status = started ? 5 : 6;
        requestStatus = status;
        started = true;
    }

    static int getStatus() {
        if (status == 1) {
            status = getRequestStatus();
        }
        int answer = status;
        if (status == 6 || status == 3) {
            status = 0;
        }
        return answer;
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
        } else if (requestStatus == 1 && PaySMS.timedOut) {
            requestStatus = 3;
        }
        return requestStatus;
    }

    static String[] getEntries() {
        return new String[] {"SMS"};
    }

    static String[] getAlternateEntries() {
        return new String[] {"offer1", "offer2"};
    }

    static boolean sendEntry(String entry) {
        if (!PaySMS.buy(System.getProperty("billing.sms.number", "5550100"), "BUY " + entry)) {
            return false;
        }
        status = requestStatus = 1;
        return true;
    }

    static boolean sendAlternateEntry(String entry) {
        String url = System.getProperty(URL_SETTING);
        if (url == null) {
            return false;
        }
        request = new PurchaseRequest();
        request.requestPurchase(url, entry, "1", "EUR", "game", "");
        status = requestStatus = 1;
        return true;
    }

    /** Reached only after a paid purchase, which never happens here. */
    static int getRewardLevel() {
        return 0;
    }
}
