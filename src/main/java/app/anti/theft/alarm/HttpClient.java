/*
 * Performs blocking HTTP GET requests with OkHttp and returns the response body as a string, or ""
 * on any failure. Each call builds a new client with 15-second connect, read and write timeouts
 * and forces a network fetch that skips any cache. Since execute blocks the calling thread,
 * callers must be off the main thread.
 */
package app.anti.theft.alarm;

import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {

  public static String get(String url) {
      try {
          Response response = executeRequest(url);
          if (response == null)
              return "";

          // The body is read whatever the status code, so an error page comes back as if it were a
          // normal result.
          return response.body().string();
      } catch (Exception e) {
          e.printStackTrace();
      }
      return "";
  }

  public static String get(String url, Headers.Builder headers) {
      try {
          Response response = executeRequestWithHeaders(url, headers);
          if (response == null)
              return "";

          return response.body().string();
      } catch (Exception e) {
          e.printStackTrace();
      }
      return "";

    }

    private static Response executeRequestWithHeaders(String url,
                                                      Headers.Builder headers) {
        try {
            // A null builder is replaced by an empty one, so the request goes out with no custom
            // headers.
            if (headers == null)
                headers = new Headers.Builder();
            Headers _headers = headers.build();
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15L, TimeUnit.SECONDS)
                    .readTimeout(15L, TimeUnit.SECONDS)
                    .writeTimeout(15L, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .cacheControl(okhttp3.CacheControl.FORCE_NETWORK)
                    .url(url)
                    .headers(_headers)
                    .build();

            return httpClient.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null tells both get methods that the request failed; they turn it into "".
        return null;
    }

    private static Response executeRequest(String url) {
        try {

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15L, TimeUnit.SECONDS)
                    .readTimeout(15L, TimeUnit.SECONDS)
                    .writeTimeout(15L, TimeUnit.SECONDS)
                    .build();


            Request request = new Request.Builder()
                    .cacheControl(okhttp3.CacheControl.FORCE_NETWORK)
                    .url(url)
                    .build();

            return httpClient.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
