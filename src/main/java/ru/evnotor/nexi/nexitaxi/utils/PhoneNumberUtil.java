/*
 * Static helpers for phone-number text: string formatters and cleaners, a SIP URI parser, an
 * in-place formatter for an Editable, two validators and a call starter. The string helpers are
 * independent of each other; each returns a new string or its input unchanged. The Editable
 * formatter edits the text in place. It takes off a leading +7 and deletes separators. It then
 * records where digit groups start, inserts spaces there and puts + and 7 back in front. If a
 * character other than a digit or a leading + appears, it restores the original text instead.
 */
package ru.evnotor.nexi.nexitaxi.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;

import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.activities.MainActivity;

public class PhoneNumberUtil {

    /**
     * Splits an 11- or 12-character string into a leading part and groups of 3, 3, 2 and 2 counted
     * from the end, so 71234567890 becomes 7 123 456-78-90; any other length comes back unchanged.
     */
    public static String formatPhoneNumber(String phoneNumberText){

            if(phoneNumberText.length()>=11 && phoneNumberText.length()<=12) {
                int len=phoneNumberText.length();
                phoneNumberText = String.format("%s %s %s-%s-%s",
                        phoneNumberText.substring(0,len-10),
                        phoneNumberText.substring(len - 10, len - 7),
                        phoneNumberText.substring(len - 7, len - 4),
                        phoneNumberText.substring(len - 4, len - 2),
                        phoneNumberText.substring(len - 2, len));
            }
            return phoneNumberText;
        }

    /**
     * Drops every +, -, (, ) and space and keeps all other characters, so +7 (123) 456-78-90
     * becomes 71234567890; a null argument fails on str.length().
     */
    public static String cleanPhoneNumber(String str){
        StringBuilder cleaned = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            if (!(str.charAt(i)=='+' || str.charAt(i)=='-' || str.charAt(i)=='(' || str.charAt(i)==')' || str.charAt(i)==' ')) {
                cleaned.append(str.charAt(i));
            }
        }

        return cleaned.toString();
    }

    /**
     * Null input is returned as null and input shorter than 3 characters is returned unchanged.
     * Otherwise a leading 8 becomes 7 and spaces, dashes and brackets are removed while a + is
     * kept, so 8 (123) 456-78-90 gives 71234567890.
     */
    public static String getNormalizedNumber( String number)
    {
        String phoneNumber = number;
        if( phoneNumber != null )
        {
            if(phoneNumber.length() >= 3) {
                if (phoneNumber.charAt(0)=='8') {
                    phoneNumber=new StringBuilder(phoneNumber).replace(0,1,"7").toString();
                }
                phoneNumber = phoneNumber.replace(" ", "");
                phoneNumber = phoneNumber.replace("-", "");
                phoneNumber = phoneNumber.replace("(", "");
                phoneNumber = phoneNumber.replace(")", "");
            }
        }
        return phoneNumber;
    }

    /**
     * Removes each occurrence of sip: and keeps the text before the first @, so sip:100@host gives
     * 100; text without @ is returned whole after the removal.
     */
    public static String numberFromSipUri(String destNumber)
    {
        if(destNumber==null) throw new IllegalArgumentException();
        String number=destNumber.replace("sip:","");
        return number.split("@")[0];
    }

    private static final int   NANP_STATE_DIGIT = 1;
    private static final int   NANP_STATE_PLUS = 2;
    private static final int   NANP_STATE_ONE = 3;
    private static final int   NANP_STATE_DASH = 4;

    /**
     * Example trace: 1234567890 records group starts at indexes 0, 3, 6 and 8, and spaces inserted
     * there give ' 123 456 78 90'; then + and 7 are inserted, ending as +7 123 456 78 90.
     */
    public static void formatPhoneNumber(Editable text)
    {
        // Stripping "+7" first means the length check and digit count below see only the national
        // part; a rejected text gets the prefix back.
        String prefix = "";
        if(text.length()>1) {
            if (text.charAt(0)=='+'&&text.charAt(1) == '7') {
                text.replace(0, 2, "");
                prefix = "+7";
            }
        }
        int len = text.length();
        // Only text up to 14 characters, the length of the bracketed template, is formatted;
        // longer text just gets its prefix back.
        if (len <= "(nnn)nnn nn nn".length())
        {
            // Snapshot taken before separators are deleted, so that any rejection can restore the
            // user's exact text, prefix included.
            CharSequence saved = prefix + text.subSequence(0, len);
            for(int i=0;i<text.length();i++){
                if(text.charAt(i)=='-'||text.charAt(i)=='('||text.charAt(i)==')'||text.charAt(i)==' '){
                    text.delete(i,i+1);
                    // recheck the character that moved into this position
                    i--;
                }
            }
            len=text.length();
            // Four slots are enough because group starts fall only on digit counts 0, 3, 6 and 8;
            // after a leading +, the first digit takes the count-0 slot.
            int[] dashPositions = new int[4];
            int dashCount = 0;
            int state = NANP_STATE_DIGIT;
            int numDigits = 0;
            for (int i = 0; i < len; i++)
            {
                char c = text.charAt(i);
                switch (c)
                {
                    // A + is accepted only as the first character; anywhere else the saved text is
                    // put back and formatting stops.
                    case '+':
                        if (i != 0)
                        {
                            text.replace(0, len, saved);
                            return;
                        }
                        state = NANP_STATE_PLUS;
                        break;

                    case '-':
                    case '(':
                    case ')':
                    case ' ':
                        state = NANP_STATE_DASH;
                        break;

                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // A group start is recorded for the first digit after a +, and otherwise
                        // at the 1st, 4th, 7th and 9th digit, which gives the 3-3-2-2 grouping.
                        if (state == NANP_STATE_PLUS)
                        {
                            dashPositions[dashCount++] = i;
                        }
                        else if (state == NANP_STATE_ONE)
                        {
                            dashPositions[dashCount++] = i;
                        }
                        else if (state == NANP_STATE_DASH)
                        {
                        }
                        else if (numDigits == 0 || numDigits == 3 || numDigits == 6 || numDigits == 8)
                        {
                            dashPositions[dashCount++] = i;
                        }
                        state = NANP_STATE_DIGIT;
                        numDigits++;
                        break;

                    // A letter or any other symbol rejects the whole input.
                    default:
                        text.replace(0, len, saved);
                        return;
                }
            }
            // With exactly seven digits, the start before the 7th digit is dropped, so 1234567
            // ends as +7 123 4567.
            if (numDigits == 7)
            {
                dashCount--;
            }
            // Adding i shifts each recorded index past the spaces already inserted before it; the
            // guard compares the unshifted index with the grown length.
            for (int i = 0; i < dashCount; i++)
            {
                int pos = dashPositions[i];
                if((pos+1)<text.length()) {
                    text.replace(pos+i, pos+i, " ");
                }
            }
            len = text.length();
            while (len > 0)
            {
                if (text.charAt(len - 1) == '-')
                {
                    text.delete(len -1, len);
                    len--;
                }
                else
                {
                    break;
                }
            }
            // The space inserted at index 0 is what separates the national digits once + and then
            // 7 are put in front.
            if (len > 0 && text.charAt(0) != '+') {
                text.insert(0, "+");
            }
            if(text.length()>1){
                if(text.charAt(1) != '7'){
                    text.insert(1,"7");
                }
            }
        } else {
            text.insert(0, prefix);
        }
    }

    /**
     * Accepts digits optionally followed by one comma and up to two digits, such as 12,50 or 12,
     * but not 12.50; the empty string also matches.
     */
    public static boolean isNumeric(String s) {
        return s.matches("^[0-9]*([,]{1}[0-9]{0,2}){0,1}$");
    }

    /**
     * The whole text, not just a part of it, must match the platform phone pattern.
     */
    public static final boolean isValidPhoneNumber(CharSequence target) {
        return target != null && !TextUtils.isEmpty(target) && Patterns.PHONE.matcher(target).matches();
    }

    //Makes call to Nexi
    public static void callToNexi(Activity activity){
        // From API 23 the permission is checked at run time. When it is missing, only the
        // permission request is made, using the request code from MainActivity, and no call
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(activity,new String[]{android.Manifest.permission.CALL_PHONE}, MainActivity.PERMISSION_ACCESS_CALL_PHONE);
            } else {
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(activity.getString(R.string.NEXI_PHONE_NUMBER)));
                activity.startActivity(callIntent);
            }
        }
        else {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(activity.getString(R.string.NEXI_PHONE_NUMBER)));
            activity.startActivity(callIntent);
        }
    }

}
