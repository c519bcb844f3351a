package com.ixlerel.mergedefense.resources;

public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static final int colorAccent = 2131099727;

    public static final int colorBackground = 2131099728;

    public static final int colorBlackTransparent = 2131099729;

    public static final int colorLogo = 2131099730;

    public static final int colorPrimary = 2131099731;

    public static final int colorPrimaryDark = 2131099732;

    public static final int transparent = 2131099991;
  }

  public static final class drawable {

    private drawable() {}

    public static final int notify_icon_small = 2131231216;
  }

  public static final class string {

    private string() {}

    public static final int admob_ad_unit_id = 2131886114;

    public static final int admob_app_id = 2131886115;

    public static final int admob_interstitial_unit_id = 2131886116;

    public static final int app_id = 2131886172;

    public static final int app_name = 2131886173;

    public static final int application_id = 2131886175;

    public static final int default_web_client_id = 2131886229;

    public static final int facebook_app_id = 2131886252;

    public static final int fb_login_protocol_scheme = 2131886256;

    public static final int firebase_database_url = 2131886258;

    public static final int gcm_defaultSenderId = 2131886260;

    public static final int google_api_key = 2131886261;

    public static final int google_app_id = 2131886262;

    public static final int google_crash_reporting_api_key = 2131886263;

    public static final int google_storage_bucket = 2131886264;

    public static final int project_id = 2131886346;

    public static final int test_device = 2131886361;
  }

  public static final class xml {

    private xml() {}

    public static final int network_security_config = 2132082689;
  }
}
