/*
 * Request body whose single usage string Gson serializes under the JSON key usage.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("ALL")
public class KeyUsageRequestBO {

    @SerializedName("usage")
    public String usage = "";

    public KeyUsageRequestBO(String usage) {
        this.usage = usage;
    }
}
