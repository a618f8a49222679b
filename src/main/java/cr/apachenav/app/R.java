package cr.apachenav.app;

public final class R {
    public static final class drawable {
        public static final int ic_add=0x7f010000, ic_back=0x7f010001, ic_battery=0x7f010002, ic_bell=0x7f010003,
                ic_bt=0x7f010004, ic_chat=0x7f010005, ic_check=0x7f010006, ic_chevron=0x7f010007,
                ic_launcher=0x7f010008, ic_nav=0x7f010009, ic_oil=0x7f01000a, ic_person=0x7f01000b,
                ic_phone=0x7f01000c, ic_pin=0x7f01000d, ic_search=0x7f01000e, ic_share=0x7f01000f,
                ic_speed=0x7f010010, ic_tune=0x7f010011, moto=0x7f010012, moto_160_2v=0x7f010013,
                moto_160_4v=0x7f010014, moto_180=0x7f010015;
    }
    public static final class string {
        public static final int app_name=0x7f020000, waze_access_desc=0x7f020001;
    }
    public static final class xml {
        public static final int waze_access=0x7f030000;
    }
}
