package stubsound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in sound device for machines without a sound card: offers one mixer whose lines accept
 * what is played at real-time pace and write it to the WAVE file named by the system property
 * {@value StubLine#FILE_PROPERTY}. Registered through META-INF/services.
 */
public class StubMixerProvider extends MixerProvider {

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {StubMixer.INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(StubMixer.INFO)) {
            return StubMixer.INSTANCE;
        }
        throw new IllegalArgumentException("Not the stand-in mixer: " + info);
    }
}
