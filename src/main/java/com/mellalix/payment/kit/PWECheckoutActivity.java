/*
 * Runs a hosted checkout page in a WebView and turns its outcome into an activity result for the
 * calling app. onCreate reads access_key and pay_mode from the launching intent, validates them,
 * registers the JavaScript bridges and loads the pay page for the environment chosen by pay_mode;
 * a failure shows an error dialog instead. While the page runs, PWEWebViewClient records the
 * current URL and passes UPI, PSP, intent-scheme and other app links to outside apps, and
 * PWEPaymentStatus turns JSON sent by gateway pages into a result. Back navigation steps through
 * the WebView history, or asks whether to cancel; cancelling calls a cancel endpoint or reports a
 * bank back press. Each result is delivered through sendResponseToMerchant, which sets the result
 * and finishes.
 */
package com.mellalix.payment.kit;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import datamodels.PWEStaticDataModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PWECheckoutActivity extends AppCompatActivity {

    /**
     * Defaults last only when the intent has no extras at all; getParameters overwrites both from
     * the extras, possibly with null.
     */
    String access_key = "", pay_mode = "production";
    /**
     * Starts as the static REST base URL and is replaced in loadPaymentPage by the URL for
     * pay_mode; isGatewayPage and sendUserCancelRequest read it afterwards, so both follow
     * whichever environment was loaded.
     */
    String base_url = PWEStaticDataModel.REST_BASE_URL;
    boolean isBackRedirection = false;
    private PWEGeneralHelper generalHelper;
    /**
     * Filled by validatePaymentParameters and getParameters for the error dialog; when both
     * parameters are bad, the pay_mode check runs last and its text replaces the access_key text.
     */
    private String client_error = "", client_error_description = "";
    /**
     * Package parsed from the latest intent-scheme URL by extractBajajUpiUrl and passed straight
     * to handleUPIRedirection; it keeps its last value until the next such link.
     */
    private String upiPackageName = "";
    private String error_json_response = "";
    /**
     * Set when any page whose URL mentions submitInitiatePayment starts loading, and never
     * cleared; after that, cancelling reports bank_back_pressed instead of calling the cancel
     * endpoint.
     */
    private boolean isSubmitInitiated = false;
    /**
     * Volatile because onPageStarted writes it on the UI thread, while the JavaScript bridge
     * methods, which the WebView calls on its own background thread, read it through
     * isGatewayPage.
     */
    private volatile String pageUrl = "";

    WebView webview_pwe_payment;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwecoupons);

        FrameLayout frameLayout = findViewById(R.id.frame_layout);
        // Pads the container by the system bar heights so the WebView is not drawn under the
        // status or navigation bar; returning the insets unchanged lets child views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(frameLayout, (v, insets) -> {
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBarsInsets.top, 0, systemBarsInsets.bottom);
            return insets;
        });

        generalHelper = new PWEGeneralHelper (this);
        // Without a connection nothing is loaded, and the dialog's button finishes the activity
        // with error_server_error.
        if (PWEGeneralHelper.isInternetAvailable(this)) {
            // initViews must run first because it looks up webview_pwe_payment, which the
            // following lines configure.
            initViews();
            // When getParameters rejects a value it shows its own dialog, and the same value then
            // fails validatePaymentParameters, which shows another.
            getParameters();

            webview_pwe_payment.setWebChromeClient(new WebChromeClient() {
                // Returning true marks every console message as handled, so the page's console
                // output is not logged.
                public boolean onConsoleMessage(ConsoleMessage cmsg) {
                    return true;
                }
            });

            webview_pwe_payment.setWebViewClient(new PWEWebViewClient());
            if (validatePaymentParameters()) {
                // Bridges are added before loadUrl so that the first page load already exposes
                // them to its scripts.
                initializeJavaScriptInterfaces();
                loadPaymentPage(webview_pwe_payment, access_key);
            } else {
                showErrorDialog(client_error, client_error_description, "retry_fail_error");
            }

        } else {
            showErrorDialog(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.NO_INTERNET_CONNECTION_TEXT, "error_server_error");
        }
        // On Android 13 and later the platform back callback is registered, and on older versions
        // the AndroidX dispatcher; both go to handleBackNavigation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    new OnBackInvokedCallback() {
                        @Override
                        public void onBackInvoked() {
                            // Respond to the back invoked event.
                            handleBackNavigation ();
                        }
                    }
            );
        } else {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    handleBackNavigation ();
                }
            });
        }
    }

    /**
     * Both names map to separate PWEPaymentStatus objects, so a page can report through either
     * name with the same behaviour.
     */
    private void initializeJavaScriptInterfaces() {
        addJavaScriptInterface(new PWEPaymentStatus(), "PwePayStatus");
        addJavaScriptInterface(new PWEPaymentStatus(), "blobHandler");
    }
    /**
     * Returns false if access_key is empty or pay_mode is not prod, production, test or dev.
     * client_error is set before any check, so it holds even on success. A null access_key makes
     * equals throw, and the catch counts that as a failure of that field.
     */
    private boolean validatePaymentParameters() {
        client_error = "Invalid Parameter";
        boolean isSuccess = true;
        try {
            if (access_key.equals("") || access_key.isEmpty() || access_key == null)
            {
                isSuccess = false;
                client_error_description = " access_key ,";
            }
        } catch (Exception | Error e) {
            isSuccess = false;
            client_error_description = " access_key ,";
        }
        try {
            // && binds tighter than ||, so this reads as null or none of the four allowed values.
            // Example: "sandbox" fails all four equals calls, so the description becomes pay_mode.
            if (pay_mode == null || !pay_mode.equals("prod") && !pay_mode.equals("production") && !pay_mode.equals("test") && !pay_mode.equals("dev"))
            {
                isSuccess = false;
                client_error_description = " pay_mode ";
            }
        } catch (Exception | Error e) {
            isSuccess = false;
            client_error_description = " pay_mode ";
        }
        return isSuccess;
    }
    /**
     * Copies the two extras into the fields and checks them early; when the intent has no extras
     * nothing happens, and validatePaymentParameters judges the defaults.
     */
    private void getParameters() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                access_key = extras.getString("access_key");
                // A missing pay_mode extra gives null here; the equals call below then throws a
                // NullPointerException, which the generic catch reports as a parse error.
                pay_mode = extras.getString("pay_mode");
                // access_key is checked first, so when both values are bad only the access_key
                // message appears.
                if (access_key == null || access_key.isEmpty()) {
                    throw new IllegalArgumentException("access_key is null or empty");
                }
                if (!pay_mode.equals("prod") && !pay_mode.equals("production") && !pay_mode.equals("test") && !pay_mode.equals("dev")) {
                    throw new IllegalArgumentException("Invalid pay_mode");
                }
            } catch (IllegalArgumentException iae) {
                client_error_description = iae.getMessage();
                showErrorDialog (client_error, client_error_description, "retry_fail_error");
            }
            catch (Exception | Error e) {
                client_error_description = "Unable to parse parameters: " + e.getMessage();
                showErrorDialog (client_error, client_error_description, "retry_fail_error");
            }
        }
    }
    /**
     * Enables JavaScript, DOM storage and script-opened windows for the pay page; the long-click
     * listener returns true, which consumes long presses so the WebView shows no selection or
     * context menu.
     */
    private void initViews() {
        webview_pwe_payment = findViewById(R.id.webview_pwe_payment);
        WebSettings webSettings = webview_pwe_payment.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webview_pwe_payment.setHapticFeedbackEnabled(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webview_pwe_payment.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }
    private void addJavaScriptInterface(Object object, String name) {
        webview_pwe_payment.addJavascriptInterface(object, name);
    }
    /**
     * Builds base_url + /v2/pay/ + access_key, with the base taken from pay_mode, then appends
     * platform, OS, challan and SDK query parameters, each percent-encoded by Uri.Builder. The
     * parameters hide the fields of the same names. Example: release 14 gives
     * os_version=Android-14.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadPaymentPage(WebView webview_pwe_payment, String access_key) {
        @SuppressLint("HardwareIds") String platform_identifier = PWEGeneralHelper.identifyPlatform();
        // Reassigning base_url here also moves isGatewayPage and the cancel endpoint to this
        // environment.
        base_url = generalHelper.getPweAPIBaseURL (pay_mode);
        String os_version =  Build.VERSION.RELEASE;
        Uri loadUrl = Uri.parse(base_url + "/v2/pay/" + access_key)
                .buildUpon()
                .appendQueryParameter("platform_identifier", platform_identifier)
                .appendQueryParameter("os_version", "Android-" + os_version)
                .appendQueryParameter("enableChallanInSDK", "1")
                .appendQueryParameter("sdk_version", "v2_01_26")
                .build();
        webview_pwe_payment.loadUrl(loadUrl.toString());
    }
    /**
     * Returns fallback both when the key is missing and when its value is JSON null; otherwise
     * returns the value as text. Example: {"success":null} with fallback "" gives "".
     */
    public static String optString(JSONObject jsonObject, String key, String fallback) {
        // JSON null values would otherwise come back as the text "null"
        if (jsonObject.isNull(key))
            return fallback;
        else
            return jsonObject.optString(key, fallback);
    }
    /**
     * Reads "success" when that key is present, otherwise "status", as text. A boolean success of
     * false becomes the string "false", and a missing status gives "".
     */
    private String getTransactionStatus(JSONObject responseJsonObj) {
        try {
            String key;
            if(responseJsonObj.has("success")){
                key = "success";
            } else {
                key = "status";
            }
            return responseJsonObj.optString(key);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Maps the page's status text to a result string and code; only success and pending finish
     * with RESULT_OK, and every other value, unknown ones included, finishes with RESULT_CANCELED.
     * The page's JSON goes back unchanged as payment_response. Example: a boolean success of true
     * reads as "true", which no case matches, so the result is payment_failed.
     */
    private void handleTransactionStatus(JSONObject responseJsonObj, String pwe_payment_response) {
        String result = "";
        int resultCode = RESULT_CANCELED;
        switch (getTransactionStatus(responseJsonObj)) {
            case "success":
                result = "payment_successfull";
                resultCode = RESULT_OK;
                break;
            case "failure":
                result = "payment_failed";
                break;
            case "failed":
                result = "payment_failed";
                break;
            case "pending":
                result = "payment_pending";
                resultCode = RESULT_OK;
                break;
            case "dropped":
                result = "user_cancelled";
                break;
            case "false":
                result = "trxn_not_allowed";
                break;
            case "userCancelled":
                result = "user_cancelled";
                break;
            case "bounced":
                result = "trxn_not_allowed";
                break;
            default:
                result = "payment_failed";
        }
        sendResponseToMerchant(result, pwe_payment_response, resultCode);
    }
    /**
     * Builds {"error":..., "error_msg":...} as the payment_response and finishes with
     * RESULT_CANCELED under the given result string.
     */
    protected void sendFailedResponseMerchant(String error, String error_msg, String result) {
        JSONObject responseJson = new JSONObject();
        try {
            responseJson.put("error", error);
            responseJson.put("error_msg", error_msg);
        } catch (JSONException ignored) {
        }
        sendResponseToMerchant(result, responseJson.toString(), RESULT_CANCELED);
    }
    /**
     * Every exit of the checkout comes through here: the caller receives the result and
     * payment_response extras together with the code, and finish ends the activity.
     */
    private void sendResponseToMerchant(String result, String pwe_payment_response, int result_code) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", result);
        returnIntent.putExtra("payment_response", pwe_payment_response);
        setResult(result_code, returnIntent);
        finish();
    }

    /**
     * Each page start records its URL, which gates the JavaScript bridges, and each navigation is
     * checked against the app-link rules in a fixed order.
     */
    private class PWEWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageUrl = url;
            // Any URL containing submitInitiatePayment, on any host, sets the flag, so a later
            // cancel reports bank_back_pressed.
            if (url != null && (url.startsWith(PWEStaticDataModel.REST_BASE_URL + "/webservice/submitInitiatePayment/") ||
                    url.contains(PWEStaticDataModel.REST_BASE_URL + "/webservice/submitInitiatePayment/") || url.contains("submitInitiatePayment"))) {
                isSubmitInitiated = true;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            try {
                String url = request.getUrl().toString();
                if (PWEGeneralHelper.isNullOrEmpty(url)) {
                    return false;
                }
                // Links to the host accepted by isMellalixUrl open in an external browser; if that
                // throws, the WebView loads the link itself.
                if (isMellalixUrl(url)) {
                    try {
                        openInExternalBrowser(url);
                        return true;
                    } catch (Exception e) {
                        Log.e("Exception" , e.getMessage());
                        return false;
                    }
                }
                else if (url.startsWith("upi://")) {
                    String packageName = extractPackageName(url);
                    handleUPIRedirection(url, !PWEGeneralHelper.isNullOrEmpty(packageName) ? packageName : "");
                    return true;

                } else if (url.contains("&package_name=")) {
                    String packageName = extractPackageName(url);
                    if (PWEGeneralHelper.isNullOrEmpty(packageName)) {
                        return false;
                    }
                    handleUPIRedirection(url, packageName);
                    return true;
                } else if (isAppSpecificPspUrl(url)) {
                    String packageName = getPackageForPspUrl(url);
                    handleUPIRedirection(url, !PWEGeneralHelper.isNullOrEmpty(packageName) ? packageName : "");
                    return true;
                }
                else if (url.startsWith("intent")) {
                    String uri = extractBajajUpiUrl(url);
                    if (uri!=null) {
                       handleUPIRedirection(uri, upiPackageName);
                        return true;
                    }
                    else {
                        Log.e("Exception","Failed to extract UPI URL");
                        return false;
                    }
                }
                else if (url.contains(PWEStaticDataModel.AMAZON_INTENT_URL) || url.startsWith(PWEStaticDataModel.AMAZON_INTENT_URL )) {
                    handleAmazonIntent(url);
                    return true;
                }
                else {
                    return false;
                }
            } catch (Exception e) {
                Log.e("Exception" , e.getMessage());
                return false;
            }
        }
    }
    private boolean isAppSpecificPspUrl(String url) {
        if (url == null) return false;

        String lowerCaseUrl = url.toLowerCase();
        for (String keyword : PWEStaticDataModel.PSP_KEYWORD_TO_PACKAGE.keySet()) {
            if (lowerCaseUrl.startsWith(keyword + "://")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the package of the first keyword found anywhere in the lower-cased URL, so a keyword
     * in the path or query also matches; when several keys match, the map's iteration order
     * decides.
     */
    private String getPackageForPspUrl(String url) {
        if (url == null) return null;

        String lowerCaseUrl = url.toLowerCase();
        for (Map.Entry<String, String> entry : PWEStaticDataModel.PSP_KEYWORD_TO_PACKAGE.entrySet()) {
            if (lowerCaseUrl.contains(entry.getKey()) || lowerCaseUrl.startsWith(entry.getKey() + "://")) {
                return entry.getValue();
            }
        }
        return null;
    }
    /**
     * Compares the host exactly, ignoring case: subdomains do not match, and a URL without a host
     * gives null, which equalsIgnoreCase counts as no match.
     */
    private boolean isMellalixUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            return "mellalix.in".equalsIgnoreCase(host);
        } catch (Exception e) {
            Log.e("Exception", e.getMessage());
            return false;
        }
    }

    /**
     * Any failure, such as no activity to handle the link, is rethrown as a RuntimeException; the
     * caller catches it and lets the WebView load the link.
     */
    private void openInExternalBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            throw new RuntimeException("Error: " + e.getMessage());
        }
    }
    private String extractBajajUpiUrl(String intentUrl) {
        try {
            if (intentUrl.startsWith("intent")) {

                int packageStart = intentUrl.lastIndexOf(";package=") + ";package=".length();
                upiPackageName = intentUrl.substring(packageStart, intentUrl.indexOf(';', packageStart));


                String[] parts = intentUrl.split("#Intent");
                if (parts.length > 0) {
                    String upi = parts[0];


                    return upi.replace("intent", "upi");
                }
            }
        } catch (Exception e) {
            Log.e("Exception", e.getMessage());
            return null;
        }
        return "";
    }

    /**
     * Returns null when the query lacks package_name or parsing fails; for opaque URIs such as
     * upi:pay without //, getQueryParameter throws UnsupportedOperationException, which is caught
     * here.
     */
    private String extractPackageName(String url) {
        try {
            Uri uri = Uri.parse(url);
            return uri.getQueryParameter("package_name");
        } catch (Exception e) {
            Log.e("Exception", "Error extracting package name: " + e.getMessage(), e);
            return null;
        }
    }

    /** Bank and other pages open in this WebView too; only the gateway's own pages may report. */
    private boolean isGatewayPage() {
        return pageUrl != null && pageUrl.startsWith(base_url + "/");
    }

    /**
     * Targets AMAZON_PACKAGE with no chooser; if startActivity throws, the exception reaches
     * shouldOverrideUrlLoading, which returns false so the WebView loads the link.
     */
    private void handleAmazonIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        intent.setPackage(PWEStaticDataModel.AMAZON_PACKAGE);
        startActivity(intent);
    }
    /**
     * The WebView calls these methods on a background thread, so result handling is posted to the
     * main thread; both methods first check isGatewayPage and ignore calls from other pages.
     */
    public class PWEPaymentStatus {
        @JavascriptInterface
        public void onResponse(String status_message) {
            if (!isGatewayPage()) return;
            try {
                JSONObject status_mesg_json = new JSONObject(status_message);
                if (status_mesg_json.has("fileBlob")) {
                    String responseType = status_mesg_json.optString("responseType");
                    if (responseType.equals("success")) {
                        String fileBlob = status_mesg_json.optString("fileBlob");
                        PdfModule.openBase64Pdf(PWECheckoutActivity.this, fileBlob);
                    }
                    return;
                }

                final JSONObject responseJsonObj = new JSONObject(status_message);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleTransactionStatus(responseJsonObj, status_message);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        @JavascriptInterface
        public void onErrorResponse(String status_message) {
            if (!isGatewayPage()) return;
            error_json_response = status_message;
            try {
                JSONObject responseJson = new JSONObject(status_message);
                if ( PWECheckoutActivity.optString(responseJson, "success", "").equals( "false")) {
                    final String error_title = PWECheckoutActivity.optString(responseJson, "description", "Transaction failed");
                    final String error_desc = PWECheckoutActivity.optString(responseJson, "message", PWEStaticDataModel.ERROR_DESC_STR);

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendFailedResponseMerchant(error_title, error_desc, "trxn_not_allowed");
                        }
                    }, 3000);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Posts to base_url/webservice/retryCancelled with status 1 and an empty reason. A successful
     * body goes to handleUserCancelResponse; an HTTP error or empty body only shows a toast and
     * leaves the page open. Retrofit on Android delivers these callbacks on the main thread.
     */
    private void sendUserCancelRequest() {
        Retrofit retrofit = PWERetrofitclient.getClient(base_url + "/webservice/");
        PWERetrofitApiService apiService = retrofit.create(PWERetrofitApiService.class);
        Call<ResponseBody> call = apiService.userCancelRequest(access_key, 1, "");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    Toast.makeText(PWECheckoutActivity.this, "Please try again.", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // string() consumes the body, so it can be read only once.
                    String jsonResponse = response.body().string();
                    handleUserCancelResponse(jsonResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("Exception", t.getMessage());
                // A network failure reopens the confirmation dialog, so the user can try to cancel
                // again.
                showUserConfirmationDialog ("Failed","Please check your internet connection.");
            }
        });
    }
    /**
     * Sends access_key in the request body to mobile-app/user-cancel/ under AUTOCOLLECT_BASE_URL;
     * the outcomes match sendUserCancelRequest.
     */
    private void autoCollectCancelRequest() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("access_key", access_key);

        Retrofit retrofit = PWERetrofitclient.getClient(PWEStaticDataModel.AUTOCOLLECT_BASE_URL);
        PWERetrofitApiService service = retrofit.create(PWERetrofitApiService.class);
        Call<ResponseBody> call = service.autoCollectCancelRequest(parameters);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {

                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String jsonResponse = response.body().string();
                        handleUserCancelResponse(jsonResponse);
                    } catch (IOException e) {
                        Log.e("IOException", e.toString());
                    }
                }
                else {
                    Toast.makeText(PWECheckoutActivity.this, "Please try again.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                Log.e("Exception",t.getMessage());
                showUserConfirmationDialog ("Failed","Please check your internet connection.");
            }
        });
    }

    /**
     * For autocollect keys the whole response text becomes payment_response; otherwise only
     * final_response is used, which is "" when absent, and a body that is not JSON is passed on as
     * raw text. Either way the activity finishes as user_cancelled.
     */
    private void handleUserCancelResponse(String response) {
        String statusMessage = response;
        // Outside the autocollect flow the result is wrapped in "final_response"
        if (!PWEGeneralHelper.isAutoCollectKey(access_key))
        {
            try {
                JSONObject responseJson = new JSONObject(response);
                statusMessage = responseJson.optString("final_response", "");
            } catch (JSONException e) {
                Log.e("JSONException", "Error parsing responseJson", e);
            }

        }
        sendResponseToMerchant("user_cancelled", statusMessage, RESULT_CANCELED);
    }


    /**
     * Shows a non-cancelable dialog: OK only dismisses it, and the underlined cancel link ends the
     * transaction by key type and by whether submission began. If the dialog cannot be shown, the
     * activity finishes at once with error_server_error.
     */
    protected void showUserConfirmationDialog (final String title, final String content) {
        final AlertDialog userCancelAlertDialog;
        AlertDialog.Builder builder =  new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.pwe_error_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        TextView text_error_title =  dialogView.findViewById(R.id.text_error_title);
        TextView text_error_desc = dialogView.findViewById(R.id.text_error_desc);
        Button btn_alert_ok  = dialogView.findViewById(R.id.btn_alert_ok);
        TextView btn_alert_cancel  = dialogView.findViewById(R.id.btn_alert_cancel);
        btn_alert_cancel.setPaintFlags ((btn_alert_cancel.getPaintFlags () | Paint.UNDERLINE_TEXT_FLAG));
        try {
            userCancelAlertDialog = builder.create();
            userCancelAlertDialog.show();
        } catch (Exception e) {
            sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR, "error_server_error");
            return;
        }
        // Text and listeners are set after the try, where the final dialog variable is definitely
        // assigned and can be captured by the listeners.
        text_error_title.setText(title);
        text_error_desc.setText(content);
        btn_alert_ok.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                userCancelAlertDialog.dismiss();
            }
        });
        btn_alert_cancel.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // Autocollect keys always use their own endpoint; other keys call retryCancelled
                // only before submitInitiatePayment was seen, and after that finish with
                // bank_back_pressed without a network call.
                if (PWEGeneralHelper.isAutoCollectKey(access_key)) {
                    autoCollectCancelRequest();
                } else if (!isSubmitInitiated) {
                    sendUserCancelRequest();
                } else {
                    JSONObject responseJson = new JSONObject();
                    try {
                        responseJson.put("error", PWEStaticDataModel.BANK_BACK_PRESSED_STR);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendResponseToMerchant("bank_back_pressed", responseJson.toString(), RESULT_CANCELED);
                }
                // The dialog closes while the request runs; its callback then finishes the
                // activity or reopens a dialog.
                userCancelAlertDialog.dismiss();
            }
        });
    }

    /**
     * Single-button variant: the cancel link is hidden but keeps its space, and the button
     * labelled Try Again passes the given title, description and result code to
     * sendFailedResponseMerchant, which finishes the activity.
     */
    protected void showErrorDialog (final String error_title, final String error_desc, final String result_code) {
        final AlertDialog alertDialog;
        AlertDialog.Builder builder =  new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.pwe_error_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        TextView text_error_title =  dialogView.findViewById(R.id.text_error_title);
        TextView text_error_desc = dialogView.findViewById(R.id.text_error_desc);
        Button btn_alert_ok  = dialogView.findViewById(R.id.btn_alert_ok);
        TextView btn_alert_cancel  = dialogView.findViewById(R.id.btn_alert_cancel);
        btn_alert_ok.setText("Try Again");
        btn_alert_cancel.setVisibility(View.INVISIBLE);
        try {
            alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR, "error_server_error");
            return;
        }
        text_error_title.setText(error_title);
        text_error_desc.setText(error_desc);
        btn_alert_ok.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                sendFailedResponseMerchant(error_title,error_desc, result_code);
                alertDialog.dismiss();
            }
        });
    }
    /**
     * FLAG_SECURE blocks screenshots and keeps the window out of screen recordings and non-secure
     * displays.
     */
    private void disableScreenRecording() {
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception e) {

        } catch (Error e) {

        }
    }
    /**
     * Back first walks the WebView history, so pages reached inside the checkout are undone one at
     * a time; only on the first page does it ask to cancel.
     */
    private void handleBackNavigation () {
        if (webview_pwe_payment != null && webview_pwe_payment.canGoBack()) {
            webview_pwe_payment.goBack();
        } else {
            // ask the user to confirm cancelling the transaction
            String title = "Cancel Transaction";
            String description = "Are you sure you want to cancel this transaction?";
            showUserConfirmationDialog(title, description);
        }
    }
    /**
     * A non-empty package targets that app directly; an empty one shows a "Pay with..." chooser.
     * If no activity handles the intent, startActivity throws, and the user gets a toast while the
     * checkout stays open.
     */
    private void handleUPIRedirection(String paymentUrl, String packageName) {
        try {
            Intent intent = new Intent ();
            intent.setAction (Intent.ACTION_VIEW);
            intent.setData (Uri.parse (paymentUrl));
            if (!TextUtils.isEmpty (packageName)) {
                intent.setPackage (packageName);
                startActivity (intent);
            } else {
                startActivity (Intent.createChooser (intent, "Pay with..."));
            }
        }
        catch (Exception e) {
            Log.e ("Exception :", e.toString ());
            Toast.makeText(this, "No app found for this payment. Please choose another option.", Toast.LENGTH_SHORT).show();
        }
    }
}
