// STAND-IN for Android's device keystore (the JCA provider "AndroidKeyStore"), which Robolectric doesn't
// have. It registers a provider under that name with only what CryptoManager calls: the KeyStore's
// load(null), containsAlias and getEntry (a PrivateKeyEntry whose self-signed certificate carries the
// public key, made with the Bouncy Castle that Robolectric brings) and the EC KeyPairGenerator taking a
// KeyGenParameterSpec (a software P-256 pair, kept under the spec's alias with the spec's certificate
// subject, serial and dates). Keys live in memory: install() puts a new, empty keystore in place, as on
// a fresh install of the app. Compiled with the tests.
package standin.androidkeystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.x509.X509V1CertificateGenerator

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"

    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(Keys())
    }

    private class Keys : Provider(NAME, "1.0", "stand-in") {
        init {
            val entries = ConcurrentHashMap<String, KeyStore.PrivateKeyEntry>()
            putService(Engine(this, "KeyStore", NAME) { Store(entries) })
            putService(Engine(this, "KeyPairGenerator", "EC") { Generator(entries) })
        }
    }

    private class Engine(p: Provider, type: String, algorithm: String, val make: () -> Any) :
        Provider.Service(p, type, algorithm, "", null, null) {
        override fun newInstance(constructorParameter: Any?) = make()
    }

    private class Store(val entries: Map<String, KeyStore.PrivateKeyEntry>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) = entries[alias]
        // The app calls none of these.
        override fun engineGetKey(alias: String, password: CharArray?) = no()
        override fun engineGetCertificateChain(alias: String) = no()
        override fun engineGetCertificate(alias: String) = no()
        override fun engineGetCreationDate(alias: String) = no()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = no()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = no()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = no()
        override fun engineDeleteEntry(alias: String) = no()
        override fun engineAliases() = no()
        override fun engineSize() = no()
        override fun engineIsKeyEntry(alias: String) = no()
        override fun engineIsCertificateEntry(alias: String) = no()
        override fun engineGetCertificateAlias(cert: Certificate) = no()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = no()
    }

    private class Generator(val entries: MutableMap<String, KeyStore.PrivateKeyEntry>) : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun initialize(keysize: Int, random: SecureRandom?) = no()

        @Suppress("DEPRECATION")
        override fun generateKeyPair(): KeyPair {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            val cert = X509V1CertificateGenerator().run {
                setSerialNumber(spec.certificateSerialNumber)
                setIssuerDN(spec.certificateSubject)
                setSubjectDN(spec.certificateSubject)
                setNotBefore(spec.certificateNotBefore)
                setNotAfter(spec.certificateNotAfter)
                setPublicKey(pair.public)
                setSignatureAlgorithm("SHA256withECDSA")
                generate(pair.private)
            }
            entries[spec.keystoreAlias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(cert))
            return pair
        }
    }

    private fun no(): Nothing = throw UnsupportedOperationException("não usado pelo app")
}
