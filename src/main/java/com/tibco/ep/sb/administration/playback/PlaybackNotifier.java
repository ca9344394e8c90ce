package com.tibco.ep.sb.administration.playback;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.management.Target;
import com.tibco.ep.sb.administration.common.Playback;

/**
 * The PlaybackNotifier cleans up the Playback extent in case of restart of a
 * node and stops all playbacks and cleans up the extent during shutdown. This
 * will also register the Playback AMI Target.
 */
public class PlaybackNotifier extends Notifier {

    /**
     * Playbacks of this engine left over from before a restart are deleted before the target is
     * registered, so commands never see them.
     */
    @Override
    public void preConfigurationInitialize() {
        // Delete any Playbacks of this engine found on start-up.
        for (Playback playback : Playback.getByEngine(System.getProperty("com.kabira.platform.engine.name"))) {
            ManagedObject.delete(playback);
        }

        Target.register(PlaybackTarget.class);
    }

    @Override
    public void postConfigurationTerminate() {

        // We stop all running Playback objects on shutdown.
        for (Playback playback : Playback.getByEngine(System.getProperty("com.kabira.platform.engine.name"))) {
            playback.stop();
            ManagedObject.delete(playback);
        }

        // This is the same name as PlaybackTarget.PLAYBACK_TARGET, so it removes the target
        // registered at start-up.
        Target.unregister("playback");
    }
}
