package utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * The static fields hold the result of the most recent bDtoString call and are overwritten by
 * every call.
 */
public class MoneyUtils {

    public static double dMoney;
    public static String sMoney;

    public static NumberFormat mFormat;

    static {
        // US currency style adds "$" and "," grouping, which bDStringCleaner strips again.
        mFormat = NumberFormat.getCurrencyInstance(Locale.US);
    }

    /**
     * @param input BigDecimal money input.
     * @return BigDecimal returns BigDecimal money with scale 3 and RoundingMode.HALF_UP.
     */
    public static BigDecimal setRounding(BigDecimal input) {
        return input.setScale(3, RoundingMode.HALF_UP);
    }

    /**
     * @param bDValue formatted money string.
     * @return String returns a cleaned up number format string.
     */
    public static String bDStringCleaner(String bDValue) {
        // replace removes every occurrence, so the contains checks only skip work.
        String sBigDecValue = bDValue;
        if (sBigDecValue.contains("$")) {
            sBigDecValue = sBigDecValue.replace("$", "");
        }
        if (sBigDecValue.contains(",")) {
            sBigDecValue = sBigDecValue.replace(",", "");
        }
        if (sBigDecValue.contains("%")) {
            sBigDecValue = sBigDecValue.replace("%", "");
        }

        return sBigDecValue; //returns string sBigDec without escape characters ($ or % or ,  etc. ).
    }

    /**
     * @param money BigDecimal money input.
     * @return String returns a cleaned up number format string.
     */
    public static String bDtoString(BigDecimal money) {
        // The text rounds the amount itself half up to 2 places, for example 1234.5675 becomes
        // "$1,234.57", then "1234.57".
        BigDecimal rounded = setRounding(money);
        // dMoney keeps the 3-place value, not the 2-place text.
        dMoney = rounded.doubleValue();
        sMoney = mFormat.format(money.setScale(2, RoundingMode.HALF_UP));
        sMoney = bDStringCleaner(sMoney);
        return sMoney;
    }
}
