package com.valsalia.android;

public final class R {
   private R() {
   }

   public static final class color {
      public static int session_widget_background = 2130968656;
      public static int session_widget_green = 2130968657;
      public static int session_widget_label = 2130968658;
      public static int session_widget_orange = 2130968659;
      public static int session_widget_purple = 2130968660;
      public static int session_widget_secondary = 2130968661;
      public static int session_widget_separator = 2130968662;
      public static int zr_background = 2130968673;

      private color() {
      }
   }

   public static final class dimen {
      public static int session_widget_radius = 2131034221;

      private dimen() {
      }
   }

   public static final class drawable {
      public static int ic_launcher_background = 2131099749;
      public static int ic_launcher_foreground = 2131099750;
      public static int ic_launcher_monochrome = 2131099751;
      public static int ic_ms_add = 2131099752;
      public static int ic_ms_arrow_circle_down_fill = 2131099753;
      public static int ic_ms_arrow_downward = 2131099754;
      public static int ic_ms_arrow_forward = 2131099755;
      public static int ic_ms_arrow_outward = 2131099756;
      public static int ic_ms_arrow_upward = 2131099757;
      public static int ic_ms_auto_awesome_fill = 2131099758;
      public static int ic_ms_back_hand_fill = 2131099759;
      public static int ic_ms_bar_chart_fill = 2131099760;
      public static int ic_ms_bolt_fill = 2131099761;
      public static int ic_ms_call_split = 2131099762;
      public static int ic_ms_cancel = 2131099763;
      public static int ic_ms_cancel_fill = 2131099764;
      public static int ic_ms_chat_bubble_fill = 2131099765;
      public static int ic_ms_check = 2131099766;
      public static int ic_ms_check_circle = 2131099767;
      public static int ic_ms_check_circle_fill = 2131099768;
      public static int ic_ms_checklist = 2131099769;
      public static int ic_ms_chevron_left = 2131099770;
      public static int ic_ms_chevron_right = 2131099771;
      public static int ic_ms_content_copy = 2131099772;
      public static int ic_ms_dangerous_fill = 2131099773;
      public static int ic_ms_delete = 2131099774;
      public static int ic_ms_description_fill = 2131099775;
      public static int ic_ms_desktop_mac = 2131099776;
      public static int ic_ms_devices = 2131099777;
      public static int ic_ms_do_not_disturb_on = 2131099778;
      public static int ic_ms_drag_indicator = 2131099779;
      public static int ic_ms_edit = 2131099780;
      public static int ic_ms_error_fill = 2131099781;
      public static int ic_ms_format_list_numbered = 2131099782;
      public static int ic_ms_grid_view_fill = 2131099783;
      public static int ic_ms_group_fill = 2131099784;
      public static int ic_ms_home = 2131099785;
      public static int ic_ms_home_fill = 2131099786;
      public static int ic_ms_hourglass_bottom_fill = 2131099787;
      public static int ic_ms_info = 2131099788;
      public static int ic_ms_info_fill = 2131099789;
      public static int ic_ms_ios_share = 2131099790;
      public static int ic_ms_key_vertical = 2131099791;
      public static int ic_ms_keyboard_arrow_down = 2131099792;
      public static int ic_ms_keyboard_arrow_up = 2131099793;
      public static int ic_ms_language = 2131099794;
      public static int ic_ms_laptop_mac = 2131099795;
      public static int ic_ms_list_alt = 2131099796;
      public static int ic_ms_lock = 2131099797;
      public static int ic_ms_lock_fill = 2131099798;
      public static int ic_ms_mail = 2131099799;
      public static int ic_ms_mail_fill = 2131099800;
      public static int ic_ms_mobile = 2131099801;
      public static int ic_ms_more_vert = 2131099802;
      public static int ic_ms_notifications = 2131099803;
      public static int ic_ms_passkey = 2131099804;
      public static int ic_ms_pause_circle_fill = 2131099805;
      public static int ic_ms_person_add = 2131099806;
      public static int ic_ms_person_fill = 2131099807;
      public static int ic_ms_playlist_add = 2131099808;
      public static int ic_ms_privacy_tip_fill = 2131099809;
      public static int ic_ms_qr_code = 2131099810;
      public static int ic_ms_qr_code_scanner = 2131099811;
      public static int ic_ms_radio_button_checked = 2131099812;
      public static int ic_ms_refresh = 2131099813;
      public static int ic_ms_schedule = 2131099814;
      public static int ic_ms_schedule_fill = 2131099815;
      public static int ic_ms_search = 2131099816;
      public static int ic_ms_send = 2131099817;
      public static int ic_ms_settings = 2131099818;
      public static int ic_ms_settings_fill = 2131099819;
      public static int ic_ms_shield = 2131099820;
      public static int ic_ms_shield_lock = 2131099821;
      public static int ic_ms_shield_lock_fill = 2131099822;
      public static int ic_ms_signal_disconnected = 2131099823;
      public static int ic_ms_speed = 2131099824;
      public static int ic_ms_star_fill = 2131099825;
      public static int ic_ms_tablet_mac = 2131099826;
      public static int ic_ms_tune = 2131099827;
      public static int ic_ms_tv = 2131099828;
      public static int ic_ms_verified_user_fill = 2131099829;
      public static int ic_ms_visibility_off_fill = 2131099830;
      public static int ic_ms_warning = 2131099831;
      public static int ic_ms_wifi_off = 2131099832;
      public static int ic_stat_tunnel = 2131099833;
      public static int session_widget_background = 2131099851;
      public static int session_widget_map_road_around = 2131099852;
      public static int session_widget_map_road_via = 2131099853;
      public static int session_widget_map_roads = 2131099854;
      public static int session_widget_preview = 2131099855;
      public static int session_widget_preview_flag = 2131099856;

      private drawable() {
      }
   }

   public static final class id {
      public static int session_widget_ai_icon = 2131165359;
      public static int session_widget_ai_word = 2131165360;
      public static int session_widget_clock = 2131165361;
      public static int session_widget_clock_icon = 2131165362;
      public static int session_widget_divider = 2131165363;
      public static int session_widget_flag = 2131165364;
      public static int session_widget_footer_icon_off = 2131165365;
      public static int session_widget_footer_icon_on = 2131165366;
      public static int session_widget_footer_off = 2131165367;
      public static int session_widget_footer_on = 2131165368;
      public static int session_widget_footer_text_off = 2131165369;
      public static int session_widget_footer_text_on = 2131165370;
      public static int session_widget_headline = 2131165371;
      public static int session_widget_icon_off = 2131165372;
      public static int session_widget_icon_on = 2131165373;
      public static int session_widget_icon_waiting = 2131165374;
      public static int session_widget_map = 2131165375;
      public static int session_widget_map_around = 2131165376;
      public static int session_widget_map_around_flag = 2131165377;
      public static int session_widget_map_around_globe = 2131165378;
      public static int session_widget_map_end_flag = 2131165379;
      public static int session_widget_map_end_home = 2131165380;
      public static int session_widget_map_end_vpn = 2131165381;
      public static int session_widget_map_phone = 2131165382;
      public static int session_widget_map_via = 2131165383;
      public static int session_widget_place = 2131165384;
      public static int session_widget_preview_flag = 2131165385;
      public static int session_widget_session = 2131165386;
      public static int session_widget_status_off = 2131165387;
      public static int session_widget_status_on = 2131165388;
      public static int session_widget_status_waiting = 2131165389;
      public static int session_widget_word_off = 2131165390;
      public static int session_widget_word_on = 2131165391;
      public static int session_widget_word_waiting = 2131165392;

      private id() {
      }
   }

   public static final class layout {
      public static int session_widget = 2131361833;
      public static int session_widget_preview = 2131361834;

      private layout() {
      }
   }

   public static final class mipmap {
      public static int ic_launcher = 2131427328;
      public static int ic_launcher_round = 2131427329;

      private mipmap() {
      }
   }

   public static final class string {
      public static int app_name = 2131492894;
      public static int session_widget_description = 2131492981;

      private string() {
      }
   }

   public static final class style {
      public static int Theme_ValsaLia = 2131558669;

      private style() {
      }
   }

   public static final class xml {
      public static int data_extraction_rules = 2131689472;
      public static int session_widget_info = 2131689473;
      public static int share_paths = 2131689474;

      private xml() {
      }
   }
}
