import javax.microedition.media.control.ToneControl;

// A tune as a ToneControl sequence
public class MusicTrack {

    // The title tune: pairs of note (60 = middle C) and length (16 = a quarter note)
    private static final byte[] titleTune = {
        64, 8, 67, 8, 72, 16, 71, 8, 67, 8, 64, 16, 62, 8, 64, 8, 67, 16, 60, 32,
        64, 8, 67, 8, 72, 16, 74, 8, 76, 8, 79, 16, 76, 8, 72, 8, 74, 16, 72, 32
    };
    byte[] sequence;

    MusicTrack() {
        this(titleTune);
    }

    MusicTrack(byte[] notes) {
        this.sequence = new byte[notes.length + 4];
        this.sequence[0] = ToneControl.VERSION;
        this.sequence[1] = 1;
        this.sequence[2] = ToneControl.TEMPO;
        this.sequence[3] = 30;
        System.arraycopy(notes, 0, this.sequence, 4, notes.length);
    }
}
