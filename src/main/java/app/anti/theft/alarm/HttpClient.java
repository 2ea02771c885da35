package app.anti.theft.alarm;

import java.util.concurrent.TimeUnit;

import okhttp3.ab;
import okhttp3.q;
import okhttp3.w;
import okhttp3.z;

/**
 * Static helpers that return a response body as a string.
 */
public class HttpClient {

  /**
   * Returns "" whenever building or running the request fails or gives null. Callers cannot tell
   * an empty body from a failure.
   */
  public static String get(String url) {
      try {
          ab response = buildRequest(url);
          if (response == null)
              return "";

          return response.e().d();
      } catch (Exception e) {
          e.printStackTrace();
      }
      return "";
  }

  /**
   * Same as get(url) with extra headers. Null headers are replaced by an empty builder.
   */
  public static String get(String url, q.a_2 headers) {
      try {
          ab response = buildRequestWithHeaders(url, headers);
          if (response == null)
              return "";

          return response.e().d();
      } catch (Exception e) {
          e.printStackTrace();
      }
      return "";

    }

    private static ab buildRequestWithHeaders(String url,
                                                      q.a_2 headers) {
        try {
            if (headers == null)
                headers = new q.a_2();
            q _headers = headers.a();
            // A new client with three 15-second settings is built on every call; nothing is shared
            // between requests.
            w httpClient = new w.a_2()
                    .a(15L, TimeUnit.SECONDS)
                    .c(15L, TimeUnit.SECONDS)
                    .b(15L, TimeUnit.SECONDS)
                    .a();
            z request = new z.a_2()
                    .a(okhttp3.d.a)
                    .a(url)
                    .a(_headers)
                    .a();

            return httpClient.a(request).a();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static ab buildRequest(String url) {
        try {

            w httpClient = new w.a_2()
                    .a(15L, TimeUnit.SECONDS)
                    .c(15L, TimeUnit.SECONDS)
                    .b(15L, TimeUnit.SECONDS)
                    .a();


            z request = new z.a_2()
                    .a(okhttp3.d.a)
                    .a(url)
                    .a();

            return httpClient.a(request).a();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
