/*
 * Gson envelope whose response member carries the login result payload.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("ALL")
public class LoginBO extends BO {

    @SerializedName("response")
    public LoginResponse response;
}
