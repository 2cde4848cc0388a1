/*
 * Holds one stream's language code, such as "eng", and its coding type; the constructor stores
 * both unchanged.
 */
package com.dalvirio.impl.bdmv;

import org.bluray.ti.CodingType;

/** One elementary stream of a clip. */
public class StreamInfo {
  public String lang;
  public CodingType coding_type;

  public StreamInfo(String lang, CodingType coding_type) {
    this.lang = lang;
    this.coding_type = coding_type;
  }
}
