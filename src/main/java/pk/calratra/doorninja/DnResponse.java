package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

/**
 * The "response" part of every backend reply. The empty default stays when the JSON omits the code.
 */
public class DnResponse {
    @SerializedName("code")
    public String code = "";

    @SerializedName("message")
    public String message = "";
}
