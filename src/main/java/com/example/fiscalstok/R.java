package com.example.fiscalstok;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f060022;
        public static int field_bg = 0x7f06005d;
        public static int fiscal_blue = 0x7f06005e;
        public static int login_card = 0x7f060063;
        public static int text_dark = 0x7f0603c2;
        public static int text_muted = 0x7f0603c3;
        public static int white = 0x7f0603c6;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_input_field = 0x7f080079;
        public static int bg_login_gradient = 0x7f08007a;
        public static int fiscal_logo = 0x7f08008a;
        public static int fiscal_logo_icon = 0x7f08008b;
        public static int ic_biometric = 0x7f08008d;
        public static int ic_launcher_background = 0x7f080099;
        public static int ic_launcher_foreground = 0x7f08009a;
        public static int login_logo = 0x7f0800a4;
        public static int stok_login_logo = 0x7f080129;

        private drawable() {
        }
    }

    public static final class id {
        public static int adminError = 0x7f090048;
        public static int adminForm = 0x7f090049;
        public static int adminLoginButton = 0x7f09004a;
        public static int adminPassword = 0x7f09004b;
        public static int adminUsername = 0x7f09004c;
        public static int biometricButton = 0x7f090068;
        public static int loginProgress = 0x7f090108;
        public static int loginProgressText = 0x7f090109;
        public static int loginRoot = 0x7f09010a;
        public static int root = 0x7f090195;
        public static int webView = 0x7f09021b;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 0x7f0c001c;
        public static int activity_main = 0x7f0c001d;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int admin_login_title = 0x7f10001b;
        public static int app_name = 0x7f10001d;
        public static int biometric_cancel = 0x7f10001f;
        public static int biometric_subtitle = 0x7f100020;
        public static int credentials_required = 0x7f100038;
        public static int logging_in = 0x7f10004c;
        public static int login = 0x7f10004d;
        public static int login_biometric = 0x7f10004e;
        public static int password_hint = 0x7f1000c7;
        public static int username_hint = 0x7f1000d4;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_FiscalStok = 0x7f110058;
        public static int Theme_FiscalStok = 0x7f1102ae;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int network_security_config = 0x7f130007;

        private xml() {
        }
    }
}
