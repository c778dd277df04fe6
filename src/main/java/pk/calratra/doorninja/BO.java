/*
 * Gson model with msg and code strings, both defaulting to empty.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class BO {
    @SerializedName("msg")
    public String msg = "";

    @SerializedName("code")
    public String code = "";

}
