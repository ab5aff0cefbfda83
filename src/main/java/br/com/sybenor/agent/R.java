package br.com.sybenor.agent;

public final class R {
    private R() {}

    public static final class color {
        public static int cv_primary = 0x7f05003b;
        public static int cv_primary_dark = 0x7f05003c;
        public static int cv_launcher_bg = 0x7f05003a;
        public static int cv_surface = 0x7f050044;
        public static int cv_primary_soft = 0x7f05003d;
        public static int cv_text = 0x7f050045;
        public static int cv_text_muted = 0x7f050046;
        public static int cv_status_ok = 0x7f050040;
        public static int cv_status_ok_bg = 0x7f050041;
        public static int cv_status_warn = 0x7f050042;
        public static int cv_status_warn_bg = 0x7f050043;
        public static int cv_status_error = 0x7f05003e;
        public static int cv_status_error_bg = 0x7f05003f;
        public static int white = 0x7f05031d;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0700a6;
        public static int ic_launcher_foreground = 0x7f0700a7;
        public static int ic_launcher_foreground_img = 0x7f0700a8;
        public static int ic_launcher_full = 0x7f0700a9;
        public static int ic_logo_brand = 0x7f0700aa;
        public static int bg_status_chip = 0x7f070079;
        public static int ic_stat_agent_png = 0x7f0700b3;

        private drawable() {}
    }

    public static final class id {
        public static int rgMonitoringMode = 0x7f08017e;
        public static int rbInterval = 0x7f080179;
        public static int rbOnDemand = 0x7f08017a;
        public static int scrollRoot = 0x7f08018d;
        public static int activeContainer = 0x7f080045;
        public static int configContainer = 0x7f080087;
        public static int imgLogo = 0x7f0800ee;
        public static int tvApelidoAtivo = 0x7f0801fb;
        public static int tvStatusConexao = 0x7f0801fd;
        public static int tvTokenMascarado = 0x7f080200;
        public static int tvIntervalLabel = 0x7f0801fc;
        public static int spLocationInterval = 0x7f0801ac;
        public static int etCodigoAtivacao = 0x7f0800c3;
        public static int tilCodigoAtivacao = 0x7f0801e7;
        public static int btnAtivarAgent = 0x7f080065;
        public static int btnEnviarLocalizacaoAgora = 0x7f080067;
        public static int btnSalvarMonitoramento = 0x7f08006b;
        public static int btnEnviarTesteAgora = 0x7f080068;
        public static int btnConfigurarFrota = 0x7f080066;
        public static int btnMinimizar = 0x7f080069;
        public static int btnReconfigurar = 0x7f08006a;
        public static int btnVerVersao = 0x7f08006d;
        public static int btnWizardFinish = 0x7f08006e;
        public static int btnStepAction = 0x7f08006c;
        public static int stepAutostart = 0x7f0801bf;
        public static int stepBattery = 0x7f0801c0;
        public static int stepBgLocation = 0x7f0801c1;
        public static int stepLocation = 0x7f0801c2;
        public static int stepNotifications = 0x7f0801c3;
        public static int tvStepTitle = 0x7f0801ff;
        public static int tvStepStatus = 0x7f0801fe;
        public static int tvWizardBrand = 0x7f080202;
        public static int tvVersaoResumo = 0x7f080201;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_setup_wizard = 0x7f0b001d;
        public static int item_setup_step = 0x7f0b0030;
        public static int spinner_item = 0x7f0b006d;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class raw {
        public static int gts_root_r1 = 0x7f0f0000;
        public static int gts_wr1 = 0x7f0f0001;

        private raw() {}
    }

    public static final class string {
        public static int fleet_setup_open_settings = 0x7f10005b;
        public static int fleet_setup_battery = 0x7f100057;
        public static int app_name = 0x7f100021;
        public static int active_title = 0x7f10001f;
        public static int activation_prefix = 0x7f10001c;
        public static int activation_title = 0x7f10001e;
        public static int btn_fleet_setup = 0x7f10002e;
        public static int activation_subtitle = 0x7f10001d;
        public static int activation_hint = 0x7f10001b;
        public static int code_invalid = 0x7f10003f;
        public static int code_incomplete = 0x7f10003e;
        public static int btn_reconfigure = 0x7f100030;
        public static int fleet_setup_message_samsung = 0x7f10005a;
        public static int btn_save = 0x7f100031;
        public static int fleet_setup_message_generic = 0x7f100059;
        public static int bg_location_title = 0x7f100025;
        public static int bg_location_configure = 0x7f100023;
        public static int status_bg_location_needed = 0x7f1000d8;
        public static int bg_location_message = 0x7f100024;
        public static int fleet_setup_close = 0x7f100058;
        public static int btn_activate = 0x7f10002c;
        public static int fleet_setup_title = 0x7f10005c;
        public static int btn_activating = 0x7f10002d;
        public static int mode_interval = 0x7f10008a;
        public static int interval_label = 0x7f10005f;
        public static int monitoring_mode = 0x7f10008c;
        public static int mode_on_demand = 0x7f10008b;
        public static int operator_label = 0x7f1000cb;
        public static int minimize_toast = 0x7f100089;
        public static int btn_send_location = 0x7f100032;
        public static int minimize_blocked = 0x7f100087;
        public static int minimize_hint = 0x7f100088;
        public static int status_connected = 0x7f1000d9;
        public static int status_not_configured = 0x7f1000db;
        public static int status_no_permission = 0x7f1000da;
        public static int btn_minimize = 0x7f10002f;
        public static int status_waiting_gps = 0x7f1000dc;
        public static int version_footer = 0x7f1000dd;
        public static int wizard_title = 0x7f1000ef;
        public static int wizard_step_autostart_desc = 0x7f1000e3;
        public static int wizard_step_bg_title = 0x7f1000e8;
        public static int wizard_configure = 0x7f1000df;
        public static int wizard_autostart_confirm = 0x7f1000de;
        public static int wizard_step_battery_title = 0x7f1000e6;
        public static int wizard_step_bg_desc = 0x7f1000e7;
        public static int wizard_subtitle = 0x7f1000ee;
        public static int wizard_finish_pending = 0x7f1000e2;
        public static int wizard_step_location_title = 0x7f1000eb;
        public static int wizard_step_notif_desc = 0x7f1000ec;
        public static int wizard_step_battery_desc = 0x7f1000e5;
        public static int wizard_device_brand = 0x7f1000e0;
        public static int wizard_finish = 0x7f1000e1;
        public static int wizard_step_autostart_title = 0x7f1000e4;
        public static int wizard_step_location_desc = 0x7f1000ea;
        public static int wizard_step_notif_title = 0x7f1000ed;
        public static int wizard_step_done = 0x7f1000e9;

        private string() {}
    }

    public static final class style {
        public static int Theme_SybenorAgent = 0x7f110221;
        public static int Widget_SybenorAgent_Button = 0x7f110330;
        public static int Widget_SybenorAgent_Button_Outlined = 0x7f110331;
        public static int Widget_SybenorAgent_RadioButton = 0x7f110332;

        private style() {}
    }

}
