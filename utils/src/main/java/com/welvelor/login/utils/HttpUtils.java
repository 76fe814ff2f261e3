/*
 * Builds request builders for Java's built-in HTTP client inside RxJava Singles, adding bearer
 * Authorization and Content-Type headers, then sends a finished request and returns its body as a
 * Maybe. Callers build the request from a builder Single, then pass it to doRequest. Two helpers
 * format request or response headers as text.
 */
package com.welvelor.login.utils;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;

public class HttpUtils {

    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String BEARER_KEY = "Bearer ";

    /**
     * The token is joined after the "Bearer " prefix by string concatenation, so a null token
     * sends "Bearer null".
     */
    public static Single<HttpRequest.Builder> buildGet(URI uri, String token) {
        return Single.fromCallable(() -> HttpRequest.newBuilder(uri))
                .map(b -> b.header(AUTHORIZATION_HEADER, BEARER_KEY + token))
                .map(HttpRequest.Builder::GET);
    }

    public static Single<HttpRequest.Builder> buildPost(URI uri, ContentType contentType, HttpRequest.BodyPublisher publisher) {
        return Single.fromCallable(() -> HttpRequest.newBuilder(uri))
                .map(b -> b.header(CONTENT_TYPE_HEADER, contentType.getType()))
                .map(b -> b.POST(publisher));
    }

    /**
     * Reuses the unauthenticated POST chain and adds the Authorization header to the same builder
     * afterwards.
     */
    public static Single<HttpRequest.Builder> buildPost(URI uri, ContentType contentType, HttpRequest.BodyPublisher publisher, String token) {
        return buildPost(uri, contentType, publisher)
                .map(b -> b.header(AUTHORIZATION_HEADER, BEARER_KEY + token));
    }

    public static <T> Maybe<T> doRequest(HttpRequest request, HttpResponse.BodyHandler<T> handler) {
        // Each subscription creates a new client and blocks the subscribing thread in join until
        // the response arrives or 10 seconds pass. The Maybe ends with a value or an error; this
        // code never completes it empty.
        return Maybe.create(e -> {
            final HttpClient client = HttpClient.newHttpClient();
            try {
                client.sendAsync(request,
                                handler)
                        .thenAccept(r -> {
                            final var status = r.statusCode();
                            // Only exactly 200 counts as success, so a 201 or 204 becomes an error
                            // carrying the status and body.
                            if (status != 200) {
                                // Emitting is skipped once the subscriber has disposed.
                                if (!e.isDisposed()) {
                                    System.err.println("error processing request (" + status + ") " + r.body() + "\nfor request: " + request);
                                    e.onError(new RuntimeException("error processing request (" + status + ") " + r.body() + "\nfor request: " + request));
                                }
                            } else if (!e.isDisposed())
                                e.onSuccess(r.body());
                        })
                        .orTimeout(10, TimeUnit.SECONDS)
                        .join();
            } catch (Exception ex) {
                // Timeouts and send failures reach here wrapped by join, usually as a
                // CompletionException.
                if (!e.isDisposed())
                    e.onError(ex);
            }
        });
    }

    public static Maybe<String> doRequest(HttpRequest request) {
        return doRequest(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Writes one "name: value" line per value, so a header with two values appears twice; no
     * headers gives an empty string.
     */
    public static String headers(HttpResponse<?> response) {
        final var headers = new StringBuilder();
        for (var entry : response.headers().map().entrySet()) {
            for (var value : entry.getValue()) {
                headers.append(entry.getKey());
                headers.append(": ");
                headers.append(value);
                headers.append("\n");
            }
        }
        return headers.toString();
    }

    public static String headers(HttpRequest request) {
        final var headers = new StringBuilder();
        for (var entry : request.headers().map().entrySet()) {
            for (var value : entry.getValue()) {
                headers.append(entry.getKey());
                headers.append(": ");
                headers.append(value);
                headers.append("\n");
            }
        }
        return headers.toString();
    }

    /**
     * Media type strings sent as the Content-Type header value by buildPost.
     */
    public enum ContentType {
        JSON("application/json; charset=utf-8"),
        FORM("application/x-www-form-urlencoded");

        private String type;

        ContentType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
