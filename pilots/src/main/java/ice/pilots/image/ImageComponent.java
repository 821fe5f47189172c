package ice.pilots.image;

/**
 * The component that shows the image pilot's image, one class per toolkit.
 */
public interface ImageComponent {

    void init(ThePilot pilot);

    /**
     * Called when the image's size or zoom changed.
     */
    void updateYourself();
}
