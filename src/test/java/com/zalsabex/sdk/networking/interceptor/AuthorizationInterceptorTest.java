/*
 * Checks that AuthorizationInterceptor hands its SignatureProvider the request as the caller built
 * it. Any earlier Authorization header is replaced by a single "Signature <sig>" value.
 */
package com.zalsabex.sdk.networking.interceptor;

import static org.junit.Assert.assertEquals;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationInterceptorTest {

    @Test
    public void eachRequestCarriesTheProvidersSignatureInPlaceOfAnEarlierAuthorization() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse());
        server.start();
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new AuthorizationInterceptor(r -> r.method() + " " + r.url().encodedPath()
                            + " " + r.header("Authorization")))
                    .build();
            Request request = new Request.Builder().url(server.url("/conta")).header("Authorization", "Bearer velho").build();

            client.newCall(request).execute().close();

            RecordedRequest recebido = server.takeRequest();
            // Exactly one Authorization header means the signature replaced the old header instead
            // of being added beside it.
            assertEquals(1, recebido.getHeaders().values("Authorization").size());
            assertEquals("Signature GET /conta Bearer velho", recebido.getHeader("Authorization"));
        } finally {
            server.shutdown();
        }
    }
}
