/*
 * Builds a DES key from the first eight bytes of a passphrase and creates two Cipher objects, one
 * per direction, both initialised once in the constructor. decryptHex parses a hex string into
 * bytes, decrypts them with the shared decrypt cipher and returns the result as text. Cipher
 * objects keep state, so one instance should not be used by several threads at once. getSegment
 * works independently of the key, returning a ten-character window of a fixed string chosen by id.
 */
package com.evdario.util;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher
{
  private Cipher encryptCipher = null;

  private Cipher decryptCipher = null;

  /**
   * Two hex digits make one byte: "0aff" gives 0x0A and 0xFF, where parseInt yields 255 and the
   * cast wraps it to -1. The input must have even length, or the last two-character slice runs
   * past the end and throws.
   */
  public byte[] hexToBytes(String hex)  throws Exception {
    byte[] in = hex.getBytes();
    int len = in.length;

    byte[] out = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      String s = new String(in, i, 2);
      out[(i / 2)] = (byte)Integer.parseInt(s, 16);
    }
    return out;
  }

  /**
   * Delegates with a fixed built-in passphrase, so every instance made this way shares one key.
   */
  public DesCipher() throws Exception
  {
    this("DES_PASSPHRASE_PLACEHOLDER");
  }

  public DesCipher(String passPhrase) throws Exception {
    // The passphrase is turned into bytes with the platform default charset, so the key depends on
    // that charset for non-ASCII text.
    Key keySpec = deriveKey(passPhrase.getBytes());

    this.encryptCipher = Cipher.getInstance("DES");
    this.encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);

    this.decryptCipher = Cipher.getInstance("DES");
    this.decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
  }

  public byte[] decrypt(byte[] encrypted)
    throws Exception
  {
    // doFinal returns the cipher to its initialised state, so the same instance can decrypt the
    // next message.
    return this.decryptCipher.doFinal(encrypted);
  }

  public String decryptHex(String encryptHex) throws Exception {
    // A null input passes through as null instead of failing.
    if (encryptHex == null) {
      return encryptHex;
    }
    return new String(decrypt(hexToBytes(encryptHex)));
  }

  private Key deriveKey(byte[] passPhrase) throws Exception {
    // Copies at most eight bytes. Longer passphrases are cut at eight, and shorter ones leave
    // trailing zeros, so "abc" gives a, b, c and five zero bytes.
    byte[] key = new byte[8];

    for (int i = 0; (i < passPhrase.length) && (i < key.length); i++) {
      key[i] = passPhrase[i];
    }
    return new SecretKeySpec(key, "DES");
  }

  // Returns a 10-character slice of the fixed text, chosen by id.
  public static String getSegment(long id)
  {
    String text = "V2UgaG9sZCB0aGVzZSB0cnV0aHMgdG8gYmUgc2VsZi1ldmlkZW50LCB0aGF0IGFsbCBtZW4gYXJlIGNyZWF0ZWQgZXF1YWwsIHRoYXQgdGhleSBhcmUgZW5kb3dlZCBieSB0aGVpciBDcmVhdG9yIHdpdGggY2VydGFpbiB1bmFsaWVuYWJsZSByaWdodHMsIHRoYXQgdGhleSBhcmUgYW1vbmcgdGhlc2UgYXJlIGxpZmUsIGxpYmVydHkgYW5kIHRoZSBwdXJzdWl0IG9mIGhhcHBpbmVzcy4gVGhhdCB0byBzZWN1cmUgdGhlc2UgcmlnaHRzLCBnb3Zlcm5tZW50cyBhcmUgaW5zdGl0dXRlZCBhbW9uZyB0aGVtLCBkZXJpdmluZyB0aGVpciBqdXN0IHBvd2VyIGZyb20gdGhlIGNvbnNlbnQgb2YgdGhlIGdvdmVybmVkLiBUaGF0IHdoZW5ldmVyIGFueSBmb3JtIG9mIGdvdmVybm1lbnQgYmVjb21lcyBkZXN0cnVjdGl2ZSBvZiB0aGVzZSBlbmRzLCBpdCBpcyB0aGUgcmlnaHQgb2YgdGhlIHBlb3BsZSB0byBhbHRlciBvciB0byBhYm9saXNoIGl0LCBhbmQgdG8gaW5zdGl0dXRlIG5ldyBnb3Zlcm5tZW50LCBsYXlpbmcgaXRzIGZvdW5kYXRpb24gb24gc3VjaCBwcmluY2lwbGVzIGFuZCBvcmdhbml6aW5nIGl0cyBwb3dlcnMgaW4gc3VjaCBmb3JtLCBhcyB0byB0aGVtIHNoYWxsIHNlZW0gbW9zdCBsaWtlbHkgdG8gZWZmZWN0IHRoZWlyIHNhZmV0eSBhbmQgaGFwcGluZXNzLiBQcnVkZW5jZSwgaW5kZWVkLCB3aWxsIGRpY3RhdGUgdGhhdCBnb3Zlcm5tZW50cyBsb25nIGVzdGFibGlzaGVkIHNob3VsZCBub3QgYmUgY2hhbmdlZCBmb3IgbGlnaHQgYW5kIHRyYW5zaWVudCBjYXVzZXM7IGFuZCBhY2NvcmRpbmdseSBhbGwgZXhwZXJpZW5jZSBoYXRoIHNob3duIHRoYXQgbWFua2luZCBhcmUgbW9yZSBkaXNwb3NlZCB0byBzdWZmZXIsIHdoaWxlIGV2aWxzIGFyZSBzdWZmZXJhYmxlLCB0aGFuIHQgcmlnaHQgdGhlbXNlbHZlcyBieSBhYm9saXNoaW5nIHRoZSBmb3JtcyB0byB3aGljaCB0aGV5IGFyZSBhY2N1c3RvbWVkLiBCdXQgd2hlbiBhIGxvbmcgdHJhaW4gb2YgYWJ1c2VzIGFuZCB1c3VycGF0aW9ucywgcHVyc3VpbmcgaW52YXJpYWJseSB0aGUgc2FtZSBvYmplY3QgZXZpbmNlcyBhIGRlc2lnbiB0byByZWR1Y2UgdGhlbSB1bmRlciBhYnNvbHV0ZSBkZXNwb3Rpc20sIGl0IGlzIHRoZWlyIHJpZ2h0LCBpdCBpcyB0aGVpciBkdXR5LCB0byB0aHJvdyBvZmYgc3VjaCBnb3Zlcm5tZW50LCBhbmQgdG8gcHJvdmlkZSBuZXcgZ3VhcmRzIGZvciB0aGVpciBmdXR1cmUgc2VjdXJpdHku";

    // The remainder keeps the start below text.length() - 10, so the ten-character substring
    // always fits; with length L, an id of L - 10 wraps back to 0. The id must be non-negative,
    // because Java's % gives a negative remainder for negative ids and substring then throws.
    long in = id % (text.length() - 10);

    return text.substring((int)in, (int)in + 10);
  }
}
