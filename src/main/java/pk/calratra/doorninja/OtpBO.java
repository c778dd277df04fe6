/*
 * Gson envelope whose "response" field is parsed as an OtpResponse.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class OtpBO extends BO {

    @SerializedName("response")
    public OtpResponse response;

}
