/*
 * Gson body with a single "message" field, empty unless it is set.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class ContactUs {
    @SerializedName("message")
    public String message = "";
}
