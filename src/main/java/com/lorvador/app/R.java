package com.lorvador.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131165286;
        public static int widget_capital_bg = 2131165302;
        public static int widget_capital_pill = 2131165303;
        public static int widget_capital_stat_bg = 2131165304;
    }

    public static final class id {
        private id() {}

        public static int widget_agents_val = 2131230912;
        public static int widget_autopilot_badge = 2131230913;
        public static int widget_balance_label = 2131230914;
        public static int widget_balance_primary = 2131230915;
        public static int widget_footer_status = 2131230916;
        public static int widget_mode_badge = 2131230917;
        public static int widget_pnl_text = 2131230918;
        public static int widget_root = 2131230919;
        public static int widget_sol_price_val = 2131230920;
        public static int widget_spl_val = 2131230921;
        public static int widget_title = 2131230922;
    }

    public static final class layout {
        private layout() {}

        public static int widget_lorvador_hud = 2131427370;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
        public static int done = 2131558429;
        public static int support_ai_bot_label = 2131558430;
        public static int support_ai_input_hint = 2131558431;
        public static int support_ai_pill_label = 2131558432;
        public static int support_ai_send = 2131558433;
        public static int support_ai_thinking = 2131558434;
        public static int support_ai_user_label = 2131558435;
    }

    public static final class style {
        private style() {}

        public static int Theme_LorvaDor = 2131624207;
    }

    public static final class xml {
        private xml() {}

        public static int lorvador_widget_info = 2131755008;
        public static int update_file_paths = 2131755009;
    }
}
