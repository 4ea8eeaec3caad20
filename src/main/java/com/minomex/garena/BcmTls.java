/*
 * Sets up TLS for the diag upload to the app's own server: when the APK ships a CA certificate as
 * the asset bcm-ca.pem, the connection trusts that certificate; otherwise it keeps the system's
 * trust. Hostname verification is never touched.
 */
package com.minomex.garena;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS do envio do diagnóstico.
 *
 * Com o asset bcm-ca.pem, a conexão confia só nos certificados dele. Sem o
 * asset, fica a confiança do sistema. Pode lançar: o chamador conta como
 * envio que falhou.
 */
public final class BcmTls {

    private BcmTls() {
    }

    public static void apply(HttpsURLConnection c, Context ctx) throws Exception {
        // sem CA própria no APK: confiança do sistema
        if (!Arrays.asList(ctx.getAssets().list("")).contains("bcm-ca.pem")) {
            return;
        }
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        try (InputStream in = ctx.getAssets().open("bcm-ca.pem")) {
            int i = 0;
            for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                ks.setCertificateEntry("bcm-ca-" + i++, cert);
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        c.setSSLSocketFactory(tls.getSocketFactory());
    }
}
