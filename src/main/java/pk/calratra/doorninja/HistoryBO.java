/*
 * Gson maps the reply's "response" object here; code comes from BO.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class HistoryBO extends BO {
    @SerializedName("response")
    public HistoryResponse response;
}
