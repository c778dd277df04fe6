/*
 * Reply with a total count held as a string and the persons list under "persons".
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PersonListResponse extends DnResponse {

    @SerializedName("count")   public String count;
    @SerializedName("persons") public List<Person> data;

}
