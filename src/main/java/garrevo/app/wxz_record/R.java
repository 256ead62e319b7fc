package garrevo.app.wxz_record;

public final class R {
    private R() {
        // 防止被初始化
    }
}
