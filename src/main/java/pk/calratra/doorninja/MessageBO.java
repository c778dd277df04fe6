/*
 * Gson envelope whose response holds only the base DnResponse fields.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("ALL")
public class MessageBO extends BO {
    @SerializedName("response")
    public DnResponse response;
}
