/*
 * MetadataTask.deliver hands it the tags when any is set, after first copying them onto the item.
 */
package com.branerix.souidane;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
