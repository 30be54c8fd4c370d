/*
 * Declares the two Retrofit cancel calls used by the checkout activity, each returning the raw
 * response body.
 */
package com.mellalix.payment.kit;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface PWERetrofitApiService {

    /**
     * Form-encoded POST, resolved against the base URL of the Retrofit client it is created from.
     */
    @FormUrlEncoded
    @POST("retryCancelled")
    Call<ResponseBody> userCancelRequest(@Field("access_key") String accessKey,
                                         @Field("status") int status,
                                         @Field("cancellation_reason") String cancellationReason);

    /**
     * The map is sent as the request body, serialized by the client's converter.
     */
    @POST("mobile-app/user-cancel/")
    Call<ResponseBody>  autoCollectCancelRequest(@Body Map<String, Object> parameters);
}
