package app.camera;

/** States of a capture session. */
public enum CaptureState {
    /**
     * A session starts and stays Idle.
     */
    Idle,
    Start,
    Active,
    Complete,
    Failed,
    Gone;

    CaptureState() {
    }
}
