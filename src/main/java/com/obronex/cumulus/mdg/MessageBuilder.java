/*
 * Builds a byte message as a run of records appended to a growable buffer. Each record starts with
 * a flag byte (0 for a value, 1 for writeNull), then the domain byte, the two-byte little-endian
 * data id, a length and the payload. Numeric payloads are little-endian with a one-byte size of 1,
 * 2 or 4, and toByteArray returns the bytes written so far.
 */
package com.obronex.cumulus.mdg;

import com.obronex.cumulus.core.DominionMapping;

import java.io.ByteArrayOutputStream;
import java.util.Date;

public class MessageBuilder {

  private final ByteArrayOutputStream buffer;

  public MessageBuilder() {
    // 200 is only the initial capacity; the stream grows as records are added.
    buffer = new ByteArrayOutputStream(200);
  }

  public int getVersion() {
    return 0;
  }

  public void writeBytes(int domain, int dataId, byte[] data) {
    writeBytesRange(domain, dataId, data, 0, data.length);
  }

  /**
   * Example: domain 3, dataId 0x0102 and 5 bytes give 00 03 02 01 06 05 followed by the 5 bytes. A
   * null array, or a length of zero or less, writes a single 00 in place of both length bytes.
   * Both length bytes keep only their low 8 bits.
   */
  public void writeBytesRange(int domain, int dataId, byte[] data, int offset, int length) {
    buffer.write(0);
    buffer.write(domain & 0xFF);
    buffer.write(dataId & 0xFF);
    buffer.write((dataId >> 8) & 0xFF);
    if (data==null || length <= 0) {
      buffer.write(0);
    } else {
      buffer.write((length+1) & 0xFF);
      buffer.write(length & 0xFF);
      buffer.write(data, offset, length);
    }
  }

	public void writeDateTime(int domain, int dataId, Date date) {
    byte[] data = DominionMapping.encodeDateTime(date);
    // Checked before anything is written, so a wrong length leaves the buffer unchanged.
    if (data.length!=6) throw new RuntimeException("The datetime object was of length="+data.length);
		buffer.write(0);
		buffer.write(domain & 0xFF);
		buffer.write(dataId & 0xFF);
		buffer.write((dataId >> 8) & 0xFF);
		buffer.write(6);
		buffer.write(data,0, 6);
	}

  /**
   * Example: writeByte(3, 0x0102, 7) appends 00 03 02 01 01 07.
   */
  public void writeByte(int domain, int dataId, int value) {
    buffer.write(0);
    buffer.write(domain & 0xFF);
    buffer.write(dataId & 0xFF);
    buffer.write((dataId >> 8) & 0xFF);
    buffer.write(1);
    buffer.write(value & 0xFF);
  }

  public void writeShort(int domain, int dataId, int value) {
    buffer.write(0);
    buffer.write(domain & 0xFF);
    buffer.write(dataId & 0xFF);
    buffer.write((dataId >> 8) & 0xFF);
    buffer.write(2);
    // Negative values are moved into 0..65535 first, so -1 becomes 65535 and is written as FF FF.
    if (value<0) {
      value += 256*256;
    }
    buffer.write(value & 0xFF);
    buffer.write((value >> 8) & 0xFF);
  }

  public void writeInt(int domain, int dataId, int value) {
    buffer.write(0);
    buffer.write(domain & 0xFF);
    buffer.write(dataId & 0xFF);
    buffer.write((dataId >> 8) & 0xFF);
    buffer.write(4);
    // Low byte first: 0x01020304 is written as 04 03 02 01.
    buffer.write(value & 0xFF);
    buffer.write((value >> 8) & 0xFF);
    buffer.write((value >> 16) & 0xFF);
    buffer.write((value >> 24) & 0xFF);
  }

  public void writeNull(int domain, int dataId) {
    buffer.write(1);
    buffer.write(domain & 0xFF);
    buffer.write(dataId & 0xFF);
    buffer.write((dataId >> 8) & 0xFF);
    buffer.write(0);
  }

  public byte[] toByteArray() {
    return buffer.toByteArray();
  }


}
