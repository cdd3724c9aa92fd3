/*
 * Makes an editable spinner commit typed text only when Enter is pressed, keeping each spinner's
 * last committed value in a map the caller owns and passes in. While the editor text differs from
 * that saved value the editor carries the "spinner-changing" style class; Enter checks and saves
 * the text, drops the class and tells the listener the old and new values; losing focus puts the
 * saved value back into both the text and the value factory. Up and Down only step the spinner, so
 * a stepped value is reverted on focus loss unless Enter saves it first.
 */
package com.dalvadex.client.util;

import com.google.common.util.concurrent.AtomicDouble;
import com.dalvadex.client.controls.SpinnerValueFactoryExtend;
import com.dalvadex.client.controls.TimeSpinner;
import com.dalvadex.common.util.NumberUtil;

import java.text.DecimalFormat;
import java.time.LocalTime;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Spinner;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;

public class SpinnerUtil {

    private static final String SPINNER_EDITING_STYLE_CLASS = "spinner-changing";

    public static void initSpinner(Map<Spinner,AtomicDouble> spinnerSavedValue,Spinner<Double> spinner,
                             double min,double max,double initValue,double step,int digits,ValueChangeListener<Double> listener){

        spinner.setValueFactory(new SpinnerValueFactoryExtend.DoubleSpinnerFactory(min,max,initValue,step,digits));
        spinner.setEditable(true);
        // An existing entry is kept, so initValue seeds the saved value only the first time a
        // spinner is set up.
        spinnerSavedValue.computeIfAbsent(spinner,k->new AtomicDouble(initValue));
        spinner.getEditor().setOnKeyPressed(event -> {
            if(event.getCode()==KeyCode.UP){
                spinner.increment();
            }else if(event.getCode()==KeyCode.DOWN){
                spinner.decrement();
            }else if(event.getCode()==KeyCode.ENTER){
                String txt = spinner.getEditor().getText();
                // Text that is not a number is ignored, leaving the editing style on.
                if(!NumberUtil.isCreatable(txt)){
                    return;
                }
                double val = Double.parseDouble(txt);
                // Bounds are inclusive; a value outside them is ignored without feedback.
                if(val> max || val < min){
                    return;
                }
                int len = 0;
                int pt = txt.indexOf(".");
                if(pt > -1){
                    // Counts the characters after the first "."; with digits 2, "1.2" passes and
                    // "1.234" (3 places) is ignored.
                    len = txt.substring(pt + 1).length();
                }
                if(len>digits){
                    return;
                }
                double oldVal = spinnerSavedValue.get(spinner).doubleValue();
                spinner.getEditor().getStyleClass().remove(SPINNER_EDITING_STYLE_CLASS);
                spinnerSavedValue.get(spinner).set(val);
                if(listener!=null) {
                    listener.changed(oldVal, val);
                }
            }
        });

        spinner.getEditor().textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            if(newValue!=null){
                AtomicDouble savedV = spinnerSavedValue.get(spinner);
                // Compared against the saved value as the factory formats it, so text that only
                // looks different, such as an extra trailing zero, can still count as changed.
                DecimalFormat df = ((SpinnerValueFactoryExtend.DoubleSpinnerFactory)spinner.getValueFactory()).getDecimalFormat();
                String formatV = df.format(savedV.doubleValue());
                // This listener only adds the class; it is removed on Enter or on focus loss.
                if(!newValue.equals(formatV)&&!spinner.getEditor().getStyleClass().contains(SPINNER_EDITING_STYLE_CLASS)){
                    spinner.getEditor().getStyleClass().add(SPINNER_EDITING_STYLE_CLASS);
                }
            }
        });
        spinner.getEditor().focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            AtomicDouble savedV = spinnerSavedValue.get(spinner);
            if(!newValue){
                DecimalFormat df = ((SpinnerValueFactoryExtend.DoubleSpinnerFactory)spinner.getValueFactory()).getDecimalFormat();
                spinner.getEditor().setText(df.format(savedV.doubleValue()));
                spinner.getValueFactory().setValue(savedV.doubleValue());
                spinner.getEditor().getStyleClass().removeAll(SPINNER_EDITING_STYLE_CLASS);
            }
        });
    }


    public static void initTimeSpinner(Map<Spinner,String> spinnerSavedValue,TimeSpinner spinner,ValueChangeListener listener){
        spinner.setEditable(true);
        // Always overwrites, so the saved value becomes whatever the editor shows at setup.
        spinnerSavedValue.put(spinner,spinner.getEditor().getText());
        spinner.getEditor().setOnKeyPressed(event -> {
            if(event.getCode()==KeyCode.ENTER){
                StringConverter<LocalTime> df = spinner.getValueFactory().getConverter();
                String txt = spinner.getEditor().getText();
                try {
                    LocalTime localTime = (df.fromString(txt));
                    // Parsing then formatting puts the text in the converter's own form, so it can
                    // match the editor text compared later; text that fails to parse makes Enter
                    // do nothing.
                    txt = df.toString(localTime);
                }
                catch (Exception e){
                    return;
                }
                String oldVal = spinnerSavedValue.get(spinner);
                spinner.getEditor().getStyleClass().remove(SPINNER_EDITING_STYLE_CLASS);
                spinnerSavedValue.put(spinner,txt);
                if(listener!=null){
                    listener.changed(oldVal,txt);
                }
            }
        });
        spinner.getEditor().textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            if(newValue!=null){
                String savedV = spinnerSavedValue.get(spinner);
                if(!newValue.equals(savedV)&&!spinner.getEditor().getStyleClass().contains(SPINNER_EDITING_STYLE_CLASS)){
                    spinner.getEditor().getStyleClass().add(SPINNER_EDITING_STYLE_CLASS);
                }
            }
        });
        spinner.getEditor().focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            String savedV = spinnerSavedValue.get(spinner);
            if(!newValue){
                StringConverter<LocalTime> df = spinner.getValueFactory().getConverter();
                spinner.getEditor().setText(savedV);
                // The saved text is parsed back to a LocalTime to reset the value factory.
                spinner.getValueFactory().setValue(df.fromString(savedV));
                spinner.getEditor().getStyleClass().removeAll(SPINNER_EDITING_STYLE_CLASS);
            }
        });
    }
}
