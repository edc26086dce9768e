package solvobex.jalsavel.cn.juossapp;

/**
 * Settings and values shared by the screens.
 */
public class JsfEntity {

    /**
     * The tool server's address, ending in '/'. The system property tool.url.api sets it.
     */
    public static String TOOL_URL_API = System.getProperty("tool.url.api", "http://localhost:8090/");

    /**
     * The mac the lock-info screen hands to the search screen.
     */
    public static String MACADDRESS;

    /**
     * The lock's non-zero result codes.
     */
    public enum ETYPE {
        TOKEN_INVALID(1, "会话令牌无效"),
        CMD_INVALID(2, "命令校验失败"),
        CMD_UNSUPPORTED(3, "门锁不支持该命令"),
        UNKNOWN(-1, "未知错误");

        private final int code;
        private final String desc;

        ETYPE(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public static String getDescByCode(int code) {
            for (ETYPE type : values()) {
                if (type.code == code) {
                    return type.desc;
                }
            }
            return UNKNOWN.desc + ": " + code;
        }
    }
}
