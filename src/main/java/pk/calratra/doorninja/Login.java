/*
 * Login request body serialized by Gson; the password field holds the output of Security.encrypt
 * rather than the typed text, and getPassword reverses it.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

class Login {

    @SerializedName("mobile")
    public String mobile;
    @SerializedName("password")
    private String password;
    @SerializedName("gcmNotificationsHandled")
    public String gcmNotificationsHandled;

    public void setPassword(String password) {
        this.password = encrypt(password);
    }

    public String getPassword() {
        return decrypt(this.password);
    }

    private String encrypt(String plainString) {
        // Null or empty passwords are stored as an empty string without calling Security.
        if (plainString == null || plainString.isEmpty()) {
            return "";
        }
        return Security.encrypt(plainString);
    }

    private String decrypt(String encryptedString) {
        return (encryptedString == null || encryptedString.isEmpty()) ? "" : Security.decrypt(encryptedString);
    }
}
