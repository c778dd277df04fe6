/*
 * Gson envelope whose "response" field is parsed as a PersonResponse.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class PersonBO extends BO {

    @SerializedName("response")
    public PersonResponse response;

}
