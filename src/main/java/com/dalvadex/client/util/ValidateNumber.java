/*
 * Checks whether a string has the shape of a number, using regular expressions and no parsing, so
 * the range of the value is never checked.
 */
package com.dalvadex.client.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateNumber {



    /**
     * 检测字符串数字类型 正数、零 、负数、浮点数
     */
    public static boolean validateToNumber(String text){
        // Allows an optional leading minus and then either digits with an optional dot and more
        // digits, or a dot followed by digits. "-3.", "0.25" and ".5" match; "+1", "1e5" and "."
        // do not.
        Pattern pattern = Pattern.compile("^[-]?([0-9]+([\\.][0-9]*)?|[\\.][0-9]+)$");
        if(text == null || text.isEmpty()){
            return false;
        }
        Matcher isNum= pattern.matcher(text);
        if(!isNum.matches()){
            return false;
        }
        return  true;

    }
    /**
     * 检测字符串数字类型 正数、零 、负数
     */
    public static boolean validateToInt(String text){
        // Allows an optional minus and then any run of digits, with no dot and no plus sign. For
        // example, "42" and "-7" match.
        Pattern pattern = Pattern.compile("^[-]?[0-9]*$");
        if(text == null ){
            return false;
        }
        Matcher isNum= pattern.matcher(text);
        if(!isNum.matches()){
            return false;
        }
        return  true;

    }

}
