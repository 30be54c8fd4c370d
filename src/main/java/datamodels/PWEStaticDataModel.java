package datamodels;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The checkout kit's fixed values: the gateway's addresses, the texts of its dialogs and the
 * payment apps that it hands UPI links to. The JVM system property mellalix.pay.url, when set,
 * replaces every gateway address.
 */
public final class PWEStaticDataModel {

    private PWEStaticDataModel() {}

    private static final String PAY_URL_SETTING = System.getProperty("mellalix.pay.url");

    public static final String REST_BASE_URL = PAY_URL_SETTING != null ? PAY_URL_SETTING : "https://pay.mellalix.in";
    public static final String TEST_BASE_URL = PAY_URL_SETTING != null ? PAY_URL_SETTING : "https://testpay.mellalix.in";
    public static final String AUTOCOLLECT_BASE_URL = REST_BASE_URL + "/";

    /** Access keys of the auto-collect flow start with this. */
    public static final String AUTOCOLLECT_KEY_PREFIX = "autocollect_";

    public static final String SERVER_ERROR_STR = "Server Error";
    public static final String NO_INTERNET_CONNECTION_TEXT = "No internet connection. Please check your network and try again.";
    public static final String ERROR_DESC_STR = "Something went wrong. Please try again.";
    public static final String BANK_BACK_PRESSED_STR = "Back pressed on the bank page";

    public static final String AMAZON_INTENT_URL = "amazonpay://";
    public static final String AMAZON_PACKAGE = "in.amazon.mShop.android.shopping";

    /** UPI link schemes of payment apps, and the app that each one opens. */
    public static final Map<String, String> PSP_KEYWORD_TO_PACKAGE;

    static {
        Map<String, String> psp = new LinkedHashMap<>();
        psp.put("phonepe", "com.phonepe.app");
        psp.put("paytmmp", "net.one97.paytm");
        psp.put("tez", "com.google.android.apps.nbu.paisa.user");
        psp.put("credpay", "com.dreamplug.androidapp");
        psp.put("bhim", "in.org.npci.upiapp");
        PSP_KEYWORD_TO_PACKAGE = Collections.unmodifiableMap(psp);
    }
}
