/*
 * Wraps a MediaPlayer and forwards a call only when its capability set allows it.
 */
package com.branerix.souidane;

import android.media.MediaPlayer;

import java.util.EnumSet;

public class MediaControl {
    public enum Capability { SEEK_TO }

    private final MediaPlayer player;
    private final EnumSet<Capability> capabilities;

    MediaControl(final MediaPlayer player, final EnumSet<Capability> capabilities) {
        this.player = player;
        this.capabilities = capabilities;
    }

    public boolean supports(final Capability capability) {
        return capabilities.contains(capability);
    }

    /**
     * Without SEEK_TO in the set the request is dropped silently, and the player keeps its
     * position.
     */
    public void seekTo(final int position) {
        if (supports(Capability.SEEK_TO))
            player.seekTo(position);
    }
}
