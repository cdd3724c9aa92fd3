// Stand-in for the maker's library com.dalvadex.common: product tables. DCE_PG_CHS_2_CODE maps the
// Chinese name of a Dalian Commodity Exchange product, as its daily settlement files print it, to
// the product code that starts its contract codes (豆粕 -> m, so 豆粕 2409 is m2409).
package com.dalvadex.common.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProductUtil {

    public static final Map<String, String> DCE_PG_CHS_2_CODE;

    static {
        Map<String, String> codes = new LinkedHashMap<>();
        codes.put("豆一", "a");
        codes.put("豆二", "b");
        codes.put("胶合板", "bb");
        codes.put("玉米", "c");
        codes.put("玉米淀粉", "cs");
        codes.put("苯乙烯", "eb");
        codes.put("乙二醇", "eg");
        codes.put("纤维板", "fb");
        codes.put("铁矿石", "i");
        codes.put("焦炭", "j");
        codes.put("鸡蛋", "jd");
        codes.put("焦煤", "jm");
        codes.put("聚乙烯", "l");
        codes.put("原木", "lg");
        codes.put("生猪", "lh");
        codes.put("豆粕", "m");
        codes.put("棕榈油", "p");
        codes.put("液化石油气", "pg");
        codes.put("聚丙烯", "pp");
        codes.put("粳米", "rr");
        codes.put("聚氯乙烯", "v");
        codes.put("豆油", "y");
        DCE_PG_CHS_2_CODE = Collections.unmodifiableMap(codes);
    }
}
