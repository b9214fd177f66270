/*
 * Builds a shared OkHttp client whose TLS trusts one certificate loaded from the app's assets and
 * checks pins for the API hosts. getInstance creates the object once. The constructor passes the
 * result of loadCertificate to createSslContext, and only when both return non-null does it
 * configure the builder with the pinner, socket factory, hostname verifier and timeouts. getClient
 * builds clients from that builder.
 */
package com.ixrivo.septainstant.main.service;

import android.content.Context;
import android.content.res.AssetManager;

import okhttp3.OkHttpClient;
import okhttp3.CertificatePinner;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class SslClientProvider {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static SslClientProvider instance;
    private Context context;
    private OkHttpClient.Builder clientBuilder;
    private SSLContext sslContext;

    private SslClientProvider(Context context) {
        this.context = context;

        // If the certificate or the SSL context comes back null, clientBuilder is left unset.
        Certificate certificate = loadCertificate();
        if (certificate != null) {
            SSLContext sslContext = createSslContext(certificate);

            if (sslContext != null) {
                this.sslContext = sslContext;
                // Certificate pins for the API hosts.
                CertificatePinner certificatePinner = new CertificatePinner.Builder()
                        .add("https://gateway.transitpush.example", "sha1/FVMIiFT2pCuRq5wCMVEN1d6mDqo=")

                        .add("https://gateway.transitpush.example", "sha1/JCI+S9cFXU0QdW+0tgGSlYk9jwM=")

                        .add("https://gateway.transitpush.example", "sha1//Zq0eHXKrfAwvw7WOcCkJoEQtOQ=")

                        .add("https://*.transitpush.example", "sha1/JCI+S9cFXU0QdW+0tgGSlYk9jwM=")

                        .add("https://*.transitpush.example", "sha1//Zq0eHXKrfAwvw7WOcCkJoEQtOQ=")

                        .build();

                // Redirects and connection retries are on, with a 60-second connect timeout and a
                // 120-second read timeout.
                clientBuilder = new OkHttpClient.Builder()
                        .followRedirects(true)
                        .followSslRedirects(true)
                        .retryOnConnectionFailure(true)
                        .certificatePinner(certificatePinner)
                        .sslSocketFactory(this.sslContext.getSocketFactory())
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .hostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String s, SSLSession sslSession) {
                                // Defers to the platform default verifier, so host names are
                                // checked as HttpsURLConnection would check them.
                                return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                            }
                        })
                        .readTimeout(120, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Only the context of the first call is kept; later calls return the same instance and ignore
     * their argument.
     */
    public static SslClientProvider getInstance(Context context) {
        if (instance == null) {
            instance = new SslClientProvider(context);
        }

        return instance;
    }

    /**
     * Builds a TLS context whose trust managers accept only chains that lead to the given
     * certificate. Any of the listed exceptions gives null.
     */
    private SSLContext createSslContext(Certificate certificate) {
        SSLContext sslContext;
        try {
            String alias = "ca";
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null stream and password creates an empty in-memory keystore, which
            // then holds only the "ca" entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry(alias, certificate);

            String trustManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(trustManagerAlgorithm);
            trustManagerFactory.init(keyStore);

            SecureRandom secureRandom = new SecureRandom();
            byte[] salt = new byte[16];
            secureRandom.nextBytes(salt);

            sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), secureRandom);

            return sslContext;
        } catch (CertificateException | IOException | NoSuchAlgorithmException | KeyStoreException
                | KeyManagementException e) {
            // No SSL context could be built; fall through to null.
        }

        return null;
    }

    /**
     * Reads the bundled DER certificate; a read or parse failure logs the trace and returns null.
     */
    private Certificate loadCertificate() {
        AssetManager assetManager = context.getAssets();
        InputStream inputStream;
        try {
            inputStream = assetManager.open("splendidbits.co_root_ca.der.crt");
            // The X.509 factory parses DER-encoded certificates such as this asset.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

            return certificateFactory.generateCertificate(inputStream);
        } catch (CertificateException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each call builds a new client from the shared builder.
     */
    public OkHttpClient getClient() {
        return clientBuilder.build();
    }
}
