package tv.getsee.mobilf.ads;

/**
 * The banner kinds the web app can show, each with the command broadcast to show it.
 */
public enum BannerTypeEnum {
    Mobster("showMobsterBanner"),
    Getsee("showGetseeBanner");

    public final String showCommandName;

    BannerTypeEnum(String showCommandName) {
        this.showCommandName = showCommandName;
    }
}
