/*
 * Request body for fetching a key's usage history, serialized with Gson under snake_case names.
 * The paging fields start and rows are strings and default to empty until the caller sets them.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class HistoryRequestBO {

    @SerializedName("key_id")
    public String keyId = "";
    @SerializedName("user_id")
    public String userId = "";

    @SerializedName("start")
    public String start = "";
    @SerializedName("rows")
    public String rows = "";

    public HistoryRequestBO(String keyId) {
        // A key-only request sends an empty user_id instead of omitting the field.
        this(keyId, "");
    }

    public HistoryRequestBO(String keyId, String userId) {
        this.keyId = keyId;
        this.userId = userId;
    }
}
