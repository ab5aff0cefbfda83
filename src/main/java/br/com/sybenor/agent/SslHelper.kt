/*
 * Gives HTTPS connections a socket factory whose trust manager first asks the platform's default
 * trust store and, only if that rejects the server chain, accepts it when the leaf certificate is
 * within its validity dates and signed by a certificate bundled as a raw resource. The factory is
 * built lazily the first time it is needed and cached in a volatile field, guarded by
 * double-checked locking. Every later connection reuses that factory. Plain HTTP connections are
 * returned from configureIfHttps untouched.
 */
package br.com.sybenor.agent

import android.content.Context
import java.net.HttpURLConnection
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object SslHelper {

    /**
     * Volatile so a factory published inside the synchronized block is fully visible to threads
     * reading it on the unlocked fast path.
     */
    @Volatile
    private var socketFactory: SSLSocketFactory? = null

    fun configureIfHttps(connection: HttpURLConnection, context: Context) {
        if (connection !is HttpsURLConnection) {
            return
        }
        connection.sslSocketFactory = socketFactory(context.applicationContext)
    }

    private fun socketFactory(context: Context): SSLSocketFactory {
        socketFactory?.let {
            return it
        }
        // The second check inside the lock stops two threads that both missed the fast path from
        // each building a factory.
        synchronized(this) {
            socketFactory?.let {
                return it
            }
            val factory = createSocketFactory(context)
            socketFactory = factory
            return factory
        }
    }

    private fun createSocketFactory(context: Context): SSLSocketFactory {
        val system = defaultTrustManager()
        val extraCertificates = loadExtraCertificates(context)
        val trustManager = ExtendedTrustManager(system, extraCertificates)

        val sslContext = SSLContext.getInstance("TLS")
        // Null key managers mean no client certificate is offered, and a null random source leaves
        // the default SecureRandom in use.
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
        return sslContext.socketFactory
    }

    private fun defaultTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null keystore makes the factory fall back to the platform's default CA store.
        factory.init(null as KeyStore?)
        return factory.trustManagers
            .filterIsInstance<X509TrustManager>()
            .first()
    }

    private fun loadExtraCertificates(context: Context): List<X509Certificate> {
        val certificateFactory = CertificateFactory.getInstance("X.509")
        val resourceIds = listOf(R.raw.gts_wr1, R.raw.gts_root_r1)
        val certificates = mutableListOf<X509Certificate>()
        resourceIds.forEach { resourceId ->
            runCatching {
                context.resources.openRawResource(resourceId).use { input ->
                    certificates += certificateFactory.generateCertificate(input) as X509Certificate
                }
            }
        }
        return certificates
    }

    private class ExtendedTrustManager(
        private val systemTrustManager: X509TrustManager,
        private val extraCertificates: List<X509Certificate>
    ) : X509TrustManager {

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            systemTrustManager.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            try {
                systemTrustManager.checkServerTrusted(chain, authType)
            } catch (primary: CertificateException) {
                // With no chain or no bundled certificates there is nothing to fall back on, so
                // the platform's rejection stands.
                if (chain.isNullOrEmpty() || extraCertificates.isEmpty()) {
                    throw primary
                }

                // Accept the chain if the leaf is within its validity dates and signed by one of
                // the bundled certificates.
                val leaf = chain[0]
                // Any exception from checkValidity or verify counts as not trusted by that
                // certificate.
                val trusted = extraCertificates.any { trustedCertificate ->
                    try {
                        // Only chain[0] is examined and intermediates in the chain are not
                        // consulted, so this passes only when a bundled certificate directly
                        // signed the leaf.
                        leaf.checkValidity()
                        leaf.verify(trustedCertificate.publicKey)
                        true
                    } catch (e: Exception) {
                        false
                    }
                }

                if (!trusted) {
                    // Rethrowing the original exception keeps the platform's reason for rejection
                    // visible to the caller.
                    throw primary
                }
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            // Both sets are reported so the TLS layer treats the bundled certificates as
            // acceptable issuers too.
            return systemTrustManager.acceptedIssuers + extraCertificates
        }
    }
}
