package com.lanlato.agentmobile;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent_amber = 0x7f050019;
        public static int accent_cyan = 0x7f05001a;
        public static int accent_green = 0x7f05001b;
        public static int bg_dark = 0x7f050024;
        public static int card_bg = 0x7f05002f;
        public static int card_border = 0x7f050030;
        public static int text_primary = 0x7f050309;
        public static int text_secondary = 0x7f05030a;
        public static int white = 0x7f05030d;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_card = 0x7f070079;
        public static int bg_pill = 0x7f07007a;
        public static int ic_launcher = 0x7f070092;
    }

    public static final class id {
        private id() {}

        public static int btnClearAll = 0x7f080062;
        public static int btnItemCopy = 0x7f080063;
        public static int btnOpenLink = 0x7f080064;
        public static int btnTestPush = 0x7f080065;
        public static int layoutEmptyState = 0x7f0800ee;
        public static int recyclerMessages = 0x7f08016e;
        public static int swipeRefresh = 0x7f0801b4;
        public static int topBar = 0x7f0801d9;
        public static int txtBody = 0x7f0801e7;
        public static int txtConnectionStatus = 0x7f0801e8;
        public static int txtSource = 0x7f0801e9;
        public static int txtTime = 0x7f0801ea;
        public static int txtTitle = 0x7f0801eb;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int item_agent_message = 0x7f0b002f;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
        public static int server_url = 0x7f0e00a4;
    }

    public static final class style {
        private style() {}

        public static int Theme_AgentMobile = 0x7f0f020b;
    }
}
