package unnamed;

/**
 * Told by SoundPlayer when a sound reaches its end, with the sound's resource name.
 */
public interface MediaEndListener {
    public void onMediaEnd(String resourceName);
}
