package com.melnomex.caminheiro;

public final class R {
    private R() {}

    public static final class drawable {
        public static int onda = 2130968623;
        public static int ic_frente = 2130968600;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }

    public static final class color {
        public static int verde = 2130837521;
        public static int terra = 2130837520;
        public static int areia = 2130837504;
        private color() {}
    }

    public static final class style {
        public static int Tema = 2131361792;
        private style() {}
    }

    public static final class xml {
        public static int rede = 2131492864;
        private xml() {}
    }
}
