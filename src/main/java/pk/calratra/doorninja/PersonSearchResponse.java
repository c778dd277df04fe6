/*
 * Reply carrying a single Person read from the JSON field "data".
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class PersonSearchResponse extends DnResponse {

    @SerializedName("data")
    public Person data;
}
