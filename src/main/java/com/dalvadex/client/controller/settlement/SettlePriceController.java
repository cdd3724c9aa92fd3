/*
 * Lets the user load one trading day of exchange settlement data from a .txt or .xls file into a
 * table and save those rows to the server. importDceData picks a file and checks the trading day
 * in its name with dceImportFileCheck; the first accepted file fixes dceNowDay, and files for
 * other days are rejected. importTxtFile or importExcelFile then turn each product into a
 * SettlementDataProperty held in dceMap by product id, so re-importing a product updates its row
 * instead of adding another. saveDcePrice sends a snapshot of the table on a background task, and
 * clearDce resets the list, map and day so another day can be loaded.
 */
package com.dalvadex.client.controller.settlement;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.read.builder.ExcelReaderBuilder;
import com.alibaba.excel.read.builder.ExcelReaderSheetBuilder;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.engine.ProcessEngine;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.EodManager;
import com.dalvadex.client.model.view.SettlementDataProperty;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.IDCell;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.ProductDataImportDto;
import com.dalvadex.common.model.dto.SettlementDataDto;
import com.dalvadex.common.model.rest.RestResponse;
import com.dalvadex.common.service.product.DCEDataService;
import com.dalvadex.common.util.ProductUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettlePriceController extends BaseDialogController {
    private static final Logger LOGGER = LoggerFactory.getLogger(TradeAdjustmentController.class);

    public Button dceLink;
    public TableView<SettlementDataProperty> settlePriceTab;
    public DatePicker dceTradingDayPicker;
    public Button dceSave;
    public TableColumn indexId;

    @Resource
    private FileChooser fileChooser;
    @Resource
    private ConfigManager configManager;
    @Resource
    private EodManager eodManager;
    @Resource
    private ProcessEngine processEngine;

    /**
     * Backs the table, because start hands this list to settlePriceTab, so adding or sorting here
     * updates the view directly.
     */
    private ObservableList<SettlementDataProperty> dceList = FXCollections.observableArrayList();
    /**
     * Product id to row, shared by both import paths; the same instance is returned on every later
     * import of that id.
     */
    private Map<String, SettlementDataProperty> dceMap = new HashMap<>();
    /**
     * Loaded trading day as a yyyyMMdd number, with 0 meaning none. It is set by
     * dceImportFileCheck and reset by clearDce, and saving does nothing while it is 0.
     */
    private int dceNowDay = 0;

    @Override
    public void start() {
        super.start();
        dceLink.setCursor(Cursor.CLOSED_HAND);

        indexId.setCellFactory(new IDCell<SettlementDataProperty>());
        settlePriceTab.setItems(dceList);
    }

    @FXML
    public void openDceDownloadLink() {
        // The link opens only when the host services are set and the configured download link is
        // non-empty; otherwise the click does nothing.
        if (FxmlBeanConfiguration.hostServices != null) {
            String dceSettleDataDownloadLink = configManager.getDceSettleDataDownloadLink();
            if (StringUtils.isNotEmpty(dceSettleDataDownloadLink)) {
                FxmlBeanConfiguration.hostServices.showDocument(dceSettleDataDownloadLink);
            }
        }
    }

    public void saveDcePrice() {
        if (dceNowDay == 0) {
            return;
        }
        // Disabled for the whole request so a second save can't start; both failed and succeeded
        // enable it again.
        dceSave.setDisable(true);
        // Snapshots of the rows and the day, so the background call sends what was on screen when
        // save began even if an import or clearDce changes them meanwhile.
        final List<SettlementDataProperty> dceRows = new ArrayList<>(dceList);
        final int saveDay = dceNowDay;
        processEngine.runAsyncOnBackground(new FRTask<Boolean>() {
            @Override
            protected void failed() {
                super.failed();
                dceSave.setDisable(false);
                showSystemAlert2(resourceBundle.getString("SettlePrice"),
                    resourceBundle.getString("save.failed"), parentDialog);
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                dceSave.setDisable(false);
                Boolean result = getValue();
                if (result) {
                    showSystemAlert2(resourceBundle.getString("SettlePrice"),
                        resourceBundle.getString("save.success"), parentDialog);
                }else{
                    showSystemAlert2(resourceBundle.getString("SettlePrice"),
                        resourceBundle.getString("save.failed"), parentDialog);
                }
            }

            @Override
            protected Boolean call() {
                try {
                    List<SettlementDataDto> settlementDataDtoList = new ArrayList<>();
                    for (SettlementDataProperty settlementDataProperty:dceRows) {
                        SettlementDataDto settlementDataDto = new SettlementDataDto();
                        settlementDataDto.setProductId(settlementDataProperty.getProductId());
                        settlementDataDto.setSettlePrice(settlementDataProperty.getSettlePrice());
                        settlementDataDto.setClosePrice(settlementDataProperty.getClosePrice());
                        settlementDataDto.setOpenPrice(settlementDataProperty.getOpenPrice());
                        settlementDataDto.setHighPrice(settlementDataProperty.getHighPrice());
                        settlementDataDto.setLowPrice(settlementDataProperty.getLowPrice());
                        settlementDataDto.setTotalValueTraded(settlementDataProperty.getTotalValueTraded());
                        settlementDataDto.setTotalVolumeTraded(settlementDataProperty.getTotalVolumeTraded());
                        settlementDataDto.setOpenPosition(settlementDataProperty.getOpenPosition());
                        settlementDataDtoList.add(settlementDataDto);
                    }
                    // All rows go in one request under the saved day. Any exception, including one
                    // from the request, becomes false and so shows the save failed alert through
                    // succeeded rather than failed.
                    RestResponse restResponse = eodManager.importSettleData(saveDay, settlementDataDtoList);
                    // A null response counts as a failure, as does a response that is not
                    // successful.
                    return restResponse != null && restResponse.isSuccess();
                }catch (Exception e){
                    return false;
                }
            }
        });
    }

    /**
     * Order is choose file, check trading day, then dispatch by extension; cancelling the chooser
     * returns without any change.
     */
    public void importDceData() throws FileNotFoundException {
        File file = fileChooser.showOpenDialog(parentDialog);
        if(file == null){
            return;
        }

        // Remembers the folder so the next chooser opens where this file was.
        fileChooser.setInitialDirectory(file.getParentFile());
        // The day check runs before the extension check, so a correctly named file with an
        // unsupported extension still fixes dceNowDay when none was set.
        if (!dceImportFileCheck(file)) {
            return;
        }

        // The suffixes are matched without a dot, so a name ending in "xlsx" does not end with
        // "xls" and falls to the format error alert.
        if (file.getName().endsWith("txt")) {
            importTxtFile(file);
        }else if(file.getName().endsWith("xls")){
            importExcelFile(file);
        }else{
            showSystemAlert2(resourceBundle.getString("SettlePrice"), resourceBundle.getString("FileFormatError"), parentDialog);
        }
    }

    /**
     * The product id comes from securityDesc when present, else from the mapped product code plus
     * expiration; with neither, it returns null and the caller skips the row. The caller passes
     * only rows whose product name is in DCE_PG_CHS_2_CODE, so that lookup is non-null here.
     */
    public SettlementDataProperty createSettlementDataPropertyForXls(ProductDataImportDto pd){
        if (pd.getSecurityDesc() == null) {
            if (pd.getExpiration() != null) {
                pd.setProductId(ProductUtil.DCE_PG_CHS_2_CODE.get(pd.getProductName()) + pd.getExpiration());
            }
        } else {
            pd.setProductId(pd.getSecurityDesc());
        }

        if(pd.getProductId() == null){
            return null;
        }

        // Each field below is set only when its cell is non-null, so blank cells in a later file
        // keep the values from an earlier import.
        SettlementDataProperty settlementData = dceMap.computeIfAbsent(pd.getProductId(), k -> new SettlementDataProperty());
        settlementData.setProductId(pd.getProductId());
        if(pd.getSettlePrice() != null){
            // Thousands separators are stripped first, e.g. "1,234.5" parses to 1234.5; text that
            // is still not a number throws NumberFormatException to the caller.
            settlementData.setSettlePrice(Double.parseDouble(pd.getSettlePrice().replaceAll(",", "")));
        }
        if(pd.getClosePrice() != null){
            settlementData.setClosePrice(Double.parseDouble(pd.getClosePrice().replaceAll(",", "")));
        }
        if(pd.getOpenPrice() != null){
            settlementData.setOpenPrice(Double.parseDouble(pd.getOpenPrice().replaceAll(",", "")));
        }
        if(pd.getHighPrice() != null){
            settlementData.setHighPrice(Double.parseDouble(pd.getHighPrice().replaceAll(",", "")));
        }
        if(pd.getLowPrice() != null){
            settlementData.setLowPrice(Double.parseDouble(pd.getLowPrice().replaceAll(",", "")));
        }
        if(pd.getTradeValue() != null){
            settlementData.setTotalValueTraded(Double.parseDouble(pd.getTradeValue().replaceAll(",", "")));
        }
        if(pd.getTradeVolume() != null){
            // Volume and open position parse as int, so text with a decimal point such as "12.0"
            // throws.
            settlementData.setTotalVolumeTraded(Integer.parseInt(pd.getTradeVolume().replaceAll(",", "")));
        }
        if(pd.getOpenPos() != null){
            settlementData.setOpenPosition(Integer.parseInt(pd.getOpenPos().replaceAll(",", "")));
        }
        return settlementData;
    }

    /**
     * Reads the whole file and lets DCEDataService.resolvingData split it into products keyed in a
     * map; each product then replaces every field of its row.
     */
    public void importTxtFile(File file){
        String content = readDceTxt2String(file);
        // Null or empty content also covers a failed read, for which readDceTxt2String has already
        // shown an alert.
        if(StringUtils.isEmpty(content)){
            return;
        }
        Map<String, ProductDataDto> data = DCEDataService.resolvingData(content, new HashMap<>());
        for (ProductDataDto pd : data.values()) {
            SettlementDataProperty settlementData = createSettlementDataProperty(pd);
            // For a product already imported, the row from dceMap is the same instance already in
            // the list, so only new products are appended.
            if (!dceList.contains(settlementData)) {
                dceList.add(settlementData);
            }
        }
        if(dceList.size() > 0){
            // Keeps the table ordered by product id as text after each import.
            dceList.sort(Comparator.comparing(SettlementDataProperty::getProductId));
        }
    }

    public void importExcelFile(File file) throws FileNotFoundException {
        InputStream inputStream = new FileInputStream(file);
        // Reads the first sheet synchronously, treating one row as the header and mapping columns
        // onto ProductDataImportDto.
        List<ProductDataImportDto> reqCustomerDailyImports = EasyExcel.read(inputStream).head(ProductDataImportDto.class).sheet(0).headRowNumber(1).doReadSync();

        for (ProductDataImportDto pd : reqCustomerDailyImports) {
            // Rows whose product name has no code mapping are skipped, including non-product rows.
            if(ProductUtil.DCE_PG_CHS_2_CODE.get(pd.getProductName()) != null){
                SettlementDataProperty settlementData = createSettlementDataPropertyForXls(pd);

                if(!dceList.contains(settlementData) && settlementData != null) {
                    dceList.add(settlementData);
                }
            }
        }
        if(dceList.size() > 0){
            dceList.sort(Comparator.comparing(SettlementDataProperty::getProductId));
        }
    }


    /**
     * Joins lines with "\r\n" so the parser gets one line ending whatever the file used. On any
     * error it logs, shows the format alert and returns null.
     */
    private String readDceTxt2String(File file) {
        try (
            InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(reader)
        ) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\r\n");
            }
            return sb.toString();
        } catch (Exception e) {
            LOGGER.error("", e);
            showSystemAlert2(resourceBundle.getString("SettlePrice"),
                    resourceBundle.getString("FileFormatError"), parentDialog);
        }
        return null;
    }

    private boolean dceImportFileCheck(File file){
        try{
            // the file name starts with the trading day as yyyyMMdd, followed by "_"
            int dateByFileName = Integer.parseInt(file.getName().split("_")[0]);
            // The first file fixes the day: dividing by 10000 gives the year, /100 % 100 the month
            // and % 100 the day. LocalDate.of rejects an impossible month or day before dceNowDay
            // is set, so a bad name leaves the day unset.
            if(dceNowDay == 0){
                LocalDate tradingDay = LocalDate.of(
                    dateByFileName / 10000,  dateByFileName / 100 % 100, dateByFileName % 100);
                dceNowDay = dateByFileName;
                dceTradingDayPicker.valueProperty().set(tradingDay);
                return true;
            }else if(dceNowDay == dateByFileName){
                return true;
            }else{
                showSystemAlert2(resourceBundle.getString("SettlePrice"),
                        resourceBundle.getString("FileTradingDayError"), parentDialog);
                return false;
            }
        }catch (Exception e){
            LOGGER.error("", e);
            showSystemAlert2(resourceBundle.getString("SettlePrice"),
                    resourceBundle.getString("FileTradingDayError"), parentDialog);
            return false;
        }
    }

    /**
     * Unlike the xls path, every field is overwritten, including with whatever the parsed product
     * holds for missing data.
     */
    private SettlementDataProperty createSettlementDataProperty(ProductDataDto pd) {
        SettlementDataProperty settlementData = dceMap.computeIfAbsent(pd.getProductId(),
            k -> new SettlementDataProperty());
        settlementData.setProductId(pd.getProductId());
        settlementData.setSettlePrice(pd.getSettlPrice());
        settlementData.setClosePrice(pd.getClosePx());
        settlementData.setOpenPrice(pd.getOpenPx());
        settlementData.setHighPrice(pd.getHighestPrice());
        settlementData.setLowPrice(pd.getLowestPrice());
        settlementData.setTotalValueTraded(pd.getTotalValueTraded());
        settlementData.setTotalVolumeTraded(pd.getTotalVolumeTraded());
        settlementData.setOpenPosition(pd.getOpenPosition());
        return settlementData;
    }

    /**
     * Clearing the map as well as the list means a new day's import starts with fresh rows instead
     * of reusing old instances.
     */
    public void clearDce() {
        dceList.clear();
        dceMap.clear();
        dceNowDay = 0;
        dceTradingDayPicker.valueProperty().set(null);
    }
}
