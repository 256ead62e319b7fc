package garrevo.app.a;

public final class R {
	private R() {
		// 防止被初始化
	}
	
    public static final class drawable {
    	private drawable() {
    		// 防止被初始化
    	}
    	
		public static int icon = 0x7f0600bc; // 图标资源ID
		public static int push = 0x7f0600d2; // 使用消息推送需要的图标资源声明
		public static int splash = 0x7f0600e2; // 在页面未加载的时候显示默认图标资源声明
    }
    
    public static final class style {
    	private style() {
    		// 防止被初始化
    	}
    	
		public static int DCloudActivityTheme = 0x7f0e00a4;
    }
    
    public static final class string {
    	private string() {
    		// 防止被初始化
    	}
    	
    	public static int app_name	= 0x7f0d001b;
    }
}
