package com.obrotix.thrallvision.app;

public final class BuildConfig {
        public static final boolean DEBUG = Boolean.parseBoolean("true");
        public static final String APPLICATION_ID = "com.obrotix.thrallvision.vantage.app.productiontest.videotest";
        public static final String BUILD_TYPE = "debug";
        public static final String FLAVOR = "productionTest";
        public static final int VERSION_CODE = 640;
        public static final String VERSION_NAME = "1.0.86-VIDEO-test";
        public static final String MISSION_API_ORIGIN = "https://mission-api.example";
        public static final boolean QUALIFICATION_MODE = true;
        public static final boolean DASHBOARD_HANDOFF_ENABLED = true;
}
