// Stand-in for the maker's library com.dalvadex.common: reads the daily market statistics text file
// of the Dalian Commodity Exchange (futures or options): a title, then a header line naming the
// columns, then one line per contract, columns separated by blanks or tabs, numbers possibly with
// thousands separators and "-" for none. A contract is named by its contract column (options:
// m2409-C-3000) or else by its product name and delivery month (豆粕 2409 -> m2409). Subtotal and
// total lines and lines of another shape are skipped.
package com.dalvadex.common.service.product;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.util.ProductUtil;

public class DCEDataService {

    private static final String[] PRODUCT_NAME = {"商品名称", "品种名称", "品种"};

    private static final String[] MONTH = {"交割月份", "合约月份"};

    private static final String[] CONTRACT = {"合约名称", "合约代码", "合约"};

    /**
     * productId to its day statistics. productNames: product names to product codes besides
     * ProductUtil.DCE_PG_CHS_2_CODE, consulted first.
     */
    public static Map<String, ProductDataDto> resolvingData(String content, HashMap<Object, Object> productNames) {
        Map<String, ProductDataDto> result = new LinkedHashMap<>();
        Map<String, Integer> columns = null;
        int width = 0;
        for (String line : content.split("\\r?\\n")) {
            String[] cells = line.trim().split("[\\s\\u3000]+");
            if (columns == null) {
                if (line.contains("结算价") && indexOf(cells, PRODUCT_NAME, CONTRACT) >= 0) {
                    columns = new HashMap<>();
                    for (int i = 0; i < cells.length; i++) {
                        columns.putIfAbsent(cells[i], i);
                    }
                    width = cells.length;
                }
                continue;
            }
            if (cells.length != width || line.contains("小计") || line.contains("总计") || line.contains("合计")) {
                continue;
            }
            String productId = productId(cells, columns, productNames);
            if (productId == null) {
                continue;
            }
            ProductDataDto product = new ProductDataDto();
            product.setProductId(productId);
            product.setOpenPx(number(cells, columns, "开盘价"));
            product.setHighestPrice(number(cells, columns, "最高价"));
            product.setLowestPrice(number(cells, columns, "最低价"));
            product.setClosePx(number(cells, columns, "收盘价"));
            product.setSettlPrice(number(cells, columns, "结算价"));
            product.setPriorSettlPx(number(cells, columns, "前结算价"));
            product.setTotalVolumeTraded((int) number(cells, columns, "成交量"));
            product.setOpenPosition((int) number(cells, columns, "持仓量"));
            product.setTotalValueTraded(number(cells, columns, "成交额"));
            result.put(productId, product);
        }
        return result;
    }

    private static String productId(String[] cells, Map<String, Integer> columns, Map<Object, Object> productNames) {
        Integer contract = column(columns, CONTRACT);
        if (contract != null) {
            return cells[contract];
        }
        Integer name = column(columns, PRODUCT_NAME);
        Integer month = column(columns, MONTH);
        if (name == null || month == null) {
            return null;
        }
        Object code = productNames != null ? productNames.get(cells[name]) : null;
        if (code == null) {
            code = ProductUtil.DCE_PG_CHS_2_CODE.get(cells[name]);
        }
        return code == null ? null : code + cells[month];
    }

    /**
     * The number in the column; 0 for no column, "-" or text that is no number.
     */
    private static double number(String[] cells, Map<String, Integer> columns, String name) {
        Integer column = columns.get(name);
        if (column == null) {
            return 0;
        }
        try {
            return Double.parseDouble(cells[column].replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Integer column(Map<String, Integer> columns, String[] names) {
        for (String name : names) {
            if (columns.containsKey(name)) {
                return columns.get(name);
            }
        }
        return null;
    }

    private static int indexOf(String[] cells, String[]... nameSets) {
        for (int i = 0; i < cells.length; i++) {
            for (String[] names : nameSets) {
                for (String name : names) {
                    if (name.equals(cells[i])) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }
}
