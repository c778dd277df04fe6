/*
 * Gson shape of a history reply: a page of usage records plus the server's total as a string.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HistoryResponse extends DnResponse {
    @SerializedName("data")
    public List<KeyUsage> data;
    @SerializedName("count")
    public String count;
}
