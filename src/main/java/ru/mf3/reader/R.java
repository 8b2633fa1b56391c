package ru.mf3.reader;

public final class R {
  private R() {}

  public static final class color {
    public static int btn_action = 2131034151;

    public static int btn_low = 2131034152;

    public static int btn_primary = 2131034153;

    public static int btn_secondary = 2131034154;

    public static int mf3_bg = 2131034780;

    public static int on_dark = 2131034838;

    public static int on_low = 2131034839;

    private color() {
    }
  }

  public static final class drawable {
    public static int card_light = 2131165313;

    public static int ic_launcher = 2131165329;

    public static int klyuch_domru = 2131165338;

    public static int klyuch_ufanet = 2131165339;

    public static int klyuch_vizit = 2131165340;

    public static int klyuchi_rostelecom_dva_vida = 2131165341;

    public static int klyuchi_shest_tipov = 2131165342;

    public static int panel_domru_ruka = 2131165415;

    public static int panel_obychnaya = 2131165416;

    public static int shema_prilozhit = 2131165417;

    public static int zagotovka_mf3 = 2131165421;

    private drawable() {
    }
  }

  public static final class id {
    public static int btnAbout = 2131230818;

    public static int btnBuyBlank = 2131230819;

    public static int btnBuyOzon = 2131230820;

    public static int btnBuyOzon10 = 2131230821;

    public static int btnCheck = 2131230822;

    public static int btnCourier = 2131230823;

    public static int btnDeep = 2131230824;

    public static int btnFeedback = 2131230825;

    public static int btnHelp = 2131230826;

    public static int btnHowTo = 2131230827;

    public static int btnManual = 2131230828;

    public static int btnManualOk = 2131230829;

    public static int btnMasters = 2131230830;

    public static int btnMore = 2131230831;

    public static int btnMoreOptions = 2131230832;

    public static int btnNear = 2131230833;

    public static int btnNfcSettings = 2131230834;

    public static int btnOperator = 2131230835;

    public static int btnPhotoNo = 2131230836;

    public static int btnPhotoYes = 2131230837;

    public static int btnPolicy = 2131230838;

    public static int btnRadarOff = 2131230839;

    public static int btnReport = 2131230840;

    public static int btnReportMore = 2131230841;

    public static int btnReset = 2131230842;

    public static int btnShare = 2131230843;

    public static int btnUfanet = 2131230844;

    public static int btnUfanetAct = 2131230845;

    public static int btnWhose = 2131230846;

    public static int btnWrite = 2131230847;

    public static int cardPhoto = 2131230852;

    public static int etManual = 2131230929;

    public static int imgPhoto = 2131230970;

    public static int llManual = 2131230991;

    public static int llMore = 2131230992;

    public static int pbDeep = 2131231100;

    public static int root = 2131231118;

    public static int scanAnim = 2131231125;

    public static int tvPhotoCap = 2131231229;

    public static int tvRussia = 2131231230;

    public static int tvSign = 2131231231;

    public static int tvStatus = 2131231232;

    public static int tvTitle = 2131231233;

    public static int tvUid = 2131231234;

    public static int tvVersion = 2131231235;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int radar = 2131689472;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name = 2131755036;

    private string() {
    }
  }

  public static final class style {
    public static int Base_Theme_MF3Reader = 2131820633;

    public static int Theme_MF3Reader = 2131821096;

    private style() {
    }
  }
}
