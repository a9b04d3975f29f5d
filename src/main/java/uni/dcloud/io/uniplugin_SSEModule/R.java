package uni.dcloud.io.uniplugin_SSEModule;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0f008c;

        private string() {}
    }
}
