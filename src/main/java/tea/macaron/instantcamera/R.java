package tea.macaron.instantcamera;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int btn_capture=0x7f020000;
        public static final int btn_capture_off=0x7f020001;
        public static final int btn_capture_on=0x7f020002;
        public static final int btn_switch=0x7f020003;
        public static final int btn_switch_off=0x7f020004;
        public static final int btn_switch_on=0x7f020005;
        public static final int icon=0x7f020006;
    }
    public static final class id {
        public static final int ad_layout=0x7f050001;
        public static final int btn_capture=0x7f050002;
        public static final int btn_switch=0x7f050003;
        public static final int layout_root=0x7f050000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int admob_code=0x7f040001;
        public static final int app_name=0x7f040000;
        public static final int camera_alert=0x7f040003;
        public static final int camera_nosupport=0x7f040002;
        public static final int capture_completed=0x7f040004;
        public static final int capture_failed=0x7f040005;
        public static final int init_failed=0x7f040006;
        public static final int switch_failed=0x7f040007;
    }
}
