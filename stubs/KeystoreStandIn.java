/*
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a provider named
 * "AndroidKeyStore" whose KeyStore and AES KeyGenerator keep generated keys in memory for the run,
 * so that Vault's AES/GCM encryption runs for real on the JDK. The launcher and the tests install
 * it; the app's code never does.
 */
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeystoreStandIn extends Provider {
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public KeystoreStandIn() {
    super("AndroidKeyStore", "1.0", "Device keystore stand-in");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Installs a fresh keystore as the device's, with no keys yet. */
  public static void install() {
    KEYS.clear();
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new KeystoreStandIn());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;

    protected void engineInit(SecureRandom random) {}
    protected void engineInit(int size, SecureRandom random) {}

    /** Takes the alias from the KeyGenParameterSpec that Vault builds. */
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      try {
        alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
      } catch (ReflectiveOperationException error) {
        throw new IllegalArgumentException(error);
      }
    }

    protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(alias, key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    public void engineLoad(InputStream stream, char[] password) {}
    public Certificate[] engineGetCertificateChain(String alias) { return null; }
    public Certificate engineGetCertificate(String alias) { return null; }
    public Date engineGetCreationDate(String alias) { return null; }
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    public void engineSetCertificateEntry(String alias, Certificate certificate) {
      throw new UnsupportedOperationException();
    }
    public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    public int engineSize() { return KEYS.size(); }
    public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    public boolean engineIsCertificateEntry(String alias) { return false; }
    public String engineGetCertificateAlias(Certificate certificate) { return null; }
    public void engineStore(OutputStream stream, char[] password) {}
  }
}
