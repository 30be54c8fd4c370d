/*
 * Checks that saveFcmToken stores the device token on the signed-in account, as the stub records
 * it, and that fetchProfile returns null for an unknown token.
 */
package com.calderen.mywifi

import com.calderen.mywifi.api.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ApiClientTest : AppTest() {

    @Test
    fun saveFcmTokenStoresTheTokenOnTheSignedInAccount() {
        val token = ApiClient.login("9000000001", "asha@123").token!!
        ApiClient.saveFcmToken(token, "fcm-device-1")
        assertEquals("fcm-device-1", stub.account("9000000001", "Asha Verma").get("fcm_token").asString)
        assertNull(ApiClient.fetchProfile("not-a-token"))
    }
}
