/*
 * Reply carrying a person id, which stays an empty string when the JSON omits it.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class PersonResponse extends DnResponse {

    @SerializedName("person_id")
    public String person_id = "";
}
