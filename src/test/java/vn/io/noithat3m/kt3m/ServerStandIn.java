package vn.io.noithat3m.kt3m;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * A local HTTPS stand-in for the office.example server, which can't be had here: src/test/hosts
 * points office.example at this machine, and the app's connections trust the stand-in's own
 * certificate. The app names no port for it, so it listens on 443. As a rule, it shuts down after
 * each test.
 */
final class ServerStandIn {
  private ServerStandIn() {
  }

  static MockWebServer start() {
    HeldCertificate certificate = new HeldCertificate.Builder()
      .addSubjectAlternativeName("office.example")
      .build();
    // This sets the process-wide default, so every HttpsURLConnection opened later trusts this
    // certificate, the app's included.
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
      .addTrustedCertificate(certificate.certificate())
      .build()
      .sslSocketFactory());

    MockWebServer server = new MockWebServer();
    // false: the server does not act as a tunnelling proxy.
    server.useHttps(new HandshakeCertificates.Builder()
      .heldCertificate(certificate)
      .build()
      .sslSocketFactory(), false);
    try {
      // Port 443 must be free. The IOException is rethrown unchecked so start() can be called from
      // a field initializer.
      server.start(443);
    } catch (IOException error) {
      throw new UncheckedIOException(error);
    }
    return server;
  }
}
