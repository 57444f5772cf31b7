package com.talvofen.billmate;

public final class R {
  private R() {}

  public static final class layout {
    public static int activity_main = 0x7f0c001c;
    public static int widget_punch = 0x7f0c0031;
    public static int widget_quick_record = 0x7f0c0034;
    public static int widget_today_card = 0x7f0c0037;
    public static int widget_budget_bar = 0x7f0c002e;
    public static int widget_quick_templates_4x1 = 0x7f0c0035;
    public static int widget_quick_actions_4x1 = 0x7f0c0032;
    public static int widget_quick_four = 0x7f0c0033;
    public static int widget_ranking_board_4x2 = 0x7f0c0036;
    public static int widget_month_summary = 0x7f0c0030;
    public static int widget_flagship_4x4 = 0x7f0c002f;
    private layout() {}
  }

  public static final class id {
    public static int widget_punch_root = 0x7f090115;
    public static int widget_punch_status = 0x7f090116;
    public static int widget_quick_root = 0x7f090119;
    public static int widget_btn_record = 0x7f0900f9;
    public static int widget_btn_detail = 0x7f0900f8;
    public static int widget_today_root = 0x7f090125;
    public static int widget_today_expense = 0x7f090124;
    public static int widget_today_budget = 0x7f090122;
    public static int widget_today_date = 0x7f090123;
    public static int widget_budget_root = 0x7f0900fd;
    public static int widget_budget_title = 0x7f0900fe;
    public static int widget_budget_remaining = 0x7f0900fc;
    public static int widget_budget_progress = 0x7f0900fb;
    public static int widget_budget_btn_record = 0x7f0900fa;
    public static int widget_quick_templates_root = 0x7f09011a;
    public static int template_icon_1 = 0x7f0900dc;
    public static int template_text_1 = 0x7f0900df;
    public static int template_capsule_1 = 0x7f0900d9;
    public static int template_icon_2 = 0x7f0900dd;
    public static int template_text_2 = 0x7f0900e0;
    public static int template_capsule_2 = 0x7f0900da;
    public static int template_icon_3 = 0x7f0900de;
    public static int template_text_3 = 0x7f0900e1;
    public static int template_capsule_3 = 0x7f0900db;
    public static int widget_quick_actions_root = 0x7f090117;
    public static int btn_quick_actions_expense = 0x7f090055;
    public static int btn_quick_actions_income = 0x7f090057;
    public static int btn_quick_actions_chart = 0x7f090054;
    public static int btn_quick_actions_home = 0x7f090056;
    public static int widget_quick_four_root = 0x7f090118;
    public static int btn_cat_food = 0x7f090043;
    public static int btn_cat_shopping = 0x7f090044;
    public static int btn_cat_daily = 0x7f090042;
    public static int btn_cat_traffic = 0x7f090045;
    public static int btn_quick_four_home = 0x7f090058;
    public static int widget_ranking_root = 0x7f09011f;
    public static int widget_ranking_title = 0x7f090120;
    public static int widget_ranking_budget_badge = 0x7f09011b;
    public static int widget_ranking_month_balance = 0x7f09011c;
    public static int widget_ranking_month_income = 0x7f09011e;
    public static int widget_ranking_month_expense = 0x7f09011d;
    public static int widget_ranking_tx_count = 0x7f090121;
    public static int ranking_row_1 = 0x7f0900a5;
    public static int ranking_icon_1 = 0x7f09009c;
    public static int ranking_name_pct_1 = 0x7f09009f;
    public static int ranking_amount_1 = 0x7f090099;
    public static int ranking_progress_1 = 0x7f0900a2;
    public static int ranking_row_2 = 0x7f0900a6;
    public static int ranking_icon_2 = 0x7f09009d;
    public static int ranking_name_pct_2 = 0x7f0900a0;
    public static int ranking_amount_2 = 0x7f09009a;
    public static int ranking_progress_2 = 0x7f0900a3;
    public static int ranking_row_3 = 0x7f0900a7;
    public static int ranking_icon_3 = 0x7f09009e;
    public static int ranking_name_pct_3 = 0x7f0900a1;
    public static int ranking_amount_3 = 0x7f09009b;
    public static int ranking_progress_3 = 0x7f0900a4;
    public static int btn_ranking_record = 0x7f090059;
    public static int btn_ranking_view_report = 0x7f09005a;
    public static int widget_month_root = 0x7f090113;
    public static int widget_month_title = 0x7f090114;
    public static int widget_month_income = 0x7f090112;
    public static int widget_month_expense = 0x7f090111;
    public static int widget_month_balance = 0x7f09010e;
    public static int widget_month_btn_income = 0x7f090110;
    public static int widget_month_btn_expense = 0x7f09010f;
    public static int widget_flagship_root = 0x7f090108;
    public static int widget_flagship_date = 0x7f090105;
    public static int widget_flagship_weather_icon = 0x7f09010b;
    public static int widget_flagship_weather_temp = 0x7f09010c;
    public static int widget_flagship_weather_text = 0x7f09010d;
    public static int widget_flagship_total_budget = 0x7f09010a;
    public static int widget_flagship_budget_tag = 0x7f090103;
    public static int widget_flagship_month_income = 0x7f090107;
    public static int widget_flagship_month_expense = 0x7f090106;
    public static int widget_flagship_budget_label = 0x7f090100;
    public static int widget_flagship_text_clock = 0x7f090109;
    public static int widget_flagship_budget_remaining = 0x7f090102;
    public static int widget_flagship_daily_avg = 0x7f090104;
    public static int widget_flagship_budget_progress = 0x7f090101;
    public static int btn_flagship_budget_card = 0x7f090046;
    public static int btn_flagship_month_income_card = 0x7f09004f;
    public static int btn_flagship_budget_remaining_card = 0x7f090047;
    public static int btn_flagship_month_expense_card = 0x7f09004e;
    public static int btn_flagship_view_chart = 0x7f090052;
    public static int btn_flagship_record_expense = 0x7f090050;
    public static int btn_flagship_record_income = 0x7f090051;
    public static int btn_flagship_weather = 0x7f090053;
    public static int btn_flagship_clock = 0x7f09004d;
    public static int btn_flagship_cat_food = 0x7f090049;
    public static int btn_flagship_cat_shopping = 0x7f09004b;
    public static int btn_flagship_cat_traffic = 0x7f09004c;
    public static int btn_flagship_cat_daily = 0x7f090048;
    public static int btn_flagship_cat_fun = 0x7f09004a;
    public static int widget_flagship_analog_clock = 0x7f0900ff;
    private id() {}
  }

  public static final class drawable {
    public static int widget_btn_primary = 0x7f08007b;
    public static int widget_btn_secondary = 0x7f08007c;
    public static int widget_capsule_bg = 0x7f08007d;
    public static int widget_card_bg = 0x7f08007e;
    public static int widget_quick_bg = 0x7f080098;
    public static int widget_pill_purple = 0x7f08008a;
    public static int widget_pill_amber = 0x7f080089;
    public static int widget_subcard_purple = 0x7f08009b;
    public static int widget_subcard_amber = 0x7f080099;
    public static int widget_subcard_neutral = 0x7f08009a;
    public static int widget_preview_punch = 0x7f08008f;
    public static int widget_preview_quick_record = 0x7f080092;
    public static int widget_preview_today_card = 0x7f080096;
    public static int widget_preview_budget_bar = 0x7f08008c;
    public static int widget_preview_quick_templates = 0x7f080093;
    public static int widget_preview_quick_actions = 0x7f080090;
    public static int widget_preview_quick_four = 0x7f080091;
    public static int widget_preview_ranking_board = 0x7f080094;
    public static int widget_preview_recent_list = 0x7f080095;
    public static int widget_preview_month_summary = 0x7f08008e;
    public static int widget_preview_asset_overview = 0x7f08008b;
    public static int widget_preview_flagship_4x4 = 0x7f08008d;
    public static int widget_gold_header_bg = 0x7f080088;
    public static int widget_gold_card_bg = 0x7f080086;
    public static int widget_gold_card_sm_bg = 0x7f080087;
    public static int widget_gold_capsule = 0x7f080084;
    public static int widget_gold_capsule_active = 0x7f080085;
    public static int widget_gold_btn_primary = 0x7f080082;
    public static int widget_gold_btn_secondary = 0x7f080083;
    public static int widget_clock_dial = 0x7f08007f;
    public static int widget_clock_hand_hour = 0x7f080080;
    public static int widget_clock_hand_minute = 0x7f080081;
    public static int ic_splash_brand_logo = 0x7f080061;
    public static int ic_widget_gold_logo = 0x7f080067;
    public static int ic_widget_clock_dial = 0x7f080062;
    public static int ic_widget_clock_hour = 0x7f080064;
    public static int ic_widget_clock_minute = 0x7f080065;
    public static int ic_widget_clock_second = 0x7f080066;
    public static int ic_widget_clock_face = 0x7f080063;
    public static int launch_splash = 0x7f080069;
    public static int splash = 0x7f080077;
    public static int widget_progress_gold = 0x7f080097;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_round = 0x7f0d0002;
    private mipmap() {}
  }

  public static final class xml {
    public static int accessibility_service_config = 0x7f110000;
    public static int backup_rules = 0x7f110001;
    public static int config = 0x7f110002;
    public static int data_extraction_rules = 0x7f110003;
    public static int file_paths = 0x7f110004;
    public static int network_security_config = 0x7f110005;
    public static int widget_punch_info = 0x7f110009;
    public static int widget_quick_record_info = 0x7f11000c;
    public static int widget_today_card_info = 0x7f11000f;
    public static int widget_budget_bar_info = 0x7f110006;
    public static int widget_quick_templates_info = 0x7f11000d;
    public static int widget_quick_actions_info = 0x7f11000a;
    public static int widget_quick_four_info = 0x7f11000b;
    public static int widget_ranking_board_info = 0x7f11000e;
    public static int widget_month_summary_info = 0x7f110008;
    public static int widget_flagship_4x4_info = 0x7f110007;
    private xml() {}
  }

  public static final class string {
    public static int accessibility_service_desc = 0x7f0e001b;
    public static int accessibility_service_name = 0x7f0e001c;
    public static int app_name = 0x7f0e001e;
    public static int custom_url_scheme = 0x7f0e0027;
    public static int package_name = 0x7f0e0034;
    public static int title_activity_main = 0x7f0e0037;
    public static int widget_punch_name = 0x7f0e003f;
    public static int widget_punch_desc = 0x7f0e003e;
    public static int widget_quick_record_name = 0x7f0e0045;
    public static int widget_quick_record_desc = 0x7f0e0044;
    public static int widget_today_card_name = 0x7f0e004b;
    public static int widget_today_card_desc = 0x7f0e004a;
    public static int widget_budget_bar_name = 0x7f0e0039;
    public static int widget_budget_bar_desc = 0x7f0e0038;
    public static int widget_quick_templates_name = 0x7f0e0047;
    public static int widget_quick_templates_desc = 0x7f0e0046;
    public static int widget_quick_actions_name = 0x7f0e0041;
    public static int widget_quick_actions_desc = 0x7f0e0040;
    public static int widget_quick_four_name = 0x7f0e0043;
    public static int widget_quick_four_desc = 0x7f0e0042;
    public static int widget_ranking_board_name = 0x7f0e0049;
    public static int widget_ranking_board_desc = 0x7f0e0048;
    public static int widget_month_summary_name = 0x7f0e003d;
    public static int widget_month_summary_desc = 0x7f0e003c;
    public static int widget_flagship_4x4_name = 0x7f0e003b;
    public static int widget_flagship_4x4_desc = 0x7f0e003a;
    private string() {}
  }

  public static final class color {
    public static int colorPrimary = 0x7f06002d;
    public static int colorPrimaryDark = 0x7f06002e;
    public static int colorAccent = 0x7f06002c;
    public static int ic_launcher_background = 0x7f060039;
    public static int splash_bg = 0x7f060056;
    public static int window_background = 0x7f06005f;
    private color() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0f0005;
    public static int AppTheme_NoActionBar = 0x7f0f0006;
    public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    private style() {}
  }
}
