/*
 * Gson envelope whose "response" field is parsed as a PersonListResponse.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class PersonListBO extends BO {

    @SerializedName("response")
    public PersonListResponse response;

}
