package com.dorrobex.sdk.moduledemo;

public final class R {

    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int alpha = 2130837543;

        public static final int font = 2130837680;

        public static final int fontProviderAuthority = 2130837682;

        public static final int fontProviderCerts = 2130837683;

        public static final int fontProviderFetchStrategy = 2130837684;

        public static final int fontProviderFetchTimeout = 2130837685;

        public static final int fontProviderPackage = 2130837686;

        public static final int fontProviderQuery = 2130837687;

        public static final int fontStyle = 2130837688;

        public static final int fontWeight = 2130837689;
    }

    public static final class bool {
        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 2130903040;
    }

    public static final class color {
        private color() {
        }

        public static final int notification_action_color_filter = 2130968638;

        public static final int notification_icon_bg_color = 2130968639;

        public static final int notification_material_background_media_default_color = 2130968640;

        public static final int primary_text_default_material_dark = 2130968645;

        public static final int ripple_material_light = 2130968652;

        public static final int secondary_text_default_material_dark = 2130968653;

        public static final int secondary_text_default_material_light = 2130968654;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 2131034186;

        public static final int compat_button_inset_vertical_material = 2131034187;

        public static final int compat_button_padding_horizontal_material = 2131034188;

        public static final int compat_button_padding_vertical_material = 2131034189;

        public static final int compat_control_corner_material = 2131034190;

        public static final int notification_action_icon_size = 2131034206;

        public static final int notification_action_text_size = 2131034207;

        public static final int notification_big_circle_margin = 2131034208;

        public static final int notification_content_margin_start = 2131034209;

        public static final int notification_large_icon_height = 2131034210;

        public static final int notification_large_icon_width = 2131034211;

        public static final int notification_main_column_padding_top = 2131034212;

        public static final int notification_media_narrow_margin = 2131034213;

        public static final int notification_right_icon_size = 2131034214;

        public static final int notification_right_side_padding_top = 2131034215;

        public static final int notification_small_icon_background_padding = 2131034216;

        public static final int notification_small_icon_size_as_large = 2131034217;

        public static final int notification_subtext_size = 2131034218;

        public static final int notification_top_pad = 2131034219;

        public static final int notification_top_pad_large_text = 2131034220;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int notification_action_background = 2131099785;

        public static final int notification_bg = 2131099786;

        public static final int notification_bg_low = 2131099787;

        public static final int notification_bg_low_normal = 2131099788;

        public static final int notification_bg_low_pressed = 2131099789;

        public static final int notification_bg_normal = 2131099790;

        public static final int notification_bg_normal_pressed = 2131099791;

        public static final int notification_icon_background = 2131099792;

        public static final int notification_template_icon_bg = 2131099793;

        public static final int notification_template_icon_low_bg = 2131099794;

        public static final int notification_tile_bg = 2131099795;

        public static final int notify_panel_notification_icon_bg = 2131099796;
    }

    public static final class id {
        private id() {
        }

        public static final int action0 = 2131165195;

        public static final int action_container = 2131165203;

        public static final int action_divider = 2131165205;

        public static final int action_image = 2131165206;

        public static final int action_text = 2131165212;

        public static final int actions = 2131165213;

        public static final int async = 2131165225;

        public static final int blocking = 2131165233;

        public static final int bottom = 2131165234;

        public static final int cancel_action = 2131165256;

        public static final int chronometer = 2131165263;

        public static final int end = 2131165323;

        public static final int end_padder = 2131165324;

        public static final int forever = 2131165329;

        public static final int icon = 2131165338;

        public static final int icon_group = 2131165340;

        public static final int info = 2131165345;

        public static final int italic = 2131165349;

        public static final int left = 2131165359;

        public static final int line1 = 2131165362;

        public static final int line3 = 2131165363;

        public static final int media_actions = 2131165373;

        public static final int none = 2131165381;

        public static final int normal = 2131165382;

        public static final int notification_background = 2131165383;

        public static final int notification_main_column = 2131165384;

        public static final int notification_main_column_container = 2131165385;

        public static final int right = 2131165405;

        public static final int right_icon = 2131165408;

        public static final int right_side = 2131165409;

        public static final int start = 2131165451;

        public static final int status_bar_latest_event_content = 2131165456;

        public static final int text = 2131165542;

        public static final int text2 = 2131165543;

        public static final int time = 2131165546;

        public static final int title = 2131165547;

        public static final int top = 2131165559;
    }

    public static final class integer {
        private integer() {
        }

        public static final int cancel_button_image_alpha = 2131230722;

        public static final int status_bar_notification_info_maxnum = 2131230725;
    }

    public static final class layout {
        private layout() {
        }

        public static final int notification_action = 2131296318;

        public static final int notification_action_tombstone = 2131296319;

        public static final int notification_media_action = 2131296320;

        public static final int notification_media_cancel_action = 2131296321;

        public static final int notification_template_big_media = 2131296322;

        public static final int notification_template_big_media_custom = 2131296323;

        public static final int notification_template_big_media_narrow = 2131296324;

        public static final int notification_template_big_media_narrow_custom = 2131296325;

        public static final int notification_template_custom_big = 2131296326;

        public static final int notification_template_icon_group = 2131296327;

        public static final int notification_template_lines_media = 2131296328;

        public static final int notification_template_media = 2131296329;

        public static final int notification_template_media_custom = 2131296330;

        public static final int notification_template_part_chronometer = 2131296331;

        public static final int notification_template_part_time = 2131296332;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131492895;

        public static final int status_bar_notification_info_overflow = 2131492903;
    }

    public static final class style {
        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 2131558658;

        public static final int TextAppearance_Compat_Notification_Info = 2131558659;

        public static final int TextAppearance_Compat_Notification_Info_Media = 2131558660;

        public static final int TextAppearance_Compat_Notification_Line2 = 2131558661;

        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131558662;

        public static final int TextAppearance_Compat_Notification_Media = 2131558663;

        public static final int TextAppearance_Compat_Notification_Time = 2131558664;

        public static final int TextAppearance_Compat_Notification_Time_Media = 2131558665;

        public static final int TextAppearance_Compat_Notification_Title = 2131558666;

        public static final int TextAppearance_Compat_Notification_Title_Media = 2131558667;

        public static final int Widget_Compat_NotificationActionContainer = 2131558771;

        public static final int Widget_Compat_NotificationActionText = 2131558772;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] ColorStateListItem = {16843173, 16843551, 2130837543};

        public static final int ColorStateListItem_alpha = 2;

        public static final int ColorStateListItem_android_alpha = 1;

        public static final int ColorStateListItem_android_color = 0;

        public static final int[] FontFamily = {2130837682, 2130837683, 2130837684, 2130837685, 2130837686, 2130837687};

        public static final int FontFamilyFont_font = 0;

        public static final int FontFamilyFont_fontStyle = 1;

        public static final int FontFamilyFont_fontWeight = 2;

        public static final int[] FontFamilyFont = {2130837680, 2130837688, 2130837689};

        public static final int FontFamily_fontProviderAuthority = 0;

        public static final int FontFamily_fontProviderCerts = 1;

        public static final int FontFamily_fontProviderFetchStrategy = 2;

        public static final int FontFamily_fontProviderFetchTimeout = 3;

        public static final int FontFamily_fontProviderPackage = 4;

        public static final int FontFamily_fontProviderQuery = 5;
    }
}
