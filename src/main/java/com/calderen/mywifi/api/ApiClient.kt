/*
 * Wraps the customer billing backend's HTTP endpoints in blocking calls. Each call builds an
 * OkHttp request, runs it on the shared client and turns the JSON reply into app models or plain
 * values. Every call except login sends the session token as a Bearer header, so login runs first
 * and supplies the token the other calls take. Gson parses replies into untyped maps, so JSON
 * numbers arrive as Double and each field is cast and given a default by hand. The payment calls
 * come in pairs: a create call returns a txnid, and a confirm call takes a txnId.
 */
package com.calderen.mywifi.api

import android.util.Log
import com.google.gson.Gson
import com.calderen.mywifi.models.Customer
import com.calderen.mywifi.models.OttPlan
import com.calderen.mywifi.models.OttSubscription
import com.calderen.mywifi.ui.notifications.Notification
import com.calderen.mywifi.ui.recharge.RechargeItem
import com.calderen.mywifi.utils.AccountSession
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * As a singleton, the client, the Gson instance and the base URL are created once and shared by
 * every caller.
 */
object ApiClient {
    /**
     * This comes from a JVM system property when one is set, and from the default host otherwise.
     * Every path appended to it starts with "/api", so a value ending in a slash would produce a
     * double slash.
     */
    private val BASE_URL = System.getProperty("mywifi.api.url", "https://billing-api.example")
    /**
     * A single client serves every call, so its connection pool is reused. When a 15-second
     * timeout expires, execute throws an IOException that reaches the caller, because no method
     * here catches it.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    fun login(phone: String, password: String): LoginResult {
        val body = gson.toJson(mapOf("phone" to phone, "password" to password))
        val request = Request.Builder()
            .url("$BASE_URL/api/auth/customer/login")
            .post(body.toRequestBody(JSON))
            .build()

        // execute blocks the calling thread until a reply arrives. use closes the response on
        // every path out of the block, including the early returns inside it.
        client.newCall(request).execute().use { response ->
            val json = response.body?.string() ?: ""
            // An empty body (an error status with no text) parses to null and counts as a failure.
            val result = gson.fromJson(json, Map::class.java) as? Map<String, Any?> ?: emptyMap()
            // Anything other than a JSON true counts as failure, including a missing field or the
            // string "true".
            val success = result["success"] as? Boolean ?: false
            val message = result["message"] as? String

            if (!success) {
                return LoginResult(false, null, null, null, false, message ?: "Login failed")
            }

            // data may carry a top-level token, an accounts list, or both. Both shapes feed the
            // single result built below.
            val data = result["data"] as? Map<String, Any?>
            val multiple = data?.get("multiple") as? Boolean ?: false
            val accountsList = data?.get("accounts") as? List<*>
            val accounts = accountsList?.mapNotNull { acc ->
                val accMap = acc as? Map<String, Any?>
                if (accMap != null) {
                    // An account entry without a string token is dropped along with its customer.
                    val token = accMap["token"] as? String ?: return@mapNotNull null
                    val customerObj = accMap["customer"]
                    // Serializing the untyped map back to JSON lets Gson bind it to Customer
                    // through normal field mapping. Building the object by hand would need a cast
                    // for every field.
                    val customerJson = gson.toJson(customerObj)
                    val customer = gson.fromJson(customerJson, Customer::class.java)
                    AccountSession(token, customer)
                } else null
            } ?: emptyList()

            // A top-level token takes priority, and the first account's token is the fallback.
            // Example: with no data.token and accounts [A, B], the result uses A's token and A's
            // customer. The customer always comes from the first account, so an empty list leaves
            // it null even on success.
            val token = data?.get("token") as? String ?: accounts.firstOrNull()?.token
            val customer = accounts.firstOrNull()?.customer
            return LoginResult(true, token, customer, accounts, multiple, null)
        }
    }

    fun getNotifications(token: String): List<Notification> {
        val request = Request.Builder()
            .url("$BASE_URL/api/customer/notifications")
            .get()
            .header("Authorization", "Bearer $token")
            .build()

        client.newCall(request).execute().use { response ->
            val json = response.body?.string() ?: ""
            // This cast is not a safe cast. An empty body parses to null, so it throws here
            // instead of returning an empty list.
            val result = gson.fromJson(json, Map::class.java) as Map<String, Any?>
            val data = result["data"] as? Map<String, Any?> ?: return emptyList()
            val list = data["notifications"] as? List<*> ?: return emptyList()

            return list.mapNotNull { item ->
                val n = item as? Map<String, Any?> ?: return@mapNotNull null
                // Gson reads an id of 12 as 12.0, which toInt turns back into 12, and a missing id
                // becomes 0. Only a status of exactly "read" marks an item as read. createdAt is
                // taken from the sent_at key.
                Notification(
                    id = (n["id"] as? Double)?.toInt() ?: 0,
                    title = n["title"] as? String ?: "",
                    message = n["message"] as? String ?: "",
                    isRead = (n["status"] as? String) == "read",
                    createdAt = n["sent_at"] as? String ?: ""
                )
            }
        }
    }

    fun markNotificationsRead(token: String) {
        val request = Request.Builder()
            .url("$BASE_URL/api/customer/notifications/read")
            .post("{}".toRequestBody(JSON))
            .header("Authorization", "Bearer $token")
            .build()
        // The reply is only closed, never read. A rejection from the server goes unnoticed here,
        // and only transport errors throw.
        client.newCall(request).execute().use { }
    }

    /** [GET] /api/customer/recharge-history */
    fun getRechargeHistory(token: String): List<RechargeItem> {
        val request = Request.Builder()
            .url("$BASE_URL/api/customer/recharge-history")
            .get()
            .header("Authorization", "Bearer $token")
            .build()

        client.newCall(request).execute().use { response ->
            val json = response.body?.string() ?: ""
            val result = gson.fromJson(json, Map::class.java) as Map<String, Any?>
            val data = result["data"] as? Map<String, Any?> ?: return emptyList()
            // The list sits one level deeper than the notifications list, under data.data.
            val list = data["data"] as? List<*> ?: return emptyList()

            return list.mapNotNull { item ->
                val h = item as? Map<String, Any?> ?: return@mapNotNull null
                val id = (h["id"] as? Double)?.toInt() ?: 0
                // When plan_name is missing, a due_only recharge is labelled "Due Cleared" and any
                // other type "Unknown Plan".
                val planName = h["plan_name"] as? String
                    ?: if (h["recharge_type"] as? String == "due_only") "Due Cleared" else "Unknown Plan"
                val amount = (h["amount"] as? Double) ?: 0.0
                val type = h["recharge_type"] as? String ?: ""
                val newExpiry = h["new_expiry"] as? String
                val createdAt = h["created_at"] as? String ?: ""
                val txnId = h["txn_id"] as? String ?: "N/A"
                val razorpayId = h["razorpay_id"] as? String ?: ""
                
                // The seventh constructor argument is always a fixed 0 and is never read from the
                // reply. A missing txn_id shows as "N/A".
                RechargeItem(id, planName, amount, type, newExpiry, createdAt, 0, txnId, razorpayId)
            }
        }
    }

    /** [POST] api/customer/fcm-token */
    fun saveFcmToken(token: String, fcmToken: String) {
        val body = gson.toJson(mapOf("fcm_token" to fcmToken))
        val request = Request.Builder()
            .url("$BASE_URL/api/customer/fcm-token")
            .post(body.toRequestBody(JSON))
            .header("Authorization", "Bearer $token")
            .build()
        // The push token is stored against the session that owns the Bearer token. The reply is
        // discarded.
        client.newCall(request).execute().use { }
    }

    /**
     * Property names keep the server's snake_case keys. Each default equals the fallback the
     * create calls use for a missing key, so a sparse reply produces the same values as a
     * default-constructed order.
     */
    data class PaymentOrder(
        val key: String = "",
        val txnid: String = "",
        val amount: String = "",
        val productinfo: String = "",
        val firstname: String = "",
        val email: String = "",
        val phone: String = "",
        val hash: String = "",
        val payment_gateway: String = "mellalix",
        val payment_session_id: String? = null,
        val access_key: String? = null,
        val mellalix_env: String? = "test"
    )

    /** [POST] api/payments/create-order */
    fun createPaymentOrder(token: String, planId: Int, rechargeType: String): PaymentOrder? {
        val body = gson.toJson(mapOf("plan_id" to planId, "recharge_type" to rechargeType))
        val request = Request.Builder()
            .url("$BASE_URL/api/payments/create-order")
            .post(body.toRequestBody(JSON))
            .header("Authorization", "Bearer $token")
            .build()

        client.newCall(request).execute().use { response ->
            val json = response.body?.string() ?: ""
            val map = gson.fromJson(json, Map::class.java) as Map<String, Any?>
            
            // This compares against Boolean true, so a missing success field or the string "true"
            // returns null.
            val success = map["success"] == true
            if (!success) return null
            
            val data = map["data"] as? Map<String, Any?> ?: return null
            // amount is kept as the String the server sent. A numeric amount fails the String cast
            // and becomes "". mellalix_env is filled from the reply's env key, not from a key of
            // its own name.
            return PaymentOrder(
                key = data["key"] as? String ?: "",
                txnid = data["txnid"] as? String ?: "",
                amount = data["amount"] as? String ?: "",
                productinfo = data["productinfo"] as? String ?: "",
                firstname = data["firstname"] as? String ?: "",
                email = data["email"] as? String ?: "",
                phone = data["phone"] as? String ?: "",
                hash = data["hash"] as? String ?: "",
                payment_gateway = data["payment_gateway"] as? String ?: "mellalix",
                payment_session_id = data["payment_session_id"] as? String,
                access_key = data["access_key"] as? String,
                mellalix_env = data["env"] as? String ?: "test"
            )
        }
    }

    /** [POST] /api/payments/upi-confirm */
    fun confirmUpiPayment(token: String, txnId: String, status: String, razorpayId: String = "") {
        // The same razorpayId value goes under both razorpay_id and easepayid. With the empty
        // default, both keys carry "".
        val body = gson.toJson(mapOf(
            "txnid" to txnId, 
            "status" to status, 
            "razorpay_id" to razorpayId,
            "easepayid" to razorpayId
        ))
        val request = Request.Builder()
            .url("$BASE_URL/api/payments/upi-confirm")
            .post(body.toRequestBody(JSON))
            .header("Authorization", "Bearer $token")
            .build()
        // The server's answer is discarded, so the caller learns nothing about whether the
        // confirmation was accepted.
        client.newCall(request).execute().use { }
    }

    /** [GET] /api/customer/profile */
    fun fetchProfile(token: String): Customer? {
        val request = Request.Builder()
            .url("$BASE_URL/api/customer/profile")
            .get()
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(request).execute().use { response ->
            val json = response.body?.string() ?: ""
            val map = gson.fromJson(json, Map::class.java) as Map<String, Any?>
            // The Customer is bound through the same JSON round trip that login uses. A false
            // success or a missing data object gives null.
            if (map["success"] == true) {
                val data = map["data"] as? Map<String, Any?> ?: return null
                return gson.fromJson(gson.toJson(data), Customer::class.java)
            }
            return null
        }
    }

    /** [GET] /api/customer/notifications */
    fun getUnreadCount(token: String): Int {
        val request = Request.Builder()
            .url("$BASE_URL/api/customer/notifications")
            .get()
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(request).execute().use { response ->
            val json = response.body?.string() ?: ""
            val map = gson.fromJson(json, Map::class.java) as Map<String, Any?>
            val data = map["data"] as? Map<String, Any?> ?: return 0
            return (data["unread_count"] as? Double)?.toInt() ?: 0
        }
    }

    /** [POST] /api/customer/wifi-change */
    fun requestWifiChange(token: String, newSsid: String, newPassword: String): Boolean {
        val bodyJson = gson.toJson(mapOf("new_ssid" to newSsid, "new_wifi_password" to newPassword))
        val request = Request.Builder()
            .url("$BASE_URL/api/customer/wifi-change")
            .post(bodyJson.toRequestBody(JSON))
            .header("Authorization", "Bearer $token")
            .build()

        client.newCall(request).execute().use { response ->
            val json = response.body?.string() ?: ""
            Log.d("WIFI_DEBUG", "Response: $json")
            val map = gson.fromJson(json, Map::class.java) as Map<String, Any?>
            // The result is true only when success is a JSON true. The SSID and password are not
            // echoed back or checked here.
            return map["success"] == true
        }
    }

    /** [GET] /api/customer/wifi-status */
    fun getWifiStatus(token: String): Map<String, Any?>? {
        val request = Request.Builder()
            .url("$BASE_URL/api/customer/wifi-status")
            .get()
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(request).execute().use { response ->
            val json = response.body?.string() ?: ""
            val map = gson.fromJson(json, Map::class.java) as Map<String, Any?>
            if (map["success"] == true) {
                // The data object is returned untyped. Numbers inside it are Doubles, so callers
                // must convert them before using them as integers.
                return map["data"] as? Map<String, Any?>
            }
            return null
        }
    }

    /** [GET] /api/customer/ott-plans */
    fun getOttPlans(token: String): List<OttPlan> {
        val request = Request.Builder()
            .url("$BASE_URL/api/customer/ott-plans")
            .get()
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(request).execute().use { response ->
            val json = response.body?.string() ?: ""
            val map = gson.fromJson(json, Map::class.java) as Map<String, Any?>
            // A failed reply and a server with no plans both return an empty list, so callers
            // cannot tell the two apart.
            if (map["success"] != true) return emptyList()
            val data = map["data"] as? Map<String, Any?> ?: return emptyList()
            val list = data["plans"] as? List<*> ?: return emptyList()
            return list.mapNotNull { item ->
                val p = item as? Map<String, Any?> ?: return@mapNotNull null
                // Non-string entries in services are dropped. When validity_days is missing, the
                // plan gets 30 days.
                val servicesRaw = p["services"] as? List<*> ?: emptyList<Any>()
                OttPlan(
                    id = (p["id"] as? Double)?.toInt() ?: 0,
                    planName = p["plan_name"] as? String ?: "",
                    price = (p["price"] as? Double) ?: 0.0,
                    validityDays = (p["validity_days"] as? Double)?.toInt() ?: 30,
                    services = servicesRaw.mapNotNull { it as? String }
                )
            }
        }
    }

    /** [GET] /api/customer/ott-subscription */
    fun getActiveOttSubscription(token: String): OttSubscription? {
        val request = Request.Builder()
            .url("$BASE_URL/api/customer/ott-subscription")
            .get()
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(request).execute().use { response ->
            val json = response.body?.string() ?: ""
            val map = gson.fromJson(json, Map::class.java) as Map<String, Any?>
            // A null result covers both a failed reply and the absence of any subscription. When
            // status is absent, it defaults to "expired".
            if (map["success"] != true) return null
            val data = map["data"] as? Map<String, Any?> ?: return null
            val sub = data["subscription"] as? Map<String, Any?> ?: return null
            return OttSubscription(
                id = (sub["id"] as? Double)?.toInt() ?: 0,
                planId = (sub["ott_plan_id"] as? Double)?.toInt() ?: 0,
                planName = sub["plan_name"] as? String ?: "",
                startDate = sub["start_date"] as? String ?: "",
                expiryDate = sub["expiry_date"] as? String ?: "",
                status = sub["status"] as? String ?: "expired"
            )
        }
    }

    /** [POST] /api/payments/create-ott-order */
    fun createOttPaymentOrder(token: String, ottPlanId: Int): PaymentOrder? {
        val body = gson.toJson(mapOf("ott_plan_id" to ottPlanId))
        val request = Request.Builder()
            .url("$BASE_URL/api/payments/create-ott-order")
            .post(body.toRequestBody(JSON))
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(request).execute().use { response ->
            val json = response.body?.string() ?: ""
            val map = gson.fromJson(json, Map::class.java) as Map<String, Any?>
            if (map["success"] != true) return null
            val d = map["data"] as? Map<String, Any?> ?: return null
            // The mapping matches createPaymentOrder, except that payment_session_id is not read
            // and so stays null.
            return PaymentOrder(
                key              = d["key"] as? String ?: "",
                txnid            = d["txnid"] as? String ?: "",
                amount           = d["amount"] as? String ?: "",
                productinfo      = d["productinfo"] as? String ?: "",
                firstname        = d["firstname"] as? String ?: "",
                email            = d["email"] as? String ?: "",
                phone            = d["phone"] as? String ?: "",
                hash             = d["hash"] as? String ?: "",
                payment_gateway  = d["payment_gateway"] as? String ?: "mellalix",
                access_key       = d["access_key"] as? String,
                mellalix_env     = d["env"] as? String ?: "test"
            )
        }
    }

    /** [POST] /api/payments/ott-confirm */
    fun confirmOttPayment(token: String, txnId: String, easepayId: String = "") {
        // status is always sent as "success". Unlike confirmUpiPayment, this call has no parameter
        // for reporting any other outcome.
        val body = gson.toJson(mapOf("txnid" to txnId, "status" to "success", "easepayid" to easepayId))
        val request = Request.Builder()
            .url("$BASE_URL/api/payments/ott-confirm")
            .post(body.toRequestBody(JSON))
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(request).execute().use { }
    }
}
