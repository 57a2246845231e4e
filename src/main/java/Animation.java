// Plays a frame script: values below 0x4000 are frame numbers, the others opcodes
public class Animation {

    /**
     * Values below 0x4000 are frame numbers; the opcodes 0x4000, 0x4003 and 0x4008 take one
     * operand, and 0x4004 takes two.
     */
    private short[] script;
    private int pc;
    /**
     * Position saved by opcode 0x4007 and jumped to by 0x4002; it starts at 0, so 0x4002 without a
     * mark restarts the script.
     */
    private int mark;
    private boolean finished;
    private long startTime;
    private int frame = 0;
    private int frameDuration = 0;
    /**
     * Time after startTime, in GameEngine.frameTime units, at which the current frame ends.
     */
    private int frameEnd;
    private int frameNumber;
    /**
     * When positive, frames are spread evenly over this total instead of each lasting
     * frameDuration.
     */
    private int spreadTotal;
    private int spreadFrames;
    private int event;
    private int argA;
    private int argB;

    Animation(short[] script) {
        setSequence(script);
    }

    public void setSequence(short[] script) {
        this.script = script;
        this.pc = 0;
        this.mark = 0;
        this.finished = false;
        // frameDuration and frame are not reset, so a script without a leading 0x4000 keeps the
        // previous duration.
        this.startTime = GameEngine.frameTime;
        this.frameEnd = 0;
        this.frameNumber = 0;
        this.spreadTotal = 0;
        this.event = 0;
        this.argA = 0;
        this.argB = 0;
    }

    public int advance() {
        // Event and arguments are cleared each call, so they only report opcodes read during this
        // call.
        this.event = 0;
        this.argA = 0;
        this.argB = 0;
        long elapsed = GameEngine.frameTime - this.startTime;
        // Reads values until a frame ends after the elapsed time. With duration 3, frames 5 and 6,
        // and elapsed 4: frame 5 ends at 3, 4 >= 3, so frame 6 is read, ends at 6, and is
        // returned.
        while (!this.finished && elapsed >= this.frameEnd) {
            int value = this.script[this.pc++];
            switch (value) {
                case 0x4000:
                    this.frameDuration = this.script[this.pc++];
                    break;
                case 0x4001:
                    this.finished = true;
                    break;
                case 0x4002:
                    this.pc = this.mark;
                    break;
                case 0x4003:
                    this.event = this.script[this.pc++];
                    break;
                case 0x4004:
                    this.argA = this.script[this.pc++];
                    this.argB = this.script[this.pc++];
                    break;
                case 0x4007:
                    this.mark = this.pc;
                    break;
                case 0x4008:
                    this.spreadTotal = this.script[this.pc++];
                    if (this.spreadTotal < 0) {
                        // A negative operand takes the first beat length instead of a fixed total.
                        this.spreadTotal = LevelScreen.beatLength[0];
                    }
                    this.spreadFrames = countFrames();
                    break;
                default:
                    this.frame = value;
                    this.frameNumber++;
                    if (this.spreadTotal > 0) {
                        // Multiplies before dividing to keep precision; with a total of 100 and 4
                        // frames, the ends fall at 25, 50, 75 and 100. frameNumber is not reset by
                        // 0x4002, so after a loop the ends run on past the total.
                        this.frameEnd = this.frameNumber * this.spreadTotal / this.spreadFrames;
                    } else {
                        this.frameEnd += this.frameDuration;
                    }
                    break;
            }
        }
        return this.frame;
    }

    // Number of frame values in the script, opcode operands left out
    private int countFrames() {
        int count = 0;
        // Operands are stepped over so that operand values below 0x4000 are not counted. The whole
        // script is counted, including frames before the mark.
        for (int i = 0; i < this.script.length; i++) {
            int value = this.script[i];
            if (value == 0x4000 || value == 0x4003 || value == 0x4008) {
                i++;
            } else if (value == 0x4004) {
                i += 2;
            } else if (value < 0x4000) {
                count++;
            }
        }
        return count;
    }

    public int getFrame() {
        return this.frame;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public int getEvent() {
        return this.event;
    }

    public int getArgA() {
        return this.argA;
    }

    public int getArgB() {
        return this.argB;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
