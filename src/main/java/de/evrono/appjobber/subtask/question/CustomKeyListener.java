/*
 * A key listener that accepts digits plus, by flag, a minus sign and both "." and ",", and reports
 * the matching number input type to the keyboard.
 */
package de.evrono.appjobber.subtask.question;

import android.text.InputType;
import android.text.method.NumberKeyListener;

import androidx.annotation.NonNull;

/**
 * Like DigitsKeyListener(sign, decimal), but a decimal number may use "," as its point too.
 */
public class CustomKeyListener extends NumberKeyListener {
    private final boolean mSign;
    private final boolean mDecimal;
    private final char[] mAccepted;

    public CustomKeyListener(boolean sign, boolean decimal) {
        mSign = sign;
        mDecimal = decimal;
        // For example, (true, true) accepts "0123456789-.,", while (false, false) accepts digits
        // only.
        mAccepted = ("0123456789" + (sign ? "-" : "") + (decimal ? ".," : "")).toCharArray();
    }

    @NonNull
    @Override
    protected char[] getAcceptedChars() {
        return mAccepted;
    }

    @Override
    public int getInputType() {
        // The input type gains the decimal flag only for decimal input. Accepting "," comes from
        // getAcceptedChars, not from this type.
        int type = InputType.TYPE_CLASS_NUMBER;
        if (mSign) type |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        if (mDecimal) type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        return type;
    }
}
