package unnamed;

/**
 * Compile-time switches of the app's editions. This build is the plain phone edition.
 *
 * Gates: the flags marked GATE switch a licence, purchase, trial, installer or registration check.
 * Each holds the value under which its check runs (nothing donated, paid or premium; billing,
 * trial, registration and installer checks on), and no other part may change them.
 */
public final class BuildFlags {

    private BuildFlags() {
    }

    // ---- Gates (see above) ----
    /** GATE: TrialManager.checkTrialExpired runs at map start. */
    public static final boolean TRIAL = true;
    /** GATE: trial restrictions (no IMG/RMAP maps) apply. */
    public static final boolean trialMode = true;
    /** GATE: trial edition hides the premium online buttons. */
    public static final boolean isTrial = true;
    /** GATE: RegistrationManager.startRegistrationCheck runs at map start. */
    public static final boolean REGISTRATION = true;
    /** GATE: registered-track reading goes through RegistrationManager. */
    public static final boolean registrationEnabled = true;
    /** GATE: purchases go through the billing client. */
    public static final boolean billingEnabled = true;
    /** GATE: UpdateChecker verifies the installer. */
    public static final boolean verifyInstaller = true;
    /** GATE: must stay false, or the installer check is skipped. */
    public static final boolean skipVerification = false;
    /** GATE: release build, so the installer check in the waypoint screen runs. */
    public static final boolean release = true;
    /** GATE: a test build would skip the installer check. */
    public static final boolean testBuild = false;
    /** GATE: the install source is checked. */
    public static final boolean isUpdateEnabled = true;
    /** GATE: true would skip the install-source check. */
    public static final boolean isPlayBuild = false;
    /** GATE: the install source is checked for Play builds. */
    public static final boolean isPlayStoreBuild = true;
    /** GATE: true would skip the install-source check. */
    public static final boolean isDebugBuild = false;
    /** GATE: nothing donated. */
    public static final boolean donated = false;
    /** GATE: no premium without a purchase. */
    public static final boolean premium = false;
    /** GATE: not a paid edition. */
    public static final boolean isPaid = false;
    /** GATE: not a paid edition. */
    public static final boolean paidBuild = false;
    /** GATE: not a pro edition. */
    public static final boolean proBuild = false;
    /** GATE: not the extended (paid) edition, so its map settings stay disabled. */
    public static final boolean extended = false;
    /** GATE: true would grant premium maps without a subscription. */
    public static final boolean ignEnabled = false;
    /** GATE: the free edition, which asks for a donation. */
    public static final boolean FREE = true;
    /** GATE: the free edition, which asks for a donation. */
    public static final boolean free = true;
    /** GATE: donation-only features show the donate dialog. */
    public static final boolean donateOnly = true;
    /** GATE: donation-only features show the donate dialog. */
    public static final boolean isDonateOnly = true;
    /** GATE: logging in needs a donation. */
    public static final boolean donateVersion = true;
    /** GATE: donating goes through the Play billing screen. */
    public static final boolean googlePlay = true;
    /** GATE: debug builds skip restrictions. */
    public static final boolean debug = false;
    /** GATE: debug builds skip restrictions. */
    public static final boolean debugMode = false;

    // ---- Edition switches (plain phone edition) ----
    public static final boolean lite = false;
    public static final boolean isLite = false;
    public static final boolean basic = false;
    public static final boolean beta = false;
    public static final boolean preview = false;
    public static final boolean limited = false;
    public static final boolean limitedA = false;
    public static final boolean limitedD = false;
    public static final boolean limitedE = false;
    public static final boolean limitedF = false;
    public static final boolean limitedH = false;
    public static final boolean lightEdition = false;
    public static final boolean isAmazon = false;
    public static final boolean isChina = false;
    public static final boolean isDemo = false;
    public static final boolean hasPlayStore = true;
    public static final boolean hasAmazonStore = false;
    public static final boolean donationsEnabled = true;
    public static final boolean featuredEnabled = true;
    public static final boolean uploadAllowed = true;
    public static final boolean deviceIdAsync = true;
    public static final boolean customBuild = false;
    public static final boolean kioskBuild = false;
    public static final boolean restrictedBuild = false;
    public static final boolean trailsBuild = false;
    public static final boolean whiteLabel = false;
    public static final boolean partnerBuild = false;
    public static final boolean mapStoreBuild = false;
    public static final boolean nationalDownloadCenter = false;
    public static final boolean nationalDownloadCenterAlt = false;
    public static final boolean rescueBuild = false;
    public static final boolean sosBuild = true;
    public static final boolean sosFlavor = true;
    public static final boolean sosFlavorAlt = false;
    public static final boolean altFlavor = false;
    public static final boolean alternateTexts = false;
    public static final boolean useAlternateText = false;
    public static final boolean altTrackCreator = false;
    public static final boolean ALL_TERRAIN = false;
    public static final boolean LEGACY_ROUTES = false;
    public static final boolean TRACKS_IMPORT = false;
    public static final boolean hasVario = false;
    public static final boolean hasAltimeter = false;
    public static final boolean hasBarometer = false;
    public static final boolean hasGps = false;
    public static final boolean hasSensorBoard = false;
    public static final boolean hideSpinner = false;
    public static final boolean highRes = false;
    public static final boolean htmlLinksDefault = false;
    public static final boolean imperialDefaults = false;
    public static final boolean showUpButton = true;
    public static final boolean showWebLink = true;
    public static final boolean showTitle = false;
    public static final boolean singleNearest = false;
    public static final boolean smallScreen = false;
    public static final boolean useNewMenu = false;
    public static final boolean utmkEnabled = false;
    public static final boolean usesIgnGeocoder = false;
    public static final boolean usesIgnServices = false;
    public static final boolean externalDataPage = false;
    public static final boolean routeBuilderEnabled = false;
    public static final boolean trailMapEnabled = false;
    /** Map area of the limited editions: south, north, west, east (degrees); unused while limited is false. */
    public static final double[] bounds = {-90d, 90d, -180d, 180d};
}
