/*
 * Extends DnResponse with the otp and reference strings and a ContactUs object from the reply.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class OtpResponse extends DnResponse {

    @SerializedName("otp") public String otp;
    @SerializedName("reference") public String reference;
    @SerializedName("contact")   public ContactUs contact;

}
