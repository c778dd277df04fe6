/*
 * Request body for listing a key's persons; start and rows are sent as strings and stay empty
 * unless they are set after construction.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class PersonListReqBO {

    @SerializedName("key_id") public String keyId = "";
    @SerializedName("start") public String start = "";
    @SerializedName("rows")  public String rows  = "";

    public PersonListReqBO(String keyId) {
        this.keyId = keyId;
    }
}
