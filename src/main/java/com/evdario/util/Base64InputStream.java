/*
 * Decodes base64 text from a wrapped stream one byte at a time. read hands out bytes from the
 * decoded buffer. Once the buffer is used up, read calls decodeBlock, which pulls the next four
 * significant characters from the source and refills it. decodeBlock sets eof at a clean end of
 * input or after a padded group, and from then on read returns -1. Line breaks between characters
 * are skipped; any other character outside the alphabet or pad raises an IOException.
 */
package com.evdario.util;

import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends InputStream
{
  /**
   * Holds the current group's bytes as values 0 to 255, so read never returns a negative data
   * byte; position indexes the next one to hand out.
   */
  private int[] decoded;
  private int position = 0;

  private boolean eof = false;

  private InputStream source = null;

  public Base64InputStream(InputStream originStream)
  {
    this.source = originStream;
  }

  @Override
  public int read()
    throws IOException
  {
    if ((decoded == null) || (position == decoded.length))
    {
      if (eof) {
        return -1;
      }
      decodeBlock();
      // An empty buffer means decodeBlock reached end of input exactly on a group boundary.
      if (decoded.length == 0) {
        decoded = null;
        return -1;
      }

      position = 0;
    }

    return decoded[(position++)];
  }

  // Reads one group of four base64 characters and decodes it into up to three bytes.
  private void decodeBlock() throws IOException
  {
    char[] b64 = new char[4];
    int count = 0;
    do {
      int d = this.source.read();
      if (d == -1) {
        // End of input part way through a group, for example after "QU", is an error rather than a
        // short block.
        if (count != 0) {
          throw new IOException("Bad base64 stream");
        }
        decoded = new int[0];
        eof = true;
        return;
      }
      char ch = (char)d;
      if ((Base64Alphabet.ALPHABET.indexOf(ch) == -1) && (ch != Base64Alphabet.PAD))
      {
        if ((ch != '\r') && (ch != '\n')) {
          throw new IOException("Bad base64 stream");
        }
      } else {
        b64[(count++)] = ch;
      }
    }
    while (count < 4);

    boolean padding = false;
    // Once a pad appears, every later character must also be pad, so "Q=U=" is rejected.
    for (int i = 0; i < 4; i++) {
      if (b64[i] == Base64Alphabet.PAD) {
        if (!padding)
          padding = true;
      }
      else if (padding) {
        throw new IOException("Bad base64 stream");
      }

    }

    // A padded group must be the last thing in the stream, so any further byte, even a newline,
    // fails. "QQ==" gives count 1 and "QUI=" gives 2.
    if (b64[3] == Base64Alphabet.PAD) {
      if (this.source.read() != -1) {
        throw new IOException("Bad base64 stream");
      }
      this.eof = true;
      count = b64[2] != Base64Alphabet.PAD ? 2 : 1;
    }
    else {
      count = 3;
    }

    int bits = 0;
    for (int i = 0; i < 4; i++) {
      if (b64[i] != Base64Alphabet.PAD) {
        // Each character contributes six bits, the first at bits 18 to 23, so four characters fill
        // 24 bits; pads contribute zero.
        bits |= Base64Alphabet.ALPHABET.indexOf(b64[i]) << (3 - i) * 6;
      }
    }

    this.decoded = new int[count];
    for (int i = 0; i < count; i++)
    {
      // Bytes come from the top down: i=0 takes bits 16 to 23 and i=2 takes bits 0 to 7.
      this.decoded[i] = (bits >>> (2 - i) * 8 & 0xFF);
    }
  }

  @Override
  public void close()
    throws IOException
  {
    this.source.close();
  }
}
