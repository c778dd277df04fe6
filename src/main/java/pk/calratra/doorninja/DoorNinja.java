/*
 * Gson fields of the request, sent under the keys name, mobile, email and purpose.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

/**
 * The contact form's request.
 */
public class DoorNinja {
    @SerializedName("name")
    public String name;

    @SerializedName("mobile")
    public String mobile;

    @SerializedName("email")
    public String email;

    @SerializedName("purpose")
    public String purpose;
}
