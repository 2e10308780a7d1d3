/** The ARGB colour Animator draws characters in. */
public class UiStyle {
    /**
     * Opaque white: the alpha byte and every colour byte are 0xff.
     */
    public static int color = 0xffffffff;
}
