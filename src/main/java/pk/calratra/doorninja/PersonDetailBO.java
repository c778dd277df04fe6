/*
 * Gson envelope whose "response" field is parsed as a PersonDetailResponse.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class PersonDetailBO extends BO {

    @SerializedName("response")
    public PersonDetailResponse response;

}
