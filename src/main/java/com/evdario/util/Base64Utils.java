/*
 * Static helpers that decode base64 through Base64InputStream. decodeString turns the text into
 * ASCII bytes, and decodeBytes runs them through decodeStream into an in-memory buffer.
 * decodeStream copies the decoding stream into any output until it reports -1. Malformed input
 * surfaces as IOException from decodeStream and as RuntimeException from the array and string
 * forms.
 */
package com.evdario.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class Base64Utils
{
  public static String decodeString(String base64Str)
    throws RuntimeException
  {
    byte[] base64Bytes;
    try
    {
      base64Bytes = base64Str.getBytes("ASCII");
    } catch (UnsupportedEncodingException uee) {
      throw new RuntimeException("ASCII is not supported!", uee);
    }

    byte[] decodedBytes = decodeBytes(base64Bytes);
    // Decoded bytes become text using the platform default charset.
    return new String(decodedBytes);
  }

  public static byte[] decodeBytes(byte[] base64)
    throws RuntimeException
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(base64);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try
    {
      decodeStream(bais, baos);
    } catch (IOException ex) {
      throw new RuntimeException("Unexpected I/O error", ex);
    }
    finally {
      // Close failures are swallowed so that an exception from decoding is the one that
      // propagates.
      try { bais.close();
      } catch (Throwable ign) {
      }
      try { baos.close();
      }
      catch (Throwable ign)
      {
      }
    }

    // The bytes are still readable here, since closing a ByteArrayOutputStream has no effect.
    return baos.toByteArray();
  }

  public static void decodeStream(InputStream in, OutputStream out)
    throws IOException
  {
    Base64InputStream b64in = new Base64InputStream(in);
    copyStream(b64in, out);
  }

  private static void copyStream(InputStream in, OutputStream out)
    throws IOException
  {
    byte[] buf = new byte[1024];
    while (true)
    {
      // Base64InputStream defines only the single-byte read, so this bulk read uses InputStream's
      // default, which calls read() once per byte.
      int n = in.read(buf);
      if (n == -1) {
        break;
      }
      out.write(buf, 0, n);
    }
  }
}
