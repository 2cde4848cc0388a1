/*
 * Answers PlayList queries from the locator alone: the id comes from the BDLocator and the file
 * name is derived from the id. The clip and mark contents are fetched from the playback engine
 * through PlayerApi on each call, so nothing about the playlist is cached here.
 */
package com.dalvirio.impl.bluray.ti;

import com.dalvirio.impl.bdj.PlayerApi;
import com.dalvirio.impl.bdmv.PlaylistInfo;

import java.util.Date;

import javax.tv.locator.Locator;
import javax.tv.service.ServiceInformationType;

import org.bluray.net.BDLocator;
import org.bluray.ti.PlayItem;
import org.bluray.ti.PlayList;

/**
 * A PlayList of the disc, named by its BDLocator. Its contents come from the playback engine.
 */
public class PlayListImpl implements PlayList {
  private final BDLocator locator;

  public PlayListImpl(BDLocator locator) {
    this.locator = locator;
  }

  public int getId() {
    return locator.getPlayListId();
  }

  /** e.g. 00001.mpls */
  public String getFileName() {
    // DecimalFormat "00000" pads to at least five digits, so id 1 gives "00001.mpls" and id 123
    // gives "00123.mpls"; longer ids print in full.
    return new java.text.DecimalFormat("00000").format(getId()) + ".mpls";
  }

  /** Play items are not offered as SI elements; their clips are in getPlaylistInfo(). */
  public PlayItem[] getPlayItems() {
    return new PlayItem[0];
  }

  /** null when the disc has no such playlist */
  public PlaylistInfo getPlaylistInfo() {
    return PlayerApi.getPlaylistInfo(getId());
  }

  public Locator getLocator() {
    return locator;
  }

  public ServiceInformationType getServiceInformationType() {
    return ServiceInformationType.UNKNOWN;
  }

  /** A disc's playlists are never updated. */
  public Date getUpdateTime() {
    return null;
  }

  public String toString() {
    return locator.toExternalForm();
  }
}
