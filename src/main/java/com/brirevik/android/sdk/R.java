package com.brirevik.android.sdk;

public final class R {

    public static final class attr {
        public static final int backButton = 2130772086;
        public static final int focusPosition = 2130772090;
        public static final int forwardButton = 2130772087;
        public static final int highlightColor = 2130772091;
        public static final int optionsMenu = 2130772084;
        public static final int playButton = 2130772088;
        public static final int reticleLineColor = 2130772083;
        public static final int rewindButton = 2130772085;
        public static final int showWPM = 2130772092;
        public static final int speedPicker = 2130772089;
        public static final int textColor = 2130772081;
        public static final int textHighlightColor = 2130772082;
    }

    public static final class color {
        public static final int debug1 = 2131492886;
        public static final int debug2 = 2131492887;
        public static final int debug3 = 2131492888;
        public static final int view_full_control_view_auth_status_label = 2131492943;
        public static final int view_full_control_view_button_background = 2131492944;
        public static final int view_inline_spritzer_background = 2131492945;
        public static final int view_inline_spritzer_label = 2131492946;
        public static final int view_spritz_control_panel_background = 2131492947;
        public static final int view_spritz_controls_button_background = 2131492948;
        public static final int view_spritz_controls_panel_controls_background = 2131492949;
        public static final int view_spritz_controls_state_pressed_color = 2131492950;
    }

    public static final class dimen {
        public static final int login_view_height = 2131230821;
        public static final int login_view_width = 2131230822;
        public static final int view_full_control_view_auth_status_label_font_size = 2131230826;
        public static final int view_full_control_view_speed_spinner_font_size = 2131230827;
    }

    public static final class drawable {
        public static final int btn_spritzer_back = 2130837574;
        public static final int btn_spritzer_forward = 2130837576;
        public static final int btn_spritzer_options = 2130837577;
        public static final int btn_spritzer_pause = 2130837578;
        public static final int btn_spritzer_play = 2130837579;
        public static final int btn_spritzer_rewind = 2130837580;
        public static final int controller_center_pause = 2130837583;
        public static final int controller_center_play = 2130837584;
        public static final int controller_down_arrow = 2130837585;
        public static final int controller_left_arrow = 2130837586;
        public static final int controller_media = 2130837587;
        public static final int controller_rewind = 2130837588;
        public static final int controller_right_arrow = 2130837589;
        public static final int redicle_container_background = 2130837595;
        public static final int spritz_logo = 2130837597;
        public static final int spritz_ui_reading_panel = 2130837598;
        public static final int webview_loading_indicator_background = 2130837599;
    }

    public static final class id {
        public static final int btn_center = 2131558566;
        public static final int btn_down = 2131558568;
        public static final int btn_left = 2131558565;
        public static final int btn_media = 2131558564;
        public static final int btn_rewind = 2131558563;
        public static final int btn_right = 2131558567;
        public static final int flRedicleContainer = 2131558560;
        public static final int ivImage = 2131558561;
        public static final int ivLogo = 2131558556;
        public static final int llControlContainer = 2131558558;
        public static final int llControlPanel = 2131558547;
        public static final int llLoadingIndicator = 2131558545;
        public static final int llRediclePanel = 2131558543;
        public static final int ll_loading_indicator = 2131558569;
        public static final int mi_logout = 2131558578;
        public static final int mi_speed = 2131558576;
        public static final int mi_speed_option = 2131558577;
        public static final int sSpeed = 2131558559;
        public static final int scControls = 2131558562;
        public static final int sprReadingPanel = 2131558544;
        public static final int tvAuthStatus = 2131558557;
        public static final int tvSpritzSpeed = 2131558546;
    }

    public static final class layout {
        public static final int spritz_base_view = 2130903100;
        public static final int spritz_control_view = 2130903101;
        public static final int spritz_full_control_view = 2130903103;
        public static final int spritz_full_control_view_speed_item = 2130903104;
        public static final int view_spritz_control_panel = 2130903106;
        public static final int view_spritz_controls = 2130903107;
        public static final int view_spritz_login = 2130903108;
    }

    public static final class menu {
        public static final int view_inline_spitzer_menu = 2131623936;
        public static final int view_spritz_full_control_view_auth_menu = 2131623937;
    }

    public static final class string {
        public static final int app_name = 2131099671;
        public static final int controller_btnCenter_contentDescription = 2131099700;
        public static final int controller_btnDown_contentDescription = 2131099701;
        public static final int controller_btnLeft_contentDescription = 2131099702;
        public static final int controller_btnMedia_contentDescription = 2131099703;
        public static final int controller_btnRewind_contentDescription = 2131099704;
        public static final int controller_btnRight_contentDescription = 2131099705;
        public static final int fragment_content_load_progress_dialog_title = 2131099723;
        public static final int spritz_view_auth_menu_mi_logout = 2131099766;
        public static final int view_full_control_view_auth_status_label_text_logged_out = 2131099774;
    }

    public static final class style {
        public static final int SpritzDialog = 2131296435;
    }

    public static final class styleable {
        public static final int SpritzBaseView_reticleLineColor = 2;
        public static final int SpritzBaseView_textColor = 0;
        public static final int SpritzBaseView_textHighlightColor = 1;
        public static final int SpritzControlView_backButton = 2;
        public static final int SpritzControlView_forwardButton = 3;
        public static final int SpritzControlView_optionsMenu = 0;
        public static final int SpritzControlView_playButton = 4;
        public static final int SpritzControlView_rewindButton = 1;
        public static final int SpritzFullControlView_speedPicker = 0;
        public static final int SpritzReadingPanel_android_textSize = 0;
        public static final int SpritzReadingPanel_focusPosition = 1;
        public static final int SpritzReadingPanel_highlightColor = 2;
        public static final int SpritzReadingPanel_showWPM = 3;
        public static final int[] SpritzBaseView = {R.attr.textColor, R.attr.textHighlightColor, R.attr.reticleLineColor};
        public static final int[] SpritzControlView = {R.attr.optionsMenu, R.attr.rewindButton, R.attr.backButton, R.attr.forwardButton, R.attr.playButton};
        public static final int[] SpritzFullControlView = {R.attr.speedPicker};
        public static final int[] SpritzReadingPanel = {android.R.attr.textSize, R.attr.focusPosition, R.attr.highlightColor, R.attr.showWPM};
    }
}
