package brisato.ccid;

/**
 * Guards one open session of a Reader: holds what it was made with and what the Reader last did.
 */
public class SessionGuard {
    private Object owner;
    private Object target;
    private final byte kind;
    private int marks;
    private boolean finished;

    public SessionGuard(Object owner, Object target, byte kind) {
        this.owner = owner;
        this.target = target;
        this.kind = kind;
    }

    /** A command was sent. */
    public void mark() {
        marks++;
    }

    /** A status read completed. */
    public void finish() {
        finished = true;
    }

    /** The session's work so far is done. */
    public void release() {
        owner = null;
        target = null;
        marks = 0;
        finished = false;
    }
}
