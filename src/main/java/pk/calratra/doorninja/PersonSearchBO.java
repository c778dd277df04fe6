/*
 * Gson envelope whose "response" field is parsed as a PersonSearchResponse.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class PersonSearchBO extends BO {

    @SerializedName("response")
    public PersonSearchResponse response;

}
