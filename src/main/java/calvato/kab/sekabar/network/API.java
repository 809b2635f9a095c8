/*
 * Declares the Retrofit endpoints of the mail service, all sent as POST. Plain lookups use
 * form-encoded fields, with an api_key field on every call except login and resetPassword. Calls
 * that can carry files use multipart, so every text value is wrapped in a RequestBody. Replies are
 * turned by the Gson converter into AuthCallback, MailsCallback, Mail or MailData.
 */
package calvato.kab.sekabar.network;

import calvato.kab.sekabar.models.Mail;
import calvato.kab.sekabar.models.MailData;
import calvato.kab.sekabar.network.callbacks.AuthCallback;
import calvato.kab.sekabar.network.callbacks.MailsCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface API {

    /**
     * Sends the credentials as form fields. The returned AuthCallback holds the status, the
     * message and the user.
     */
    @FormUrlEncoded
    @POST("login")
    Call<AuthCallback> login(
            @Field("username") String username,
            @Field("password") String password
    );

    /**
     * The int parameters are primitives, so status, type and page are always sent and can never be
     * left out.
     */
    @FormUrlEncoded
    @POST("mails")
    Call<MailsCallback> mails(
            @Field("api_key") String api_key,
            @Field("status") int status,
            @Field("type") int type,
            @Field("page") int page
    );

    /**
     * Fetches one mail by id. A password field goes along with the api_key.
     */
    @FormUrlEncoded
    @POST("mail")
    Call<Mail> mail(
            @Field("api_key") String api_key,
            @Field("status") int status,
            @Field("id") int id,
            @Field("password") String password
    );

    /**
     * Each RequestBody in instances and users becomes its own part named instances[] or users[],
     * so the server receives arrays. The unnamed files parameter must hold MultipartBody.Part
     * values, which carry their own part names and file names.
     */
    @Multipart
    @POST("mail/process")
    Call<MailsCallback> processMail(
            @Part("api_key") RequestBody api_key,
            @Part("id") RequestBody id,
            @Part("status") RequestBody status,
            @Part("instances[]") ArrayList<RequestBody> instances,
            @Part("users[]") ArrayList<RequestBody> users,
            @Part("description") RequestBody description,
            @Part List<MultipartBody.Part> files
    );

    /**
     * Takes only the api_key and a mail type, and returns a MailData rather than a callback
     * wrapper.
     */
    @FormUrlEncoded
    @POST("pre-create-mail")
    Call<MailData> preCreateMail(
            @Field("api_key") String api_key,
            @Field("type") int type
    );

    /**
     * Every scalar is a RequestBody so that it can share one multipart request with the
     * attachments. Each destination is sent as a repeated destinations[] part.
     */
    @Multipart
    @POST("create-mail")
    Call<MailsCallback> createMail(
            @Part("api_key") RequestBody api_key,
            @Part("type") RequestBody type,
            @Part("subject") RequestBody subject,
            @Part("sender_instance") RequestBody sender_instance,
            @Part("external_sender") RequestBody external_sender,
            @Part("code") RequestBody code,
            @Part("type_id") RequestBody type_id,
            @Part("password") RequestBody password,
            @Part("mail_index") RequestBody mail_index,
            @Part("number") RequestBody number,
            @Part("ordinal_number") RequestBody ordinal_number,
            @Part("mail_date") RequestBody mail_date,
            @Part("content") RequestBody content,
            @Part("copies") RequestBody copies,
            @Part("destinations[]") ArrayList<RequestBody> destinations,
            @Part List<MultipartBody.Part> files
    );

    /**
     * Same paging shape as mails but with no status field.
     */
    @FormUrlEncoded
    @POST("outgoing-mails")
    Call<MailsCallback> outgoingMails(
            @Field("api_key") String api_key,
            @Field("type") int type,
            @Field("page") int page
    );

    @FormUrlEncoded
    @POST("outgoing-mail")
    Call<Mail> outgoingMail(
            @Field("api_key") String api_key,
            @Field("id") int id
    );

    /**
     * Links the push token to the account of the api_key, along with the device name, serial and
     * OS.
     */
    @FormUrlEncoded
    @POST("register-fcm-token")
    Call<AuthCallback> registerFCMToken(
            @Field("api_key") String api_key,
            @Field("token") String token,
            @Field("device_name") String device_name,
            @Field("device_serial") String device_serial,
            @Field("device_os") String device_os
    );

    /**
     * Takes a single username_email field and no api_key.
     */
    @FormUrlEncoded
    @POST("reset-password")
    Call<AuthCallback> resetPassword(
            @Field("username_email") String username_email
    );

    /**
     * The text part named photo is filled from removePhoto, while the image itself goes in the
     * unnamed file part. Retrofit skips a null part, so passing no file sends no image.
     */
    @Multipart
    @POST("update-profile")
    Call<AuthCallback> updateProfile(
            @Part("api_key") RequestBody api_key,
            @Part("name") RequestBody name,
            @Part("username") RequestBody username,
            @Part("email") RequestBody email,
            @Part("password") RequestBody password,
            @Part("photo") RequestBody removePhoto,
            @Part MultipartBody.Part file
    );

}
