/*
 * Builds a Retrofit implementation of a service interface. Every call creates a fresh OkHttpClient
 * and Retrofit, so services created by separate calls share no connection pool.
 */
package calvato.kab.sekabar.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {
    public static <S> S create(Class<S> serviceClass) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // request bodies carry passwords and api keys, so they are not logged
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Connect, read and write timeouts of 300 seconds each allow large uploads before a
        // request fails.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .addInterceptor(httpLoggingInterceptor)
                .build();


        // The base URL comes from the sekabar.api.url system property, with a fixed fallback.
        // Retrofit requires it to end with a slash so relative paths such as "login" resolve under
        // it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("sekabar.api.url", "http://mail-service.example/api/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

        return retrofit.create(serviceClass);
    }
}
