package app.seek;

public interface Seeker {

    /** Time of the next frame change after the position, or -1 when there is none. */
    long nextBoundary(long requestedPosition);

    /** Index of the frame shown at the position, or -1 past the last loop. */
    int indexAt(long requestedPosition, long length);
}
