package pk.calratra.doorninja;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The backend's Retrofit client. Every request carries the stored session token in the "token"
 * header.
 */
public class WebService {

    /**
     * The backend's address: the "doorninja.baseUrl" setting, by default the backend on this machine.
     */
    static final String BASE_URL = System.getProperty("doorninja.baseUrl", "http://127.0.0.1:18080/");

    private static WebService instance;

    private final ApiInterface apiInterface;

    private WebService() {
        apiInterface = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(getOkHttpClient(false))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiInterface.class);
    }

    public static synchronized WebService getInstance() {
        if (instance == null) {
            instance = new WebService();
        }
        return instance;
    }

    public ApiInterface getApiInstance() {
        return apiInterface;
    }

    /**
     * With forLock, a plain client with short timeouts for the lock's own HTTP endpoint; otherwise
     * the backend client that adds the token.
     */
    public static OkHttpClient getOkHttpClient(boolean forLock) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (forLock) {
            return builder.connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();
        }
        return builder.connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    UserPreference userPreference = UserPreference.getInstance(null);
                    String token = userPreference == null ? "" : userPreference.getToken();
                    Request request = chain.request().newBuilder().header("token", token).build();
                    return chain.proceed(request);
                }).build();
    }
}
