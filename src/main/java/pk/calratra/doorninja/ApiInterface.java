/*
 * Retrofit endpoint declarations for the backend. Every method is a POST whose argument is
 * serialized as the request body, with the path resolved against the Retrofit base URL. Each
 * method returns a Call, which sends nothing until it is executed or enqueued, and its response
 * body is converted into the named response type.
 */
package pk.calratra.doorninja;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiInterface {
    @POST("members/heartbeat")
    Call<LoginBO> getHeartbeat(@Body HashMap<String, String> request);

    @POST("users/register")
    Call<LoginBO> postRegister(@Body Register userRegister);

    @POST("users/login")
    Call<LoginBO> postLogin(@Body Login login);

    @POST("users/forgotPassword")
    Call<MessageBO> postForgetPassword(@Body ForgetPassword forgetPassword);

    @POST("contact/save")
    Call<MessageBO> postGetDoorNinja(@Body DoorNinja doorNinjaRequest);

    @POST("keys/addKey")
    Call<DoorKeyBO> postAddKey(@Body DoorKey addKeyRequest);

    @POST("keys/deleteUserKey")
    Call<MessageBO> postDeletePerson(@Body Person deleteUserKeyRequest);

    @POST("keys/update")
    Call<DoorKeyBO> postUpdateKey(@Body DoorKey updateKeyRequest);

    @POST("members/addgcm")
    Call<MessageBO> postAddGcm(@Body HashMap<String, String> request);

    @POST("keys/addPerson")
    Call<PersonBO> postAddPerson(@Body Person person);

    /**
     * Deletion also goes through POST, with the key in the body rather than an HTTP DELETE.
     */
    @POST("keys/delete")
    Call<MessageBO> deleteKey(@Body DoorKey deleteKeyRequestBO);

    @POST("keys/personDetails")
    Call<PersonDetailBO> postPersonDetail(@Body HashMap<String, String> request);

    @POST("keys/updatePerson")
    Call<PersonBO> postUpdatePerson(@Body Person person);

    @POST("members/search")
    Call<PersonSearchBO> postPersonSearch(@Body HashMap<String, String> request);

    @POST("keys/keyPersons")
    Call<PersonListBO> getPersonList(@Body PersonListReqBO personListReq);

    @POST("otp/send")
    Call<OtpBO> postSendOtp(@Body HashMap<String, String> request);

    @POST("keys/history")
    Call<HistoryBO> getHistory(@Body HistoryRequestBO historyRequest);

    @POST("keys/updateKeyData")
    Call<DoorKeyBackendSyncBO> postUpdateKeyData(@Body IosSharedDoorKeyBackendSyncRequestBO syncRequestBO);

    @POST("keys/notifyKeyError")
    Call<DnResponse> postNotifyKeyError(@Body HashMap<String, String> request);

    @POST("keys/usage")
    Call<MessageBO> sendKeyUsageHistory(@Body KeyUsageRequestBO history);

    @POST("keys/updateBulkPasswords")
    Call<DoorKeyBackendSyncBO> sendDoorKeyBackendSync(@Body DoorKeyBackendSyncRequestBO request);
}
