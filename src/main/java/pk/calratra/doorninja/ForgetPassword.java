/*
 * Carries the mobile number, OTP, reference and new password for a password reset; Gson maps each
 * field to the JSON name shown. The stored password is the value returned by Security.encrypt, so
 * JSON holds that form under newPassword, and getPassword decrypts it.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class ForgetPassword {

    @SerializedName("mobile")
    public String mobile;

    @SerializedName("otp")
    public String otp;

    @SerializedName("reference")
    public String reference;

    @SerializedName("newPassword")
    private String password;

    public void setPassword(String password) {
        this.password = encrypt(password);
    }

    public String getPassword() {
        return decrypt(password);
    }

    /**
     * A null or empty input becomes "" without calling Security, so an unset password reads back
     * as "".
     */
    private String encrypt(String password) {
        return (password != null && !password.isEmpty()) ? Security.encrypt(password) : "";
    }

    private String decrypt(String password) {
        return (password != null && !password.isEmpty()) ? Security.decrypt(password) : "";
    }

}
