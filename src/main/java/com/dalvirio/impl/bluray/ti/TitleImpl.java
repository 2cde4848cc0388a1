/*
 * Represents a title as its locator plus a fixed array of PlayLists given at construction. The
 * name comes from the locator's title number, and the service type, auto playlist and
 * multiple-instance answers are constant.
 */
package com.dalvirio.impl.bluray.ti;

import javax.tv.locator.Locator;
import javax.tv.service.SIRequest;
import javax.tv.service.SIRequestFailureType;
import javax.tv.service.SIRequestor;
import javax.tv.service.ServiceType;

import org.bluray.net.BDLocator;
import org.bluray.ti.PlayList;
import org.bluray.ti.Title;
import org.bluray.ti.TitleType;

/**
 * A BD-J Title of the disc and its PlayLists.
 */
public class TitleImpl implements Title {
  private final BDLocator locator;
  private final PlayList[] playLists;

  public TitleImpl(BDLocator locator, PlayList[] playLists) {
    this.locator = locator;
    this.playLists = playLists;
  }

  public PlayList[] getPlayLists() {
    // A clone, so callers cannot replace or reorder the title's own entries; the PlayList objects
    // themselves are shared.
    return (PlayList[]) playLists.clone();
  }

  public boolean hasAutoPlayList() {
    return false;
  }

  /** No service details are held for a Title: the requestor is told at once. */
  public SIRequest retrieveDetails(SIRequestor requestor) {
    // The failure is reported on the calling thread before the request is even returned, so the
    // returned request has nothing pending and its cancel always answers false.
    requestor.notifyFailure(SIRequestFailureType.DATA_UNAVAILABLE);
    return new SIRequest() {
      public boolean cancel() {
        return false;
      }
    };
  }

  public String getName() {
    return "Title " + locator.getTitleNumber();
  }

  public boolean hasMultipleInstances() {
    return false;
  }

  public ServiceType getServiceType() {
    return TitleType.BDJ_MOVIE;
  }

  public Locator getLocator() {
    return locator;
  }

  public String toString() {
    return locator.toExternalForm();
  }
}
