package com.daldalia.toledo;

/** Recursos mínimos que usa el widget de clima de Toledo. */
public final class R {
    private R() {}

    public static final class layout {
        public static int widget_clima = 0x7f0b0028;
        public static int widget_clima_small = 0x7f0b002a;
        public static int widget_clima_large = 0x7f0b0029;
        public static int part_icono = 0x7f0b0023;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class drawable {
        public static int widget_bg = 0x7f070083;
        public static int bg_sol = 0x7f070053;
        public static int bg_nube = 0x7f070052;
        public static int bg_lluvia = 0x7f07004f;
        public static int bg_tormenta = 0x7f070054;
        public static int bg_niebla = 0x7f070050;
        public static int bg_noche = 0x7f070051;
        public static int btn_voz_bg = 0x7f07005d;
        public static int ic_launcher_bg = 0x7f07005e, ic_launcher_fg = 0x7f07005f;
        public static int ic_nube_1 = 0x7f07006a, ic_nube_2 = 0x7f07006b, ic_nube_3 = 0x7f07006c;
        public static int ic_sol_1 = 0x7f07006d, ic_sol_2 = 0x7f07006e, ic_sol_3 = 0x7f07006f;
        public static int ic_lluvia_1 = 0x7f070060, ic_lluvia_2 = 0x7f070061;
        public static int ic_lluvia_3 = 0x7f070062, ic_lluvia_4 = 0x7f070063;
        public static int ic_tormenta_1 = 0x7f070070, ic_tormenta_2 = 0x7f070071;
        public static int ic_tormenta_3 = 0x7f070072, ic_tormenta_4 = 0x7f070073;
        public static int ic_niebla_1 = 0x7f070064, ic_niebla_2 = 0x7f070065, ic_niebla_3 = 0x7f070066;
        public static int ic_noche_1 = 0x7f070067, ic_noche_2 = 0x7f070068, ic_noche_3 = 0x7f070069;
        private drawable() {}
    }

    public static final class id {
        public static int widget_root = 0x7f0800cb;
        public static int w_lugar = 0x7f0800c6, w_cond = 0x7f0800c4;
        public static int w_temp = 0x7f0800c8, w_hum = 0x7f0800c5;
        public static int w_viento = 0x7f0800c9, w_voz = 0x7f0800ca;
        public static int w_semana = 0x7f0800c7;
        public static int flip_sol = 0x7f080066, flip_nube = 0x7f080065;
        public static int flip_lluvia = 0x7f080062, flip_tormenta = 0x7f080067;
        public static int flip_niebla = 0x7f080063, flip_noche = 0x7f080064;
        public static int d1_dia = 0x7f08004b, d1_ico = 0x7f08004c, d1_temp = 0x7f08004d;
        public static int d2_dia = 0x7f08004e, d2_ico = 0x7f08004f, d2_temp = 0x7f080050;
        public static int d3_dia = 0x7f080051, d3_ico = 0x7f080052, d3_temp = 0x7f080053;
        public static int d4_dia = 0x7f080054, d4_ico = 0x7f080055, d4_temp = 0x7f080056;
        public static int d5_dia = 0x7f080057, d5_ico = 0x7f080058, d5_temp = 0x7f080059;
        private id() {}
    }

    public static final class xml {
        public static int widget_clima_info = 0x7f100000;
        public static int widget_clima_small_info = 0x7f100002;
        public static int widget_clima_large_info = 0x7f100001;
        private xml() {}
    }
}
