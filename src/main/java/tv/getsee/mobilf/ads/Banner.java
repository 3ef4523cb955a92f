package tv.getsee.mobilf.ads;

/**
 * A banner the main activity keeps by name.
 */
public class Banner {
}
