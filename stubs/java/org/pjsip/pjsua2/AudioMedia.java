/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

import java.util.HashSet;
import java.util.Set;

/** An audio port: it records the ports it transmits to and its levels. */
public class AudioMedia extends Media {
    final Set<AudioMedia> sinks = new HashSet<AudioMedia>();
    private float txLevel = 1;
    private float rxLevel = 1;

    public static AudioMedia typecastFromMedia(Media media) {
        return (AudioMedia) media;
    }

    public void startTransmit(AudioMedia sink) throws Exception {
        sinks.add(sink);
    }

    public void adjustTxLevel(float level) throws Exception {
        txLevel = level;
    }

    public void adjustRxLevel(float level) throws Exception {
        rxLevel = level;
    }
}
