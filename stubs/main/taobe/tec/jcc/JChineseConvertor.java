// Small replacement for the traditional-to-simplified Chinese converter, written from its callers;
// it hands the work on to the served opencc4j library.
package taobe.tec.jcc;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

public class JChineseConvertor {

    private static final JChineseConvertor INSTANCE = new JChineseConvertor();

    private JChineseConvertor() {
    }

    public static JChineseConvertor getInstance() {
        return INSTANCE;
    }

    /** Converts traditional Chinese text to simplified; null stays null. */
    public String t2s(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return ZhConverterUtil.toSimple(text);
    }
}
