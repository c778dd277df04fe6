/*
 * Reply carrying a DoorKey object read from the JSON field "key".
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class PersonDetailResponse extends DnResponse {

    @SerializedName("key")
    public DoorKey data;
}
