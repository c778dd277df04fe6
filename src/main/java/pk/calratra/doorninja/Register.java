/*
 * Holds registration fields that Gson serializes under the given names. The password is kept only
 * in the form returned by Security.encrypt and is decoded on read.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class Register
{
    @SerializedName("name")
    public String name;

    @SerializedName("mobile")
    public String mobile;

    @SerializedName("email")
    public String email;

    @SerializedName("reference")
    public String reference;

    /**
     * Private, so it is written only through setPassword and always holds the encrypted form.
     */
    @SerializedName("password")
    private String password;

    @SerializedName("otp")
    public String otp;

    public void setPassword(String plainText)
    {
        password = encrypt(plainText);
    }
    public String getPassword()
    {
        return decrypt(password);
    }

    /**
     * Null or empty input becomes an empty string and is not passed to Security. decrypt treats a
     * null or empty stored value the same way.
     */
    private String encrypt(String plainText)
    {
        return plainText==null || plainText.isEmpty() ? "" : Security.encrypt(plainText);
    }

    private String decrypt(String cipherText)
    {
        return cipherText==null || cipherText.isEmpty() ? "" : Security.decrypt(cipherText);
    }
}
